/*
 * Shows one submitted report of a form: the form's title and description, the report's creation
 * date, and one view per form line filled from the report's data. The form and report either come
 * from newInstanceOrder with orderFlag 1 and are drawn at once, or are fetched by two chained GET
 * requests. In the chain, viewOnline loads the form by the intent's form id, and only its success
 * callback starts viewReportOnline for the report id. Every callback ends in loadData, which draws
 * nothing until both objects are set. strReq holds the current request so that onStop can cancel
 * it and onStart can restart the chain.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.FunctionsTimezone;
import com.renberel.kiospasjambi.model.Form;
import com.renberel.kiospasjambi.model.FormLine;
import com.renberel.kiospasjambi.model.FormReport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAppFormReportDetailFragment extends Fragment {
    private static final String TAG = MyAppFormReportDetailFragment.class.getSimpleName();
    private static final String TAG_VIEW = "view";
    private static final String TAG_VIEW_REPORT = "view_report";

    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Set true in onCreate and cleared by the first onCreateView. A view rebuilt later for the
     * same instance, for example on return from the back stack, then only redraws the held fields
     * and neither fetches nor takes the orderFlag path again.
     */
    private boolean isFirst = true;
    /**
     * Holds whichever of the two chained requests was queued last. onStop cancels it and onStart
     * checks its cancelled state.
     */
    private StringRequest strReq;

    private Form form;

    /**
     * form_unique_id selects the form in viewOnline and unique_id selects the report in
     * viewReportOnline. Both are read again from the host activity's intent on every onCreateView.
     */
    private String form_unique_id, unique_id;
    private int orderFlag = 0; // 1 = show the passed form and report without loading


    /**
     * toolbarText is looked up in the activity's layout, not the fragment's, so the host activity
     * must contain a view with id toolbar_title.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView titleView;
        public final TextView descriptionView;
        public final LinearLayout lineLayout;
        public final TextView creationDate;

        public ViewHolder(View v, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            titleView = v.findViewById(R.id.title);
            descriptionView = v.findViewById(R.id.description);
            lineLayout = v.findViewById(R.id.line_layout);
            creationDate = v.findViewById(R.id.creation_date);
        }
    }

    /**
     * Together with form, this must be non-null before loadData draws anything. It is set either
     * by newInstanceOrder or by viewReportOnline's success callback.
     */
    private FormReport report;


    public MyAppFormReportDetailFragment() {

    }

    /**
     * The fields are assigned directly, not through an arguments Bundle, so the passed form and
     * report exist only on this instance and are not restored if the system recreates the fragment
     * through its no-argument constructor.
     */
    public static MyAppFormReportDetailFragment newInstanceOrder(int orderFlag, Form form, FormReport report) {
        MyAppFormReportDetailFragment fragment = new MyAppFormReportDetailFragment();
        fragment.orderFlag = orderFlag;
        fragment.form = form;
        fragment.report = report;
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_my_app_form_report_detail, container, false);
        viewHolder = new ViewHolder(v, getActivity());
        v.setTag(viewHolder);

        // The extras are read before any request because viewOnline and viewReportOnline build
        // their URLs from them. With orderFlag 1 they are read but not used.
        Intent intent = getActivity().getIntent();
        form_unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID);
        unique_id = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_REPORT_ID);
        init();
        // On first creation, orderFlag 1 draws the passed objects at once and any other value
        // starts the network chain. A later onCreateView redraws whatever form and report are
        // already held, which shows nothing if the chain has not finished.
        if (isFirst) {
            isFirst = false;
            if (orderFlag == 1) {
                loadData();
            } else {
                view();
            }
        } else {
            loadData();
        }

        return v;
    }

    /**
     * Creates the PrefManager that view() and the request headers depend on, so it has to run
     * before view(). When orderFlag is 1 the toolbar title is left as it is.
     */
    private void init() {
        prefManager = new PrefManager(getActivity());

        if (orderFlag != 1) {
            viewHolder.toolbarText.setText(getString(R.string.my_app_form_title));
        }
    }

    /**
     * The form request is sent only when the device is online and the user is logged in. Otherwise
     * a short toast appears, no request is queued, and the screen stays empty.
     */
    private void view() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewOnline();
            } else
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests URL_MY_FORM_ADMIN/<form_unique_id>. A parsed form is stored and immediately
     * followed by the report request, so the two requests run one after the other and never
     * overlap.
     */
    private void viewOnline() {
        strReq = new StringRequest(Request.Method.GET,
            String.format("%s/%s", ConstantsUrl.URL_MY_FORM_ADMIN, form_unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // The local named error holds the value of the success key. If it is
                            // false, the server message is toasted. If it is true and the data
                            // object is present, the form is parsed. If it is true but data is
                            // null, the chain stops without any message.
                            boolean error = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (!error) {
                                String message = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW, ConstantsTag.TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            } else {
                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jData = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                                    form = new Form(jData, 1);

                                    viewReportOnline();
                                }
                            }

                        } catch (JSONException e) {
                            // A JSONException ends the chain here with only a printed stack trace
                            // and nothing shown to the user.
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
                        // On a network or HTTP error the body is logged and loadData runs, which
                        // draws only if form and report were already held.
                        loadData();
                    }
                }) {
                    /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                // Volley asks for these headers when it performs the request, so the bearer token
                // and language are read from PrefManager at that point rather than when the
                // request object is built.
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
     * Requests URL_MY_FORM_SUBMIT_VIEW/<unique_id>. It is started only from viewOnline's success
     * path, so form is already set when this success path calls loadData.
     */
    private void viewReportOnline() {
        strReq = new StringRequest(Request.Method.GET,
            String.format("%s/%s", ConstantsUrl.URL_MY_FORM_SUBMIT_VIEW, unique_id),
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
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                } else {
                    if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                        JSONObject jData = jObj.getJSONObject(ConstantsTag.TAG_DATA);
                        report = new FormReport(jData, 2);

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
                        }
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
     * Draws only when both form and report are present. Calls from the error listeners, or from a
     * view rebuilt before the chain ends, therefore change nothing.
     */
    private void loadData() {
        if (form != null && report != null) {
            viewHolder.titleView.setText(form.name);
            viewHolder.descriptionView.setText(form.description);
            viewHolder.creationDate.setText(FunctionsTimezone.getDateTimeFormat(report.creation_date));

            // add data to line:
            if (form.lines != null && getContext() != null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Old line views are removed first because loadData can run more than once on the
                // same layout, and each run would otherwise append another full set of lines.
                viewHolder.lineLayout.removeAllViews();

                for (FormLine formLine : form.lines) {

                    // Each FormLine builds its own view from the report's jData, so the on-screen
                    // order follows form.lines.
                    View v = formLine.getView(getContext(), inflater, null, report.jData);

                    viewHolder.lineLayout.addView(v);

                    // add margin:
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // The params are read after addView, once the LinearLayout has supplied them.
                    // setMargins takes pixels, so each line gets 8 px above and below, which
                    // leaves 16 px between two consecutive lines.
                    int marginBottomSide = 8;
                    lp.setMargins(0, marginBottomSide, 0, marginBottomSide);
                    v.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Cancelling the pending request stops its callbacks from touching the views after the screen
     * stops. onStart uses the cancelled state to resume.
     */
    @Override
    public void onStop() {
        // Cancel pending requests
        if (strReq != null) strReq.cancel();

        super.onStop();
    }

    /**
     * The chain restarts from the form request when onStop cancelled the last request and either
     * object is still missing. strReq is cleared first so this check cannot match again if view()
     * sends nothing because the device is offline or the user is logged out.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Restart loading that was cancelled when the screen stopped
        if (strReq != null && strReq.isCanceled() && (form == null || report == null)) {
            strReq = null;
            view();
        }
    }

}
