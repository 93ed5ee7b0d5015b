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

import com.android.volley.NetworkResponse;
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
 * Confirms a changed email with the code mailed to the new address. AccountProfileFormFragment
 * opens it after URL_APP_CHANGE_EMAIL answered that the change waits for a code (is_verified 1).
 * The six digits are sent to the same URL_APP_CHANGE_EMAIL with a "pin"; a correct code ends this
 * activity with RESULT_OK.
 */
public class VerifyChangeEmailActivity extends CustomActivity {
    private static final String TAG = VerifyChangeEmailActivity.class.getSimpleName();

    // Request tag
    private static final String TAG_VERIFY_CHANGE_EMAIL = "verify_change_email";

    // Params
    private static final String TAG_PIN = "pin";

    private PrefManager prefManager;
    private ProgressDialog pDialog;
    private StringRequest strReq;
    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_verify_email);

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
        viewHolder.headerText.setText(getString(R.string.verify_change_email_verification_code));
        viewHolder.subText.setText(getString(R.string.verify_change_email_verification_code_subtext));
        viewHolder.validateButton.setText(getString(R.string.verify_change_email_validate));

        CustomColor.changeBackgroundColorCustomCircle(this, viewHolder.validateButton, 10);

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
                        verifyChangeEmail();
                    }
                }
            });
        }
        viewHolder.inputs[0].requestFocus();

        viewHolder.validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isComplete()) {
                    verifyChangeEmail();
                } else {
                    Toast.makeText(VerifyChangeEmailActivity.this, getString(R.string.verify_change_email_not_complete), Toast.LENGTH_SHORT).show();
                }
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

    private void verifyChangeEmail() {
        if (!FunctionsGlobal.isOnline(this)) {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else {
            verifyChangeEmailOnline(getPin());
        }
    }

    private void verifyChangeEmailOnline(final String pin) {
        pDialog.setMessage(getString(R.string.verify_change_email_check));
        showDialog();
        setInputEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_CHANGE_EMAIL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_CHANGE_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, response));
                        hideDialog();
                        setInputEnabled(true);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String message = jsonObject.isNull(ConstantsTag.TAG_MESSAGE) ? null
                                    : jsonObject.getString(ConstantsTag.TAG_MESSAGE);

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
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_CHANGE_EMAIL, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                setInputEnabled(true);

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
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_PIN, pin);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_CHANGE_EMAIL);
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
        }
    }
}
