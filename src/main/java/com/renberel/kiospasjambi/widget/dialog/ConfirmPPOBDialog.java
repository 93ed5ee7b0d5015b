/*
 * Shows a confirmation dialog for a PPOB order, with its values set through init before the dialog
 * is shown. It displays the total price and, on submit, posts the order to one of two endpoints
 * depending on whether ppob_bill equals 1. Both paths check connectivity and login first, disable
 * the submit button while the Volley request is pending, and on a successful response with data
 * open OrderDetailActivity with the returned order_header value and dismiss the dialog. Failures
 * re-enable the button and show the server message when present, as a toast or, on the non-bill
 * path, in a LessBalancePPOBDialog. The pending request is held in strReq so onStop can cancel it.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The caller must call init before show, because _init formats totalPrice into the price text and
 * the request bodies read the other fields when Volley builds them.
 */
public class ConfirmPPOBDialog extends DialogFragment {

    private static final String TAG = "ConfirmPPOBDialog";

    /**
     * Keys of the POST form fields and of the response data. TAG_ORDER_BILL and TAG_ORDER_VIEW
     * also serve as log labels and request-queue tags, and TAG_LESS_BALANCE as the fragment tag of
     * the balance dialog.
     */
    private static final String TAG_CODE_PPOB = "code_ppob";
    private static final String TAG_CUSTOMER_NO = "customer_no";
    private static final String TAG_LESS_BALANCE = "less_balance";
    private static final String TAG_ORDER_BILL = "order_bill";
    private static final String TAG_ORDER_HEADER = "order_header";
    private static final String TAG_ORDER_VIEW = "order_view";
    private static final String TAG_PPOB_VIEW_UID = "ppob_view_uid";
    private static final String TAG_VERSION = "version";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VOUCHER_CODE = "voucher_code";

    /**
     * Order values copied in by init and sent unchanged as POST fields.
     */
    private String code_ppob, customer_no, ppob_view_uid, voucher_code;
    /**
     * ppob_bill selects the endpoint: exactly 1 uses the bill path, and any other value, 0
     * included, uses the plain order path. totalPrice is only displayed, never posted.
     */
    private int ppob_bill, totalPrice;
    private PrefManager prefManager;

    // Widgets
    private ViewHolder viewHolder;

