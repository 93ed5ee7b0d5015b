/*
 * Lets a user request a pickup for the order whose id comes from the launching intent, by entering
 * a note, a pickup date and time, and a place picked from Places autocomplete. The three inputs
 * are checked, then posted as form fields to the pickup-request endpoint through the app's shared
 * Volley queue. pickupCalendar is filled in two steps, the date first and then the time, and its
 * formatted text in the date field is what gets sent. The place name and coordinates are set only
 * when a place is selected. The submit button stays disabled while a request is pending and is
 * re-enabled on every path except success, which returns RESULT_OK and finishes the host activity.
 */
package com.renberel.kiospasjambi.fragment.ordersell;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderSellRequestPickupFragment extends Fragment {
    private static final String TAG = OrderSellRequestPickupFragment.class.getSimpleName();
    /**
     * Used as the log prefix and as the queue tag for the request.
     */
    private static final String TAG_REQUEST_PICKUP = "order_sell_request_pickup";

    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_NOTE = "note";
    private static final String TAG_PICKUP_DATE = "pickup_date";
    private static final String TAG_PICKUP_LAT = "pickup_lat";
    private static final String TAG_PICKUP_LNG = "pickup_lng";
    private static final String TAG_PICKUP_ADDRESS = "pickup_address";
    private static final String TAG_ERROR_CODE = "error_code";
    /**
     * The server error code that shows a blocking dialog instead of a toast.
     */
    private static final int INVALID_WAYBILL = 23;

    private View rootView;
    private ViewHolder viewHolder;
    private String unique_id;
    /**
     * The request last sent; onStop keeps a reference to it so it can cancel it.
     */
    private StringRequest strReq;
    private PrefManager prefManager;

    /**
     * Starts at the current moment, so the pickers first open at today and the current time; later
     * openings show the last chosen values.
     */
    private Calendar pickupCalendar=Calendar.getInstance();
    /**
     * Set only by onPlaceSelected; validate rejects submission while either this or mLocation is
     * null.
     */
    private String address;
    private Location mLocation;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order_sell_request_pickup, container, false);
        viewHolder = new ViewHolder(rootView, getActivity(), this);
        // Storing the holder as the root view's tag makes it reachable from the view alone.
        rootView.setTag(viewHolder);

        // Get data from intent
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID);

        // Must run after viewHolder exists, because init reads its views.
        init();

        return rootView;
    }

    /**
     * Wires the place picker, note field, date field and submit button, and sets the toolbar title
     * shown in the host activity.
     */
    private void init() {
        prefManager=new PrefManager(getContext());
        viewHolder.toolbarText.setText(getString(R.string.order_sell_request_pickup_title));

        // Each new view starts with no place, so the user must pick one before submitting.
        address=null;
        mLocation=null;
        viewHolder.addressFragment.setHint(getString(R.string.order_sell_request_pickup_location_hint));
        // Places may be initialized only once per process, so this skips the call if another
        // screen has already done it.
        if (!Places.isInitialized()) {
            Places.initialize(getActivity().getApplicationContext(), getString(R.string.map_key));
        }
        // Limits autocomplete suggestions to a single country code.
        viewHolder.addressFragment.setCountry("ID");
        // Only these two fields are requested, so only the name and coordinates are read from the
        // selected Place.
        viewHolder.addressFragment.setPlaceFields(Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG));
        viewHolder.addressFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // The place name serves as the pickup address text; its coordinates are copied
                // into mLocation for the lat and lng parameters.
                address = place.getName();
                mLocation = new Location("");
                mLocation.setLatitude(place.getLatLng().latitude);
                mLocation.setLongitude(place.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {

            }
        });

        viewHolder.noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the empty-note error that validate set.
                viewHolder.noteLayout.setErrorEnabled(false);
            }
        });

        viewHolder.submitWaybillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Stores only year, month and day; the hour and minute are set afterwards by the time
        // picker, and only then is the label written.
        final DatePickerDialog.OnDateSetListener pickupDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                pickupCalendar.set(Calendar.YEAR, year);
                pickupCalendar.set(Calendar.MONTH, monthOfYear);
                pickupCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                openTimePicker(); // After the date is set, ask for the time
            }
        };

        viewHolder.pickupDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens at whatever date pickupCalendar holds, so a second opening
                // shows the previous choice.
                new DatePickerDialog(getActivity(), pickupDate, pickupCalendar
                        .get(Calendar.YEAR), pickupCalendar.get(Calendar.MONTH),
                        pickupCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        CustomColor.changeBackgroundColor(getContext(), viewHolder.submitWaybillButton);
    }

    /**
     * Second step of picking a date: shows a 24-hour time picker preset to the calendar's current
     * hour and minute.
     */
    private void openTimePicker(){
        int hour = pickupCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = pickupCalendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        pickupCalendar.set(Calendar.HOUR_OF_DAY,selectedHour);
                        pickupCalendar.set(Calendar.MINUTE,selectedMinute);
                        // Seconds are zeroed so the stored value is a whole minute, whatever
                        // second the calendar was created at.
                        pickupCalendar.set(Calendar.SECOND,0);
                        viewHolder.pickupDateLayout.setErrorEnabled(false);
                        // Writing the label is what satisfies the date check in validate, because
                        // validate checks the field's text, not the calendar.
                        updateLabel(viewHolder.pickupDateText, pickupCalendar);
                    }
                }, hour, minute, true);
        timePickerDialog.setTitle(getContext().getString(R.string.discount_start_time_picker));
        timePickerDialog.show();
    }

    private void updateLabel(EditText editText, Calendar calendar) {
        String myFormat = getString(R.string.discount_datetime_format);
        // Locale.US keeps digits and month names the same on every device, so the server receives
        // one fixed format.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        editText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Disables the button at once to block repeated taps, then re-enables it on any branch that
     * does not send a request.
     */
    private void submit() {
        viewHolder.submitWaybillButton.setEnabled(false);

        if (validate()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    // The note is captured now; the other fields are read later, inside getParams.
                    submitOnline(viewHolder.noteText.getText().toString());
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    viewHolder.submitWaybillButton.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                viewHolder.submitWaybillButton.setEnabled(true);
            }
        } else {
            viewHolder.submitWaybillButton.setEnabled(true);
        }
    }

    /**
     * Builds a POST whose callbacks run on the main thread; success closes the screen, and any
     * failure re-enables the button for a retry.
     */
    private void submitOnline(final String note) {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_SELL_PARTNER_REQUEST_PICKUP,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PICKUP, ConstantsTag.TAG_LOG_RESPONSE, response));
                    try {
                        JSONObject jResponse=new JSONObject(response);
                        boolean error=jResponse.getBoolean(ConstantsTag.TAG_ERROR);
                        if (!error){
                            // RESULT_OK tells the caller the pickup request was accepted.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else {
                            String errorMsg=jResponse.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                            // A missing or null error_code becomes 0, which falls to the toast
                            // branch; for example {"error":true,"message":"x"} shows the toast
                            // "x".
                            int errorCode = !jResponse.isNull(TAG_ERROR_CODE)
                                    ? jResponse.getInt(TAG_ERROR_CODE)
                                    : 0;
                            Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PICKUP, ConstantsTag.TAG_LOG_ERROR, errorMsg));

                            viewHolder.submitWaybillButton.setEnabled(true);

                            if (errorCode == INVALID_WAYBILL) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.order_sell_invalid_waybill_title)).setMessage(getString(R.string.order_sell_invalid_waybill_message)).setCancelable(false)
                                        .setPositiveButton(getString(R.string.ok), null);
                                AlertDialog alert = builder.create();
                                alert.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alert));
                                alert.show();
                            } else {
                                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        // JSON error
                        e.printStackTrace();
                        // A response that is not valid JSON, or that has no error flag, ends here
                        // and shows the parser's message.
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();

                        viewHolder.submitWaybillButton.setEnabled(true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, String.format("[%s][%s] %s", TAG_REQUEST_PICKUP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));


                    viewHolder.submitWaybillButton.setEnabled(true);
                }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the request body, so the date text is read at
                // send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_UNIQUE_ID, unique_id);
                params.put(TAG_NOTE, note);
                params.put(TAG_PICKUP_DATE, viewHolder.pickupDateText.getText().toString());
                // mLocation and address are non-null here, because submitOnline is only reached
                // after validate passes.
                params.put(TAG_PICKUP_LAT, String.valueOf(mLocation.getLatitude()));
                params.put(TAG_PICKUP_LNG, String.valueOf(mLocation.getLongitude()));
                params.put(TAG_PICKUP_ADDRESS, address);

                return params;
            }

        };

        // The tag lets the shared queue group this request.
        AppController.getInstance().addToRequestQueue(strReq, TAG_REQUEST_PICKUP);
    }

    /**
     * Runs every check instead of stopping at the first, so all problems are shown at once; the
     * note error goes on its field, the others appear as long toasts.
     */
    private Boolean validate() {
        String errorFormat = getString(R.string.form_error_empty);

        Boolean isValid = true;

        // Validate note
        String name = getString(R.string.order_sell_request_pickup_note_hint);
        if (viewHolder.noteText.length() == 0) {
            viewHolder.noteLayout.setError(String.format(errorFormat, name));
            isValid = false;
        }

        // Validate date
        name = getString(R.string.order_sell_request_pickup_date);
        // Empty until both pickers have finished, because only the time listener writes this
        // field.
        if (viewHolder.pickupDateText.length() == 0) {
            Toast.makeText(getContext(), String.format(errorFormat, name), Toast.LENGTH_LONG).show();
            isValid = false;
        }

        // Validate location
        name = getString(R.string.order_sell_request_pickup_location);
        if (address == null || mLocation == null) {
            Toast.makeText(getContext(), String.format(errorFormat, name), Toast.LENGTH_LONG).show();
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onStop() {
        // Volley does not deliver callbacks for a cancelled request, so a reply that arrives after
        // the screen stops is ignored.
        if (strReq != null)
            strReq.cancel();

        // Re-enabled here because cancelling may skip the callbacks that would normally do it.
        viewHolder.submitWaybillButton.setEnabled(true);

        super.onStop();
    }

    /**
     * Caches the views this fragment uses, including the autocomplete fragment nested in its
     * layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;

        public final Button submitWaybillButton;

        public final TextInputLayout noteLayout;
        public final AppCompatEditText  noteText;

        public final TextInputLayout pickupDateLayout;
        public final AppCompatEditText pickupDateText;

        public final AutocompleteSupportFragment addressFragment;

        public ViewHolder(View rootView, Activity activity, Fragment fragment) {
            // The toolbar title belongs to the host activity's layout, not to this fragment's
            // view.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            submitWaybillButton = rootView.findViewById(R.id.button_submit_waybill);

            noteLayout = rootView.findViewById(R.id.submit_waybill_note_layout);
            noteText = rootView.findViewById(R.id.submit_waybill_note);
            pickupDateLayout = rootView.findViewById(R.id.pickup_date_layout);
            pickupDateText = rootView.findViewById(R.id.pickup_date);
            // The autocomplete widget is a child fragment, so it is found through the child
            // fragment manager rather than with findViewById.
            addressFragment = (AutocompleteSupportFragment) fragment.getChildFragmentManager().findFragmentById(R.id.pickup_address);
        }
    }
}
