/*
 * Fetches one order by the id passed in the launching activity's intent and shows its number,
 * currency and formatted total. onCreateView reads the id, wires the buttons in init, and sends
 * the request only on the first view creation, tracked by isFirst. onStart resends it when an
 * earlier request was cancelled by onStop before an order arrived. A successful response builds an
 * Order, and loadOrder copies its fields into the views; the detail button opens
 * OrderDetailActivity with the same id.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the order number and total price of an order whose payment was accepted.
 */
public class OrderAcceptedPaymentFragment extends Fragment {

    private static final String TAG = OrderAcceptedPaymentFragment.class.getSimpleName();

    private static final String TAG_VIEW_ACCEPTED_PAYMENT = "view_accepted_payment";

    /**
     * Form parameter key for the order id.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    /**
     * Key of the order object in the response.
     */
    private static final String TAG_ORDER = "order";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Null until a successful response; onStart treats null as not loaded yet.
     */
    private Order order;

    private StringRequest strReq;

    private String unique_id;
    /**
     * Stops onCreateView from sending again when the view is recreated on the same fragment
     * instance; onDestroy resets it.
     */
    private Boolean isFirst = true;

    public static class ViewHolder{
        public final TextView
                toolbarText, orderNoView, totalPriceView, totalPriceCurrencyView, paymentDetailLabelView;
        public final Button detailButton, doneButton;

        public ViewHolder(final View view, Activity activity){
            toolbarText = activity.findViewById(R.id.toolbar_title);

            orderNoView = view.findViewById(R.id.order_no);
            totalPriceView = view.findViewById(R.id.total_price);
            totalPriceCurrencyView = view.findViewById(R.id.total_price_currency);
            paymentDetailLabelView = view.findViewById(R.id.payment_detail_label);
            detailButton = view.findViewById(R.id.view_detail);
            doneButton = view.findViewById(R.id.button_done);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_accepted, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // The same id is sent to the server and forwarded to the detail screen.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }
        return view;
    }

    private void init(){
        // Created before viewOrder runs, since viewOrder checks the login state and getParams
        // reads the token.
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_order_accepted_payment_title));

        viewHolder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });

        viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, unique_id);
                startActivity(intent);
            }
        });

        CustomColor.changeTextColor(getContext(), viewHolder.paymentDetailLabelView);
        CustomColor.changeTextColor(getContext(), viewHolder.detailButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.doneButton);
    }

    /**
     * When this only shows a toast, strReq stays null, so onStart will not retry later.
     */
    private void viewOrder(){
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
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ORDER_VIEW_ACCEPTED_PAYMENT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCEPTED_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // If the order is null or absent, the views keep their layout defaults and
                        // order stays null.
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject objOrder = jObj.getJSONObject(TAG_ORDER);
                            // Builds the model from the order object; loadOrder reads currency,
                            // order_no and total_price from it.
                            order = new Order(objOrder, 3);
                            loadOrder();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCEPTED_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        // The server's message is shown as is.
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; order stays null, so a later onStart after
                // onStop retries.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_ACCEPTED_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCEPTED_PAYMENT);
    }

    private void loadOrder() {
        viewHolder.totalPriceCurrencyView.setText(order.currency);
        viewHolder.orderNoView.setText(order.order_no);
        // Grouped with the device locale, e.g. 1250000 shows as "1,250,000" under an English
        // locale and "1.250.000" under an Indonesian one.
        viewHolder.totalPriceView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Example: the user leaves before the response, onStop cancels, order is null, so
        // returning resends; after a successful load order is set and nothing is sent.
        if (strReq != null && strReq.isCanceled() && order == null)
            viewOrder();
    }

    @Override
    public void onStop() {
        // Cancel also marks a finished request as cancelled, which is why onStart checks order as
        // well.
        if (strReq != null)
            strReq.cancel();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A new instance of this fragment's lifecycle will fetch again on its next onCreateView.
        isFirst = true;
    }
}
