/*
 * Shows and edits the signed-in user's address form. On the first view creation it posts the user
 * token to the address view endpoint, keeps the returned Address, hands it to the host activity
 * and fills the name, phone, street and province/city/district fields. Province, city and district
 * are picked in separate fragments that replace R.id.container, and onResume copies the region
 * names from the Address into the form whenever it comes back. When a region name is missing, a
 * dialog offers to send the device location to a check endpoint and copy the reply into the same
 * Address. The check menu item validates the inputs and posts them, with the region ids taken from
 * Address, to the update endpoint; success finishes the activity with RESULT_OK.
 */
package com.renberel.kiospasjambi.fragment.myuser;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.user.AddressUpdateActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Address;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * viewHolder is rebuilt on every onCreateView. address, isFirst, strReq and the location fields
 * belong to the fragment instance, so they survive the view being recreated when a picker fragment
 * is popped off the back stack.
 */
public class MyUserAddressUpdateFragment extends Fragment {
    private static final String TAG = MyUserAddressUpdateFragment.class.getSimpleName();

    private PrefManager prefManager;
    private ViewHolder viewHolder;
    /**
     * Guards the initial fetch. It is true only until the first onCreateView, so a view rebuilt
     * after a picker returns is not fetched again. onDestroy sets it back to true.
     */
    private Boolean isFirst = true;

    /**
     * Holds only the most recently built request. The view, check and update methods each
     * overwrite it, so onStop cancels whichever of them was created last.
     */
    private StringRequest strReq;

    // strReq tag
    private static final String TAG_VIEW_MY_USER_ADDRESS        = "view_my_user_address";
    /**
     * Each tag labels both the request's queue entry and its log lines.
     */
    private static final String TAG_UPDATE_MY_USER_ADDRESS      = "update_my_user_address";
    private static final String TAG_CHECK_ADDRESS               = "check_address";

    // AppConst
    private static final String TAG_DATA = "data";
    /**
     * Keys are read from server JSON and also used as POST parameter names; TAG_ADDRESS, TAG_NAME
     * and TAG_PHONE_NUMBER serve both roles.
     */
    private static final String TAG_USER = "user";
    private static final String TAG_USER_ADDRESS = "user_address";
    private static final String TAG_ADDRESS = "address";
    private static final String TAG_NAME = "full_name";
    private static final String TAG_PHONE_NUMBER = "phone_number";
    private static final String TAG_PROVINCE = "province";
    private static final String TAG_CITY = "city";
    private static final String TAG_DISTRICT = "district";
    private static final String TAG_RESULT = "result";

    /**
     * Province, city and district keys are read from result.data of the check-address response, as
     * ids and as display names.
     */
    private static final String TAG_PROVINCE_ID = "province_id";
    private static final String TAG_PROVINCE_NAME = "province_name";

    private static final String TAG_CITY_ID = "city_id";
    private static final String TAG_CITY_NAME = "city_name";

    private static final String TAG_DISTRICT_ID = "district_id";
    private static final String TAG_DISTRICT_NAME = "district_name";

    /**
     * Parameter names for the coordinates sent to the check endpoint.
     */
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";

    /**
     * Created only when no last known location exists. They are kept in fields so the callback can
     * remove itself and onDestroy can stop pending updates.
     */
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Never assigned in this class, so it holds the int default 0. Every caller here passes it, so
     * each mode == MODE_LOCATION_NEW test in checkAddressOnline is true for the calls made here.
     */
    private static int MODE_LOCATION_NEW;
    /**
     * Reassigned on every getLocationAddress call and null before the first one. onDestroy checks
     * it for null before removing updates.
     */
    FusedLocationProviderClient mFusedLocationClient;

    /**
     * Null until the view response arrives. It carries region ids, where -1 means unset, next to
     * the names shown in the form. Validation fails while it is null, and saving reads the region
     * ids from it.
     */
    private Address address;

    /**
     * Opting into the options menu here makes the host route onCreateOptionsMenu and
     * onOptionsItemSelected to this fragment.
     */
    public MyUserAddressUpdateFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PrefManager supplies the token, language, country and icon-colour settings that the
        // menu, layout and requests read later.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_user_form, container, false);
        // The ViewHolder looks up the toolbar title in the activity and all form widgets in
        // rootView.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);

        // Runs on every inflation, including after a back-stack return, because each inflation
        // creates fresh widgets that need their listeners and title again.
        init();

