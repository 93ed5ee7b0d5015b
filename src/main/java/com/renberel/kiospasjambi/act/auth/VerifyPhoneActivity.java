/*
 * Runs a phone-number verification screen that talks to a backend through Volley. On creation it
 * fetches the user's number and verification type, then lets the user ask for a code and submit
 * it. Two flows exist: a five-box code entry, and a missed-call flow used when the type equals
 * LAYOUT_NEW. setVerifyLayout picks the flow and records it in verify_layout, and the request
 * methods send only once that record matches the current type. Every call shares strReq, the
 * bearer-token headers and the countdown state, which onPause, onResume and onStop carry across
 * lifecycle changes.
 */
package com.renberel.kiospasjambi.act.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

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
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finishes with RESULT_OK only after the server accepts a code through either flow; every other
 * outcome leaves the screen open.
 */
public class VerifyPhoneActivity extends CustomActivity {
    private static final String TAG = VerifyPhoneActivity.class.getSimpleName();
    /**
     * Keys read from response JSON, plus the tags under which each request joins the shared queue:
     * validate, request, verify and missed-call verify.
     */
    private static final String
            TAG_VALIDATE_NUMBER = "validate_number",
            TAG_REQUEST_PIN = "request_pin",
            TAG_VERIFY_PHONE = "verify_phone",
            TAG_VERIFY_PHONE_MISSCALL = "verify_phone_misscall",
            TAG_PHONE = "phone",
            TAG_MISSCALL_NUMBER = "misscall_number",
            TAG_PIN="pin",
            TAG_COUNT="count",
            TAG_WAIT_TIME="wait_time",
            TAG_RETRY="retry",
            TAG_VALID="valid",
            TAG_VERIFIED_TYPE="verified_type",
            TAG_VERIFICATION_MESSAGE = "verification_message";
    /**
     * countDownInterval is the tick period in milliseconds, so the countdown updates once a
     * second; LAYOUT_NEW is the verified_type value that selects the missed-call layout.
     */
    private static final int
        countDownInterval = 1000,
        LAYOUT_NEW =1;

    private Button validateButton, // Resource for validate button
            requestButton;  // Resource for request button
    /**
     * Five code boxes whose texts are joined in order to form the pin sent by verifyPhone.
     */
    private EditText input1, input2, input3, input4, input5;
    /**
     * Non-cancelable progress dialog shown during code checks, so the user cannot dismiss it while
     * a verify request is pending.
     */
    private ProgressDialog pDialog;
    private TextView headerTextView, // Resource for header
            subTextView;    // Resource for subtext
    /**
     * verified_type comes from the server and chooses the flow. verify_layout records the type the
     * layout was last built for and starts at -1, so no type matches at first. duration holds the
     * seconds left on the countdown.
     */
    private int verified_type,
            duration,
            verify_layout;
    /**
     * Number from the validate response; it stays null when the key is missing and is then
     * formatted into the header text as such.
     */
    private String phone;
    private PrefManager prefManager;
    /**
     * Most recently built request; each new request replaces it, so onStop can cancel only the
     * latest one.
     */
    private StringRequest strReq;
    private CountDownTimer counterTimer; // Resource for counter timer resource
    private CountDownTimer pausedTimer; // Counter timer stopped while the screen was paused
    /**
     * Holds the missed-call panel views, built once in onCreate from the content view.
     */
    private ViewHolder viewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        View view = findViewById(android.R.id.content);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        ((TextView) findViewById(R.id.toolbar_title))
                .setText(getString(R.string.verify_toolbar_title));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow and toolbar colours are applied only when the support action bar exists;
        // the title is cleared because the toolbar shows its own title view.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(null);

