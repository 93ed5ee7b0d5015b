/*
 * Posts a payment confirmation for the order whose id comes from the activity's intent, and offers
 * a finish button that closes the activity. onCreateView reads the id, sets up the toolbar and
 * button in init, then calls confirm only on the first view creation. confirm checks connectivity
 * and login before confirmOnline queues the request with token, language and id. A success
 * response changes nothing on screen; only an error flag leads to a toast. The pending request is
 * cancelled in onDestroy rather than onStop.
 */
package com.renberel.kiospasjambi.fragment.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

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
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the payment confirmation of an order to the server.
 */
public class OrderConfirmPaymentFragment extends Fragment {

    private static final String TAG = "OrderDetailPaymentFragment";

    /**
     * Used as the Volley queue tag and as the label in log lines.
     */
    private static final String TAG_CONFIRM_PAYMENT = "confirm_payment";

    private static final String TAG_UNIQUE_ID = "unique_id";

    private ViewHolder viewHolder;
    private PrefManager prefManager;

    private StringRequest strReq;

    private String unique_id;
    /**
     * Keeps the confirmation from being posted again when the view is recreated; reset in
     * onDestroy.
     */
    private Boolean isFirst = true;

    public static class ViewHolder{
        public final TextView
                toolbarText;
        public final Button finishButton;

        public ViewHolder(final View view, Activity activity){
            toolbarText = activity.findViewById(R.id.toolbar_title);

            finishButton = view.findViewById(R.id.button_finish);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_confirm_payment, container, false);
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // The order id sent as the unique_id parameter.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        init();

        if (isFirst) {
            isFirst = false;
            confirm();
        }
        return view;
    }

    private void init(){
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.order_confirm_payment_title));

        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.finishButton);
    }

    /**
     * If offline or logged out, only a toast is shown and nothing calls confirm again for this
     * instance.
     */
    private void confirm(){
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    confirmOnline();
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
    }

    private void confirmOnline() {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ORDER_CONFIRM_PAYMENT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_PAYMENT, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    // On success the body is ignored; the screen shows only its static layout.
                    if (error) {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_PAYMENT, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the user gets no message.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CONFIRM_PAYMENT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // Identifies which order the server should mark as confirmed.
                params.put(TAG_UNIQUE_ID, unique_id);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CONFIRM_PAYMENT);
    }

    @Override
    public void onDestroy() {
        // Volley does not deliver a response for a cancelled request, so a late reply cannot reach
        // a destroyed fragment.
        if (strReq != null)
            strReq.cancel();
        super.onDestroy();
        isFirst = true;
    }
}
