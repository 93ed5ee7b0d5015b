/*
 * Runs the screen for one voice call: it shows the partner's name and round photo, plays ringing,
 * connecting and connected sounds, and runs a call timer, while a hidden WebView loads a call page
 * that is told through evaluated JavaScript to join a room and switch the mic. The action field
 * holds the call state, and executeAction reads it to build the outgoing, incoming or accepted
 * screen. Server requests to start, stop or answer a call, and broadcasts for the same room code,
 * change that field and then either rebuild the screen or finish. Sound and timer start only once
 * both connectFlag and acceptFlag are set, whichever comes second. Both audio permissions must be
 * granted before init runs, so init runs either from onCreate or from the permission result.
 */
package com.renberel.kiospasjambi.act.rtc;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.FirebaseMessagingService;
import com.renberel.kiospasjambi.helper.JavascriptInterface;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CallActivity extends AppCompatActivity {

    private static final String TAG = "CallActivity";

    /**
     * Log and request-queue tags, one for each of the three server requests.
     */
    private static final String TAG_CALL = "call_use_rtc";
    private static final String TAG_CALL_STOP = "call_stop";
    private static final String TAG_CALL_RECEIVE = "call_receive";
    /**
     * Keys used both for form parameters sent to the server and for fields read from its JSON
     * replies.
     */
    private static final String TAG_ACTION = "action";
    private static final String TAG_TOKEN = "token";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_ROOM_CODE = "room_code";

    /**
     * Never assigned, so it holds Java's default int 0; the permission request and the result
     * check both use this same field, so they still match.
     */
    private int REQUEST_PERMISSION_CAMERA_AUDIO;

    private PrefManager prefManager;
    /**
     * Holds only the most recent request, because each new request overwrites it; onStop cancels
     * whatever it holds.
     */
    private StringRequest strReq;

    /**
     * Looks up every view of activity_call once; it has to be built after setContentView, or each
     * lookup finds nothing.
     */
    public static class ViewHolder {
        public final WebView webView;
        public final RelativeLayout callLayout;
        public final LinearLayout acceptLayout, rejectLayout;
        public final TextView callStatusView, partnerNameView, acceptView, rejectView, callTimeView;
        public final ImageView partnerPhoto;
        public final ImageView acceptButton, rejectButton;
        public ViewHolder(Activity activity) {
            webView = activity.findViewById(R.id.webView);
            callLayout = activity.findViewById(R.id.callLayout);
            acceptLayout = activity.findViewById(R.id.accept_layout);
            rejectLayout = activity.findViewById(R.id.reject_layout);
            callStatusView = activity.findViewById(R.id.call_status);
            partnerPhoto = activity.findViewById(R.id.partner_photo);
            partnerNameView = activity.findViewById(R.id.partner_name);
            callTimeView = activity.findViewById(R.id.call_time);
            acceptView = activity.findViewById(R.id.accept_view);
            rejectView = activity.findViewById(R.id.reject_view);
            acceptButton = activity.findViewById(R.id.acceptBtn);
            rejectButton = activity.findViewById(R.id.rejectBtn);
        }
    }

    private ViewHolder viewHolder;

    /**
     * Registered in onCreate whether or not permissions were granted, and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Current call state: read by executeAction, onBackPressed and onStop, and sent as the action
     * parameter by the stop and receive requests.
     */
    private String action;
    /**
     * Taken from the intent, and replaced for an outgoing call by the room code in the start-call
     * reply; broadcasts for any other room code are ignored.
     */
    private String room_code;
    /**
     * Decides whose name and photo are shown, and whether ending the call sends a stop request
     * (caller) or a receive request with the stopped action.
     */
    private String role;
    private String caller_name;
    private String caller_photo;
    private String receiver_name;
    private String receiver_photo;
    /**
     * Id of the user being called, sent as view_uid when starting a call.
     */
    private String view_uid;
    private Animation shake;
    /**
     * Address of the call page loaded into the WebView.
     */
    private String callUrl = "https://rtc.callservice.example/rooms"; // url web rtc
    /**
     * One player shared by the calling, connecting and connected sounds; it is released in
     * onDestroy.
     */
    private MediaPlayer mpOnCall;
    /**
     * The page-side half of the start condition for the call timer, set by connected().
     */
    private boolean connectFlag;
    /**
     * The accept-side half of the start condition, set when the accepted screen is built.
     */
    private boolean acceptFlag;
    /**
     * The join-side condition: joinRoom runs only after the page has loaded and the room code is
     * known.
     */
    private boolean pageFinished;

    /**
     * The handler and runnable animate the dots after "calling" while an outgoing call rings.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Gives an outgoing call 30 seconds before it counts as unanswered.
     */
    private CountDownTimer callingTimer;
    /**
     * Drives the elapsed-time display once the call is connected and accepted.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        viewHolder = new ViewHolder(this);

        // Both audio permissions are needed before init; otherwise the request result decides
        // between init and finish.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_CAMERA_AUDIO);
        }

        // Acts only on broadcasts for this screen's room: stopped or reject records the action and
        // closes the screen, while accept records it and rebuilds the screen in the accepted
        // state. Any other action is ignored.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String room_code = intent.getStringExtra(ConstantsExtras.EXTRA_ROOM_CODE);
                String action = intent.getStringExtra(ConstantsExtras.EXTRA_ACTION);

                // A broadcast missing either extra is ignored, and so is any broadcast that
                // arrives while room_code is still null, because equals never matches null.
                if (room_code != null && action != null) {
                    if (room_code.equals(CallActivity.this.room_code) && action.equals(Constants.VOICE_ACTION_STOPPED)) {
                        CallActivity.this.action = action;
                        finish();
                    } else if (room_code.equals(CallActivity.this.room_code) && action.equals(Constants.VOICE_ACTION_REJECT)) {
                        CallActivity.this.action = action;
                        finish();
                    } else if (room_code.equals(CallActivity.this.room_code) && action.equals(Constants.VOICE_ACTION_ACCEPT)) {
                        CallActivity.this.action = action;
                        executeAction();
                    }
                }
            }
        };

        // From Android 13 on, registerReceiver needs an explicit export flag; this one is
        // exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, new IntentFilter(ConstantsTag.BROADCAST_FILTER_CALL), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, new IntentFilter(ConstantsTag.BROADCAST_FILTER_CALL));
        }
    }

    /**
     * Reads the call details from the launching intent. setupWebView runs before executeAction
     * because it resets both flags; in the other order it would clear the acceptFlag that the
     * accepted branch has just set.
     */
    private void init() {
        prefManager = new PrefManager(this);

        Intent intent = getIntent();

        // Must be present, since executeAction calls equals on it with no null check.
        action = intent.getStringExtra(ConstantsExtras.EXTRA_ACTION);
        room_code = intent.getStringExtra(ConstantsExtras.EXTRA_ROOM_CODE);
        role = intent.getStringExtra(ConstantsExtras.EXTRA_ROLE);
        caller_name = intent.getStringExtra(ConstantsExtras.EXTRA_CALLER_NAME);
        caller_photo = intent.getStringExtra(ConstantsExtras.EXTRA_CALLER_PHOTO);
        receiver_name = intent.getStringExtra(ConstantsExtras.EXTRA_RECEIVER_NAME);
        receiver_photo = intent.getStringExtra(ConstantsExtras.EXTRA_RECEIVER_PHOTO);
        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_USER_ID);

        setupWebView();
        executeAction();
    }

    /**
     * Builds the screen for the current action: call shows an outgoing ringing screen with one
     * stop button, incoming shows accept and reject, and accept shows the connecting state and
     * stops ringing. Any other action leaves the screen unchanged. Each branch picks the partner
     * the same way.
     */
    private void executeAction() {
        if (action.equals(Constants.VOICE_ACTION_CALL)) {
            viewHolder.callLayout.setVisibility(View.VISIBLE);
            viewHolder.webView.setVisibility(View.GONE);
            viewHolder.rejectView.setText(getString(R.string.voice_call_stop));
            viewHolder.acceptLayout.setVisibility(View.GONE);
            viewHolder.rejectLayout.setVisibility(View.VISIBLE);

            String partner_name;
            String partner_photo;

            // The partner is the other side: when this user is the caller, show the receiver;
            // otherwise show the caller.
            if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                partner_name = receiver_name;
                partner_photo = receiver_photo;
            } else {
                partner_name = caller_name;
                partner_photo = caller_photo;
            }

            viewHolder.partnerNameView.setText(partner_name);
            viewHolder.callTimeView.setText(null);

            String url = ConstantsUrl.URL_USER_PHOTO + partner_photo;

            // Loads the photo as a center-cropped bitmap, and the overridden setResource draws it
            // as a circle; a null bitmap leaves the view as it was.
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(viewHolder.partnerPhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                viewHolder.partnerPhoto.setImageDrawable(circularBitmapDrawable);
                            }
                        }
            });
            // The shake repeats forever until the accepted branch or onDestroy cancels it.
            shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_slow);
            shake.setRepeatCount(Animation.INFINITE);
            viewHolder.rejectButton.startAnimation(shake);
            viewHolder.callStatusView.setText(getString(R.string.voice_call_calling) + ".");

            // Cycles the status text every 500 ms: count 1 gives one dot, 2 gives two, 3 gives
            // three and is then reset to 0, so the next tick shows one dot again. Because it
            // reposts itself, it keeps running until removeCallbacks is called.
            handler = new Handler();
            runnable = new Runnable() {
                int count = 0;
                @Override
                public void run() {
                    count++;

                    if (count == 1) {
                        viewHolder.callStatusView.setText(getString(R.string.voice_call_calling) + ".");
                    } else if (count == 2) {
                        viewHolder.callStatusView.setText(getString(R.string.voice_call_calling) + "..");
                    } else if (count == 3) {
                        viewHolder.callStatusView.setText(getString(R.string.voice_call_calling) + "...");
                    }

                    if (count == 3) {
                        count = 0;
                    }

                    handler.postDelayed(this, 500);
                }
            };
            handler.postDelayed(runnable, 500);

            // During outgoing ringing, the only button asks the server to stop the call.
            viewHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callStop();
                }
            });

            // Sent after the screen is built; its reply supplies the room code and starts the
            // ringing sound.
            call();
        } else if (action.equals(Constants.VOICE_ACTION_INCOMING)) {
            // Incoming call: each button sends the user's choice to the server, and the reply
            // decides whether to close the screen or show the accepted state.
            viewHolder.callStatusView.setText(getString(R.string.voice_call_incoming));
            viewHolder.callLayout.setVisibility(View.VISIBLE);
            viewHolder.webView.setVisibility(View.GONE);
            viewHolder.acceptView.setText(getString(R.string.voice_call_accept));
            viewHolder.rejectView.setText(getString(R.string.voice_call_reject));
            viewHolder.acceptLayout.setVisibility(View.VISIBLE);
            viewHolder.rejectLayout.setVisibility(View.VISIBLE);

            String partner_name;
            String partner_photo;

            if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                partner_name = receiver_name;
                partner_photo = receiver_photo;
            } else {
                partner_name = caller_name;
                partner_photo = caller_photo;
            }

            viewHolder.partnerNameView.setText(partner_name);
            viewHolder.callTimeView.setText(null);

            String url = ConstantsUrl.URL_USER_PHOTO + partner_photo;

            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(viewHolder.partnerPhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                viewHolder.partnerPhoto.setImageDrawable(circularBitmapDrawable);
                            }
                        }
            });
            // The faster shake draws attention to the accept button.
            shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
            shake.setRepeatCount(Animation.INFINITE);
            viewHolder.acceptButton.startAnimation(shake);

            viewHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    receive(Constants.VOICE_ACTION_REJECT);
                }
            });

            viewHolder.acceptLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    receive(Constants.VOICE_ACTION_ACCEPT);
                }
            });
        } else if (action.equals(Constants.VOICE_ACTION_ACCEPT)) {
            // Reached on the caller's side from the accept broadcast, and on the receiver's side
            // from a successful accept reply.
            viewHolder.callLayout.setVisibility(View.VISIBLE);
            viewHolder.webView.setVisibility(View.GONE);
            viewHolder.rejectView.setText(getString(R.string.voice_call_stop));
            viewHolder.acceptLayout.setVisibility(View.GONE);
            viewHolder.rejectLayout.setVisibility(View.VISIBLE);

            String partner_name;
            String partner_photo;

            if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                partner_name = receiver_name;
                partner_photo = receiver_photo;
            } else {
                partner_name = caller_name;
                partner_photo = caller_photo;
            }

            // Cancels the 30-second unanswered timeout so it cannot close a call that has been
            // answered.
            if (callingTimer != null) {
                callingTimer.cancel();
            }

            viewHolder.partnerNameView.setText(partner_name);

            String url = ConstantsUrl.URL_USER_PHOTO + partner_photo;

            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .apply(FunctionsGlobal.centerCropRequestOptions())
                    .into(new BitmapImageViewTarget(viewHolder.partnerPhoto) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            if (resource != null) {
                                RoundedBitmapDrawable circularBitmapDrawable =
                                        RoundedBitmapDrawableFactory.create(getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                viewHolder.partnerPhoto.setImageDrawable(circularBitmapDrawable);
                            }
                        }
            });

            // Shows "connecting" in the time view until the first timer tick overwrites it.
            viewHolder.callTimeView.setText(getString(R.string.voice_call_connecting));
            viewHolder.callStatusView.setText(getString(R.string.voice_call_ongoing));

            // Stops the calling-dots loop and the shake left over from the ringing state.
            if (handler != null && runnable != null) {
                handler.removeCallbacks(runnable);
            }

            if (shake != null) {
                shake.cancel();
            }

            viewHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The caller ends the call with a stop request; the receiver sends a receive
                    // request with the stopped action.
                    if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                        callStop();
                    } else {
                        receive(Constants.VOICE_ACTION_STOPPED);
                    }
                }
            });

            // Releases the previous player, such as the calling loop, before loading the next
            // sound into the same field.
            if (mpOnCall != null) {
                mpOnCall.release();
                mpOnCall = null;
            }

            // The connecting sound loops until startTimer replaces it with the connected sound.
            mpOnCall = MediaPlayer.create(this, R.raw.connecting);
            mpOnCall.setLooping(true);
            mpOnCall.start();

            // If the page has already reported connected, the timer starts now; otherwise
            // connected() starts it later.
            acceptFlag = true;
            startTimer();
        }
    }

    /**
     * The page side of the handshake: it records the connection and tries to start the timer,
     * which starts only if the call has already been accepted.
     */
    public void connected() {
        connectFlag = true;
        startTimer();
    }

    /**
     * With both flags set, it plays the connected sound once, turns the page's mic on and starts
     * the call timer. With only connectFlag set, it turns the mic off while waiting for
     * acceptance. With neither flag, or with only acceptFlag, it does nothing.
     */
    public void startTimer() {
        if (connectFlag && acceptFlag) {
            if (mpOnCall != null) {
                mpOnCall.release();
                mpOnCall = null;
            }

            mpOnCall = MediaPlayer.create(this, R.raw.connected);
            mpOnCall.setLooping(false);
            mpOnCall.start();

            // Cancels any earlier countdown so that repeated calls never leave two timers writing
            // to the time view.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }

            callJavascriptFunction("javascript:micOn()");

            // running countdown for 1 hours, 1 sec interval
            countDownTimer = new CountDownTimer(3600000, 1000) {
                // This is called every interval, shows the elapsed call time
                public void onTick(long millisUntilFinished) {
                    // Elapsed time is the full hour minus what remains. For example, 3,474,000 ms
                    // remaining gives 126,000 ms elapsed: 0 hours, 2 minutes, and 126 − 120 = 6
                    // seconds, shown as 02:06.
                    long elapsed = 3600000 - millisUntilFinished;
                    long elapsedHours = TimeUnit.MILLISECONDS.toHours(elapsed);
                    long elapsedMinutes = TimeUnit.MILLISECONDS.toMinutes(elapsed)-TimeUnit.HOURS.toMinutes(elapsedHours);
                    // The seconds are the total whole seconds minus the seconds in the whole
                    // minutes, which keeps them in the range 0 to 59.
                    long elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(elapsed)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsed));

                    // Zero-padded two-digit minutes and seconds.
                    String timers = String.format(Locale.getDefault(),"%02d:%02d", elapsedMinutes, elapsedSeconds);

                    CallActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.callTimeView.setText(timers);
                        }
                    });
                }

                // When the hour is over it shows 59:59
                public void onFinish() {
                    viewHolder.callTimeView.setText("59:59");
                }
            }.start();
        } else if (connectFlag) {
            // Connected but not yet accepted, so the page's mic is kept off.
            callJavascriptFunction("javascript:micOff()");
        }
    }

    /**
     * The request goes out only when the device is online and the user is logged in; otherwise
     * only a toast is shown and nothing is sent.
     */
    private void call() {
        if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                callOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * POSTs view_uid and the user token to start a call. On success it starts the calling loop and
     * the unanswered timeout, stores the room code and tries to join. On failure, unreadable JSON
     * or a network error, it leaves through onBackPressed.
     */
    private void callOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_RTC_CALL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CALL, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);

                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // Loops until the accepted branch releases this player, or until
                                // onDestroy.
                                mpOnCall = MediaPlayer.create(CallActivity.this, R.raw.calling);
                                mpOnCall.setLooping(true);
                                mpOnCall.start();

                                // Counts 30 seconds with empty ticks; if the call has not been
                                // accepted by then, it shows "unavailable" and goes back, which
                                // sends a stop request for the caller once a room code is known.
                                callingTimer = new CountDownTimer(30000, 1000) {
                                    public void onTick(long millisUntilFinished) {
                                    }

                                    public void onFinish() {
                                        Toast.makeText(CallActivity.this, getString(R.string.voice_call_unavailable), Toast.LENGTH_LONG).show();
                                        onBackPressed();
                                    }
                                }.start();

                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject data = jObj.getJSONObject(ConstantsTag.TAG_DATA);

                                    // A reply without a room code leaves room_code null, so
                                    // initializePeer does nothing.
                                    room_code = !data.isNull(TAG_ROOM_CODE) ? data.getString(TAG_ROOM_CODE) : null;
                                    initializePeer();
                                }
                            } else {
                                String message = jObj.getString(ConstantsTag.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CALL, ConstantsTag.TAG_LOG_ERROR, message));

                                Toast.makeText(CallActivity.this, message, Toast.LENGTH_LONG).show();

                                // Unless the intent gave a room code, room_code is still null
                                // here, so onBackPressed falls through to the default back
                                // handling and closes the screen.
                                onBackPressed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            onBackPressed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error body, when there is one, is read as JSON for a message to show; if it
                // cannot be parsed, it is only logged, and the screen is left either way.
                NetworkResponse errorRes = error.networkResponse;
                if (errorRes != null && errorRes.data != null) {
                    String json = new String(errorRes.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jObj = new JSONObject(json);
                        String message = jObj.getString(ConstantsTag.TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CALL, ConstantsTag.TAG_LOG_ERROR, message));

                        Toast.makeText(CallActivity.this, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                onBackPressed();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Accept", "application/json");
                header.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                header.put("Accept-Language", prefManager.getLanguage());

                return header;
            }

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put(TAG_VIEW_UID, view_uid);
                params.put(TAG_TOKEN, prefManager.getUserToken());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CALL);
    }

    private void callStop() {
        if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                callStopOnline();
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void callStopOnline() {
        // Set to stopped before the request is queued, so getParams sends stopped as the action
        // when the request is built.
        action = Constants.VOICE_ACTION_STOPPED;

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_RTC_STOP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CALL_STOP, ConstantsTag.TAG_LOG_RESPONSE, response));

                        // Clearing action means the onStop that follows finish does not send a
                        // second stop; it only cancels the pending request.
                        action = null;

                        try {
                            JSONObject jObj = new JSONObject(response);

                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (! success) {
                                String message = jObj.getString(ConstantsTag.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CALL_STOP, ConstantsTag.TAG_LOG_ERROR, message));
                            }

                            // The screen closes whether or not the server reports success.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();

                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                action = null;

                NetworkResponse errorRes = error.networkResponse;
                if (errorRes != null && errorRes.data != null) {
                    String json = new String(errorRes.data);
                    Log.i(TAG, json);
                    try {
                        JSONObject jObj = new JSONObject(json);
                        String message = jObj.getString(ConstantsTag.TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CALL_STOP, ConstantsTag.TAG_LOG_ERROR, message));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A network error also closes the screen, after logging any message from the
                // server.
                finish();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Accept", "application/json");
                header.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                header.put("Accept-Language", prefManager.getLanguage());

                return header;
            }

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put(TAG_ROOM_CODE, room_code);
                params.put(TAG_ACTION, action);
                params.put(TAG_TOKEN, prefManager.getUserToken());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CALL_STOP);
    }

    private void receive(final String action) {
        if (FunctionsGlobal.isOnline(this)) {
            if (prefManager.isLoggedIn()) {
                receiveOnline(action);
            } else {
                Toast.makeText(this, R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the user's answer (accept, reject or stopped) for this room. It first dismisses the
     * incoming-call notification, whose id comes from the room code.
     */
    private void receiveOnline(final String action) {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        int idNotify = FirebaseMessagingService.getNotificationId(room_code);
        if (notificationManager != null) {
            notificationManager.cancel(idNotify);
        }

        // Stored so getParams sends it and the reply handler can choose what to do next.
        this.action = action;

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_RTC_RECEIVE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CALL_RECEIVE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObj = new JSONObject(response);

                            boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // A successful stop or reject closes the screen; a successful
                                // accept rebuilds it in the accepted state.
                                if (CallActivity.this.action.equals(Constants.VOICE_ACTION_STOPPED) || CallActivity.this.action.equals(Constants.VOICE_ACTION_REJECT)) {
                                    finish();
                                } else if (CallActivity.this.action.equals(Constants.VOICE_ACTION_ACCEPT)) {
                                    executeAction();
                                }
                            } else {
                                String message = jObj.getString(ConstantsTag.TAG_MESSAGE);

                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CALL_RECEIVE, ConstantsTag.TAG_LOG_ERROR, message));

                                // When the server refuses, the screen stays open with the message
                                // shown.
                                Toast.makeText(CallActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse errorRes = error.networkResponse;
                if (errorRes != null && errorRes.data != null) {
                    String json = new String(errorRes.data);
                    Log.i(TAG, json);

                    try {
                        JSONObject jObj = new JSONObject(json);
                        String message = jObj.getString(ConstantsTag.TAG_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CALL_RECEIVE, ConstantsTag.TAG_LOG_ERROR, message));

                        Toast.makeText(CallActivity.this, message, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A network error closes the screen.
                finish();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new HashMap<>();
                header.put("Accept", "application/json");
                header.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));

                header.put("Accept-Language", prefManager.getLanguage());

                return header;
            }

            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<>();
                params.put(TAG_ROOM_CODE, room_code);
                params.put(TAG_ACTION, CallActivity.this.action);
                params.put(TAG_TOKEN, prefManager.getUserToken());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_CALL_RECEIVE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA_AUDIO) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                finish();
            }
        }
    }

    private void setupWebView() {
        // Resetting both flags makes each page load start the connect and accept handshake afresh.
        connectFlag = false;
        acceptFlag = false;
        // what to do when app ask permission from webview (for now we allow everything)
        WebChromeClient client = new WebChromeClient(){

            // Grant all requested permissions
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                request.grant(request.getResources());
            }
        };

        viewHolder.webView.setWebChromeClient(client);
        viewHolder.webView.getSettings().setJavaScriptEnabled(true);
        // Lets the page play audio without a tap inside the WebView.
        viewHolder.webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Exposes the bridge object to the page's scripts under the name "Android".
        viewHolder.webView.addJavascriptInterface(new JavascriptInterface(this), "Android");

        loadVoiceCall();
    }

    private void loadVoiceCall() {
        viewHolder.webView.loadUrl(callUrl);

        viewHolder.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                // Records the page side of the join condition; the room code is the other side.
                pageFinished = true;
                initializePeer();
            }
        });
    }

    /**
     * Called both from onPageFinished and from the start-call reply, so whichever of the two
     * happens second performs the join.
     */
    private void initializePeer() {
        // joins once the page has loaded and the room code is known (the caller gets it with the call's reply)
        if (pageFinished && room_code != null) {
            // JSONObject.quote turns the room code into an escaped JavaScript string literal; for
            // example, abc becomes joinRoom("abc").
            this.callJavascriptFunction("javascript:joinRoom(" + JSONObject.quote(String.valueOf(room_code)) + ")");
        }
    }

    /**
     * Posts to the WebView's thread, so timer and network callbacks can call it; the script's
     * result is discarded.
     */
    private void callJavascriptFunction(final String functionString) {
        viewHolder.webView.post(new Runnable() {
            @Override
            public void run() {
                viewHolder.webView.evaluateJavascript(functionString, null);
            }
        });
    }

    /**
     * While a call is ringing, outgoing or accepted and a room code is known, back does not close
     * the screen directly: it sends the matching end request, and that request's reply closes the
     * screen. In every other case, back behaves normally.
     */
    @Override
    public void onBackPressed() {
        // Incoming: the caller stops the call, and the receiver rejects it.
        if (action != null && action.equals(Constants.VOICE_ACTION_INCOMING) && room_code != null) {
            if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                callStop();
            } else {
                receive(Constants.VOICE_ACTION_REJECT);
            }
        } else if ((action != null && (action.equals(Constants.VOICE_ACTION_CALL) || action.equals(Constants.VOICE_ACTION_ACCEPT))) && room_code != null) {
            if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                callStop();
            } else {
                receive(Constants.VOICE_ACTION_STOPPED);
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        if ((action != null && (action.equals(Constants.VOICE_ACTION_CALL) || action.equals(Constants.VOICE_ACTION_ACCEPT))) && room_code != null) {
            if (role.equals(Constants.VOICE_ROLE_CALLER)) {
                callStop();
            } else {
                receive(Constants.VOICE_ACTION_STOPPED);
            }

            super.onStop();
        } else {
            if (strReq != null) {
                strReq.cancel();
            }

            super.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops every timer, animation, player and receiver, so that none of them fires into the
        // destroyed screen.
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        if (shake != null) {
            shake.cancel();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (callingTimer != null) {
            callingTimer.cancel();
        }

        if (mpOnCall != null) {
            mpOnCall.release();
            mpOnCall = null;
        }

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }

        // Replaces the call page so its scripts stop running. viewHolder is built in onCreate
        // before the permission check, so it exists here even when init never ran.
        viewHolder.webView.loadUrl("about:blank");

        super.onDestroy();
    }

    boolean isPeerConnected = false;

    public void onPeerConnected() {
        // Sets the flag to true; no method in this class sets it back to false.
        isPeerConnected = true;
    }
}