            CustomColor.changeBackgroundColor(VerifyPhoneActivity.this, toolbar);
            CustomColor.changeTextColorFont(VerifyPhoneActivity.this, toolbar.findViewById(R.id.toolbar_title));
        }
        // Supplies login state, the bearer token and the language used in every request header.
        prefManager = new PrefManager(getApplicationContext());
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Must come after prefManager and pDialog are created, because initOTP immediately fires
        // validateNumber, whose headers read prefManager.
        initOTP();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The toolbar up arrow behaves like the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the views, wires the input listeners and buttons, hides the code boxes, then starts
     * the number check. verify_layout -1 and duration 0 mean that no layout has been built and no
     * countdown is running.
     */
    private void initOTP() {
        verify_layout =-1;
        duration = 0;
        input1 = findViewById(R.id.verify_input_1);
        input2 = findViewById(R.id.verify_input_2);
        input3 = findViewById(R.id.verify_input_3);
        input4 = findViewById(R.id.verify_input_4);
        input5 = findViewById(R.id.verify_input_5);
        validateButton = findViewById(R.id.validate_button);
        requestButton = findViewById(R.id.request_button);

        headerTextView = findViewById(R.id.verify_header);
        subTextView = findViewById(R.id.verify_subtext);

        // Both missed-call buttons get a rounded coloured background, with 10 passed as the
        // rounding argument.
        CustomColor.changeBackgroundColorCustomCircle(VerifyPhoneActivity.this,
                findViewById(R.id.verify_button_accept),10);

        CustomColor.changeBackgroundColorCustomCircle(VerifyPhoneActivity.this,
                findViewById(R.id.verify_btn_verification),10);

        CustomColor.changeTextColor(VerifyPhoneActivity.this, validateButton);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The manual validate button needs all five boxes filled; otherwise a toast asks
                // for the full code and no request is sent.
                if (input5.length() > 0 &&
                        input1.getText().length() > 0 &&
                        input2.getText().length() > 0 &&
                        input3.getText().length() > 0 &&
                        input4.getText().length() > 0) {
                    verifyPhone(validateButton,
                            input1,
                            input2,
                            input3,
                            input4,
                            input5);

                } else {
                    Toast.makeText(VerifyPhoneActivity.this, getString(R.string.verify_phone_not_complete), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Focus starts in the first box so that typing flows through the auto-advance chain below.
        input1.requestFocus();

        // Each of the first four watchers moves focus to the next box as soon as its own box holds
        // any text, so typing five digits walks from input1 to input5.
        input1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    input2.requestFocus();
                }
            }
        });
        input2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    input3.requestFocus();
                }
            }
        });
        input3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    input4.requestFocus();
                }
            }
        });
        input4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    input5.requestFocus();
                }
            }
        });
        // The last box submits automatically once all five boxes have text. Clearing this box also
        // fires the watcher and shows the incomplete-code toast.
        input5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0 &&
                        input1.getText().length() > 0 &&
                        input2.getText().length() > 0 &&
                        input3.getText().length() > 0 &&
                        input4.getText().length() > 0) {
                    verifyPhone(validateButton,
                            input1,
                            input2,
                            input3,
                            input4,
                            input5);
                } else {
                    Toast.makeText(VerifyPhoneActivity.this, getString(R.string.verify_phone_not_complete), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Just hide it in the first time
        input1.setVisibility(View.INVISIBLE);
        // The boxes stay hidden until a code-request response arrives and makes them visible.
        input2.setVisibility(View.INVISIBLE);
        input3.setVisibility(View.INVISIBLE);
        input4.setVisibility(View.INVISIBLE);
        input5.setVisibility(View.INVISIBLE);

        // The request button always goes through requestPin, which may rebuild the layout instead
        // of sending anything.
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestPin();
            }
        });

        // The number check runs last, so its response can rely on every view and listener above
        // already being set.
        validateNumber();
    }

    /**
     * Sends a code request only when the shown layout matches verified_type. On a mismatch the
     * call just rebuilds the layout, and a second tap is needed to send. For example, with
     * verify_layout -1 and verified_type 0, the first tap sets verify_layout to 0 and shows the
     * five-box panel. Once they match, it needs a connection and a logged-in user, then asks for
     * confirmation before calling requestPinOnline.
     */
    private void requestPin() {
        if(verify_layout != verified_type)
        {
            setVerifyLayout();
        }
        else if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.verify_phone_confirmation_title))
                        .setMessage(getString(R.string.verify_phone_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPinOnline();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                // Dialog styling comes from the shared on-show listener.
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(this, alertDialog));
                alertDialog.show();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the same layout check, connectivity and login gate and confirmation as requestPin, and
     * is called from the missed-call accept button. Its confirmation also ends in
     * requestPinOnline, which posts verified_type so the server can tell the flows apart.
     */
    private void requestPinMissCall() {
        if(verify_layout != verified_type)
        {
            setVerifyLayout();
        }
        else if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.verify_phone_confirmation_title))
                        .setMessage(getString(R.string.verify_phone_confirmation_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPinOnline();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(this, alertDialog));
                alertDialog.show();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts verified_type to the code-request endpoint. The buttons are disabled while the call is
     * in flight. They are re-enabled on a network error, an unsuccessful response or a JSON
     * failure. On success they stay disabled until the countdown finishes, or the request button
     * is hidden when no retry is allowed.
     */
    private void requestPinOnline() {
        requestButton.setEnabled(false);
        // The literal 1 here is the same value as LAYOUT_NEW, so the reset button is disabled only
        // in the missed-call flow.
        if(verified_type == 1)
            viewHolder.btnMisscallReset.setEnabled(false);
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_APP_SMS_REQUEST_CODE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Make the input is visible again
                        validateButton.setVisibility(View.VISIBLE);
                        subTextView.setVisibility(View.VISIBLE);
                        input1.setVisibility(View.VISIBLE);
                        input2.setVisibility(View.VISIBLE);
                        input3.setVisibility(View.VISIBLE);
                        input4.setVisibility(View.VISIBLE);
                        input5.setVisibility(View.VISIBLE);
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PIN, ConstantsTag.TAG_LOG_RESPONSE, response));
                        // Any response, even a failed one, has already revealed the code boxes
                        // above. A successful body is read with success as a boolean and the
                        // message key as an object.
                        try {
                            JSONObject responseJson = new JSONObject(response);
                            if (responseJson.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                // When the message object is absent or null, nothing else on
                                // screen changes and the buttons stay disabled.
                                if (!responseJson.isNull(ConstantsTag.TAG_MESSAGE)) {
                                    JSONObject jsonData = responseJson.getJSONObject(ConstantsTag.TAG_MESSAGE);
                                    // retry counts as false when the key is absent or null, which
                                    // leads to the no-retry branch that hides the request button.
                                    boolean retry =(!jsonData.isNull(TAG_RETRY)) && jsonData.getBoolean(TAG_RETRY);

                                    // wait_time defaults to 60 seconds when the server omits it;
                                    // it sets both the countdown length and the seconds shown on
                                    // the buttons.
                                    int wait_time=60;
                                    if(!jsonData.isNull(TAG_WAIT_TIME))
                                        wait_time = jsonData.getInt(TAG_WAIT_TIME);
                                    if(!jsonData.isNull(TAG_VERIFICATION_MESSAGE))
                                        subTextView.setText(jsonData.getString(TAG_VERIFICATION_MESSAGE));
                                    // The missed-call number is shown only in the missed-call
                                    // flow, split after its fourth character: for example,
                                    // 12345678 is displayed as +1234 5678 with a trailing space.
                                    if(!jsonData.isNull(TAG_MISSCALL_NUMBER) && verified_type == LAYOUT_NEW) {
                                        String misscall = jsonData.getString(TAG_MISSCALL_NUMBER);
                                        String country_code = misscall.substring(0,4);
                                        String number_code = misscall.substring(4);
                                        viewHolder.misscallNumber.setText("+" + country_code + " " + number_code+" ");
                                    }
                                    // When retry is allowed, the missed-call flow switches to its
                                    // verification panel and a countdown starts. Any earlier timer
                                    // is cancelled first, so only one countdown updates duration
                                    // and the buttons.
                                    if(retry)
                                    {
                                        if(verified_type == LAYOUT_NEW) {
                                            viewHolder.misscallVerification.setVisibility(View.VISIBLE);
                                            viewHolder.btnMisscallReset.setEnabled(false);
                                            viewHolder.verifyPhone.setVisibility(View.GONE);
                                        }


                                        // Make the button visible again
                                        requestButton.setVisibility(View.VISIBLE);

                                        // Make the button disabled while the timer is ticking
                                        requestButton.setEnabled(false);

                                        // Just to validate the timer was not null
                                        if (counterTimer != null) {
                                            // Cancel the timer
                                            counterTimer.cancel();
                                        }

                                        // duration is reset to the full wait so that onTick and
                                        // onResume start from the new value; the timer itself runs
                                        // for wait_time*1000 milliseconds.
                                        duration=wait_time;
                                        counterTimer =
                                                // Count down the wait time and decrement the seconds each second
                                                new CountDownTimer(wait_time*1000, countDownInterval) {
                                                    @Override
                                                    public void onFinish() {
                                                        // Reaching zero re-enables both request controls and
                                                        // restores their labels; onResume relies on duration
                                                        // being 0 to skip restarting.
                                                        duration = 0;
                                                        // Make sure the text of the button is set to request again
                                                        requestButton.setText(getString(R.string.verify_phone_request));
                                                        // Make the button enabled again, so the user can request the code again
                                                        requestButton.setEnabled(true);

                                                        viewHolder.btnMisscallReset.setEnabled(true);
                                                        viewHolder.btnMisscallReset.setText(getString(R.string.verify_misscall_reset_btn));
                                                        CustomColor.changeTextColor(VerifyPhoneActivity.this,
                                                                viewHolder.btnMisscallReset);
                                                    }

                                                    @Override
                                                    public void onTick(long l) {

                                                        // duration is lowered before it is displayed, so
                                                        // with wait_time 60 the labels read 59, 58 and so
                                                        // on, one step per tick. The reset button is greyed
                                                        // out during the wait.
                                                        duration--;

                                                        requestButton.setText(String.format(
                                                                getString(R.string.verify_phone_request_time),
                                                                duration));

                                                        viewHolder.btnMisscallReset.setText(String.format(
                                                                getString(R.string.verify_misscall_reset_time),
                                                                duration));
                                                        viewHolder.btnMisscallReset.setTextColor(
                                                                ContextCompat.getColor(VerifyPhoneActivity.this,R.color.colorSilver));
                                                    }
                                                };
                                        // Start the timer
                                        counterTimer.start();
                                    }
                                    else
                                    {
                                        // Without retry, the request button disappears for the
                                        // rest of this screen. In the missed-call flow, a long
                                        // toast reports the count and wait_time strings from the
                                        // response, and the verification panel is hidden.
                                        requestButton.setVisibility(View.GONE);
                                        if(verified_type == LAYOUT_NEW) {
                                            Toast.makeText(VerifyPhoneActivity.this,
                                                    String.format(Locale.getDefault(),
                                                            getString(R.string.verify_warning_verification_misscall),
                                                            jsonData.getString(TAG_COUNT),
                                                            jsonData.getString(TAG_WAIT_TIME)),Toast.LENGTH_LONG).show();

                                            viewHolder.misscallVerification.setVisibility(View.GONE);
                                        }
                                    }

                                    // The server may switch the flow here; a changed verified_type
                                    // makes the next requestPin call rebuild the layout instead of
                                    // sending.
                                    if(!jsonData.isNull(TAG_VERIFIED_TYPE))
                                        verified_type = jsonData.getInt(TAG_VERIFIED_TYPE);
                                }
                            } else {
                                // A failed response carries its text under the message key; the
                                // text is logged and shown, and the controls become usable again.
                                String errorMsg = responseJson.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PIN, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                                requestButton.setEnabled(true);
                                if(verified_type == LAYOUT_NEW)
                                    viewHolder.btnMisscallReset.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON only re-enables the controls; the user sees no
                            // message.
                            e.printStackTrace();
                            requestButton.setEnabled(true);
                            if(verified_type == LAYOUT_NEW)
                                viewHolder.btnMisscallReset.setEnabled(true);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP errors log any body the server returned and re-enable
                        // the controls without showing a toast.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = new String(networkResponse.data);
                            // Print Error!
                            Log.i(TAG,jsonError);
                        }

                        requestButton.setEnabled(true);
                        if(verified_type == LAYOUT_NEW)
                            viewHolder.btnMisscallReset.setEnabled(true);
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
                params.put("verified_type", String.valueOf(verified_type));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_REQUEST_PIN);
    }

    /**
     * Checks the missed-call code from the single phoneCode box. It shows the progress dialog,
     * locks the button and box, and posts the box text as pin. Success finishes the screen with
     * RESULT_OK; a failure message or error leaves it open with the controls unlocked.
     */
    private void verifyPhoneMisscall(final Button validateButton,
                             final EditText input) {
        pDialog.setMessage(getResources().getString(R.string.verify_phone_check));
        showDialog();

        // Locking the controls blocks a second submission while the dialog is up; every response
        // path below unlocks them.
        validateButton.setEnabled(false);
        input.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_APP_MISSCALL_VERIFY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE_MISSCALL, ConstantsTag.TAG_LOG_RESPONSE, response));
                        hideDialog();

                        // The controls are unlocked before parsing, so even a malformed body
                        // leaves the screen usable.
                        validateButton.setEnabled(true);
                        input.setEnabled(true);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                String successMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Toast.makeText(VerifyPhoneActivity.this, successMsg, Toast.LENGTH_LONG).show();
                                // RESULT_OK is set before finish so that the calling screen
                                // receives it.
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                String errorMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE_MISSCALL, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // Parse failures are only logged; the user just sees the dialog close
                            // with no toast.
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE_MISSCALL, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String json = new String(response.data);
                            Log.i(TAG,json);
                        }
                        // The dialog is hidden and the controls unlocked whether or not the error
                        // carried a body.
                        hideDialog();
                        validateButton.setEnabled(true);
                        input.setEnabled(true);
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
                params.put("pin", input.getText().toString());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_PHONE_MISSCALL);
    }

    /**
     * Checks the five-box code. The boxes and button are locked and the dialog is shown while the
     * request runs. Success finishes with RESULT_OK; any other outcome restores the controls for
     * another attempt.
     */
    private void verifyPhone(final Button validateButton,
                             final EditText input1,
                             final EditText input2,
                             final EditText input3,
                             final EditText input4,
                             final EditText input5) {
        pDialog.setMessage(getResources().getString(R.string.verify_phone_check));
        showDialog();

        validateButton.setEnabled(false);
        input1.setEnabled(false);
        input2.setEnabled(false);
        input3.setEnabled(false);
        input4.setEnabled(false);
        input5.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_APP_SMS_VERIFY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE, ConstantsTag.TAG_LOG_RESPONSE, response));
                        hideDialog();

                        // Unlocking happens before parsing, so every outcome, including malformed
                        // JSON, gives the boxes back to the user.
                        validateButton.setEnabled(true);
                        input1.setEnabled(true);
                        input2.setEnabled(true);
                        input3.setEnabled(true);
                        input4.setEnabled(true);
                        input5.setEnabled(true);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                String successMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Toast.makeText(VerifyPhoneActivity.this, successMsg, Toast.LENGTH_LONG).show();
                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                String errorMsg = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VERIFY_PHONE, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String json = new String(response.data);
                            Log.i(TAG,json);
                        }
                        hideDialog();
                        validateButton.setEnabled(true);
                        input1.setEnabled(true);
                        input2.setEnabled(true);
                        input3.setEnabled(true);
                        input4.setEnabled(true);
                        input5.setEnabled(true);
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
                // Each box's full text is appended in order, so the pin length is the sum of the
                // five lengths; boxes holding 1, 2, 3, 4 and 5 send 12345.
                params.put("pin", input1.getText().toString() + input2.getText().toString() + input3.getText().toString() + input4.getText().toString() + input5.getText().toString());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VERIFY_PHONE);
    }

    /**
     * Fetches the number and verification type with a GET that carries only headers. A valid
     * number builds the matching layout. An invalid one hides the request button and puts the
     * number in an error header. A failure shows the server message or a connection toast.
     */
    private void validateNumber() {
        // Make the button invisible
        validateButton.setVisibility(View.INVISIBLE);

        strReq = new StringRequest(Request.Method.GET,
                ConstantsUrl.URL_APP_SMS_VALIDATE_NUMBER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VALIDATE_NUMBER, ConstantsTag.TAG_LOG_RESPONSE, response));
                        try {
                            JSONObject responseJson = new JSONObject(response);

                            if (responseJson.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!responseJson.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jsonData = responseJson.getJSONObject(ConstantsTag.TAG_DATA);

                                    // When phone is null, the formatted header prints null in
                                    // place of the number.
                                    phone = (!jsonData.isNull(TAG_PHONE)) ? jsonData.getString(TAG_PHONE) : null;
                                    boolean valid = (!jsonData.isNull(TAG_VALID)) && jsonData.getBoolean(TAG_VALID);
                                    // verified_type is required here: getInt throws when it is
                                    // missing, sending control to the catch, which only logs, so
                                    // no layout is built.
                                    verified_type = jsonData.getInt(TAG_VERIFIED_TYPE);

                                    // Only a valid number builds a layout and sets verify_layout;
                                    // after an invalid one, requestPin would still see a mismatch.
                                    if (valid) {
                                        setVerifyLayout();
                                    } else {
                                        // Make the button invisible
                                        requestButton.setVisibility(View.INVISIBLE);

                                        headerTextView.setText(String.format(Locale.getDefault(), getString(R.string.verify_phone_number_not_valid), phone));
                                    }
                                }
                            } else {
                                String errorMsg = responseJson.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VALIDATE_NUMBER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                                Toast.makeText(VerifyPhoneActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_VALIDATE_NUMBER, ConstantsTag.TAG_LOG_RESPONSE, e.getMessage()));
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String json = new String(response.data);
                            Log.i(TAG,json);
                        }
                        // Any Volley error, including an HTTP error status, is reported to the
                        // user as a connection problem.
                        Toast.makeText(VerifyPhoneActivity.this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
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
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VALIDATE_NUMBER);
    }

    /**
     * Builds the layout for the current verified_type and records it in verify_layout, which is
     * what lets the request methods send afterwards. LAYOUT_NEW shows the missed-call confirmation
     * panel; any other value shows the five-box panel with the request button.
     */
    public void setVerifyLayout() {
        verify_layout = verified_type;
        if(verified_type == LAYOUT_NEW) {
            viewHolder.misscallConfirmation.setVisibility(View.VISIBLE);
            viewHolder.misscallVerification.setVisibility(View.GONE);
            viewHolder.verifyPhone.setVisibility(View.GONE);
            // Hide the button
            requestButton.setVisibility(View.GONE);

            viewHolder.phoneNumber.setText(String.format(Locale.getDefault(),
                    getString(R.string.verify_phone_number_valid_miss_call), phone));

            // The reset and verification button listeners are attached only inside the accept
            // handler and are replaced on each accept tap; before the first accept, this class
            // gives those buttons no handlers.
            viewHolder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPinMissCall();
                    viewHolder.btnMisscallReset.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPin();
                        }
                    });
                    viewHolder.btnVerification.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The missed-call code must be exactly five characters long before it
                            // is sent.
                            if (viewHolder.phoneCode.length() == 5) {
                                verifyPhoneMisscall(viewHolder.btnVerification,
                                        viewHolder.phoneCode);
                            } else {
                                Toast.makeText(VerifyPhoneActivity.this, getString(R.string.verify_phone_not_complete), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
        else {
            viewHolder.misscallConfirmation.setVisibility(View.GONE);
            viewHolder.misscallVerification.setVisibility(View.GONE);
            viewHolder.verifyPhone.setVisibility(View.VISIBLE);
            // Make the button visible
            requestButton.setVisibility(View.VISIBLE);
            // Clearing the subtext removes any verification message left over from an earlier
            // request.
            subTextView.setText(null);
            headerTextView.setText(String.format(Locale.getDefault(), getString(R.string.verify_phone_number_valid), phone));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Just to validate the timer was not null
        if (counterTimer != null) {
            // Cancel the counter
            counterTimer.cancel();
            // Keep it so the countdown can continue on resume
            pausedTimer = counterTimer;
            // Make sure the object is null
            counterTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh timer runs for the remaining duration and forwards each tick and the finish to
        // the old timer's callbacks, so the labels and duration continue counting down. For
        // example, a timer paused at 42 seconds resumes with 42000 milliseconds.
        if (pausedTimer != null && duration > 0) {
            final CountDownTimer paused = pausedTimer;
            counterTimer = new CountDownTimer(duration * 1000L, countDownInterval) {
                @Override
                public void onTick(long l) {
                    paused.onTick(l);
                }

                @Override
                public void onFinish() {
                    paused.onFinish();
                }
            };
            counterTimer.start();
        }
        // The saved timer is dropped whether or not it was restarted, so a later pause keeps only
        // the timer that is running then.
        pausedTimer = null;
    }

    @Override
    public void onStop() {
        // Just to validate the timer was not null
        if (counterTimer != null) {
            // Cancel the counter
            counterTimer.cancel();
        }

        // Cancel the pending request, if any
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * The isShowing guard makes a repeated show call do nothing.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * The isShowing guard makes a repeated hide call do nothing.
     */
    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Groups the layout containers that setVerifyLayout toggles and the missed-call panel views,
     * each looked up once from the root view passed in.
     */
    public static class ViewHolder {
        public final LinearLayout verifyPhone;
        public final LinearLayout misscallConfirmation;
        public final LinearLayout misscallVerification;
        public final Button btnAccept;
        public final TextView warningTitle;
        public final Button btnVerification;
        public final TextView phoneNumber;
        public final TextView verificationMessage;
        public final TextView misscallNumber;
        /**
         * Single box for the missed-call code; its text must be five characters long before it is
         * submitted.
         */
        public final EditText phoneCode;
        /**
         * Typed as TextView although it acts as the reset button, so only TextView methods such as
         * setEnabled, setText and setTextColor are used on it.
         */
        public final TextView btnMisscallReset;

        public ViewHolder(View view) {
            misscallConfirmation = view.findViewById(R.id.layout_misscall_confirmation);
            misscallVerification = view.findViewById(R.id.layout_misscall_verification);
            verifyPhone = view.findViewById(R.id.layout_verify_phone);
            btnAccept = view.findViewById(R.id.verify_button_accept);
            warningTitle = view.findViewById(R.id.verify_warning_title);
            btnVerification = view.findViewById(R.id.verify_btn_verification);
            phoneNumber = view.findViewById(R.id.verify_phone_number);
            verificationMessage = view.findViewById(R.id.verify_verification_message);
            misscallNumber = view.findViewById(R.id.verify_misscall_number);
            phoneCode = view.findViewById(R.id.verify_phone_code);
            btnMisscallReset = view.findViewById(R.id.verify_btn_misscall_reset);
        }
    }
}
