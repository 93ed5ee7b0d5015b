/*
 * Shows the driver's waiting orders as a vertical list fetched by a POST to the driver waiting
 * endpoint, with a reload button. onCreateView builds the ViewHolder, init styles the empty text
 * and button and sets up scroll tracking, and viewOrder checks connectivity and login before
 * viewOrderOnline sends the user token and language. The update button is hidden whenever a load
 * starts. It comes back immediately when the device is offline, the user is not logged in or the
 * network fails, and one second after any response arrives. Parsed orders go to loadOrders, which
 * installs a new adapter that also receives this fragment and then restores listPosition.
 */
package com.renberel.kiospasjambi.fragment.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.driver.DriverInfoWaitingAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.model.Order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;
import static com.renberel.kiospasjambi.helper.utility.ConstantsUrl.URL_ACCOUNT_DRIVER_WAITING_VIEW;
import static com.renberel.kiospasjambi.helper.utility.FunctionsGlobal.isOnline;

public class DriverInfoWaitingFragment extends Fragment {

    private static final String TAG = DriverInfoWaitingFragment.class.getSimpleName();

    /*TAGS*/
    private static final String TAG_VIEW_DRIVER_WAITING = "view_driver_waiting";
    /**
     * Response key of the order array; a missing key or JSON null means no waiting orders.
     */
    private static final String TAG_ORDER = "order";

    /**
     * Bundle key that keeps listPosition across recreation.
     */
    private static final String SCROLL_POSITION = "SCROLL_POSITION";

    /**
     * Orders from the last successful response, replaced whole on each load.
     */
    private ArrayList<Order> orders;
    private ViewHolder viewHolder;
    /**
     * First visible row. It is seeded from the "lastPos" preference, overridden by the saved
     * bundle, and then tracked by the scroll listener.
     */
    private int listPosition;
    private PrefManager prefManager;
    /**
     * The request in flight, kept so onStop can cancel it.
     */
    private StringRequest strReq;

    public static DriverInfoWaitingFragment newInstance() {

        return new DriverInfoWaitingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_driver_info_waiting, container, false);

        // Needs the activity because the toolbar title belongs to the activity layout.
        viewHolder = new ViewHolder(v, getActivity());
        v.setTag(viewHolder);

        // init wires the button and the layout manager before viewOrder starts the first load.
        init();

        // A saved position beats the preference value. For example, pref 0 and saved 7 give 7,
        // which loadOrders scrolls to after the data arrives.
        if (savedInstanceState != null) listPosition = savedInstanceState.getInt(SCROLL_POSITION);

        viewOrder();

        return v;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Re-reads the same saved index; the value is used when loadOrders scrolls the new
        // adapter.
        if (savedInstanceState != null) listPosition = savedInstanceState.getInt(SCROLL_POSITION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads for this request code whatever the resultCode is, including a cancelled result.
        if (requestCode == ConstantRequests.REQUEST_ACCOUNT_VIEW_ORDER_SHOPPING) {
            viewOrder();
        }
    }

