/*
 * Fetches the payment breakdown of one sold order from the server and shows it, hiding each row
 * that does not apply to that order. onCreateView inflates the layout, reads the order id from the
 * hosting activity's intent and styles the views. Only on the first view creation of this instance
 * does it call viewOrder, which checks connectivity and login before viewOrderOnline posts the
 * token, language and id. A successful response is parsed into an Order, and loadOrder fills the
 * ViewHolder's views from it. The pending request is kept in strReq so that onStop can cancel it,
 * and onDestroy re-arms the first-load flag.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class OrderSellDetailPaymentFragment extends Fragment {

    // Declare Log Tag
    private static final String TAG = "OrderSellDetailPaymentFragment";

    // Declare Request Tag
    private static final String TAG_ORDER_SELL_DETAIL_PAYMENT = "view_order_sell_detail_payment";

    // Declare Json Param Request Name
    private static final String TAG_UNIQUE_ID = "unique_id";

    // Declare Json Param Response Name
    private static final String TAG_ORDER = "order";

    // Declare Extra Variable
    private String unique_id;

    // Declare Object Variable
    private ViewHolder viewHolder;
    /**
     * Set from the latest successful response just before loadOrder runs, which reads it without
     * further checks; it stays null while no response has been parsed.
     */
    private Order order;

    // Declare Volley Variable
    private StringRequest strReq;

    // Declare Global Variable
    private PrefManager prefManager;
    private View rootView;
    /**
     * Fragment fields outlive the view, so when the view is recreated without onDestroy in
     * between, this stays false and no new request is sent.
     */
    private Boolean isFirst = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_detail_payment, container, false);

        // Must be built before init, because init writes the toolbar title and colours through it.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The id comes from the activity's intent, not from fragment arguments, so the host
        // activity has to be launched with this extra; a missing extra leaves it null and it is
        // then put into the request params as is.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // Runs before viewOrder because viewOrder and the request params read prefManager, which
        // init creates.
        init();

        if (isFirst) {
            isFirst = false;
            viewOrder();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.order_sell_detail_payment_title));
        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceView);
        CustomColor.changeTextColor(getContext(), viewHolder.totalPriceCurrencyView);
    }

    private void viewOrder() {
        // Connectivity is checked before login, so an offline user who is also logged out sees
        // only the connection message; neither failure retries.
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
        // App type 3 uses the admin endpoint, every other type the partner one
        String url;
        if (getContext().getResources().getInteger(R.integer.app_type) == 3) {
            url = ConstantsUrl.URL_ORDER_SELL_ADMIN_VIEW_DETAIL_PAYMENT;
        } else {
            url = ConstantsUrl.URL_ORDER_SELL_PARTNER_VIEW_DETAIL_PAYMENT;
        }

        // Volley delivers both listeners on the main thread, which is why they can touch views and
        // show toasts directly.
        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_ORDER_SELL_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean error field throws JSONException, which the catch
                    // below only prints, so the screen stays unfilled and the user gets no
                    // message.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // If error is false but the order is absent or JSON null, nothing is
                        // loaded and the views keep their layout defaults.
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);
                            order = new Order(orderObj, 1);
                            loadOrder();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_SELL_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures are only logged; unlike the server-reported error
                // above, no toast is shown.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_ORDER_SELL_DETAIL_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Volley calls this when it builds the form body at send time, so the token and
            // language are read from preferences then, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to URL
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_ORDER_SELL_DETAIL_PAYMENT);
    }

    private void loadOrder() {
        // Each optional row is shown only for a positive amount. Amounts are grouped with the
        // device locale, so a total_item of 12500 shows as "12,500" under en-US and "12.500" under
        // id-ID, followed by the order currency.
        if (order.total_item > 0) {
            viewHolder.totalItemLabelView.setVisibility(View.VISIBLE);
            viewHolder.totalItemCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.totalItemView.setVisibility(View.VISIBLE);
            viewHolder.totalItemView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_item)));
            viewHolder.totalItemCurrencyView.setText(order.currency);
        } else {
            viewHolder.totalItemLabelView.setVisibility(View.GONE);
            viewHolder.totalItemCurrencyView.setVisibility(View.GONE);
            viewHolder.totalItemView.setVisibility(View.GONE);
        }
        // Same rule as the item row: a freight charge of 0 or less hides the label, amount and
        // currency.
        if (order.freight_charge > 0) {
            viewHolder.freightChargeLabelView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeView.setVisibility(View.VISIBLE);
            viewHolder.freightChargeView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.freight_charge)));
            viewHolder.freightChargeCurrencyView.setText(order.currency);
        } else {
            viewHolder.freightChargeLabelView.setVisibility(View.GONE);
            viewHolder.freightChargeCurrencyView.setVisibility(View.GONE);
            viewHolder.freightChargeView.setVisibility(View.GONE);
        }
        // The total row has no visibility check and is always shown, even when total_price is 0.
        viewHolder.totalPriceView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.total_price)));
        viewHolder.totalPriceCurrencyView.setText(order.currency);
        // Both flags must equal 1 for the row to appear; any other combination hides the whole
        // layout.
        if (order.payment_type == 1 && order.use_confirmation_code == 1) {
            viewHolder.confirmationCodeLayout.setVisibility(View.VISIBLE);
            viewHolder.confirmationCodeView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.confirmation_code)));
            viewHolder.confirmationCodeCurrencyView.setText(order.currency);
        } else {
            viewHolder.confirmationCodeLayout.setVisibility(View.GONE);
        }
        // The discount row depends on the presence of a non-empty code, not on the amount, so a
        // code with a discount of 0 still shows "0". The label is the format string resource with
        // the code inserted.
        if (order.discount_code != null && order.discount_code.length() > 0) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
            viewHolder.discountView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.discount)));
            viewHolder.discountCurrencyView.setText(order.currency);
            viewHolder.discountLabelView.setText(String.format(Locale.getDefault(), getString(R.string.order_sell_detail_payment_discount), order.discount_code));
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
        // Unlike the other rows this tests for any non-zero value, so a negative adjustment is
        // shown too, e.g. -2000 appears as "-2,000" under en-US.
        if (order.driver_adjust_price != 0) {
            viewHolder.driverAdjustLabelView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustCurrencyView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustView.setVisibility(View.VISIBLE);
            viewHolder.driverAdjustView.setText(String.format(NumberFormat.getNumberInstance(Locale.getDefault()).format(order.driver_adjust_price)));
            viewHolder.driverAdjustCurrencyView.setText(order.currency);
        } else {
            viewHolder.driverAdjustLabelView.setVisibility(View.GONE);
            viewHolder.driverAdjustCurrencyView.setVisibility(View.GONE);
            viewHolder.driverAdjustView.setVisibility(View.GONE);
        }
    }

    /**
     * Dispose resource that has been consumed
     */
    @Override
    public void onStop() {
        // strReq is null when viewOrder stopped at the connectivity or login check. Cancelling
        // keeps Volley from calling either listener after the fragment has stopped.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets a new view creation load the order again after the fragment has been destroyed.
        isFirst = true;
    }

    /**
     * Caches the view lookups once per view creation so loadOrder can update them without
     * searching the tree again.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView totalItemLabelView;
        public final TextView totalItemView;
        public final TextView totalItemCurrencyView;
        public final TextView freightChargeLabelView;
        public final TextView freightChargeView;
        public final TextView freightChargeCurrencyView;
        public final RelativeLayout confirmationCodeLayout;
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

        public ViewHolder(View rootView, Activity rootActivity) {
            // The title lives in the activity's layout, not the fragment's, so it is found through
            // the activity, whose views must already exist when onCreateView runs.
            toolbarText = rootActivity.findViewById(R.id.toolbar_title);
            totalItemLabelView = rootView.findViewById(R.id.total_item_label);
            totalItemView = rootView.findViewById(R.id.total_item);
            totalItemCurrencyView = rootView.findViewById(R.id.total_item_currency);
            freightChargeLabelView = rootView.findViewById(R.id.freight_charge_label);
            freightChargeView = rootView.findViewById(R.id.freight_charge);
            freightChargeCurrencyView = rootView.findViewById(R.id.freight_charge_currency);
            confirmationCodeLayout = rootView.findViewById(R.id.confirmation_code_layout);
            confirmationCodeView = rootView.findViewById(R.id.confirmation_code);
            confirmationCodeCurrencyView = rootView.findViewById(R.id.confirmation_code_currency);
            totalPriceLabelView = rootView.findViewById(R.id.total_price_label);
            totalPriceView = rootView.findViewById(R.id.total_price);
            totalPriceCurrencyView = rootView.findViewById(R.id.total_price_currency);
            discountLayout = rootView.findViewById(R.id.discount_layout);
            discountLabelView = rootView.findViewById(R.id.discount_label);
            discountView = rootView.findViewById(R.id.discount);
            discountCurrencyView = rootView.findViewById(R.id.discount_currency);
            driverAdjustLabelView = rootView.findViewById(R.id.driver_adjust_label);
            driverAdjustView = rootView.findViewById(R.id.driver_adjust);
            driverAdjustCurrencyView = rootView.findViewById(R.id.driver_adjust_currency);
        }
    }
}
