/*
 * Loads one discount from the partner discount endpoint, fills an edit form with it, and sends
 * either a PUT with the edited values or a DELETE for the same record. onCreateView builds the
 * view holder and runs init, which reads the discount id and preferences. Only on the first view
 * creation does it then fetch the record, and the response flows through loadDiscount into the
 * fields and the two date calendars. Those calendars are shared by the date/time pickers,
 * loadDiscount and the PUT body, so they, not the visible text, hold the dates that are sent. The
 * last queued request is kept so onStop can cancel it, and a successful update or delete finishes
 * the host activity with RESULT_OK.
 */
package com.renberel.kiospasjambi.fragment.discount;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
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
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Discount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen for an existing discount. Every request targets the endpoint URL followed by
 * unique_id, and every request sends the same bearer, accept and language headers.
 */
public class DiscountUpdateFragment extends Fragment {

    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String TAG = "DiscountCreateFragment";

    // Discount update
    private static final String TAG_UPDATE_DISCOUNT_UPDATE = "discount_update";

    // Discount delete
    private static final String TAG_UPDATE_DISCOUNT_DELETE = "discount_delete";

    // Discount view
    private static final String TAG_UPDATE_DISCOUNT_VIEW = "discount_view";

    /**
     * Parameter names for the form body built in getParams. Each key carries one form field or one
     * spinner position.
     */
    private static final String TAG_CODE = "code";
    private static final String TAG_VALUE = "value";
    private static final String TAG_MIN_PRICE = "min_price";
    private static final String TAG_MAX_PRICE = "max_price";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_STYLE = "style";
    private static final String TAG_TYPE = "type";
    private static final String TAG_START_DATE = "start_date";
    private static final String TAG_END_DATE = "end_date";
    private static final String TAG_QUANTITY = "quantity";
    private static final String TAG_MAX_USE = "max_use";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_DISCOUNT = "discount";

    /**
     * Holder type declared in DiscountCreateFragment. It is rebuilt on every onCreateView, so it
     * always points at the current view hierarchy.
     */
    private DiscountCreateFragment.ViewHolder viewHolder;
    private View rootView;
    private PrefManager prefManager;

    /**
     * Set back to true in onCreate and cleared by the first onCreateView. A later view creation on
     * the same fragment instance therefore does not fetch the discount again.
     */
    private boolean isFirst = true;

    /**
     * Read from the activity intent in init. It is appended to the endpoint URL for GET, PUT and
     * DELETE; if the extra is absent it is null, and String.format writes it as the text null.
     */
    private String unique_id;
    /**
     * Both calendars start at the current time. Only a picker or loadDiscount changes them, so a
     * PUT sent before either happens carries the time the fragment was created.
     */
    private Calendar startDateCalendar = Calendar.getInstance();
    private Calendar endDateCalendar = Calendar.getInstance();

    /**
     * Each online call overwrites this field. onStop can therefore cancel only the most recently
     * queued request.
     */
    private StringRequest strReq;

    /**
     * Filled only by a successful GET that has a non-null data object. loadDiscount reads it right
     * after it is assigned.
     */
    private Discount discount;

    /**
     * Registers for options-menu callbacks. Without this call, onCreateOptionsMenu and
     * onOptionsItemSelected would not be called for this fragment.
     */
    public DiscountUpdateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting a new fragment instance always allows one fetch in the following onCreateView.
        isFirst = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The form layout is inflated without attaching it to container, because the fragment
        // system attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_discount_form, container, false);
        viewHolder = new DiscountCreateFragment.ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // init must run before viewDiscount. viewDiscount needs prefManager, and
        // viewDiscountOnline needs unique_id; init sets both.
        init();

