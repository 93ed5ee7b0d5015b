/*
 * Fetches the list of bill-payment header categories and shows them in a vertical list. On each
 * view creation it reads the component view uid from the arguments, checks connection and login,
 * and sends an authorized GET. The response's phone, discount flag and header array are passed to
 * the list adapter along with the view uid. onStop cancels a pending request, and onStart sends it
 * again if it was cancelled before any headers arrived.
 */
package com.renberel.kiospasjambi.fragment.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.adapter.component.ComponentPPOBAdapter;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.ComponentPPOB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponentPPOBFragment extends Fragment {

    private static final String TAG = ComponentPPOBFragment.class.getSimpleName();

    /**
     * Argument key for the view uid, which is forwarded to the adapter rather than sent with the
     * request.
     */
    private static final String TAG_COMPONENT_VIEW_UID = "component_view_uid";
    private static final String TAG_VERSION = "version";

    private String view_uid;

    /**
     * Kept so onStop can cancel it and onStart can see whether it was cancelled.
     */
    private StringRequest strReq;
    private ViewHolder viewHolder;
    private PrefManager prefManager;
    /**
     * Null until a successful response is parsed, which is what onStart checks before retrying.
     */
    private ArrayList<ComponentPPOB> componentPPOB;

    /** variable tag for [view_list_header_ppob] **/
    private static final String TAG_VIEW_LIST_HEADER_PPOB = "view_list_header_ppob";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_DISCOUNT_FLAG = "discount_flag";
    private static final String TAG_HEADER = "header";

    public ComponentPPOBFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = pInflater.inflate(R.layout.fragment_component_ppob, pContainer, false);
        rootView.setTag(viewHolder = new ViewHolder(rootView));

        Bundle bundle = getArguments();
        if (bundle != null) {
            view_uid = bundle.getString(TAG_COMPONENT_VIEW_UID);
        }

        // Must run before listHeader, because the login check and the request headers both read
        // prefManager.
        init();

        // Runs on every view creation, so each new view sends a fresh request.
        listHeader();

        return rootView;
    }

    private void init() {
        this.prefManager = new PrefManager(getContext());
    }

    private void listHeader() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                listHeaderOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void listHeaderOnline() {
        // Produces URL_LIST_HEADER_PPOB?version=4, with the version fixed in code.
        strReq = new StringRequest(Request.Method.GET, String.format("%s?%s=%s", ConstantsUrl.URL_LIST_HEADER_PPOB, TAG_VERSION, "4"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_HEADER_PPOB, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObject = new JSONObject(response);

                            boolean status = jObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (status) {
                                if (!jObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject dataObject = jObject.getJSONObject(ConstantsTag.TAG_DATA);

                                    // phone, discount_flag and header are all required. A missing
                                    // one throws JSONException, and the catch below shows the
                                    // exception message as a toast.
                                    String phone = dataObject.getString(TAG_PHONE);
                                    int discount_flag = dataObject.getInt(TAG_DISCOUNT_FLAG);
                                    JSONArray headerArray = dataObject.getJSONArray(TAG_HEADER);

                                    componentPPOB = ComponentPPOB.fromJsonComponentPPOB(headerArray);
                                    // The adapter receives the server's phone and discount flag
                                    // along with the view uid.
                                    ComponentPPOBAdapter componentPPOBAdapter = new ComponentPPOBAdapter(getContext(), componentPPOB, getActivity(), view_uid, phone, discount_flag);
                                    viewHolder.listHeader.setAdapter(componentPPOBAdapter);
                                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                                    viewHolder.listHeader.setLayoutManager(linearLayoutManager);
                                }
                            } else {
                                // A false success must carry a message, or getString throws into
                                // the catch below.
                                String message = jObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_HEADER_PPOB, ConstantsTag.TAG_LOG_ERROR, message));

                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            // Network and HTTP errors are only logged, so the user sees an empty list with no
            // toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_LIST_HEADER_PPOB, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            // Read when Volley sends the request, using the stored bearer token and language at
            // that time.
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> map = new HashMap<>();
                map.put("Accept", "application/json");
                map.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                map.put("Accept-Language", prefManager.getLanguage());

                return map;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_LIST_HEADER_PPOB);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A request cancelled by onStop before it returned leaves componentPPOB null, so returning
        // to the screen fetches again. Once headers are loaded, nothing is re-sent.
        if (strReq != null && strReq.isCanceled() && componentPPOB == null) {
            listHeader();
        }
    }

    @Override
    public void onStop() {
        // After cancel Volley delivers no response or error to the listeners, so the callbacks do
        // not run while the fragment is stopped.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Holds the header list view, looked up once per inflation.
     */
    public static class ViewHolder {
        public final RecyclerView listHeader;

        public ViewHolder(View pView) {
            this.listHeader = pView.findViewById(R.id.list_header);
        }
    }
}
