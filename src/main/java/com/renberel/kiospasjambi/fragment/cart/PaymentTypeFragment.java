/*
 * Shows the payment types offered for the current cart and records the one the user picks. When
 * the view is created, init takes the Cart from whichever of four host activities holds it and
 * sets the activity toolbar title. If the device is online, it then posts a request carrying the
 * user token, the language, the cart's view uid and optional expedition and change-payment values.
 * A successful reply fills a vertical list through PaymentTypeAdapter, while a reply with no
 * payment_type entry ends the host activity with RESULT_OK instead. selectItem writes the chosen
 * entry's id, title and type onto the same Cart and goes back, and onStop cancels the pending
 * request.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.cart.CartPPOBActivity;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.adapter.cart.PaymentTypeAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentTypeFragment extends Fragment {

    private static final String TAG = PaymentTypeFragment.class.getSimpleName();
    /**
     * JSON keys read from each element of the payment_type array in the server reply.
     */
    private static final String TAG_ID = "id";
    private static final String TAG_TITLE = "title";
    private static final String TAG_DETAIL = "detail";
    private static final String TAG_TYPE = "type";
    private static final String TAG_INFO = "info";
    private static final String TAG_ICON = "icon";

    /**
     * Used both as the label in log lines and as the request-queue tag of the payment type
     * request.
     */
    private final static String TAG_VIEW_PAYMENT_TYPE = "view_payment_type";
    /**
     * Reply key holding the array of payment types; when it is null or missing, the activity is
     * finished instead of showing a list.
     */
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    /**
     * Request parameter names; expedition_type and change_payment are only sent in the cases
     * tested in getParams.
     */
    private static final String TAG_EXPEDITION_TYPE = "expedition_type";
    private static final String TAG_CHANGE_PAYMENT = "change_payment";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";

    private final Boolean updated = false;
    /**
     * Kept so onStop can cancel it, and handed to the adapter together with this fragment.
     */
    private StringRequest strReq;
    /**
     * Index into types of the last chosen row; stays -1 until selectItem is called.
     */
    private int selectedPosition = -1;

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    private ArrayList<PaymentType> types;
    private Cart cart;

    /*
     * Constructor
     */
    public PaymentTypeFragment() {

        // Joins the host's options menu, but onCreateOptionsMenu below adds no items.
        setHasOptionsMenu(true);

    } // end constructor

    /*
     * onCreateView
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_cart_payment_type, parent, false);

        // view binding
        viewHolder = new ViewHolder(rootView, getActivity());
        // Keeps the holder on the root view so code holding only the view can reach its children.
        rootView.setTag(viewHolder);

        // init
        init();

        // return
        return rootView;

    } // end onCreateView


    /*
     * ViewHolder inner class
     */
    public static class ViewHolder {

        /**
         * Looked up in the activity's layout, not the fragment's, so setting it changes the host
         * toolbar title.
         */
        public final TextView toolbarText;
        public final RecyclerView listView;

        /*
         * ViewHolder Constructor
         */
        public ViewHolder(View rootView, Activity activity) {

            // initialize
            toolbarText = activity.findViewById(R.id.toolbar_title);
            listView = rootView.findViewById(R.id.list);

        } // end ViewHolder

    } // end ViewHolder


    /*
     * init
     */
    private void init() {

        // declare
        Cart c = null;

        // check
        if (getActivity() instanceof CartActivity) {

            c = ((CartActivity) getActivity()).getCart();

        } else if (getActivity() instanceof CartServiceActivity) {

            c = ((CartServiceActivity) getActivity()).getCart();

        } else if (getActivity() instanceof CartPPOBActivity) {

            c = ((CartPPOBActivity) getActivity()).getCart();

        } else if (getActivity() instanceof OrderCheckPaymentActivity) {

            c = ((OrderCheckPaymentActivity) getActivity()).getCart();

        }

        // Stays null when the host is none of the four activities above; getParams and selectItem
        // both read it.
        cart = c;

        viewHolder.toolbarText.setText(getString(R.string.cart_select_payment_type));

        // load content
        viewExpedition();

    } // end init

    /*
     * viewExpedition
     */
    private void viewExpedition() {

        // The request is only built when online; offline the user gets a toast, the list stays
        // empty and nothing retries.
        boolean isOnline = FunctionsGlobal.isOnline(getActivity());

        if (isOnline) {

            // preferences
            prefManager = new PrefManager(getActivity());

            // view online
            viewExpeditionOnline();

        } else {

            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();

        }

    } // end viewExpedition

    /*
     * viewExpeditionOnline
     */
    private void viewExpeditionOnline() {

        // request
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_PAYMENT_TYPE,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // log
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        // declare variables
                        JSONObject objJSON;

                        // Any missing key or wrong value type, even in a single list element,
                        // jumps to the catch below, and then no adapter is set.
                        try {

                            // assign
                            objJSON = new JSONObject(response);

                            /*
                             * check error
                             */
                            if (!objJSON.getBoolean(ConstantsTag.TAG_ERROR)) {

                                // org.json's isNull is true both for an explicit null and for an
                                // absent key, and both lead to closing the activity below.
                                if (!objJSON.isNull(TAG_PAYMENT_TYPE)) {

                                    // payment type
                                    JSONArray payment_types = objJSON.getJSONArray(TAG_PAYMENT_TYPE);

                                    int size = payment_types.length();

                                    // initialize
                                    types = new ArrayList<>();

                                    // Each element becomes one PaymentType in reply order; id and
                                    // type must be integers and title, detail, info and icon
                                    // strings, or getInt/getString throws.
                                    for (int i = 0; i < size; i++) {

                                        // initialize
                                        PaymentType type = new PaymentType();

                                        // assign
                                        type.id = payment_types.getJSONObject(i).getInt(TAG_ID);
                                        type.title = payment_types.getJSONObject(i).getString(TAG_TITLE);
                                        type.detail = payment_types.getJSONObject(i).getString(TAG_DETAIL);
                                        type.type = payment_types.getJSONObject(i).getInt(TAG_TYPE);
                                        type.info = payment_types.getJSONObject(i).getString(TAG_INFO);
                                        type.icon = payment_types.getJSONObject(i).getString(TAG_ICON);

                                        // add
                                        types.add(type);

                                    }

                                    // adapter
                                    PaymentTypeAdapter adapter = new PaymentTypeAdapter(getActivity(),
                                            types, PaymentTypeFragment.this, strReq);

                                    // data into the list view
                                    viewHolder.listView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                                    // selectItem indexes into the same types list that is given to
                                    // this adapter.
                                    viewHolder.listView.setAdapter(adapter);

                                    // Draws a line between rows of the vertical list.
                                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(viewHolder.listView.getContext(), DividerItemDecoration.VERTICAL);
                                    viewHolder.listView.addItemDecoration(dividerItemDecoration);

                                } else {

                                    // change status
                                    getActivity().setResult(Activity.RESULT_OK);
                                    // RESULT_OK is set before finish so the caller receives it;
                                    // the cart's payment fields are left unchanged.
                                    getActivity().finish();

                                }

                            } else {

                                // get error msg
                                String error_message = objJSON.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_ERROR, error_message));
                                // The server's own message is shown to the user as is.
                                Toast.makeText(getContext(), error_message, Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The parser's message is both logged and shown in the toast.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_ERROR, e.getMessage()));
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_PAYMENT_TYPE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Every Volley failure, including timeouts and server errors, shows the generic
                // no-connection message; the actual cause appears only in the log.
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }

        }) {

            /*
             * getParams
             */
            @Override
            protected Map<String, String> getParams() {

                // declare Map Object
                Map<String, String> map = new HashMap<>();

                // Volley calls getParams when the request is sent, so these values reflect the
                // preferences and cart at that moment; prefManager was created in viewExpedition
                // before the request was queued.
                map.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                map.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                map.put(TAG_APP_VIEW_UID, cart.supplier_view_uid);

                // Expedition type is only sent when the cart has one; for example, an
                // expeditionType.type of 2 adds expedition_type="2".
                if (cart != null && cart.expeditionType != null) {
                    map.put(TAG_EXPEDITION_TYPE, String.valueOf(cart.expeditionType.type));
                }

                // Only when hosted by OrderCheckPaymentActivity is change_payment="1" added; other
                // hosts omit the key.
                if (getActivity() instanceof com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity) {
                    map.put(TAG_CHANGE_PAYMENT, "1");
                }

                // return
                return map;

            } // end getParams

        }; // end strReq

        // add query to the request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_PAYMENT_TYPE);

    } // end viewExpeditionOnline

    /*
     * selectItem
     */
    public void selectItem(int position) {

        // assign
        selectedPosition = position;

        // assign
        cart.payment_type_id = types.get(selectedPosition).id;
        // With the line above and the one below, copies the chosen entry's id, title and type onto
        // the Cart taken from the host in init. position must be a valid index into types, which
        // only exists after a successful load. The host's back handling then leaves this screen.
        cart.payment_type_title = types.get(selectedPosition).title;
        cart.payment_type_type = types.get(selectedPosition).type;

        // back
        getActivity().onBackPressed();

    } // end selectItem

    /*
     * onStop
     */
    @Override
    public void onStop() {

        // cancel strReq
        if (strReq != null) {
            // Cancelling a Volley request keeps its reply from being delivered, so the listeners
            // above do not run once the fragment has stopped.
            strReq.cancel();
        }

        super.onStop();

    } // end onStop

    /**
     * Adds no entries, so the menu flag set in the constructor contributes nothing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

}
