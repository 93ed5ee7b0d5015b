package com.renberel.kiospasjambi.act.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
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
public class VerifyEmailActivity extends CustomActivity {
    private static final String TAG = VerifyEmailActivity.class.getSimpleName();

    // Request tags
    private static final String TAG_VERIFY_EMAIL = "verify_email";
    private static final String TAG_REQUEST_CODE = "request_code";

    // Params
    private static final String TAG_PIN = "pin";

    private PrefManager prefManager;
    private ProgressDialog pDialog;
    private StringRequest strReq;
    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        viewHolder = new ViewHolder(findViewById(android.R.id.content));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, viewHolder.toolbarTitle);
        }
        viewHolder.toolbarTitle.setText(getString(R.string.verify_toolbar_title));

        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void init() {
        viewHolder.headerText.setText(getString(R.string.verify_email_verification_code));
        viewHolder.subText.setText(getString(R.string.verify_email_verification_code_subtext));
        viewHolder.validateButton.setText(getString(R.string.verify_email_validate));

        CustomColor.changeBackgroundColorCustomCircle(this, viewHolder.validateButton, 10);
        CustomColor.changeTextColor(this, viewHolder.requestButton);

        for (int i = 0; i < viewHolder.inputs.length; i++) {
            final int position = i;
            viewHolder.inputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 0) return;

                    if (position < viewHolder.inputs.length - 1) {
                        viewHolder.inputs[position + 1].requestFocus();
                    } else if (isComplete()) {
                        verifyEmail();
                    }
                }
            });
        }
        viewHolder.inputs[0].requestFocus();

        viewHolder.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isComplete()) {
                    verifyEmail();
                } else {
                    Toast.makeText(VerifyEmailActivity.this, getString(R.string.verify_email_not_complete), Toast.LENGTH_SHORT).show();
                }
            }
        });

        viewHolder.requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestCode();
            }
        });
    }

    private boolean isComplete() {
        for (EditText input : viewHolder.inputs) {
            if (input.getText().length() == 0) return false;
        }
        return true;
    }

    private String getPin() {
        StringBuilder pin = new StringBuilder();
        for (EditText input : viewHolder.inputs) {
            pin.append(input.getText().toString());
        }
        return pin.toString();
    }

    private void setInputEnabled(boolean enabled) {
        viewHolder.validateButton.setEnabled(enabled);
        for (EditText input : viewHolder.inputs) {
            input.setEnabled(enabled);
        }
    }

    private void verifyEmail() {
        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            verifyEmailOnline(getPin());
        }
    }

    private void verifyEmailOnline(final String pin) {
        pDialog.setMessage(getString(R.string.verify_email_check));
        showDialog();
        setInputEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VERIFY_EMAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                        hideDialog();
                        setInputEnabled(true);

                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                if (!jObj.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    Toast.makeText(VerifyEmailActivity.this, jObj.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                                }
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(VerifyEmailActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            return;
        }

        viewHolder.requestButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_VERIFY_EMAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST_CODE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        viewHolder.requestButton.setEnabled(true);

                        try {
                            JSONObject jObj = new JSONObject(response);

                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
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
                viewHolder.requestButton.setEnabled(true);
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
        // Cancel the pending request, if any
        if (strReq != null) {
            strReq.cancel();
        }
        hideDialog();

        super.onStop();
    }

    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    public static class ViewHolder {
        public final TextView toolbarTitle;
        public final TextView headerText;
        public final TextView subText;
        public final EditText[] inputs;
        public final Button validateButton;
        public final Button requestButton;

        public ViewHolder(View view) {
            toolbarTitle = view.findViewById(R.id.toolbar_title);
            headerText = view.findViewById(R.id.verify_header);
            subText = view.findViewById(R.id.verify_subtext);
            inputs = new EditText[]{
                    view.findViewById(R.id.verify_input_1),
                    view.findViewById(R.id.verify_input_2),
                    view.findViewById(R.id.verify_input_3),
                    view.findViewById(R.id.verify_input_4),
                    view.findViewById(R.id.verify_input_5),
                    view.findViewById(R.id.verify_input_6)
            };
            validateButton = view.findViewById(R.id.validate_button);
            requestButton = view.findViewById(R.id.request_button);
        }
    }
}
