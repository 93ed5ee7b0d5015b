/*
 * Shows a searchable list of items fetched from the server in a dialog. Each row is handed to an
 * adapter along with the caller's text view and the dialog itself. init must be called before the
 * dialog is shown, because the login check and the request headers read the PrefManager it
 * supplies. On the first view creation a GET request loads the full list into items. Every change
 * in the search box stores the query and rebuilds the adapter from items, filtered by a
 * case-insensitive title match.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.admin.product.SelectMyListAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMyListDialog extends DialogFragment {
    private static final String TAG = SelectMyListDialog.class.getSimpleName();
    private static final String TAG_LOAD_MY_LIST_ALL = "load_my_list_all";
    /**
     * Latest search text; null or empty means the whole list is shown.
     */
    private String query;
    /**
     * Full list from the server. It stays null until a successful response carries data, and while
     * it is null onCreateView starts a request.
     */
    private ArrayList<Item> items;
    private PrefManager prefManager;
    private ListView productList;
    private TextView valueText;
    /**
     * Request in flight, kept so onDestroyView can cancel it; it is set back to null there.
     */
    private StringRequest listRequest;

    public SelectMyListDialog() {}

    /**
     * valueText is only passed on to each adapter built in loadReportDetail; the dialog never
     * writes to it itself.
     */
    public void init(PrefManager prefManager, TextView valueText) {
        this.prefManager = prefManager;
        this.valueText = valueText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the prefs and the form's text that init gave are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_my_list, container);
        // Removes the title bar; requestFeature has to happen before the dialog's content is
        // installed, which DialogFragment does after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        SearchView searchView               = v.findViewById(R.id.search_view);
        productList                         = v.findViewById(R.id.product_list);

        // Binds the search view to the hosting activity's searchable configuration, then shows it
        // expanded rather than as an icon and starts it without focus.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) { return false; }
            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                loadReportDetail();
                return false;
            }
        });

        // Fetch only while nothing has been loaded, so a view recreated on the same instance
        // reuses the cached list.
        if(items == null) loadReportItemAll();

        return v;
    }

    @Override
    public void onDestroyView() {
        // A cancelled Volley request never reaches its listeners, so no response can touch
        // productList after the view is gone.
        if(listRequest != null) {
            listRequest.cancel();
            listRequest = null;
        }
        super.onDestroyView();
    }

    /**
     * Connectivity is checked first, then login; either failure only shows a short toast and
     * leaves the list empty, with no retry.
     */
    private void loadReportItemAll() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                this.loadReportItemAllOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadReportItemAllOnline() {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                ConstantsUrl.URL_MY_APP_LIST, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_MY_LIST_ALL, ConstantsTag.TAG_LOG_RESPONSE, response));
                JSONObject jResponse;
                try {
                    jResponse = new JSONObject(response);
                    // A missing or null success field counts as failure instead of throwing.
                    Boolean success = !jResponse.isNull(ConstantsTag.TAG_SUCCESS)
                            && jResponse.getBoolean(ConstantsTag.TAG_SUCCESS);
                    // Check for error node in json
                    if(success) {
                        // Check data kosong
                        if(!jResponse.isNull(ConstantsTag.TAG_DATA)) {

                            // When success is true but data is null, items keeps its old value and
                            // the list is not redrawn.
                            items = Item.fromJsonMyAppList(jResponse.getJSONArray(ConstantsTag.TAG_DATA));
                            // Goes through loadReportDetail so a query typed before the response
                            // arrived is applied at once.
                            loadReportDetail();
                        }
                    } else {
                        // Error in fetching response.
                        String errorMessage = jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_MY_LIST_ALL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                    }
                } catch(JSONException e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only failures that carry a response body are logged; errors with no
                // networkResponse pass silently.
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null){
                    String errorString = new String(response.data);
                    Log.i(TAG, errorString);
                }
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Headers are built when Volley sends the request, so the token and language are
                // read from PrefManager at that moment.
                HashMap<String, String> mHeaders = new HashMap<>();
                mHeaders.put("Accept", "application/json");
                mHeaders.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                mHeaders.put("Accept-Language", prefManager.getLanguage());
                return mHeaders;
            }
        };
        // Adding request to request queue
        listRequest = strReq;
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_MY_LIST_ALL);
    }

    private void loadReportDetail() {
        // The local variable shadows the field, so filtering never changes the cached full list.
        ArrayList<Item> items = this.items;
        if(query != null && query.length() > 0) {
            items = this.searchItem(items);
        }
        // Before the first response items is null and the list is left untouched with an empty
        // query; searchItem never returns null, so a non-empty query always installs a list,
        // possibly empty.
        if(items != null) {
            productList.setAdapter(new SelectMyListAdapter(getActivity(), R.layout.list_select_my_app_list,
                    items, valueText, this));
        }
    }

    private ArrayList<Item> searchItem(ArrayList<Item> items) {
        ArrayList<Item> listItems = new ArrayList<>();
        if(items != null) {
            for(Item item : items) {
                // Case-insensitive substring match: the query "ban" keeps "Banana" and "Urban";
                // items with a null title are dropped whenever a query is set.
                if (item.title != null && item.title.toLowerCase().contains(query.toLowerCase())) listItems.add(item);
            }
        }
        return listItems;
    }
}
