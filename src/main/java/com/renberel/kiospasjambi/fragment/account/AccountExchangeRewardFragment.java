/*
 * Shows the customer's point balance and the list of rewards that can be exchanged for points,
 * loading both from the server with Volley when the fragment's view is created. Both requests are
 * fired one after the other and send the same JSON, bearer-token and language headers. Each
 * response is parsed in its own listener: the list fills a RecyclerView through an adapter, and
 * the balance fills a text view. If either response has a null data field, the host activity is
 * finished with RESULT_OK. The strReq and listReq fields keep the requests so that onStop and
 * onDestroyView can cancel them.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.account.AccountExchangeRewardAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Point;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountExchangeRewardFragment extends Fragment {

    private static final String TAG = AccountExchangeRewardFragment.class.getSimpleName();
    private static final String TAG_VIEW_BALANCE_POINT = "view_balance_point";
    private static final String TAG_LIST_EXCHANGE_REWARD = "list_exchange_reward";
    private static final String TAG_INFOS = "infos";
    private static final String TAG_CUSTOMER_POINTS = "customer_points";
    private PrefManager prefManager;
    /**
     * Holds whichever request was created last; after onCreateView this is the balance request,
     * because viewBalanceOnline overwrites the list request stored here.
     */
    private StringRequest strReq;
    /**
     * Keeps the list request after strReq is overwritten, so onDestroyView can still cancel it.
     */
    private StringRequest listReq;
    private ViewHolder viewHolder;
    private ArrayList<Point> points;
    /**
     * Raw points string from the profile response, kept unformatted.
     */
    private String balance;
    private AccountExchangeRewardAdapter accountExchangeRewardAdapter;

    public AccountExchangeRewardFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_exchange, container, false);
        // The toolbar title is looked up in the host activity, so the activity's layout must
        // already be inflated.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // init starts the reward-list request first, then viewBalance starts the balance request;
        // the two responses may arrive in either order.
        init();
        viewBalance();
        return rootView;
    }

    private void init() {
        // Runs before the next line assigns prefManager, but when online, listExchangeReward
        // assigns it before building the request, and headers are only read when Volley sends it.
        listExchangeReward();
        prefManager = new PrefManager(getActivity());
        viewHolder.toolbarText.setText(getString(R.string.account_exchange_title));
    }

    public void viewBalance() {
        // Offline, only a toast is shown and no request is queued, so the list and balance stay
        // empty until the view is recreated.
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            viewBalanceOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listExchangeReward() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            prefManager = new PrefManager(getActivity());
            listExchangeRewardOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listExchangeRewardOnline() {
        // The reward list is fetched per app, by joining the base URL and the app_view_uid string
        // resource with a slash.
        String url = String.format("%s/%s", ConstantsUrl.URL_ACCOUNT_EXCHANGE_REWARD, getString(R.string.app_view_uid));
        strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LIST_EXCHANGE_REWARD, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getBoolean throws JSONException when the flag is missing or not boolean;
                    // that lands in the catch below and the list stays empty.
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            // define list data from array
                            points = Point.fromJsonPoint(jsonObject.getJSONArray(ConstantsTag.TAG_DATA));

                            // The adapter gets this fragment, prefManager and whatever request
                            // strReq holds when the response arrives.
                            accountExchangeRewardAdapter = new AccountExchangeRewardAdapter(getContext(), points, AccountExchangeRewardFragment.this, prefManager, strReq);

                            // set adapter and layout manager
                            viewHolder.listReward.setAdapter(accountExchangeRewardAdapter);
                            // The layout manager is set after the adapter; nothing is drawn until
                            // both are present.
                            viewHolder.listReward.setLayoutManager(new LinearLayoutManager(getContext()));
                        } else {
                            // A successful response with null data ends the screen and reports
                            // RESULT_OK to the caller, not an error.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // On success false, the server's message is only logged; the screen keeps
                        // its current content.
                        String error_msg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_LIST_EXCHANGE_REWARD, ConstantsTag.TAG_LOG_ERROR, error_msg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // networkResponse is null for timeouts and connection failures, so only server
                // replies with a body are logged, decoded with the platform default charset.
                NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    String errorString = new String(response.data);
                    Log.i(TAG, errorString);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Built on each call, so a token or language changed in preferences is picked up
                // whenever the request is sent.
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Accept", "application/json");
                headerMap.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headerMap.put("Accept-Language", prefManager.getLanguage());
                return headerMap;
            }
        };
        // Saved before strReq is reused by viewBalanceOnline.
        listReq = strReq;
        AppController.getInstance().addToRequestQueue(strReq, TAG_LIST_EXCHANGE_REWARD);
    }

    private void viewBalanceOnline() {
        // The balance comes from the profile endpoint, not from the reward list.
        strReq = new StringRequest(Request.Method.GET, ConstantsUrl.URL_ACCOUNT_PROFILE_NEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_BALANCE_POINT, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        if (!jsonObject.isNull(ConstantsTag.TAG_DATA)) {
                            JSONObject dataObj = jsonObject.getJSONObject(ConstantsTag.TAG_DATA);

                            // get data from key data/infos, number balance
                            balance = dataObj.getJSONObject(TAG_INFOS).getString(TAG_CUSTOMER_POINTS);

                            // The string must be a plain integer for parseInt; it is then grouped
                            // by the device locale, e.g. "12500" shows as "12,500" in an English
                            // locale or "12.500" in an Indonesian one.
                            viewHolder.balancePoint.setText(NumberFormat.getNumberInstance(Locale.getDefault()).format(Integer.parseInt(balance)));
                        } else {
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        String error_msg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_BALANCE_POINT, ConstantsTag.TAG_LOG_ERROR, error_msg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NetworkResponse response = volleyError.networkResponse;
                if (response != null && response.data != null) {
                    String errorString = new String(response.data);
                    Log.i(TAG, errorString);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<>();
                headerMap.put("Accept", "application/json");
                headerMap.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headerMap.put("Accept-Language", prefManager.getLanguage());
                return headerMap;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_BALANCE_POINT);
    }

    @Override
    public void onStop() {
        // Cancels the request held in strReq, normally the balance request, so its listener does
        // not touch views after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The list request is cancelled here, when the view it fills is torn down.
        if (listReq != null) {
            listReq.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Caches the view lookups once per created view; it is also stored as the root view's tag.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextView balancePoint;
        public final RecyclerView listReward;
        public final TextView changePointLabel;

        public ViewHolder(View rootView, Activity activity) {
            this.toolbarText = activity.findViewById(R.id.toolbar_title);
            this.balancePoint = rootView.findViewById(R.id.balance_point);
            this.listReward = rootView.findViewById(R.id.list_reward);
            this.changePointLabel = rootView.findViewById(R.id.change_point_label);
        }
    }
}
