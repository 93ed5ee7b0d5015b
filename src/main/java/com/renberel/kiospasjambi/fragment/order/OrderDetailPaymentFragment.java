/*
 * Shows the payment breakdown of one order. On the first view creation it reads the selected order
 * id from the hosting activity's intent and checks connectivity and login. It then POSTs the
 * stored token, language and order id to the payment-detail endpoint through the shared Volley
 * queue. A successful JSON reply is parsed into an Order, and loadOrder fills the amount rows,
 * hiding each row whose amount does not qualify. The request held in strReq is cancelled in
 * onStop, and onStart issues it again only if it was cancelled before any order was stored.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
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

public class OrderDetailPaymentFragment extends Fragment {
    private static final String TAG = OrderDetailPaymentFragment.class.getSimpleName();

    /**
     * Serves as the prefix of every log line here and as the tag under which the request is added
     * to the shared queue.
     */
    private static final String TAG_ORDER_DETAIL_PAYMENT = "view_order_detail_payment";
    /**
     * JSON key of the order object in the server reply. A missing key and an explicit null are
     * treated the same way.
     */
    private static final String TAG_ORDER = "order";

    /**
     * Name of the POST parameter that carries the order id taken from the intent.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";

    private PrefManager prefManager;
    private ViewHolder viewHolder;

    private String unique_id;
    private Order order;
    /**
     * Stays true until the first onCreateView starts a fetch. A view recreated on the same
     * fragment instance therefore sends no second request until onDestroy resets the flag.
     */
    private Boolean isFirst = true;

    /**
     * Latest request, kept so onStop can cancel it and onStart can inspect it. It stays null until
     * viewOrderOnline runs, which does not happen when the device is offline or the user is not
     * logged in.
     */
    private StringRequest strReq;

    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView totalItemLabelView;
        public final TextView totalItemView;
        public final TextView totalItemCurrencyView;
        public final TextView freightChargeLabelView;
        public final TextView freightChargeView;
        public final TextView freightChargeCurrencyView;
        public final TextView confirmationCodeLabelView;
        public final TextView confirmationCodeView;
        public final TextView confirmationCodeCurrencyView;
        public final TextView totalPriceLabelView;
        public final TextView totalPriceView;
        public final TextView totalPriceCurrencyView;
        public final RelativeLayout discountLayout;
        public final TextView discountLabelView;
        public final TextView discountView;
        public final TextView discountCurrencyView;
        public final TextView driverAdjustLabelView;
        public final TextView driverAdjustView;
        public final TextView driverAdjustCurrencyView;

        public ViewHolder(View view, Activity activity) {
            // The title view is looked up in the activity's layout, not in the fragment's view, so
            // the hosting activity must contain toolbar_title.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            totalItemLabelView = view.findViewById(R.id.total_item_label);
            totalItemView = view.findViewById(R.id.total_item);
            totalItemCurrencyView = view.findViewById(R.id.total_item_currency);
            freightChargeLabelView = view.findViewById(R.id.freight_charge_label);
            freightChargeView = view.findViewById(R.id.freight_charge);
            freightChargeCurrencyView = view.findViewById(R.id.freight_charge_currency);
            confirmationCodeLabelView = view.findViewById(R.id.confirmation_code_label);
            confirmationCodeView = view.findViewById(R.id.confirmation_code);
            confirmationCodeCurrencyView = view.findViewById(R.id.confirmation_code_currency);
            totalPriceLabelView = view.findViewById(R.id.total_price_label);
            totalPriceView = view.findViewById(R.id.total_price);
            totalPriceCurrencyView = view.findViewById(R.id.total_price_currency);
            discountLayout = view.findViewById(R.id.discount_layout);
            discountLabelView = view.findViewById(R.id.discount_label);
            discountView = view.findViewById(R.id.discount);
            discountCurrencyView = view.findViewById(R.id.discount_currency);
            driverAdjustLabelView = view.findViewById(R.id.driver_adjust_label);
            driverAdjustView = view.findViewById(R.id.driver_adjust);
            driverAdjustCurrencyView = view.findViewById(R.id.driver_adjust_currency);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.order_detail_payment, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The order id comes from the activity's intent, not from fragment arguments. If the extra
        // is absent, unique_id is null and is still sent as the parameter value.
        Intent intent = getActivity().getIntent();

        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // init must run before viewOrder, because viewOrder and getParams read prefManager, which
        // is created there.
        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_detail_payment_title));

        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceLabelView);
    }

    /**
     * Sends a request only when the device is online and the user is logged in. Either failure
     * shows a toast and leaves strReq unchanged, so onStart has nothing cancelled to retry.
     */
    private void viewOrder() {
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
        // Volley calls getParams when it sends the request, not here. The token, language and
        // unique_id it posts are therefore the values current at send time.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_VIEW_DETAIL_PAYMENT,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_ORDER_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject obj = new JSONObject(response);

                            // getBoolean throws when the key is missing or not boolean. The catch
                            // below then only prints the stack trace, and the screen stays
                            // unfilled.
                            boolean error = obj.getBoolean(ConstantsTag.TAG_ERROR);

                            if (!error) {
                                // If no order is returned, the order field stays null. A later
                                // stop/start cycle will then fetch again through onStart.
                                if (!obj.isNull(TAG_ORDER)) {
                                    JSONObject orderObj = obj.getJSONObject(TAG_ORDER);
                                    // order is assigned before loadOrder runs, because loadOrder
                                    // reads its fields without a null check.
                                    order = new Order(orderObj, 1);

                                    loadOrder();
                                }
                            } else {
                                // The error message key must also be present, or getString throws
                                // and lands in the same catch, with no toast shown.
                                String errorMessage = obj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures are only logged, and the user gets no message.
                        // order stays null, so the fetch is retried on the next onStart after a
                        // stop.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_ORDER_DETAIL_PAYMENT);
    }

    /**
     * Fills the amount rows from order. Total items, freight charge and confirmation code each
     * show their three views only for values above zero, and hide them otherwise. Every amount is
     * formatted with the default locale's grouping: 15000 becomes "15,000" under an English locale
     * and "15.000" under an Indonesian one. Each shown amount is followed by the order's currency
     * text.
     */
    private void loadOrder() {
        if (order.total_item > 0) {
            viewHolder.totalItemLabelView.setVisibility(View.VISIBLE);
            viewHolder.totalItemCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.totalItemView.setVisibility(View.VISIBLE);

            viewHolder.totalItemView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_item));
            viewHolder.totalItemCurrencyView.setText(order.currency);
        } else {
            viewHolder.totalItemLabelView.setVisibility(View.GONE);
            viewHolder.totalItemCurrencyView.setVisibility(View.GONE);
            viewHolder.totalItemView.setVisibility(View.GONE);
        }

        if (order.freight_charge > 0) {
            viewHolder.freightChargeLabelView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeView.setVisibility(View.VISIBLE);

            viewHolder.freightChargeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.freight_charge));
            viewHolder.freightChargeCurrencyView.setText(order.currency);
        } else {
            viewHolder.freightChargeLabelView.setVisibility(View.GONE);
            viewHolder.freightChargeCurrencyView.setVisibility(View.GONE);
            viewHolder.freightChargeView.setVisibility(View.GONE);
        }

        if (order.confirmation_code > 0) {
            viewHolder.confirmationCodeLabelView.setVisibility(View.VISIBLE);
            viewHolder.confirmationCodeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.confirmationCodeView.setVisibility(View.VISIBLE);

            viewHolder.confirmationCodeView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.confirmation_code));
            viewHolder.confirmationCodeCurrencyView.setText(order.currency);
        } else {
            viewHolder.confirmationCodeLabelView.setVisibility(View.GONE);
            viewHolder.confirmationCodeCurrencyView.setVisibility(View.GONE);
            viewHolder.confirmationCodeView.setVisibility(View.GONE);
        }

        // The total price row has no visibility check, so it is always shown, even when the total
        // is zero.
        viewHolder.totalPriceView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price));
        viewHolder.totalPriceCurrencyView.setText(order.currency);

        // The discount row depends on the discount code, not the amount. A non-empty code with a
        // discount of 0 still shows "0", and the code is inserted into the label's format string.
        if (order.discount_code != null && order.discount_code.length() > 0) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);

            viewHolder.discountView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.discount));
            viewHolder.discountCurrencyView.setText(order.currency);
            viewHolder.discountLabelView.setText(String.format(Locale.getDefault(), getString(R.string.order_detail_payment_discount), order.discount_code));
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }

        // This check is != 0 rather than > 0, so negative adjustments also appear. For example,
        // -2000 is displayed as "-2,000" under an English locale.
        if (order.driver_adjust_price != 0) {
            viewHolder.driverAdjustLabelView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustView.setVisibility(View.VISIBLE);

            viewHolder.driverAdjustView.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.driver_adjust_price));
            viewHolder.driverAdjustCurrencyView.setText(order.currency);
        } else {
            viewHolder.driverAdjustLabelView.setVisibility(View.GONE);
            viewHolder.driverAdjustCurrencyView.setVisibility(View.GONE);
            viewHolder.driverAdjustView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start the request from onCreateView is still live, so nothing is resent.
        // After onStop has cancelled it, a restart refetches only if no order was stored. This
        // covers a reply that never arrived, an error reply and a network failure. Cancelling
        // after a successful reply still marks the request cancelled, and the order check prevents
        // a needless refetch.
        if (strReq != null && strReq.isCanceled() && order == null) {
            viewOrder();
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops Volley from delivering a late response to the listeners while the
        // fragment is not visible. The flag it sets is what onStart checks.
        if (strReq != null)
            strReq.cancel();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resetting the flag makes a later onCreateView on this same instance fetch the order
        // again.
        isFirst = true;
    }

}