    private void init() {

        prefManager = new PrefManager(getActivity());

        // Substitutes the driver text from preferences into the resource format string, formatted
        // with the device's default locale.
        viewHolder.noOrderView.setText(String.format(Locale.getDefault(), getString(R.string.driver_info_waiting_no_order), prefManager.getTextDriver()));

        // A true colour flag selects the black reload icon and false selects the white one.
        if (prefManager.getLayoutColorIcon()) {
            viewHolder.updateButton.setImageResource(R.drawable.ic_reload_black);
        } else {
            viewHolder.updateButton.setImageResource(R.drawable.ic_reload_white);
        }

        // Gives the button its circular custom-coloured background through CustomColor.
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.updateButton, 50);

        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual reload. The button is GONE while a request runs, so it cannot be tapped
                // again until it reappears.
                viewOrder();
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false);
        viewHolder.listOrder.setLayoutManager(layoutManager);

        //Last scroll position
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to 0 when "lastPos" has never been stored.
        listPosition = sharedPreferences.getInt("lastPos", 0);

        viewHolder.listOrder.scrollToPosition(listPosition);

        viewHolder.listOrder.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Updated on each scroll state change, so the stored value reflects where the user
                // stopped.
                listPosition = layoutManager.findFirstVisibleItemPosition();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the index is saved; the orders are fetched again after recreation.
        outState.putInt(SCROLL_POSITION, listPosition);
    }

    private void viewOrder() {
        // The button is hidden before anything else. Each branch below that sends no request makes
        // it visible again at once.
        viewHolder.updateButton.setVisibility(View.GONE);

        if (isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            if (prefManager.isLoggedIn()) {
                viewOrderOnline();
            } else {
                Toast.makeText(getActivity(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.updateButton.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(getActivity(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.updateButton.setVisibility(View.VISIBLE);
        }
    }

    private void viewOrderOnline() {
        // Keeps the list's space but hides stale rows while the request runs.
        viewHolder.listOrder.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.POST,
                URL_ACCOUNT_DRIVER_WAITING_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_WAITING, TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing "error" field throws into the catch, which shows the empty view.
                    boolean error = jObj.getBoolean(TAG_ERROR);

                    // Check for error node in json
                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONArray jOrder = jObj.getJSONArray(TAG_ORDER);
                            // An empty array yields an empty list, and loadOrders then shows
                            // noOrderView instead.
                            orders = Order.fromJsonDriverWaiting(jOrder);

                            viewHolder.noOrderView.setVisibility(View.GONE);
                            viewHolder.listOrder.setVisibility(View.VISIBLE);

                            loadOrders();
                        } else {
                            viewHolder.noOrderView.setVisibility(View.VISIBLE);
                            viewHolder.listOrder.setVisibility(View.GONE);
                        }
                    } else {
                        // A server-reported error replaces the list with the empty view before the
                        // message toast is shown.
                        viewHolder.noOrderView.setVisibility(View.VISIBLE);
                        viewHolder.listOrder.setVisibility(View.GONE);

                        // Get the error message
                        String errorMsg = jObj.getString(TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_WAITING, TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    viewHolder.noOrderView.setVisibility(View.VISIBLE);
                    viewHolder.listOrder.setVisibility(View.GONE);
                }

                // The button reappears 1000 ms after any response, whether parsing succeeded or
                // failed. If the view has been destroyed by then, viewHolder is null, and the
                // resulting exception is caught and only printed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            viewHolder.updateButton.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_DRIVER_WAITING, TAG_LOG_ERROR, error.getMessage()));
                // On a network failure the list is shown again with whatever adapter it had, and
                // the button returns immediately without a delay.
                viewHolder.listOrder.setVisibility(View.VISIBLE);
                viewHolder.updateButton.setVisibility(View.VISIBLE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to driver waiting url
                Map<String, String> params = new HashMap<>();
                // Volley reads these form fields when it sends the request, so the current token
                // and language are posted.
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_DRIVER_WAITING);
    }

    @Override
    public void onDestroyView() {
        // Releases the view references; a new ViewHolder is built in the next onCreateView.
        viewHolder = null;

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers neither its response nor its error, so the handlers
        // above will not run after stop.
        if (strReq != null) strReq.cancel();

        super.onStop();
    }

    private void loadOrders() {

        // A null or empty list shows the empty text instead of the list.
        if (orders != null && orders.size() > 0) {
            viewHolder.listOrder.setVisibility(View.VISIBLE);
            viewHolder.noOrderView.setVisibility(View.GONE);

            //Change adapter
            DriverInfoWaitingAdapter mAdapter = new DriverInfoWaitingAdapter(getActivity(), orders, this);
            viewHolder.listOrder.setAdapter(mAdapter);
            // Scrolling follows setAdapter because the index refers to rows of the new adapter.
            viewHolder.listOrder.scrollToPosition(listPosition);
            viewHolder.listOrder.setVisibility(View.VISIBLE);
        } else {
            viewHolder.listOrder.setVisibility(View.GONE);
            viewHolder.noOrderView.setVisibility(View.VISIBLE);
        }
    }

    public static class ViewHolder {
        public final TextView noOrderView;
        public final RecyclerView listOrder;
        public final TextView toolbarText;
        /**
         * The reload control, hidden during each load and restored when that load ends.
         */
        public final ImageView updateButton;

        public ViewHolder(View view, Activity act) {
            toolbarText = act.findViewById(R.id.toolbar_title);
            listOrder = view.findViewById(R.id.order_list);
            noOrderView = view.findViewById(R.id.no_order);
            updateButton = view.findViewById(R.id.button_update);
        }

    }
}
