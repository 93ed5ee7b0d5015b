/*
 * Loads one order's payment details from the server and renders them, with actions to copy the
 * amount or bank account number, confirm payment, change the payment type, or cancel the order.
 * onCreateView reads the order id from the host activity's intent, wires the fixed buttons in
 * init, then fetches once through viewOrder, viewOrderOnline and loadOrder, which fills the screen
 * according to the order's payment type. Changing the payment type stores a new Cart in the cart
 * field, hands it to the host activity and pushes PaymentTypeFragment. When this fragment resumes,
 * a positive cart.payment_type_id makes it post the change to the server; otherwise it redraws the
 * order. The strReq field always holds the most recent request: onStop cancels it, and onStart
 * fetches again if it was cancelled before any order arrived.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderConfirmPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.order.OrderPaymentInfoActivity;
import com.renberel.kiospasjambi.fragment.cart.PaymentTypeFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.Action;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.widget.dialog.ConfirmPaymentPictureDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a host activity whose intent carries EXTRA_SELECTED_ORDER_ID and whose layout provides
 * R.id.toolbar_title and R.id.container, because the toolbar text and the payment type picker are
 * placed in those activity views rather than in this fragment's own layout.
 */
public class OrderCheckPaymentFragment extends Fragment {

    private static final String TAG = "OrderCheckPaymentFragment";

    /**
     * Looks up every view once per inflation so loadOrder and the click handlers can reach them. A
     * new holder is built on every onCreateView, so it always points at the current view tree.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView totalPaymentView;
        public final TextView informationView;
        public final TextView warningView;
        public final TextView bcaAccountNameView;
        public final TextView bcaAccountNumberView;
        public final TextView totalPaymentLabelView;
        public final TextView paymentMethodLabelView;
        public final Button detailButton;
        public final Button changePaymentButton;
        public final Button confirmButton;
        public final TextView paymentMethodValueView;
        public final RelativeLayout paymentJJLayout;
        public final RelativeLayout mainLayout;
        public final LinearLayout paymentSellerLayout;
        public final WebView paymentSellerView;
        public final Button copyTotalPaymentButton;
        public final Button copyBcaAccountNumberButton;
        public final Button cancelButton;
        public final LinearLayout paymentMethodLayout;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is found in the activity, not in the inflated fragment view, so it
            // is null if the host layout lacks that id.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            totalPaymentView = view.findViewById(R.id.total_payment);
            informationView = view.findViewById(R.id.information);
            warningView = view.findViewById(R.id.warning);
            bcaAccountNameView = view.findViewById(R.id.payment_method_bca_account_name);
            bcaAccountNumberView = view.findViewById(R.id.payment_method_bca_account_number);
            totalPaymentLabelView = view.findViewById(R.id.total_payment_label);
            paymentMethodLabelView = view.findViewById(R.id.payment_method_label);
            detailButton = view.findViewById(R.id.view_detail);
            changePaymentButton = view.findViewById(R.id.change_payment);
            confirmButton = view.findViewById(R.id.button_confirm);
            paymentMethodValueView = view.findViewById(R.id.payment_method_value);
            paymentJJLayout = view.findViewById(R.id.payment_jj_layout);
            mainLayout = view.findViewById(R.id.main_layout);
            paymentSellerLayout = view.findViewById(R.id.payment_seller_layout);
            paymentSellerView = view.findViewById(R.id.payment_seller_text);
            copyTotalPaymentButton = view.findViewById(R.id.total_payment_copy);
            copyBcaAccountNumberButton = view.findViewById(R.id.bca_account_number_copy);
            cancelButton = view.findViewById(R.id.button_cancel);
            paymentMethodLayout = view.findViewById(R.id.payment_method_layout);
        }
    }

    /**
     * Replaced in each onCreateView; loadOrder, cancel and the request callbacks all write through
     * it, so they must run only after a view exists.
     */
    private OrderCheckPaymentFragment.ViewHolder viewHolder;

