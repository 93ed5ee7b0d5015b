/*
 * Runs a password reset as one activity that swaps its whole layout for each step. The only state
 * carried between steps is the integer step, the email and the token. Each step's init method
 * binds its views and listeners, checks the input locally, and passes a parameter map to send.
 * send posts the map and calls the step's OnSuccess only when the JSON answer has success true.
 * Each success callback stores what the next step needs before calling showStep, so the code step
 * relies on email and the password step on both email and token.
 */
package com.renberel.kiospasjambi.act.auth;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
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
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password reset in the app (the log-in fragments open it when the app's password reset type is
 * 1, or has no reset page). Three steps on this one screen:
 * 1. the user's email (activity_forgot): the backend mails a code (URL_AUTH + "forgot");
 * 2. the six-digit code (activity_verify_reset): checked by URL_AUTH + "forgot_verify", which
 *    answers with a reset token;
 * 3. the new password twice (activity_reset): sent with the email and the token to
 *    URL_AUTH + "reset"; then this activity ends and the user logs in with the new password.
 * The email and the token are kept across a recreation under EXTRA_SELECTED_EMAIL and
 * EXTRA_SELECTED_TOKEN.
 */
public class ForgotActivity extends CustomActivity {
    /**
     * Log tag for the request and error lines written by send.
     */
    private static final String TAG = ForgotActivity.class.getSimpleName();

    // Request tags
    private static final String TAG_FORGOT = "forgot";
    private static final String TAG_FORGOT_VERIFY = "forgot_verify";
    private static final String TAG_RESET = "reset";

    // Paths under ConstantsUrl.URL_AUTH
    private static final String PATH_FORGOT = "forgot";
    /**
     * These paths match the request tags in text but build the URL, while the tags only label log
     * lines and the queued request.
     */
    private static final String PATH_FORGOT_VERIFY = "forgot_verify";
    private static final String PATH_RESET = "reset";

    // Params and Json keys
    private static final String TAG_EMAIL = "email";
    private static final String TAG_PIN = "pin";
    private static final String TAG_TOKEN = "token";
    private static final String TAG_PASSWORD = "password";
    private static final String TAG_REPEAT_PASSWORD = "repeat_password";

    /**
     * Bundle key for the current step, saved beside the email and token keys.
     */
    private static final String STATE_STEP = "step";

    // Steps
    private static final int STEP_EMAIL = 0;
    private static final int STEP_CODE = 1;
    private static final int STEP_PASSWORD = 2;

    private PrefManager prefManager;
    private ProgressDialog pDialog;
    /**
     * Holds only the most recently built request, since each send call overwrites it; onDestroy
     * cancels that one.
     */
    private StringRequest strReq;

