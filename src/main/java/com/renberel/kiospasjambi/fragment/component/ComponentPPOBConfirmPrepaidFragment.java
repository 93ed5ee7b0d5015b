/*
 * Shows the confirmation screen for a prepaid purchase and fetches its details from the server.
 * onCreateView reads the identifiers from the fragment arguments and, on first creation only,
 * sends a GET confirm request. A successful response becomes a ComponentPPOB model that
 * loadPrepaid writes into the views. Applying a voucher sends a separate check request; on success
 * it stores the returned voucher code and re-runs the confirm request, so prices are reloaded with
 * that voucher. strReq always holds the latest request, which onStop cancels and onStart may
 * resend.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.ComponentPPOB;
import com.renberel.kiospasjambi.widget.dialog.ConfirmPPOBDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the confirm-and-pay step. The pay button opens ConfirmPPOBDialog with the values loaded
 * last.
 */
@SuppressWarnings("All")
public class ComponentPPOBConfirmPrepaidFragment extends Fragment
{
    private static final String TAG = "ComponentPPOBConfirmPrepaidFragment";
    /**
     * These keys serve as fragment argument keys and as query parameter names in the request URLs.
     */
    private static final String TAG_CODE = "code";
    private static final String TAG_CODE_VALUE = "code_value";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_TITLE = "title";
    private static final String TAG_PRODUCT_CODE = "product_code";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    /**
     * TAG_CHECK_DISCOUNT and TAG_VIEW_CONFIRM_PREPAID also label log lines and tag requests added
     * to the shared request queue.
     */
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_BUTTON_CONFIRM = "button_confirm";
    private static final String TAG_VIEW_CONFIRM_PREPAID = "view_confirm_prepaid";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";

    /**
     * Refers to whichever request was built most recently, confirm or discount check. onStop
     * cancels it and onStart inspects it.
     */
    private StringRequest strReq;

    private PrefManager prefManager;

    private ComponentPPOB componentPPOB;

    /**
     * Only voucher_code has an initial value. The first confirm request therefore sends an empty
     * voucher parameter until a discount check replaces it.
     */
    private String title, product_code, view_uid, code, image, code_value, voucher_code = "";

    /**
     * Read with getInt, so it is 0 when the argument is absent, which hides the discount section.
     */
    private int discount_flag;

    private ViewHolder viewHolder;

