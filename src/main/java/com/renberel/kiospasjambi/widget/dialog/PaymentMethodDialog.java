/*
 * Shows a bottom sheet listing the payment methods the server returns for the logged-in user.
 * onAttach stores the context, then onCreateView builds the preferences and starts the fetch
 * straight away. The GET response is turned into PaymentMethod objects and handed to
 * PaymentMethodAdapter, together with the checkout fragment and this dialog. setFragment should be
 * called before showing so the adapter receives the fragment, and onStop cancels a pending
 * request.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.account.PaymentMethodAdapter;
import com.renberel.kiospasjambi.fragment.account.AccountInvoiceCheckoutFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.PaymentMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodDialog extends BottomSheetDialogFragment {
    /**
     * Always sent as the cart_type query value for this list.
     */
    public static final int DEFAULT_CART_TYPE = 0;

    private static final String TAG = PaymentMethodDialog.class.getSimpleName();

    private ViewHolder viewHolder;
    private AccountInvoiceCheckoutFragment fragment;

    /**
     * Set in onAttach, which runs before onCreateView, so init can build PrefManager from it.
     */
    private Context mContext;

    // Preferences
    private PrefManager prefManager;

    // Request
    private StringRequest strReq;

    // Tag
    private static final String TAG_LIST_PAYMENT_METHOD = "list_payment_method";
    private static final String TAG_CART_TYPE = "cart_type";
    private static final String TAG_INVOICE_FLAG = "invoice_flag";

    private ArrayList<PaymentMethod> paymentMethods;

    public static class ViewHolder {
        public final RecyclerView listPayment;

        public ViewHolder(View view) {
            listPayment = view.findViewById(R.id.list_payment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_payment_method, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // Preferences must exist before the fetch because listPaymentMethod checks login through
        // them.
        init();
        listPaymentMethod();

        return view;
    }

    private void init() {
        prefManager = new PrefManager(mContext);
    }

    private void listPaymentMethod() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                listPaymentMethodOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listPaymentMethodOnline() {
        // The query is built by string formatting; for example, an invoice flag of 1 gives
        // URL_PAYMENT_TYPE?cart_type=0&invoice_flag=1.
        strReq = new StringRequest(Request.Method.GET,
                String.format(
                        "%s?%s=%s&%s=%s",
                        ConstantsUrl.URL_PAYMENT_TYPE,
                        TAG_CART_TYPE, DEFAULT_CART_TYPE,
                        TAG_INVOICE_FLAG, prefManager.getInvoiceFlag()
                ),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_PAYMENT_METHOD, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            // The adapter is only set when success is true and data is non-null;
                            // otherwise the list stays empty and nothing is shown to the user.
                            if (success) {
                                if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONArray data = jsonObject.getJSONArray(ConstantsTag.TAG_DATA);

                                    // Convert json to PaymentMethod list
                                    paymentMethods = PaymentMethod.fromJsonPaymentMethod(data);

                                    // Initializing the PaymentMethodAdapter with mContext and paymentMethods
                                    PaymentMethodAdapter paymentMethodAdapter = new PaymentMethodAdapter(mContext, paymentMethods, fragment, PaymentMethodDialog.this);

                                    // Set the PaymentMethodAdapter to the RecyclerView
                                    viewHolder.listPayment.setAdapter(paymentMethodAdapter);

                                    // Initializing a new vertical LinearLayoutManager
                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);

                                    // Set the layoutManager to the RecyclerView
                                    viewHolder.listPayment.setLayoutManager(linearLayoutManager);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // Errors without a response body, such as timeouts, are silent.
                if (response != null && response.data != null) {
                    String errorJson = new String(response.data);

                    Log.i(TAG, errorJson);

                    try {
                        JSONObject errorObject = new JSONObject(errorJson);

                        if (!errorObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = errorObject.getString(ConstantsTag.TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_PAYMENT_METHOD, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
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
                // Values are read from prefManager each time the headers are requested.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_PAYMENT_METHOD);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onStop() {
        // Cancelling a queued Volley request keeps its listeners from running after the sheet has
        // stopped.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Must be set before the sheet is created, since the adapter captures the fragment when the
     * list loads.
     */
    public void setFragment(AccountInvoiceCheckoutFragment fragment) {
        this.fragment = fragment;
    }
}