    /**
     * Current screen, set by showStep; requestCode reads it to decide whether a successful code
     * request should advance.
     */
    private int step;
    /**
     * Set only when a code request succeeds; read by the code screen, the resend button,
     * verification and the reset request.
     */
    private String email;
    /**
     * Taken from the verification answer's data object and sent back with the new password.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        // The user cannot dismiss the dialog while a request runs; only hideDialog closes it.
        pDialog.setCancelable(false);

        if (savedInstanceState != null) {
            email = savedInstanceState.getString(ConstantsExtras.EXTRA_SELECTED_EMAIL);
            token = savedInstanceState.getString(ConstantsExtras.EXTRA_SELECTED_TOKEN);
            // Falls back to the email step when the bundle has no saved step.
            step = savedInstanceState.getInt(STATE_STEP, STEP_EMAIL);
        } else {
            step = STEP_EMAIL;
        }

        // Builds the screen for both a fresh start and a restored one.
        showStep(step);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // On the email step both values may still be null, and they are restored as null.
        outState.putString(ConstantsExtras.EXTRA_SELECTED_EMAIL, email);
        outState.putString(ConstantsExtras.EXTRA_SELECTED_TOKEN, token);
        outState.putInt(STATE_STEP, step);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the toolbar's up arrow through onBackPressed, so it acts like the system back
            // key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showStep(int step) {
        // Stored before the layout is built, so requestCode's step check matches the screen now
        // shown.
        this.step = step;

        if (step == STEP_CODE) {
            // setContentView replaces every view, so each branch binds the toolbar and then the
            // step's listeners again.
            setContentView(R.layout.activity_verify_reset);
            setToolbar();
            initCode();
        } else if (step == STEP_PASSWORD) {
            setContentView(R.layout.activity_reset);
            setToolbar();
            initPassword();
        } else {
            // Any other value, STEP_EMAIL included, opens the email screen.
            setContentView(R.layout.activity_forgot);
            setToolbar();
            initEmail();
        }
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the activity title so only the custom toolbar_title text is shown.
            setTitle(null);

            CustomColor.changeBackgroundColor(this, toolbar);
            CustomColor.changeTextColorFont(this, toolbarTitle);
        }
        // Runs even when there is no action bar, though the colors are then left unchanged.
        toolbarTitle.setText(getString(R.string.reset_title));
    }

    //region step 1: email
    private void initEmail() {
        final EditText emailText = findViewById(R.id.forgot_email);
        final Button sendButton = findViewById(R.id.send_email);

        ((TextView) findViewById(R.id.verify_header)).setText(getString(R.string.reset_header));
        // Prefills the field only when an email is already held.
        if (email != null) {
            emailText.setText(email);
        }

        CustomColor.changeBackgroundColorCustomCircle(this, sendButton, 10);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed so surrounding spaces neither fail the checks nor reach the backend.
                String value = emailText.getText().toString().trim();

                // Checks run in order: empty, email format, then connectivity; the first failure
                // shows a toast and nothing is sent.
                if (value.isEmpty()) {
                    Toast.makeText(ForgotActivity.this, R.string.reset_empty, Toast.LENGTH_SHORT).show();
                } else if (!FunctionsGlobal.isValidEmail(value)) {
                    Toast.makeText(ForgotActivity.this, R.string.register_error_email, Toast.LENGTH_SHORT).show();
                } else if (!FunctionsGlobal.isOnline(ForgotActivity.this)) {
                    Toast.makeText(ForgotActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                } else {
                    requestCode(value, sendButton);
                }
            }
        });
    }

    /**
     * Asks the backend to mail a code to the email; used by step 1 and by the code step's
     * request button.
     */
    private void requestCode(final String emailValue, final Button button) {
        // Disabled against double taps; the success callback or send's failure paths enable it
        // again.
        button.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put(TAG_EMAIL, emailValue);

        send(PATH_FORGOT, TAG_FORGOT, params, new OnSuccess() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                button.setEnabled(true);
                // The email is recorded only after success, so a refused address is never carried
                // to the code step.
                email = emailValue;

                if (!response.isNull(ConstantsTag.TAG_MESSAGE)) {
                    Toast.makeText(ForgotActivity.this, response.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                }

                // A resend from the code screen shows the backend message but stays on that
                // screen.
                if (step == STEP_EMAIL) {
                    showStep(STEP_CODE);
                }
            }
        }, button);
    }
    //endregion

    //region step 2: code
    private void initCode() {
        // The six boxes are read in this order to build the code.
        final EditText[] inputs = new EditText[]{
                findViewById(R.id.verify_input_1),
                findViewById(R.id.verify_input_2),
                findViewById(R.id.verify_input_3),
                findViewById(R.id.verify_input_4),
                findViewById(R.id.verify_input_5),
                findViewById(R.id.verify_input_6)
        };
        final Button validateButton = findViewById(R.id.validate_button);
        final Button requestButton = findViewById(R.id.request_button);

        ((TextView) findViewById(R.id.verify_header)).setText(getString(R.string.verify_reset_verification_code));
        ((TextView) findViewById(R.id.verify_subtext)).setText(getString(R.string.verify_reset_verification_code_subtext));
        ((TextView) findViewById(R.id.text_email_value)).setText(email);
        validateButton.setText(getString(R.string.verify_reset_validate));

        CustomColor.changeBackgroundColorCustomCircle(this, validateButton, 10);
        CustomColor.changeTextColor(this, requestButton);

        for (int i = 0; i < inputs.length; i++) {
            final int position = i;
            inputs[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Typing into box 3 (position 2) moves focus to box 4. Box 6 has no next box,
                    // so focus stays. Clearing a box does not move focus back.
                    if (editable.length() > 0 && position < inputs.length - 1) {
                        inputs[position + 1].requestFocus();
                    }
                }
            });
        }
        inputs[0].requestFocus();

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Box texts are joined in order; boxes holding 4, 0, 1, 9, 2 and 7 give "401927".
                // Any empty box stops with a toast before anything is sent.
                StringBuilder pin = new StringBuilder();
                for (EditText input : inputs) {
                    if (input.getText().length() == 0) {
                        Toast.makeText(ForgotActivity.this, getString(R.string.verify_reset_not_complete), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    pin.append(input.getText().toString());
                }

                if (FunctionsGlobal.isOnline(ForgotActivity.this)) {
                    verifyCode(pin.toString(), validateButton);
                } else {
                    Toast.makeText(ForgotActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (FunctionsGlobal.isOnline(ForgotActivity.this)) {
                    // A resend uses the stored email, not any field on this screen.
                    requestCode(email, requestButton);
                } else {
                    Toast.makeText(ForgotActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void verifyCode(String pin, final Button button) {
        button.setEnabled(false);
        pDialog.setMessage(getString(R.string.verify_reset_check));
        // send hides the dialog when either an answer or a network error arrives.
        showDialog();

        Map<String, String> params = new HashMap<>();
        params.put(TAG_EMAIL, email);
        params.put(TAG_PIN, pin);

        send(PATH_FORGOT_VERIFY, TAG_FORGOT_VERIFY, params, new OnSuccess() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                button.setEnabled(true);

                // If data or token is missing, these calls throw JSONException. send catches it
                // and logs it, and the user stays on the code screen.
                JSONObject data = response.getJSONObject(ConstantsTag.TAG_DATA);
                token = data.getString(TAG_TOKEN);

                showStep(STEP_PASSWORD);
            }
        }, button);
    }
    //endregion

    //region step 3: new password
    private void initPassword() {
        final EditText passwordText = findViewById(R.id.password);
        final TextInputLayout passwordLayout = findViewById(R.id.password_layout);
        final EditText repeatPasswordText = findViewById(R.id.repeat_password);
        final TextInputLayout repeatPasswordLayout = findViewById(R.id.repeat_password_layout);
        final Button resetButton = findViewById(R.id.reset);

        ((TextView) findViewById(R.id.verify_header)).setText(getString(R.string.reset_header));

        passwordText.setTypeface(Typeface.DEFAULT);
        passwordText.setTransformationMethod(new PasswordTransformationMethod());
        repeatPasswordText.setTypeface(Typeface.DEFAULT);
        repeatPasswordText.setTransformationMethod(new PasswordTransformationMethod());

        CustomColor.changeBackgroundColorCustomCircle(this, resetButton, 10);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears earlier errors so only the current failure is shown.
                passwordLayout.setErrorEnabled(false);
                repeatPasswordLayout.setErrorEnabled(false);

                // Not trimmed, unlike the email, so spaces count toward length and toward the
                // match.
                String password = passwordText.getText().toString();
                String repeatPassword = repeatPasswordText.getText().toString();
                int minLength = getResources().getInteger(R.integer.account_setting_password_form_new_password_min_length);

                // Only the first failing check reports. For a password one character shorter than
                // the minimum, the length error shows and the match is never checked.
                if (password.isEmpty()) {
                    passwordLayout.setError(String.format(getString(R.string.form_error_empty), getString(R.string.reset_password)));
                } else if (password.length() < minLength) {
                    // Fills the message with the field label and the minimum length, formatting
                    // the number in the device locale.
                    passwordLayout.setError(String.format(Locale.getDefault(), getString(R.string.form_error_min_length),
                            getString(R.string.reset_password), minLength));
                } else if (!password.equals(repeatPassword)) {
                    // The mismatch error is shown on the repeat field, not the first one.
                    repeatPasswordLayout.setError(getString(R.string.account_setting_password_form_not_match));
                } else if (!FunctionsGlobal.isOnline(ForgotActivity.this)) {
                    Toast.makeText(ForgotActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                } else {
                    resetPassword(password, repeatPassword, resetButton);
                }
            }
        });
    }

    private void resetPassword(String password, String repeatPassword, final Button button) {
        // Not enabled again on success, because the activity then finishes.
        button.setEnabled(false);
        pDialog.setMessage(getString(R.string.reset_title));
        showDialog();

        Map<String, String> params = new HashMap<>();
        params.put(TAG_EMAIL, email);
        params.put(TAG_TOKEN, token);
        params.put(TAG_PASSWORD, password);
        params.put(TAG_REPEAT_PASSWORD, repeatPassword);

        send(PATH_RESET, TAG_RESET, params, new OnSuccess() {
            @Override
            public void onSuccess(JSONObject response) throws JSONException {
                // The toast is shown before finish and can stay visible after this screen closes.
                if (!response.isNull(ConstantsTag.TAG_MESSAGE)) {
                    Toast.makeText(ForgotActivity.this, response.getString(ConstantsTag.TAG_MESSAGE), Toast.LENGTH_LONG).show();
                }

                finish();
            }
        }, button);
    }
    //endregion

    private interface OnSuccess {
        /**
         * May throw JSONException, which send catches like a malformed answer.
         */
        void onSuccess(JSONObject response) throws JSONException;
    }

    /**
     * Posts one step to ConstantsUrl.URL_AUTH + path. The backend answers
     * {"success": bool, "message": string, "data": {...}}; a refusal shows its message and enables
     * the step's button again.
     */
    private void send(String path, final String requestTag, final Map<String, String> params,
                      final OnSuccess onSuccess, final Button button) {
        // Adds the app uid into the caller's own map, which getParams later returns as the POST
        // body.
        params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

        // Volley sends the map from getParams as a form-encoded POST body.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_AUTH + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_RESPONSE, response));
                        // Hidden first, so the dialog closes whichever branch follows.
                        hideDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A missing success key throws, so the catch below handles the answer.
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                onSuccess.onSuccess(jsonObject);
                            } else {
                                button.setEnabled(true);

                                // A refusal without a message throws here; the catch then enables
                                // the button, but no toast is shown.
                                String errorMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(ForgotActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Handles both a malformed answer and a JSONException from the step
                            // callback; the user gets no toast, only a log line.
                            button.setEnabled(true);
                            Log.e(TAG, String.format("[%s][%s] %s", requestTag, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network and HTTP failures; getVolleyError reports them under the request
                // tag.
                hideDialog();
                button.setEnabled(true);
                FunctionsGlobal.getVolleyError(ForgotActivity.this, error, requestTag);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // Sends the language stored in preferences as the standard Accept-Language header.
                headers.put("Accept-Language", prefManager.getLanguage());

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Returns the same map send filled, app uid included.
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, requestTag);
    }

    @Override
    public void onStop() {
        // Dismisses the dialog when the screen leaves view; a later response calls hideDialog
        // again, which does nothing on a hidden dialog.
        hideDialog();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancel the pending request, if any
        if (strReq != null) {
            // Volley delivers no callbacks for a cancelled request, so none of them touches this
            // destroyed screen.
            strReq.cancel();
        }

        super.onDestroy();
    }

    private void showDialog() {
        // Guarded so repeated calls do not show the dialog twice.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // Guarded because send hides the dialog on every answer, including requests that never
        // showed it.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}
