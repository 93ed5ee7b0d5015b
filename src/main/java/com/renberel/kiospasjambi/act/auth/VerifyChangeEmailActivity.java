/*
 * Fills in VerifyCodeActivity for the email-change check: it supplies the layout, the three texts
 * and the incomplete-code message, and verifyOnline posts the pin with the stored bearer token.
 * While the request runs, the dialog is shown and input is disabled; both listeners undo this
 * before looking at the answer.
 */
package com.renberel.kiospasjambi.act.auth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms a changed email with the code mailed to the new address. AccountProfileFormFragment
 * opens it after URL_APP_CHANGE_EMAIL answered that the change waits for a code (is_verified 1).
 * The six digits are sent to the same URL_APP_CHANGE_EMAIL with a "pin"; a correct code ends this
 * activity with RESULT_OK.
 */
public class VerifyChangeEmailActivity extends VerifyCodeActivity {
    private static final String TAG = VerifyChangeEmailActivity.class.getSimpleName();

    // Request tag
    private static final String TAG_VERIFY_CHANGE_EMAIL = "verify_change_email";

    // Params
    private static final String TAG_PIN = "pin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewHolder.headerText.setText(getString(R.string.verify_change_email_verification_code));
        viewHolder.subText.setText(getString(R.string.verify_change_email_verification_code_subtext));
        viewHolder.validateButton.setText(getString(R.string.verify_change_email_validate));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_verify_email;
    }

    @Override
    protected int getNotCompleteMessageId() {
        return R.string.verify_change_email_not_complete;
    }

    @Override
    protected void verifyOnline(final String pin) {
        // The dialog and disabled input keep a second pin from being sent while this one is in
        // flight.
        pDialog.setMessage(getString(R.string.verify_change_email_check));
        showDialog();
        setInputEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_CHANGE_EMAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_CHANGE_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                        hideDialog();
                        // Input is enabled again before the body is read, so a malformed answer
                        // still leaves the user able to retry.
                        setInputEnabled(true);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // message is optional; when it is null or absent, no toast is shown on
                            // either success or failure.
                            String message = jsonObject.isNull(ConstantsTag.TAG_MESSAGE) ? null
                                    : jsonObject.getString(ConstantsTag.TAG_MESSAGE);

                            // Only a success sets RESULT_OK and finishes; a failure keeps the
                            // activity open for another code.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (message != null) {
                                    Toast.makeText(VerifyChangeEmailActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_CHANGE_EMAIL, ConstantsTag.TAG_LOG_ERROR, message));
                                if (message != null) {
                                    Toast.makeText(VerifyChangeEmailActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed answer is only logged, and the user sees no message.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_CHANGE_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                setInputEnabled(true);

                // A network or HTTP error body is only logged; the dialog and input are already
                // reset above.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String json = new String(response.data);
                    Log.i(TAG, json);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The bearer token is sent because the change belongs to the signed-in user's
                // account.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The pin comes from the final parameter of verifyOnline and is the only form
                // field sent.
                params.put(TAG_PIN, pin);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_CHANGE_EMAIL);
    }
}
