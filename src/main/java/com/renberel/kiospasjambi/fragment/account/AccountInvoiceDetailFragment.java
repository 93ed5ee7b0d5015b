/*
 * Shows the details of one invoice, chosen by the unique id in the host activity's launch intent.
 * The id is used in an authenticated GET request. A successful reply is parsed into the shared
 * invoice field, and loadDetailInvoice then fills the text fields, the status colours, the
 * line-item list and the action button from it. The button opens a checkout or payment screen for
 * a result. A RESULT_OK reply from that screen triggers a fresh fetch, so the screen shows the
 * server's updated state. onAttach must set mContext, and init must create prefManager, before any
 * response is rendered.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountInvoiceCheckoutActivity;
import com.renberel.kiospasjambi.act.account.AccountInvoicePaymentActivity;
import com.renberel.kiospasjambi.adapter.account.AccountInvoiceLinesAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Invoice;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInvoiceDetailFragment extends Fragment {
    private static final String TAG = AccountInvoiceDetailFragment.class.getSimpleName();
    private static final String TAG_VIEW_DETAIL_INVOICE = "view_detail_invoice";

    // View
    private ViewHolder viewHolder;

    // Variable
    private Context mContext;
    private String unique_id;
    private Invoice invoice;

    // Request
    private StringRequest strReq;

    // SharedPreference
    private PrefManager prefManager;

    public AccountInvoiceDetailFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_invoice_detail, container, false);
        view.setTag(viewHolder = new ViewHolder(view, getActivity()));

        // The id comes from the host activity's intent rather than fragment arguments, so this
        // fragment only works inside an activity launched with EXTRA_SELECTED_UNIQUE_ID.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID);

        // init must run first because viewDetailInvoice reads prefManager, which init creates.
        init();
        viewDetailInvoice();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the request code used by the confirm button, with RESULT_OK, cause a
        // reload; cancelled or other results leave the shown invoice as it is.
        if (requestCode == ConstantRequests.REQUEST_INVOICE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                viewDetailInvoice();
            }
        }
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarTitle.setText(getString(R.string.fragment_invoice_toolbar));
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.invoiceConfirmButton, 15);
    }

    /**
     * Guards the network call. When offline or logged out, it shows a toast and sends no request,
     * so the views keep their layout defaults.
     */
    private void viewDetailInvoice() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewDetailInvoiceOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDetailInvoiceOnline() {
        // The invoice URL is the base customer-invoice URL, a slash, then the unique id.
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_CUSTOMER_INVOICE, unique_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_INVOICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    // The invoice is rendered only when success is true and data is present.
                    // Otherwise nothing happens and no message is shown. A missing success key
                    // makes getBoolean throw, which the catch below only prints.
                    if (jsonObjectResponse.getBoolean(ConstantsTag.TAG_SUCCESS) && !jsonObjectResponse.isNull(ConstantsTag.TAG_DATA)) {
                        JSONObject jsonObjectData = jsonObjectResponse.getJSONObject(ConstantsTag.TAG_DATA);
                        // Replaces the shared invoice field; the confirm button's listener reads
                        // this field at click time, so after a reload it acts on the new data.
                        invoice = new Invoice(jsonObjectData, 1);

                        // Marks the host activity's result as OK after each successful load, so
                        // whoever launched that activity sees RESULT_OK. getActivity is null once
                        // the fragment is detached, hence the check.
                        if (getActivity() != null)
                            getActivity().setResult(Activity.RESULT_OK);
                        loadDetailInvoice();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged. networkResponse is null when Volley got no HTTP reply,
                // such as on a timeout, and then nothing is logged or shown.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String body = new String(networkResponse.data);
                    Log.i(TAG, body);

                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DETAIL_INVOICE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();

                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // The tag lets the queue identify this request; onStop cancels it directly through strReq.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DETAIL_INVOICE);
    }

    private void loadDetailInvoice() {
        // Set data details
        viewHolder.invoiceTitle.setText(invoice.title);
        // Formats the total with the default locale's digit grouping after the currency text. For
        // example, currency "USD" and total 1500 give "USD 1,500" under an English locale.
        viewHolder.invoiceTotal.setText(String.format(Locale.getDefault(), "%s %s", invoice.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(invoice.total)));
        // The product total shows the same invoice.total value as the header total.
        viewHolder.invoiceProductTotal.setText(String.format(Locale.getDefault(), "%s %s", invoice.currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(invoice.total)));
        // The due-date string resource is a format with one %s filled by the slash-formatted due
        // date, then parsed as HTML so any markup in the resource is rendered as styling.
        Spanned due = Html.fromHtml(String.format(Locale.getDefault(), getString(R.string.fragment_invoice_detail_due), FunctionsTimezone.getDateSlash(invoice.due_date)));
        viewHolder.invoiceDue.setText(due);
        viewHolder.invoiceNo.setText(invoice.invoice_no);
        viewHolder.invoiceAppName.setText(invoice.app_name);
        viewHolder.invoiceAppEmail.setText(invoice.app_email);
        viewHolder.invoiceBillName.setText(invoice.bill_name);
        viewHolder.invoiceBillEmail.setText(invoice.bill_email);

        // Order status
        viewHolder.invoiceOrderStatus.setText(invoice.status_text);
        // Statuses 1 and 2 share the same colours. A status outside 0 to 3 keeps the layout's
        // default colours and status text styling.
        if (invoice.order_status == 0) {

            viewHolder.invoiceOrderStatus.setTextColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_cancel_text));
            viewHolder.invoiceOrderStatusLayout.setCardBackgroundColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_cancel_background));
        } else if (invoice.order_status == 1) {

            viewHolder.invoiceOrderStatus.setTextColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_process_text));
            viewHolder.invoiceOrderStatusLayout.setCardBackgroundColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_process_background));
        } else if (invoice.order_status == 2) {

            viewHolder.invoiceOrderStatus.setTextColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_process_text));
            viewHolder.invoiceOrderStatusLayout.setCardBackgroundColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_process_background));
        } else if (invoice.order_status == 3) {

            // Only status 3 makes the paid date visible; its visibility is not changed in the
            // other branches.
            viewHolder.invoicePaidDate.setVisibility(View.VISIBLE);
            viewHolder.invoicePaidDate.setText(FunctionsTimezone.getDateSlash(invoice.paid_date));
            viewHolder.invoiceOrderStatus.setTextColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_done_text));
            viewHolder.invoicePaidDate.setTextColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_done_text));
            viewHolder.invoiceOrderStatusLayout.setCardBackgroundColor(ContextCompat.getColor(mContext,  R.color.invoice_order_status_done_background));
        }

        viewHolder.invoiceConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Status 0 opens the checkout screen and every other status opens the payment
                // screen. Both use the same request code, so either one can trigger the reload in
                // onActivityResult.
                if (invoice.order_status == 0) {
                    intent = new Intent(mContext, AccountInvoiceCheckoutActivity.class);
                } else {
                    intent = new Intent(mContext, AccountInvoicePaymentActivity.class);
                }
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, invoice.unique_id);
                startActivityForResult(intent, ConstantRequests.REQUEST_INVOICE_PAYMENT);
            }
        });
        // For status 3 the button is hidden, so its listener cannot fire for that status.
        if (invoice.order_status == 3) {
            viewHolder.invoiceConfirmButton.setVisibility(View.GONE);
        } else {
            viewHolder.invoiceConfirmButton.setVisibility(View.VISIBLE);
        }

        // Set order detail
        AccountInvoiceLinesAdapter adapter = new AccountInvoiceLinesAdapter(getActivity(), invoice.lines, invoice.currency);
        // A new adapter is built on every load, so a reload replaces the previous line list rather
        // than appending to it.
        viewHolder.invoiceListLine.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        viewHolder.invoiceListLine.setLayoutManager(layoutManager);
    }

    @Override
    public void onStop() {
        // Cancelling stops the response listener from running after the fragment stops. strReq is
        // null if no request was ever sent.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mContext is kept for the colour lookups and intents in loadDetailInvoice, which can run
        // after getActivity has gone null.
        this.mContext = context;
    }

    /**
     * Holds every view the fragment updates, looked up once in onCreateView and stored as the root
     * view's tag.
     */
    public static class ViewHolder {
        // Text view
        public final TextView toolbarTitle;
        public final TextView invoiceTitle;
        public final TextView invoiceTotal;
        public final TextView invoiceDue;
        public final TextView invoiceNo;
        public final TextView invoiceAppName;
        public final TextView invoiceAppEmail;
        public final TextView invoiceBillName;
        public final TextView invoiceBillEmail;
        public final TextView invoiceProductTotal;
        public final TextView invoiceOrderStatus;
        public final TextView invoicePaidDate;

        // Card view
        public final CardView invoiceOrderStatusLayout;

        // Button
        public final Button invoiceConfirmButton;

        // Recycler view
        public final RecyclerView invoiceListLine;

        // Constructor
        public ViewHolder(View view, Activity activity) {
            // The toolbar title belongs to the activity's layout, not the fragment's view, so it
            // is found through the activity; the host must contain R.id.toolbar_title.
            this.toolbarTitle = activity.findViewById(R.id.toolbar_title);
            this.invoiceOrderStatusLayout = view.findViewById(R.id.invoice_order_status_layout);
            this.invoiceOrderStatus = view.findViewById(R.id.invoice_order_status);
            this.invoicePaidDate = view.findViewById(R.id.invoice_paid_date);
            this.invoiceTitle = view.findViewById(R.id.invoice_title);
            this.invoiceTotal = view.findViewById(R.id.invoice_total);
            this.invoiceDue = view.findViewById(R.id.invoice_due);
            this.invoiceNo = view.findViewById(R.id.invoice_no);
            this.invoiceAppName = view.findViewById(R.id.invoice_app_name);
            this.invoiceAppEmail = view.findViewById(R.id.invoice_app_email);
            this.invoiceBillName = view.findViewById(R.id.invoice_bill_name);
            this.invoiceBillEmail = view.findViewById(R.id.invoice_bill_email);
            this.invoiceListLine = view.findViewById(R.id.invoice_list_line);
            this.invoiceProductTotal = view.findViewById(R.id.invoice_product_total);
            this.invoiceConfirmButton = view.findViewById(R.id.invoice_confirm_button);
        }
    }
}