        if (isFirst) {
            isFirst = false;
            viewDiscount();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Picks the menu resource from the icon-colour preference. A true value inflates the black
        // variant, and anything else inflates the default one.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_delete_black, menu);
        } else if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_delete_black, menu);
        } else {
            inflater.inflate(R.menu.check_delete, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The check item submits the update and the delete item starts the delete confirmation.
        // The soft keyboard is hidden first in both cases.
        int id = item.getItemId();

        if (id == R.id.check) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            updateDiscount(item);
        } else if (id == R.id.delete) {
            FunctionsGlobal.HideSoftKeyboard(getActivity());
            deleteDiscount(item);
        }

        // The superclass result is returned even for the two handled ids.
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        // prefManager is created here, so nothing that reads preferences may run before init.
        unique_id = getActivity().getIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_DISCOUNT_ID);
        prefManager = new PrefManager(getActivity());

        // Each watcher clears its field's error once the text changes. An error set by
        // validateDiscount stays visible only until the user edits that field.
        viewHolder.codeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.codeLayout.setErrorEnabled(false);
            }
        });

        viewHolder.valueText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.valueLayout.setErrorEnabled(false);
            }
        });

        viewHolder.minPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.minPriceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.maxPriceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.maxPriceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.quantityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.quantityLayout.setErrorEnabled(false);
            }
        });

        // Each spinner is filled from an array resource. The selected position is the integer
        // exchanged with the server: directly for category, style and type, and shifted by one for
        // payment type.
        ArrayAdapter<CharSequence> discountCategoryAdapter = ArrayAdapter
                .createFromResource(getContext(), R.array.discount_category, R.layout.simple_spinner_item);
        discountCategoryAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.categorySpinner.setAdapter(discountCategoryAdapter);

        ArrayAdapter<CharSequence> discountPaymentTypeAdapter = ArrayAdapter
                .createFromResource(getContext(), R.array.discount_payment_type, R.layout.simple_spinner_item);
        discountPaymentTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.paymentTypeSpinner.setAdapter(discountPaymentTypeAdapter);

        ArrayAdapter<CharSequence> discountStyleAdapter = ArrayAdapter
                .createFromResource(getContext(), R.array.discount_style, R.layout.simple_spinner_item);
        discountStyleAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.styleSpinner.setAdapter(discountStyleAdapter);

        ArrayAdapter<CharSequence> discountTypeAdapter = ArrayAdapter
                .createFromResource(getContext(), R.array.discount_type, R.layout.simple_spinner_item);
        discountTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        viewHolder.typeSpinner.setAdapter(discountTypeAdapter);

        // The value hint names the selected type. Position 1 is the only type that shows the max
        // price field; every other position hides it.
        viewHolder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The label is looked up by the same position in the same array resource the
                // adapter uses, so hint and spinner text stay in step.
                viewHolder.valueLayout.setHint(String.format(
                        getString(R.string.discount_value_format),
                        getResources().getStringArray(R.array.discount_type)[position]
                ));

                // Hiding the field changes only what is shown. getParams still sends max price,
                // and validateDiscount fills it with 0 when it is empty.
                if (position == 1) {
                    viewHolder.maxPriceLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.maxPriceLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Choosing a date writes year, month and day into the start calendar and then opens the
        // time picker. If the time picker is dismissed, the calendar already holds the new date
        // but the label still shows the old text.
        final DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                startDateCalendar.set(Calendar.YEAR, year);
                startDateCalendar.set(Calendar.MONTH, monthOfYear);
                startDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                openTimePicker();
            }
        };

        viewHolder.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's current value: the loaded start date after
                // loadDiscount, otherwise the creation time.
                new DatePickerDialog(getActivity(), startDateListener,
                        startDateCalendar.get(Calendar.YEAR),
                        startDateCalendar.get(Calendar.MONTH),
                        startDateCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        // Mirror of the start-date chain, but it writes to endDateCalendar and continues into
        // openEndTimePicker.
        final DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDateCalendar.set(Calendar.YEAR, year);
                endDateCalendar.set(Calendar.MONTH, monthOfYear);
                endDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                openEndTimePicker();
            }
        };

        viewHolder.endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the end calendar's current value, with the same defaults as the start
                // picker.
                new DatePickerDialog(getActivity(), endDateListener,
                        endDateCalendar.get(Calendar.YEAR),
                        endDateCalendar.get(Calendar.MONTH),
                        endDateCalendar.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });
    }

    /**
     * Asks for the start time in 24-hour mode, seeded from the start calendar's hour and minute.
     */
    private void openTimePicker() {
        int hour = startDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = startDateCalendar.get(Calendar.MINUTE);

        TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startDateCalendar.set(Calendar.MINUTE, minute);
                // Seconds are zeroed so a chosen time never keeps seconds left over from the
                // creation time or the loaded value.
                startDateCalendar.set(Calendar.SECOND, 0);

                // Clears the start-date error before the label is rewritten.
                viewHolder.startDateLayout.setErrorEnabled(false);

                // The label is updated only here, so the text changes only after both a date and a
                // time have been chosen.
                updateLabel(viewHolder.startDateText, startDateCalendar);
            }
        }, hour, minute, true);

        // The title comes from a string resource, so only the title differs between the start and
        // end dialogs.
        timePicker.setTitle(getContext().getString(R.string.discount_start_time_picker));
        timePicker.show();
    }

    /**
     * Same as openTimePicker, but it reads and writes endDateCalendar and the end-date views.
     */
    private void openEndTimePicker() {
        int hour = endDateCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = endDateCalendar.get(Calendar.MINUTE);

        TimePickerDialog timePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                endDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                endDateCalendar.set(Calendar.MINUTE, minute);
                // Zeroes seconds on the end time, as the start picker does.
                endDateCalendar.set(Calendar.SECOND, 0);

                viewHolder.endDateLayout.setErrorEnabled(false);

                updateLabel(viewHolder.endDateText, endDateCalendar);
            }
        }, hour, minute, true);

        timePicker.setTitle(getContext().getString(R.string.discount_end_time_picker));
        timePicker.show();
    }

    /**
     * Formats a calendar for display using a pattern from string resources. Locale.US keeps digits
     * and month names fixed whatever the device language.
     */
    private void updateLabel(EditText editText, Calendar calendar) {
        // This display pattern is separate from discount_datetime_result, which formats the values
        // sent. The text field is display only, and the calendar is what gets submitted.
        String myFormat = getString(R.string.discount_datetime_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        editText.setText(sdf.format(calendar.getTime()));
    }

    /**
     * Checks connectivity first and then the login state, and shows a short toast for whichever
     * check fails. Nothing retries, so a failed check leaves the form empty.
     */
    private void viewDiscount() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * GETs the single discount. With success true and non-null data it builds the model and fills
     * the form. With success true but null data it does nothing. With success false it shows the
     * server message.
     */
    private void viewDiscountOnline() {
        strReq = new StringRequest(
                Request.Method.GET,
                String.format("%s/%s", ConstantsUrl.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_VIEW, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObject = new JSONObject(response);
                            // getBoolean throws JSONException when the flag is missing or not a
                            // boolean. The catch below only prints that exception.
                            boolean success = jObject.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                if (!jObject.isNull(ConstantsTag.TAG_DATA)) {
                                    JSONObject jData = jObject.getJSONObject(ConstantsTag.TAG_DATA);
                                    discount = new Discount(jData, 1);

                                    loadDiscount();
                                }
                            } else {
                                // This read uses TAG_MESSAGE, whereas the update and delete
                                // handlers read TAG_ERROR_MESSAGE.
                                String errorMessage = jObject.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_VIEW, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A load failure only logs the error body. No toast is shown and the form
                        // stays unfilled.
                        NetworkResponse err = error.networkResponse;

                        if (err != null && err.data != null) {
                            // The error body is decoded with the platform default charset.
                            String errorString = new String(err.data);
                            Log.i(TAG, errorString);
                        }
                    }
                }) {

            // Adds the saved bearer token and the app's language preference to the request, and
            // asks for a JSON reply.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

        };

        // The request is queued under the view tag, which is also the tag used in this request's
        // log lines.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_VIEW);
    }

    /**
     * Copies the loaded model into the form and sets the toolbar title. It is called only after a
     * successful GET, so discount is non-null here.
     */
    private void loadDiscount() {
        viewHolder.toolbarText.setText(getString(R.string.discount_update_title));

        viewHolder.codeText.setText(discount.code);
        // Numeric fields are written with String.valueOf, so they show exactly the model's
        // numbers.
        viewHolder.valueText.setText(String.valueOf(discount.value));
        viewHolder.minPriceText.setText(String.valueOf(discount.min_price));
        viewHolder.maxPriceText.setText(String.valueOf(discount.max_price));
        viewHolder.quantityText.setText(String.valueOf(discount.quantity));
        viewHolder.maxUseText.setText(String.valueOf(discount.max_use));
        viewHolder.categorySpinner.setSelection(discount.category);
        // The payment type is shifted by one. A server value of 0 selects position 1, and
        // getParams subtracts 1 again, so position 1 is sent back as 0.
        viewHolder.paymentTypeSpinner.setSelection(discount.payment_type + 1);
        // Setting the type spinner also drives its selection listener, so the value hint and max
        // price visibility follow the loaded type.
        viewHolder.typeSpinner.setSelection(discount.type);
        viewHolder.styleSpinner.setSelection(discount.style);

        // Server dates are parsed with this fixed pattern in the default locale. A null date
        // leaves that calendar and its label untouched.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (discount.start_date != null) {
            try {
                Date startDate = sdf.parse(discount.start_date);
                startDateCalendar.setTime(startDate);

                updateLabel(viewHolder.startDateText, startDateCalendar);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        if (discount.end_date != null) {
            try {
                Date endDate = sdf.parse(discount.end_date);
                endDateCalendar.setTime(endDate);

                updateLabel(viewHolder.endDateText, endDateCalendar);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disables the menu item so repeated taps cannot start a second submit. Every path that does
     * not queue a request enables it again right away; the request callbacks enable it otherwise.
     */
    private void updateDiscount(final MenuItem menuItem) {
        menuItem.setEnabled(false);

        // An invalid form only re-enables the item. The field errors set by validateDiscount are
        // the feedback the user sees.
        if (validateDiscount()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    updateDiscountOnline(menuItem);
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

    /**
     * PUTs the edited form. A successful reply finishes the activity with RESULT_OK; a failed one
     * shows the server's error message and keeps the form open for another try.
     */
    private void updateDiscountOnline(final MenuItem menuItem) {
        strReq = new StringRequest(
                Request.Method.PUT,
                String.format("%s/%s", ConstantsUrl.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_UPDATE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObject = new JSONObject(response);
                            boolean success = jObject.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                // setResult comes before finish, so the calling screen receives
                                // RESULT_OK.
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                String errorMessage = jObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_UPDATE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed reply shows the parser's message as a toast, which
                            // leaves the user some feedback.
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // The item is re-enabled after every parsed or unparsed reply, including a
                        // successful one.
                        menuItem.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error shows the no-connection toast, whatever the status
                        // code. The error body, if present, is only logged.
                        menuItem.setEnabled(true);
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_LONG).show();

                        NetworkResponse err = error.networkResponse;

                        if (err != null && err.data != null) {
                            String errorString = new String(err.data);
                            Log.i(TAG, errorString);
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(TAG_CODE, viewHolder.codeText.getText().toString());
                params.put(TAG_VALUE, viewHolder.valueText.getText().toString());
                params.put(TAG_MIN_PRICE, viewHolder.minPriceText.getText().toString());
                params.put(TAG_MAX_PRICE, viewHolder.maxPriceText.getText().toString());
                // Category, style and type are sent as raw spinner positions, the same numbers
                // loadDiscount uses to select them.
                params.put(TAG_CATEGORY, String.valueOf(viewHolder.categorySpinner.getSelectedItemPosition()));
                // Reverses the plus-one offset applied in loadDiscount.
                params.put(TAG_PAYMENT_TYPE, String.valueOf(viewHolder.paymentTypeSpinner.getSelectedItemPosition() - 1));
                params.put(TAG_STYLE, String.valueOf(viewHolder.styleSpinner.getSelectedItemPosition()));
                params.put(TAG_TYPE, String.valueOf(viewHolder.typeSpinner.getSelectedItemPosition()));

                // Dates are sent in the result pattern from resources, in Locale.US, taken from
                // the calendars rather than from the label text.
                String myFormat = getString(R.string.discount_datetime_result);
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                params.put(TAG_START_DATE, sdf.format(startDateCalendar.getTime()));
                params.put(TAG_END_DATE, sdf.format(endDateCalendar.getTime()));

                params.put(TAG_QUANTITY, viewHolder.quantityText.getText().toString());
                params.put(TAG_MAX_USE, viewHolder.maxUseText.getText().toString());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_UPDATE);
    }

    /**
     * Checks every required field instead of stopping at the first empty one, so all missing
     * fields show their errors together. The result is false if any check fails.
     */
    private Boolean validateDiscount() {
        // The error text is a format with one slot that receives each field's label.
        String labelMessage = getString(R.string.form_error_empty);

        Boolean validated = true;

        String label = getString(R.string.discount_code_hint);

        // Only length zero fails, so text made only of spaces passes.
        if (viewHolder.codeText.length() == 0) {
            viewHolder.codeLayout.setError(String.format(labelMessage, label));
            validated = false;
        }

        label = getString(R.string.discount_value);

        if (viewHolder.valueText.length() == 0) {
            viewHolder.valueLayout.setError(String.format(labelMessage, label));
            validated = false;
        }

        label = getString(R.string.discount_min_price);
        if (viewHolder.minPriceText.length() == 0) {
            viewHolder.minPriceLayout.setError(String.format(labelMessage, label));
            validated = false;
        }

        // An empty max price is not an error. It becomes "0", and that text change also clears its
        // error through the watcher.
        if (viewHolder.maxPriceText.length() == 0) {
            viewHolder.maxPriceText.setText("0");
        }

        // Max use has no check here, and its layout never receives an error.
        label = getString(R.string.discount_quantity);
        if (viewHolder.quantityText.length() == 0) {
            viewHolder.quantityLayout.setError(String.format(labelMessage, label));
            validated = false;
        }

        return validated;
    }

    /**
     * Applies the same validation, connectivity and login gates as the update before it asks for
     * confirmation. A delete therefore needs the required fields to be filled.
     */
    private void deleteDiscount(final MenuItem menuItem) {
        menuItem.setEnabled(false);

        if (validateDiscount()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {

                    // Yes starts the DELETE and leaves the item disabled until that request
                    // answers. Cancel, and dismissing the dialog, re-enable the item at once.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.discount_delete_confirmation_title))
                            .setMessage(getString(R.string.discount_delete_confirmation_message))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteDiscountOnline(menuItem);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    menuItem.setEnabled(true);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    menuItem.setEnabled(true);
                                }
                            })
                            .create();

                    // The show listener is attached before show so it is in place when the dialog
                    // appears.
                    alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                    alertDialog.show();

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

    /**
     * Sends a DELETE with no body to the same URL as the other requests. Its reply handling
     * matches the update: RESULT_OK and finish on success, a toast otherwise, and the item is
     * re-enabled after any reply.
     */
    private void deleteDiscountOnline(final MenuItem menuItem) {
        strReq = new StringRequest(
                Request.Method.DELETE,
                String.format("%s/%s", ConstantsUrl.URL_APP_PARTNER_DISCOUNT, unique_id),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        try {
                            JSONObject jObject = new JSONObject(response);
                            boolean success = jObject.getBoolean(ConstantsTag.TAG_SUCCESS);

                            if (success) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            } else {
                                // Like the update, this reads the failure text from
                                // TAG_ERROR_MESSAGE.
                                String errorMessage = jObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_DISCOUNT_DELETE, ConstantsTag.TAG_LOG_ERROR, errorMessage));
                                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        menuItem.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error shows the no-connection toast and logs the error body
                        // if there is one.
                        menuItem.setEnabled(true);
                        Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_LONG).show();

                        NetworkResponse err = error.networkResponse;

                        if (err != null && err.data != null) {
                            String errorString = new String(err.data);
                            Log.i(TAG, errorString);
                        }
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s", prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        // Queued under the delete tag, which is also used in this request's log lines.
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_DISCOUNT_DELETE);
    }

    /**
     * Cancelling keeps Volley from delivering the last request's reply once the fragment has
     * stopped.
     */
    @Override
    public void onStop() {
        // strReq is null if no request has been queued yet.
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    /**
     * Looks up every form view by id from the inflated layout. The toolbar title is the only
     * exception.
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

        public ViewHolder(View view, Activity activity) {
            // The toolbar title is looked up in the activity, not in the fragment view, so the
            // activity must already have its layout set.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            codeText = view.findViewById(R.id.code);
            codeLayout = view.findViewById(R.id.code_layout);
            valueText = view.findViewById(R.id.value);
            valueLayout = view.findViewById(R.id.value_layout);
            minPriceText = view.findViewById(R.id.min_price);
            minPriceLayout = view.findViewById(R.id.min_price_layout);
            maxPriceText = view.findViewById(R.id.max_price);
            // maxPriceLayout is the view the type spinner listener shows or hides.
            maxPriceLayout = view.findViewById(R.id.max_price_layout);
            categorySpinner = view.findViewById(R.id.spinner_category);
            paymentTypeSpinner = view.findViewById(R.id.spinner_payment_type);
            styleSpinner = view.findViewById(R.id.spinner_style);
            typeSpinner = view.findViewById(R.id.spinner_type);
            startDateLayout = view.findViewById(R.id.start_date_layout);
            startDateText = view.findViewById(R.id.start_date);
            endDateLayout = view.findViewById(R.id.end_date_layout);
            endDateText = view.findViewById(R.id.end_date);
            quantityText = view.findViewById(R.id.quantity);
            quantityLayout = view.findViewById(R.id.quantity_layout);
            // Max use has a layout view here, but in this fragment only its text is read and
            // written.
            maxUseText = view.findViewById(R.id.max_use);
            maxUseLayout = view.findViewById(R.id.max_use_layout);
        }
    }

}
