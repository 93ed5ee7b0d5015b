/*
 * Shows a dialog while the server looks for a driver for an order, and closes it on its own. On
 * view creation it picks one of two layouts by driverFlag and fills its text from the stored
 * driver text. It also starts a five-second countdown on the finish button and, on the first
 * creation, posts a driver-find request. If that reply carries check_duration, a Handler schedules
 * a check-order request, which repeats at each returned interval until a reply reports a driver
 * assigned, then dismisses the dialog. The public init(String, int, int) must be called before the
 * dialog is shown, because view creation reads the values it stores.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renberel.kiospasjambi.R;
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

public class OrderDriverFindFragment extends DialogFragment {
    private static final String TAG = "OrderDriverFindFragment";

    // json tag
    private static final String TAG_DRIVER_FIND = "driver_find";
    /**
     * driver_find and check_order name the queued requests and label their log lines;
     * check_duration and driver_assigned_flag are keys read from replies; the rest are POST
     * parameter names.
     */
    private static final String TAG_CHECK_ORDER = "check_order";
    private static final String TAG_CHECK_DURATION = "check_duration";
    private static final String TAG_DRIVER_ASSIGNED_FLAG = "driver_assigned_flag";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_ADMIN_FLAG = "admin_flag";

    // REST API parameter
    private String unique_id;
    /**
     * Set only through init(String, int, int); a driverFlag of 1 selects the driver layout and
     * texts, and both flags are sent as strings in every request.
     */
    private int driverFlag, partnerFlag;

    // request flag
    private Boolean isFirst = true;

    private PrefManager prefManager;

    // view variable
    private View rootView;
    /**
     * Seconds shown on the finish button during the auto-close countdown, decremented on each
     * tick.
     */
    private int duration;
    /**
     * The finish button's own label with " (%d)" appended, used as the countdown format, so a
     * label "Finish" is shown as "Finish (5)".
     */
    private String finishText;
    private ViewHolder viewHolder;

    // request
    private StringRequest strReq;
    /**
     * Handler on the main thread that holds the delayed check-order polls; its queue is cleared in
     * onDestroy.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // driverFlag must already be set through init(String, int, int); otherwise it is 0 and the
        // non-driver layout is used.
        if (driverFlag == 1) {
            rootView = inflater.inflate(R.layout.fragment_order_driver_find_driver, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_order_driver_find, container, false);
        }
        // On API 35 and later the listener restores the padding captured here each time insets are
        // applied, so the layout keeps its own padding; the insets are returned unchanged for
        // child views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final int paddingLeft = rootView.getPaddingLeft();
            final int paddingRight = rootView.getPaddingRight();
            final int paddingTop = rootView.getPaddingTop();
            final int paddingBottom = rootView.getPaddingBottom();

            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                return insets;
            });
        }
        final Window window = getDialog().getWindow();
        // Window features must be requested before the window's content is set, which is why this
        // runs during view creation.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // bind view and set tag
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        init();

        // isFirst prevents a second driver-find request if the view is recreated on this instance,
        // and it is reset in onDestroy; with no unique_id nothing is sent.
        if (isFirst && unique_id != null) {
            isFirst = false;
            driverFind();
        }

        finishText = viewHolder.finishButton.getText().toString() + " (%d)";
        duration = 5;
        // Ticks come about once a second, so with duration 5 the label shows 5, 4, 3, 2, 1.
        // onFinish then dismisses the dialog after about five seconds, whether or not a driver was
        // found.
        new CountDownTimer(duration * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (getActivity() != null) {
                    viewHolder.finishButton.setText(String.format(Locale.getDefault(), finishText, duration));
                    duration--;
                }
            }

            @Override
            public void onFinish() {
                if (getActivity() != null) {
                    // Any exception from dismiss is only printed, so the timer callback does not
                    // crash the app.
                    try {
                        // close the dialog
                        OrderDriverFindFragment.this.dismiss();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.start();

        return rootView;
    }

    /**
     * Fills the text pair for the layout chosen in onCreateView, formatting each string resource
     * with the driver text from preferences.
     */
    private void init() {
        prefManager = new PrefManager(getContext());

        if (driverFlag == 1) {
            viewHolder.contentFirstDriver.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_driver_content_first), prefManager.getTextDriver()));
            viewHolder.contentSecondDriver.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_driver_content_second), prefManager.getTextDriver()));
        } else {
            viewHolder.contentFirst.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_content_first), prefManager.getTextDriver()));
            viewHolder.contentSecond.setText(String.format(Locale.getDefault(), getString(R.string.order_driver_find_content_second), prefManager.getTextDriver()));
        }

        // change background color
        CustomColor.changeBackgroundColor(getContext(), viewHolder.finishButton);

        // Lets the user close the dialog before the countdown ends.
        viewHolder.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Sends the request only when online and logged in; otherwise a toast explains why, and no
     * polling starts.
     */
    private void driverFind() {
        // check internet connection
        if (FunctionsGlobal.isOnline(getActivity())) {
            // check login
            if (prefManager.isLoggedIn()) {
                driverFindOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Function to perform driver find in server
     */
    private void driverFindOnline() {
        // Tag used to cancel the request
        String tagJsonReq = TAG_DRIVER_FIND;

        // The reply is parsed as JSON. An error flag only logs and toasts the message, and
        // check_duration is still read afterwards.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ORDER_DRIVER_FIND, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_DRIVER_FIND, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject resObject = new JSONObject(response);

                    // flag tag
                    boolean error = resObject.getBoolean(ConstantsTag.TAG_ERROR);
                    if (error) {
                        String errorMsg = resObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_DRIVER_FIND, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }

                    // check_duration is in seconds: a value of 3 schedules the first check-order
                    // request 3000 ms later. If the key is absent or null, or the activity is
                    // gone, no polling starts.
                    if (!resObject.isNull(TAG_CHECK_DURATION)) {
                        if (getActivity() != null) {
                            int checkDuration = resObject.getInt(TAG_CHECK_DURATION);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // perform check order after delay
                                    checkOrderOnline();
                                }
                            }, checkDuration * 1000);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error is only logged; no poll is scheduled.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_DRIVER_FIND, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to perform driver find
                Map<String, String> params = new HashMap<>();
                // The queue calls getParams when it builds the request body, so these values are
                // read at send time.
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_DRIVER_FLAG, String.valueOf(driverFlag));
                params.put(TAG_PARTNER_FLAG, String.valueOf(partnerFlag));

                // admin_flag is added only when the app_type integer resource equals 3.
                if (getContext().getResources().getInteger(R.integer.app_type) == 3) {
                    params.put(TAG_ADMIN_FLAG, "1");
                }

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tagJsonReq);
    }

    /**
     * Function to perform check order in server
     */
    private void checkOrderOnline() {
        // Tag used to cancel the request
        String tagJsonReq = TAG_CHECK_ORDER;

        // Each poll replaces strReq, so onStop cancels only the most recent request.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_CHECK_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject resObject = new JSONObject(response);

                    // A driver_assigned_flag of 1 ends polling by dismissing the dialog. Otherwise
                    // a non-null check_duration schedules the next poll, and if neither key is
                    // present the loop stops.
                    if (!resObject.isNull(TAG_DRIVER_ASSIGNED_FLAG) && resObject.getInt(TAG_DRIVER_ASSIGNED_FLAG) == 1) {
                        if (getActivity() != null) {
                            // exit page
                            OrderDriverFindFragment.this.dismiss();
                        }
                    } else if (!resObject.isNull(TAG_CHECK_DURATION)) {
                        int checkDuration = resObject.getInt(TAG_CHECK_DURATION);
                        // The delay is check_duration seconds times 1000, so 5 gives 5000 ms.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // perform check order after delay
                                checkOrderOnline();
                            }
                        }, checkDuration * 1000);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to perform check order
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_DRIVER_FLAG, String.valueOf(driverFlag));
                params.put(TAG_PARTNER_FLAG, String.valueOf(partnerFlag));

                // getContext() is checked first, so a detached fragment sends the request without
                // admin_flag.
                if (getContext() != null && getContext().getResources().getInteger(R.integer.app_type) == 3) {
                    params.put(TAG_ADMIN_FLAG, "1");
                }

                return params;
            }
        };

        // Adding request to request queue -> without retry policy
        AppController.getInstance().addToRequestQueueNoRetry(strReq, tagJsonReq);
    }

    @Override
    public void onStop() {
        // cancel request
        if (strReq != null) {
            // A cancelled Volley request does not deliver its response, so no further poll is
            // scheduled from that reply.
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending check-order poll so that it does not run after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // Resetting isFirst lets a later view creation on this object send driver-find again.
        isFirst = true;
    }

    /**
     * Must be called before the dialog is shown. A null unique_id means no driver-find request is
     * sent.
     */
    public void init(String unique_id, int driverFlag, int partnerFlag) {
        this.unique_id = unique_id;
        this.driverFlag = driverFlag;
        this.partnerFlag = partnerFlag;
    }

    /**
     * View holder class to hold views
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final Button finishButton;
        public final TextView contentFirstDriver;
        public final TextView contentSecondDriver;
        public final TextView contentFirst;
        public final TextView contentSecond;

        public ViewHolder(View view, Activity activity) {
            // Taken from the activity's views, not from the dialog layout.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            finishButton = view.findViewById(R.id.button_finish);
            // Ids absent from the inflated layout give null here; init only touches the pair that
            // matches driverFlag.
            contentFirstDriver = view.findViewById(R.id.content_first_driver);
            contentSecondDriver = view.findViewById(R.id.content_second_driver);
            contentFirst = view.findViewById(R.id.content_first);
            contentSecond = view.findViewById(R.id.content_second);
        }
    }
}
