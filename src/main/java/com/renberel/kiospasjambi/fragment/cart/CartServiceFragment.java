/*
 * Shows a service-booking cart and submits it as an order. On the first creation of its view it
 * makes a session code and loads the cart from the server, using the item and app ids in the host
 * activity's intent. It then loads the account profile to prefill the phone number. The user picks
 * a date and time in dialogs, chooses a payment type in a PaymentTypeFragment that temporarily
 * replaces this fragment, and may check a voucher code. Checkout validates the form, posts the
 * booking, opens the payment-check or order-detail screen based on the returned status, and
 * finishes the activity. Each request is kept in strReq so onStop can cancel the latest one.
 */
package com.renberel.kiospasjambi.fragment.cart;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartServiceActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.Cart;
import com.renberel.kiospasjambi.model.Order;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cart model is shared with CartServiceActivity, and onResume re-reads it. A payment type
 * stored on that object while the payment fragment is shown appears here on return.
 */
public class CartServiceFragment extends Fragment {
    /**
     * Used as the log tag for every Log call in this class.
     */
    private static final String TAG = CartServiceFragment.class.getSimpleName();

    /**
     * Each request tag is used twice: as the Volley queue tag and as the first bracketed label in
     * the log lines for that request.
     */
    private static final String TAG_VIEW_CART_APP = "view_cart_app";
    private static final String TAG_LOAD_ACCOUNT_PROFILE = "load_account_profile";
    private static final String TAG_CHECK_DISCOUNT = "check_discount";
    private static final String TAG_CHECKOUT_SERVICE = "checkout_service";

    /**
     * Keys for JSON response nodes and POST parameters shared with the server endpoints.
     */
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_STATUS = "status";
    private static final String TAG_VIEW_CART_SERVICE = "view_cart_service";
    private static final String TAG_CART = "cart";
    private static final String TAG_PROFILE = "profile";
    private static final String TAG_ORDER = "order";
    private static final String TAG_APP_VIEW_UID = "app_view_uid";
    private static final String TAG_ITEM_VIEW_UID = "item_view_uid";
    private static final String TAG_TOTAL = "total";
    private static final String TAG_SUBTOTAL = "subtotal";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_DISCOUNT = "discount";
    private static final String TAG_VOUCHER_CODE = "voucher_code";
    private static final String TAG_VOUCHER_NOTE = "voucher_note";
    private static final String TAG_VOUCHER_VALUE = "voucher_value";
    private static final String TAG_PAYMENT_TYPE = "payment_type";
    private static final String TAG_PAYMENT_TYPE_TYPE = "payment_type_type";
    private static final String TAG_PARTNER_VIEW_UID = "partner_view_uid";
    private static final String TAG_NOTE = "note";
    private static final String TAG_DATE = "date";
    private static final String TAG_HOUR = "hour";
    private static final String TAG_MINUTE = "minute";
    private static final String TAG_PHONE = "phone";
    private static final String TAG_SESSION_CODE = "session_code";

    /**
     * Item id from the intent extra. It is sent as item_view_uid both when viewing the cart and at
     * checkout.
     */
    private String view_uid;
    /**
     * Stays null until a cart view response with a non-null cart node arrives. Checkout refuses to
     * run and onResume does nothing while it is null.
     */
    private Cart cart;
    private Account account;
    private ViewHolder viewHolder;

    private StringRequest strReq;

    /**
     * Holds the picked date. It starts at the current moment, so the first date dialog opens on
     * today.
     */
    private final Calendar myCalendar = Calendar.getInstance();

    /**
     * -1 in hour or minute means no time has been picked. The time dialog then starts from
     * resource defaults. The values are sent to the server exactly as stored.
     */
    private int hour = -1;
    private int minute = -1;

    /**
     * App id from the intent. It is posted to the cart view and voucher check, and copied into
     * cart.supplier_view_uid once the cart loads.
     */
    private String app_view_uid;
    /**
     * Set only by a successful voucher check and cleared on every edit of the voucher field. An
     * edited code is therefore not sent at checkout until it is checked again.
     */
    private String discount_code;
    private int discount_value;

    /**
     * Built once per fetched cart from the current millisecond time, an underscore, and a random
     * integer from 0 to 9999. It is sent with checkout when non-null.
     */
    private String session_code;

    private PrefManager prefManager;

