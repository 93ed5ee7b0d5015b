/*
 * Shows the payment details of one customer invoice, picked by the unique id in the host
 * activity's intent, and lets the user copy the amounts, submit the payment or cancel it. When the
 * view is created, the fragment binds its views and wires the header toggle. It then sends an
 * authenticated GET request. On success, the JSON is parsed into an Invoice, and loadDetailPayment
 * fills the views and decides from payment_method and payment_type which buttons appear.
 * Submitting either posts to a payment-check endpoint or opens a photo confirmation dialog, whose
 * cropped image returns through onActivityResult. Cancelling goes through a dialog that calls
 * cancelPayment, which posts the cancel and finishes the activity. Every request shares the strReq
 * field, which onStop cancels.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.account.AccountInvoiceLinesAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.CustomWebView;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Invoice;
import com.renberel.kiospasjambi.widget.dialog.CancelPaymentInvoiceDialog;
import com.renberel.kiospasjambi.widget.dialog.ConfirmPaymentPictureDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInvoicePaymentFragment extends Fragment {
    private static final String TAG = AccountInvoicePaymentFragment.class.getSimpleName();
    /**
     * Path segments placed after the invoice id, so a detail URL reads
     * <URL_CUSTOMER_INVOICE>/<unique_id>/payment-detail and a cancel URL ends in /cancel.
     */
    private static final String TAG_PAYMENT_DETAIL = "payment-detail";
    private static final String TAG_CANCEL = "cancel";
    /**
     * Form field names sent in the body of the payment-check POST built by processPaymentOnline.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_TYPE = "type";
    /**
     * Request-queue tags, also used as the bracketed prefix in log lines, such as
     * "[process_payment][...] message".
     */
    private static final String TAG_VIEW_DETAIL_PAYMENT = "view_detail_payment";
    private static final String TAG_PROCESS_PAYMENT = "process_payment";
    private static final String TAG_CANCEL_PAYMENT_INVOICE = "cancel_payment_invoice";
    /**
     * Fragment-manager tags under which the two dialogs are shown.
     */
    private static final String TAG_DIALOG_CONFIRM_PAYMENT_PICTURE = "confirm_payment_picture";
    private static final String TAG_CANCEL_PAYMENT_DIALOG = "cancel_payment_dialog";

    /**
     * Set in onAttach, which runs before onCreateView. This is why init, Glide, the clipboard
     * listeners and the adapter can use it without a null check.
     */
    private Context mContext;
    /**
     * Holds only the most recently built request. Each *Online method overwrites it, so onStop
     * cancels just that one. The same object is also handed to the confirmation dialog and to the
     * web view helper.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Read from the activity intent in onCreateView. It is used both as a URL path segment and as
     * the unique_id form field.
     */
    private String unique_id;
    /**
     * Null until the detail request succeeds. Every listener that reads it is attached inside
     * loadDetailPayment, so none of them runs before it is set.
     */
    private Invoice invoice;
    /**
     * Kept as a field so onActivityResult can pass the cropped photo to the dialog that started
     * the crop. It stays null until the submit button opens that dialog.
     */
    private ConfirmPaymentPictureDialog confirmPaymentPictureDialog;

    /**
     * Caches view lookups. toolbarTitle is looked up in the activity's layout, not the fragment's,
     * so the host activity must contain a toolbar_title view.
     */
    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final ImageView paymentIcon;
        public final TextView paymentCode;
        public final ImageView paymentCodeCopy;
        public final TextView paymentName;
        public final RelativeLayout paymentHeader;
        public final ImageView paymentArrow;
        public final LinearLayout invoiceListLayout;
        public final RecyclerView invoiceListLine;
        public final RelativeLayout adminFeeLayout;
        public final TextView adminFee;
        public final ImageView totalPaymentCopy;
        public final TextView totalPayment;
        public final TextView invoiceInfoText;
        public final Button paymentSubmitButton;
        public final WebView invoiceInfoWebView;
        public final RelativeLayout confirmationCodeLayout;
        public final TextView confirmationCode;
        public final Button paymentCancelButton;

        public ViewHolder(View itemView, Activity activity) {
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            paymentIcon = itemView.findViewById(R.id.payment_icon);
            paymentCode = itemView.findViewById(R.id.payment_code);
            paymentCodeCopy = itemView.findViewById(R.id.payment_code_copy);
            paymentName = itemView.findViewById(R.id.payment_name);
            paymentHeader = itemView.findViewById(R.id.payment_header);
            paymentArrow = itemView.findViewById(R.id.payment_arrow);
            invoiceListLayout = itemView.findViewById(R.id.invoice_list_layout);
            invoiceListLine = itemView.findViewById(R.id.invoice_list_line);
            adminFeeLayout = itemView.findViewById(R.id.admin_fee_layout);
            adminFee = itemView.findViewById(R.id.admin_fee);
            totalPaymentCopy = itemView.findViewById(R.id.total_payment_copy);
            totalPayment = itemView.findViewById(R.id.total_payment);
            invoiceInfoText = itemView.findViewById(R.id.invoice_info_text);
            paymentSubmitButton = itemView.findViewById(R.id.payment_submit_button);
            invoiceInfoWebView = itemView.findViewById(R.id.invoice_info_web_view);
            confirmationCodeLayout = itemView.findViewById(R.id.confirmation_code_layout);
            confirmationCode = itemView.findViewById(R.id.confirmation_code);
            paymentCancelButton = itemView.findViewById(R.id.payment_cancel_button);
        }
    }

    private ViewHolder viewHolder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_account_invoice_payment, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);
        // requireNonNull throws if the fragment has no activity. The id comes from the activity's
        // intent, so every fragment in that activity sees the same invoice.
        unique_id = Objects.requireNonNull(getActivity()).getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID);
        // init must run first, because it creates prefManager, which viewDetailPayment reads right
        // after.
        init();
        viewDetailPayment();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE ) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                if (confirmPaymentPictureDialog != null) confirmPaymentPictureDialog.setPhotoUri(result.getUriContent());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.e(ConstantsTag.TAG_CROP_IMAGE, error.getMessage());
            }
        }
    }

    /**
     * One-time setup before any data arrives: it creates prefManager, sets the toolbar title,
     * wires the header toggle and styles the submit button.
     */
    private void init(){
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarTitle.setText(getString(R.string.order_payment_info_toolbar_title));
        // Tapping the header toggles the invoice line list. The arrow icon is swapped to match:
        // down after collapsing, up after expanding.
        viewHolder.paymentHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewHolder.invoiceListLayout.getVisibility() == View.VISIBLE) {
                    FunctionsGlobal.collapse(viewHolder.invoiceListLayout);
                    viewHolder.paymentArrow.setImageResource(R.drawable.ic_arrow_down_new);
                } else {
                    FunctionsGlobal.expand(viewHolder.invoiceListLayout);
                    viewHolder.paymentArrow.setImageResource(R.drawable.ic_arrow_up_new);
                }
            }
        });
        // Uses mContext, which onAttach has already set by the time onCreateView calls init.
        CustomColor.changeBackgroundColorCustomCircle(mContext, viewHolder.paymentSubmitButton, 15);
    }

    /**
     * Requires a connection first, then a logged-in user. Either failure shows a short toast and
     * sends no request, and nothing retries later.
     */
    private void viewDetailPayment(){
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewDetailPaymentOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDetailPaymentOnline(){
        // Built as base/id/segment. For example, unique_id "A1" gives
        // "<URL_CUSTOMER_INVOICE>/A1/payment-detail".
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s/%s", ConstantsUrl.URL_CUSTOMER_INVOICE, unique_id, TAG_PAYMENT_DETAIL), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(response);
                    // Both conditions must hold: success must be true and data must be non-null.
                    // getBoolean throws a JSONException when the success key is missing, and the
                    // catch below only prints it, so the screen stays empty.
                    if (jsonResponse.getBoolean(ConstantsTag.TAG_SUCCESS) && !jsonResponse.isNull(ConstantsTag.TAG_DATA)){
                        // Sets the activity result to OK as soon as the details load, so whoever
                        // started the activity gets RESULT_OK however the activity later closes.
                        Objects.requireNonNull(getActivity()).setResult(Activity.RESULT_OK);
                        JSONObject jsonData = jsonResponse.getJSONObject(ConstantsTag.TAG_DATA);
                        invoice = new Invoice(jsonData, 4);
                        loadDetailPayment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response came back, such as a timeout, and
                // then nothing is shown. Otherwise the body is decoded with the platform default
                // charset, and its message field, if present, is logged and shown as a long toast.
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null){
                    String body = new String(errorResponse.data);
                    Log.i(TAG,body);
                    JSONObject jsonError;
                    try {
                        jsonError = new JSONObject(body);
                        if (!jsonError.isNull(ConstantsTag.TAG_MESSAGE)){
                            String message = jsonError.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // Queued under its tag, so the queue can also cancel it by tag.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL_PAYMENT);
    }

    /**
     * The button is disabled first, so repeated taps cannot queue duplicate payments. Every branch
     * that does not reach processPaymentOnline enables it again.
     */
    private void processPayment(){
        viewHolder.paymentSubmitButton.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()){
                if (prefManager.isLoggedIn()) {
                    processPaymentOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.paymentSubmitButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.paymentSubmitButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.paymentSubmitButton.setEnabled(true);
        }
    }

    private void processPaymentOnline(){
        // A POST to the payment-check endpoint. The invoice id travels as a form field, not in the
        // path.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_ORDER_PAYMENT_API_CHECK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_PROCESS_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(response);
                    // On success the button stays disabled, so the same payment cannot be resent
                    // from this screen. Here the data field is a message string, not an object.
                    if (jsonResponse.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        viewHolder.paymentSubmitButton.setEnabled(false);
                        String message = jsonResponse.getString(ConstantsTag.TAG_DATA);
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        // When success is false, an error_message string is expected. If it is
                        // missing, getString throws, and the catch enables the button again.
                        String error = jsonResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_PROCESS_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error));
                        Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                        viewHolder.paymentSubmitButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    viewHolder.paymentSubmitButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, whatever its HTTP status, shows the no-connection toast
                // and enables the button again. The body, if any, is only logged.
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null){
                    String body = new String(errorResponse.data);
                    Log.i(TAG,body);
                }
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.paymentSubmitButton.setEnabled(true);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_TYPE, "1");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_PROCESS_PAYMENT);
    }

    /**
     * Public, unlike the other request starters. The cancel dialog receives this fragment through
     * setFragment. It uses the same online and login checks as the detail load.
     */
    public void cancelPayment(){
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()){
                cancelPaymentOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelPaymentOnline(){
        // A POST to <URL_CUSTOMER_INVOICE>/<unique_id>/cancel with no body fields. The id in the
        // path is the only input.
        strReq = new StringRequest(Request.Method.POST, String.format("%s/%s/%s", ConstantsUrl.URL_CUSTOMER_INVOICE, unique_id, TAG_CANCEL), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CANCEL_PAYMENT_INVOICE, ConstantsTag.TAG_LOG_RESPONSE, response));
                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(response);
                    // On success, the server message is toasted and the activity finishes. The
                    // result was already set to OK when the details loaded, so the caller receives
                    // RESULT_OK. If success is false, nothing happens.
                    if (jsonResponse.getBoolean(ConstantsTag.TAG_SUCCESS)){
                        String message = jsonResponse.getString(ConstantsTag.TAG_MESSAGE);
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                        Objects.requireNonNull(getActivity()).finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Handles errors the same way as the detail request: only a parsable body with a
                // message field produces a toast.
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null){
                    String body = new String(errorResponse.data);
                    Log.i(TAG,body);
                    JSONObject jsonError;
                    try {
                        jsonError = new JSONObject(body);
                        if (!jsonError.isNull(ConstantsTag.TAG_MESSAGE)){
                            String message = jsonError.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CANCEL_PAYMENT_INVOICE, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String,String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_PAYMENT_INVOICE);
    }

    /**
     * Runs only from a successful detail response, after invoice is set. It binds the text fields
     * and then applies the visibility rules below in order.
     */
    private void loadDetailPayment(){
        viewHolder.paymentIcon.setVisibility(View.VISIBLE);
        Glide.with(mContext).load(invoice.payment_icon).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.paymentIcon);
        viewHolder.paymentCode.setText(invoice.payment_code);
        viewHolder.paymentName.setText(invoice.payment_name);
        // Currency code, a space, then the amount grouped for the default locale. With currency
        // "Rp" and admin_fee 2500, a locale that groups with dots shows "Rp 2.500", and a US
        // locale shows "Rp 2,500".
        viewHolder.adminFee.setText(String.format(Locale.getDefault(), "%s %s", invoice.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(invoice.admin_fee)));
        viewHolder.totalPayment.setText(String.format(Locale.getDefault(), "%s %s", invoice.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(invoice.total_payment)));
        viewHolder.invoiceInfoText.setText(invoice.payment_info_text);
        // The admin-fee row appears only when the fee is nonzero. Zero hides the whole row.
        if (invoice.admin_fee != 0) viewHolder.adminFeeLayout.setVisibility(View.VISIBLE);
        else viewHolder.adminFeeLayout.setVisibility(View.GONE);
        // The copy icon for the payment code is hidden when the invoice has no code. The listener
        // below is attached either way.
        if (invoice.payment_code != null) viewHolder.paymentCodeCopy.setVisibility(View.VISIBLE);
        else viewHolder.paymentCodeCopy.setVisibility(View.GONE);
        viewHolder.paymentCodeCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", invoice.payment_code);
                Objects.requireNonNull(clipboard).setPrimaryClip(clip);
                Toast.makeText(mContext, R.string.button_copy_message, Toast.LENGTH_SHORT).show();
            }
        });
        viewHolder.totalPaymentCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the raw String.valueOf of total_payment, without the currency or the
                // grouping used on screen.
                ClipData clip = ClipData.newPlainText("Copied Text", String.valueOf(invoice.total_payment));
                Objects.requireNonNull(clipboard).setPrimaryClip(clip);
                Toast.makeText(mContext, R.string.button_copy_message, Toast.LENGTH_SHORT).show();
            }
        });
        // The line adapter gets the invoice's lines and its currency, and a vertical
        // LinearLayoutManager lays them out.
        AccountInvoiceLinesAdapter adapter = new AccountInvoiceLinesAdapter(mContext, invoice.lines, invoice.currency);
        viewHolder.invoiceListLine.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        viewHolder.invoiceListLine.setLayoutManager(layoutManager);
        // The cancel dialog receives this fragment and the payment name. Its confirmation path
        // leads back to cancelPayment.
        viewHolder.paymentCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null){
                    CancelPaymentInvoiceDialog cancelPaymentInvoiceDialog = new CancelPaymentInvoiceDialog();
                    cancelPaymentInvoiceDialog.setFragment(AccountInvoicePaymentFragment.this);
                    cancelPaymentInvoiceDialog.setPaymentName(invoice.payment_name);
                    cancelPaymentInvoiceDialog.show(getActivity().getSupportFragmentManager(), TAG_CANCEL_PAYMENT_DIALOG);
                }
            }
        });
        // Cancel visibility is only changed when the method is 200 to 210 inclusive or
        // payment_type is 1. Within that, 207 and 208 hide the button. For example, method 205
        // shows it, 207 hides it, and method 300 with type 1 shows it. Method 300 with any other
        // type leaves the button at its layout default.
        if ((invoice.payment_method >= 200 && invoice.payment_method <= 210) || invoice.payment_type == 1){
            if (invoice.payment_method != 207 && invoice.payment_method != 208){
                viewHolder.paymentCancelButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.paymentCancelButton.setVisibility(View.GONE);
            }
        }
        // Submit shows for methods 207, 208 or 250 to 270 inclusive, or for payment_type 1, and is
        // hidden otherwise. For example, method 255 shows it, and method 100 with type 1 shows it
        // too.
        if (invoice.payment_method == 207 || invoice.payment_method == 208 || (invoice.payment_method >= 250 && invoice.payment_method <= 270) || invoice.payment_type == 1) {
            viewHolder.paymentSubmitButton.setVisibility(View.VISIBLE);
            viewHolder.paymentSubmitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picks the action with the same method test as the visibility check. Methods
                    // 207, 208 and 250 to 270 post through processPayment. Only the remaining
                    // payment_type 1 invoices, such as method 100 with type 1, open the photo
                    // confirmation dialog.
                    if (invoice.payment_method == 207 || invoice.payment_method == 208 || (invoice.payment_method >= 250 && invoice.payment_method <= 270)) {
                        processPayment();
                    } else {
                        if (getActivity() != null) {
                            confirmPaymentPictureDialog = new ConfirmPaymentPictureDialog();
                            // The dialog gets this fragment, the shared prefs and the current
                            // strReq, plus the invoice's own unique_id. It is kept in the field so
                            // onActivityResult can deliver the cropped photo to it.
                            confirmPaymentPictureDialog.init(AccountInvoicePaymentFragment.this, prefManager, strReq);
                            confirmPaymentPictureDialog.setCheckInvoice(true);
                            confirmPaymentPictureDialog.setUnique_id(invoice.unique_id);
                            confirmPaymentPictureDialog.show(getActivity().getSupportFragmentManager(), TAG_DIALOG_CONFIRM_PAYMENT_PICTURE);
                            confirmPaymentPictureDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);
                            confirmPaymentPictureDialog.setCancelable(true);
                        }
                    }
                }
            });
        } else {
            viewHolder.paymentSubmitButton.setVisibility(View.GONE);
        }
        // A confirmation code of zero counts as absent and hides its row. Any other value is shown
        // as a plain number.
        if (invoice.confirmation_code != 0) {
            viewHolder.confirmationCodeLayout.setVisibility(View.VISIBLE);
            viewHolder.confirmationCode.setText(String.valueOf(invoice.confirmation_code));
        } else {
            viewHolder.confirmationCodeLayout.setVisibility(View.GONE);
        }
        // payment_type 1 shows the payment instructions as HTML in the web view and hides the
        // plain TextView. Other types show the TextView, which already holds the same text.
        if (invoice.payment_type == 1) {
            viewHolder.invoiceInfoWebView.setVisibility(View.VISIBLE);
            viewHolder.invoiceInfoText.setVisibility(View.GONE);
            CustomWebView.setSmartWebViewCommon(mContext, viewHolder.invoiceInfoWebView);
            String text = invoice.payment_info_text;
            // Plain text (not already HTML) gets its line breaks converted for the web view
            if (!text.contains("<") || !text.contains(">")) {
                // For example, "Step 1\nStep 2" becomes "Step 1<br />Step 2". Text that holds both
                // '<' and '>' is passed through unchanged.
                text = text.replaceAll("\n", "<br />");
            }
            PrefManager webPrefManager = new PrefManager(mContext);
            // The web view helper gets its own PrefManager, the shared strReq and the app_view_uid
            // string resource along with the prepared HTML.
            CustomWebView.showWebViewHTML(mContext.getString(R.string.app_view_uid), mContext, webPrefManager, strReq, text, viewHolder.invoiceInfoWebView);
            viewHolder.invoiceInfoText.setVisibility(View.GONE);
        } else {
            viewHolder.invoiceInfoWebView.setVisibility(View.GONE);
            viewHolder.invoiceInfoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Stores the context before onCreateView runs, so every later step that uses mContext sees
        // it set.
        super.onAttach(context);
        mContext = context;
    }
}