    /**
     * Latest request sent, kept so onStop can cancel it.
     */
    private StringRequest strReq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm_ppob, container);
        // The holder is also stored as the view's tag; the rest of the class reads it through the
        // viewHolder field.
        view.setTag(viewHolder = new ViewHolder(view));
        // Hides the dialog's title area, and lets a tap outside the dialog cancel it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Runs after viewHolder is assigned, since _init uses its views.
        _init();

        return view;
    }

    private void _init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Formats totalPrice with the device locale's digit grouping, e.g. 25000 becomes "Rp
        // 25,000" in an English locale and "Rp 25.000" in an Indonesian one.
        viewHolder.priceView.setText(String.format(Locale.getDefault(), "Rp %s", NumberFormat.getNumberInstance(Locale.getDefault()).format(totalPrice)));

        viewHolder.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a ppob_bill of exactly 1 goes to the bill endpoint; every other value goes
                // to the plain order endpoint.
                if (ppob_bill == 1) orderPPOBBill();
                else orderPPOB();
            }
        });

        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.submitButton, 10);
    }

    /**
     * Connectivity is checked before login, so an offline, logged-out user sees only the
     * connection toast. In either failing case no request is made and the button is left
     * untouched.
     */
    private void orderPPOBBill() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                orderPPOBBillOnline();
            } else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    private void orderPPOBBillOnline() {
        // Disabling and dimming the button stops a second tap from sending a duplicate order while
        // this one is pending; resetSubmitButton undoes both.
        viewHolder.submitButton.setEnabled(false);
        viewHolder.submitButton.setAlpha(0.6f);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_PPOB_BILL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ORDER_BILL, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException if success is missing or not a boolean,
                    // which lands in the catch below.
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // Response
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            // The order_header value inside data is the order id handed to
                            // OrderDetailActivity.
                            JSONObject jData = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                            String view_uid = jData.getString(TAG_ORDER_HEADER);

                            // Starts the detail screen from the host activity, so the
                            // REQUEST_ORDER_DETAIL result goes to the activity. The cast assumes
                            // getContext returns an Activity.
                            Intent order = new Intent(getContext(), OrderDetailActivity.class);
                            order.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                            ((Activity) getContext()).startActivityForResult(order, ConstantRequests.REQUEST_ORDER_DETAIL);

                            // The button is re-enabled before dismissing so that onStop, which
                            // runs as the dialog closes, does not show the in-process toast.
                            viewHolder.submitButton.setEnabled(true);
                            getDialog().dismiss();
                        }
                    } else {
                        // A false success is expected to carry a message. Without one, getString
                        // throws and the catch shows the exception text instead.
                        String errorMessage = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_BILL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        resetSubmitButton();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    resetSubmitButton();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached on an HTTP error status or a transport failure. The button is reset
                // first, so every branch below leaves it usable.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_BILL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                resetSubmitButton();
                NetworkResponse networkResponse = error.networkResponse;
                // A body means the server answered; its JSON message is toasted if present, and a
                // body that is not JSON is only logged. No response or no body is treated as a
                // connection problem.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject jObj = new JSONObject(jsonError);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_BILL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            // Form body for the bill endpoint. The reference id goes under view_uid here, while
            // orderPPOBOnline sends it as ppob_view_uid, and version is fixed at "1".
            @Override
            protected Map<String, String> getParams() {
                // Posting
                Map<String, String> params = new HashMap<>();
                params.put(TAG_CODE_PPOB, code_ppob);
                params.put(TAG_CUSTOMER_NO, customer_no);
                params.put(TAG_VIEW_UID, ppob_view_uid);
                params.put(TAG_VOUCHER_CODE, voucher_code);
                params.put(TAG_VERSION, "1");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ORDER_BILL);
    }

    /**
     * Same connectivity-then-login guard as orderPPOBBill, leading to the non-bill request.
     */
    private void orderPPOB() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                orderPPOBOnline();
            } else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirrors orderPPOBBillOnline but uses a different URL, log tag and body key. On error, a
     * server message opens LessBalancePPOBDialog instead of a toast.
     */
    private void orderPPOBOnline() {
        viewHolder.submitButton.setEnabled(false);
        viewHolder.submitButton.setAlpha(0.6f);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_PPOB, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_ORDER_VIEW, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                    if (success) {
                        // Response
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject jData = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                            String view_uid = jData.getString(TAG_ORDER_HEADER);

                            Intent order = new Intent(getContext(), OrderDetailActivity.class);
                            order.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                            ((Activity) getContext()).startActivityForResult(order, ConstantRequests.REQUEST_ORDER_DETAIL);

                            viewHolder.submitButton.setEnabled(true);
                            getDialog().dismiss();
                        }
                    } else {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_VIEW, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        resetSubmitButton();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    resetSubmitButton();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the bill path, nothing is logged before the reset; an error is logged
                // only when the body carries a message.
                resetSubmitButton();
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject jObj = new JSONObject(jsonError);
                        if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jObj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_VIEW, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                            // The server message is passed to the balance dialog through init
                            // before show, and the dialog is shown with the activity's fragment
                            // manager under TAG_LESS_BALANCE.
                            LessBalancePPOBDialog lessBalancePPOBDialog = new LessBalancePPOBDialog();
                            lessBalancePPOBDialog.init(errorMessage);
                            lessBalancePPOBDialog.show(getActivity().getSupportFragmentManager(), TAG_LESS_BALANCE);
                            lessBalancePPOBDialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BottomSheetDialogTheme);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else
                    Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            // Same fields as the bill body, except that the reference id key is ppob_view_uid.
            @Override
            protected Map<String, String> getParams() {
                // Posting
                Map<String, String> params = new HashMap<>();
                params.put(TAG_CODE_PPOB, code_ppob);
                params.put(TAG_CUSTOMER_NO, customer_no);
                params.put(TAG_PPOB_VIEW_UID, ppob_view_uid);
                params.put(TAG_VOUCHER_CODE, voucher_code);
                params.put(TAG_VERSION, "1");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_ORDER_VIEW);
    }

    /**
     * Returns the button to enabled and fully opaque after a failure so the user can retry.
     */
    private void resetSubmitButton() {
        viewHolder.submitButton.setEnabled(true);
        viewHolder.submitButton.setAlpha(1f);
    }

    @Override
    public void onStop() {
        // Volley delivers neither listener for a cancelled request, so no callback runs against
        // the stopped dialog.
        if (strReq != null) {
            strReq.cancel();
        }

        // A still-disabled button means a request was pending when the dialog stopped, so the user
        // is told the order is being processed. The success paths re-enable the button first to
        // avoid this toast.
        if (!viewHolder.submitButton.isEnabled())
            Toast.makeText(getContext(), R.string.component_ppob_on_process, Toast.LENGTH_SHORT).show();
        super.onStop();
    }

    /**
     * Only stores values and touches no views, so it can run before onCreateView, and it must run
     * before show.
     */
    public void init(int totalPrice, String code_ppob, String customer_no, String ppob_view_uid, int ppob_bill, String voucher_code) {
        this.totalPrice = totalPrice;
        this.code_ppob = code_ppob;
        this.customer_no = customer_no;
        this.ppob_view_uid = ppob_view_uid;
        this.ppob_bill = ppob_bill;
        this.voucher_code = voucher_code;
    }

    /**
     * Looks up the close icon, price text and submit button once from the inflated
     * dialog_confirm_ppob layout.
     */
    public static class ViewHolder {
        public final ImageView closeView;
        public final TextView priceView;
        public final Button submitButton;

        public ViewHolder(View v) {
            closeView = v.findViewById(R.id.close);
            priceView = v.findViewById(R.id.price);
            submitButton = v.findViewById(R.id.button_submit);
        }
    }
}