        // Only the first view creation fetches; later recreations rely on address and onResume
        // instead.
        if (isFirst) {
            isFirst = false;
            viewUserAddress();
        }

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The preference chooses between two menu resources, which both hold the check item
        // handled below.
        if (prefManager.getLayoutColorIcon()) {
            inflater.inflate(R.menu.check_black, menu);
        }
        else {
            inflater.inflate(R.menu.check, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the check item triggers a save. The superclass result is returned even after
        // saving.
        if (id == R.id.check) {
            saveUserAddress(item);
        }

        return super.onOptionsItemSelected(item);
    }

    // method to init views
    private void init() {
        // The region block is shown only when the country preference is empty or "ID".
        // validateUserAddress uses the same test to decide whether region names are required, so
        // with country "MY" the block is hidden and never checked.
        viewHolder.toolbarText.setText(R.string.my_user_address_toolbar_title);
        viewHolder.locationLayout.setVisibility(prefManager.getCountry().isEmpty() ||
                prefManager.getCountry().equals("ID") ? View.VISIBLE : View.GONE);

        // Each region button opens its picker fragment in place of the form.
        viewHolder.provinceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProvince();
            }
        });

        viewHolder.cityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCity();
            }
        });

        viewHolder.districtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDistrict();
            }
        });

        // Each watcher clears its layout's error after any text change, including changes made by
        // setText in loadAddress, so an error from a failed save goes away once the field is
        // edited or refilled.
        viewHolder.nameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.nameLayout.setErrorEnabled(false);
            }
        });

        viewHolder.addressText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.addressLayout.setErrorEnabled(false);
            }
        });

        viewHolder.phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.phoneLayout.setErrorEnabled(false);
            }
        });

        // The region fields are filled by code rather than by typing. Their errors therefore clear
        // when loadAddressLocation writes the picked names on resume.
        viewHolder.provinceText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.provinceLayout.setErrorEnabled(false);
            }
        });

        viewHolder.cityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.cityLayout.setErrorEnabled(false);
            }
        });

        viewHolder.districtText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.districtLayout.setErrorEnabled(false);
            }
        });

        // The three region buttons are recoloured through the app's CustomColor helper.
        CustomColor.changeTextColor(getContext(), viewHolder.provinceButton);
        CustomColor.changeTextColor(getContext(), viewHolder.cityButton);
        CustomColor.changeTextColor(getContext(), viewHolder.districtButton);
    }

    @Override
    public void onResume() {
        super.onResume();

        // address is null before the first view response, so nothing is written then. On later
        // resumes, such as after a picker is popped, only the region names are copied from
        // address; name, phone and street are left as they are.
        if (address != null) {
            loadAddressLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result decides, which is ACCESS_FINE_LOCATION by the order given in
        // requestPermissions. A denial leaves the form unchanged and shows no message.
        if (requestCode == ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW) {
            // If request is granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                getLocationAddress(MODE_LOCATION_NEW);
            }
        }
    }

    /**
     * -1 marks an unset region and clears the field. An id of 0, which checkAddressOnline stores
     * when data has no id, still shows the name, and a null name writes empty text.
     */
    private void loadAddressLocation() {
        if (address.province != -1) {
            viewHolder.provinceText.setText(address.province_name);
        }
        else {
            viewHolder.provinceText.setText(null);
        }

        if (address.city != -1) {
            viewHolder.cityText.setText(address.city_name);
        }
        else {
            viewHolder.cityText.setText(null);
        }

        if (address.district != -1) {
            viewHolder.districtText.setText(address.district_name);
        }
        else {
            viewHolder.districtText.setText(null);
        }
    }

    /**
     * Tries the cached last location first and falls back to live high-accuracy updates only when
     * that is null. Both paths end in checkAddress, with mode passed through unchanged.
     */
    private void getLocationAddress(int mode) {
        FunctionsGlobal.checkLocationEnabled(getContext());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        // The listener is tied to the activity, so the Tasks API drops it when that activity stops
        // and onSuccess does not run after that.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // last known location may be null
                        if (location != null) {
                            checkAddress(mode, location);
                        }
                        else {
                            // The toast only warns when location services are off; the live
                            // request below is still set up.
                            if (!FunctionsGlobal.isLocationEnabled(getActivity())) {
                                Toast.makeText(getContext(), getString(R.string.permission_location_error),
                                        Toast.LENGTH_LONG).show();
                            }

                            locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            // 3 * 1000 ms gives an update interval of 3000 ms, so a fix is
                            // requested about every three seconds until one arrives.
                            locationRequest.setInterval(3 * 1000);

                            locationCallback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult locationResult) {
                                    if (locationResult == null) {
                                        return;
                                    }

                                    // Every non-null location in a batch calls checkAddress and
                                    // then removes the callback. Removal stops later batches but
                                    // not the rest of this loop, so a batch holding two locations
                                    // sends two check requests.
                                    for (Location location : locationResult.getLocations()) {
                                        if (location != null) {
                                            checkAddress(mode, location);

                                            if (mFusedLocationClient != null) {
                                                mFusedLocationClient.removeLocationUpdates(locationCallback);
                                            }
                                        }
                                    }
                                }
                            };

                            // requestLocationUpdates needs fine or coarse permission. If neither
                            // is held, the method returns and nothing further happens.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                                return;
                            }

                            // request updates until a location arrives
                            mFusedLocationClient.requestLocationUpdates(locationRequest,
                                    locationCallback,
                                    Looper.myLooper()
                            );
                        }
                    }
                });
    }

    /**
     * When offline, only a toast is shown and the location is dropped; no retry is scheduled.
     */
    private void checkAddress(int mode, Location location) {
        if (FunctionsGlobal.isOnline(getActivity())) {
            checkAddressOnline(mode, location);
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAddressOnline(int mode, Location location) {
        // Posts the coordinates to the check endpoint. A reply without error and with a result
        // supplies street, region names and ids under result.data, and name and phone under
        // result.user.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_CHECK_ADDRESS, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                    if (!jsonObject.isNull(TAG_RESULT)) {
                        JSONObject result = jsonObject.getJSONObject(TAG_RESULT);

                        // The local address shadows the field, which is why the field is written
                        // as this.address below. Defaults are null strings and -1 ids when
                        // result.data is missing. When data exists but an id is null, 0 is stored
                        // instead, so a null province_id gives province 0 and loadAddressLocation
                        // still shows province_name.
                        String address = null, province_name = null, city_name = null, district_name = null, full_name = null, phone_number = null;
                        int province_id = -1, city_id = -1, district_id = -1;

                        if (!result.isNull(TAG_DATA)) {
                            JSONObject resultData = result.getJSONObject(TAG_DATA);

                            if (!resultData.isNull(TAG_ADDRESS)) {
                                address = resultData.getString(TAG_ADDRESS);
                            }

                            if (!resultData.isNull(TAG_PROVINCE_NAME)) {
                                province_name = resultData.getString(TAG_PROVINCE_NAME);
                            }

                            if (!resultData.isNull(TAG_CITY_NAME)) {
                                city_name = resultData.getString(TAG_CITY_NAME);
                            }

                            if (!resultData.isNull(TAG_DISTRICT_NAME)) {
                                district_name = resultData.getString(TAG_DISTRICT_NAME);
                            }

                            if (!resultData.isNull(TAG_PROVINCE_ID)) {
                                province_id = resultData.getInt(TAG_PROVINCE_ID);
                            }
                            else {
                                province_id = 0;
                            }

                            if (!resultData.isNull(TAG_CITY_ID)) {
                                city_id = resultData.getInt(TAG_CITY_ID);
                            }
                            else {
                                city_id = 0;
                            }

                            if (!resultData.isNull(TAG_DISTRICT_ID)) {
                                district_id = resultData.getInt(TAG_DISTRICT_ID);
                            }
                            else {
                                district_id = 0;
                            }
                        }

                        // Name and phone come from the separate result.user object and stay null
                        // when it is absent.
                        if (!result.isNull(TAG_USER)) {
                            JSONObject resultUser = result.getJSONObject(TAG_USER);

                            if (!resultUser.isNull(TAG_NAME)) {
                                full_name = resultUser.getString(TAG_NAME);
                            }

                            if (!resultUser.isNull(TAG_PHONE_NUMBER)) {
                                phone_number = resultUser.getString(TAG_PHONE_NUMBER);
                            }
                        }

                        // Overwrites every field. Values missing from the reply become null, -1 or
                        // 0, and loadAddress then clears the matching inputs. Nothing is written
                        // while this.address is null.
                        if (this.address != null && mode == MODE_LOCATION_NEW) {
                            this.address.name = full_name;
                            this.address.phone_number = phone_number;
                            this.address.address = address;

                            this.address.province_name = province_name;
                            this.address.province = province_id;
                            this.address.city_name = city_name;
                            this.address.city = city_id;
                            this.address.district_name = district_name;
                            this.address.district = district_id;

                            loadAddress();
                        }
                    }
                    else {
                        // A reply with no result is only logged; the user sees nothing.
                        Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, TAG_RESULT));
                    }
                }
                else if (mode == MODE_LOCATION_NEW) {
                    // Server-side errors reach the user as a toast only for this mode.
                    String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                // A malformed reply only prints a stack trace; the form keeps its values.
                e.printStackTrace();
            }
        }, error -> {
            // Network errors are logged only, with no toast.
            Log.e(TAG, String.format("[%s][%s] %s", TAG_CHECK_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends the token, language and app uid, followed by latitude and longitude as
                // decimal strings.
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                params.put(TAG_LAT, String.valueOf(location.getLatitude()));
                params.put(TAG_LNG, String.valueOf(location.getLongitude()));

                // The address text from FunctionsGlobal.getAddress is added only when it is
                // non-null; otherwise the server gets coordinates alone.
                String addressLatLng = FunctionsGlobal.getAddress(getActivity(), location.getLatitude(), location.getLongitude());
                if (addressLatLng != null) {
                    params.put(TAG_ADDRESS, addressLatLng);
                }

                return params;
            }
        };

        // add request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_CHECK_ADDRESS);
    }

    /**
     * Hides the keyboard, then replaces whatever sits in R.id.container with the province picker.
     * The picker is added to the back stack under its class name, so Back pops it and rebuilds
     * this form's view. The animation order is enter, exit, pop-enter, pop-exit.
     */
    private void openProvince() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        MyUserAddressProvinceFragment myUserAddressProvinceFragment = new MyUserAddressProvinceFragment();

        transaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        transaction.replace(R.id.container, myUserAddressProvinceFragment);
        transaction.addToBackStack(myUserAddressProvinceFragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Same transaction as openProvince, with the city picker.
     */
    private void openCity() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        MyUserAddressCityFragment myUserAddressCityFragment = new MyUserAddressCityFragment();

        transaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        transaction.replace(R.id.container, myUserAddressCityFragment);
        transaction.addToBackStack(myUserAddressCityFragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Same transaction as openProvince, with the district picker.
     */
    private void openDistrict() {
        FunctionsGlobal.HideSoftKeyboard(getActivity());

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        MyUserAddressDistrictFragment myUserAddressDistrictFragment = new MyUserAddressDistrictFragment();

        transaction.setCustomAnimations(R.anim.nimation_enter, R.anim.nimation_leave,
                R.anim.nimation_leave_back, R.anim.nimation_enter_back);
        transaction.replace(R.id.container, myUserAddressDistrictFragment);
        transaction.addToBackStack(myUserAddressDistrictFragment.getClass().getName());
        transaction.commit();
    }

    /**
     * isFirst is already false when this runs, so an offline start leaves address null until the
     * fragment is destroyed, and every save fails validation until then.
     */
    private void viewUserAddress() {
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewUserAddressOnline();
        }
        else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewUserAddressOnline() {
        // Posts only the token and language. The reply's user_address object, or its absence,
        // decides between filling the form and closing the activity.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_USER_ADDRESS_VIEW, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                    if (!jsonObject.isNull(TAG_USER_ADDRESS)) {
                        JSONObject data = jsonObject.getJSONObject(TAG_USER_ADDRESS);
                        // Replaces any earlier Address with the one built from the reply.
                        address = new Address(data, 0);

                        // The Address is passed on only when the host is one of these two activity
                        // types; other hosts receive nothing.
                        if (getActivity() instanceof AddressUpdateActivity) {
                            ((AddressUpdateActivity) getActivity()).setAddress(address);
                        }
                        else if (getActivity() instanceof CustomFragmentActivity) {
                            ((CustomFragmentActivity) getActivity()).setAddress(address);
                        }

                        loadAddress();

                        // Offers a location fill when any region name is missing. The attached
                        // check guards against a reply that arrives after the fragment has left
                        // its activity, because the dialog needs a context.
                        if ((address.province_name == null || address.city_name == null || address.district_name == null) &&
                                getContext() != null && getActivity() != null) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                    .setTitle(getContext().getString(R.string.account_address_check_confirmation_title))
                                    .setMessage(getContext().getString(R.string.account_address_check_confirmation_message))
                                    .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // When neither location permission is held, both are
                                            // requested with REQUEST_ADDRESS_LOCATION_NEW, and the
                                            // answer arrives in onRequestPermissionsResult. When
                                            // either one is held, the lookup starts at once.
                                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                                    && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                                android.Manifest.permission.ACCESS_COARSE_LOCATION },
                                                        ConstantRequests.REQUEST_ADDRESS_LOCATION_NEW);
                                            } else {
                                                getLocationAddress(MODE_LOCATION_NEW);
                                            }
                                        }
                                    })
                                    .setNegativeButton(getContext().getString(R.string.cancel), null)
                                    .create();

                            // The shared helper supplies the dialog's on-show handling before it
                            // is displayed.
                            alertDialog.setOnShowListener(FunctionsGlobal.getDefaultOnShowListener(getContext(), alertDialog));
                            alertDialog.show();
                        }
                    }
                    else {
                        // When the reply has no address record, the activity ends with RESULT_OK
                        // without showing the form.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }
                else {
                    // The server's error message is logged and shown as a toast, and the form
                    // stays empty.
                    String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_VIEW_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                return params;
            }
        };

        // add request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_MY_USER_ADDRESS);
    }

    /**
     * Requires a non-null address. Fills the three typed fields first, then the region names
     * through loadAddressLocation.
     */
    private void loadAddress() {
        viewHolder.nameText.setText(address.name);
        viewHolder.phoneText.setText(address.phone_number);
        viewHolder.addressText.setText(address.address);

        loadAddressLocation();
    }

    /**
     * The item is disabled on entry so repeated taps cannot send twice. Every failure path here
     * and in saveUserAddressOnline re-enables it, while success finishes the activity instead.
     */
    private void saveUserAddress(MenuItem item) {
        // disable menu item
        item.setEnabled(false);

        if (validateUserAddress()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                // validateUserAddress returns false when address is null, so address is non-null
                // here. Region values are the ids held in address, not the text in the fields, and
                // String.valueOf sends an unset region as "-1".
                if (prefManager.isLoggedIn() && viewHolder.nameText.getText() != null &&
                        viewHolder.phoneText.getText() != null && viewHolder.addressText.getText() != null) {
                    saveUserAddressOnline(item,
                            viewHolder.nameText.getText().toString(),
                            viewHolder.phoneText.getText().toString(),
                            viewHolder.addressText.getText().toString(),
                            String.valueOf(address.province),
                            String.valueOf(address.city),
                            String.valueOf(address.district));
                }
                else {
                    Toast.makeText(getContext(), R.string.not_login_error, Toast.LENGTH_SHORT).show();
                    item.setEnabled(true);
                }
            }
            else {
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
                item.setEnabled(true);
            }
        }
        else {
            item.setEnabled(true);
        }
    }

    private void saveUserAddressOnline(final MenuItem item, final String full_name,
                                       final String phone_number, final String address,
                                       final String province, final String city,
                                       final String district) {
        // Success ends the activity with RESULT_OK. A server error, malformed JSON or a network
        // error each show or log the problem and re-enable the menu item.
        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_MY_USER_ADDRESS_UPDATE, response -> {
            Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_RESPONSE, response));

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.getBoolean(ConstantsTag.TAG_ERROR)) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                else {
                    String errorMessage = jsonObject.getString(ConstantsTag.TAG_ERROR_MESSAGE);

                    Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, errorMessage));

                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();

                    // enable menu item
                    item.setEnabled(true);
                }
            } catch (JSONException e) {
                // Parsing failed, so the outcome is unknown to the form; re-enabling the item
                // allows a retry.
                e.printStackTrace();

                // enable menu item
                item.setEnabled(true);
            }
        }, error -> {
            Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_MY_USER_ADDRESS, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

            // enable menu item
            item.setEnabled(true);
        }){
            @Override
            protected Map<String, String> getParams() {
                // Sends the token and language, followed by the six form values under the same
                // keys that the check reply uses for name, phone and street.
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());

                params.put(TAG_NAME, full_name);
                params.put(TAG_PHONE_NUMBER, phone_number);
                params.put(TAG_ADDRESS, address);
                params.put(TAG_PROVINCE, province);
                params.put(TAG_CITY, city);
                params.put(TAG_DISTRICT, district);

                return params;
            }
        };

        // add request to request queue
        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_MY_USER_ADDRESS);
    }

    /**
     * Checks every rule before returning, so all failing fields show their errors at once. The
     * three text checks run even when address is null, and the method then returns false without
     * region errors.
     */
    private Boolean validateUserAddress() {
        String errorFormat = getString(R.string.form_error_empty);
        String errorLengthFormat = getString(R.string.form_error_min_length);

        Boolean validate = true;

        String full_name = getString(R.string.my_user_address_form_name);
        int name_length = getResources().getInteger(R.integer.my_user_address_form_name_min_length);
        // The empty case and the too-short case give different messages. If the resource were 5,
        // the four-letter name "Budi" would get the min-length error formatted with the label and
        // 5.
        if (viewHolder.nameText.length() == 0) {
            validate = false;
            viewHolder.nameLayout.setError(String.format(errorFormat, full_name));
        }
        else if (viewHolder.nameText.length() < name_length) {
            validate = false;
            viewHolder.nameLayout.setError(String.format(errorLengthFormat, full_name, name_length));
        }

        String address_label = getString(R.string.my_user_address_form_address);
        int address_length = getResources().getInteger(R.integer.my_user_address_form_address_min_length);
        if (viewHolder.addressText.length() == 0) {
            validate = false;
            viewHolder.addressLayout.setError(String.format(errorFormat, address_label));
        }
        else if (viewHolder.addressText.length() < address_length) {
            validate = false;
            viewHolder.addressLayout.setError(String.format(errorLengthFormat, address_label, address_length));
        }

        String phone_number = getString(R.string.my_user_address_form_phone_number);
        int phone_number_length = getResources().getInteger(R.integer.my_user_address_form_phone_number_min_length);
        if (viewHolder.phoneText.length() == 0) {
            validate = false;
            viewHolder.phoneLayout.setError(String.format(errorFormat, phone_number));
        }
        else if (viewHolder.phoneText.length() < phone_number_length) {
            validate = false;
            viewHolder.phoneLayout.setError(String.format(errorLengthFormat, phone_number, phone_number_length));
        }

        // Without a loaded Address there are no region ids to send, so saving cannot go on.
        if (address == null) {
            return false;
        }

        // Region names are required only under the same country rule that shows the region block.
        // The names are checked in address, not in the text fields.
        if (prefManager.getCountry().isEmpty() || prefManager.getCountry().equals("ID")) {
            String province = getString(R.string.my_user_address_form_province);
            if (address.province_name == null) {
                validate = false;
                viewHolder.provinceLayout.setError(String.format(errorFormat, province));
            }

            String city = getString(R.string.my_user_address_form_city);
            if (address.city_name == null) {
                validate = false;
                viewHolder.cityLayout.setError(String.format(errorFormat, city));
            }

            String district = getString(R.string.my_user_address_form_district);
            if (address.district_name == null) {
                validate = false;
                viewHolder.districtLayout.setError(String.format(errorFormat, district));
            }
        }

        return validate;
    }

    @Override
    public void onStop() {
        // Cancels only the request referenced by strReq, the last one built, so its callbacks do
        // not run after the fragment stops.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the live location updates that getLocationAddress may have started, so the
        // callback cannot fire after destruction.
        if (mFusedLocationClient != null && locationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
        // A later onCreateView on this same instance fetches the address again.
        isFirst = true;
    }

    // view holder class
    public static class ViewHolder {
        /**
         * The form widgets come from the fragment layout; toolbarText belongs to the host
         * activity.
         */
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
        public final LinearLayout locationLayout;

        public ViewHolder(View v, Activity activity) {
            // The toolbar title is found in the activity rather than in v, because the toolbar is
            // part of the host's layout, not this fragment's view.
            toolbarText = activity.findViewById(R.id.toolbar_title);
            nameText = v.findViewById(R.id.address_name);
            nameLayout = v.findViewById(R.id.address_name_layout);
            addressText = v.findViewById(R.id.address_address);
            addressLayout = v.findViewById(R.id.address_address_layout);
            phoneText = v.findViewById(R.id.address_phone_number);
            phoneLayout = v.findViewById(R.id.address_phone_number_layout);
            provinceButton = v.findViewById(R.id.address_province_button);
            provinceText = v.findViewById(R.id.address_province);
            provinceLayout = v.findViewById(R.id.address_province_layout);
            cityButton = v.findViewById(R.id.address_city_button);
            cityText = v.findViewById(R.id.address_city);
            cityLayout = v.findViewById(R.id.address_city_layout);
            districtButton = v.findViewById(R.id.address_district_button);
            districtText = v.findViewById(R.id.address_district);
            districtLayout = v.findViewById(R.id.address_district_layout);
            locationLayout = v.findViewById(R.id.location_layout);
        }
    }
}
