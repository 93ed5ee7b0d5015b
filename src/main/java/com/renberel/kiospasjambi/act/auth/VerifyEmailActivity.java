/*
 * Fills the shared code screen with the email texts, adds a request button, and supplies the
 * email-specific sending through verifyOnline and a separate requestCode. Both post to
 * URL_VERIFY_EMAIL with the user's token and language and differ only in the pin parameter. Both
 * keep their request in the inherited strReq, so the one started last is the one onStop cancels.
 * verifyOnline locks the inputs and shows the dialog until a reply or an error arrives, while
 * requestCode locks only its own button.
 */
package com.renberel.kiospasjambi.act.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the user's email with the code that was mailed to it. It is opened for a result
 * (ConstantRequests.REQUEST_ACCOUNT_VERIFY_EMAIL) right after URL_VERIFY_EMAIL answered that the
 * email is verified by code (verified_email_type 1). The six digits are sent to the same
 * URL_VERIFY_EMAIL with a "pin"; a correct code ends this activity with RESULT_OK so the profile
 * reloads. The request button mails a new code.
 */
public class VerifyEmailActivity extends VerifyCodeActivity {
    private static final String TAG = VerifyEmailActivity.class.getSimpleName();

    // Request tags
    private static final String TAG_VERIFY_EMAIL = "verify_email";
    /**
     * Like TAG_VERIFY_EMAIL, this serves both as the log prefix and as the tag the request is
     * queued under.
     */
    private static final String TAG_REQUEST_CODE = "request_code";

    // Params
    private static final String TAG_PIN = "pin";

    private Button requestButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate has already set the layout and built viewHolder, so the texts can be set
        // on it here.
        super.onCreate(savedInstanceState);

        viewHolder.headerText.setText(getString(R.string.verify_email_verification_code));
        viewHolder.subText.setText(getString(R.string.verify_email_verification_code_subtext));
        viewHolder.validateButton.setText(getString(R.string.verify_email_validate));

        // The request button is not part of ViewHolder, so it is looked up here; the layout from
        // getLayoutId must contain it.
        requestButton = findViewById(R.id.request_button);
        CustomColor.changeTextColor(this, requestButton);

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCode();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_verify_email;
    }

    @Override
    protected int getNotCompleteMessageId() {
        return R.string.verify_email_not_complete;
    }

    @Override
    protected void verifyOnline(final String pin) {
        pDialog.setMessage(getString(R.string.verify_email_check));
        showDialog();
        // The inputs stay disabled until the reply or an error arrives, so neither typing in the
        // last box nor the validate button can send the code again in the meantime.
        setInputEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VERIFY_EMAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                        // The dialog and inputs are released before parsing, so a reply that fails
                        // to parse still leaves the screen usable.
                        hideDialog();
                        setInputEnabled(true);

                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                // The success message is optional; a null or missing message skips
                                // only the toast.
                                if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    Toast.makeText(VerifyEmailActivity.this, jObj.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                                }
                                // RESULT_OK tells the calling screen that the code was accepted,
                                // and finish closes this one.
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                // On a rejected code the boxes are left as typed and enabled, so
                                // the user can correct them and press validate again.
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(VerifyEmailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged; the user sees no message.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error is only logged, after the dialog and inputs are
                // released.
                hideDialog();
                setInputEnabled(true);
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // The pin is captured as a final parameter because Volley calls getParams later,
                // when it builds the request body.
                params.put(TAG_PIN, pin);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_EMAIL);
    }

    /**
     * Mails a new code: the same request the profile sends, without a pin.
     */
    private void requestCode() {
        // Only the connection is checked here, not the login; the token sent is whatever
        // prefManager holds.
        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Locked until the reply or an error, so repeated taps cannot start more requests in the
        // meantime.
        requestButton.setEnabled(false);

        // strReq now holds this request, so onStop cancels this one and not a verify request
        // started earlier.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VERIFY_EMAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST_CODE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        requestButton.setEnabled(true);

                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                // getString throws when the message is missing, which leads to the
                                // JSONException branch, where it is only logged.
                                Toast.makeText(VerifyEmailActivity.this, jObj.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_SHORT).show();
                            } else {
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_CODE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(VerifyEmailActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_CODE, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the button is released; no message is shown for a failed request.
                requestButton.setEnabled(true);
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_CODE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REQUEST_CODE);
    }

    @Override
    public void onStop() {
        // A cancelled request never reaches its listeners, so the button is re-enabled here when
        // no reply was delivered. super.onStop then cancels the request, re-enables the inputs and
        // hides the dialog.
        if (strReq != null && !strReq.hasHadResponseDelivered()) {
            requestButton.setEnabled(true);
        }
        super.onStop();
    }
}
