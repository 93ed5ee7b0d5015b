/*
 * Shows the order-type reports of one form, whose id comes from the hosting activity's intent. The
 * first view built by an instance checks connectivity and login, then chains two authenticated GET
 * requests: the form itself, then its order reports. Network errors and a successful report
 * response end in loadData, which sets the title and list adapter once the form is known. Later
 * views reuse the cached form and reports without a new request. A search box filters the cached
 * reports by name, and the current request is cancelled in onStop and the fetch restarted in
 * onStart if it was cancelled before reports arrived.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.content.Context;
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
import com.renberel.kiospasjambi.adapter.myapp.MyAppFormOrderAdapter;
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

public class MyAppFormOrderFragment extends Fragment {

    private static final String TAG = "MyAppFormOrderFragment";

    /**
     * The first two tag both the log lines and the queued requests; the last three build the
     * report query string.
     */
    private static final String TAG_VIEW = "view";
    private static final String TAG_VIEW_REPORT = "view_report";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_TYPE = "type";
    private static final String TAG_ORDER = "order";


    private Context mContext;
    private ViewHolder viewHolder;
    private StringRequest strReq;
    private PrefManager prefManager;
    /**
     * Stays true until the first onCreateView, so only that first view fetches from the network;
     * onCreate sets it to true again for a new instance.
     */
    private boolean isFirst = true;
    private String unique_id;
    private Form form;
    private ArrayList<FormReport> reports;
    /**
     * Current search text, written by the query listener and read by loadListForm and
     * searchFormList.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFirst = true;
    }

    public static MyAppFormOrderFragment newInstance() {
        return new MyAppFormOrderFragment();
    }

    public MyAppFormOrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_app_form_report, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // The form id is read from the activity's intent rather than fragment arguments; it goes
        // into both request URLs and is handed to the list adapter.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID);

        init();
        if (isFirst) {
            isFirst = false;
            view();
        } else {
            // A rebuilt view is refilled from the form and reports cached by earlier requests.
            loadData();
        }
        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(mContext);
        viewHolder.toolbarTitle.setText(getString(R.string.my_app_form_title));

        SearchView searchForm = viewHolder.searchForm;
        // The field is shown expanded but without focus, so it does not grab input when the page
        // opens.
        searchForm.setFocusable(false);
        searchForm.setIconifiedByDefault(false);
        searchForm.clearFocus();
        searchForm.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting stores the text and refilters; returning false leaves the
                // SearchView's default submit handling in place.
                MyAppFormOrderFragment.this.query = query;
                loadListForm();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied box refilters while typing, which restores the full list; for
                // example, clearing "abc" sets query to "" and loadListForm shows every report.
                // Any other text waits for submit.
                if (newText == null || newText.length() == 0) {
                    MyAppFormOrderFragment.this.query = newText;
                    loadListForm();
                }
                return false;
            }
        });
    }

    /**
     * Shows a toast instead of starting the request when offline or not logged in.
     */
    private void view() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOnline();
            } else {
                Toast.makeText(mContext, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mContext, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewOnline() {
        // With unique_id "42" the URL is the admin form URL followed by "/42".
        strReq = new StringRequest(Request.Method.GET, String.format("%s/%s", ConstantsUrl.URL_MY_FORM_ADMIN, unique_id), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject data = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);
                            form = new Form(data, 1);
                            // The report request starts only after the form has been parsed, so
                            // reports are never loaded without a form.
                            viewReportOnline();
                        }
                    } else {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_ERROR, message));
                        // A success flag of false shows the server message and stops the chain;
                        // loadData is not called.
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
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
                // Even on a network failure loadData runs, so a form cached earlier is still
                // shown; with no form it does nothing.
                loadData();
            }
        }) {
            // The token and language are read from PrefManager when Volley builds the request, so
            // each request uses the current stored values.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        // Kept in strReq so onStop can cancel it.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW);
    }

    private void viewReportOnline() {
        // With unique_id "42" the URL is the report URL followed by "?unique_id=42&type=order".
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s&%s=%s", ConstantsUrl.URL_MY_FORM_REPORT, TAG_UNIQUE_ID, unique_id, TAG_TYPE, TAG_ORDER), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONArray data = jsonObject.getJSONArray(ConstantsTag.TAG_DATA);
                            // The parsed list replaces any earlier reports, and loadData then
                            // builds a new adapter from it.
                            reports = FormReport.fromJsonFormOrder(data);
                            loadData();
                        }
                    } else {
                        String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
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
                    try {
                        JSONObject jsonObject = new JSONObject(jsonError);
                        if (!jsonObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_REPORT, ConstantsTag.TAG_LOG_ERROR, message));
                            // An error body that carries a message hides the search box and list
                            // and shows the empty notice; setAdapter does not change that notice
                            // afterwards.
                            viewHolder.searchForm.setVisibility(View.GONE);
                            viewHolder.list.setVisibility(View.GONE);
                            viewHolder.noList.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                loadData();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_REPORT);
    }

    /**
     * Without a form, the title and list are left as they are.
     */
    private void loadData() {
        if (form != null) {
            viewHolder.title.setText(form.name);
            setAdapter();
        }
    }

    private void setAdapter() {
        // Missing or empty reports hide the search box and detach the adapter.
        if (form == null || reports == null || reports.size() <= 0) {
            viewHolder.searchForm.setVisibility(View.GONE);
            viewHolder.list.setAdapter(null);
        } else {
            viewHolder.searchForm.setVisibility(View.VISIBLE);
            MyAppFormOrderAdapter myAppFormOrderAdapter;
            // The adapter gets this fragment and the form id along with the reports.
            myAppFormOrderAdapter = new MyAppFormOrderAdapter(mContext, reports, this, unique_id);
            viewHolder.list.setAdapter(myAppFormOrderAdapter);
            // The layout manager is set only on this path; loadListForm swaps adapters and relies
            // on it.
            viewHolder.list.setLayoutManager(new LinearLayoutManager(getActivity()));
            viewHolder.list.setNestedScrollingEnabled(false);
        }
    }

    private void loadListForm() {
        // Starts from the full cached list and filters only for a non-empty query, so a null or
        // empty query shows every report.
        ArrayList<FormReport> searchReports = reports;
        String query = this.query;
        if (query != null && query.length() > 0) {
            searchReports = searchFormList(searchReports);
        }

        // Does nothing until reports have loaded or while the fragment is detached from its
        // activity.
        if (reports != null && getActivity() != null) {
            MyAppFormOrderAdapter myAppFormOrderAdapter;
            myAppFormOrderAdapter = new MyAppFormOrderAdapter(getActivity(), searchReports, this, unique_id);

            viewHolder.list.setAdapter(myAppFormOrderAdapter);
        }
    }

    /**
     * Case-insensitive substring match on each report's name against this.query; reports with a
     * null name never match. For example, "Ord" matches both "Order list" and "reorder".
     */
    private ArrayList<FormReport> searchFormList(ArrayList<FormReport> arrayList) {
        ArrayList<FormReport> searchReports = new ArrayList<>();
        if (arrayList != null && arrayList.size() > 0) {
            for (FormReport report : arrayList) {
                if (report.name != null && report.name.toLowerCase().contains(query.toLowerCase())) {
                    searchReports.add(report);
                }
            }
        }
        return searchReports;
    }

    @Override
    public void onStart() {
        super.onStart();
        // If onStop cancelled a request and no reports have arrived, the whole chain restarts from
        // the form request; once reports are cached, no new request is made.
        if (strReq != null && strReq.isCanceled() && reports == null) {
            view();
        }
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            // Cancelling stops Volley from delivering the callbacks, so they cannot touch views
            // after the fragment stops.
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used for PrefManager, toasts and the adapter; onAttach runs before onCreateView, which
        // depends on it.
        mContext = context;
    }

    /**
     * The toolbar title comes from the activity's layout; the other views come from this
     * fragment's inflated view.
     */
    public static class ViewHolder {
        public final RecyclerView list;
        public final TextView title;
        public final SearchView searchForm;
        public final TextView noList;
        public final TextView toolbarTitle;

        public ViewHolder(View view, Activity activity) {
            // toolbar
            toolbarTitle = activity.findViewById(R.id.toolbar_title);
            // fragment
            title = view.findViewById(R.id.title);
            list = view.findViewById(R.id.list);
            searchForm = view.findViewById(R.id.search_form);
            noList = view.findViewById(R.id.no_list);
        }
    }
}
