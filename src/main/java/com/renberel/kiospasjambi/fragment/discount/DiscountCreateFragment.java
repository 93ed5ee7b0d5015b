/*
 * Shows a form for creating a discount and posts it to the partner discount endpoint. init wires
 * up the form: text watchers clear each field's error as the user edits it, four spinners are
 * filled from string arrays, and tapping the start or end date opens a date picker followed by a
 * time picker that write into startDateCalendar or endDateCalendar. The check menu item calls
 * saveDiscount, which validates the form and checks connectivity and login before
 * saveDiscountOnline sends a Volley POST built from the ViewHolder fields and both calendars. A
 * successful reply finishes the host activity with RESULT_OK, and onStop cancels any pending
 * request.
 */
package com.renberel.kiospasjambi.fragment.discount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscountCreateFragment extends Fragment {

    private static final String TAG = DiscountCreateFragment.class.getSimpleName();
    /**
     * Request parameter keys used in getParams; each value is sent as a string.
     */
    private static final String TAG_APP_UNIQUE_ID = "app_unique_id";
    private static final String TAG_CODE  = "code";
    private static final String TAG_VALUE  = "value";
    private static final String TAG_MIN_PRICE  = "min_price";
    private static final String TAG_MAX_PRICE  = "max_price";
    private static final String TAG_CATEGORY  = "category";
    private static final String TAG_PAYMENT_TYPE  = "payment_type";
    private static final String TAG_STYLE  = "style";
    private static final String TAG_TYPE  = "type";
    private static final String TAG_START_DATE  = "start_date";
    private static final String TAG_END_DATE  = "end_date";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_MAX_USE = "max_use";

    private String app_unique_id;
    private PrefManager prefManager;
    /**
     * True until the first onCreateView after onCreate has set the toolbar title; a view recreated
     * later keeps the title it already has.
     */
    private boolean isFirst = true;

    // Create
    private static final String TAG_CREATE_DISCOUNT_CREATE = "discount_create";
    private StringRequest strReq;

    private View rootView;
    private ViewHolder viewHolder;

    /**
     * Both calendars start at the moment the fragment is built, so each picker opens on the
     * current date and time until the user picks something.
     */
    private Calendar startDateCalendar = Calendar.getInstance();
    private Calendar endDateCalendar = Calendar.getInstance();

    public DiscountCreateFragment() {
        // Without this call the host would not ask the fragment for its check menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting here means every newly created fragment instance sets the title once in
        // onCreateView.
        isFirst = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_discount_form, container, false);
        // The holder is also stored as the root view's tag.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        init();
        if (isFirst) {
            isFirst = false;
            loadDiscount();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A true layout-colour-icon preference selects the black check menu; otherwise the default
        // check menu is inflated.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        } else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the check item triggers a save. The keyboard is hidden first so the toasts and
        // errors that follow can be seen.
        if (item.getItemId() == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            saveDiscount(item);
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        getActivity().getIntent();
        // prefManager is created here, and later code depends on it: the menu, the login check and
        // the request headers.
        prefManager = new PrefManager(getActivity());
        // Each watcher clears the error that validateDiscount set on its layout as soon as that
        // field changes, so a fixed field stops showing the message.
        viewHolder.codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.codeLayout.setErrorEnabled(false);
            }
        });
        viewHolder.valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.valueLayout.setErrorEnabled(false);
            }
        });
        viewHolder.minPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.minPriceLayout.setErrorEnabled(false);
            }
        });
        viewHolder.maxPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.maxPriceLayout.setErrorEnabled(false);
            }
        });
        viewHolder.quantityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.quantityLayout.setErrorEnabled(false);
            }
        });

        // The spinner entries come from string arrays, and the selected position (not the label)
        // is what is sent to the server, so the order in these arrays must match what the server
        // expects.
        ArrayAdapter<CharSequence> discountCategoryAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discount_category, R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        discountCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        viewHolder.categorySpinner.setAdapter(discountCategoryAdapter);

        ArrayAdapter<CharSequence> discountPaymentTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discount_payment_type, R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        discountPaymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        viewHolder.paymentTypeSpinner.setAdapter(discountPaymentTypeAdapter);

        ArrayAdapter<CharSequence> discountStyleAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discount_style, R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        discountStyleAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        viewHolder.styleSpinner.setAdapter(discountStyleAdapter);

        ArrayAdapter<CharSequence> discountTypeAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discount_type, R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        discountTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        viewHolder.typeSpinner.setAdapter(discountTypeAdapter);

        viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The value hint names the chosen discount type, taken from the same array that
                // fills the spinner, so index i always matches.
                viewHolder.valueLayout.setHint(String.format(getString(R.string.discount_value_format), getResources().getStringArray(R.array.discount_type)[i]));
                // Position 1 is the only type that shows the maximum price field. Any other type
                // hides it, but its text is still sent.
                if (i == 1) {
                    viewHolder.maxPriceLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.maxPriceLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Sets the starting hint for position 0, because the listener above may not have run
        // before the form is first shown.
        viewHolder.valueLayout.setHint(String.format(getString(R.string.discount_value_format), getResources().getStringArray(R.array.discount_type)[0]));

        // Picking a date updates only year, month and day on startDateCalendar and then opens the
        // time picker. The label is written only after a time is chosen.
        final DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                startDateCalendar.set(Calendar.YEAR, year);
                startDateCalendar.set(Calendar.MONTH, month);
                startDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                openTimePicker();
            }
        };

        viewHolder.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the calendar's current values, so a second tap starts from
                // the last choice.
                new DatePickerDialog(getActivity(), dateListener, startDateCalendar
                        .get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH),
                        startDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Same chain for the end date: the date goes into endDateCalendar, then openEndTimePicker
        // finishes it.
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                endDateCalendar.set(Calendar.YEAR, year);
                endDateCalendar.set(Calendar.MONTH, month);
                endDateCalendar.set(Calendar.DAY_OF_MONTH, day);
                openEndTimePicker();
            }
        };

        viewHolder.endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(), endDateListener, endDateCalendar
                        .get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH),
                        endDateCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void openTimePicker() {
        // Start from the currently selected start time
        int mHour = startDateCalendar.get(Calendar.HOUR_OF_DAY);
        // The picker opens at the calendar's current hour and minute, in 24-hour mode because of
        // the final true argument.
        int mMinute = startDateCalendar.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startDateCalendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so the stored time is exactly the hour and minute that were
                // picked. The date-field error is cleared here because this field has no text
                // watcher.
                startDateCalendar.set(Calendar.SECOND, 0);
                viewHolder.startDateLayout.setErrorEnabled(false);
                updateLabel(viewHolder.startDateText, startDateCalendar);
            }
        }, mHour, mMinute, true);
        mTimePicker.setTitle(getContext().getString(R.string.discount_start_time_picker));
        mTimePicker.show();
    }

    private void openEndTimePicker() {
        // Start from the currently selected end time
        int mHour = endDateCalendar.get(Calendar.HOUR_OF_DAY);
        // Mirrors openTimePicker for endDateCalendar and the end date field.
        int mMinute = endDateCalendar.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endDateCalendar.set(Calendar.MINUTE, minute);
                // Zeroes seconds and clears the end-date error, like the start-time handler.
                endDateCalendar.set(Calendar.SECOND, 0);
                viewHolder.endDateLayout.setErrorEnabled(false);
                updateLabel(viewHolder.endDateText, endDateCalendar);
            }
        }, mHour, mMinute, true);
        mTimePicker.setTitle(getContext().getString(R.string.discount_end_time_picker));
        mTimePicker.show();
    }

    private void updateLabel(EditText text, Calendar calendar) {
        String myFormat = getString(R.string.discount_datetime_format);
        // Locale.US keeps digits and month names fixed whatever the device language. This display
        // format is separate from discount_datetime_result, which is used for the value sent to
        // the server.
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        text.setText(sdf.format(calendar.getTime()));
    }

    private void loadDiscount() {
        // For a new discount, loading only sets the toolbar title; no data is fetched.
        viewHolder.toolbarText.setText(getString(R.string.discount_create_title));
    }

    private void saveDiscount(final MenuItem menuItem) {
        // The item stays disabled while a save is under way so repeated taps cannot send duplicate
        // requests. Every branch below, and both request callbacks, re-enable it.
        menuItem.setEnabled(false);
        if (validateDiscount()) {
            // The checks run in order: the form first, then connectivity, then login. Each failure
            // shows a toast and re-enables the item.
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    saveDiscountOnline(menuItem);
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    menuItem.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                menuItem.setEnabled(true);
            }
        } else {
            menuItem.setEnabled(true);
        }
    }

    private void saveDiscountOnline(final MenuItem menuItem) {
        // The request is kept in strReq so onStop can cancel it. Both callbacks use getActivity
        // and getContext, which need the fragment to still be attached.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_APP_PARTNER_DISCOUNT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_CREATE_DISCOUNT_CREATE, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The reply must be a JSON object with a boolean success flag. If the flag is
                    // missing or the body is not JSON, the catch below shows the parser's message.
                    boolean success = jObj.getBoolean(ConstantsTag.TAG_SUCCESS);
                    if (success) {
                        // On success the host activity returns RESULT_OK to its caller and closes,
                        // which removes this form.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // On failure the server's message field is logged and shown to the user.
                        String errorMsg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CREATE_DISCOUNT_CREATE, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                } //end try catch
                // Runs after every parsed or unparsed response, so the check item becomes usable
                // again unless the activity has already finished.
                menuItem.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including HTTP error statuses, is reported with the generic
                // no-connection message. The raw response body is only logged, decoded with the
                // platform default charset.
                menuItem.setEnabled(true);
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_LONG).show();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String errorString = new String(response.data);
                    Log.i(TAG, errorString);
                } //end if
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> params = new HashMap<>();
                params.put("Accept","application/json");
                // Authenticates with the bearer token stored in PrefManager and asks for replies
                // in the language saved there.
                params.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                params.put("Accept-Language", prefManager.getLanguage());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Text fields are sent as typed; maxPriceText holds at least "0" because
                // validateDiscount fills it in.
                params.put(TAG_CODE, viewHolder.codeText.getText().toString());
                params.put(TAG_VALUE, viewHolder.valueText.getText().toString());
                params.put(TAG_MIN_PRICE, viewHolder.minPriceText.getText().toString());
                params.put(TAG_MAX_PRICE, viewHolder.maxPriceText.getText().toString());
                // Category, style and type send the zero-based spinner position as a string.
                params.put(TAG_CATEGORY, String.valueOf(viewHolder.categorySpinner.getSelectedItemPosition()));
                // Payment type is shifted down by one: position 0 sends "-1", position 1 sends
                // "0", position 2 sends "1".
                params.put(TAG_PAYMENT_TYPE, String.valueOf(viewHolder.paymentTypeSpinner.getSelectedItemPosition() - 1));
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));
                params.put(TAG_TYPE, String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));
                // Dates are sent in the discount_datetime_result format, which is separate from
                // the on-screen label format, and with Locale.US digits.
                String dateFormat = getString(R.string.discount_datetime_result);
                SimpleDateFormat stf = new SimpleDateFormat(dateFormat, Locale.US);
                // The full calendar values are sent even if the user never opened a picker; in
                // that case they still hold the time the fragment was built.
                params.put(TAG_START_DATE, stf.format(startDateCalendar.getTime()));
                params.put(TAG_END_DATE, stf.format(endDateCalendar.getTime()));
                params.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());
                // maxUseText is sent without any emptiness check, so it may be an empty string.
                params.put(TAG_MAX_USE, viewHolder.maxUseText.getText().toString());

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CREATE_DISCOUNT_CREATE);
    }

    /**
     * Checks every required field instead of stopping at the first empty one, so all error
     * messages appear together. Returns false if any of code, value, minimum price or quantity is
     * empty. Only emptiness is checked, not the values themselves.
     */
    private Boolean validateDiscount() {
        String emptyFormat = getString(R.string.form_error_empty);
        // The result is a boxed Boolean that is never null: it starts true and is only ever set to
        // false.
        Boolean result = true;

        String codeFieldName = getString(R.string.discount_code_hint);
        // length() counts characters, so a field holding only spaces passes this check.
        int textLength = viewHolder.codeText.length();
        if (textLength == 0) {
            viewHolder.codeLayout.setError(String.format(emptyFormat, codeFieldName));
            result = false;
        } //end if

        String valueFieldName = getString(R.string.discount_value);
        textLength = viewHolder.valueText.length();
        if (textLength == 0) {
            viewHolder.valueLayout.setError(String.format(emptyFormat, valueFieldName));
            result = false;
        } //end if

        String minPriceFieldName = getString(R.string.discount_min_price);
        textLength = viewHolder.minPriceText.length();
        if (textLength == 0) {
            viewHolder.minPriceLayout.setError(String.format(emptyFormat, minPriceFieldName));
            result = false;
        } //end if

        // An empty maximum price is not an error. It is filled with "0" so the request always
        // carries a number, and this setText also fires the max-price watcher, which clears its
        // error.
        textLength = viewHolder.maxPriceText.length();
        if (textLength == 0) {
            viewHolder.maxPriceText.setText("0");
        } //end if

        String quantityFieldName = getString(R.string.discount_quantity);
        textLength = viewHolder.quantityText.length();
        if (textLength == 0) {
            viewHolder.quantityLayout.setError(String.format(emptyFormat, quantityFieldName));
            result = false;
        } //end if

        return result;
    }

    @Override
    public void onStop() {
        // Cancelling here keeps the response callbacks from running against a stopped fragment,
        // for example calling finish or showing a toast after the user has left.
        if (strReq != null) strReq.cancel();
        super.onStop();
    }

    /**
     * Looks up every form view once, so the listeners, the validation and getParams share the same
     * references.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText codeText;
        public final TextInputLayout codeLayout;
        public final AppCompatEditText valueText;
        public final TextInputLayout valueLayout;
        public final AppCompatEditText minPriceText;
        public final TextInputLayout minPriceLayout;
        public final AppCompatEditText maxPriceText;
        public final TextInputLayout maxPriceLayout;
        public final Spinner categorySpinner;
        public final Spinner paymentTypeSpinner;
        public final Spinner styleSpinner;
        public final Spinner typeSpinner;
        public final TextInputLayout startDateLayout;
        public final EditText startDateText;
        public final TextInputLayout endDateLayout;
        public final EditText endDateText;
        public final AppCompatEditText quantityText;
        public final TextInputLayout quantityLayout;
        public final AppCompatEditText maxUseText;
        public final TextInputLayout maxUseLayout;

        public ViewHolder(View rootView, Activity activity) {
            // The title view belongs to the host activity's toolbar, so it is looked up through
            // the activity rather than through rootView.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            codeText = rootView.findViewById(R.id.code);
            codeLayout = rootView.findViewById(R.id.code_layout);
            valueText = rootView.findViewById(R.id.value);
            valueLayout = rootView.findViewById(R.id.value_layout);
            minPriceText = rootView.findViewById(R.id.min_price);
            minPriceLayout = rootView.findViewById(R.id.min_price_layout);
            maxPriceText = rootView.findViewById(R.id.max_price);
            maxPriceLayout = rootView.findViewById(R.id.max_price_layout);
            categorySpinner = rootView.findViewById(R.id.spinner_category);
            paymentTypeSpinner = rootView.findViewById(R.id.spinner_payment_type);
            styleSpinner = rootView.findViewById(R.id.spinner_style);
            typeSpinner = rootView.findViewById(R.id.spinner_type);
            startDateLayout = rootView.findViewById(R.id.start_date_layout);
            startDateText = rootView.findViewById(R.id.start_date);
            endDateLayout = rootView.findViewById(R.id.end_date_layout);
            endDateText = rootView.findViewById(R.id.end_date);
            quantityText = rootView.findViewById(R.id.quantity);
            quantityLayout = rootView.findViewById(R.id.quantity_layout);
            maxUseText = rootView.findViewById(R.id.max_use);
            maxUseLayout = rootView.findViewById(R.id.max_use_layout);
        }
    }

}
