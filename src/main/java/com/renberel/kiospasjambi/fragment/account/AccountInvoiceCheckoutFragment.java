/*
 * Shows an invoice's checkout summary and then submits its payment. On view creation it reads the
 * invoice unique id from the host activity's intent and wires the buttons. It then GETs the
 * checkout data, sending the current paymentMethod and paymentId as query parameters. A successful
 * response becomes an Invoice whose fields fill the views and which arms the submit button.
 * Submitting POSTs the invoice's payment type and the chosen method, then finishes the activity
 * and may open the payment screen. The two payment fields have public setters, viewInvoiceCheckout
 * is public so it can be re-run with them, and a single strReq field holds the last queued request
 * so onStop can cancel it.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountInvoicePaymentActivity;
import com.renberel.kiospasjambi.adapter.account.AccountInvoiceLinesAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Invoice;
import com.renberel.kiospasjambi.widget.dialog.PaymentMethodDialog;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInvoiceCheckoutFragment extends Fragment {
    private static final String TAG = "AccountInvoiceCheckoutFragment";
    private static final String TAG_VIEW_INVOICE_CHECKOUT = "view_invoice_checkout";
    private static final String TAG_PAYMENT = "payment";
    private static final String TAG_PAYMENT_INVOICE = "payment_invoice";
    private static final String TAG_CHECKOUT = "checkout";
    private static final String TAG_PAYMENT_METHOD = "payment_method";
    private static final String TAG_PAYMENT_ID = "payment_id";
    private static final String TAG_ERROR_MESSAGE = "error_message";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_METHOD_DIALOG = "payment_method_dialog";
    /**
     * Invoice key taken from the activity intent; used as a path segment in both the checkout and
     * payment URLs.
     */
    private String unique_id;
    /**
     * Holds only the most recently created request, whether checkout or payment, so onStop cancels
     * just that one.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Sent both as a checkout query parameter and as a payment POST parameter; starts at 0 until
     * setPaymentMethod changes it.
     */
    private int paymentMethod = 0;
    /**
     * Sent only with the checkout GET; starts at 1 until setPaymentId changes it.
     */
    private int paymentId = 1;
    /**
     * Null until the first successful checkout response; loadInvoiceCheckout and the payment
     * params read it, so neither may run before that.
     */
    private Invoice invoice;
    
    private ViewHolder viewHolder;
    /**
     * Set in onAttach, which runs before onCreateView, so it is available to init and to the
     * response callbacks.
     */
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_account_invoice_checkout, container, false);
        // The ViewHolder gets the activity as well as the inflated view, because the toolbar title
        // lives in the activity layout rather than in this fragment's layout.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // getActivity() is non-null here because onCreateView runs while attached; if the extra is
        // missing, unique_id is null and String.format writes "null" into the URLs.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID);

        // init must run before viewInvoiceCheckout because it creates prefManager, which the login
        // check and request headers read.
        init();

        viewInvoiceCheckout();

        return view;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarTitle.setText(getString(R.string.order_payment_info_toolbar_title));

        viewHolder.invoicePaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive after the fragment is detached, when getActivity() returns
                // null and no fragment manager is reachable.
                if (getActivity() != null) {
                    PaymentMethodDialog paymentMethodDialog = new PaymentMethodDialog();
                    // The dialog receives this fragment so it can reach the public setters; the
                    // dialog's own handling is not part of this class.
                    paymentMethodDialog.setFragment(AccountInvoiceCheckoutFragment.this);
                    paymentMethodDialog.show(getActivity().getSupportFragmentManager(), TAG_PAYMENT_METHOD_DIALOG);
                    paymentMethodDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                    paymentMethodDialog.setCancelable(true);
                }
            }
        });

        // custom color
        CustomColor.changeTextColor(mContext, viewHolder.invoicePaymentButton);
        CustomColor.changeBackgroundColorCustomCircle(mContext, viewHolder.submitButton, 15);
    }

    /**
     * Checks connectivity first and login second, showing a short toast for whichever fails. Only
     * when both pass does it queue a request, so it can be called again to refresh the checkout
     * after the payment fields change.
     */
    public void viewInvoiceCheckout() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewInvoiceCheckoutOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewInvoiceCheckoutOnline() {
        // With unique_id "ABC" and the defaults this builds "<invoice
        // url>/ABC/checkout?payment_method=0&payment_id=1". The values are not URL-encoded, so
        // they are placed into the URL exactly as they are.
        String url = String.format("%s/%s/%s?%s=%s&%s=%s", ConstantsUrl.URL_CUSTOMER_INVOICE, unique_id, TAG_CHECKOUT,
                TAG_PAYMENT_METHOD, paymentMethod, TAG_PAYMENT_ID, paymentId);

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_INVOICE_CHECKOUT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            // A false success flag or a null data object leaves the current views
                            // untouched and shows nothing to the user.
                            if (success && !jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                
                                invoice = new Invoice(data, 3);

                                // Filling the views happens only after invoice is assigned, since
                                // loadInvoiceCheckout dereferences it at once.
                                loadInvoiceCheckout();
                            }
                        } catch (JSONException e) {
                            // A malformed body, or a missing success key, ends here with only a
                            // stack trace and no UI change.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // For the checkout load, errors are only logged. networkResponse is null for
                // failures such as timeouts, so those produce no log at all.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    // Print Error!
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_INVOICE_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // header access
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Headers are built each time Volley asks for them, so the token and language are
                // read from PrefManager at send time.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_INVOICE_CHECKOUT);
    }

    private void loadInvoiceCheckout() {
        // A null icon hides the ImageView entirely instead of leaving an empty slot.
        if (invoice.payment_icon != null) {
            viewHolder.invoicePaymentIcon.setVisibility(View.VISIBLE);
            Glide.with(mContext).load(invoice.payment_icon).apply(FunctionsGlobal.defaultRequestOptions()).into(viewHolder.invoicePaymentIcon);
        } else {
            viewHolder.invoicePaymentIcon.setVisibility(View.GONE);
        }

        // The admin-fee row is shown only for a nonzero fee, but its text is set below either way.
        if (invoice.admin_fee != 0) {
            viewHolder.adminFeeLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.adminFeeLayout.setVisibility(View.GONE);
        }

        viewHolder.invoicePaymentLabel.setText(invoice.payment_name);
        // Amounts use the device locale's grouping; for example currency "IDR" and admin_fee 2500
        // give "IDR 2,500" in an English locale and "IDR 2.500" in an Indonesian one.
        viewHolder.adminFee.setText(String.format(Locale.getDefault(), "%s %s", invoice.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(invoice.admin_fee)));
        viewHolder.totalPayment.setText(String.format(Locale.getDefault(), "%s %s", invoice.currency,
                NumberFormat.getNumberInstance(Locale.getDefault()).format(invoice.total_payment)));

        viewHolder.invoiceInfoText.setText(invoice.info_text);

        // A new adapter and layout manager are created on every load, so re-running the checkout
        // replaces the line list rather than appending to it.
        AccountInvoiceLinesAdapter accountInvoiceLinesAdapter = new AccountInvoiceLinesAdapter(mContext, invoice.lines, invoice.currency);
        viewHolder.invoiceListLine.setAdapter(accountInvoiceLinesAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        viewHolder.invoiceListLine.setLayoutManager(linearLayoutManager);

        // The submit listener is attached only after a successful load, so tapping submit before
        // then does nothing and invoice is never null inside paymentInvoice.
        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paymentInvoice();
            }
        });
    }

    private void paymentInvoice() {
        // Disabling the button first blocks double submission; each failed precondition below
        // re-enables it before showing its toast.
        viewHolder.submitButton.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                paymentInvoiceOnline();
            } else {
                viewHolder.submitButton.setEnabled(true);
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            viewHolder.submitButton.setEnabled(true);
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void paymentInvoiceOnline() {
        viewHolder.submitButton.setEnabled(false);
        // Post params to be sent to the server
        strReq = new StringRequest(Request.Method.POST, String.format("%s/%s/%s",
                ConstantsUrl.URL_CUSTOMER_INVOICE, unique_id, TAG_PAYMENT),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_PAYMENT_INVOICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                                    // This local paymentMethod, read from the server reply,
                                    // shadows the field. A value of 0 means the activity just
                                    // finishes with RESULT_OK, while any other value also opens
                                    // the payment activity for the same invoice id.
                                    int paymentMethod = data.getInt(TAG_PAYMENT_METHOD);
                                    // The result is set before finish so the caller receives
                                    // RESULT_OK. startActivity is called afterwards, while the
                                    // fragment is still attached.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                    if (paymentMethod != 0) {
                                        Intent intent = new Intent(mContext, AccountInvoicePaymentActivity.class);
                                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, unique_id);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                viewHolder.submitButton.setEnabled(true);
                                // The failure message comes in two shapes: an object holding
                                // error_message, or a plain string under the message key.
                                // optJSONObject returns null for the string form, which selects
                                // the second branch.
                                JSONObject message = jsonObject.optJSONObject(ConstantsTag.TAG_MESSAGE);
                                String errorMessage = message != null ? message.getString(TAG_ERROR_MESSAGE)
                                        : jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.submitButton.setEnabled(true);
                            Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The button is re-enabled before anything else, so it comes back even when the
                // error has no response body.
                viewHolder.submitButton.setEnabled(true);

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    // Print Error!
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_PAYMENT_INVOICE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            // Unlike the checkout load, a payment error that carries a message is
                            // shown to the user.
                            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // header access
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // payment_type comes from the loaded invoice, while payment_method is the field's
                // current value when Volley builds the body.
                params.put(TAG_PAYMENT_TYPE, String.valueOf(invoice.payment_type));
                params.put(TAG_PAYMENT_METHOD, String.valueOf(paymentMethod));
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_PAYMENT_INVOICE);
    }

    @Override
    public void onStop() {
        // Cancelling in onStop stops the last queued request's callbacks from touching views or
        // the activity after the fragment is no longer visible.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Caching the context lets callbacks use it without calling getContext(), which returns
        // null once detached.
        mContext = context;
    }

    /**
     * Takes effect on the next checkout load or payment submit, since both read the field when
     * their request is built.
     */
    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Only the checkout GET uses this value, so it needs a later viewInvoiceCheckout call to have
     * any effect.
     */
    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }

    /**
     * Caches view lookups once per inflation. All fields are final and assigned in the
     * constructor.
     */
    public static class ViewHolder {
        public final ImageView invoicePaymentIcon;
        public final TextView invoicePaymentLabel;
        public final RecyclerView invoiceListLine;
        public final TextView invoiceInfoText;
        public final Button invoicePaymentButton;
        public final TextView totalPayment;
        public final TextView adminFee;
        public final RelativeLayout adminFeeLayout;
        public final Button submitButton;
        public final TextView toolbarTitle;

        public ViewHolder(View view, Activity activity) {
            // Looked up in the activity, so it is null if the host layout has no toolbar_title;
            // init would then fail when setting the title.
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            invoicePaymentIcon = view.findViewById(R.id.invoice_payment_icon);
            invoicePaymentLabel = view.findViewById(R.id.invoice_payment_label);
            invoicePaymentButton = view.findViewById(R.id.invoice_payment_button);
            invoiceListLine = view.findViewById(R.id.invoice_list_line);
            invoiceInfoText = view.findViewById(R.id.invoice_info_text);
            totalPayment = view.findViewById(R.id.total_payment);
            adminFee = view.findViewById(R.id.admin_fee);
            adminFeeLayout = view.findViewById(R.id.admin_fee_layout);
            submitButton = view.findViewById(R.id.submit_button);
        }
    }
}