    /**
     * Stops a recreated view from refetching the cart or making a new session code. This happens
     * when returning from the payment fragment through the back stack, where the same instance
     * gets onCreateView again.
     */
    private Boolean isFirst = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart_service, container, false);

        // The activity is passed in because the toolbar title lives in the activity layout, not in
        // this fragment's view.
        viewHolder = new ViewHolder(rootView, getActivity());

        rootView.setTag(viewHolder);

        // Ids come from the host activity's intent rather than fragment arguments. They are read
        // again on every view creation.
        Intent intent = getActivity().getIntent();

        view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID);
        app_view_uid = intent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID);

        // init must run before viewCart, because it creates prefManager, which viewCart and every
        // request's parameters use.
        init();

        if (isFirst) {
            isFirst = false;

            // Example shape: a millisecond count, "_", then a number from 0 to 9999 such as 4821.
            session_code = System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);

            viewCart();
        }

        return rootView;
    }

    private void init() {
        prefManager = new PrefManager(getContext());

        viewHolder.toolbarText.setText(getString(R.string.cart_service_view_title));

        // month arrives zero-based, matching Calendar.MONTH, so it is stored unchanged. Clearing
        // the error removes any "empty" error that checkout set on the date field.
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, month);
                myCalendar.set(Calendar.DAY_OF_MONTH, day);

                viewHolder.dateLayout.setErrorEnabled(false);

                updateLabel();
            }
        };

        viewHolder.dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens on the date currently held in myCalendar, so reopening shows the last
                // picked date.
                new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        viewHolder.timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuse the last picked time when there is one; otherwise fall back to the integer
                // resources for the initial hour and minute.
                int initial_hour;
                if (hour != -1) {
                    initial_hour = hour;
                } else {
                    initial_hour = getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_hour);
                }

                int initial_minute;
                if (minute != -1) {
                    initial_minute = minute;
                } else {
                    initial_minute = getContext().getResources().getInteger(R.integer.cart_service_form_form_initial_minute);
                }

                TimePickerDialog mTimePicker;
                // The final true makes a 24-hour picker, so hours run from 0 to 23.
                mTimePicker = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        hour = selectedHour;
                        minute = selectedMinute;

                        // Zero-padded, so hour 9 and minute 5 show as "09:05". Checkout only
                        // checks that this text is non-empty; the numbers come from the fields.
                        viewHolder.timeText.setText(String.format(Locale.getDefault(), "%02d:%02d", hour, minute));

                        viewHolder.timeLayout.setErrorEnabled(false);
                    }
                }, initial_hour, initial_minute, true);
                mTimePicker.setTitle(getContext().getString(R.string.cart_service_time_picker));
                mTimePicker.show();
            }
        });

        viewHolder.checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });

        viewHolder.paymentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPaymentType();
            }
        });

        // Any edit to the voucher text invalidates an accepted voucher, so a code checked for one
        // text is never sent with another.
        viewHolder.discountTypeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The apply button is shown only while there is text. INVISIBLE, not GONE, keeps
                // the row layout from shifting.
                if (s.length() > 0) {
                    viewHolder.discountTypeButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                }

                // Clears the accepted voucher before recalculating, so checkout omits voucher_code
                // until the new text is checked.
                discount_code = null;
                discount_value = 0;
                setTotalPriceDiscount();
            }
        });

        viewHolder.discountTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkDiscount();
            }
        });

        // Applies the app's theme colours to the two text buttons and the checkout button
        // background.
        CustomColor.changeTextColor(getContext(), viewHolder.paymentTypeButton);
        CustomColor.changeTextColor(getContext(), viewHolder.discountTypeButton);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.checkoutButton);
    }

    /**
     * Loads the cart only when online and logged in; otherwise it shows a toast and the cart stays
     * null.
     */
    private void viewCart() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                viewCartOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts token, language, app id and item id to the cart view endpoint. A successful response
     * replaces the cart and drives the rest of the screen setup.
     */
    private void viewCartOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_VIEW_APP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_RESPONSE, response));

                        JSONObject jObj;
                        try {
                            // Parse the JSON to JSON Object
                            jObj = new JSONObject(response);
                            // Check for error node in json
                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                // A null cart node leaves the cart unchanged and shows nothing to
                                // the user.
                                if (!jObj.isNull(TAG_CART)) {
                                    JSONObject cartObj = jObj.getJSONObject(TAG_CART);

                                    cart = new Cart(cartObj, Cart.FROM_CART_VIEW_APP);
                                    // -1 marks "no payment type chosen". Checkout shows the
                                    // select-payment toast until this is changed.
                                    cart.payment_type_id = -1;

                                    cart.supplier_view_uid = app_view_uid;

                                    // Hands the cart to the host activity only when the host is
                                    // CartServiceActivity, so other hosts still work but do not
                                    // get the shared cart.
                                    if (getActivity() instanceof CartServiceActivity) {
                                        ((CartServiceActivity) getActivity()).setCart(cart);
                                    }

                                    // Button label and discount section depend on the cart just
                                    // parsed. The profile request is independent and only fills
                                    // the phone field.
                                    loadCart();
                                    setUseDiscount();

                                    loadAccountProfile();
                                }
                            } else {
                                // Error occurred getting response. Get the error
                                // message
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_CART_APP, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to cart url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                params.put(TAG_ITEM_VIEW_UID, view_uid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_CART_APP);
    }

    /**
     * The server's text_buy, when present, replaces the default checkout button label.
     */
    private void loadCart() {
        if (cart.text_buy != null) {
            viewHolder.checkoutButton.setText(cart.text_buy);
        } else {
            viewHolder.checkoutButton.setText(getContext().getString(R.string.cart_button_checkout_service));
        }
    }

    /**
     * Unlike the cart load, a missing connection or login here is silent, leaving the phone field
     * for the user to fill in.
     */
    private void loadAccountProfile() {
        // check for Internet status and login
        if (FunctionsGlobal.isOnline(getActivity()) && prefManager.isLoggedIn()) {
            loadAccountProfileOnline();
        }
    }

    /**
     * Failures are only logged. The account stays null and the phone field is left as it was.
     */
    private void loadAccountProfileOnline() {
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_PROFILE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        JSONObject jObj;
                        try {
                            // Parse the JSON to JSON Object
                            jObj = new JSONObject(response);
                            // Check for error node in json
                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                JSONObject profileObj = jObj.getJSONObject(TAG_PROFILE);

                                account = new Account(profileObj, Account.FROM_ACCOUNT_PROFILE);

                                loadAccount();
                            } else {
                                // Error occurred getting response. Get the error
                                // message
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, error_msg));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOAD_ACCOUNT_PROFILE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to profile url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                // The app id here comes from a string resource, not from the intent extra used by
                // the cart requests.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOAD_ACCOUNT_PROFILE);
    }

    private void loadAccount() {
        if (account != null) {
            viewHolder.phoneText.setText(account.phone);
        }
    }

    /**
     * The voucher section shows only when the cart's discount_flag is exactly 1. It runs after
     * loading and again on each resume.
     */
    private void setUseDiscount() {
        if (cart.discount_flag == 1) {
            viewHolder.discountLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.discountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The pattern comes from a string resource and is formatted with Locale.US, so digits and
     * month names do not change with the device locale. The resulting text is posted as the date
     * at checkout.
     */
    private void updateLabel() {
        String myFormat = getString(R.string.cart_service_form_date_format);
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

        viewHolder.dateText.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Same online-then-login gate as viewCart, with the same toasts, before checking the voucher.
     */
    private void checkDiscount() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                checkDiscountOnline();
            } else {
                Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkDiscountOnline() {
        // Disabled to stop duplicate checks while one is pending. Every outcome of the request
        // re-enables it.
        viewHolder.discountTypeButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_CART_CHECK_DISCOUNT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_RESPONSE, response));

                        JSONObject jObj;
                        try {
                            // Parse the JSON to JSON Object
                            jObj = new JSONObject(response);
                            // Check for error node in json
                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                // A response without an error but with a null discount node
                                // changes nothing except re-enabling the button.
                                if(!jObj.isNull(TAG_DISCOUNT)) {
                                    JSONObject discountObj = jObj.getJSONObject(TAG_DISCOUNT);

                                    // The stored code is the server's voucher_code, not the typed
                                    // text. A missing code stays null and is then not sent at
                                    // checkout.
                                    discount_code = !discountObj.isNull(TAG_VOUCHER_CODE) ? discountObj.getString(TAG_VOUCHER_CODE) : null;
                                    String discount_note = !discountObj.isNull(TAG_VOUCHER_NOTE)  ? discountObj.getString(TAG_VOUCHER_NOTE) : null;
                                    viewHolder.discountInfoView.setText(discount_note);

                                    // A missing voucher_value is treated as 0.
                                    discount_value = !discountObj.isNull(TAG_VOUCHER_VALUE) ? discountObj.getInt(TAG_VOUCHER_VALUE) : 0;
                                    setTotalPriceDiscount();

                                    // Hides the apply button once a voucher is accepted. The text
                                    // watcher shows it again on the next edit, which also clears
                                    // the voucher.
                                    viewHolder.discountTypeButton.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                // Error occurred getting response. Get the error
                                // message
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        viewHolder.discountTypeButton.setEnabled(true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_DISCOUNT, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                viewHolder.discountTypeButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to discount url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_APP_VIEW_UID, app_view_uid);
                // subtotal carries cart.total_item, and category is fixed at 1. Payment type is
                // sent as currently chosen, so it is -1 if none has been picked yet.
                params.put(TAG_TOTAL, String.valueOf(cart.total_price));
                params.put(TAG_SUBTOTAL, String.valueOf(cart.total_item));
                params.put(TAG_CATEGORY, String.valueOf(1));
                params.put(TAG_VOUCHER_CODE, viewHolder.discountTypeText.getText().toString());
                params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                params.put(TAG_PARTNER_VIEW_UID, String.valueOf(cart.partner_view_uid));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CHECK_DISCOUNT);
    }

    /**
     * The checks are an else-if chain, so only the first failure is shown. The order is date,
     * connectivity, login, time, then cart and payment type.
     */
    private void checkout() {
        String emptyError = getString(R.string.form_error_empty);
        Boolean isValid = true;

        String text;

        if (viewHolder.dateText.getText().toString().length() == 0) {
            isValid = false;
            text = getString(R.string.cart_service_form_date);
            viewHolder.dateLayout.setError(String.format(emptyError, text));
        } else if (!FunctionsGlobal.isOnline(getActivity())) {
            isValid = false;
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        } else if (!prefManager.isLoggedIn()) {
            isValid = false;
            Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
        } else if (viewHolder.timeText.getText().toString().length() == 0) {
            isValid = false;
            text = getString(R.string.cart_service_form_time);
            viewHolder.timeLayout.setError(String.format(emptyError, text));
        } else if (cart == null || cart.payment_type_id == -1) {
            isValid = false;

            Toast.makeText(getContext(), R.string.cart_payment_type_not_select_payment_type, Toast.LENGTH_SHORT).show();
        }

        if (isValid) {
            checkoutOnline();
        }
    }

    /**
     * Posts the booking. The button stays disabled on success, because the activity finishes, and
     * is re-enabled on each failure path.
     */
    private void checkoutOnline() {
        viewHolder.checkoutButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ORDER_CHECKOUT_SERVICE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, ConstantsTag.TAG_LOG_RESPONSE, response));

                        JSONObject jObj;
                        try {
                            // Parse the JSON to JSON Object
                            jObj = new JSONObject(response);
                            // Check for error node in json
                            if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                                JSONObject orderObj = jObj.getJSONObject(TAG_ORDER);

                                // waiting-payment status opens OrderCheckPaymentActivity. Every
                                // other status, accepted or not, opens OrderDetailActivity. Both
                                // receive the order's unique_id.
                                int status = orderObj.getInt(TAG_STATUS);

                                if (status == Order.STATUS_WAITING_PAYMENT) {
                                    Intent intent = new Intent(getContext(), OrderCheckPaymentActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                    startActivity(intent);
                                } else if (status == Order.STATUS_ACCEPTED_PAYMENT) {
                                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, jObj.getJSONObject(TAG_ORDER).getString(TAG_UNIQUE_ID));
                                    startActivity(intent);
                                }

                                // Closes the cart screen so Back from the order screen does not
                                // return to the submitted cart.
                                getActivity().finish();
                            } else {
                                // Error occurred getting response. Get the error
                                // message
                                String error_msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, ConstantsTag.TAG_LOG_ERROR, error_msg));
                                Toast.makeText(getContext(), error_msg, Toast.LENGTH_SHORT).show();
                                viewHolder.checkoutButton.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            viewHolder.checkoutButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECKOUT_SERVICE, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                viewHolder.checkoutButton.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to checkout url
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_ITEM_VIEW_UID, view_uid);

                params.put(TAG_DATE, viewHolder.dateText.getText().toString());
                // Raw picked values, for example 9 and 5, not the padded "09:05" text.
                params.put(TAG_HOUR, String.valueOf(hour));
                params.put(TAG_MINUTE, String.valueOf(minute));
                // Sent as the field currently reads, whether prefilled from the profile or typed.
                params.put(TAG_PHONE, viewHolder.phoneText.getText().toString());
                params.put(TAG_NOTE, viewHolder.noteText.getText().toString());

                // payment_type_type is added only when a payment type has been chosen. Validation
                // already requires that choice before this request is built.
                if (cart.payment_type_id != -1) {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                    params.put(TAG_PAYMENT_TYPE_TYPE, String.valueOf(cart.payment_type_type));
                }else {
                    params.put(TAG_PAYMENT_TYPE, String.valueOf(cart.payment_type_id));
                }

                // Only a voucher accepted by the last check is sent.
                if (discount_code != null) {
                    params.put(TAG_VOUCHER_CODE, discount_code);
                }

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                if(session_code != null) {
                    params.put(TAG_SESSION_CODE, session_code);
                }

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECKOUT_SERVICE);
    }

    @Override
    public void onStop() {
        if (strReq != null) {
            strReq.cancel();
        }

        super.onStop();
    }

    public void setTotalPriceDiscount() {

    }

    @Override
    public void onResume() {
        super.onResume();

        if (cart != null) {
            loadPaymentType();

            setUseDiscount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isFirst = true;
    }

    /**
     * Hides the keyboard, then swaps this fragment out of R.id.container for a new
     * PaymentTypeFragment. The back-stack entry lets Back return here. The four animations are
     * enter, exit, pop-enter and pop-exit in that order.
     */
    private void openPaymentType() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        // Creating a fragment transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        PaymentTypeFragment paymentTypeFragment = new PaymentTypeFragment();

        transaction.setCustomAnimations(R.anim.basic_animation_enter, R.anim.basic_animation_leave, R.anim.basic_animation_leave_back, R.anim.basic_animation_enter_back);

        // Adding a fragment to the fragment transaction
        transaction.replace(R.id.container, paymentTypeFragment);
        transaction.addToBackStack(paymentTypeFragment.getClass().getName());

        // Committing the transaction
        transaction.commit();
    }

    /**
     * A null title leaves the previous text in place rather than clearing it.
     */
    private void loadPaymentType() {
        if (cart.payment_type_title != null) {
            viewHolder.paymentTypeText.setText(cart.payment_type_title);
        }
    }

    /**
     * Looks up every view once per view creation. The toolbar title comes from the activity
     * because it lies outside this fragment's layout.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final TextInputLayout dateLayout;
        public final TextInputLayout timeLayout;
        public final EditText dateText;
        public final EditText timeText;
        public final EditText phoneText;
        public final EditText noteText;
        public final Button checkoutButton;
        public final TextInputLayout paymentTypeLayout;
        public final AppCompatEditText paymentTypeText;
        public final Button paymentTypeButton;
        public final LinearLayout discountLayout;
        public final EditText discountTypeText;
        public final Button discountTypeButton;
        public final TextView discountInfoView;

        public ViewHolder(View view, Activity activity) {
            // Resolved through the activity, so it depends on the host layout containing
            // R.id.toolbar_title.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            dateLayout = view.findViewById(R.id.date_layout);
            timeLayout = view.findViewById(R.id.time_layout);
            dateText = view.findViewById(R.id.date);
            timeText = view.findViewById(R.id.time);
            phoneText = view.findViewById(R.id.phone);
            noteText = view.findViewById(R.id.note);
            checkoutButton = view.findViewById(R.id.button_checkout);
            paymentTypeLayout = view.findViewById(R.id.input_payment_type_layout);
            paymentTypeText = view.findViewById(R.id.payment);
            paymentTypeButton = view.findViewById(R.id.cart_payment_type_button);
            discountLayout = view.findViewById(R.id.discount_layout);
            discountTypeText = view.findViewById(R.id.discount);
            discountTypeButton = view.findViewById(R.id.cart_discount_type_button);
            discountInfoView = view.findViewById(R.id.discount_info);
        }
    }
}
