/*
 * Shows the drivers available for one sale order in a searchable list and builds a
 * SelectDriverAdapter over them. Before showing, init supplies the prefs, the supplier and order
 * ids and an optional operator label. onCreateView then sets up the search field and, if no
 * drivers are loaded yet, fetches them with an authorized GET. The reply is kept in
 * accountsDriverAccepted, and every search change rebuilds the adapter from a filtered copy.
 * Stopping the dialog cancels whichever request strReq last held.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.ordersell.SelectDriverAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDriverDialog extends DialogFragment {

    private static final String TAG = "SelectDriverDialog";

    // Query parameter name:
    private static final String TAG_ORDER_HEADER_UID = "order_header_uid";

    // Tag variable: (used for load data online)
    private static final String TAG_LOAD_DRIVER = "load_driver";

    /**
     * Starts as the request from init and is replaced by the driver request. It is handed to each
     * adapter and cancelled in onStop.
     */
    private StringRequest strReq;
    private PrefManager prefManager;
    private SelectDriverDialog.ViewHolder viewHolder;

    // Variable list:
    private String query;
    /**
     * Only passed on to the adapter; this dialog's own request does not use it.
     */
    private String supplier_view_uid;
    /**
     * Sent as the order_header_uid query value and also passed to the adapter.
     */
    private String order_unique_id;
    /**
     * Optional label for the search hint; null falls back to the generic driver string.
     */
    private String driver_operator;

    /**
     * Drivers from the last successful reply. It stays null until then, and that null is what
     * triggers the fetch in _init.
     */
    private ArrayList<Account> accountsDriverAccepted;

    public SelectDriverDialog() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_select_driver, container, false);

        // Setup ViewHolder
        view.setTag(viewHolder = new SelectDriverDialog.ViewHolder(view));

        // Setup Dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Runs after the view holder exists, since _init configures its views.
        _init();

        return view;
    }

    private void _init() {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Ties the search field to the host activity's searchable configuration, and keeps it
        // expanded but unfocused when the dialog opens.
        viewHolder.searchList.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        viewHolder.searchList.setFocusable(false);
        viewHolder.searchList.setIconifiedByDefault(false);
        viewHolder.searchList.clearFocus();

        // The hint string takes one format argument: the operator label, or the translated word
        // for driver when no label was given.
        if(driver_operator != null){
            viewHolder.searchList.setQueryHint(String.format(Locale.getDefault(),
                    getString(R.string.order_sell_detail_button_driver_find), driver_operator));
        } else {
            viewHolder.searchList.setQueryHint(String.format(Locale.getDefault(),
                    getString(R.string.order_sell_detail_button_driver_find), getString(R.string.driver)));
        }

        viewHolder.searchList.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Update search query
                SelectDriverDialog.this.query = query;

                // Load report if query updated:
                loadReportDetail();

                // Returning false keeps the SearchView's default handling of the changed text.
                return false;
            }
        });

        // Drivers loaded earlier by this same instance are reused when the view is rebuilt, so
        // only the first view sends a request.
        if (accountsDriverAccepted == null) {
            loadReportDriverDetail();
        }

        // Set here, apart from the reply, so the list can lay out whenever the adapter arrives.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        viewHolder.accountList.setLayoutManager(layoutManager);
    }
    /**
     * Fetches only when online and logged in; otherwise a toast is shown and the list stays empty.
     * prefManager must already be set by init.
     */
    private void loadReportDriverDetail() {
        // Check if device has connection:
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Check if there is logged in user:
            if (prefManager.isLoggedIn()) {
                // Request drivers from the internet:
                loadReportDriverDetailOnline();

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadReportDriverDetailOnline() {
        // Set request url and parameter:
        String url = String.format("%s?%s=%s", ConstantsUrl.URL_ORDER_SELL_GET_DRIVER,
                TAG_ORDER_HEADER_UID, order_unique_id);

        // The URL carries the order id as a query value: order id "ORD-7" gives
        // "...?order_header_uid=ORD-7", and a null id becomes the text "null".
        strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    // Get response as json object:
                    JSONObject json = new JSONObject(response);

                    // if no error:
                    if (json.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // Response drivers:
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            // A missing or null data field leaves the list untouched and shows
                            // nothing.
                            JSONArray jsonArrayReportDetail = json.getJSONArray(ConstantsTag.TAG_DATA);
                            accountsDriverAccepted = Account.fromJsonSelectDriver(jsonArrayReportDetail);
                            // Shows the new list through the current query, so text typed before
                            // the reply already filters it.
                            loadReportDetail();
                        }

                    } else {
                        // Error occurred:
                        String errorMsg = json.getString(ConstantsTag.TAG_MESSAGE);
                        // Failure replies are logged and their message is shown in a long toast.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Malformed JSON, or a reply missing the success or message key, ends up here
                    // and is only printed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // For errors that carry a response body, the body is parsed as JSON, and its
                // message is shown only when that key is present. Errors with no response body are
                // dropped silently.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    Log.i(TAG, new String(networkResponse.data));

                    try {
                        JSONObject obj = new JSONObject(new String(networkResponse.data));

                        if (!obj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            // Error occurred:
                            String errorMsg = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Authenticates with the stored bearer token and asks for JSON in the user's
                // language.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }
        };

        // Queued under the driver load tag in the app-wide request queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_DRIVER);
    }

    /**
     * Filters the loaded drivers by the query and rebuilds the adapter. This is skipped while
     * nothing is loaded or while the fragment has no activity, which the adapter needs.
     */
    private void loadReportDetail() {
        ArrayList<Account> aAccounts = accountsDriverAccepted;
        if (query != null && query.length() > 0) {
            aAccounts = searchUser(aAccounts);
        }

        if (aAccounts != null && getActivity() != null) {
            // A non-null list here means the driver request was sent, so the strReq handed on is
            // that request, not the one from init.
            SelectDriverAdapter fragment =  new SelectDriverAdapter(getActivity(), supplier_view_uid,
                    order_unique_id, aAccounts, prefManager, strReq);
            viewHolder.accountList.setAdapter(fragment);
        }
    }

    /**
     * A driver matches when its name, username or phone contains the query, ignoring case. &&
     * binds tighter than ||, so each null check guards only its own field. Query "0812" keeps a
     * driver whose phone starts with it even if the name does not match.
     */
    private ArrayList<Account> searchUser(ArrayList<Account> aAccounts) {
        ArrayList<Account> filterItems = new ArrayList<>();
        if (aAccounts != null) {
            for (Account account : aAccounts) {
                if (account.name != null && account.name.toLowerCase().contains(
                        query.toLowerCase()) || account.username != null && account.username.toLowerCase()
                        .contains(query.toLowerCase()) || account.phone != null && account.phone.toLowerCase()
                        .contains(query.toLowerCase())) {
                    filterItems.add(account);
                }
            }
        }

        return filterItems;
    }

    @Override
    public void onStop() {
        // Cancelling keeps a late reply from building an adapter for a stopped dialog. The list is
        // not fetched again on restart, because _init only runs when a view is created.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Must be called before showing; the values live only in fields and are not saved with the
     * fragment state.
     */
    public void init(StringRequest strRequest, PrefManager prefManager, String supplier_view_uid, String order_unique_id, String driver_operator) {
        this.strReq = strRequest;
        this.prefManager = prefManager;
        this.supplier_view_uid = supplier_view_uid;
        this.order_unique_id = order_unique_id;
        this.driver_operator = driver_operator;
    }

    /**
     * Holds the search field and account list, looked up once from the inflated layout and stored
     * as its tag.
     */
    public static class ViewHolder {
        public final SearchView searchList;
        public final RecyclerView accountList;

        public ViewHolder(View view) {
            searchList = view.findViewById(R.id.search_view);
            accountList = view.findViewById(R.id.account_list);
        }
    }
}