    /**
     * An instance field, so it outlives a destroyed view. When the view is rebuilt, the confirm
     * request is not sent again and the cached model is shown instead.
     */
    private boolean isFirst = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_ppob_confirm_prepaid, container, false);
        viewHolder = new ViewHolder(rootView);
        rootView.setTag(viewHolder);

        // The arguments carry every identifier used in both request URLs and in the payment
        // dialog.
        Bundle extras = getArguments();
        if (extras != null)
        {
            title = extras.getString(TAG_TITLE);
            product_code = extras.getString(TAG_PRODUCT_CODE);
            view_uid = extras.getString(TAG_VIEW_UID);
            code = extras.getString(TAG_CODE);
            image = extras.getString(TAG_IMAGE);
            discount_flag = extras.getInt(TAG_DISCOUNT_FLAG);
            code_value = extras.getString(TAG_CODE_VALUE);
        }

        // The confirm request is asynchronous, so its response arrives after init has bound the
        // views, even though the request is started first.
        if (isFirst)
        {
            isFirst = false;
            confirmPrepaid();
        }

        init();
        // On a rebuilt view the model is already loaded, so the views are filled straight away
        // without a network call.
        if (componentPPOB != null) loadPrepaid();

        return rootView;
    }

    private void init()
    {
        viewHolder.titleText.setText(title);

        // Only the code value "prepaid_pln" selects the prepaid number label. Every other value
        // gets the digital payment label.
        if (code_value.equals("prepaid_pln"))
            viewHolder.numTitle.setText(getString(R.string.fragment_ppob_confirm_prepaid_num_label));
        else
            viewHolder.numTitle.setText(getString(R.string.fragment_ppob_confirm_digital_payment_num_label));

        // Exactly 1 shows the voucher input. Any other value hides it.
        if (discount_flag == 1) viewHolder.discountLayout.setVisibility(View.VISIBLE);
        else viewHolder.discountLayout.setVisibility(View.GONE);

        viewHolder.discountPPOBButton.setOnClickListener(
                new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Empty voucher text only shows a warning and sends no request.
                if (!viewHolder.discountText.getText().toString().isEmpty()) checkDiscount();
                else Toast.makeText(getContext(), R.string.fragment_ppob_confirm_prepaid_warning_discount, Toast.LENGTH_SHORT).show();
            }
        });

        // Applies the app's configured colours to the discount button, the disclaimer box, the pay
        // button and the disclaimer text.
        CustomColor.changeTextColor(getContext(), viewHolder.discountPPOBButton);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.disclaimerLayout, 15);
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.confirmPaymentButton, 10);
        CustomColor.changeTextColorFont(getContext(), viewHolder.disclaimerHeaderText);
        CustomColor.changeTextColorFont(getContext(), viewHolder.disclaimerMessageText);
    }

    /**
     * Checks connectivity first and login second. Each failure shows a short toast and sends
     * nothing.
     */
    private void confirmPrepaid()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            prefManager = new PrefManager(getContext());

            if (prefManager.isLoggedIn()) confirmPrepaidOnline();
            else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void confirmPrepaidOnline()
    {
        // Only code and voucher_code are URI-encoded, for example a space becomes %20.
        // product_code and view_uid are inserted as they are.
        String url = String.format("%s?%s=%s&%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CONFIRM_PPOB, TAG_CODE, Uri.encode(this.code), TAG_PRODUCT_CODE, this.product_code, TAG_VIEW_UID, this.view_uid, TAG_VOUCHER_CODE, Uri.encode(this.voucher_code));

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CONFIRM_PREPAID, ConstantsTag.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject jsonObject = new JSONObject(response);

                    // If the success key is missing, getBoolean throws. The catch below only
                    // prints the stack trace, and the screen stays empty.
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success)
                    {
                        // A success response with null data leaves the views unchanged and shows
                        // no message.
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA))
                        {
                            jsonObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            // Builds the model from the inner data object using the confirm-source
                            // constant.
                            componentPPOB = new ComponentPPOB(jsonObject, ComponentPPOB.FROM_CONFIRM);

                            // Refills every price view and re-binds the pay button, so a later
                            // voucher confirmation overwrites the earlier amounts.
                            loadPrepaid();
                        }
                    }
                    else
                    {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CONFIRM_PREPAID, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Only error responses that carry a body produce a message. Failures without a
                // network response, such as a timeout, end silently.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null)
                {
                    // Decodes the body with the platform default charset before parsing it as
                    // JSON.
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try
                    {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE))
                        {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CONFIRM_PREPAID, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                // Headers are built for each request, so the current bearer token and language
                // from preferences are always sent.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CONFIRM_PREPAID);
    }

    private void checkDiscount()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            // confirmPrepaid only creates the manager when it was online
            if (prefManager == null) prefManager = new PrefManager(getContext());

            if (prefManager.isLoggedIn()) checkDiscountOnline();
            else Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        }
        else Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void checkDiscountOnline()
    {
        // Sends view_uid under the component_view_uid parameter name. It sends the voucher exactly
        // as typed, URI-encoded, not the stored voucher_code.
        String url = String.format("%s?%s=%s&%s=%s&%s=%s", ConstantsUrl.URL_CHECK_DISCOUNT_PREPAID, TAG_PRODUCT_CODE, this.product_code, TAG_COMPONENT_VIEW_UID, this.view_uid, TAG_VOUCHER_CODE, Uri.encode(viewHolder.discountText.getText().toString()));

        // From here strReq refers to this check request, so a later onStop cancels this one.
        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try
                {
                    JSONObject jsonObject = new JSONObject(response);

                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    String message;
                    if (success)
                    {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA))
                        {
                            jsonObject = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            // The server's voucher code replaces the stored one, or becomes empty
                            // when null. The next confirm URL and the payment dialog both use this
                            // value.
                            voucher_code = !jsonObject.isNull(TAG_VOUCHER_CODE) ? jsonObject.getString(TAG_VOUCHER_CODE) : "";
                            // A null note passed to setText clears the info line.
                            String voucher_note = !jsonObject.isNull(TAG_VOUCHER_NOTE) ? jsonObject.getString(TAG_VOUCHER_NOTE) : null;
                            viewHolder.discountInfoText.setText(voucher_note);

                            // Repeats the confirm request, with its connectivity and login checks,
                            // so the prices shown include the accepted voucher.
                            confirmPrepaid();
                        }
                    }
                    else
                    {
                        // On failure the stored voucher code is left as it was.
                        message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null)
                {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try
                    {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE))
                        {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, message));
                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders()
            {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    private void loadPrepaid()
    {
        // Requires a non-null model. Both callers only reach this point after componentPPOB is
        // set.
        viewHolder.numText.setText(componentPPOB.num);

        // The icon name comes from the fragment arguments, not from the response, and is appended
        // to the base item image URL.
        String image_url = ConstantsUrl.URL_ITEM_IMAGE + image;
        Glide.with(getContext()).load(image_url).into(viewHolder.iconPrepaid);

        viewHolder.productNameText.setText(componentPPOB.product_name);
        // Groups digits by the default locale. For example, 25000 shows as "Rp 25.000" under an
        // Indonesian locale and "Rp 25,000" under US English.
        viewHolder.nominalText.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.price)));

        // A zero service charge hides the whole row rather than showing "Rp 0".
        if (componentPPOB.service_charge != 0)
        {
            viewHolder.serviceChargeLayout.setVisibility(View.VISIBLE);
            viewHolder.serviceChargeText.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.service_charge)));
        }
        else viewHolder.serviceChargeLayout.setVisibility(View.GONE);

        viewHolder.totalPriceText.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(componentPPOB.total_price)));
        viewHolder.disclaimerHeaderText.setText(componentPPOB.disclaimer_header);
        viewHolder.disclaimerMessageText.setText(componentPPOB.disclaimer_message);

        // The listener reads componentPPOB and voucher_code when it is clicked, so the dialog
        // always gets the latest confirmed total and voucher.
        viewHolder.confirmPaymentButton.setOnClickListener(
                new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DialogFragment dialogFragment = new ConfirmPPOBDialog();
                ((ConfirmPPOBDialog) dialogFragment).init(componentPPOB.total_price, product_code, componentPPOB.num, view_uid, 0, voucher_code);
                dialogFragment.show(getActivity().getSupportFragmentManager(), TAG_BUTTON_CONFIRM);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Resends only when no model has loaded and the last request was cancelled, which happens
        // when the screen stopped before a reply arrived. On the first start the request is not
        // cancelled, so nothing is sent twice.
        if (componentPPOB == null && strReq != null && strReq.isCanceled()) confirmPrepaid();
    }

    @Override
    public void onStop()
    {
        // A cancelled Volley request delivers no callback, so no listener touches the views or
        // shows toasts while the fragment is stopped.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Looks up every view once when the layout is inflated. The root view also keeps the holder as
     * its tag.
     */
    public static class ViewHolder
    {
        public final TextView titleText, numText, productNameText, nominalText, serviceChargeText, totalPriceText, disclaimerHeaderText, disclaimerMessageText, discountInfoText, numTitle;
        public final LinearLayout disclaimerLayout, numLayout, discountLayout;
        public final RelativeLayout serviceChargeLayout, discountPPOBLayout;
        public final EditText discountText;
        public final Button confirmPaymentButton, discountPPOBButton;
        public final ImageView iconPrepaid;

        /**
         * Each id must exist in fragment_ppob_confirm_prepaid, because the fields are final and
         * are used without null checks.
         */
        public ViewHolder(@NonNull View view)
        {
            titleText = view.findViewById(R.id.title);
            numText = view.findViewById(R.id.num);
            productNameText = view.findViewById(R.id.product_name);
            nominalText = view.findViewById(R.id.nominal);
            serviceChargeLayout = view.findViewById(R.id.service_charge_layout);
            serviceChargeText = view.findViewById(R.id.service_charge);
            totalPriceText = view.findViewById(R.id.total_price);
            disclaimerLayout = view.findViewById(R.id.disclaimer_layout);
            disclaimerHeaderText = view.findViewById(R.id.disclaimer_header);
            disclaimerMessageText = view.findViewById(R.id.disclaimer_message);
            confirmPaymentButton = view.findViewById(R.id.button_confirm_payment);
            iconPrepaid = view.findViewById(R.id.icon_prepaid);
            numLayout = view.findViewById(R.id.num_layout);
            discountLayout = view.findViewById(R.id.discount_layout);
            discountPPOBLayout = view.findViewById(R.id.discount_ppob_layout);
            discountText = view.findViewById(R.id.discount);
            discountPPOBButton = view.findViewById(R.id.discount_ppob_button);
            discountInfoText = view.findViewById(R.id.discount_info);
            numTitle = view.findViewById(R.id.num_title);
        }
    }
}
