/*
 * Tracks the device with fused location updates and, on each fix, posts it with one order's id to
 * the server, then draws the driver and customer markers from the reply on a GoogleMap. A caller
 * passes the map, order id and Order to init once the map is ready; init builds the request and
 * client, and updates begin in onConnected or at once if the client is already connected. A reply
 * may also change the polling interval, which restarts updates, or flip a driver-assigned flag
 * that makes an OrderDetailActivity refresh its driver. Between onStart and onStop the activity
 * stays bound to LocationService, whose instance is exposed with the driver marker.
 */
package com.renberel.kiospasjambi.act.main;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;
import com.renberel.kiospasjambi.model.Item;
import com.renberel.kiospasjambi.model.Order;
import com.renberel.kiospasjambi.service.LocationService;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own location listener and client callback target, so the fused API and
 * GoogleApiClient call straight back into the methods below.
 */
public class LocationActivity extends CustomActivity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "LocationActivity";

    /**
     * TAG_LOCATION_UPDATE_ORDER is both the Volley queue tag and the log label; the rest are POST
     * parameter names or keys read from the reply JSON.
     */
    private static final String TAG_LOCATION_UPDATE_ORDER = "location_update_order";
    private static final String TAG_ORDER_UNIQUE_ID = "order_unique_id";
    private static final String TAG_LAT = "lat";
    private static final String TAG_LNG = "lng";
    private static final String TAG_ORDER = "order";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_CUSTOMER_LAT = "customer_lat";
    private static final String TAG_CUSTOMER_LNG = "customer_lng";
    private static final String TAG_COURRIER_TYPE = "courrier_type";
    private static final String TAG_DRIVER_ASSIGNED_FLAG = "driver_assigned_flag";
    private static final String TAG_CHECK_DURATION = "check_duration";


    PrefManager prefManager;
    /**
     * Holds only the newest update request, which replaces the previous one on every fix; onStop
     * cancels this one.
     */
    private StringRequest strReq;
    private GoogleMap mMap;
    private String order_unique_id;
    private Order order;

    private static final long INTERVAL = 1000 * 5;
    private static final long FASTEST_INTERVAL = 1000 * 5;

    /**
     * True once init has built the client; every lifecycle path that touches mGoogleApiClient
     * checks it first, so nothing uses the client before it exists.
     */
    public boolean locationCheck = false;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    Location mCurrentLocation;
    String mLastUpdateTime;
    /**
     * Both markers stay null until a reply carries usable coordinates, and init resets them for a
     * new map.
     */
    private Marker customerMarker, driverMarker;
    /**
     * SystemClock.uptimeMillis value from the last createDriverMarker call that was not cut short;
     * 0 before that.
     */
    private long driverMarkerTime;
    /**
     * True while a driver icon download is pending, so repeated replies do not start parallel
     * downloads.
     */
    private boolean driverMarkerLoading = false;
    /**
     * driver_assigned_flag starts at -1 (nothing seen yet); check_duration is the polling interval
     * in seconds.
     */
    private int driver_assigned_flag = -1, check_duration = 5;
    /**
     * When true and a driver marker already exists, replies stop moving the driver marker, leaving
     * its position to other code that reads getDriverMarker.
     */
    private boolean useSocket = false;

    /**
     * Arguments are seconds, turned into milliseconds, e.g. 5 gives 5000 ms for both intervals;
     * the interval is also kept in check_duration so a server-sent value can be compared with it.
     */
    protected void createLocationRequest(int interval, int fastesInterval) {
        this.check_duration = interval;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(interval * 1000);
        mLocationRequest.setFastestInterval(fastesInterval * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SharedPreferences
        prefManager = new PrefManager(this);

        // No tracking until init runs, even across onStart and onResume.
        locationCheck = false;
    }

    /**
     * Call after onCreate, since location updates write through prefManager. Markers are cleared
     * so the new map gets its own markers instead of old map's ones being moved.
     */
    public void init(GoogleMap googleMap, String order_unique_id, Order order) {
        // Init vars
        this.mMap = googleMap;
        this.order_unique_id = order_unique_id;
        this.order = order;
        customerMarker = null;
        driverMarker = null;

        // Location
        if (isGooglePlayServicesAvailable()) {
            // Uses the current check_duration: 5 by default, or a value a previous reply set.
            createLocationRequest(check_duration, check_duration);

            // a new map of the same order (its view was made again) keeps the client
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }
            locationCheck = true;
            // connect is asynchronous, so right after it the client is usually not yet connected
            // and updates start from onConnected; the check covers a client already connected from
            // an earlier init.
            mGoogleApiClient.connect();
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reconnects only when init has run; otherwise mGoogleApiClient may still be null.
        if (locationCheck) {
            mGoogleApiClient.connect();
            if (mGoogleApiClient.isConnected()) {
                startLocationUpdates();
            }
        }

        // Message Service
        Intent intent = new Intent(this, LocationService.class);
        // mBounded records whether binding started, so onStop unbinds only once.
        mBounded = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        // A cancelled Volley request delivers no response, so a reply cannot move markers after
        // the activity stops.
        if (strReq != null) {
            strReq.cancel();
        }

        // Clearing the service reference here makes getLocationService return null while stopped.
        if(mBounded) {
            unbindService(mConnection);
            mBounded = false;
            locationService = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a client built by init is stopped and disconnected; stopLocationUpdates also clears
        // the update-active preference.
        if (locationCheck) {
            stopLocationUpdates();
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

    }

    /**
     * On failure the Play Services error dialog is shown and false returned, so init leaves
     * locationCheck false and no tracking happens.
     */
    private boolean isGooglePlayServicesAvailable() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (locationCheck) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * The update-active preference is set true even when the method stops early to ask for
     * permission; a later grant comes back through onRequestPermissionsResult, which calls this
     * method again. The client must be connected before the fused API is called.
     */
    protected void startLocationUpdates() {
        // Store on SharedPrefs
        prefManager.setUpdateLocationActive(true);

        // Request location updates
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    ConstantRequests.REQUEST_PERMISSION_LOCATION);
            return;
        }
        // Fixes arrive in onLocationChanged at the check_duration rate.
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        mCurrentLocation = location;
        // Stores the time of the fix as local time-of-day text.
        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        // Update location
        updateLocationOrder();
    }

    private void updateLocationOrder() {
        // A fix taken while offline, logged out or before any fix exists is dropped, not queued;
        // the next fix tries again.
        if (mCurrentLocation != null
                && FunctionsGlobal.isOnline(this)
                && prefManager.isLoggedIn()) {
            // Location
            String lat = String.valueOf(mCurrentLocation.getLatitude());
            String lng = String.valueOf(mCurrentLocation.getLongitude());

            updateLocationOrderOnline(lat, lng);
        }
    }

    /**
     * Volley delivers the response and error callbacks on the main thread, which lets the handler
     * touch the map markers directly.
     */
    private void updateLocationOrderOnline(final String lat, final String lng) {
        strReq = new StringRequest(Request.Method.POST,
                ConstantsUrl.URL_LOCATION_UPDATE_ORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // debug
                Log.d(TAG, String.format("[%s][%s] %s", TAG_LOCATION_UPDATE_ORDER, ConstantsTag.TAG_LOG_RESPONSE, response));

                // parsing json data
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing error key throws JSONException, and the whole reply is then
                    // dropped in the catch below.
                    boolean error = jObj.getBoolean(ConstantsTag.TAG_ERROR);

                    if (!error) {
                        if (!jObj.isNull(TAG_ORDER)) {
                            JSONObject orderJson = jObj.getJSONObject(TAG_ORDER);

                            // With socket mode on, a reply can still create the first driver
                            // marker but never moves an existing one.
                            if (driverMarker == null || !useSocket) {
                                // Coordinates count only when both are present and neither is JSON
                                // null nor the text "null"; a value that is not a number makes
                                // getDouble throw, which also skips the customer, flag and
                                // interval handling below.
                                if (!orderJson.isNull(TAG_DRIVER_LAT) && !orderJson.getString(TAG_DRIVER_LAT).equals("null") &&
                                        !orderJson.isNull(TAG_DRIVER_LNG) && !orderJson.getString(TAG_DRIVER_LNG).equals("null")) {
                                    // Courier type stays 0 when the key is absent or null.
                                    int courrier_type = 0;
                                    if (!orderJson.isNull(TAG_COURRIER_TYPE))
                                        courrier_type = orderJson.getInt(TAG_COURRIER_TYPE);
                                    LatLng driverLocation = new LatLng(orderJson.getDouble(TAG_DRIVER_LAT), orderJson.getDouble(TAG_DRIVER_LNG));

                                    // Driver Position
                                    if (driverMarker == null) {
                                        createDriverMarker(driverLocation, courrier_type);
                                    } else {
                                        driverMarker.setPosition(driverLocation);
                                    }
                                }
                            }

                            // Same presence rule as the driver; the customer marker is created
                            // once with the ic_person icon and moved afterwards.
                            if (!orderJson.isNull(TAG_CUSTOMER_LAT) && !orderJson.getString(TAG_CUSTOMER_LAT).equals("null") &&
                                    !orderJson.isNull(TAG_CUSTOMER_LNG) && !orderJson.getString(TAG_CUSTOMER_LNG).equals("null")) {
                                LatLng customerLocation = new LatLng(orderJson.getDouble(TAG_CUSTOMER_LAT), orderJson.getDouble(TAG_CUSTOMER_LNG));

                                // Customer Position
                                if (customerMarker == null) {
                                    MarkerOptions markerOptions = new MarkerOptions().position(customerLocation)
                                            .title(getString(R.string.item_view_courrier_customer))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person));
                                    customerMarker = mMap.addMarker(markerOptions);
                                } else {
                                    customerMarker.setPosition(customerLocation);
                                }
                            }

                            // Flag if driver assigned
                            if (!orderJson.isNull(TAG_DRIVER_ASSIGNED_FLAG)) {
                                // Only a 0 to 1 change between two replies triggers refreshDriver;
                                // the starting -1 means the first reply just records the value.
                                // E.g. replies 0, 0, 1 refresh once, on the third.
                                int driver_assigned_flag_new = orderJson.getInt(TAG_DRIVER_ASSIGNED_FLAG);

                                // Check if changed
                                if (driver_assigned_flag == 0 && driver_assigned_flag_new == 1 &&
                                        LocationActivity.this instanceof OrderDetailActivity) {
                                    ((OrderDetailActivity)LocationActivity.this).refreshDriver();
                                }

                                // Update
                                driver_assigned_flag = driver_assigned_flag_new;
                            }

                            // New interval
                            if (!jObj.isNull(TAG_CHECK_DURATION)) {
                                // Interval in seconds. E.g. a change from 5 to 10 removes the
                                // current updates, builds a 10000 ms request and restarts at once
                                // if connected, else onConnected restarts it.
                                int check_new = jObj.getInt(TAG_CHECK_DURATION);
                                if (check_duration != check_new) {
                                    check_duration = check_new;
                                    stopLocationUpdates();
                                    createLocationRequest(check_duration, check_duration);
                                    locationCheck = true;
                                    if (mGoogleApiClient.isConnected()) {
                                        startLocationUpdates();
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply is printed and dropped; markers and flags keep their
                    // previous state.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the next fix sends a fresh request.
                Log.e(TAG, String.format("[%s][%s] %s", TAG_LOCATION_UPDATE_ORDER, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<>();
                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                params.put(TAG_LAT, lat);
                params.put(TAG_LNG, lng);
                params.put(TAG_ORDER_UNIQUE_ID, order_unique_id);

                return params;
            }
        };

        // Queued under TAG_LOCATION_UPDATE_ORDER.
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_LOCATION_UPDATE_ORDER);
    }

    /**
     * Title is the order's driver_operator or a default string. With a driver_icon the marker
     * appears only after the download; without one an icon is picked from courrier_type.
     */
    public void createDriverMarker(LatLng driverLocation, int courrier_type) {
        final MarkerOptions markerOptions = new MarkerOptions().position(driverLocation);

        // Title
        if (order.driver_operator != null) {
            markerOptions.title(order.driver_operator);
        } else {
            markerOptions.title(getString(R.string.item_view_courrier_driver));
        }

        // Icon
        if (order.driver_icon != null) {
            // A download is already running, so this call adds nothing and does not touch
            // driverMarkerTime.
            if (driverMarkerLoading) {
                return;
            }
            driverMarkerLoading = true;
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(ConstantsUrl.URL_APP_DRIVER_ICON + order.driver_icon)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // Resize if too small
                            if (resource.getWidth() < 100) {
                                resource = Bitmap.createScaledBitmap(resource, 80, 80, false);
                            }

                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resource));

                            // Add Marker
                            driverMarker = mMap.addMarker(markerOptions);
                            driverMarkerLoading = false;
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            driverMarkerLoading = false;
                        }
                    });
        } else {
            // Each known courier type has its own circle icon; any other value, including 0 unless
            // an Item constant equals it, gets ic_driver_circle.
            if (courrier_type == Item.COURRIER_TYPE_CAR) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_MINI_TRUCK) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_truck_mini_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_TRUCK) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_truck_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_MINI_BUS) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_mini_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_BUS) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_TRICYCLE) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_tricycle_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_SERVICE) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_service_circle));
            } else if (courrier_type == Item.COURRIER_TYPE_OTHER) {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_other_circle));
            } else {
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_driver_circle));
            }

            driverMarker = mMap.addMarker(markerOptions);
        }

        // Set on the download path too, before that marker exists.
        driverMarkerTime = SystemClock.uptimeMillis();
    }

    // Managing permission result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes are handled the same way.
        if (requestCode == ConstantRequests.REQUEST_PERMISSION_LOCATION_ONMAPREADY
                || requestCode == ConstantRequests.REQUEST_PERMISSION_LOCATION) {
            // Only the first result is read, then the real permission state is checked again; a
            // toast is shown when neither fine nor coarse is held.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                        (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, this.getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
                } else {
                    // Restarts updates only if init has run.
                    if (locationCheck) {
                        startLocationUpdates();
                    }
                }
            } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, this.getString(R.string.permission_location_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The preference is cleared on every call, even before init; updates are removed only when the
     * client exists and is connected.
     */
    protected void stopLocationUpdates() {
        // Store on SharedPrefs
        prefManager.setUpdateLocationActive(false);

        // Remove location updates
        if (locationCheck && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requesting again with the same listener replaces the earlier request on it instead of
        // adding another one.
        if (locationCheck && mGoogleApiClient.isConnected()
                && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            startLocationUpdates();
        }
    }

    /**
     * Non-null only while bound, between onServiceConnected and onStop or onServiceDisconnected.
     */
    private LocationService locationService;
    private boolean mBounded;

    /**
     * Tracks the binding to the location service
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            locationService = null;
        }

        // The cast needs the service's LocalBinder, which is only handed out to a binding in the
        // same process.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            LocationService.LocalBinder mLocalBinder = (LocationService.LocalBinder)service;
            locationService = mLocalBinder.getServerInstance();
        }
    };

    /**
     * Driver marker
     */
    public Marker getDriverMarker() {
        return driverMarker;
    }

    public long getDriverMarkerTime() {
        return driverMarkerTime;
    }

    /**
     * Null while not bound to the service.
     */
    public LocationService getLocationService() {
        return locationService;
    }

    public boolean getUseSocket() {
        return useSocket;
    }

    /**
     * True stops replies from moving an existing driver marker; see the response handler.
     */
    public void setUseSocket(boolean useSocket) {
        this.useSocket = useSocket;
    }
}
