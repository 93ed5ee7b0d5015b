/*
 * Lists the submitted reports of one form, with a search box that filters them by name.
 * onCreateView reads the form id from the host intent and, when nothing is held yet, runs two
 * chained GET requests: viewOnline loads the form, and its success callback starts
 * viewReportOnline for the report list. loadData sets the title and passes the list to setAdapter.
 * Search actions go through loadListForm and searchFormList, which rebuild the adapter from a
 * filtered copy. strReq holds the latest request so onStop can cancel it and onStart can retry
 * while the list is missing.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.myapp.MyAppFormReportAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAppFormReportFragment extends Fragment {
    private static final String TAG = MyAppFormReportFragment.class.getSimpleName();
    private static final String TAG_VIEW = "view";
    private static final String TAG_VIEW_REPORT = "view_report";
    private static final String TAG_UNIQUE_ID = "unique_id";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Set in onAttach and used for the toasts and the first adapter. It is not cleared anywhere in
     * this class.
     */
    private Context mContext;
    private boolean isFirst = true;
    private StringRequest strReq;
    /**
     * The last submitted search text. Null or empty means loadListForm shows the full list.
     */
    private String query;

    /**
     * Null until the report request succeeds. setAdapter treats an empty list the same way as a
     * missing one.
     */
    private ArrayList<FormReport> reports;
    private Form form;

    /**
     * The form id taken from the intent. It selects both the form and its reports and is passed to
     * every adapter built here.
     */
    private String unique_id;


    /**
     * toolbarText is looked up in the activity's layout and the rest in this fragment's layout.
     * noList is made visible only on the report request's error path.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView titleText;
        public final RecyclerView recyclerList;
        public final SearchView searchForm;
        public final TextView noList;

        public ViewHolder(View v, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            titleText = v.findViewById(R.id.title);
            recyclerList = v.findViewById(R.id.list);
            searchForm = v.findViewById(R.id.search_form);
            noList = v.findViewById(R.id.no_list);
        }
    }


    public MyAppFormReportFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    public static MyAppFormReportFragment newInstance() {
        return new MyAppFormReportFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_my_app_form_report, container, false);
        viewHolder = new ViewHolder(v, getActivity());
        v.setTag(viewHolder);

        Intent intent = getActivity().getIntent();
        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID);

        init();

        // The first creation always fetches. A rebuilt view fetches again if either the form or
        // the report list is missing, and otherwise redraws from the held data without a request.
        if (isFirst) {
            isFirst = false;

            view();

        } else if (form == null || reports == null) {
            view();
        } else {
            loadData();
        }

        return v;
    }

    /**
     * Must run before view(), because it creates the PrefManager used for the login check and the
     * request headers. The search field is shown expanded but without focus.
     */
    private void init() {
        prefManager = new PrefManager(getActivity());

        viewHolder.toolbarText.setText(getString(R.string.my_app_form_title));

        SearchView searchForm = viewHolder.searchForm;
        searchForm.setFocusable(false);
        searchForm.setIconifiedByDefault(false);
        searchForm.clearFocus();

        searchForm.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit stores the query and filters the full report list, so each search
                // starts from all reports rather than from the previous result. Returning false
                // leaves the SearchView's default submit handling in place.
                MyAppFormReportFragment.this.query = query;
                loadListForm();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not filter. Only clearing the field resets the query and
                // restores the full list. For example, typing inv changes nothing until it is
                // submitted, and deleting it back to empty shows every report again.
                if (newText == null || newText.length() == 0) {
                    MyAppFormReportFragment.this.query = newText;
                    loadListForm();
                }
                return false;
            }
        });
    }

    /**
     * The chain starts only when the device is online and the user is logged in. Otherwise a short
     * toast is shown, reports stays null and the list stays empty.
     */
    private void view() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOnline();
            } else
                Toast.makeText(mContext, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests URL_MY_FORM_ADMIN/<unique_id>. On success the form is stored and the report list
     * request follows, so the two requests never overlap.
     */
    private void viewOnline() {
        strReq = new StringRequest(Request.Method.GET,
            String.format("%s/%s", ConstantsUrl.URL_MY_FORM_ADMIN, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The local named error holds the success flag. If it is false, the
                            // server message is toasted. If it is true with a null data object,
                            // the chain ends silently.
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (!error) {
                                String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } else {
                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jData = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                    form = new Form(jData, 1);

                                    viewReportOnline();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = new String(networkResponse.data);
                            Log.i(TAG, jsonError);
                        }
                        // A failed form request calls loadData, which does nothing while form is
                        // null, so the screen keeps its previous state.
                        loadData();
                    }
                }) {
                    /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
    }

    /**
     * Here the form id travels as a query parameter instead of a path segment. For example, an id
     * abc gives URL_MY_FORM_REPORT?unique_id=abc.
     */
    private void viewReportOnline() {
        strReq = new StringRequest(Request.Method.GET,
            String.format("%s?%s=%s", ConstantsUrl.URL_MY_FORM_REPORT, TAG_UNIQUE_ID, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, ConstantsTag.TAG_LOG_RESPONSE, response));

            try {
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                if (!error) {
                    String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, ConstantsTag.TAG_LOG_ERROR, message));
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                } else {
                    if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                        JSONArray jData = jObj.getJSONArray(ConstantsTag.TAG_DATA);
                        // Replaces any earlier list. The current search text is not applied, so
                        // loadData shows every report even if the search field still holds a
                        // query.
                        reports = FormReport.fromJsonMyAppFormReport(jData);

                        loadData();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

                    }
        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = new String(networkResponse.data);
                            Log.i(TAG, jsonError);

                            // When the error body is JSON with a message, the empty-list text is
                            // shown and the search box and list are hidden. The message itself is
                            // only logged. A body that is not JSON skips this and leaves the
                            // visibilities as they were.
                            try {
                                JSONObject jObj = new JSONObject(jsonError);

                                if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, ConstantsTag.TAG_LOG_ERROR, message));

                                    viewHolder.noList.setVisibility(View.VISIBLE);
                                    viewHolder.searchForm.setVisibility(View.GONE);
                                    viewHolder.recyclerList.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // form is already set here, since this request starts only after the form
                        // loads, so loadData still sets the title. setAdapter then clears the
                        // adapter when reports is null, or rebinds a list from an earlier success.
                        loadData();
                    }
                }) {
                    /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_REPORT);
    }

    /**
     * Nothing happens until the form is loaded. The title is set before the list so that it shows
     * even when there are no reports.
     */
    private void loadData() {
        if (form != null) {
            viewHolder.titleText.setText(form.name);

            setAdapter();
        }
    }

    private void setAdapter() {
        // A non-empty list gets a new adapter and a fresh LinearLayoutManager. A null or empty
        // list hides the search box and removes the adapter. recyclerList's own visibility is not
        // changed here, so once the error path has hidden it, it stays hidden.
        if (form != null &&  reports != null && reports.size() > 0) {
            viewHolder.searchForm.setVisibility(View.VISIBLE);

            MyAppFormReportAdapter adapter = new MyAppFormReportAdapter(mContext, reports,
                    this, unique_id);
            viewHolder.recyclerList.setAdapter(adapter);
            viewHolder.recyclerList.setLayoutManager(new LinearLayoutManager(getActivity()));
            viewHolder.recyclerList.setNestedScrollingEnabled(false);
        } else {
            viewHolder.searchForm.setVisibility(View.GONE);
            viewHolder.recyclerList.setAdapter(null);
        }
    }

    private void loadListForm() {
        // A filtered copy is made only for a non-empty query; otherwise the adapter receives the
        // full list. Nothing happens while reports is null or no activity is attached. The
        // RecyclerView keeps the layout manager that setAdapter gave it.
        ArrayList<FormReport> displayArray = this.reports;
        if (query != null && query.length() > 0) {
            displayArray = searchFormList(displayArray);
        }

        if (this.reports != null && getActivity() != null) {
            MyAppFormReportAdapter adapter = new MyAppFormReportAdapter(getActivity(),
                    displayArray, this, unique_id);
            viewHolder.recyclerList.setAdapter(adapter);
        }
    }

    private ArrayList<FormReport> searchFormList(ArrayList<FormReport> array) {
        // Returns a new list of the reports whose name contains the query, ignoring case, in their
        // original order. Null names never match, and null or empty input yields an empty list.
        // For example, tax matches Tax Form A and Property TAX but not Rent.
        ArrayList<FormReport> searchedList = new ArrayList<>();

        if (array != null && array.size() > 0) {
            for (FormReport formReport : array) {
                if (formReport.name != null && formReport.name.toLowerCase().contains(query.toLowerCase())) {
                    searchedList.add(formReport);
                }
            }
        }

        return searchedList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When onStop cancelled the last request before the list arrived, loading starts over from
        // the form request. strReq is not cleared here, but view() replaces it whenever it sends a
        // new request.
        if (strReq != null && strReq.isCanceled() && reports == null) view();
    }

    /**
     * Cancelling the pending request keeps its callbacks from updating the views after the screen
     * stops. onStart relies on this cancelled state.
     */
    @Override
    public void onStop() {
        // Cancel pending requests
        if (strReq != null) strReq.cancel();

        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the attached context for the toasts and the first adapter. It is not cleared on
        // detach.
        mContext = context;
    }

}
