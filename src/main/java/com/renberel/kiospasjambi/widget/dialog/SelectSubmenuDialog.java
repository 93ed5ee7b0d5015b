/*
 * Shows a dialog that lists the submenu entries of one Item, fetched with a Volley POST and
 * filtered as the user types. init must be called before the dialog is shown, because prefManager,
 * item and fragment are read during view creation and inside the request. onCreateView starts the
 * load and wires the search box. A successful response fills items and sets both the adapter and
 * the layout manager on the RecyclerView. Each text change then rebuilds the adapter from items,
 * filtered by the current query.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Dialog;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.mylist.SelectSubmenuAdapter;
import com.renberel.kiospasjambi.fragment.mylist.MyListFormFragment;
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

public class SelectSubmenuDialog extends DialogFragment {
    
    private static final String TAG = SelectSubmenuDialog.class.getSimpleName();
    
    // Request tag
    private static final String TAG_LOAD_LIST_SUBMENU = "load_list_submenu";
    
    /**
     * Keys of the POST body built in getParams; view_uid is sent only when the item has one.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_VERSION = "version";
    
    /**
     * Key of the array in the response that holds the submenu entries.
     */
    private static final String TAG_ITEMS = "items";
    
    private ViewHolder viewHolder;
    
    /**
     * Latest search text; null until the user first types, and an empty string shows the whole
     * list.
     */
    private String query;
    
    private StringRequest strReq;
    
    private PrefManager prefManager;
    
    /**
     * Submenu entries from the last successful response; null until then, so filtering before the
     * response arrives has no list to work on.
     */
    private ArrayList<Item> items;
    
    /**
     * Item whose submenu is listed; its component_view_uid and view_uid are sent to the server,
     * and it is also handed to each adapter.
     */
    private Item item;
    
    private MyListFormFragment fragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the prefs, item and fragment that init gave are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_submenu, container);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        
        // Get Dialog and turn off Titlebar
        Dialog dialog = getDialog();
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        
        // The load is started before the listener is attached, but the listener only calls
        // loadMenu, which reads whatever items holds at that moment.
        loadListSubmenu();
        
        SearchManager manager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView search = viewHolder.searchView;
        search.setSearchableInfo(manager.getSearchableInfo(getActivity().getComponentName()));
        search.setFocusable(false);
        search.setIconifiedByDefault(false);
        search.clearFocus();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
            
            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                // Every keystroke builds a new adapter over the filtered list, while the layout
                // manager set in loadSubmenu is reused.
                loadMenu();
                return false;
            }
        });
        
        return view;
    }
    
    /**
     * Only the online and logged-in case sends a request; in either failure case a toast is shown
     * and the list stays empty.
     */
    private void loadListSubmenu() {
        // First check of internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Check for login session
            if (prefManager.isLoggedIn()) {
                loadListSubmenuOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }
    
    //Load list from online
    private void loadListSubmenuOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW_COMPONENT_SUBMENU,
                new Response.Listener<String>() {
                    
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_RESPONSE,
                                response));
                        
                        try {
                            JSONObject jObj = new JSONObject(response);
                            
                            // Check for error node in json
                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                // The list is reset before parsing, so a successful response with
                                // a null "items" node shows an empty list rather than the previous
                                // entries.
                                items = new ArrayList<>();
                                
                                // Now store the output
                                if (!jObj.isNull(TAG_ITEMS)) {
                                    items = Item.fromJsonMylistSubmenu(jObj.getJSONArray(TAG_ITEMS), items);
                                }
                                
                                // Not reached when the error flag is true or parsing throws, so in
                                // those cases the adapter and layout manager are left as they
                                // were.
                                loadSubmenu();
                            } else {
                                // Error occurred in Output. Get the error message
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_SUBMENU, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to submenu url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_COMPONENT_VIEW_UID, item.component_view_uid);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                if (item.view_uid != null) {
                    params.put(TAG_VIEW_UID, item.view_uid);
                }
                // The version value is a fixed "1".
                params.put(TAG_VERSION, "1");
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_SUBMENU);
    }
    
    /**
     * With an empty or null query the full items list is passed straight to the adapter; otherwise
     * searchSubMenu builds a new filtered list.
     */
    private void loadMenu() {
        ArrayList<Item> itemSet = items;
        if (query != null && query.length() > 0) {
            itemSet = searchSubMenu(itemSet);
        }
        
        SelectSubmenuAdapter listAdapter = new SelectSubmenuAdapter(getContext(), itemSet, item, fragment, this);
        viewHolder.submenuList.setAdapter(listAdapter);
    }
    
    /**
     * The match is case-insensitive because both the title and the query are lowercased: query
     * "Ab" becomes "ab" and matches the title "Tabel". Entries with a null title never match, and
     * a null or empty input gives an empty list. The parameter and the loop variable hide the
     * fields of the same names.
     */
    private ArrayList<Item> searchSubMenu(ArrayList<Item> items) {

        ArrayList<Item> menulist = new ArrayList<>();
        
        if (items != null && items.size() > 0) {
            for (Item item : items) {
                if (item.title != null && item.title.toLowerCase().contains(query.toLowerCase())) {
                    menulist.add(item);
                }
            }
        }
        return menulist;
    }
    
    /**
     * This is the only method that sets the layout manager, so the list is laid out only after the
     * first successful response.
     */
    private void loadSubmenu() {
        if (items != null) {
            SelectSubmenuAdapter listAdapter = new SelectSubmenuAdapter(getContext(), items, item, fragment, this);
            viewHolder.submenuList.setAdapter(listAdapter);
            
            // Now set the recyclerview layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.VERTICAL, false);
            viewHolder.submenuList.setLayoutManager(layoutManager);
        }
    }
    
    /**
     * The given request is replaced as soon as loadListSubmenuOnline builds its own, so it only
     * matters until then. All three other values are needed before onCreateView runs.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, MyListFormFragment fragment) {
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.fragment = fragment;
    }
    
    /**
     * Stored as the root view's tag in onCreateView, and used to reach the list and the search
     * box.
     */
    public static class ViewHolder {
        public final RecyclerView submenuList;
        public final SearchView searchView;
    
        public ViewHolder(View view) {
            submenuList = view.findViewById(R.id.submenu_list);
            searchView = view.findViewById(R.id.search_submenu);
        }
    }
}
