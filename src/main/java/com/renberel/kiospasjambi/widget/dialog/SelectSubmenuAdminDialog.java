/*
 * Lets the user choose a submenu from a bottom sheet, loading the choices from the server for the
 * component given by view_uid. init must run before the sheet is shown, because the login check
 * and headers use its PrefManager and the URL uses view_uid. The response fills items with a fixed
 * first entry followed by the parsed server data, then installs the adapter and layout manager.
 * Typing in the search box then rebuilds the adapter over a case-insensitive title filter of
 * items. The item from init, the form fragment and the sheet itself are passed to every adapter.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.mylist.SelectSubmenuAdminAdapter;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFormFragment;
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

public class SelectSubmenuAdminDialog extends BottomSheetDialogFragment {
    private static final String TAG = SelectSubmenuAdminDialog.class.getSimpleName();
    private static final String TAG_LOAD_LIST_SUBMENU = "load_list_submenu";
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VERSION = "version";
    /**
     * Query parameter name under which view_uid is sent.
     */
    private static final String TAG_COMPONENT_VUID = "component_vuid";
    private static final String TAG_ITEMS = "items";
    /**
     * Item from init, handed to each adapter unchanged.
     */
    private Item item;
    private String view_uid;
    private String query;
    private ArrayList<Item> items;
    private PrefManager prefManager;
    private MyListFormFragment fragment;
    /**
     * Starts as the request given to init and is replaced by the one this sheet sends;
     * onDestroyView cancels whichever it holds.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;

    public SelectSubmenuAdminDialog() {}

    public void init(StringRequest strReq, PrefManager prefManager, Item item, String view_uid, MyListFormFragment fragment) {
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.view_uid = view_uid;
        this.fragment = fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the prefs, item and fragment that init gave are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_submenu_admin, container);
        v.setTag(viewHolder = new ViewHolder(v));
        // Same object as viewHolder, read back from the tag.
        ViewHolder holder = (ViewHolder)v.getTag();

        // Load list submenu
        loadListSubmenu();

        // The request is queued before the search listener exists. Volley delivers responses later
        // on the main thread, so the listener is in place by the time any response arrives.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = holder.searchView;
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) { return false; }
            @Override
            public boolean onQueryTextChange(String s) {
                // Before the response items is null: a non-empty query then shows an empty list.
                query = s;
                loadMenu();
                return false;
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        // a list still on its way is not delivered to a sheet that is gone
        if(strReq != null) {
            strReq.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Connectivity is checked first, then login; either failure only shows a short toast, and no
     * list is ever installed.
     */
    private void loadListSubmenu() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if(prefManager.isLoggedIn()) {
                this.loadListSubmenuOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadListSubmenuOnline() {
        // Example: a view_uid of 12 produces the submenu URL followed by ?component_vuid=12; the
        // value is appended as it is.
        strReq = new StringRequest(Request.Method.GET,
                String.format("%s?%s=%s", ConstantsUrl.URL_VIEW_COMPONENT_SUBMENU, TAG_COMPONENT_VUID, this.view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_RESPONSE, response));
                JSONObject jResponse;
                try {
                    jResponse = new JSONObject(response);
                    // check for error flag
                    if (jResponse.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        items = new ArrayList<>(); // my list submenu
                        Item it = new Item(); // disable submenu
                        // A null unique_id marks the entry that stands for having no submenu. It
                        // is added first, and a search keeps it only if its title matches.
                        it.unique_id = null;
                        it.title = getString(R.string.my_list_form_position_no_submenu);
                        items.add(it);

                        if (!jResponse.isNull(ConstantsTag.TAG_DATA)) {
                            // The parser receives the list already holding that entry, and its
                            // result replaces items.
                            items = Item.fromJsonMylistSubmenu(jResponse.getJSONArray(ConstantsTag.TAG_DATA), items);
                        }

                        // A RecyclerView lays out nothing without a layout manager, and only
                        // loadSubmenu sets one.
                        loadSubmenu();
                    } else {
                        // Error in fetching response.
                        String errorMessage = jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                    }
                } catch (JSONException e) { e.printStackTrace(); }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an HTTP error whose body is JSON with a message field reaches the user, as
                // a long toast; other failures are only logged or ignored.
                NetworkResponse response = error.networkResponse;
                if(response != null && response.data != null){
                    String errorString = new String(response.data);
                    Log.i(TAG, errorString);
                    // Handle api error
                    try {
                        JSONObject jResponse = new JSONObject(errorString);

                        if(!jResponse.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = jResponse.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch(JSONException e) { e.printStackTrace(); }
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
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_SUBMENU);
    }

    /**
     * With an empty query this passes items itself, which is null until the response arrives; the
     * layout manager comes from loadSubmenu.
     */
    private void loadMenu() {
        ArrayList<Item> items = this.items;
        if(query != null && query.length() > 0) {
            items = this.searchSubMenu(items);
        }
        viewHolder.submenuList.setAdapter(new SelectSubmenuAdminAdapter(getContext(), items, this.item, this.fragment, this));
    }

    private ArrayList<Item> searchSubMenu(ArrayList<Item> items) {
        ArrayList<Item> listItems = new ArrayList<>();
        if(items != null && items.size() > 0) {
            for(Item item : items) {
                // Example: the query "rice" keeps "Fried Rice" and "Rice Bowl"; items with a null
                // title never match.
                if (item.title != null && item.title.toLowerCase().contains(query.toLowerCase()))
                    listItems.add(item);
            }
        }
        return listItems;
    }

    /**
     * Runs only after a successful response. It builds the adapter over the full list, not a
     * filtered one, so a query typed earlier is applied only when the search text changes again.
     */
    private void loadSubmenu() {
        if(items != null) {
            // Set adapter to RecyclerView
            SelectSubmenuAdminAdapter adapter = new SelectSubmenuAdminAdapter(getContext(), this.items,
                    this.item, this.fragment, this);
            viewHolder.submenuList.setAdapter(adapter);
            // Set layout manager to position the items
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false);
            viewHolder.submenuList.setLayoutManager(mLayoutManager);
        }
    }

    /**
     * Looks up the submenu list and the search field once per inflated view.
     */
    public static class ViewHolder {
        public final RecyclerView submenuList;
        public final SearchView searchView;

        public ViewHolder(View view) {
            submenuList = view.findViewById(R.id.submenu_list);
            searchView  = view.findViewById(R.id.search_submenu);
        }
    }
}
