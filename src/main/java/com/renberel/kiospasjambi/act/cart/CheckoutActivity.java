/*
 * Fetches one order's payment status from URL_ORDER_VIEW_CHECK_PAYMENT by its unique id. On a
 * reply with an order it adds one of two fragments, both of which read that order back through
 * getOrder. order is assigned in the same step that adds the fragment, so a null order means no
 * fragment has been added yet, and onStart uses this to refetch after onStop has cancelled the
 * request. A missing connection, a missing login and error replies end in a toast, while parse and
 * network failures are only logged.
 */
package com.renberel.kiospasjambi.act.cart;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.FragmentHostActivity;
import com.renberel.kiospasjambi.fragment.cart.checknew;
import com.renberel.kiospasjambi.fragment.cart.checkout;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Order;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown after an order is placed (EXTRA_SELECTED_ORDER_ID). The order's payment summary is fetched
 * here first and the fragment added afterwards reads it through getOrder: an order to be paid by
 * bank transfer (the reply names the bank account) gets the checkout screen with the amount, the
 * account and the payment deadline; any other order gets the plain "order received" screen
 * (checknew).
 */
public class CheckoutActivity extends FragmentHostActivity {
    private static final String TAG = CheckoutActivity.class.getSimpleName();

    private static final String TAG_VIEW_CHECKOUT = "view_checkout";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_ORDER = "order";

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * Read from the intent and sent as unique_id; it is null if the extra is missing.
     */
    private String unique_id;
    /**
     * Null until a reply with an order arrives.
     */
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        unique_id = getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // A recreated activity has no order yet, so the restored fragment is removed and the
        // order is fetched again; the response adds a new fragment.
        if (savedInstanceState != null) removeRestoredFragments();
        viewOrder();
    }

    /**
     * None yet: the fragment is added once the data it reads has arrived.
     */
    @Override
    protected Fragment createFragment() {
        return null;
    }

    private void viewOrder() {
        // Without a connection or a login nothing is sent and strReq keeps its old value, so
        // onStart retries only a request that was actually started.
        if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOrderOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_VIEW_CHECK_PAYMENT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECKOUT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // A successful reply without an order adds no fragment and shows no
                        // message, leaving the container empty.
                        if (!jObj.isNull(TAG_ORDER)) {
                            order = new Order(jObj.getJSONObject(TAG_ORDER), Order.FROM_CHECKOUT);

                            Fragment fragment;
                            // Only whether bca_account_number is null picks the fragment; a null
                            // account number gives checknew whatever the other fields hold.
                            if (order.bca_account_number != null) {
                                fragment = new checkout();
                            } else {
                                fragment = new checknew();
                            }
                            if (!isFinishing()) {
                                // add, not replace: the container is empty here, because
                                // removeRestoredFragments cleared it after recreation, and while
                                // order was still null no earlier reply had added a fragment.
                                getSupportFragmentManager().beginTransaction()
                                        .add(R.id.container, fragment)
                                        .commitAllowingStateLoss();
                            }
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(CheckoutActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse, or an order the Order constructor cannot read,
                    // is only printed. order stays null, so returning to this screen fetches it
                    // again.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; order stays null, so leaving and returning
                // retries the load.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CHECKOUT);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Going by order == null also retries after an error reply. For example, the server
        // answers with an error, the user leaves (onStop cancels the delivered request) and
        // returns, and the order is fetched again. The first onStart after onCreate finds the
        // request not cancelled and sends nothing.
        if (strReq != null && strReq.isCanceled() && order == null) {
            viewOrder();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Keeps the listeners from running on a stopped activity; onStart checks the cancelled
            // flag this sets.
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Null until the reply arrives; a fragment is added only once it is set.
     */
    public Order getOrder() {
        return order;
    }
}
