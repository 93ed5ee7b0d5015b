/*
 * A bottom-anchored dialog that lets an admin set or clear a driver's suspension date and reason,
 * then POSTs the result to the suspend endpoint. The caller must call init before the dialog is
 * shown, because init supplies the layout, driver id, preferences, any existing date and reason,
 * and the driver fragment. Picking a date chains into a time picker, and both write into one
 * Calendar that drives the label and the request. Save or a confirmed cancel sets cancelSuspend,
 * checks connectivity and login, then queues a Volley request whose body is built from that shared
 * state. On success the dialog closes and the driver fragment reloads if it has loaded before.
 */
package com.renberel.kiospasjambi.widget.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoUsersDriverFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverSuspendDialog extends DialogFragment {
    private static final String TAG = DriverSuspendDialog.class.getSimpleName();
    private static final String TAG_SAVE_SUSPEND_DRIVER = "save_suspend_driver";
    private static final String TAG_SUSPEND_DATE = "suspend_date";
    private static final String TAG_SUSPEND_REASON = "suspend_reason";
    private static final String TAG_USER_VUID = "user_vuid";

    /**
     * Layout resource inflated in onCreateView; it holds 0 unless init ran first.
     */
    private int layout;
    private PrefManager prefManager;
    private AdminInfoUsersDriverFragment fragment;

    /**
     * Replaced by a fresh request on every send, so the value passed to init is never sent.
     */
    private StringRequest strReq;
    private String user_vuid;
    /**
     * The existing suspension date exactly as the caller gave it; it is resent verbatim until the
     * user picks a new time, which sets it to null.
     */
    private String suspend_date;
    private String suspend_reason;

    private ViewHolder viewHolder;

    /**
     * Caches the dialog's views, looked up once per inflation and kept as the root view's tag.
     */
    public static class ViewHolder {
        public final ImageView closeDialog;
        public final EditText suspendDateText;
        public final TextInputLayout suspendDateLayout;
        public final EditText suspendReasonText;
        public final TextInputLayout suspendReasonLayout;
        public final Button saveButton;
        public final Button cancelButton;

        public ViewHolder(View view) {
            closeDialog = view.findViewById(R.id.close_dialog);
            suspendDateText = view.findViewById(R.id.suspend_date);
            suspendDateLayout = view.findViewById(R.id.suspend_date_layout);
            suspendReasonText = view.findViewById(R.id.suspend_reason);
            suspendReasonLayout = view.findViewById(R.id.suspend_reason_layout);
            saveButton = view.findViewById(R.id.save_suspend_button);
            cancelButton = view.findViewById(R.id.cancel_suspend_button);
        }
    }

    /**
     * Starts at the current moment; both pickers open on its fields and write back into it, and it
     * is formatted for both the label and the request.
     */
    private final Calendar driverSuspendDate = Calendar.getInstance();
    /**
     * Read by getParams when Volley builds the body, so it is set just before each driverSuspend
     * call.
     */
    private boolean cancelSuspend = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the layout, the driver and the preferences that init gave are gone, so the sheet closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public void onResume() {
        // get the Window object and set the width to match the parent
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(-1, -2);

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Uses the layout id from init, so init has to be called before the dialog is shown.
        View view = inflater.inflate(layout, container, false);
        view.setTag(viewHolder = new ViewHolder(view));

        // Bottom gravity and a transparent window background let the layout's own background form
        // a sheet at the screen's foot.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        _init();

        return view;
    }

    private void _init() {
        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Stores the zero-based month as Calendar expects, then opens the time picker, so the
        // label changes only after a time is also chosen.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                driverSuspendDate.set(Calendar.YEAR, year);
                driverSuspendDate.set(Calendar.MONTH, monthOfYear);
                driverSuspendDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                openTimePicker();
            }
        };
        viewHolder.suspendDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens on the Calendar's current fields, so reopening shows the last picked date
                // rather than today.
                new DatePickerDialog(getActivity(), date, driverSuspendDate
                        .get(Calendar.YEAR), driverSuspendDate.get(Calendar.MONTH),
                        driverSuspendDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the date is required; the reason may be empty, and a prefilled existing
                // date also counts.
                if (viewHolder.suspendDateText.length() > 0) {
                    // Resets the flag, because an earlier cancel whose request failed can leave it
                    // true.
                    cancelSuspend = false;
                    driverSuspend();
                }
                else
                    Toast.makeText(getContext(), R.string.dialog_suspend_driver_save_warning, Toast.LENGTH_SHORT).show();
            }
        });

        // The cancel button is shown only when an existing suspension date was passed in;
        // otherwise it keeps the visibility the layout gives it.
        if (suspend_date != null) {
            viewHolder.suspendDateText.setText(suspend_date);
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (suspend_reason != null) {
            viewHolder.suspendReasonText.setText(suspend_reason);
        }
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation first; only the positive button clears the suspension.
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_suspend_driver_cancel_title))
                        .setMessage(getString(R.string.dialog_suspend_driver_cancel_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cancelSuspend = true;
                                driverSuspend();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null).create();
                dialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.saveButton);
    }

    private void openTimePicker() {
        // The time picker opens on the Calendar's hour and minute, in 24-hour mode.
        final int hour = driverSuspendDate.get(Calendar.HOUR_OF_DAY);
        final int minute = driverSuspendDate.get(Calendar.MINUTE);
        TimePickerDialog timepicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                driverSuspendDate.set(Calendar.HOUR_OF_DAY, hours);
                driverSuspendDate.set(Calendar.MINUTE, minutes);
                // Zeroing seconds makes the sent time a whole minute.
                driverSuspendDate.set(Calendar.SECOND, 0);
                // Dropping the original string makes getParams format the Calendar instead of
                // resending the old date.
                suspend_date = null;
                viewHolder.suspendDateLayout.setErrorEnabled(false);
                updateLabel(viewHolder.suspendDateText, driverSuspendDate);
            }
        }, hour, minute, true);
        timepicker.setTitle(getContext().getString(R.string.discount_start_time_picker));
        timepicker.show();
    }

    private void updateLabel(EditText suspendDateText, Calendar suspendDate) {
        // Locale.US keeps digits and month names the same on every device; this display format
        // differs from the request format in getParams.
        String myFormat = getString(R.string.suspend_datetime_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        suspendDateText.setText(sdf.format(suspendDate.getTime()));
    }

    /**
     * Sends the suspend request when online and logged in.
     */
    private void driverSuspend() {
        // Connectivity is checked before login, so an offline user who is not logged in sees only
        // the connection message.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn())
                driverSuspendOnline();
            else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void driverSuspendOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_SUSPEND, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_SUSPEND_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject obj = new JSONObject(response);
                    // getBoolean throws when the success key is missing, which lands in the catch
                    // below.
                    if (obj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        dismiss();
                        if (fragment != null) {
                            // The fragment reloads only if it has loaded once; clearing first and
                            // then loading replaces the shown driver detail.
                            if (fragment.isLoaded) {
                                fragment.clearData();
                                fragment.loadAdminDriverDetail();
                            }
                        }
                    } else {
                        // On a reported failure the server's message is shown and the dialog stays
                        // open for another try.
                        String message = obj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_SUSPEND_DRIVER, ConstantsTag.TAG_LOG_ERROR, message));
                        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Unparsable responses are only printed; the user sees nothing and the dialog
                    // stays open.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                // Only an HTTP error response has a body; timeouts and dropped connections end
                // here with nothing shown.
                if (networkResponse != null && networkResponse.data != null) {
                    // Decodes the body with the platform default charset.
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                    try {
                        JSONObject obj = new JSONObject(jsonError);
                        if (!obj.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String message = obj.getString(ConstantsTag.TAG_MESSAGE);
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_SUSPEND_DRIVER, ConstantsTag.TAG_LOG_ERROR, message));
                            // getContext is null once the dialog is detached, which can happen
                            // before a slow reply arrives.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The token and language are read from preferences when Volley asks for headers,
                // not when the request is created.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_USER_VUID, user_vuid);
                // Clearing sends empty strings for both date and reason, and ignores the fields on
                // screen.
                if (cancelSuspend) {
                    params.put(TAG_SUSPEND_DATE, "");
                    params.put(TAG_SUSPEND_REASON, "");
                } else {
                    // A non-null value means no new time was picked since init, so the original
                    // string goes out unchanged.
                    if (suspend_date != null) {
                        params.put(TAG_SUSPEND_DATE, suspend_date);
                    } else {
                        // The request format comes from a separate resource from the label's; for
                        // example a picked date can show one way on screen and be sent another.
                        String myFormat = getString(R.string.discount_datetime_result);
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                        params.put(TAG_SUSPEND_DATE, sdf.format(driverSuspendDate.getTime()));
                    }
                    // Sent as typed, so it may be an empty string.
                    params.put(TAG_SUSPEND_REASON, viewHolder.suspendReasonText.getText().toString());
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_SUSPEND_DRIVER);
    }

    /**
     * Must run before show; prefManager and fragment are used in callbacks, and a null fragment
     * only skips the reload.
     */
    public void init(int layout, String user_vuid, PrefManager prefManager, StringRequest strReq, String suspend_date,
                     String suspend_reason, AdminInfoUsersDriverFragment fragment) {

        this.layout = layout;
        this.user_vuid = user_vuid;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.suspend_date = suspend_date;
        this.suspend_reason = suspend_reason;
        this.fragment = fragment;
    }
}
