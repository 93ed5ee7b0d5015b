/*
 * Runs the driver sign-up and driver-status screen. It loads the signed-in account's driver
 * record, fills the plate and model fields and builds the list of selectable vehicle types.
 * Depending on the stored driver status, it offers either an apply button or an order-availability
 * checkbox with a map of the last reported position. Startup goes from onCreateView (after an
 * optional background-location prompt) to init and viewDriver; the reply to viewDriver runs
 * loadDriver, which fetches the type list and may embed a FormViewFragment. Every Volley call
 * shares the strReq field, which onStop cancels and onResume inspects to decide whether to reload.
 */
package com.renberel.kiospasjambi.fragment.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.fragment.form.FormViewFragment;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.CustomColor;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Account;
import com.renberel.kiospasjambi.model.CourrierIcon;
import com.renberel.kiospasjambi.model.DriverType;
import com.renberel.kiospasjambi.widget.dialog.DriverTypeDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the maps SDK initialization callback so onCreate can pass itself to MapsInitializer.
 * The fragment also passes itself to DriverTypeDialog and FormViewFragment. setTypes, getTypes,
 * saveDriverForm and retryDriverForm are public and have no callers inside this class.
 */
public class DriverRegisterFragment extends Fragment
        implements OnMapsSdkInitializedCallback {
    private static final String TAG = "DriverRegisterFragment";

    // region Functions
    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only logs which renderer the SDK chose; nothing else depends on it. A renderer value
        // other than the two listed falls through without a log line.
        switch (renderer) {
            case LATEST:
                Log.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d("MapsDemo", "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The active-order button starts OrderDetailActivity with this request code. When that
        // screen returns, the driver record is fetched again from the server whatever resultCode
        // says, so the fields, status controls and active-order link are rebuilt by loadDriver.
        if (requestCode == ConstantRequests.REQUEST_DRIVER_REGISTER_DETAIL) {
            viewDriver();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes no arguments and sets no Bundle; all state comes from the server after the view is
     * created.
     */
    public static DriverRegisterFragment newInstance() {
        return new DriverRegisterFragment();
    }

    public DriverRegisterFragment() {
        // Registers for options-menu callbacks at construction. No menu methods are overridden in
        // this class.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // isFirst is reset to true so that this instance creates the MapView lifecycle again on
        // its first loadDriverMap call. Until then, onResume, onPause and onDestroy do not forward
        // lifecycle events to the MapView.
        isFirst = true;
        super.onCreate(savedInstanceState);
        // Asks for the LATEST renderer; the SDK reports the renderer it actually uses through
        // onMapsSdkInitialized. getContext() is usable here because a fragment is attached before
        // onCreate runs.
        MapsInitializer.initialize(
                getContext(),
                MapsInitializer.Renderer.LATEST,
                this
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_driver_register, container, false);
        // ViewHolder looks up the toolbar title in the host activity rather than in the fragment
        // layout. The activity must contain R.id.toolbar_title, or init fails when it sets the
        // toolbar text.
        viewHolder = new ViewHolder(rootView, getActivity());
        rootView.setTag(viewHolder);
        // When the background-location explanation is shown, init and viewDriver are postponed
        // until onRequestPermissionsResult; otherwise they run at once. init must come first
        // because the view request's getParams reads prefManager, which init creates.
        if (!checkBackgroundLocationPermission()) {
            init();
            viewDriver();
        }
        return rootView;
    }

    /**
     * Returns true only when it has shown the explanation dialog, which tells the caller to wait
     * for the permission result. All four conditions must hold: API level 29 or higher, the
     * need_background_location resource equal to 1, an attached context, and background location
     * not yet granted. Otherwise it returns false and startup continues at once.
     */
    private boolean checkBackgroundLocationPermission() {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                && (getResources().getInteger(R.integer.need_background_location) == 1)) {
            if (getContext() != null) {
                if (ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(getString(R.string.background_location_access_title));
                    alertDialog.setMessage(getString(R.string.background_location_access_content));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            getString(R.string.background_location_access_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // The dismiss listener is attached right after show(). Both the OK button
                    // (which dismisses) and cancelling the dialog lead to the permission request
                    // below.
                    alertDialog.show();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getActivity() != null) {
                                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION,
                                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                                // Uses the fragment's own requestPermissions so the result arrives
                                // in this fragment's onRequestPermissionsResult. Fine, coarse and
                                // background location are requested together under one request
                                // code.
                                requestPermissions(
                                        permissions,
                                        ConstantRequests
                                                .REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION
                                );
                            }
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the background-location request code continues startup. init and viewDriver run
        // whether the user granted or denied, so a denial still loads the screen. Requests made
        // with ActivityCompat.requestPermissions on the activity elsewhere in this class send
        // their results to the activity, not to this method.
        switch (requestCode) {
            case ConstantRequests.REQUEST_PERMISSION_ACCESS_BACKGROUND_LOCATION:
                // Skips setup if the fragment has already been detached by the time the permission
                // result arrives, since init needs a context.
                if (getContext() != null) {
                    init();
                    viewDriver();
                }
                break;
        }
    }

    private void init() {
        // Creates the preference helper and the fused location client. Later request builders,
        // saveDriver, updateDriver and updateDriverLocation all dereference these two fields, so
        // this must run before any of them.
        prefManager = new PrefManager(getActivity());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // permission check
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
            Toast.makeText(getContext(),
                    getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
        }

        // When the app_type resource is 1, the toolbar shows the app name; any other value shows
        // the configurable driver label stored in PrefManager.
        if (getResources().getInteger(R.integer.app_type) == 1) {
            viewHolder.toolbarText.setText(getString(R.string.app_name));
        } else {
            viewHolder.toolbarText.setText(prefManager.getTextDriver());
        }
        viewHolder.modelLayout.setHint(prefManager.getTextDriverModel());
        viewHolder.licensePlateLayout.setHint(prefManager.getTextDriverLicensePlate());
        // The apply label is a format string into which the driver label from preferences is
        // substituted. The field hints above come from the same preference helper.
        viewHolder.applyButton.setText(String.format(Locale.getDefault(),
                getString(R.string.account_driver_apply), prefManager.getTextDriver()));
        // Any edit to the plate field removes the error that validateDriver placed on its layout,
        // so the error disappears as soon as the user starts typing.
        viewHolder.licensePlateText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.licensePlateLayout.setErrorEnabled(false);
            }
        });
        // Same behaviour for the model field: typing clears the empty-field error set by
        // validateDriver.
        viewHolder.modelText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                viewHolder.modelLayout.setErrorEnabled(false);
            }
        });
        // Runs last, after the views are configured, so the settings prompt appears over a fully
        // set-up screen.
        checkLocationEnabled();
    }

    /**
     * Prompts the user to open the system location settings only when both the GPS and network
     * providers report disabled. Each provider is queried in its own try block, so an exception
     * from one is logged and counts as disabled without affecting the other. For example, GPS
     * throwing while network is enabled shows no dialog.
     */
    private void checkLocationEnabled() {
        LocationManager locManager = (LocationManager) getContext().getSystemService(
                Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locManager.isProviderEnabled (LocationManager.GPS_PROVIDER);
        } catch(Exception e) {
            e.printStackTrace();
        }
        try {
            network_enabled = locManager.isProviderEnabled (LocationManager.NETWORK_PROVIDER);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(!gps_enabled && !network_enabled) {
            // Builds the framework AlertDialog; the positive button opens the location-source
            // settings screen, and the negative button has no listener, so it only closes the
            // dialog.
            new android.app.AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.need_gps_enabled))
                    .setPositiveButton(getString(R.string.need_gps_enabled_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(
                                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            }).setNegativeButton(getString(R.string.need_gps_enabled_no), null).show();
        }
    }

    private void viewDriver() {
        // Connectivity gate in front of the view request. When offline, it only shows a toast: no
        // request is created, so strReq keeps its previous value and onResume's reload condition
        // is unchanged.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewDriverOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewDriverOnline() {
        // Posts the user token, language and app uid. On success with an account object, it stores
        // the account and the optional form settings, then calls loadDriver. A success reply whose
        // account is null ends the host activity with RESULT_OK.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_DRIVER_VIEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        if (!jObj.isNull(TAG_ACCOUNT)) {
                            JSONObject jsonAccount = jObj.getJSONObject(TAG_ACCOUNT);
                            account = new Account(jsonAccount, Account.FROM_ACCOUNT_DRIVER_VIEW);
                            // A missing or null flag defaults to 0 and a missing uid to null. With
                            // flag 0, saveDriver skips the embedded form check and loadDriver
                            // embeds no form. For example, a reply without either key behaves as
                            // flag 0 with uid null.
                            driver_register_form_flag = jObj.isNull(TAG_DRIVER_REGISTER_FORM_FLAG) ?
                                    0 : jObj.getInt(TAG_DRIVER_REGISTER_FORM_FLAG);
                            driver_register_form_view_uid = jObj.isNull(TAG_DRIVER_REGISTER_FORM_VIEW_UID) ?
                                    null : jObj.getString(TAG_DRIVER_REGISTER_FORM_VIEW_UID);
                            loadDriver();
                        } else {
                            // Closes the host activity with RESULT_OK when the server reports no
                            // error but sends no account for this user.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        // An error reply logs the server message and shows it as a toast; account
                        // stays as it was, so nothing further is loaded.
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_VIEW_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, errorMsg));
                        Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a transport failure, only a log line and a connection toast are produced.
                // account stays null, so onResume fetches again only if strReq was also cancelled.
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_VIEW_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                return params;
            }
        };

        // The queue tag groups this call in the shared request queue. Cancellation by this
        // fragment goes through strReq directly in onStop.
        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_ACCOUNT_DRIVER);
    }

    private void viewAppDriverIcon() {
        // Connectivity gate for the vehicle-type list. When offline, courrierIcons stays null, so
        // onResume tries again once the account is loaded.
        if (FunctionsGlobal.isOnline(getActivity())) {
            viewAppDriverIconOnline();
        } else {
            Toast.makeText(getContext(), R.string.no_connection_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void viewAppDriverIconOnline() {
        // Unlike the form posts, this is a GET with the app uid appended to the URL and the
        // credentials sent as a bearer Authorization header. The reply rebuilds types, the list
        // that setTypes, saveDriver and getTypes read.
        strReq = new StringRequest(Request.Method.GET,
                ConstantsUrl.URL_APP_COURRIER_ICON_VIEW_ALL + getString(R.string.app_view_uid),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, String.format("[%s][%s] %s",
                                TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_RESPONSE, response));
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);
                            if(jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                                if (!jObj.isNull(ConstantsTag.TAG_DATA)) {
                                    // The parser may return null. In that case, the next block
                                    // builds types from the vehicle_type string array, using the
                                    // position in the array (0, 1, 2…) as the first constructor
                                    // argument. Each entry is marked selected when
                                    // account.driverTypes contains its type.
                                    courrierIcons = CourrierIcon.fromJsonCourrierIcon(
                                            jObj.getJSONArray(ConstantsTag.TAG_DATA), getContext());
                                    if (getContext() != null) {
                                        if (courrierIcons == null) {
                                            types = new ArrayList<>();
                                            String[] typeDrivers = getResources()
                                                    .getStringArray(R.array.vehicle_type);
                                            int i = 0;
                                            for(String type : typeDrivers) {
                                                DriverType driverType =
                                                        new DriverType(i++, type);
                                                // Marks an entry selected only when the account
                                                // exists, has a non-empty driverTypes collection and
                                                // that collection contains this entry's type.
                                                if ((account != null)
                                                        && (account.driverTypes != null)
                                                        && (account.driverTypes.size() > 0)
                                                        && (account.driverTypes.contains(
                                                        driverType.type))){
                                                    driverType.selected = true;
                                                }
                                                types.add(driverType);
                                            }
                                        }
                                    }
                                    if (getContext() != null) {
                                        // With icons present, each icon that has a name becomes an
                                        // entry from its courrier_type and name. A null icon, or
                                        // one without a name, falls back to the vehicle_type entry
                                        // at the same position, or to a null placeholder when the
                                        // array is shorter. For example, icons [A, null, null]
                                        // with a two-item array give [A, array[1], null].
                                        if (courrierIcons != null) {
                                            int i = 0;
                                            String[] typeDrivers = getResources()
                                                    .getStringArray(R.array.vehicle_type);
                                            types = new ArrayList<>();
                                            for (CourrierIcon courrierIcon : courrierIcons) {
                                                if ((courrierIcon != null)
                                                        && (courrierIcon.name != null)) {
                                                    DriverType driverType =
                                                            new DriverType(courrierIcon.courrier_type,
                                                                    courrierIcon.name);
                                                    if ((account != null)
                                                                    && (account.driverTypes != null)
                                                                    && (account.driverTypes.size() > 0)
                                                                    && (account.driverTypes.contains(
                                                                            driverType.type))){
                                                        driverType.selected = true;
                                                    }
                                                    types.add(driverType);
                                                } else {
                                                    if (i < typeDrivers.length) {
                                                        DriverType driverType =
                                                                new DriverType(i, typeDrivers[i]);
                                                        if ((account != null)
                                                                && (account.driverTypes != null)
                                                                && (account.driverTypes.size() > 0)
                                                                && (account.driverTypes.contains(
                                                                driverType.type))){
                                                            driverType.selected = true;
                                                        }
                                                        types.add(driverType);
                                                    } else {
                                                        types.add(null);
                                                    }
                                                }
                                                // i counts every icon, named ones included, so the
                                                // fallback entry always matches the icon's position
                                                // in the reply. That alignment is why a named icon
                                                // at position 0 still advances the index.
                                                i ++;
                                            }
                                        }
                                    }
                                    // types remains null only if no earlier reply built it and the
                                    // context was gone for both blocks above. In that case, the
                                    // type button gets no click listener and the label is not
                                    // refreshed.
                                    if (types != null) {
                                        viewHolder.typeButton.setOnClickListener(
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Opens the type picker on each click and hands it
                                                        // this fragment; the dialog is shown in the
                                                        // activity's fragment manager under
                                                        // TAG_DRIVER_TYPES.
                                                        new DriverTypeDialog(DriverRegisterFragment.this).show(
                                                                getActivity().getSupportFragmentManager(),
                                                                TAG_DRIVER_TYPES);
                                                    }
                                                });
                                        // Refreshes the label at once so types already selected on
                                        // the account are visible before the user opens the
                                        // picker.
                                        setTypes();
                                    }
                                } else {
                                    // A success reply with no data list closes the host activity
                                    // with RESULT_OK, as an empty account reply does.
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // A reply with success false shows the server's message as a
                                // toast. types is not rebuilt, so any list from an earlier reply
                                // stays in use.
                                String msg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                                Log.e(TAG, String.format("[%s][%s] %s",
                                        TAG_VIEW_APP_DRIVER_ICON, ConstantsTag.TAG_LOG_ERROR, msg));
                                Toast.makeText(getContext(), msg , Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed icon request only logs the raw response body, if there is one; the user
                // sees no message. courrierIcons stays null, so onResume retries the request.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // Decodes the error body bytes with the platform's default charset.
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                // The bearer token comes from PrefManager at send time, not when the request is
                // built.
                headers.put("Authorization", String.format("Bearer %s",
                        prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_VIEW_APP_DRIVER_ICON);
    }

    /**
     * Joins the names of selected, non-null entries with ", " and then drops the leading
     * separator. For example, Car and Van selected builds ", Car, Van", which becomes "Car, Van".
     * With nothing selected, the label is cleared. types must be non-null here, because the loop
     * dereferences it.
     */
    public void setTypes() {
        String selected = "";
        for (DriverType item : types) {
            if ((item != null) && (item.name != null) && (item.selected)) {
                selected += ", " + item.name;
            }
        }
        if(selected.length() > 0) {
            viewHolder.typeLabelText.setText(selected.substring(2));
        } else {
            viewHolder.typeLabelText.setText(null);
        }
    }

    public void saveDriverForm() {
        // Submits exactly as the apply button does, with driver status 1, including every
        // validation and location step in saveDriver.
        saveDriver(viewHolder.applyButton, 1);
    }

    public void retryDriverForm() {
        // Only re-enables the apply button so another submit is possible; it sends nothing itself.
        viewHolder.applyButton.setEnabled(true);
    }

    private void loadDriver() {
        // Requires account to have been set by the view reply. Fields are filled first; then every
        // status-dependent control is hidden before the status branch re-shows the right ones. The
        // method then optionally embeds the form, shows or hides the active-order link, and
        // finally fetches the vehicle-type list.
        viewHolder.licensePlateText.setText(account.driver_license_plate);
        viewHolder.modelText.setText(account.driver_model);
        // The checkbox starts checked only when driver_order equals 1; any other value leaves it
        // unchecked.
        viewHolder.orderCheck.setChecked(account.driver_order == 1);

        // region reset layout
        viewHolder.applyButton.setVisibility(View.GONE);
        // Hiding the apply button, the checkbox and the update button first means a repeated
        // loadDriver call, such as after returning from the order screen, starts from a clean
        // state before the status branch runs.
        viewHolder.orderCheck.setVisibility(View.GONE);
        viewHolder.updateButton.setVisibility(View.GONE);
        CustomColor.changeBackgroundColor(getContext(), viewHolder.typeButton);
        // endregion

        // region status
        if (account.driver_status == 0) {
            // With status 0, the apply button is shown, the plate, model and type inputs are
            // editable, and the map is hidden. Clicking apply submits with status 1 through
            // saveDriver.
            viewHolder.applyButton.setVisibility(View.VISIBLE);
            CustomColor.changeBackgroundColor(getContext(), viewHolder.applyButton);
            viewHolder.applyButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    saveDriver(viewHolder.applyButton, 1);
                }
            });
            viewHolder.mapView.setVisibility(View.GONE);
            viewHolder.modelText.setEnabled(true);
            viewHolder.licensePlateText.setEnabled(true);
            viewHolder.typeButton.setEnabled(true);
        } else if (account.driver_status == 2) {
            // With status 2, the checkbox and update button are shown, the inputs are locked, and
            // the current location is sent immediately; the map appears when the reply echoes
            // coordinates. Any other status, such as 1, leaves all three controls hidden and does
            // not change whether the inputs are enabled.
            viewHolder.orderCheck.setVisibility(View.VISIBLE);
            viewHolder.updateButton.setVisibility(View.VISIBLE);
            CustomColor.changeBackgroundColor(getContext(), viewHolder.updateButton);
            viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    updateDriver(viewHolder.updateButton);
                }
            });
            viewHolder.modelText.setEnabled(false);
            viewHolder.licensePlateText.setEnabled(false);
            viewHolder.typeButton.setEnabled(false);
            updateDriverLocation();
        }
        // The extra form is embedded only for status 0 or 1, with flag 1 and a non-empty uid. For
        // example, status 2 with flag 1 embeds nothing, and status 0 with flag 1 but an empty uid
        // embeds nothing either.
        if (((account.driver_status == 0)
                || (account.driver_status == 1))
                && (driver_register_form_flag == 1)
                && (driver_register_form_view_uid != null)
                && (driver_register_form_view_uid.length() > 0)) {
            // The instance is kept so saveDriver can validate it and saveDriverOnline can hand
            // saving over to it. It replaces whatever is in container_form, so a reload swaps in a
            // fresh form.
            formViewFragment = FormViewFragment.newInstance(
                    1, driver_register_form_view_uid, DriverRegisterFragment.this);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_form, formViewFragment);
            fragmentTransaction.commit();
        }
        // endregion

        // region order
        if (account.order != null) {
            // Shown only when the account has an active order; the button text is a format string
            // filled with that order's number.
            viewHolder.orderActiveButton.setVisibility(View.VISIBLE);
            CustomColor.changeTextColor(getContext(), viewHolder.orderActiveButton);
            viewHolder.orderActiveButton.setText(String.format(Locale.getDefault(),
                    getString(R.string.account_driver_order_active), account.order.order_no));
            viewHolder.orderActiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), OrderDetailActivity.class);
                    // Driver flag 1 and the order's unique id go to the detail screen. The request
                    // code makes onActivityResult reload the driver record when that screen
                    // returns.
                    intent.putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1);
                    intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID,
                            account.order.unique_id);
                    startActivityForResult(intent,
                            ConstantRequests.REQUEST_DRIVER_REGISTER_DETAIL);
                }
            });
        } else {
            viewHolder.orderActiveButton.setVisibility(View.GONE);
        }
        // endregion
        viewAppDriverIcon();
    }

    private void saveDriver(Button view, int driverStatus) {
        // Disables the button first so a second tap cannot submit twice. Every path that stops
        // before saveDriverOnline re-enables it. The checks run in order: field validation, the
        // embedded form, connectivity, login, location permission, and then an actual location
        // fix.
        view.setEnabled(false);
        if (validateDriver()) {
            // Continues when no form is required (flag 0), or when the embedded form validates or
            // reports itself filled. Flag 1 with no form fragment, for example because the uid was
            // empty, only re-enables the button.
            if ((driver_register_form_flag == 0)
                    || ((formViewFragment != null)
                    && (formViewFragment.validate() || formViewFragment.filled))) {
                if (FunctionsGlobal.isOnline(getActivity())) {
                    if (prefManager.isLoggedIn()) {
                        final String license_plate = viewHolder.licensePlateText.getText().toString();
                        final String model = viewHolder.modelText.getText().toString();
                        String typesStr = "";
                        // Builds a comma-prefixed id list from the selected entries, skipping null
                        // placeholders; a null types list counts as empty. For example, types 0
                        // and 2 selected give ",0,2", which substring(1) later turns into "0,2".
                        // An empty string means nothing is selected.
                        for(DriverType driver : (types != null) ? types : new ArrayList<DriverType>()) {
                            if ((driver != null) && (driver.name != null) && (driver.selected)) {
                                typesStr += "," + driver.type;
                            }
                        }
                        final String typesStrReal = typesStr;

                        // Without either location permission, it asks through the activity, shows
                        // a toast and re-enables the button. The user must tap again after
                        // granting.
                        if (ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(getContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION},
                                    ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                            Toast.makeText(getContext(),
                                    getString(R.string.permission_location_error),
                                    Toast.LENGTH_LONG).show();
                            view.setEnabled(true);
                        } else {
                            // Tries the cached last location first. The empty-type check happens
                            // only once a location is available, so a missing selection is
                            // reported from inside this callback rather than before the location
                            // lookup.
                            mFusedLocationClient.getLastLocation()
                                    .addOnSuccessListener(getActivity(), location -> {
                                        if (location != null) {
                                            if (typesStrReal.length() > 0) {
                                                saveDriverOnline(
                                                        view, license_plate, model, driverStatus,
                                                        location, typesStrReal.substring(1));
                                            } else {
                                                Toast.makeText(getContext(),
                                                        String.format(Locale.getDefault(),
                                                                getString(
                                                                        R.string.empty_driver_type),
                                                                prefManager.getTextDriver()),
                                                        Toast.LENGTH_LONG).show();
                                                view.setEnabled(true);
                                            }
                                        } else {
                                            // No cached fix: a toast says whether location
                                            // services are off or whether to wait. In both cases a
                                            // high-accuracy request with a 3000 ms interval is
                                            // started, and its callback submits and then
                                            // unregisters itself.
                                            if (!FunctionsGlobal.isLocationEnabled(getContext())) {
                                                Toast.makeText(getContext(),
                                                        getString(R.string
                                                                .permission_location_error_when_granted),
                                                        Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(getContext(),
                                                        getString(R.string
                                                                .permission_location_error_wait),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                            // locationRequest and locationCallback are fields, so
                                            // the callback can refer to itself when unregistering
                                            // and onDestroy can remove it if it is still pending.
                                            locationRequest = LocationRequest.create();
                                            locationRequest.setPriority(
                                                    LocationRequest.PRIORITY_HIGH_ACCURACY);
                                            // Set the desired interval for active location updates,
                                            // in milliseconds.
                                            locationRequest.setInterval(3000);
                                            locationCallback = new LocationCallback() {
                                                @Override
                                                public void onLocationResult(
                                                        LocationResult locationResult) {
                                                    if (locationResult == null) {
                                                        return;
                                                    }
                                                    // Every non-null location in the delivered batch
                                                    // leads to a submit call with the same form values.
                                                    // Updates are removed after the loop, so no later
                                                    // batch arrives.
                                                    for (Location location : locationResult.getLocations()) {
                                                        if (location != null) {
                                                            if (typesStrReal.length() > 0) {
                                                                saveDriverOnline(
                                                                        view, license_plate, model,
                                                                        driverStatus, location,
                                                                        typesStrReal.substring(1));
                                                            } else {
                                                                Toast.makeText(getContext(), String.format(Locale.getDefault(),
                                                                                getString(R.string.empty_driver_type),
                                                                                prefManager.getTextDriver()),
                                                                        Toast.LENGTH_LONG).show();
                                                                view.setEnabled(true);
                                                            }
                                                        }
                                                    }
                                                    if (mFusedLocationClient != null) {
                                                        mFusedLocationClient
                                                                .removeLocationUpdates(locationCallback);
                                                    }
                                                }
                                            };
                                            // Repeats the permission test right before requesting
                                            // updates. If it fails, the method returns with no
                                            // toast.
                                            if (ActivityCompat.checkSelfPermission(getContext(),
                                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                                    != PackageManager.PERMISSION_GRANTED
                                                    && ActivityCompat.checkSelfPermission(getContext(),
                                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                                                    != PackageManager.PERMISSION_GRANTED) {
                                                return;
                                            }
                                            // Looper.myLooper() is the main looper here, because a
                                            // task listener registered with an Activity runs on
                                            // the main thread, so location callbacks are delivered
                                            // there too.
                                            mFusedLocationClient.requestLocationUpdates(
                                                    locationRequest,
                                                    locationCallback,
                                                    Looper.myLooper());
                                        }
                                    });
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.not_login_error,
                                Toast.LENGTH_SHORT).show();
                        view.setEnabled(true);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_connection_error,
                            Toast.LENGTH_SHORT).show();
                    view.setEnabled(true);
                }
            } else {
                view.setEnabled(true);
            }
        } else {
            view.setEnabled(true);
        }
    }

    private void saveDriverOnline(final Button view, final String license_plate,
                                  final String model, final int driverStatus, Location location,
                                  final String typesStr) {
        // When a form is required but not yet filled, saving is handed to
        // formViewFragment.saveOnline and nothing is posted here. The driver fields are not sent
        // in that call, and the button stays disabled until retryDriverForm or another path
        // re-enables it.
        if ((driver_register_form_flag == 1)
                && (formViewFragment != null)
                && (!formViewFragment.filled)) {
            formViewFragment.saveOnline();
            return;
        }
        // Posts the driver fields with both a bearer Authorization header and the token as a form
        // parameter.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_USER_DRIVER_REGISTER,
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // Check for success node in json
                    if (jObj.getBoolean(ConstantsTag.TAG_SUCCESS)) {
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String msg = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        }
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    } else {
                        // Get the error message
                        String msg = jObj.getString(ConstantsTag.TAG_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_UPDATE_ACCOUNT_DRIVER, ConstantsTag.TAG_LOG_ERROR, msg));
                        Toast.makeText(getContext(), msg , Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
                // Re-enables the button after any parsed reply and after a JSON parse failure, so
                // the user can retry when the screen stays open.
                view.setEnabled(true);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error re-enables the button and logs the raw body, if there is one,
                // without showing the user a message.
                view.setEnabled(true);
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    Log.i(TAG, jsonError);
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Authorization", String.format("Bearer %s",
                        prefManager.getBearerToken()));
                headers.put("Accept-Language", prefManager.getLanguage());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_LICENSE_PLATE, license_plate);
                params.put(TAG_DRIVER_MODEL, model);
                params.put(TAG_DRIVER_STATUS, String.valueOf(driverStatus));
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));

                // Coordinates are added only when a location exists; both callers in saveDriver
                // pass a non-null one.
                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }
                // typesStr arrives without its leading comma, for example "0,2".
                params.put(TAG_DRIVER_TYPES, typesStr);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, TAG_UPDATE_ACCOUNT_DRIVER);
    }

    private void updateDriver(Button view) {
        // Follows the same validation, connectivity, login and permission chain as saveDriver, but
        // skips the embedded form and type checks and sends the checkbox as "1" or "0". Unlike
        // saveDriver, a missing cached location only shows a toast and re-enables the button; no
        // fresh fix is requested.
        view.setEnabled(false);
        if (validateDriver()) {
            if (FunctionsGlobal.isOnline(getActivity())) {
                if (prefManager.isLoggedIn()) {
                    String driver_order = viewHolder.orderCheck.isChecked() ? "1" : "0";

                    if (ActivityCompat.checkSelfPermission(
                            getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(
                            getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                        Toast.makeText(getContext(),
                                getString(R.string.permission_location_error),
                                Toast.LENGTH_LONG).show();
                        view.setEnabled(true);
                    } else {
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), location -> {
                                    if (location != null) {
                                        updateDriverOnline(view, driver_order, location);
                                    } else {
                                        Toast.makeText(getContext(),
                                                getString(
                                                        R.string.permission_location_error),
                                                Toast.LENGTH_LONG).show();
                                        view.setEnabled(true);
                                    }
                                });
                    }
                } else {
                    Toast.makeText(getContext(), R.string.not_login_error,
                            Toast.LENGTH_SHORT).show();
                    view.setEnabled(true);
                }
            } else {
                Toast.makeText(getContext(), R.string.no_connection_error,
                        Toast.LENGTH_SHORT).show();
                view.setEnabled(true);
            }
        } else {
            view.setEnabled(true);
        }
    }

    private void updateDriverOnline(Button view, final String driver_order, Location location) {
        // Posts the order-availability choice with the current coordinates. This reply is judged
        // by its error flag rather than a success flag, like the view request.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_DRIVER_UPDATE_ORDER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_DRIVER_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    // Check for error node in json
                    if (!jObj.getBoolean(ConstantsTag.TAG_ERROR)) {
                        // The optional message is shown on success before any map update.
                        if (!jObj.isNull(TAG_MESSAGE)) {
                            String msg = jObj.getString(TAG_MESSAGE);
                            Toast.makeText(getContext(),
                                    msg, Toast.LENGTH_SHORT).show();
                        }

                        // Coordinates echoed under result.account refresh the map. Both latitude
                        // and longitude must be present, or the map is left as it was.
                        if (!jObj.isNull(TAG_RESULT)) {
                            JSONObject result = jObj.getJSONObject(TAG_RESULT);
                            if (!result.isNull(TAG_ACCOUNT)) {
                                JSONObject account = result.getJSONObject(TAG_ACCOUNT);
                                if ((!account.isNull(TAG_DRIVER_LAT))
                                        && (!account.isNull(TAG_DRIVER_LNG))) {
                                    loadDriverMap(
                                            account.getString(TAG_DRIVER_LAT),
                                            account.getString(TAG_DRIVER_LNG)
                                    );
                                }
                            }
                        }
                    } else {
                        // Get the error message
                        String msg = jObj.getString(ConstantsTag.TAG_ERROR_MESSAGE);
                        Log.e(TAG, String.format("[%s][%s] %s",
                                TAG_UPDATE_ACCOUNT_DRIVER_ORDER, ConstantsTag.TAG_LOG_ERROR, msg));
                        Toast.makeText(getContext(), msg , Toast.LENGTH_SHORT).show();
                    }
                    // Parsed replies, success or error, re-enable the button after 800 ms. A JSON
                    // failure re-enables it at once.
                    view.postDelayed(() -> view.setEnabled(true), 800);
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    view.setEnabled(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_DRIVER_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
                // A transport error only logs and re-enables the button; the checkbox keeps
                // whatever the user set.
                view.setEnabled(true);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(TAG_DRIVER_ORDER, driver_order);
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(
                strReq, TAG_UPDATE_ACCOUNT_DRIVER_ORDER);
    }

    private void updateDriverLocation() {
        // Called from loadDriver for status 2. It does nothing, without any message, when offline
        // or logged out. Without a cached fix, it requests one high-accuracy update the same way
        // saveDriver does and sends every location it receives.
        if (FunctionsGlobal.isOnline(getActivity())) {
            if (prefManager.isLoggedIn()) {
                if (ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Missing permission only asks and shows a toast; once permission is granted,
                    // the location is sent the next time loadDriver runs with status 2.
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY);
                    Toast.makeText(getContext(),
                            getString(R.string.permission_location_error),
                            Toast.LENGTH_LONG).show();
                } else {
                    mFusedLocationClient.getLastLocation()
                            .addOnSuccessListener(getActivity(), location -> {
                                if (location != null) {
                                    updateDriverLocationOnline(location);
                                } else {
                                    // If location services are off, a toast is shown and the
                                    // update button is made visible; loadDriver has already shown
                                    // it for status 2, so it stays visible. A fresh fix is
                                    // requested either way.
                                    if (!FunctionsGlobal.isLocationEnabled(getContext())) {
                                        Toast.makeText(getContext(),
                                                getString(R.string.permission_location_error),
                                                Toast.LENGTH_LONG).show();
                                        // update button
                                        viewHolder.updateButton.setVisibility(View.VISIBLE);
                                    }
                                    // request a fresh location
                                    locationRequest = LocationRequest.create();
                                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                                    // Set the desired interval for active location updates,
                                    // in milliseconds.
                                    locationRequest.setInterval(3000);
                                    locationCallback = new LocationCallback() {
                                        @Override
                                        public void onLocationResult(
                                                LocationResult locationResult) {
                                            if (locationResult == null) {
                                                return;
                                            }
                                            // Each non-null location in the batch is posted; the
                                            // callback then unregisters itself, so at most one
                                            // batch is handled.
                                            for (Location location : locationResult.getLocations()) {
                                                if (location != null) {
                                                    updateDriverLocationOnline(location);
                                                }
                                            }
                                            if (mFusedLocationClient != null) {
                                                mFusedLocationClient
                                                        .removeLocationUpdates(locationCallback);
                                            }
                                        }
                                    };
                                    if (ActivityCompat.checkSelfPermission(getContext(),
                                            Manifest.permission.ACCESS_FINE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED
                                            && ActivityCompat.checkSelfPermission(getContext(),
                                            Manifest.permission.ACCESS_COARSE_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    mFusedLocationClient.requestLocationUpdates(locationRequest,
                                            locationCallback,
                                            Looper.myLooper());
                                }
                            });
                }
            }
        }
    }

    private void updateDriverLocationOnline(Location location) {
        // Posts only the token, language, app uid and coordinates. The reply is read only for
        // coordinates under result.account; there is no success or error check and no message to
        // the user.
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, ConstantsTag.TAG_LOG_RESPONSE, response));

                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.isNull(TAG_RESULT)){
                        JSONObject result = jObj.getJSONObject(TAG_RESULT);
                        if (!result.isNull(TAG_ACCOUNT)) {
                            JSONObject account = result.getJSONObject(TAG_ACCOUNT);
                            if ((!account.isNull(TAG_DRIVER_LAT))
                                    && (!account.isNull(TAG_DRIVER_LNG))) {
                                loadDriverMap(
                                        account.getString(TAG_DRIVER_LAT),
                                        account.getString(TAG_DRIVER_LNG)
                                );
                            }
                        }
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only produce a log line; the map keeps its previous state.
                Log.e(TAG, String.format("[%s][%s] %s",
                        TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(
                strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    private void loadDriverMap(String latStr, String lngStr) {
        // Shows the map and runs its lifecycle by hand. The first call creates and resumes the
        // MapView with an empty bundle and clears isFirst, which lets onResume, onPause and
        // onDestroy forward to it. Each later call adds another marker without removing earlier
        // ones.
        if ((latStr != null) && (lngStr != null)) {
            viewHolder.mapView.setVisibility(View.VISIBLE);
            if (isFirst) {
                isFirst = false;
                Bundle mapViewBundle = new Bundle();
                viewHolder.mapView.onCreate(mapViewBundle);
                viewHolder.mapView.onResume();
            }
            viewHolder.mapView.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The server's coordinate strings are parsed inside the map callback; a
                    // non-numeric value throws NumberFormatException there.
                    Double latitude = Double.parseDouble(latStr);
                    Double longitude = Double.parseDouble(lngStr);
                    LatLng latlng = new LatLng(latitude, longitude);
                    googleMap.addMarker(new MarkerOptions()
                            .position(latlng)
                            .title(getString(R.string.account_driver_map_marker)));
                    // Centres on the marker at the zoom level given by the
                    // account_driver_default_zoom_map integer resource.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,
                            getContext().getResources().getInteger(R.integer
                                    .account_driver_default_zoom_map)));
                    if (ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getContext(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // The map's own my-location layer is turned on only when a location permission
                    // is granted; otherwise only the server's marker is shown.
                    googleMap.setMyLocationEnabled(true);
                }
            });
        }
    }

    private Boolean validateDriver() {
        // Both fields are checked before returning, so both errors can appear at once. For
        // example, both fields empty set two errors and return false. emptyErr is a format string
        // that takes the field's label as its argument.
        String emptyErr = getString(R.string.form_error_empty);
        Boolean valid = true;

        String titleLabel = getString(R.string.account_driver_form_license_plate);
        if (viewHolder.licensePlateText.length() == 0) {
            viewHolder.licensePlateLayout.setError(String.format(emptyErr, titleLabel));
            valid = false;
        }

        titleLabel = getString(R.string.account_driver_form_model);
        if (viewHolder.modelText.length() == 0) {
            viewHolder.modelLayout.setError(String.format(emptyErr, titleLabel));
            valid = false;
        }

        return valid;
    }
    // endregion

    // region Override Method
    @Override
    public void onResume() {
        // Forwards to the MapView only after loadDriverMap has created it. If the account is
        // loaded but the type list is not, for example because onStop cancelled that request or it
        // failed, the list is fetched again. If the account never arrived because its request was
        // cancelled, the whole record is fetched again.
        super.onResume();
        if (!isFirst) {
            viewHolder.mapView.onResume();
        }
        if ((account != null) && (courrierIcons == null)) {
            viewAppDriverIcon();
        } else if ((account == null) && (strReq != null) && strReq.isCanceled()) {
            viewDriver();
        }
    }

    @Override
    public void onPause() {
        // Same guard as onResume: the MapView is paused only after loadDriverMap has created it.
        if (!isFirst) {
            viewHolder.mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // Cancels only the latest request, because every request method overwrites strReq. A
        // cancelled Volley request delivers no response, and onResume relies on isCanceled() to
        // decide whether to reload.
        if (strReq != null) {
            strReq.cancel();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Removes a pending one-shot location callback so no submit or location post runs after
        // the fragment is gone.
        if ((mFusedLocationClient != null) && (locationCallback != null)) {
            mFusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if (!isFirst) {
            viewHolder.mapView.onDestroy();
        }
        super.onDestroy();
        // Reset after super.onDestroy, so a later map call in this instance would create the
        // MapView lifecycle again.
        isFirst = true;
    }
    // endregion

    // region Getter Setter
    public ArrayList<DriverType> getTypes() {
        // Returns the list itself, not a copy, so a caller changing an entry's selected flag
        // affects what setTypes shows and what saveDriver sends. It is null until the type-list
        // reply builds it, and it may contain null placeholders.
        return types;
    }
    // endregion

    // region SubClass
    public static class ViewHolder {
        public final TextView toolbarText;
        public final AppCompatEditText licensePlateText;
        public final TextInputLayout licensePlateLayout;
        public final AppCompatEditText modelText;
        public final TextInputLayout modelLayout;
        public final Button applyButton;
        public final CheckBox orderCheck;
        public final Button updateButton;
        public final Button orderActiveButton;
        public final Button typeButton;
        public final TextView typeLabelText;
        public final MapView mapView;

        /**
         * Every view except the toolbar title is looked up in the inflated fragment layout; the
         * toolbar title comes from the host activity.
         */
        public ViewHolder(View view, Activity activity) {
            toolbarText = activity.findViewById(R.id.toolbar_title);
            licensePlateText = view.findViewById(R.id.driver_license_plate);
            licensePlateLayout = view.findViewById(R.id.driver_license_plate_layout);
            modelText = view.findViewById(R.id.driver_model);
            modelLayout = view.findViewById(R.id.driver_model_layout);
            applyButton = view.findViewById(R.id.button_apply);
            orderCheck = view.findViewById(R.id.driver_order);
            updateButton = view.findViewById(R.id.button_update);
            orderActiveButton = view.findViewById(R.id.driver_order_active);
            typeButton = view.findViewById(R.id.type_button);
            typeLabelText = view.findViewById(R.id.type_label);
            mapView = view.findViewById(R.id.map_view);
        }
    }
    // endregion

    // region Attributes
    private ViewHolder viewHolder;
    private View rootView;
    private PrefManager prefManager;
    /**
     * Shared by every request method and holds only the most recent request. onStop cancels it,
     * and onResume checks its cancelled state.
     */
    private StringRequest strReq;
    /**
     * Null until the view reply delivers it. The type-building code reads its driverTypes, and the
     * active-order button reads its order.
     */
    private Account account;
    /**
     * Stays null until the type-list reply parses a non-null list. While the account is loaded and
     * this is null, onResume keeps asking for the list.
     */
    private ArrayList<CourrierIcon> courrierIcons;
    /**
     * May hold null placeholders where the type-list reply had unnamed icons beyond the
     * vehicle_type array. setTypes and saveDriver skip those entries.
     */
    private ArrayList<DriverType> types;
    /**
     * 1 means the embedded form must validate or be filled before submitting; 0 skips that check.
     * Both values come from the view reply.
     */
    private int driver_register_form_flag;
    private String driver_register_form_view_uid;
    private FormViewFragment formViewFragment;
    FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * Most recent one-shot location callback. It removes itself after one batch, and onDestroy
     * removes it if it is still registered.
     */
    private LocationCallback locationCallback;
    /**
     * True until loadDriverMap first creates the MapView; while true, the lifecycle overrides skip
     * the MapView.
     */
    private Boolean isFirst = true;
    // endregion

    // region TAG
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_RESULT = "result";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_DRIVER_LICENSE_PLATE = "driver_license_plate";
    private static final String TAG_DRIVER_MODEL = "driver_model";
    private static final String TAG_DRIVER_STATUS = "driver_status";
    private static final String TAG_DRIVER_ORDER = "driver_order";
    /**
     * These keys name the request parameters and are also used to read the echoed coordinates
     * under result.account.
     */
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    /**
     * Each request tag is used both as the shared queue tag and as the first bracketed part of
     * that request's log lines.
     */
    private static final String TAG_VIEW_APP_DRIVER_ICON = "view_app_driver_icon";
    private static final String TAG_VIEW_ACCOUNT_DRIVER = "view_account_driver";
    private static final String TAG_SAVE_ACCOUNT_DRIVER_ICON = "save_account_driver_photo";
    private static final String TAG_DRIVER_TYPES = "driver_types";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_IMAGE_TYPE = "image_type";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER = "update_account_driver";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";
    private static final String TAG_UPDATE_ACCOUNT_DRIVER_ORDER = "update_account_driver_order";
    /**
     * Keys read from the view reply that decide whether the extra form is embedded and which form
     * it loads.
     */
    private static final String TAG_DRIVER_REGISTER_FORM_FLAG = "driver_register_form_flag";
    private static final String TAG_DRIVER_REGISTER_FORM_VIEW_UID = "driver_register_form_view_uid";
    // endregion
}
