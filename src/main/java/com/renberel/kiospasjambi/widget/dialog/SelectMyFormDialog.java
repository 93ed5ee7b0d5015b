/*
 * Lets the user pick one of the app's forms from a searchable list fetched from the server. Before
 * the dialog is shown, init must supply the prefs and the TextView that each adapter is given.
 * onCreateView wires up the search field and starts the fetch when no forms are loaded yet. A
 * successful reply fills items, and each later change of the search text rebuilds the ListView
 * adapter from a filtered copy. onStop cancels the request, and a recreated instance dismisses
 * itself.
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
import com.renberel.kiospasjambi.adapter.admin.product.SelectMyFormAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectMyFormDialog extends DialogFragment {
    private static final String TAG = "SelectMyFormDialog";

    // Tag variable: (used for load data online)
    private static final String TAG_LOAD_MY_FORM_ALL = "load_my_form_all";

    /**
     * The form request built here; onStop cancels it.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    // Variable list:
    private ListView productForm;
    /**
     * Forms from the last successful reply. It stays null until then, and that null is what
     * triggers the fetch.
     */
    private ArrayList<Form> items;
    /**
     * Given by init and passed on, together with this dialog, to each SelectMyFormAdapter.
     */
    private TextView valueText;
    /**
     * Latest search text; null or empty shows every form.
     */
    private String query;

    public SelectMyFormDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the prefs and the form's text that init gave are gone, so the dialog closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_select_my_form, container);

        // Setup Dialog
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // instantiate main view:
        SearchView searchView = view.findViewById(R.id.search_view);
        // A plain ListView, so no layout manager is needed before setting the adapter.
        productForm = view.findViewById(R.id.product_form);

        // set up search view
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        // Keeps the field expanded but unfocused when the dialog opens.
        searchView.setFocusable(false);
        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                // Refilters the forms already loaded; no request is sent.
                SelectMyFormDialog.this.query = query;

                // Load form list if query updated:
                loadReportDetail();

                return false;
            }
        });

        // Forms kept by this instance are reused if the view is built again.
        if (items == null) {
            loadReportItemAll();
        }

        return view;
    }

    /**
     * Fetches only when online and logged in; otherwise a toast is shown. prefManager must already
     * be set by init.
     */
    private void loadReportItemAll() {
        // Check if device has connection:
        if (FunctionsGlobal.isOnline(getActivity())) {
            // Check if there is logged in user:
            if (prefManager.isLoggedIn()) {
                // Request forms from the internet:
                loadReportItemAllOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadReportItemAllOnline() {
        // An authorized GET with no query parameters; the headers come from getHeaders below.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_MY_APP_FORM_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_MY_FORM_ALL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    // Get response as json object:
                    JSONObject json = new JSONObject(response);

                    // The success key must be present and true; any other reply goes to the error
                    // branch.
                    if (!json.isNull(ConstantsTag.TAG_SUCCESS) && json.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        // Response forms:
                        if (!json.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray jsonArrayReport = json.getJSONArray(ConstantsTag.TAG_DATA);
                            items = Form.fromJsonMyAppForm(jsonArrayReport);
                            // Applies the current query, so text typed before the reply already
                            // filters the list.
                            loadReportDetail();
                        }

                    } else {
                        // Error occurred:
                        String errorMsg = json.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // Failures are only logged. If the reply also lacks the error message key,
                        // getString throws and the catch below prints it.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_MY_FORM_ALL, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failed requests only log a response body when one exists; the user sees no
                // message and the list stays empty.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    Log.i(TAG, new String(networkResponse.data));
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

        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_MY_FORM_ALL);
    }

    /**
     * Rebuilds the adapter, with rows from the list_select_my_app_form layout, from all forms or
     * from a filtered copy; it does nothing until forms are loaded.
     */
    private void loadReportDetail() {
        // Filter loaded forms by query:
        ArrayList<Form> aItems = items;
        if (query != null && query.length() > 0) {
            aItems = searchItem(aItems);
        }

        // Check if forms are loaded:
        if (aItems != null) {
            // Update form list
            productForm.setAdapter(new SelectMyFormAdapter(getActivity(), R.layout.list_select_my_app_form,
                    aItems, valueText, SelectMyFormDialog.this));
        }
    }

    /**
     * Case-insensitive substring match on the form name: query "reg" keeps "Registration", and
     * forms without a name are dropped.
     */
    private ArrayList<Form> searchItem(ArrayList<Form> aItems) {
        ArrayList<Form> filterItems = new ArrayList<>();
        if (aItems != null) {
            for (Form item : aItems) {
                if (item.name != null && item.name.toLowerCase().contains(query.toLowerCase())) {
                    filterItems.add(item);
                }
            }
        }

        return filterItems;
    }

    @Override
    public void onStop() {
        // Cancelling keeps a late reply from setting an adapter on a stopped dialog; restarting
        // does not fetch again.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Must be called before showing, since onCreateView reads prefManager at once; neither value
     * is saved with the fragment.
     */
    public void init(PrefManager prefManager, TextView valueText) {
        this.prefManager = prefManager;
        this.valueText = valueText;
    }
}
