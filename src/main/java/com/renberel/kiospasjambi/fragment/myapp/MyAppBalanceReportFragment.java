/*
 * Shows an app balance report: a header, three currency totals and a paged list of balance
 * entries, all fetched from the server with Volley POST requests. onCreateView inflates the
 * layout, wires the reload button and sends the first report request. That response fills the
 * totals and the list and stores the current and total page numbers. Pressing reload sends a
 * second request that carries the stored current page, and its response replaces the list and the
 * page numbers. setLoadingLayout and setReloadButton switch between the reload button and the
 * spinner from those page numbers, and onStop cancels whichever request was sent last.
 */
package com.renberel.kiospasjambi.fragment.myapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.myapp.MyAppBalanceDetailAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Balance;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_ERROR_MESSAGE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_HL;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_ERROR;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_LOG_RESPONSE;
import static com.renberel.kiospasjambi.helper.utility.ConstantsTag.TAG_TOKEN;

public class MyAppBalanceReportFragment extends Fragment {

    private static final String TAG = MyAppBalanceReportFragment.class.getSimpleName();

    /**
     * Used both as a log prefix and as the request-queue tag of the first report request.
     */
    private static final String TAG_VIEW_MY_APP_BALANCE_REPORT = "view_my_app_balance_report";
    private static final String TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION = "view_my_app_balance_report_transaction";

    /**
     * JSON keys read from the "result" object of both responses.
     */
    private static final String TAG_RESULT = "result";
    private static final String TAG_APP_NAME = "app_name";
    private static final String TAG_CURRENCY = "currency";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_ADMIN = "admin";
    private static final String TAG_USERS = "users";
    private static final String TAG_BALANCE = "balance";
    private static final String TAG_CURRENT_PAGE = "currentPage";
    private static final String TAG_NUM_PAGE = "numPage";

    //request parameters
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_USERS_VIEW_UID = "users_view_uid";
    /**
     * Sent with the value "1" in both requests.
     */
    private static final String TAG_ADMIN_FLAG = "admin_flag";
    private static final String TAG_BALANCE_ADJUST_ADMIN = "balance_adjust_admin";

    /**
     * Read from a string resource in onCreateView before any request is built, and sent in both
     * requests.
     */
    private String view_uid;
    /**
     * Rebuilt just before each request is queued, and read only later, when Volley calls getParams
     * to build the body.
     */
    private PrefManager prefManager;

    private Boolean isFirst = true;

    /**
     * Both page fields stay 0 until a response sets them, so setReloadButton hides the button
     * before that (0 < 0 is false).
     */
    private int currentPage;
    private int numPage;

    private String app_name;
    private String currency;

    /**
     * Set to 0 when the JSON value is null, so the totals then show as 0 rather than failing.
     */
    private long total;
    private long admin;
    private long users;

    /**
     * Set by the first report response and passed back into the parser on each reload response.
     */
    private ArrayList<Balance>balances;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Holds only the most recent request, because each send overwrites it; onStop can cancel only
     * that one.
     */
    private StringRequest strReq;

    public MyAppBalanceReportFragment() {
        // Required empty public constructor
    }

    public static MyAppBalanceReportFragment newInstance() {
        return new MyAppBalanceReportFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewHolder is also stored as the root view's tag.
        rootView = inflater.inflate(R.layout.fragment_my_app_balance_report, container, false);
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        view_uid = getString(R.string.app_view_uid);

        init();
        // Runs on every view creation, so coming back to this fragment fetches the report again
        // from the start.
        viewAppBalanceReport();

        if(isFirst) {
            isFirst = false;
        }

        return rootView;
    }

