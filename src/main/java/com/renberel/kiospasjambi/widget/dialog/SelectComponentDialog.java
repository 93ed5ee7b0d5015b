/*
 * Shows a searchable list of components fetched from the server so one can be picked for an item
 * in the list form. The caller must call init with the prefs, item and form fragment before the
 * dialog is shown, because onCreateView at once checks connection and login through those prefs
 * and posts the request. A successful reply fills components and installs the adapter and layout
 * manager. Each change of the search text then rebuilds the adapter from a filtered copy of that
 * list. The pending request is cancelled when the view is destroyed.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.mylist.SelectComponentAdapter;
import com.renberel.kiospasjambi.fragment.mylist.MyListFormFragment;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectComponentDialog extends DialogFragment {
    private static final String TAG = "SelectComponentDialog";

    // Tag variable: (used for load data online)
    private static final String TAG_LOAD_LIST_COMPONENT = "load_list_component";

    /**
     * JSON key of the component array in the server reply; if it is null or absent, the list stays
     * unloaded.
     */
    private static final String TAG_COMPONENT = "component";

    /**
     * Holds the list and search views found in onCreateView; it is null until then, so loadMenu
     * and loadComponent can only do their work after the view exists.
     */
    private ViewHolder viewHolder;

    /**
     * Starts as the request given by init and is overwritten by the component request this dialog
     * builds.
     */
    private StringRequest strReq;
    /**
     * Keeps only the component request once it is queued, so onDestroyView cancels exactly that
     * one and then clears it.
     */
    private StringRequest listRequest;
    private PrefManager prefManager;

    /**
     * Passed unchanged, together with fragment and this dialog, to every SelectComponentAdapter
     * built here.
     */
    private Item item;
    private MyListFormFragment fragment;

    // Variable list:
    private ArrayList<Component> components;
    /**
     * Latest search text; null or empty means the full list is shown.
     */
    private String query;

    public SelectComponentDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the prefs, item and fragment that init gave are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_select_component, container);
        // Setup ViewHolder
        view.setTag(viewHolder = new ViewHolder(view));

        // Setup Dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Load component
        loadListComponent();

        // set up search view
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Ties the search field to the host activity's searchable configuration, looked up by that
        // activity's component name.
        viewHolder.searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        // Keeps the field from taking focus as the dialog opens, while iconified false shows it
        // already expanded.
        viewHolder.searchView.setFocusable(false);
        viewHolder.searchView.setIconifiedByDefault(false);
        viewHolder.searchView.clearFocus();

        viewHolder.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView carry out its default submit action instead
                // of the dialog handling it.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change refilters the list already in memory; no new request is sent.
                query = s;
                loadMenu();
                return false;
            }
        });

        return view;
    }

    /**
     * Sends the request only when the device is online and a user is logged in; otherwise a short
     * toast is shown and the list stays empty. prefManager must already be set by init.
     */
    private void loadListComponent() {
        // Check if device has connection:
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Check if there is logged in user:
            if (prefManager.isLoggedIn()) {
                // Request component list from the internet:
                loadListComponentOnline();

            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    // Request component online:
    private void loadListComponentOnline() {
        // Posts to the partner component endpoint; the form fields come from getParams below.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_PARTNER_VIEW_COMPONENT_PRODUCT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    // A reply that is not JSON, or that lacks the error flag, throws JSONException
                    // and is only printed, so the list stays as it was.
                    JSONObject json = new JSONObject(response);

                    // if no error:
                    if (!json.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // Get list of component
                        if (!json.isNull(TAG_COMPONENT)) {
                            JSONArray jsonArray = json.getJSONArray(TAG_COMPONENT);
                            // Replaces any earlier list, which loadComponent then shows unfiltered
                            // even if a query is already typed, until the next text change.
                            components = Component.fromJsonPartnerProductView(jsonArray);
                            loadComponent();
                        }

                    } else {
                        // Error occurred:
                        String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // Server-reported errors are only logged; the user sees nothing.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network failures are only logged; getMessage() may be null, which String.format
            // prints as "null".
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error occurred:
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_LIST_COMPONENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the user's token, chosen language and the app's view uid string resource
                // as form fields.
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Queued under the load tag in the app-wide request queue.
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_LIST_COMPONENT);
        listRequest = strReq;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late reply from touching viewHolder after the view is gone; the
        // field is cleared so a later destroy does not cancel it again.
        if (listRequest != null) {
            listRequest.cancel();
            listRequest = null;
        }
        super.onDestroyView();
    }

    /**
     * Builds the adapter from components, or from a filtered copy when the query is non-empty.
     * Before the first reply components is null and nothing happens, so typing early has no
     * effect. It relies on the layout manager set in loadComponent.
     */
    private void loadMenu() {
        ArrayList<Component> aComponents = components;
        if (query != null && query.length() > 0) {
            aComponents = searchMenu(aComponents);
        }

        if (components != null) {
            viewHolder.componentList.setAdapter(new SelectComponentAdapter(getActivity(), aComponents, item, fragment, this));
        }
    }

    /**
     * Case-insensitive substring match on the component name: query "Oil" keeps "Engine oil 1L",
     * and components with a null name are dropped. A null or empty input gives an empty list.
     */
    private ArrayList<Component> searchMenu(ArrayList<Component> aComponents) {
        ArrayList<Component> filterItems = new ArrayList<>();
        if (aComponents != null && aComponents.size() > 0) {
            for (Component component : aComponents) {
                if (component.name != null && component.name.toLowerCase().contains(query.toLowerCase())) {
                    filterItems.add(component);
                }
            }
        }

        return filterItems;
    }

    // Update component
    private void loadComponent() {
        // Check if component exist:
        if (components != null) {
            // Update component list
            SelectComponentAdapter componentAdapter = new SelectComponentAdapter(getContext(), components, item, fragment, this);
            // Installs the full, unfiltered list with a vertical layout manager; this is the only
            // place the layout manager is set.
            viewHolder.componentList.setAdapter(componentAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            viewHolder.componentList.setLayoutManager(layoutManager);
        }
    }

    /**
     * Must run before the dialog is shown. Nothing here is saved with the fragment, which is why
     * onCreate dismisses a recreated instance.
     */
    public void init(StringRequest strReq, PrefManager prefManager, Item item, MyListFormFragment fragment) {
        this.strReq = strReq;
        this.prefManager = prefManager;

        this.item = item;
        this.fragment = fragment;
    }

    /**
     * Holds the two views, looked up once from the inflated layout and stored as its tag.
     */
    public static class ViewHolder {
        public final RecyclerView componentList;
        public final SearchView searchView;

        public ViewHolder(View view) {
            componentList = view.findViewById(R.id.component_list);
            searchView = view.findViewById(R.id.search_menu);
        }
    }
}
