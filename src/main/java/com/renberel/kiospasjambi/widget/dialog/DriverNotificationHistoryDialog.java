/*
 * Fetches the driver notification history for one order and lists it in a dialog without a title.
 * The caller must call init with a PrefManager and the order's unique id before showing it,
 * because onCreateView immediately starts the load. The load checks connectivity and login, then
 * posts a Volley request carrying the token, language and order id. A successful response is
 * parsed into DriverNotificationLog items and bound to the ListView through an adapter; server and
 * network errors are only logged.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.ordersell.DriverNotificationHistoryAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.DriverNotificationLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverNotificationHistoryDialog extends DialogFragment {
    private static final String TAG = DriverNotificationHistoryDialog.class.getSimpleName();

    /**
     * Names the request in the Volley queue and prefixes every log line for this load.
     */
    private static final String TAG_LOAD_DRIVER_NOTIFICATION = "load_driver_notification";

    /**
     * Response key holding the log array, and the request parameter that carries the order id.
     */
    private static final String TAG_LOGS = "logs";
    private static final String TAG_UNIQUE_ID = "unique_id";

    private PrefManager prefManager;
    private String supplier_view_uid;
    private String order_unique_id;
    private ArrayList<DriverNotificationLog> driverNotificationLogs;

    private ListView notificationList;

    /**
     * Overwritten with a freshly built request on every online load, so the value passed to init
     * is replaced.
     */
    private StringRequest strReq;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_driver_notification_history, container  );

        // Window features must be requested before content is added, and this runs in
        // onCreateView, before the DialogFragment places the view in its window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        notificationList = rootView.findViewById(R.id.notification_history_list);

        loadDriverNotificationHistory();

        return rootView;
    }

    /**
     * Offline shows a no-connection toast, and online but logged out shows a not-login toast. The
     * request is sent only when both checks pass. It needs prefManager from init.
     */
    private void loadDriverNotificationHistory() {
        if(FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                loadDriverNotificationHistoryOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        }else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadDriverNotificationHistoryOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_GET_DRIVER_NOTIFICATION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER_NOTIFICATION, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);

                            // Check for error node in json
                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                if(!jObj.isNull(TAG_LOGS)) {
                                    // Replaces any previously loaded list before it is bound.
                                    driverNotificationLogs = DriverNotificationLog.fromJsonDriverNotificationDialog(jObj.getJSONArray(TAG_LOGS));
                                    loadLogDetail();
                                }
                            } else {
                                String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER_NOTIFICATION, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_DRIVER_NOTIFICATION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }){
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, order_unique_id);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_DRIVER_NOTIFICATION);
    }

    private void loadLogDetail() {
        // A null or empty list leaves the ListView without an adapter. The activity check matters
        // because the response can arrive after the dialog has detached.
        if(driverNotificationLogs != null && driverNotificationLogs.size()  > 0){
            if(getActivity() != null){
                DriverNotificationHistoryAdapter driverNotificationHistoryAdapter = new DriverNotificationHistoryAdapter(getActivity(), R.layout.list_driver_notification_history, driverNotificationLogs);
                notificationList.setAdapter(driverNotificationHistoryAdapter);
            }
        }
    }

    /**
     * Stores what the load needs. Only prefManager and order_unique_id are read by this class's
     * request code.
     */
    public void init(StringRequest strReq, PrefManager prefManager, String supplier_view_uid, String order_unique_id)
    {
        this.strReq = strReq;
        this.prefManager = prefManager;
        this.supplier_view_uid = supplier_view_uid;
        this.order_unique_id = order_unique_id;
    }
}
