/*
 * Marks a sold order as done on the server and, on success, returns RESULT_OK to the host activity
 * and finishes it. onCreateView inflates the layout, reads the order id from the activity's
 * intent, and init wires the done button. A tap goes through done, which disables the button and
 * checks connectivity and login, to doneOnline, which posts the token, language and id. Every
 * failure that the listeners or the checks report enables the button again, so a single tap has at
 * most one request in flight. onStop cancels the pending request.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class OrderSellDoneFragment extends Fragment {

    // Declare Log Tag
    private static final String TAG = "OrderSellDoneFragment";

    // Declare Request Tag
    private static final String TAG_DONE = "order_sell_done";

    // Declare Json Param Request Name
    private static final String TAG_UNIQUE_ID = "unique_id";

    // Declare Json Param Response Name
    private static final String TAG_ERROR_CODE = "error_code";

    // Declare Extra Variable
    private String unique_id;

    // Declare Object Variable
    private ViewHolder viewHolder;

    // Declare Volley Variable
    private StringRequest strReq;

    // Declare Global Variable
    private PrefManager prefManager;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_done, container, false);

        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // As in the payment screen, the id comes from the launching intent; without the extra it
        // is null and is sent as is.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        init();

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.order_sell_done_title));
        // Each tap starts a fresh request through done; the listener holds no state of its own.
        viewHolder.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                done();
            }
        });
        CustomColor.changeBackgroundColor(getContext(), viewHolder.doneButton);
    }

    private void done() {
        // Disabled before any check so repeated taps cannot queue duplicate requests; each branch
        // below that does not send a request enables it again.
        viewHolder.doneButton.setEnabled(false);
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                doneOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                viewHolder.doneButton.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            viewHolder.doneButton.setEnabled(true);
        }
    }

    private void doneOnline() {
        // App type 3 uses the admin endpoint, every other type the partner one
        String url;
        if (getContext().getResources().getInteger(R.integer.app_type) == 3) {
            url = ConstantsUrl.URL_ORDER_SELL_ADMIN_DONE;
        } else {
            url = ConstantsUrl.URL_ORDER_SELL_PARTNER_DONE;
        }

        strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, String.format("[%s][%s] %s", TAG_DONE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);
                    if (!error) {
                        // The result is set before finish so that the caller's onActivityResult
                        // receives RESULT_OK; on this path the button is left disabled because the
                        // screen is closing.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DONE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        viewHolder.doneButton.setEnabled(true);
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response gives no message, only enables the button again so the
                    // user can retry.
                    viewHolder.doneButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DONE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // Network and HTTP failures are logged and the button is enabled again, with no
                // toast.
                viewHolder.doneButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to URL
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_DONE);
    }

    /**
     * Dispose resource that has been consumed
     */
    @Override
    public void onStop() {
        // A cancelled request calls neither listener, so a request cut off here leaves the button
        // disabled until the view is created again.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    public static class ViewHolder {
        public final TextView toolbarText;
        public final Button doneButton;

        public ViewHolder(View rootView, Activity rootActivity) {
            // The toolbar title belongs to the activity's layout, while the button is looked up in
            // the fragment's own view.
            this.toolbarText = rootActivity.findViewById(R.id.toolbar_title);
            this.doneButton = rootView.findViewById(R.id.button_done);
        }
    }
}
