/*
 * Loads the logged-in user's carts from URL_CART_HEADER_VIEW and only then puts CartHeaderFragment
 * into the container, so the fragment finds the carts and the checkout label ready when it reads
 * them. The request is cancelled in onStop and sent again in onStart if it was cut off before its
 * reply arrived. Without a connection or a login, or on an error reply, only a toast is shown and
 * no fragment is added.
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
import com.renberel.kiospasjambi.fragment.cart.CartHeaderFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's carts, one per seller (call-to-action type 13). The carts are fetched here first and
 * CartHeaderFragment, added once they have arrived, reads them through getCarts together with the
 * server's label for its checkout button (getCheckoutText). Choosing a seller's cart there opens
 * CartActivity and closes this screen.
 */
public class CartHeaderActivity extends FragmentHostActivity {
    private static final String TAG = CartHeaderActivity.class.getSimpleName();

    private static final String TAG_VIEW_CART_HEADER = "view_cart_header";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_CART = "cart";
    private static final String TAG_TEXT_CHECKOUT = "text_checkout";

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * Starts empty, so before any reply, or after a reply without a cart list, getCarts returns an
     * empty list.
     */
    private ArrayList<Cart> carts = new ArrayList<>();
    /**
     * Stays null when the reply has no text_checkout.
     */
    private String checkoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        viewCartHeader();
    }

    /**
     * None yet: the fragment is added once the data it reads has arrived.
     */
    @Override
    protected Fragment createFragment() {
        return null;
    }

    private void viewCartHeader() {
        // When no request is sent, strReq keeps its previous value (null on a first load), so
        // onStart does not retry.
        if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                viewCartHeaderOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewCartHeaderOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_HEADER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_HEADER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_CART)) {
                            // The parsed list replaces the field, so a retried load does not
                            // append to the earlier one.
                            carts = Cart.fromJsonCartHeader(jObj.getJSONArray(TAG_CART));
                        }
                        if (!jObj.isNull(TAG_TEXT_CHECKOUT)) {
                            checkoutText = jObj.getString(TAG_TEXT_CHECKOUT);
                        }

                        // The fragment reads the carts as soon as it is created, so it is added
                        // only now; an empty list shows its "no cart" text.
                        if (!isFinishing()) {
                            // replace rather than add, so a fragment restored after recreation, or
                            // one added by an earlier load, is swapped for one that reads the new
                            // data. commitAllowingStateLoss lets the commit go through even if the
                            // state has already been saved.
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, new CartHeaderFragment())
                                    .commitAllowingStateLoss();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_HEADER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(CartHeaderActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply shows the parser's message to the user.
                    e.printStackTrace();
                    Toast.makeText(CartHeaderActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_HEADER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Any request failure, whatever its cause, shows the connection message.
                Toast.makeText(CartHeaderActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // app_view_uid comes from a string resource, so every request names the same app
                // view.
                params.put(TAG_APP_VIEW_UID, getString(R.string.app_view_uid));
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART_HEADER);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Retries only a request that onStop cancelled before its reply came. On the first onStart
        // after onCreate the request is not cancelled, so it is not sent twice. After the user
        // leaves mid-load and comes back, the request is cancelled and undelivered, so the carts
        // are fetched again.
        if (strReq != null && strReq.isCanceled() && !strReq.hasHadResponseDelivered()) {
            viewCartHeader();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // A delivered request stays delivered after the cancel, so onStart will not fetch it
            // again.
            strReq.cancel();
        }
        super.onStop();
    }

    /**
     * Returns the field itself, so the fragment sees the same list this activity holds.
     */
    public ArrayList<Cart> getCarts() {
        return carts;
    }

    public String getCheckoutText() {
        return checkoutText;
    }
}
