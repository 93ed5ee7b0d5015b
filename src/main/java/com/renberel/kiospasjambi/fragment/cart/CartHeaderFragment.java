/*
 * Shows the user's carts, lets one be selected through CartHeadersAdapter, totals its checked
 * items and checks it out. init() takes the carts and an optional button label from the hosting
 * CartHeaderActivity. It builds the adapter via loadCarts(), wires the checkout button and
 * computes the first total. Checkout validates selection, login, checked items and connectivity,
 * then posts every item's unique id, quantity and checked flag. On success it opens CartActivity
 * with the selected cart's location and ID extras and finishes the host. The button is disabled
 * while the request runs and is re-enabled on any error or on onStop.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.cart.CartHeaderActivity;
import com.renberel.kiospasjambi.adapter.cart.CartHeadersAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Item;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartHeaderFragment extends Fragment {

    private static final String TAG = CartHeaderFragment.class.getSimpleName();

    private static final String TAG_CHECKOUT = "checkout";

    private static final String TAG_CHECKED = "checked";
    private static final String TAG_QTY     = "qty";
    private static final String TAG_CART_UNIQUE_ID  = "cart_unique_id";
    private static final String TAG_CART            = "cart";

    private ViewHolder viewHolder;

    private StringRequest strReq;

    /**
     * Holds the selected cart position; it stays null when there are no carts, because loadCarts
     * only creates it for a non-empty list.
     */
    private CartHeadersAdapter cartHeadersAdapter;
    private PrefManager        prefManager;

    /**
     * Optional label for the checkout button; when it is null the layout's own text is kept.
     */
    private String               checkoutText;
    /**
     * Carts supplied by the hosting CartHeaderActivity; every selected position is an index into
     * this list.
     */
    private ArrayList<Cart>      Carts;

    private void init() {
        // prefManager is set first because checkout and getParams read login state, token and
        // language from it.
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.cart_header_view_title));
        if (getActivity() instanceof CartHeaderActivity) {
            checkoutText = ((CartHeaderActivity) getActivity()).getCheckoutText();
        }
        if (checkoutText != null) {
            viewHolder.checkoutButton.setText(checkoutText);
        }
        if (getActivity() instanceof CartHeaderActivity) {
            Carts = ((CartHeaderActivity) getActivity()).getCarts();
        }
        // loadCarts must run before setTotalPrice so that the adapter, and its selection, exist
        // when the total is first computed.
        loadCarts();
        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        CustomColor.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
        CustomColor.changeTextColor(getContext(), viewHolder.totalView);
        setTotalPrice();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart_header, container, false);
        // viewHolder must be assigned before init(), which writes to every view it holds.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        return rootView;
    }

    /**
     * Sums price times qty for the checked items of the selected cart, taking the currency from
     * the last checked item and defaulting to "Rp". For example, an item at 10000 x 2 that is
     * checked and one at 5000 x 1 that is not give 20000, grouped by the default locale (e.g. "Rp
     * 20,000").
     */
    public void setTotalPrice() {
        int     price    = 0;
        String  currency = "Rp";
        // The bounds check keeps an unset (-1) or stale selection from indexing Carts; in that
        // case the total shows 0.
        if (cartHeadersAdapter != null
                && cartHeadersAdapter.getSelectedPosition() >= 0
                && cartHeadersAdapter.getSelectedPosition() < Carts.size()) {
            ArrayList<Item>		Items = Carts.get(cartHeadersAdapter.getSelectedPosition()).Items;
            int count = Items.size();
            for (int i = 0; i < count; i++) {
                if (Items.get(i).checked) {
                    price   += Items.get(i).price * Items.get(i).qty;
                    currency = Items.get(i).currency;
                }
            }
        }
        viewHolder.totalView.setText(String.format(Locale.getDefault(), "%s %s",
                currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(price)));
    }

    /**
     * Returns true as soon as one checked item is found in the selected cart; it assumes the
     * selection is a valid index, which checkout() tests for -1 before calling it.
     */
    private boolean checkCheckedItems() {
        boolean result = false;
        ArrayList<Item>    Items = Carts.get(cartHeadersAdapter.getSelectedPosition()).Items;
        int count = Items.size();
        for (int j = 0; j < count; j++) {
            if (Items.get(j).checked) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The checks run in order (selection, login, checked items, connectivity) and the first
     * failure shows its own toast, so only one message appears.
     */
    private void checkout() {
        if (cartHeadersAdapter.getSelectedPosition() == -1) {
            Toast.makeText(getContext(), R.string.cart_header_no_select_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (!checkCheckedItems()) {
            Toast.makeText(getContext(), R.string.cart_header_no_product_error, Toast.LENGTH_SHORT).show();
        } else {
            if (FunctionsGlobal.isOnline(getActivity())) {
                checkoutOnline();
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void checkoutOnline() {
        // Disabled until a response, error or onStop, so repeated taps cannot queue duplicate
        // checkouts.
        viewHolder.checkoutButton.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_CHECKOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean error = jsonObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // Every extra comes from the selected cart; the host is then finished so
                        // Back does not return to this list.
                        Intent intent = new Intent(getContext(), CartActivity.class);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY,       Carts.get(cartHeadersAdapter.getSelectedPosition()).city);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT,   Carts.get(cartHeadersAdapter.getSelectedPosition()).district);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, Carts.get(cartHeadersAdapter.getSelectedPosition()).district_name);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, 			Carts.get(cartHeadersAdapter.getSelectedPosition()).supplier_view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE,   Carts.get(cartHeadersAdapter.getSelectedPosition()).province);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARENT_ID,   Carts.get(cartHeadersAdapter.getSelectedPosition()).parent_view_uid);
                        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID,   Carts.get(cartHeadersAdapter.getSelectedPosition()).partner_view_uid);
                        startActivity(intent);
                        getActivity().finish();

                    } else {
                        String errorMsg = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        // After a server-side error the button is re-enabled so the user can
                        // retry.
                        viewHolder.checkoutButton.setEnabled(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response only re-enables the button; no message is shown.
                    viewHolder.checkoutButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // A network failure is only logged, and the button is re-enabled.
                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                // All items of the selected cart are sent, unchecked ones included, with checked
                // as the string "1" or "0" and qty as a number. For example:
                // {"cart_unique_id":…,"qty":2,"checked":"1"}.
                JSONArray cartArray = new JSONArray();
                try {
                    ArrayList<Item>		Items = Carts.get(cartHeadersAdapter.getSelectedPosition()).Items;
                    int count = Items.size();
                    for (int i = 0; i < count; i++) {
                        JSONObject cart = new JSONObject();
                        cart.put(TAG_CART_UNIQUE_ID, Items.get(i).cart_unique_id);
                        cart.put(TAG_QTY,            Items.get(i).qty);
                        cart.put(TAG_CHECKED,        String.valueOf(Items.get(i).checked ? 1 : 0));
                        cartArray.put(cart);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put(TAG_CART, cartArray.toString());
                return params;
            }
        };
        AppController.getInstance().addToRequestQueueLong(strReq, TAG_CHECKOUT);
    }

    /**
     * Public so it can be called from outside init. It passes the current strReq, which is null
     * until a checkout has started, plus this fragment to the adapter.
     */
    public void loadCarts() {
        if (Carts.size() > 0) {
            cartHeadersAdapter = new CartHeadersAdapter(getContext(), R.layout.list_cart_header, Carts, strReq, this);
            viewHolder.cartList.setAdapter(cartHeadersAdapter);
            // An empty list hides the cart layout and shows the empty-state view instead, and no
            // adapter is created.
            viewHolder.noCartView.setVisibility(View.GONE);
            viewHolder.cartLayout.setVisibility(View.VISIBLE);
            cartHeadersAdapter.setCartCheck();

        } else {
            viewHolder.noCartView.setVisibility(View.VISIBLE);
            viewHolder.cartLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling a pending checkout and re-enabling the button lets the user retry when
            // the screen returns.
            strReq.cancel();
            viewHolder.checkoutButton.setEnabled(true);
        }
        super.onStop();
    }

    /**
     * The toolbar title comes from the activity's layout and the rest from the fragment's layout.
     */
    public static class ViewHolder {
        public final TextView        toolbarText;
        public final ListView        cartList;
        public final Button		     checkoutButton;
        public final RelativeLayout  cartLayout;
        public final TextView        noCartView;
        public final TextView        totalView;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText    = activity.findViewById(R.id.toolbar_title);
            this.cartList       = rootView.findViewById(R.id.list_cart);
            this.checkoutButton = rootView.findViewById(R.id.button_checkout);
            this.cartLayout     = rootView.findViewById(R.id.cart_layout);
            this.noCartView     = rootView.findViewById(R.id.no_cart);
            this.totalView      = rootView.findViewById(R.id.total);
        }
    }
}
