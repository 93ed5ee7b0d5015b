/*
 * Shows and edits the signed-in user's shipping profile: name, phone, street, province, city and
 * district, a subscribe flag and, when two languages are enabled, the app language. It also shows
 * driver and partner sign-up or cancel buttons and a log-out-all action. On the first view
 * creation it posts to the shipment view endpoint, builds an Address from the reply, hands it to
 * the host activity and renders it, and rendering then fires a second request whose driver and
 * partner flags decide which buttons appear. If any region name is missing, the user can allow
 * location access, and the last known fix or a fresh one is sent to the check-address endpoint to
 * refill the form. The check menu item validates the form and posts the update. Every network call
 * is a Volley POST, and the most recent one is kept in strReq so that onStop can cancel it.
 */
package com.renberel.kiospasjambi.fragment.account;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.account.AccountSettingActivity;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.act.driver.DriverRegisterActivity;
import com.renberel.kiospasjambi.fragment.myuser.MyUserAddressCityFragment;
import com.renberel.kiospasjambi.fragment.myuser.MyUserAddressDistrictFragment;
import com.renberel.kiospasjambi.fragment.myuser.MyUserAddressProvinceFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.helper.utility.RequestsGlobal;
import com.renberel.kiospasjambi.model.Address;
import com.renberel.kiospasjambi.service.LocationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSettingShipmentFragment extends Fragment {
    /**
     * Log tag passed to every Log call in this class.
     */
    private static final String TAG = AccountSettingShipmentFragment.class.getSimpleName();

    /**
     * Nothing in this class assigns this field, so it holds Java's default of 0. Every caller
     * passes this same value as the mode, so the mode == MODE_LOCATION_NEW tests in
     * checkAddressOnline always pass.
     */
    private static int MODE_LOCATION_NEW;

    /**
     * The constants from here through TAG_VIEW_UID serve as JSON keys read from server replies or
     * POST parameter names. A few of them instead name a request.
     */
    private final static String TAG_ADDRESS = "address";
    private final static String TAG_PHONE_NUMBER = "phone_number";
    private final static String TAG_SUBSCRIBE = "subscribe";
    private final static String TAG_LANGUAGE = "language";
    private final static String TAG_VERSION = "version";
    private final static String TAG_NAME = "full_name";
    private final static String TAG_RESULT = "result";
    private final static String TAG_DATA = "data";
    private final static String TAG_USER = "user";
    private final static String TAG_PROVINCE_ID = "province_id";
    private final static String TAG_PROVINCE_NAME = "province_name";
    private final static String TAG_CITY_ID = "city_id";
    private final static String TAG_CITY_NAME = "city_name";
    private final static String TAG_DISTRICT_ID = "district_id";
    private final static String TAG_DISTRICT_NAME = "district_name";
    private final static String TAG_USER_ADDRESS = "user_address";
    /**
     * TAG_VIEW_MY_USER_ADDRESS, TAG_UPDATE_MY_USER_ADDRESS, TAG_CANCEL_ACCOUNT_DRIVER,
     * TAG_VIEW_APP_DRIVER, TAG_CHECK_ADDRESS, TAG_CANCEL_ACCOUNT_PARTNER and TAG_LOGOUT_ALL name
     * requests, not fields. Each is used as the Volley queue tag and as the first bracket of that
     * request's log lines.
     */
    private static final String TAG_VIEW_MY_USER_ADDRESS = "view_my_user_address";
    private static final String TAG_UPDATE_MY_USER_ADDRESS = "update_my_user_address";
    private final static String TAG_CANCEL_ACCOUNT_DRIVER = "cancel_account_driver";
    private static final String TAG_DRIVER_FLAG = "driver_flag";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_VIEW_APP_DRIVER = "view_app_driver";
    private final static String TAG_APP = "app";
    private final static String TAG_CHECK_ADDRESS = "check_address";
    private final static String TAG_MESSAGE = "message";
    private static final String TAG_CANCEL_ACCOUNT_PARTNER = "cancel_account_partner";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_PARTNER_ALL_FLAG = "partner_all_flag";
    private static final String TAG_PARTNER_STATUS = "partner_status";
    private final static String TAG_PROVINCE = "province";
    private final static String TAG_CITY = "city";
    private final static String TAG_DISTRICT = "district";
    /**
     * Coordinates are posted as decimal strings built with String.valueOf(double), for example
     * "-1.61" and "103.61".
     */
    private static final String TAG_LNG = "lng";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LOGOUT_ALL = "logout_all";
    private static final String TAG_VIEW_UID = "view_uid";

    /**
     * POST key for the messaging registration token. Only logoutAllOnline sends it, and only once
     * the asynchronous token fetch in init has stored a value.
     */
    private final static String TAG_FIREBASE_TOKEN = "firebase_token";

    /**
     * Built in onCreateView before init runs. Every method that touches a widget reaches it
     * through this holder.
     */
    private ViewHolder viewHolder;

    /**
     * Created in init. checkAddress and viewAppDriver replace it with a fresh instance before
     * their requests, and all getParams overrides read the user token and language from it.
     */
    private PrefManager prefManager;

    /**
     * Stays null until the shipment view request succeeds. onResume, saveUserAddress and
     * checkAddressOnline test for null before using it. loadAddress and loadAddressLocation assume
     * it is already set.
     */
    private Address address;
    /**
     * Driver and partner flags from the app view reply. They keep Java's default 0 until that
     * reply is parsed. With driver_flag 0 and partner_flag 0, loadDriver hides all four buttons.
     */
    private int app_driver_flag;
    private int app_driver_status;
    private int app_partner_flag;
    private int app_partner_all;
    private int app_partner_status;

    /**
     * Set to false on the first onCreateView, so the profile is fetched only once per fragment
     * instance. The view is rebuilt when a picker fragment is popped off the back stack, and this
     * flag keeps that rebuild from fetching again. onDestroy sets it back to true.
     */
    public Boolean isFirst = true;

    /**
     * Created lazily in getLocationAddress. It is kept as a field so the update callback and
     * onDestroy can remove the location updates they registered.
     */
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Filled asynchronously by the token task in init. It stays null if that task fails or has not
     * finished, and logoutAllOnline then omits the token parameter.
     */
    private String firebaseToken;
    /**
     * Both objects are created only when the last known location is null. The callback is kept so
     * it can unregister itself after the first fix and so onDestroy can unregister it.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Holds only the most recently created request, because each network method overwrites it.
     * onStop can therefore cancel only that latest request.
     */
    private StringRequest strReq;

    /**
     * Registering for an options menu here makes the fragment manager call onCreateOptionsMenu and
     * onOptionsItemSelected, which supply the check action that saves the form.
     */
    public AccountSettingShipmentFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * No arguments bundle is attached; every value is loaded from the server after the view
     * exists.
     */
    public static AccountSettingShipmentFragment newInstance() {
        return new AccountSettingShipmentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(
                R.layout.fragment_account_setting_shipment_form, container, false);

        // The holder looks up the toolbar title in the activity and the form fields in this view.
        // Storing it as the view tag keeps it reachable from the view.
        viewHolder = new ViewHolder(view, getActivity());
        view.setTag(viewHolder);

        // init must run before viewUserAddress because it creates prefManager, which the request's
        // getParams and the later loadAddress both read.
        init();

        // The profile request runs only on the first view creation of this instance. Later
        // rebuilds keep whatever address is already loaded, and onResume redraws it.
        if(isFirst)
        {
            isFirst = false;

            viewUserAddress();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflates the dark check icon when the layout-colour flag is true and the default check
        // menu otherwise. Both menus are expected to contain the item with id check that
        // onOptionsItemSelected handles.
        if (prefManager.getLayoutColorIcon())
        {
            inflater.inflate(R.menu.check_black, menu);
        }
        else
        {
            if (prefManager.getLayoutColorIcon())
            {
                inflater.inflate(R.menu.check_black, menu);
            }
            else
            {
                inflater.inflate(R.menu.check, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The menu item is passed down so saveUserAddress can disable it while the save is in
        // flight and re-enable it on every failure path.
        if (item.getItemId() == R.id.check)
        {
            saveUserAddress(item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void init()
    {
        // Every network getParams, the menu inflation and the language and country checks depend
        // on this instance existing from here on.
        prefManager = new PrefManager(getActivity());

        // An empty country or "ID" shows the province, city and district section.
        // validateUserAddress uses the same condition to decide whether to require those three
        // names, so the two checks must stay in sync.
        viewHolder.locationLayout.setVisibility(
                (prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID"))
                ? View.VISIBLE : View.GONE);

        // init open province button
        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each picker button replaces this fragment in the activity's container through
                // the matching open method. Coming back pops the back stack, and onResume then
                // redraws the region text from address.
                openProvince();
            }
        });

        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCity();
            }
        });

        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDistrict();
            }
        });

        // init driver button
        viewHolder.driverButton.setText(String.format(Locale.getDefault(),
                getString(R.string.account_driver_apply),
                prefManager.getTextDriver()));

        // Each of the six watchers below clears the error shown by validateUserAddress on its
        // input layout as soon as that field's text changes. loadAddressLocation setting the
        // region text also counts as a change. The other two callbacks are left empty.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.addressLayout.setErrorEnabled(false);
            }
        });

        viewHolder.phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.phoneLayout.setErrorEnabled(false);
            }
        });

        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });

        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1,
                                          int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                viewHolder.districtLayout.setErrorEnabled(false);
            }
        });

        // Log-out-all goes through a confirmation dialog first. The request is sent only if the
        // user confirms and the device is online; offline shows a toast and leaves the button
        // enabled.
        viewHolder.logoutAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext()
                                .getString(R.string.account_setting_shipment_logout_all_confirmation_title))
                        .setMessage(getContext()
                                .getString(R.string.account_setting_shipment_logout_all_confirmation_message))
                        .setPositiveButton(getContext().getString(R.string.yes),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The connectivity check runs when the user confirms, not
                                        // when the dialog opens, so a connection lost while the
                                        // dialog was showing is still caught.
                                        if (FunctionsGlobal.isOnline(getActivity()))
                                        {
                                            logoutAllOnline();
                                        }
                                        else
                                        {
                                            Toast.makeText(getContext(),
                                                    R.string.no_connection_error,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(getContext().getString(R.string.cancel), null)
                        .create();
                // The shared show listener from FunctionsGlobal must be set before show() so it
                // fires when the dialog first appears.
                dialog.setOnShowListener(FunctionsGlobal
                        .getDefaultOnShowListener(getContext(), dialog));
                dialog.show();
            }
        });

        // init color
        CustomColor.changeTextColor(getContext(), viewHolder.provinceButton);
        // The button text colours are applied once here. The driver and partner buttons get theirs
        // in loadDriver, and only when they become visible.
        CustomColor.changeTextColor(getContext(), viewHolder.cityButton);
        CustomColor.changeTextColor(getContext(), viewHolder.districtButton);
        CustomColor.changeTextColor(getContext(), viewHolder.logoutAllButton);

        //Topic
        FirebaseMessaging.getInstance().subscribeToTopic(ConstantsTag.TAG_FIREBASE_TOPIC);

        // The registration token arrives later on a task callback. If the user confirms
        // log-out-all before it arrives, firebaseToken is still null and the parameter is skipped.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the exception is logged and firebaseToken keeps its previous
                        // value, which is null on first use.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        firebaseToken = task.getResult();
                    }
                });

        // The language row exists only in dual-language mode. When it is hidden, loadAddress does
        // not touch the spinner, and saveUserAddressOnline neither posts the language nor stores
        // it.
        if (prefManager.isHLDual())
        {
            viewHolder.languageLayout.setVisibility(View.VISIBLE);

            // Spinner positions carry meaning elsewhere in this class. loadAddress selects 1 for
            // "en" and 0 otherwise, and saveUserAddress turns position 1 into "en" and any other
            // position into "in". The order of the account_language array must match.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                    R.array.account_language,
                    R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

            // Apply the adapter to the spinner
            viewHolder.languageSpinner.setAdapter(adapter);
        }
        else
        {
            // A hidden spinner still has a position, so saveUserAddress still computes a language
            // code. That code is only used when dual-language mode is on.
            viewHolder.languageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the user token, language, app uid and the optional messaging token to the log-out-all
     * endpoint. A success reply clears the local session through logoutUser.
     */
    private void logoutAllOnline() {

        // The button stays disabled while the request runs, which blocks duplicate submissions.
        // Each failure branch below re-enables it, and the success branch leaves the screen
        // instead.
        viewHolder.logoutAllButton.setEnabled(false);

        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_LOGOUT_ALL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_LOGOUT_ALL, ConstantsTag.TAG_LOG_RESPONSE, response));

                try
                {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when the error key is missing or not a
                    // boolean. The catch block then re-enables the button, just as for a
                    // server-reported error.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error)
                    {
                        // Only a success reply that parses cleanly reaches logoutUser.
                        logoutUser();
                    }
                    else
                    {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_LOGOUT_ALL, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        // A server-side error is only logged; no toast is shown for log-out-all,
                        // unlike the other requests here.
                        viewHolder.logoutAllButton.setEnabled(true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    viewHolder.logoutAllButton.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_LOGOUT_ALL, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                viewHolder.logoutAllButton.setEnabled(true);
            }
        }) {

            // Volley calls getParams when it builds the request body at send time, not when the
            // request object is created. The token, language and firebaseToken are therefore read
            // as they are at that moment.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                // A null value in the params map would make Volley's body encoding fail, so the
                // key is added only when a token exists.
                if (firebaseToken != null)
                {
                    params.put(TAG_FIREBASE_TOKEN,firebaseToken);
                }

                // The same app_view_uid string resource is sent as the app uid on log-out-all,
                // address check, app view and both cancel requests.
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_LOGOUT_ALL);
    }

    /**
     * Clears the stored session, stops LocationService if it is running, and opens the login
     * screen. Its result comes back to onActivityResult under REQUEST_LOGIN.
     */
    private void logoutUser() {
        prefManager.setLogout();

        // The service is stopped only when FunctionsGlobal reports it running, so no stop intent
        // is sent when there is nothing to stop.
        if (FunctionsGlobal.isMyServiceRunning(getContext(),LocationService.class)) {
            Intent serviceIntent = new Intent(getContext(), LocationService.class);
            getContext().stopService(serviceIntent);
        }

        // Launching the login activity
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        // Starting the login screen for a result from this fragment routes the return through this
        // fragment's onActivityResult.
        startActivityForResult(intent, ConstantRequests.REQUEST_LOGIN);
    }

    @Override
    public void onResume() {
        // Redraws the region text and the driver and partner buttons every time the fragment comes
        // back to the foreground, for example after a picker fragment is popped.
        super.onResume();

        // Nothing is drawn until the first profile reply has set address. On the very first resume
        // that reply is normally still pending.
        if (address != null) {
            loadAddressLocation();
            loadDriver();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result from the login screen, including a cancel, leads to the same step: the app
        // view activity is started and this host activity finishes.
        super.onActivityResult(requestCode, resultCode, data);
        // getActivity is tested because the fragment may already be detached when the result
        // arrives.
        if (requestCode == ConstantRequests.REQUEST_LOGIN&& getActivity()!=null) {
            startActivity(new Intent(getContext(), AppViewActivity.class));
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the request made by the missing-region dialog is handled here. Other request codes
        // fall through after the super call.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW)
        {
            // grantResults[0] is the answer for ACCESS_FINE_LOCATION, the first permission listed
            // in the request. A denial or an empty array, for example when the prompt is
            // dismissed, leads to no location lookup.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                getLocationAddress(MODE_LOCATION_NEW);
            }
        }
    }

    /**
     * A region id of -1 means nothing is selected, and the text is cleared. Any other id,
     * including the 0 set by checkAddressOnline, displays the stored name, even when that name is
     * null.
     */
    private void loadAddressLocation()
    {
        // Example: province -1 leaves the province field empty, while province 5 with
        // province_name "Jambi" shows "Jambi". Each setText also fires that field's watcher, which
        // clears its error.
        if (address.province != -1)
        {
            viewHolder.provinceText.setText(address.province_name);
        }
        else
        {
            viewHolder.provinceText.setText(null);
        }

        if (address.city != -1)
        {
            viewHolder.cityText.setText(address.city_name);
        }
        else
        {
            viewHolder.cityText.setText(null);
        }

        if (address.district != -1)
        {
            viewHolder.districtText.setText(address.district_name);
        }
        else
        {
            viewHolder.districtText.setText(null);
        }
    }

    /**
     * Tries the cached last known location first. If the cache is empty, it asks for high-accuracy
     * updates every 3000 ms. Either way, the first fix found is passed to checkAddress with the
     * given mode.
     */
    private void getLocationAddress(int mode)
    {
        FunctionsGlobal.checkLocationEnabled(getContext());

        // A new client is created on every call, and the field is overwritten. onDestroy can only
        // remove a callback registered through the latest client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        // A success listener bound to the activity is dropped when that activity stops, so a fix
        // that arrives after the screen has stopped is not delivered.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // A cached fix skips the update request entirely, so no callback is
                            // registered and onDestroy has nothing to remove.
                            checkAddress(mode, location);
                        }
                        else
                        {
                            // The toast only appears when location is off at the device level. The
                            // update request below is still attempted either way.
                            if (!FunctionsGlobal.isLocationEnabled(getActivity()))
                            {
                                Toast.makeText(getContext(),
                                        getString(R.string.permission_location_error),
                                        Toast.LENGTH_LONG)
                                        .show();
                            }

                            // High accuracy with a 3000 ms interval asks for a fix roughly every
                            // three seconds until the callback removes itself.
                            locationRequest = LocationRequest.create ();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            locationRequest.setInterval(3000);

                            // The callback stays registered until a non-null location arrives, or
                            // until onDestroy removes it.
                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult == null) {
                                        return;
                                    }
                                    // A single result can hold several locations. Each non-null
                                    // one is passed to checkAddress, and removeLocationUpdates is
                                    // requested after each.
                                    for (Location location : locationResult.getLocations()) {
                                        if (location != null) {
                                            checkAddress(mode, location);

                                            // The null check protects the case where the client
                                            // field has been cleared or was never set when the
                                            // callback fires.
                                            if (mFusedLocationClient != null) {
                                                mFusedLocationClient.removeLocationUpdates(locationCallback);
                                            }
                                        }
                                    }
                                }
                            };

                            // If neither fine nor coarse permission is granted, the method returns
                            // without requesting updates, and the user only sees the earlier
                            // toast, if any.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            // This success listener runs on the main thread, so Looper.myLooper()
                            // is the main looper, and the location callbacks also arrive on the
                            // main thread, where they may touch views.
                            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
                        }
                    }
                });
    }

    /**
     * Sends the fix only when online; otherwise it shows the no-connection toast and drops the
     * fix. The mode is passed through unchanged to the response handler.
     */
    private void checkAddress(final int mode, final Location location)
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            // A fresh PrefManager replaces the one from init before getParams reads the token and
            // language from it.
            prefManager = new PrefManager(getActivity());

            checkAddressOnline(mode, location);
        }
        else
        {
            Toast.makeText(getContext(),
                    R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the coordinates, plus a geocoded address string when FunctionsGlobal can produce one,
     * to the check-address endpoint. A reply with result.data and result.user overwrites the whole
     * address and re-renders the form.
     */
    private void checkAddressOnline(final int mode, final Location location)
    {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_CHECK_ADDRESS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));

                try
                {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error)
                    {
                        // A success reply without a result object is only logged; no toast is
                        // shown and the form is left unchanged.
                        if (!jObj.isNull(TAG_RESULT))
                        {
                            JSONObject jResult = jObj.getJSONObject(TAG_RESULT);

                            // These defaults survive when the matching reply object is absent.
                            // With no data object, every region id stays -1 and
                            // loadAddressLocation clears those fields.
                            String street = null, name = null, phoneNumber = null,
                                    provinceName = null, cityName = null, districtName = null;
                            int provinceID = -1, cityID = -1, districtID = -1;

                            // get address data
                            if (!jResult.isNull(TAG_DATA))
                            {
                                // Inside data, a null or missing region id becomes 0 rather than
                                // -1. Example: {"province_id":null,"province_name":"Jambi"} gives
                                // province 0, and loadAddressLocation still shows "Jambi" because
                                // only -1 is treated as unset.
                                JSONObject jData = jResult.getJSONObject(TAG_DATA);

                                if (!jData.isNull(TAG_ADDRESS))
                                {
                                    street = jData.getString(TAG_ADDRESS);
                                }

                                if (!jData.isNull(TAG_PROVINCE_NAME))
                                {
                                    provinceName = jData.getString(TAG_PROVINCE_NAME);
                                }
                                if (!jData.isNull(TAG_CITY_NAME))
                                {
                                    cityName = jData.getString(TAG_CITY_NAME);
                                }
                                if (!jData.isNull(TAG_DISTRICT_NAME))
                                {
                                    districtName = jData.getString(TAG_DISTRICT_NAME);
                                }

                                if (!jData.isNull(TAG_PROVINCE_ID))
                                {
                                    provinceID = jData.getInt(TAG_PROVINCE_ID);
                                }
                                else
                                {
                                    provinceID = 0;
                                }
                                if (!jData.isNull(TAG_CITY_ID))
                                {
                                    cityID = jData.getInt(TAG_CITY_ID);
                                }
                                else
                                {
                                    cityID = 0;
                                }
                                if (!jData.isNull(TAG_DISTRICT_ID))
                                {
                                    districtID = jData.getInt(TAG_DISTRICT_ID);
                                }
                                else
                                {
                                    districtID = 0;
                                }
                            }

                            // get user data
                            if (!jResult.isNull(TAG_USER))
                            {
                                // With no user object, name and phoneNumber stay null, and the
                                // assignments below blank those two form fields.
                                JSONObject jUser = jResult.getJSONObject(TAG_USER);

                                if (!jUser.isNull(TAG_NAME))
                                {
                                    name = jUser.getString(TAG_NAME);
                                }

                                if (!jUser.isNull(TAG_PHONE_NUMBER))
                                {
                                    phoneNumber = jUser.getString(TAG_PHONE_NUMBER);
                                }
                            }

                            // show address results
                            if (address!=null) {
                                // Writing into the existing Address object rather than creating a
                                // new one keeps the reference already handed to the host activity
                                // in viewUserAddressOnline pointing at current values.
                                if (mode == MODE_LOCATION_NEW)
                                {
                                    // Every field is overwritten, including with null. A reply
                                    // missing the street, for instance, clears whatever street the
                                    // form showed before.
                                    address.name = name;
                                    address.phone_number = phoneNumber;
                                    address.address = street;

                                    address.province_name = provinceName;
                                    address.province = provinceID;
                                    address.city_name = cityName;
                                    address.city = cityID;
                                    address.district_name = districtName;
                                    address.district = districtID;

                                    // loadAddress redraws the whole form and also calls
                                    // viewAppDriver, so each successful check triggers another app
                                    // view request.
                                    loadAddress();
                                }
                            }
                        }
                        else
                        {
                            Log.e(TAG, String.format("[%s][%s] %s",
                                    TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, TAG_RESULT));
                        }
                    }
                    else
                    {
                        // A server-side error shows its message only for this mode; other modes
                        // would get just the log line.
                        if (mode == MODE_LOCATION_NEW)
                        {
                            String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                            Log.e(TAG, String.format("[%s][%s] %s",
                                    TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                            Toast.makeText(getContext(),
                                    errorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // The coordinates come from the captured location, so they do not change between
            // request creation and send time.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_LAT, String.valueOf(location.getLatitude()));
                params.put(TAG_LNG, String.valueOf(location.getLongitude()));

                // The reverse geocoding runs inside getParams, which Volley calls at send time.
                // The local named address shadows the field and holds only the geocoded text.
                String address = FunctionsGlobal.getAddress(getActivity(), location.getLatitude(),
                        location.getLongitude());

                // When geocoding yields null, the address key is left out and only the coordinates
                // are posted.
                if (address != null) {
                    params.put(TAG_ADDRESS, address);
                }

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECK_ADDRESS);
    }

    /**
     * Hides the keyboard, then swaps the province picker into the activity's container with custom
     * animations. The transaction goes on the back stack, so Back returns to this fragment.
     */
    private void openProvince()
    {
        // hide keyboard
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        // choose province
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        MyUserAddressProvinceFragment myUserAddressProvinceFragment =
                new MyUserAddressProvinceFragment();
        // The four animations are enter, exit, pop-enter and pop-exit, in that order. The
        // back-named resources play when the back stack is popped.
        ft.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        // replace destroys this fragment's view but keeps the fragment on the back stack. That is
        // why onCreateView runs again on return and isFirst stops a second profile fetch.
        ft.replace(R.id.container, myUserAddressProvinceFragment);

        // Add the transaction to the back stack
        ft.addToBackStack(myUserAddressProvinceFragment.getClass().getName());
        // Commit the transaction
        ft.commit();
    }

    /**
     * Same transaction as openProvince, with the city picker. The back stack entry is named after
     * the picker's class.
     */
    private void openCity()
    {
        // hide keyboard
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        // choose city
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        MyUserAddressCityFragment myUserAddressCityFragment =
                new MyUserAddressCityFragment();
        ft.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        ft.replace(R.id.container, myUserAddressCityFragment);

        // Add the transaction to the back stack
        ft.addToBackStack(myUserAddressCityFragment.getClass().getName());
        // Commit the transaction
        ft.commit();
    }

    /**
     * Same transaction as openProvince, with the district picker.
     */
    private void openDistrict()
    {
        // hide keyboard
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        // choose district
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace the contents of the container with the new fragment
        MyUserAddressDistrictFragment myUserAddressDistrictFragment =
                new MyUserAddressDistrictFragment();
        ft.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        ft.replace(R.id.container, myUserAddressDistrictFragment);

        // Add the transaction to the back stack
        ft.addToBackStack(myUserAddressDistrictFragment.getClass().getName());
        // Commit the transaction
        ft.commit();
    }

    /**
     * Fetches the profile only when online. Offline, a toast is shown and address stays null, so
     * saving is blocked until the screen is reopened online.
     */
    private void viewUserAddress()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            viewUserAddressOnline();
        }
        else
        {
            Toast.makeText(getContext(),
                    R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the token and language to the shipment view endpoint. The reply decides between
     * rendering the form, offering location detection, or finishing the host activity.
     */
    private void viewUserAddressOnline()
    {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_SETTING_SHIPMENT_VIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error)
                    {
                        // A reply that succeeds but has a null or missing user_address finishes
                        // the host with RESULT_OK instead of rendering an empty form.
                        if (!jObj.isNull(TAG_USER_ADDRESS))
                        {
                            JSONObject jUserAddress = jObj.getJSONObject(TAG_USER_ADDRESS);

                            // This is the only place that creates the Address object. Every later
                            // change, including from checkAddressOnline, mutates this instance.
                            address = new Address(jUserAddress,1);

                            // The same object is handed to whichever host type is running, so the
                            // host and this fragment hold one shared reference. Any other host
                            // type does not receive it.
                            if (getActivity() instanceof AccountSettingActivity) {
                                ((AccountSettingActivity) getActivity()).setAddress(address);
                            }
                            else if (getActivity() instanceof CustomFragmentActivity) {
                                ((CustomFragmentActivity) getActivity()).setAddress(address);
                            }

                            // show user address
                            loadAddress();

                            // check address
                            if ((address.province_name == null || address.city_name == null
                                    || address.district_name == null)
                                    && getContext() != null && getActivity() != null)
                            {
                                // The dialog is offered whenever any of the three region names is
                                // null, and only while the fragment is still attached, because the
                                // builder needs a context.
                                final AlertDialog dialog = new AlertDialog.Builder(getContext())
                                        .setTitle(getContext()
                                                .getString(R.string.account_address_check_confirmation_title))
                                        .setMessage(getContext()
                                                .getString(R.string.account_address_check_confirmation_message))
                                        .setPositiveButton(getContext().getString(R.string.yes),
                                                new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        // The permission prompt is shown only if neither
                                                        // fine nor coarse location is granted. One grant is
                                                        // enough to go straight to getLocationAddress.
                                                        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                            // The fragment's own requestPermissions routes the
                                                            // answer to this fragment's
                                                            // onRequestPermissionsResult under
                                                            // REQUEST_ADDRESS_LOCATION_NEW.
                                                            requestPermissions(new String[]{
                                                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                                                    ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW);
                                                        }
                                                        else
                                                        {
                                                            getLocationAddress(MODE_LOCATION_NEW);
                                                        }
                                                    }
                                                }
                                        )
                                        .setNegativeButton(getContext().getString(R.string.cancel), null)
                                        .create();
                                dialog.setOnShowListener(FunctionsGlobal
                                        .getDefaultOnShowListener(getContext(), dialog));
                                dialog.show();
                            }
                        }
                        else
                        {
                            // Finishing with RESULT_OK tells the caller that something is done
                            // even though no address existed to edit.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                    else
                    {
                        // getString throws JSONException when an error reply has no message. The
                        // catch below then only prints the trace.
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_VIEW_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(),
                                errorMessage,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            // Only the token and language are sent; this request does not post the app uid.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_USER_ADDRESS);
    }

    /**
     * Swaps in a fresh PrefManager and sends the app view request when online; offline, it shows a
     * toast and the driver and partner buttons keep their last state.
     */
    private void viewAppDriver()
    {
        if (FunctionsGlobal.isOnline(getActivity()))
        {
            prefManager = new PrefManager(getActivity());

            viewAppDriverOnline();
        }
        else
        {
            Toast.makeText(getContext(),
                    R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the driver and partner flags and statuses from the app object in the reply into the
     * app_* fields, then calls loadDriver to show the matching buttons.
     */
    private void viewAppDriverOnline()
    {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_APP_VIEW_DRIVER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_APP_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_APP)) {
                            JSONObject jApp = jObj.getJSONObject(TAG_APP);

                            // driver_flag, partner_flag and partner_all_flag are read with getInt,
                            // so a missing key throws. The catch block then skips loadDriver, and
                            // fields parsed before the missing key keep their new values.
                            app_driver_flag = jApp.getInt(TAG_DRIVER_FLAG);

                            // A null or missing status defaults to 0. loadDriver treats 0 as not
                            // registered and shows the apply or register button.
                            if (!jApp.isNull(TAG_DRIVER_STATUS)) {
                                app_driver_status = jApp.getInt(TAG_DRIVER_STATUS);
                            }
                            else
                            {
                                app_driver_status = 0;
                            }

                            // PARTNER
                            app_partner_flag = jApp.getInt(TAG_PARTNER_FLAG);
                            app_partner_all = jApp.getInt(TAG_PARTNER_ALL_FLAG);

                            if (!jApp.isNull(TAG_PARTNER_STATUS)) {
                                app_partner_status = jApp.getInt(TAG_PARTNER_STATUS);
                            }
                            else
                            {
                                app_partner_status = 0;
                            }

                            // loadDriver resets all four buttons to hidden before deciding, so
                            // calling it repeatedly (here and from onResume) is harmless.
                            loadDriver();
                    } else {
                        // A null app object finishes the host with RESULT_OK, the same handling as
                        // a missing user_address.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
                else
                {
                    String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s",
                            TAG_VIEW_APP_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                    Toast.makeText(getContext(),
                            errorMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_APP_DRIVER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        })
        {

            // The app uid is posted twice, under the app uid key and under view_uid, and both
            // values come from the same resource.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_VIEW_UID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER);
    }

    /**
     * Copies name, phone, street and subscribe flag into the widgets, selects the spinner language
     * in dual-language mode, fills the region fields, then fetches the driver data.
     */
    private void loadAddress()
    {
        viewHolder.nameText.setText(address.name);
        viewHolder.phoneText.setText(address.phone_number);
        viewHolder.addressText.setText(address.address);
        // Only a subscribe value of exactly 1 ticks the box; 0 or any other value leaves it
        // unticked.
        viewHolder.subscribeCheck.setChecked(address.subscribe == 1);

        if (prefManager.isHLDual())
        {
            // The spinner reflects the language stored in preferences, not a value from the reply.
            // Example: stored "en" selects position 1, and stored "in" selects 0.
            if (prefManager.getLanguage().equals("en")) {
                // If the user's primary language is English set the spinner to English.
                viewHolder.languageSpinner.setSelection(1);
            } else {
                viewHolder.languageSpinner.setSelection(0);
            }
        }

        loadAddressLocation();

        // view app driver data
        viewAppDriver();
    }

    /**
     * Hides all four driver and partner buttons, then shows at most one driver button and one
     * partner button based on the app_* fields, the gold-layout and hide-main preference flags,
     * and the integer app_type resource.
     */
    private void loadDriver()
    {
        // cancel button
        viewHolder.cancelButton.setVisibility(View.GONE);

        // driver button
        viewHolder.driverButton.setVisibility(View.GONE);

        // partner cancel button
        viewHolder.cancelPartnerButton.setVisibility(View.GONE);

        // partner button
        viewHolder.partnerButton.setVisibility(View.GONE);

        // gold layout check
        boolean goldCheck = false;

        // goldCheck simply mirrors the layout gold flag. When it is false, the preference and
        // app_type parts of both conditions below are skipped.
        if (prefManager.getLayoutGoldFlag())
        {
            goldCheck = true;
        }

        // Example: gold true, driver hide-main flag 1 and app_type 2 hide the driver buttons even
        // when driver_flag is 1. Changing app_type to 1 shows them again.
        if ((!goldCheck || prefManager.getDriverHideMainFlag()==0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 1)
                && app_driver_flag == 1)
        {
            // Status 0 shows the apply button, status 2 shows the cancel button, and any other
            // status shows neither.
            if (app_driver_status == 0) {
                viewHolder.driverButton.setVisibility(View.VISIBLE);

                // init color
                CustomColor.changeTextColor(getContext(), viewHolder.driverButton);

                // The listener is set on every loadDriver call. Each call replaces the previous
                // listener rather than adding another.
                viewHolder.driverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // create intent
                        Intent intent = new Intent(getContext(), DriverRegisterActivity.class);

                        // start activity
                        startActivity(intent);
                    }
                });
            } else if (app_driver_status == 2) {
                viewHolder.driverButton.setVisibility(View.GONE);

                viewHolder.cancelButton.setVisibility(View.VISIBLE);
                // The cancel label is built from the account_driver_cancel format and the
                // configured driver wording, the same way init builds the apply label.
                viewHolder.cancelButton.setText(String.format(Locale.getDefault(),
                        getString(R.string.account_driver_cancel),
                        prefManager.getTextDriver()));

                viewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dialog title and message are both formatted with the driver wording
                        // from preferences.
                        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(String.format(Locale.getDefault(),
                                        getContext().getString(
                                                R.string.account_driver_cancel_confirmation_title),
                                        prefManager.getTextDriver()))
                                .setMessage(String.format(Locale.getDefault(),
                                        getContext().getString(
                                                R.string.account_driver_cancel_confirmation_message),
                                        prefManager.getTextDriver()))
                                .setPositiveButton(getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // The cancel button itself is passed so cancelDriver
                                                // can disable it during the request.
                                                cancelDriver(viewHolder.cancelButton);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        dialog.setOnShowListener(FunctionsGlobal
                                .getDefaultOnShowListener(getContext(), dialog));
                        dialog.show();
                    }
                });
            }
        }

        // The partner buttons use the partner hide-main flag and app_type 2, and partner_all_flag
        // must also be 0. Example: partner_flag 1 with partner_all 1 hides both partner buttons.
        if ((!goldCheck || prefManager.getPartnerHideMainFlag() == 0 ||
                getActivity().getResources().getInteger(R.integer.app_type) == 2)
                && app_partner_flag == 1 && app_partner_all == 0)
        {
            // Status 0 offers registration through a confirmation dialog, status 2 offers
            // cancellation, and any other status shows nothing.
            if (app_partner_status == 0) {
                viewHolder.partnerButton.setVisibility(View.VISIBLE);

                // init color
                CustomColor.changeTextColor(getContext(), viewHolder.partnerButton);

                viewHolder.partnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext()
                                        .getString(R.string.account_partner_register_confirmation_title))
                                .setMessage(getContext()
                                        .getString(R.string.account_partner_register_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Registration goes through RequestsGlobal with mode
                                                // 1. This class does not store that request in
                                                // strReq, so onStop does not cancel it.
                                                savePartner(viewHolder.partnerButton, 1);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        dialog.setOnShowListener(FunctionsGlobal
                                .getDefaultOnShowListener(getContext(), dialog));
                        dialog.show();
                    }
                });
            } else if (app_partner_status == 2) {
                // A cancel-partner label is not formatted here; the layout's own text is used.
                viewHolder.partnerButton.setVisibility(View.GONE);

                viewHolder.cancelPartnerButton.setVisibility(View.VISIBLE);

                viewHolder.cancelPartnerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(
                                        R.string.account_partner_cancel_confirmation_title))
                                .setMessage(getContext().getString(
                                        R.string.account_partner_cancel_confirmation_message))
                                .setPositiveButton(getContext().getString(R.string.yes),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                cancelPartner(viewHolder.cancelPartnerButton);
                                            }
                                        }
                                )
                                .setNegativeButton(getContext().getString(R.string.cancel), null)
                                .create();
                        dialog.setOnShowListener(FunctionsGlobal
                                .getDefaultOnShowListener(getContext(), dialog));
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Disables the button first, then sends the request only when online and logged in. The
     * offline and logged-out branches show a toast and re-enable the button.
     */
    private void cancelDriver(final Button item) {

        item.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelDriverOnline(item);
            } else {
                Toast.makeText(getContext(),
                        R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(),
                    R.string.no_connection_error, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
        }
    }

    /**
     * Posts the token, language and app uid to the driver cancel endpoint. Success shows the
     * optional server message and finishes the host with RESULT_OK.
     */
    private void cancelDriverOnline(final Button item)
    {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_DRIVER_CANCEL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // The message toast is optional. Its absence does not stop the host from
                        // finishing.
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String message = jObj.getString(TAG_MESSAGE);

                            Toast.makeText(getContext(),
                                    message,
                                    Toast.LENGTH_LONG).show();
                        }

                        // The toast was queued before finish and outlives the activity, so the
                        // message stays visible after the screen closes.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else
                    {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(),
                                errorMessage,
                                Toast.LENGTH_SHORT).show();

                        // Each failure path re-enables the button so the user can retry; success
                        // leaves it disabled because the screen closes.
                        item.setEnabled(true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_CANCEL_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_DRIVER);
    }

    /**
     * Disables the button and, when online and logged in, hands the request to
     * RequestsGlobal.savePartnerOnline along with the mode and the button. The offline and
     * logged-out branches re-enable the button here.
     */
    private void savePartner(final Button item, final int mode) {

        item.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                RequestsGlobal.savePartnerOnline(getContext(),prefManager,strReq, mode, item,1);
            } else {
                Toast.makeText(getContext(),
                        R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(),
                    R.string.no_connection_error, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
        }
    }

    /**
     * Same guard sequence as cancelDriver, routed to the partner cancel endpoint.
     */
    private void cancelPartner(final Button item) {

        item.setEnabled(false);

        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                cancelPartnerOnline(item);
            } else {
                Toast.makeText(getContext(),
                        R.string.not_login_error,
                        Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            Toast.makeText(getContext(),
                    R.string.no_connection_error, Toast.LENGTH_SHORT).show();

            item.setEnabled(true);
        }
    }

    /**
     * Same request and reply handling as cancelDriverOnline, posted to the partner cancel endpoint
     * under its own log tag.
     */
    private void cancelPartnerOnline(final Button item)
    {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_PARTNER_CANCEL, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String message = jObj.getString(TAG_MESSAGE);

                            Toast.makeText(getContext(),
                                    message,
                                    Toast.LENGTH_LONG).show();
                        }

                        // On success the host activity closes with RESULT_OK, the same as a driver
                        // cancel.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                    else
                    {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(),
                                errorMessage,
                                Toast.LENGTH_SHORT).show();

                        item.setEnabled(true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_CANCEL_ACCOUNT_PARTNER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_CANCEL_ACCOUNT_PARTNER);
    }

    /**
     * Disables the check item, then saves only when address is loaded, the form passes validation,
     * the device is online, the user is logged in and the three text fields are non-null. Each
     * failed condition re-enables the item.
     */
    private void saveUserAddress(final MenuItem item)
    {
        // The item stays disabled until the request succeeds, which closes the screen, or until a
        // failure path re-enables it. This blocks double submission.
        item.setEnabled(false);

        // With address still null, validation is skipped and the item is re-enabled silently,
        // since the region checks would dereference it.
        if (address != null && validateUserAddress()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // saving user address info
                if (prefManager.isLoggedIn() &&
                        viewHolder.nameText.getText() != null &&
                        viewHolder.phoneText.getText() != null &&
                        viewHolder.addressText.getText() != null) {
                    // Region ids are sent as decimal strings. In non-ID countries no picker is
                    // required, so an unset id posts as "-1". The spinner maps position 1 to "en"
                    // and anything else to "in"; the checkbox maps to "1" or "0".
                    saveUserAddressOnline(item, viewHolder.nameText.getText().toString(),
                            viewHolder.phoneText.getText().toString(),
                            viewHolder.addressText.getText().toString(),
                            String.valueOf(address.province),
                            String.valueOf(address.city),
                            String.valueOf(address.district),
                            (viewHolder.languageSpinner.getSelectedItemPosition() == 1?
                                    "en" : "in"),
                            (viewHolder.subscribeCheck.isChecked() ? "1" : "0"));
                } else {
                    Toast.makeText(getContext(),
                            R.string.not_login_error,
                            Toast.LENGTH_SHORT).show();

                    item.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(),
                        R.string.no_connection_error, Toast.LENGTH_SHORT).show();

                item.setEnabled(true);
            }
        } else {
            item.setEnabled(true);
        }
    }

    /**
     * Posts the profile fields to the shipment update endpoint. On success it updates the stored
     * language in dual-language mode and finishes the host.
     */
    private void saveUserAddressOnline(final MenuItem item,
                                       final String name, final String phoneNumber,
                                       final String address,
                                       final String province, final String city,
                                       final String district,
                                       final String language, final String subscribe)
    {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_SETTING_SHIPMENT_UPDATE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response)
            {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        // Update language
                        if (prefManager.isHLDual())
                        {
                            // RESULT_OK is set only when the language actually changed, so the
                            // caller can tell a language switch from a plain save. Example: stored
                            // "in" and chosen "en" sets the result, while "en" to "en" does not.
                            if (!prefManager.getLanguage().equals(language))
                            {
                                getActivity().setResult(Activity.RESULT_OK);
                            }

                            // The comparison above must run before this assignment, because it
                            // compares against the old stored value.
                            prefManager.setLanguage(language);
                        }

                        // Without a language change, finish runs with no result set by this
                        // method.
                        getActivity().finish();
                    }
                    else
                    {
                        String errorMessage = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_UPDATE_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                        Toast.makeText(getContext(),
                                errorMessage,
                                Toast.LENGTH_SHORT).show();

                        item.setEnabled(true);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();

                    item.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

                item.setEnabled(true);
            }
        }) {

            // The name, phone and address come from the final parameters captured at call time.
            // The token and language are read from preferences when Volley sends the request.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();

                //app values
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_NAME, name);
                params.put(TAG_PHONE_NUMBER, phoneNumber);
                params.put(TAG_ADDRESS, address);
                params.put(TAG_PROVINCE, province);
                params.put(TAG_CITY, city);
                params.put(TAG_DISTRICT, district);

                // The language key is posted only in dual-language mode, matching when the spinner
                // is shown.
                if (prefManager.isHLDual())
                {
                    params.put(TAG_LANGUAGE, language);
                }

                params.put(TAG_SUBSCRIBE, subscribe);

                // A fixed version value of "1" is always posted with the update.
                params.put(TAG_VERSION, "1");

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_USER_ADDRESS);
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields show their
     * errors together. Returns true only when no check set an error.
     */
    private Boolean validateUserAddress() {
        Boolean check = true;

        String emptyMessage = getString(R.string.form_error_empty);
        String minLengthMessage = getString(R.string.form_error_min_length);

        // Check for a valid name.
        String myUserAddressFormName = getString(R.string.my_user_address_form_name);
        int myUserAddressFormNameMinJMLength =
                getResources().getInteger(R.integer.my_user_address_form_name_min_length);

        // Example: a name minimum of 3 and the input "Al" (length 2) sets the min-length error
        // with the label and 3. An empty field gets the empty-field message instead.
        if (viewHolder.nameText.length() == 0) {
            viewHolder.nameLayout.setError(String.format(emptyMessage, myUserAddressFormName));
            check = false;
        }
        else if (viewHolder.nameText.length() < myUserAddressFormNameMinJMLength) {
            viewHolder.nameLayout.setError(String.format(minLengthMessage,
                    myUserAddressFormName, myUserAddressFormNameMinJMLength));
            check = false;
        }

        // Check for a valid address.
        String myUserAddressFormAddress = getString(R.string.my_user_address_form_address);
        int myUserAddressFormAddressMinJMLength =
                getResources().getInteger(R.integer.my_user_address_form_address_min_length);

        if (viewHolder.addressText.length() == 0) {
            viewHolder.addressLayout.setError(
                    String.format(emptyMessage, myUserAddressFormAddress));
            check = false;
        }
        else if (viewHolder.addressText.length() < myUserAddressFormAddressMinJMLength) {
            viewHolder.addressLayout.setError(
                    String.format(minLengthMessage, myUserAddressFormAddress,
                            myUserAddressFormAddressMinJMLength));
            check = false;
        }

        // Check for a valid phone number.
        String myUserAddressFormPhoneNumber = getString(R.string.my_user_address_form_phone_number);
        int myUserAddressFormPhoneNumberMinJMLength =
                getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);

        if (viewHolder.phoneText.length() == 0) {
            viewHolder.phoneLayout.setError(
                    String.format(emptyMessage, myUserAddressFormPhoneNumber));
            check = false;
        }
        else if (viewHolder.phoneText.length() < myUserAddressFormPhoneNumberMinJMLength) {
            viewHolder.phoneLayout.setError(
                    String.format(minLengthMessage,
                            myUserAddressFormPhoneNumber, myUserAddressFormPhoneNumberMinJMLength));
            check = false;
        }

        // Check for a valid region address.
        if (prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID")) {
            // The region checks test the names stored in address, not the text fields. A name
            // filled by a picker or by the location check counts even if the text box looks empty.
            String myUserAddressFormProvince = getString(R.string.my_user_address_form_province);

            // Only a null name fails. An empty string set on address passes this check.
            if (address.province_name == null) {
                viewHolder.provinceLayout.setError(
                        String.format(emptyMessage, myUserAddressFormProvince));
                check = false;
            }

            String myUserAddressFormCity = getString(R.string.my_user_address_form_city);
            if (address.city_name == null) {
                viewHolder.cityLayout.setError(
                        String.format(emptyMessage, myUserAddressFormCity));
                check = false;
            }

            String myUserAddressFormDistrict = getString(R.string.my_user_address_form_district);
            if (address.district_name == null) {
                viewHolder.districtLayout.setError(
                        String.format(emptyMessage, myUserAddressFormDistrict));
                check = false;
            }
        }

        // Returning false leaves the errors on the layouts. The TextWatchers from init clear each
        // error once its field changes.
        return check;
    }

    /**
     * Cancels the latest request on stop so its callbacks no longer run after the screen stops.
     * Requests sent through RequestsGlobal are not held here.
     */
    @Override
    public void onStop() {
        // clearing strReq request
        if (strReq != null) {
            strReq.cancel();
            // Rebuilding the menu inflates the check item anew, enabled, because a cancelled save
            // request never reaches the code that would re-enable it.
            getActivity().invalidateOptionsMenu();
        }

        super.onStop();
    }

    /**
     * Removes any pending location update callback and resets isFirst, so a later instance state
     * starts with a fresh profile fetch.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both references must exist. When the cached location was used, no callback was
        // registered and nothing needs removing.
        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }

        isFirst = true;
    }

    /**
     * Holds references to every widget the fragment reads or writes. All fields are final and
     * assigned once, in the constructor.
     */
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText nameText;
        public final TextInputLayout nameLayout;
        public final AppCompatEditText addressText;
        public final TextInputLayout addressLayout;
        public final AppCompatEditText phoneText;
        public final TextInputLayout phoneLayout;
        public final Button provinceButton;
        public final AppCompatEditText provinceText;
        public final TextInputLayout provinceLayout;
        public final Button cityButton;
        public final AppCompatEditText cityText;
        public final TextInputLayout cityLayout;
        public final Button districtButton;
        public final AppCompatEditText districtText;
        public final TextInputLayout districtLayout;
        public final Button driverButton;
        public final Button cancelButton;
        public final Button partnerButton;
        public final Button cancelPartnerButton;
        public final LinearLayout languageLayout;
        public final Spinner languageSpinner;
        public final Button logoutAllButton;
        public final CheckBox subscribeCheck;
        public final LinearLayout locationLayout;

        public ViewHolder(View view, Activity activity)
        {
            // The toolbar title belongs to the host activity's layout, not to this fragment's
            // view, so it is looked up through the activity.
            toolbarText = activity.findViewById(R.id.toolbar_title);

            nameText = view.findViewById(R.id.address_name);
            nameLayout = view.findViewById(R.id.address_name_layout);

            addressText = view.findViewById(R.id.address_address);
            addressLayout = view.findViewById(R.id.address_address_layout);

            phoneText = view.findViewById(R.id.address_phone_number);
            phoneLayout = view.findViewById(R.id.address_phone_number_layout);

            provinceButton = view.findViewById(R.id.address_province_button);
            provinceText = view.findViewById(R.id.address_province);
            provinceLayout = view.findViewById(R.id.address_province_layout);

            cityButton = view.findViewById(R.id.address_city_button);
            cityText = view.findViewById(R.id.address_city);
            cityLayout = view.findViewById(R.id.address_city_layout);

            districtButton = view.findViewById(R.id.address_district_button);
            districtText = view.findViewById(R.id.address_district);
            districtLayout = view.findViewById(R.id.address_district_layout);

            driverButton = view.findViewById(R.id.driver_button);
            cancelButton = view.findViewById(R.id.button_cancel);

            partnerButton = view.findViewById(R.id.partner_button);
            cancelPartnerButton = view.findViewById(R.id.button_partner_cancel);

            languageLayout = view.findViewById(R.id.language_layout);
            languageSpinner = view.findViewById(R.id.spinner_language);

            logoutAllButton = view.findViewById(R.id.logout_all);

            subscribeCheck = view.findViewById(R.id.subscribe);

            locationLayout = view.findViewById(R.id.location_layout);
        }
    }
}