    private static final String TAG_ORDER = "order";
    private static final String TAG_VIEW_CHECK_PAYMENT = "view_check_payment";
    private static final String TAG_CANCEL = "cancel";
    private static final String TAG_CHANGE_PAYMENT = "change_payment";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_DIALOG_CONFIRM_PAYMENT_PICTURE = "confirm_payment_picture";
    /**
     * Shared slot for the latest Volley request; viewOrderOnline, cancelOnline and
     * changePaymentOnline each overwrite it. onStop cancels only whatever is stored here, and the
     * same reference is passed to the confirm dialog and to CustomWebView.showWebViewHTML.
     */
    private StringRequest strReq;
    /**
     * Null until the first successful view response. The confirm button ignores taps while it is
     * null, and onStart uses null to decide whether to fetch again.
     */
    private Order order;
    private PrefManager prefManager;
    /**
     * Order id taken from the activity intent; sent as the unique_id parameter in all three
     * requests and forwarded as an extra to the next activities.
     */
    private String unique_id;
    /**
     * Keeps onCreateView from fetching again when the view is rebuilt on return from the back
     * stack, because the instance and its fields survive while the view is recreated. It is set
     * back to true only in onDestroy.
     */
    private Boolean isFirst = true;
    /**
     * Null until a change of payment begins. onResume treats a non-null cart as the signal that
     * the user came back from the payment type picker.
     */
    private Cart cart;
    /**
     * Stays true for the life of this instance once the picker has opened automatically, so later
     * loadOrder calls from onResume do not open it again.
     */
    private Boolean isLoaded = false;
    /**
     * Kept so onActivityResult can pass the cropped image URI to the dialog that is already
     * showing.
     */
    private ConfirmPaymentPictureDialog confirmPaymentPictureDialog;

