/*
 * Bottom sheet that fetches the components for one view id from the server and lets the user pick
 * one, with a live name filter. init must supply the preference manager, item, view id and form
 * fragment before the view is created, because onCreateView starts the load at once. The Volley
 * response parses the data array into components, and loadComponent shows them through
 * SelectComponentAdminAdapter, which also receives the item, the fragment and this sheet. Every
 * change to the search text builds a new adapter from a filtered copy. Nothing is listed when the
 * device is offline, the user is logged out or the request fails.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.renberel.kiospasjambi.adapter.mylist.SelectComponentAdminAdapter;
import com.renberel.kiospasjambi.fragment.admin.product.MyListFormFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Component;
import com.renberel.kiospasjambi.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponentAdminDialog extends BottomSheetDialogFragment {

    private static final String TAG = "SelectComponentAdminDialog";

    private static final String TAG_LOAD_LIST_COMPONENT = "load_list_component";

    private static final String TAG_COMPONENT_VUID = "component_vuid";

    private ViewHolder viewHolder;
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Stays null until a successful response with data arrives; searching does nothing before
     * then.
     */
    private ArrayList<Component> components;
    private Item item;
    private String query;
    private String view_uid;
    private MyListFormFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the prefs, item, menu and fragment that init gave are gone, so the sheet closes
        if (savedInstanceState != null) dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View itemView = inflater.inflate(R.layout.dialog_select_component_admin, container);
        viewHolder = new ViewHolder(itemView);
        itemView.setTag(viewHolder);

        // Starts the request before the search box is set up; the list fills in later from the
        // response.
        loadListComponent();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = viewHolder.searchView;
        // Ties the search box to the host activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Submit does nothing here, but each change to the text filters the list again.
                query = newText;
                loadMenu();
                return false;
            }
        });

        return itemView;
    }

    private void loadListComponent(){
        // Needs a connection and a logged-in user; otherwise only a toast explains why nothing
        // loads.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (this.prefManager.isLoggedIn()) {
                loadListComponentOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadListComponentOnline() {
        // GET request with the view id as the component_vuid query parameter; for example,
        // view_uid "abc" gives the base URL followed by ?component_vuid=abc.
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s", ConstantsUrl.URL_VIEW_COMPONENT_PRODUCT, TAG_COMPONENT_VUID, view_uid), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                    // On success with a null data field, nothing changes; on failure, the server
                    // message is only logged.
                    if (success) {
                        if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                            components = Component.fromJsonPartnerProductView(jObj.getJSONArray(ConstantsTag.TAG_DATA));
                            loadComponent();
                        }
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                    }
                } catch (JSONException e) {
                    // A malformed body is printed and otherwise ignored, so the list stays empty.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only error responses with a body are read; its message field, when present, is
                // logged and shown as a long toast.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);

                    try {
                        JSONObject obj = new JSONObject(json);
                        if (!obj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, ConstantsTag.TAG_LOG_ERROR, message));

                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }){

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Queues the request through the app-wide controller under TAG_LOAD_LIST_COMPONENT.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_COMPONENT);
    }

    /**
     * Filters a copy and leaves components intact, so clearing the query restores the full list.
     * The layout manager set in loadComponent is already in place, because components only becomes
     * non-null right before loadComponent runs.
     */
    private void loadMenu() {
        ArrayList<Component> multipleList = components;
        if (query != null && query.length() > 0) {
            multipleList = this.searchMenu(multipleList);
        }

        if (components != null) {
            viewHolder.componentList.setAdapter(new SelectComponentAdminAdapter(getActivity(), multipleList, item, fragment, this));
        }
    }

    /**
     * Matches a substring of the name, ignoring case; unnamed components never match. For example,
     * query "Bev" keeps "beverages". Returns an empty list when nothing matches.
     */
    private ArrayList<Component> searchMenu(ArrayList<Component> oldList) {
        ArrayList<Component> newList = new ArrayList<>();

        if (oldList != null && oldList.size() > 0) {
            for (Component c : oldList) {
                if (c.name != null) {
                    if (c.name.toLowerCase().contains(query.toLowerCase())) {
                        newList.add(c);
                    }
                }
            }
        }

        return newList;
    }

    /**
     * Sets both the adapter and a vertical layout manager; the response handler calls it once
     * components is parsed.
     */
    private void loadComponent(){
        if (components != null) {
            SelectComponentAdminAdapter adapter = new SelectComponentAdminAdapter(getContext(), components, item, this.fragment, this);
            viewHolder.componentList.setAdapter(adapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            viewHolder.componentList.setLayoutManager(layoutManager);
        }
    }

    /**
     * strReq is replaced when the load starts. prefManager must not be null, since
     * loadListComponent and the request headers read it.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, String view_uid, MyListFormFragment fragment) {
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.item = item;
        this.view_uid = view_uid;
        this.fragment = fragment;
    }

    public static class ViewHolder {
        public final RecyclerView componentList;
        public final SearchView searchView;

        public ViewHolder(View view) {
            componentList = view.findViewById(R.id.component_list);
            searchView = view.findViewById(R.id.search_menu);
        }
    }
}