    private void init() {
        // Reload sends the transaction request with whatever currentPage the last response stored.
        viewHolder.reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewAppBalanceReportTransaction();
            }
        });
        //set color
        CustomColor.changeBackgroundColor(getContext(), viewHolder.totalLayout);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.adminLayout);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.usersLayout);
        CustomColor.changeTextColorFont(getContext(), viewHolder.totalLabel);
        CustomColor.changeTextColorFont(getContext(), viewHolder.adminLabel);
        CustomColor.changeTextColorFont(getContext(), viewHolder.usersLabel);
        CustomColor.changeTextColorFont(getContext(), viewHolder.totalText);
        CustomColor.changeTextColorFont(getContext(), viewHolder.adminText);
        CustomColor.changeTextColorFont(getContext(), viewHolder.usersText);
    }

    public void viewAppBalanceReport() {
        // With no connection only a toast is shown, and no request or loading state is started.
        if(FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewAppBalanceReportOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppBalanceReportOnline() {
        // For a POST, Volley sends the map from getParams as the form-encoded body.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_APP_VIEW_BALANCE_REPORT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT, TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws JSONException when the key is missing, which drops
                            // into the catch below.
                            boolean error = jsonObject.getBoolean(TAG_ERROR);

                            if(!error) {
                                // A null "result" on a success response closes the host activity
                                // instead of showing an empty report.
                                if (!jsonObject.isNull(TAG_RESULT)) {
                                    JSONObject result = jsonObject.getJSONObject(TAG_RESULT);

                                    // A null name or currency is kept as null and later printed as
                                    // the text "null" by String.format.
                                    app_name = result.isNull(TAG_APP_NAME) ? null : result.getString(TAG_APP_NAME);
                                    currency = result.isNull(TAG_CURRENCY) ? null : result.getString(TAG_CURRENCY);
                                    total = result.isNull(TAG_TOTAL) ? 0 : result.getLong(TAG_TOTAL);
                                    admin = result.isNull(TAG_ADMIN) ? 0 : result.getLong(TAG_ADMIN);
                                    users = result.isNull(TAG_USERS) ? 0 : result.getLong(TAG_USERS);

                                    // The list is created fresh here, so the first response never
                                    // builds on entries from an earlier view.
                                    balances = new ArrayList<>();
                                    balances = Balance.fromJsonMyAppBalanceReport(result.getJSONArray(TAG_BALANCE), balances);

                                    // Draws the totals and list before the page numbers are read,
                                    // so a missing page key still leaves the data on screen.
                                    loadAppBalanceReport();

                                    // getInt throws when a page key is missing; the catch then
                                    // runs setReloadButton with the page numbers stored earlier.
                                    currentPage = result.getInt(TAG_CURRENT_PAGE);
                                    numPage = result.getInt(TAG_NUM_PAGE);
                                    // Needs both page fields set first, because it compares them
                                    // to decide whether reload stays visible.
                                    setReloadButton();
                                } else {
                                    getActivity().finish();
                                }

                            } else {
                                String message = jsonObject.getString(TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT, TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message,Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Shows the parser's message directly to the user.
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            setReloadButton();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logs; the reload button and spinner keep whatever visibility they had.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT, TAG_LOG_ERROR,
                        error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Token and language come from stored preferences and are read when the body is
                // built, not when the request is created.
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_ADMIN_FLAG, "1");
                return params;
            }
        };
        // Queued under its own tag so it can be told apart from the transaction request.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_APP_BALANCE_REPORT);
    }

    public void viewAppBalanceReportTransaction() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewAppBalanceReportTransactionOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppBalanceReportTransactionOnline() {
        // Hides the reload button before sending; an invisible view gets no clicks, so it cannot
        // be pressed again while this request is pending.
        setLoadingLayout();
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_APP_VIEW_BALANCE_REPORT_TRANSACTION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION, TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean(TAG_ERROR);

                            if(!error) {
                                if (!jsonObject.isNull(TAG_RESULT)) {
                                    JSONObject result = jsonObject.getJSONObject(TAG_RESULT);

                                    // The list from earlier responses is passed in, and the field
                                    // takes whatever list the parser returns.
                                    balances = Balance.fromJsonMyAppBalanceReport(result.getJSONArray(TAG_BALANCE), balances);
                                    // The adapter is replaced only for a non-empty list, so an
                                    // empty result leaves the previous rows on screen.
                                    if (balances != null && balances.size() > 0) {
                                        viewHolder.detailList.setAdapter(new MyAppBalanceDetailAdapter(getActivity(),
                                                R.layout.list_my_app_balance_report_detail, balances));
                                    }

                                    // These values are sent back on the next reload and decide
                                    // whether the button stays visible.
                                    currentPage = result.getInt(TAG_CURRENT_PAGE);
                                    numPage = result.getInt(TAG_NUM_PAGE);
                                } else {
                                    // A null "result" closes the host activity, as in the first
                                    // request.
                                    getActivity().finish();
                                }

                            } else {
                                String message = jsonObject.getString(TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION, TAG_LOG_ERROR, message));
                                Toast.makeText(getContext(), message,Toast.LENGTH_SHORT).show();
                            }

                            // Runs after both success and server-error replies, so the spinner is
                            // hidden once any parseable reply arrives.
                            setReloadButton();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Hides the spinner on a parse failure, using the page numbers stored
                            // before this request.
                            setReloadButton();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION, TAG_LOG_ERROR, error.getMessage()));
                // Hides the spinner on a network failure, so the user can retry if pages remain.
                setReloadButton();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_TOKEN, prefManager.getUserToken());
                params.put(TAG_HL, prefManager.getLanguage());
                params.put(TAG_VIEW_UID, view_uid);
                // Sent as text; after a first response with currentPage 1 the reload sends "1".
                params.put(TAG_CURRENT_PAGE, String.valueOf(currentPage));
                params.put(TAG_ADMIN_FLAG, "1");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_APP_BALANCE_REPORT_TRANSACTION);
    }

    /**
     * Each amount is shown as the currency followed by the number with locale digit grouping; with
     * currency "X" and total 1500000 under a US-English locale the text is "X 1,500,000".
     */
    private void loadAppBalanceReport() {
        viewHolder.headerText.setText(app_name);
        viewHolder.totalText.setText(String.format(Locale.getDefault(), "%s %s",
                currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(total)));
        viewHolder.adminText.setText(String.format(Locale.getDefault(), "%s %s",
                currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(admin)));
        viewHolder.usersText.setText(String.format(Locale.getDefault(), "%s %s",
                currency, NumberFormat.getNumberInstance(Locale.getDefault()).format(users)));

        // With an empty or null list no adapter is set, so the ListView keeps its previous
        // contents.
        if(balances != null && balances.size() > 0) {
            viewHolder.detailList.setAdapter(new MyAppBalanceDetailAdapter(getActivity(),
                    R.layout.list_my_app_balance_report_detail, balances));
        }
    }

    private void setLoadingLayout() {
        viewHolder.reloadButton.setVisibility(View.INVISIBLE);
        viewHolder.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void setReloadButton() {
        // With currentPage 1 and numPage 3 the button shows; with 3 and 3, or before any response
        // (0 and 0), it and the spinner are both hidden.
        if(currentPage < numPage) {
            viewHolder.reloadButton.setVisibility(View.VISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.reloadButton.setVisibility(View.INVISIBLE);
            viewHolder.loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop()
    {
        // A cancelled Volley request does not deliver its response, so no callback touches the
        // views after the fragment stops.
        if(strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isFirst = true;
    }

    /**
     * Looks up each view once, so the response handlers reach views through fields rather than
     * repeated lookups.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView headerText;
        public final TextView totalText;
        public final TextView adminText;
        public final TextView usersText;
        public final TextView totalLabel;
        public final TextView adminLabel;
        public final TextView usersLabel;
        public ListView detailList;
        public final LinearLayout totalLayout;
        public final RelativeLayout adminLayout;
        public final LinearLayout usersLayout;
        public final Button reloadButton;
        public final RelativeLayout loadingLayout;

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is looked up in the activity layout, not the fragment's, so it is
            // null if the activity has no view with that id.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            headerText = view.findViewById(R.id.header);
            totalText = view.findViewById(R.id.total_value);
            adminText = view.findViewById(R.id.admin_value);
            usersText = view.findViewById(R.id.users_value);
            totalLabel = view.findViewById(R.id.total_label);
            adminLabel = view.findViewById(R.id.admin_label);
            usersLabel = view.findViewById(R.id.users_label);
            detailList = view.findViewById(R.id.detail_list);
            totalLayout = view.findViewById(R.id.total_layout);
            adminLayout = view.findViewById(R.id.admin_layout);
            usersLayout = view.findViewById(R.id.users_layout);
            reloadButton = view.findViewById(R.id.my_app_balance_report_reload_button);
            loadingLayout = view.findViewById(R.id.my_app_balance_report_reload_loading);
        }
    }
}
