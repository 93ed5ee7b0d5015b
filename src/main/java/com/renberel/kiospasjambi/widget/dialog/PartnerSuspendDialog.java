/*
 * Lets an admin set or clear a partner's suspension date, time and reason from a dialog pinned to
 * the bottom of the screen, and posts the result to the server. The caller must call init before
 * showing it, because onCreateView inflates the layout given there and _init fills the fields from
 * the stored suspension. Picking a date opens the time picker, and together they fill
 * partnerSuspendDate and the label. Save, or a confirmed cancel, sets cancelSuspend and goes
 * through partnerSuspend to a POST request whose getParams reads that flag. On success the dialog
 * closes and the owning partner fragment reloads.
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
import android.view.WindowManager;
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
import com.renberel.kiospasjambi.fragment.admin.AdminInfoUsersPartnerFragment;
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

/**
 * The layout, partner id, preferences and owning fragment all come through init rather than
 * arguments, so none of them survive a recreation.
 */
public class PartnerSuspendDialog extends DialogFragment {
    private static final String TAG = PartnerSuspendDialog.class.getSimpleName();

    private ViewHolder viewHolder;
    private int layout;

    /**
     * Suspension date string handed in by init. While it is non-null, getParams sends it unchanged
     * instead of formatting partnerSuspendDate, and picking a new time sets it to null.
     */
    private String partner_suspend_date;
    private String partner_suspend_reason;
    private String user_vuid;

    // Calendar initialized with the current date and time
    private final Calendar partnerSuspendDate = Calendar.getInstance();

    /**
     * Serves both as the log prefix and as the request-queue tag for the save request.
     */
    private static final String TAG_SAVE_SUSPEND_PARTNER = "save_suspend_partner";

    private StringRequest strReq;
    private static final String TAG_USER_VUID = "user_vuid";
    private static final String TAG_PARTNER_SUSPEND_DATE = "partner_suspend_date";
    private static final String TAG_PARTNER_SUSPEND_REASON = "partner_suspend_reason";

    private PrefManager prefManager;

    /**
     * Read by getParams when the request is sent: true sends empty date and reason, false sends
     * the chosen values. Each button sets it just before calling partnerSuspend.
     */
    private boolean cancelSuspend = false;

    /**
     * Refreshed after a successful save, but only while it reports isLoaded.
     */
    private AdminInfoUsersPartnerFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated by the system: the layout, the partner and the preferences that init gave are gone, so the sheet closes
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public void onResume() {
        // Full width, height wrapping the content
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layout is whatever init stored, so init has to run before the dialog is shown.
        View view = inflater.inflate(layout, container, false);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // Bottom gravity plus a transparent window background leaves only the inflated layout's
        // own background visible.
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);