    public OrderCheckPaymentFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_check_payment, container, false);

        viewHolder = new ViewHolder(view, getActivity());
        // Attaches the holder to the root view so other code holding the view can retrieve it.
        view.setTag(viewHolder);
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // init must run before viewOrder because viewOrder reads prefManager, which init creates.
        init();
        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only crop results are handled. On RESULT_OK the URI goes to the confirm dialog if one
        // was opened, otherwise it is dropped. On a crop error the failure is only logged, with no
        // message for the user.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == Activity.RESULT_OK) {
                if (confirmPaymentPictureDialog != null) {
                    confirmPaymentPictureDialog.setPhotoUri(result.getUriContent());
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        // Sets the activity toolbar title each time the view is created, including when it comes
        // back from the picker.
        viewHolder.toolbarText.setText(getString(R.string.cart_order_check_payment_title));

        viewHolder.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order == null) {
                    return;
                }
                // payment_confirm_method 1 opens an in-place picture dialog that shares this
                // fragment's prefManager and strReq. Any other value opens
                // OrderConfirmPaymentActivity and finishes the current activity, so Back does not
                // return to this screen.
                if (order.payment_confirm_method == 1) {
                    confirmPaymentPictureDialog = new ConfirmPaymentPictureDialog ();
                    confirmPaymentPictureDialog.init(OrderCheckPaymentFragment.this, prefManager, strReq);
                    confirmPaymentPictureDialog.setOrder(order);
                    confirmPaymentPictureDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_CONFIRM_PAYMENT_PICTURE);
                    confirmPaymentPictureDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                    confirmPaymentPictureDialog.setCancelable(true);
                } else {
                    Intent intent = new Intent(getContext(), OrderConfirmPaymentActivity.class);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });

        // Opens the order detail screen without finishing, so Back returns here.
        viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        // Applies the app's configured colours to labels and buttons; the cancel button is not
        // included.
        CustomColor.changeTextColor(getContext(), viewHolder.totalPaymentLabelView);
        CustomColor.changeTextColor(getContext(), viewHolder.paymentMethodLabelView);
        CustomColor.changeTextColor(getContext(), viewHolder.detailButton);

        CustomColor.changeBackgroundColor(getContext(), viewHolder.confirmButton);

        CustomColor.changeBackgroundColor(getContext(), viewHolder.copyTotalPaymentButton);

        CustomColor.changeBackgroundColor(getContext(), viewHolder.copyBcaAccountNumberButton);

        CustomColor.changeBackgroundColor(getContext(), viewHolder.changePaymentButton);
    }

    private void viewOrder() {
        // Checks connectivity first, then login. Either failure only shows a toast and leaves
        // order null and strReq unset, so onStart's retry condition stays false and nothing
        // retries by itself.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        // POSTs the token, language and order id. On error false with a non-null order object, it
        // builds Order with the constructor's second argument 2 and renders it. A null order
        // object leaves the screen unfilled.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_VIEW_CHECK_PAYMENT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject jsonOrder = jObj.getJSONObject(TAG_ORDER);
                            order = new Order(jsonOrder, 2);
                            loadOrder();
                        }
                    } else {
                        // On a server error the message comes from the response itself and is
                        // shown as a toast.
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user sees no message and the screen stays
                // empty.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECK_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };
        // Queued under its own tag so requests of each kind can be told apart in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CHECK_PAYMENT);
    }

    /**
     * Renders the whole order, and can run several times: after the first fetch, from onResume,
     * and after a failed payment change. Every run sets all visibilities and replaces every
     * listener, so a repeat call overwrites the previous state instead of stacking on it.
     */
    private void loadOrder() {
        // Groups the number by the device locale. For example, currency "Rp" with total_price
        // 150000 gives "Rp 150,000" under an English locale and "Rp 150.000" under an Indonesian
        // one.
        viewHolder.totalPaymentView.setText(String.format(Locale.getDefault(), "%s %s", order.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        viewHolder.copyTotalPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies String.valueOf of the raw field, not the grouped text on screen, so no
                // locale separators end up on the clipboard.
                ClipData clip = ClipData.newPlainText("Copied Text", String.valueOf(order.total_price));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getString(R.string.copy_link), Toast.LENGTH_SHORT).show();
            }
        });

        viewHolder.copyBcaAccountNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the same account number that the bank transfer branch shows in
                // bcaAccountNumberView.
                ClipData clip = ClipData.newPlainText("Copied Text", String.valueOf(order.bca_account_number));
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getString(R.string.copy_link), Toast.LENGTH_SHORT).show();
            }
        });

        // payment_type 1 shows the seller's own note in a WebView, 2 shows a fixed direct-payment
        // note, and any other value, including 0, shows the bank transfer layout with account name
        // and number.
        if (this.order.payment_type == 1) {
            viewHolder.paymentMethodValueView.setText(getString(R.string.order_detail_payment_seller));
            if (order.white_label_premium == 1) {
                // When white_label_premium is 1, this replaces the text just set with a format
                // that inserts the app name.
                viewHolder.paymentMethodValueView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_payment_seller_soft), getString(R.string.app_name)));
            }
            viewHolder.paymentSellerView.setVisibility(View.VISIBLE);
            viewHolder.paymentSellerLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentJJLayout.setVisibility(View.GONE);
            viewHolder.informationView.setVisibility(View.GONE);

            CustomWebView.setSmartWebViewCommon(getContext(), viewHolder.paymentSellerView);

            // Plain-text notes get their line breaks converted to HTML
            if (order.payment_seller_note != null) {
                // Treats the note as HTML only if it contains both "<" and ">". Otherwise every
                // newline becomes "<br />", so "Pay now\nThanks" becomes "Pay now<br />Thanks".
                // The result is written back into order, and the converted text now contains both
                // characters, so a later loadOrder does not convert it again.
                if (!order.payment_seller_note.contains("<") || !order.payment_seller_note.contains(">")) {
                    order.payment_seller_note = order.payment_seller_note.replaceAll("\n", "<br />");
                }
            }

            // Shows the note HTML in the seller WebView, passing the app view uid and the order's
            // unique_id along with the shared prefManager and strReq.
            CustomWebView.showWebViewHTML(OrderCheckPaymentFragment.this.getContext().getString(R.string.app_view_uid), OrderCheckPaymentFragment.this.getContext(), prefManager, strReq, order.payment_seller_note, viewHolder.paymentSellerView, order.unique_id);
            // Sends every tapped link to Action.openUrl and returns true, so the WebView never
            // navigates away from the note. Both overloads are overridden so older platforms and
            // Lollipop-and-later callbacks behave the same.
            viewHolder.paymentSellerView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Action.openUrl(getContext(), url);
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    Action.openUrl(getContext(), url);
                    return true;
                }

            });
        } else if (this.order.payment_type == 2) {
            viewHolder.paymentMethodValueView.setText(getString(R.string.order_detail_payment_direct));

            viewHolder.paymentSellerView.setVisibility(View.VISIBLE);
            viewHolder.paymentSellerLayout.setVisibility(View.VISIBLE);
            viewHolder.paymentJJLayout.setVisibility(View.GONE);
            viewHolder.informationView.setVisibility(View.GONE);

            // The note here is a string resource, not server text, and it skips the
            // newline-to-break conversion used for seller notes.
            String paymentSellerNote = getString(R.string.order_detail_payment_direct_note);
            CustomWebView.showWebViewHTML(OrderCheckPaymentFragment.this.getContext().getString(R.string.app_view_uid), OrderCheckPaymentFragment.this.getContext(), prefManager, strReq, paymentSellerNote, viewHolder.paymentSellerView, order.unique_id);
            viewHolder.paymentSellerView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Action.openUrl(getContext(), url);
                    return true;
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    Action.openUrl(getContext(), url);
                    return true;
                }

            });
        } else {
            // Bank transfer branch: hides the WebView area, shows the transfer layout and the
            // information text, and fills the account fields from the order.
            viewHolder.paymentMethodValueView.setText(getString(R.string.order_detail_payment_jj));
            viewHolder.paymentSellerView.setVisibility(View.GONE);
            viewHolder.paymentSellerLayout.setVisibility(View.GONE);
            viewHolder.paymentJJLayout.setVisibility(View.VISIBLE);
            viewHolder.informationView.setVisibility(View.VISIBLE);

            viewHolder.bcaAccountNameView.setText(order.bca_account_name);
            viewHolder.bcaAccountNumberView.setText(order.bca_account_number);
            viewHolder.informationView.setText(getString(R.string.checkout_information_new));
        }

        // Formats the deadline warning with the order's reject_day and reject_date, in that order,
        // into the string resource.
        viewHolder.warningView.setText(String.format(Locale.getDefault(), getString(R.string.checkout_warning), this.order.reject_day, this.order.reject_date));

        if (this.order.change_payment_flag == 1) {
            viewHolder.changePaymentButton.setVisibility(View.VISIBLE);
            viewHolder.changePaymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new Cart carrying only supplier_view_uid is kept in this.cart and also
                    // handed to the host activity when it is OrderCheckPaymentActivity. onResume
                    // later reads payment_type_id from this same field.
                    cart = new Cart();
                    cart.supplier_view_uid = order.supplier_view_uid;

                    if (getActivity() instanceof OrderCheckPaymentActivity) {
                        ((OrderCheckPaymentActivity) getActivity()).setCart(cart);
                    }

                    openPaymentType();
                }
            });

            // For category 4 orders with payment_jj 1 and payment_seller 0, this hides the method
            // area, the seller layout and the confirm button. It runs after the payment type
            // branch, so it overrides the visibility that branch set.
            if (order.category == 4) {
                if (order.payment_jj == 1 && order.payment_seller == 0) {
                    viewHolder.paymentMethodLayout.setVisibility(View.GONE);
                    viewHolder.paymentSellerLayout.setVisibility(View.GONE);
                    viewHolder.confirmButton.setVisibility(View.GONE);
                }
            }
        } else {
            viewHolder.changePaymentButton.setVisibility(View.GONE);
        }

        // Open the payment type picker automatically the first time only
        if (order.change_payment_flag == 1 && !isLoaded) {
            // Uses the same Cart setup as the change button, so the automatic opening and a manual
            // tap leave identical state behind for onResume.
            cart = new Cart();
            cart.supplier_view_uid = order.supplier_view_uid;

            if (getActivity() instanceof OrderCheckPaymentActivity) {
                ((OrderCheckPaymentActivity) getActivity()).setCart(cart);
            }

            openPaymentType();

            isLoaded = true;
        }

        // Only category 4 orders get a cancel button. Cancelling asks for confirmation first, and
        // only the positive button calls cancel.
        if (order.category == 4) {
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
            viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.order_detail_cancel_title))
                            .setMessage(getString(R.string.order_detail_cancel_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), null)
                            .create();
                    // Applies the app's shared on-show styling to the dialog before it appears.
                    alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();
                }
            });
        } else {
            viewHolder.cancelButton.setVisibility(View.GONE);
        }
    }

    private void cancel() {
        // Disables the button before any check so repeated taps cannot send duplicate cancels.
        // Every failure path below enables it again, and success finishes the activity instead.
        viewHolder.cancelButton.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (prefManager.isLoggedIn()) {
                    cancelOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.cancelButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.cancelButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.cancelButton.setEnabled(true);
        }
    }

    private void cancelOnline() {
        // POSTs the same token, language and order id as the view request, to the cancel endpoint.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CANCEL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // Success needs error false and a non-null order object. If the order
                        // object is null, no branch runs and the cancel button stays disabled.
                        if (!jObj.isNull(TAG_ORDER)) {
                            Toast.makeText(getContext(), getString(R.string.order_detail_button_cancel_success), Toast.LENGTH_LONG).show();

                            // Closes the host activity after the success toast so the cancelled
                            // order's payment screen is gone.
                            getActivity().finish();
                        }
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        viewHolder.cancelButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    // A malformed response re-enables the button so the user can try again.
                    e.printStackTrace();
                    viewHolder.cancelButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                viewHolder.cancelButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null cart exists only after loadOrder has run, so order is already loaded here. A
        // positive payment_type_id means a type was chosen, so the form is hidden while the change
        // is posted. Otherwise the rebuilt view is just redrawn. On the first resume cart is null,
        // and the initial fetch draws the screen instead.
        if (cart != null) {
            if (cart.payment_type_id > 0) {
                viewHolder.mainLayout.setVisibility(View.GONE);
                changePayment();
            } else {
                loadOrder();
            }
        }
    }

    private void changePayment() {
        // Uses the same online and login checks as viewOrder, but only shows a toast on failure.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                changePaymentOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void changePaymentOnline() {
        // POSTs the chosen payment_type_id and payment_type_type from cart with the order id. On
        // success it opens OrderPaymentInfoActivity for the same order and finishes, so this
        // screen is not kept.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHANGE_PAYMENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        Intent intent = new Intent(getContext(), OrderPaymentInfoActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        // Resetting payment_type_id to 0 stops the next onResume from sending the
                        // same change again. Showing the main layout and calling loadOrder
                        // restores the form that was hidden before the request.
                        cart.payment_type_id = 0;
                        viewHolder.mainLayout.setVisibility(View.VISIBLE);
                        loadOrder();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response is handled like a server error: the selection is
                    // cleared and the form shown again.
                    cart.payment_type_id = 0;
                    viewHolder.mainLayout.setVisibility(View.VISIBLE);
                    loadOrder();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHANGE_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network failure also clears the selection and restores the form, but shows no
                // message.
                cart.payment_type_id = 0;
                viewHolder.mainLayout.setVisibility(View.VISIBLE);
                loadOrder();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHANGE_PAYMENT);
    }

    private void openPaymentType() {
        // Hides the keyboard, then replaces the activity's container with a new picker. Adding the
        // transaction to the back stack under the picker's class name means Back returns here.
        // This fragment's view is destroyed meanwhile but the instance is kept, which is why
        // isFirst and cart survive the trip.
        FunctionsGlobal.HideSoftKeyboard(getActivity());
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        PaymentTypeFragment fragment = new PaymentTypeFragment();
        transaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);
        transaction.replace(R.id.container, fragment);
        transaction.addToBackStack(fragment.getClass().getName());
        transaction.commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches again only when a request was started, has since been cancelled (normally by
        // onStop), and no order arrived. For example, leaving the screen while the first fetch is
        // in flight makes it reload on return.
        if (strReq != null && strReq.isCanceled() && order == null)
            viewOrder();
    }

    @Override
    public void onStop() {
        if(strReq != null) {
            // Cancels the pending request so its callbacks do not run while the fragment is
            // stopped, for example touching the view or finishing the activity.
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the flag so that if this same instance creates a view again, onCreateView fetches
        // the order again.
        isFirst = true;
    }

}