        // _init reads viewHolder, so it must run after the holder is built.
        _init();
        return view;
    }

    private void _init() {
        viewHolder.closeDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Getting new date from the DatePicker and updating the calendar
        DatePickerDialog.OnDateSetListener dateListener = (datePicker, year, month, day) -> {

            // DatePicker months are zero-based like Calendar.MONTH, so the value is stored without
            // adjustment; hour and minute keep their earlier values until the time picker sets
            // them.
            partnerSuspendDate.set(Calendar.YEAR, year);
            partnerSuspendDate.set(Calendar.MONTH, month);
            partnerSuspendDate.set(Calendar.DAY_OF_MONTH, day);

            // To select time after choosing date
            openTimePicker();

        };

        // Opening the DatePicker when the date field is clicked
        viewHolder.suspendDateText.setOnClickListener(view -> {

            // The user should typically choose a date before time. Since that's mandatory
            // by default it will be today's date and the current time
            new DatePickerDialog(getActivity(), dateListener, partnerSuspendDate.get(Calendar.YEAR), partnerSuspendDate.get(Calendar.MONTH), partnerSuspendDate.get(Calendar.DAY_OF_MONTH)).show();

        });

        viewHolder.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is filled only by an existing suspension or by updateLabel, so an
                // empty field means no date has been chosen yet.
                if (viewHolder.suspendDateText.length() > 0) {
                    cancelSuspend = false;
                    partnerSuspend();
                } else {
                    Toast.makeText(getContext(), R.string.dialog_suspend_partner_save_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // An existing suspension is shown and the cancel button is revealed; without one, the
        // button keeps the layout's default visibility.
        if (partner_suspend_date != null) {
            viewHolder.suspendDateText.setText(partner_suspend_date);
            viewHolder.cancelButton.setVisibility(View.VISIBLE);
        }

        if (partner_suspend_reason != null) {
            viewHolder.suspendReasonText.setText(partner_suspend_reason);
        }

        // Only the confirming button sends the cancel; the negative button just closes the alert
        // and leaves cancelSuspend unchanged.
        viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getString(R.string.dialog_suspend_partner_cancel_title))
                        .setMessage(getString(R.string.dialog_suspend_partner_cancel_message))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelSuspend = true;
                                partnerSuspend();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .create();
                alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                alertDialog.show();
            }
        });

        // Change Background Color
        CustomColor.changeBackgroundColorCustomCircle(getContext(), viewHolder.saveButton, 15);
    }

    /**
     * Runs right after a date is picked, so one date pick always goes on to a time pick before the
     * label changes.
     */
    private void openTimePicker() {

        // Initial hour and minute taken from the calendar
        int hour;
        int minute;

        // The picker opens on the calendar's current time, for example 14 and 37 at 14:37; the
        // trailing true selects 24-hour mode.
        hour = partnerSuspendDate.get(Calendar.HOUR_OF_DAY);
        minute = partnerSuspendDate.get(Calendar.MINUTE);

        // Creating a TimePicker dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), (view, hourOfDay, pickedMinute) -> {

            // Updating the Calendar object
            partnerSuspendDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
            partnerSuspendDate.set(Calendar.MINUTE, pickedMinute);

            // Providing seconds as 0 since TimePicker doesn't provide it
            partnerSuspendDate.set(Calendar.SECOND, 0);

            // clear error
            viewHolder.suspendDateLayout.setErrorEnabled(false);

            // Newly picked date replaces the stored one
            partner_suspend_date = null;

            // Calling method to update label
            updateLabel(viewHolder.suspendDateText, partnerSuspendDate);

        }, hour, minute, true);

        timePickerDialog.setTitle(getContext().getString(R.string.discount_start_time_picker));
        timePickerDialog.show();
    }

    // Method to assign the date to the label
    private void updateLabel(EditText editText, Calendar calendar) {
        // The label uses suspend_datetime_format, but getParams formats the calendar with
        // discount_datetime_result, so the visible text and the sent value may differ in form; the
        // label text itself is never sent.
        String datetimeFormat = getString(R.string.suspend_datetime_format);
        SimpleDateFormat sdf = new SimpleDateFormat(datetimeFormat, Locale.US);
        editText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Checks connectivity first, then login; either failure only shows a toast and sends nothing.
     */
    private void partnerSuspend() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                partnerSuspendOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void partnerSuspendOnline() {
        // Replaces whatever request init stored in strReq.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_SUSPEND,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_SAVE_SUSPEND_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A missing success key throws JSONException, which is only printed,
                            // so the dialog stays open without a message.
                            boolean success = jsonObject.getBoolean(ConstantsTag.TAG_SUCCESS);
                            if (success) {
                                // Closes first, then clears and reloads the partner detail so the
                                // new suspension state shows there.
                                dismiss();

                                if (fragment != null && fragment.isLoaded) {
                                    fragment.clearData();
                                    fragment.loadAdminPartnerDetail();
                                }
                            } else {
                                String error = jsonObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_SUSPEND_PARTNER, ConstantsTag.TAG_LOG_ERROR, error));
                                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an error response that has a body with a non-null message gives a toast;
                // errors with no network response, such as timeouts, log nothing and show nothing.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String errorJson = new String(response.data);

                    Log.i(TAG, errorJson);

                    try {
                        JSONObject errorObject = new JSONObject(errorJson);

                        if (!errorObject.isNull(ConstantsTag.TAG_MESSAGE)) {
                            String errorMessage = errorObject.getString(ConstantsTag.TAG_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s", TAG_SAVE_SUSPEND_PARTNER, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                            // The dialog may already be detached when the error arrives, so the
                            // toast is skipped without a context.
                            if (getContext() != null) {
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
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
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The token and language are read from prefManager each time Volley asks for the
                // headers.
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(TAG_USER_VUID, user_vuid);

                // A cancel sends both fields as empty strings, and whatever is typed in the reason
                // field is ignored.
                if (cancelSuspend) {
                    params.put(TAG_PARTNER_SUSPEND_DATE, "");
                    params.put(TAG_PARTNER_SUSPEND_REASON, "");
                } else {
                    // With no stored date, the calendar is formatted with Locale.US, so its digits
                    // and month names do not follow the device locale.
                    if (partner_suspend_date != null) {
                        params.put(TAG_PARTNER_SUSPEND_DATE, partner_suspend_date);
                    } else {
                        String dateFormat = getString(R.string.discount_datetime_result);
                        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
                        params.put(TAG_PARTNER_SUSPEND_DATE, sdf.format(partnerSuspendDate.getTime()));
                    }

                    // The reason is read from the field when the request is built and may be
                    // empty.
                    params.put(TAG_PARTNER_SUSPEND_REASON, viewHolder.suspendReasonText.getText().toString());
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_SAVE_SUSPEND_PARTNER);
    }

    /**
     * Must be called before the dialog is shown; nothing here is written to the saved state, which
     * is why a recreated instance closes itself in onCreate.
     */
    public void init(int layout, String user_vuid, PrefManager prefManager, StringRequest strReq, String partner_suspend_date, String partner_suspend_reason, AdminInfoUsersPartnerFragment fragment) {
        this.layout = layout;
        this.user_vuid = user_vuid;
        this.prefManager = prefManager;
        this.strReq = strReq;
        this.partner_suspend_date = partner_suspend_date;
        this.partner_suspend_reason = partner_suspend_reason;
        this.fragment = fragment;
    }

    /**
     * Looks up the views once per inflation; any id missing from the chosen layout leaves that
     * field null.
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
}
