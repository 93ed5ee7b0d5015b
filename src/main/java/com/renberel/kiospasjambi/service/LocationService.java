/*
 * Tracks the device's location through the fused location provider and reports it to a server,
 * keeping itself running as a sticky foreground service. handleStart builds a location request
 * from the stored update duration and connects a GoogleApiClient; once connected, fixes arrive on
 * the main looper through mLocationCallback and reach onLocationChanged. Each fix is POSTed with
 * Volley, except while a Socket.IO room is active: then fixes are emitted on the socket and POSTs
 * are limited to one per default_check_duration seconds. The POST response can open or close that
 * room and change the request interval, and socket updateData messages can change the interval
 * too; both paths rebuild the location request.
 */
package com.renberel.kiospasjambi.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.Log;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.helper.utility.FunctionsGlobal;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final int LOCATION_FOREGROUND_ID = 12345;
    private static final long INTERVAL = 1000;
    private static final long FASTEST_INTERVAL = 1000;
    protected LocationRequest mLocationRequest;
    protected GoogleApiClient mGoogleApiClient;
    FusedLocationProviderClient mFusedLocationClient;

    /**
     * Set true once a request has been built and connect() started; it tells onConnected to start
     * updates and lets stopLocationUpdates and onDestroy tear them down.
     */
    public boolean locationCheck = false;
    IBinder mBinder = new LocalBinder();
    private static final String TAG = "LocationService";

    private PrefManager prefManager;
    private StringRequest strReq;

    /**
     * True only between the socket's EVENT_CONNECT and the next disconnectSocket; it decides
     * whether fixes go over the socket and whether POSTs are throttled.
     */
    private boolean useSocket;
    /**
     * Interval in seconds that the current request was built with; server values are compared
     * against it so the request is rebuilt only when the interval actually changes.
     */
    private int check_duration = 5;
    /**
     * Minimum seconds between POSTs while the socket is in use; replaced by the server's
     * check_duration whenever a response carries one.
     */
    private int default_check_duration = 50;

    Date mLastUpdateDate;
    String mLastUpdateTime;
    Location mCurrentLocation;
    private LocationCallback mLocationCallback;

    /**
     * Both arguments are seconds and are converted to milliseconds, so ad = 5 gives a 5000 ms
     * interval. The new request only takes effect once callers stop and restart updates.
     */
    protected void createLocationRequest(int ad, int fd) {
        this.check_duration = ad;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(ad * 1000);
        mLocationRequest.setFastestInterval(fd * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Lets clients bound in the same process reach the running instance, for example to call
     * refreshUpdateLocation.
     */
    public class LocalBinder extends Binder {
        public LocationService getServerInstance() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefManager = new PrefManager(this);
        // Without either location permission, onCreate returns here, leaving the fused client and
        // callback unset and skipping the foreground start.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result can batch several fixes; only the most recent one is forwarded.
                if (locationResult.getLastLocation() != null)
                    onLocationChanged(locationResult.getLastLocation());
                super.onLocationResult(locationResult);
            }
        };
        this.locationCheck = false;
        this.useSocket = false;

        // The service becomes foreground only on Android O and later; from Q on it also declares
        // the location foreground-service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(LOCATION_FOREGROUND_ID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(LOCATION_FOREGROUND_ID, getNotification());
            }
        }
    }

    private Notification getNotification() {
        // The channel must exist before a notification is built against its ID. This method is
        // reached only from the O-and-later branch, where NotificationChannel exists.
        NotificationChannel channel = new NotificationChannel("CUSTOM_NOTIFICATION", "Custom Notification", NotificationManager.IMPORTANCE_DEFAULT);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Notification.Builder notification = new Notification.Builder(getApplicationContext(), "CUSTOM_NOTIFICATION");
        return notification.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; handleStart does not read the intent.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Legacy start entry point; both start callbacks take the same path.
        handleStart(intent, startId);
    }

    /**
     * Each start builds a fresh request and GoogleApiClient, replacing the previous references.
     * The stored duration in seconds serves as both the interval and the fastest interval.
     */
    private void handleStart(Intent intent, int startId) {
        if (isGooglePlayServicesAvailable()) {

            int fastest_check_duration = prefManager.getUpdateLocationDuration();
            createLocationRequest(fastest_check_duration, fastest_check_duration);
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();

            // Set before connect() so that onConnected, which fires later, knows to start updates.
            this.locationCheck = true;
            // Call connect()
            mGoogleApiClient.connect();
            // connect() is asynchronous, so the client is normally not connected yet here and
            // onConnected starts the updates instead.
            if (mGoogleApiClient.isConnected())
                startLocationUpdates();
        }
    }

    private boolean isGooglePlayServicesAvailable() {
        int isAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return (isAvailable == ConnectionResult.SUCCESS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After unbinding, a later onBind returns null.
        mBinder = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Closes the socket, cancels the last queued POST, then removes updates and disconnects
        // the client only if a request was set up.
        disconnectSocket();

        if (strReq != null) {
            strReq.cancel();
        }
        if (this.locationCheck) {
            stopLocationUpdates();
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        if (this.locationCheck) startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    protected void startLocationUpdates() {
        // Permission is checked again because this runs from callbacks long after onCreate;
        // updates are delivered on the main looper.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(Location location) {

        mCurrentLocation = location;

        // -1 means no POST has been timed yet. With the socket in use, -1 never exceeds the
        // threshold, so no POST is sent until a timestamp exists.
        long in_duration = -1;

        if (mLastUpdateDate != null) {
            Date now = new Date();
            long diff = (now.getTime() - mLastUpdateDate.getTime());
            // Integer division truncates to whole seconds, and abs keeps the gap positive if the
            // clock moved backwards. With the last POST 60 s ago and a threshold of 50, 60 > 50
            // sends a POST; at 30 s only the socket is updated.
            in_duration = Math.abs(diff / (1000));
        }

        if (this.useSocket) {
            updateSocketLocation();
        }

        // While the socket is in use, the server is only updated every default_check_duration seconds
        if (!this.useSocket || in_duration > default_check_duration) {
            // The timer restarts even if updateLocation then sends nothing because the device is
            // offline or the user is logged out.
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            mLastUpdateDate = new Date();
            updateLocation(location, false);
        }
    }


    /**
     * Sends the last known fix immediately, bypassing the update-location preference; does nothing
     * before the first fix.
     */
    public void refreshUpdateLocation() {
        if (mCurrentLocation != null) {
            updateLocation(mCurrentLocation, true);
        }
    }

    /**
     * Requires a network connection and a logged-in user. It posts only when the stored
     * update-location flag is off or the caller forces it.
     */
    public void updateLocation(final Location location, final boolean forceUpdate) {
        if (FunctionsGlobal.isOnline(LocationService.this) && prefManager.isLoggedIn()) {
            if (location != null) {
                if (!prefManager.getUpdateLocationActive() || forceUpdate) {
                    updateDriverLocationOnline(location);
                }
            }
        }
    }

    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_DRIVER_LNG = "driver_lng";
    private static final String TAG_DRIVER_LAT = "driver_lat";
    private static final String TAG_NEED_ORDER = "need_order";
    private static final String TAG_UNIQUE_ID = "unique_id";
    private static final String TAG_INTERVAL = "interval";
    private static final String TAG_CHECK_DURATION = "check_duration";
    private static final String TAG_RESULT = "result";
    private static final String TAG_ACCOUNT = "account";
    private static final String TAG_ORDERS = "orders";

    private static final String TAG_UPDATE_ACCOUNT_DRIVER_LOCATION = "update_account_driver_location";

    /**
     * strReq is overwritten on each call, so onDestroy cancels only the most recent request.
     */
    private void updateDriverLocationOnline(final Location location) {

        strReq = new StringRequest(Request.Method.POST, ConstantsUrl.URL_ACCOUNT_DRIVER_UPDATE_LOCATION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, ConstantsTag.TAG_LOG_RESPONSE, response));
                JSONObject obj;
                try {
                    obj = new JSONObject(response);
                    // The response may carry result.account with driver coordinates, orders and
                    // view_uid, plus a top-level check_duration.
                    if (!obj.isNull(TAG_RESULT)) {
                        JSONObject result = obj.getJSONObject(TAG_RESULT);
                        if (!result.isNull(TAG_ACCOUNT)) {
                            JSONObject account = result.getJSONObject(TAG_ACCOUNT);
                            if (!account.isNull(TAG_DRIVER_LAT) && !account.isNull(TAG_DRIVER_LNG)) {
                                prefManager.setDriverLocation(account.getString(TAG_DRIVER_LAT), account.getString(TAG_DRIVER_LNG));
                            }
                            boolean socket_flag = false;
                            // A socket room is used only when the platinum layout flag is set and
                            // the account lists orders.
                            if (!account.isNull(TAG_ORDERS) && prefManager.getLayoutPlatinumFlag()) {

                                try {
                                    JSONArray orders = account.getJSONArray(TAG_ORDERS);
                                    if (orders.length() > 0 && !account.isNull(TAG_VIEW_UID)) {
                                        if (!orders.getJSONObject(0).isNull(TAG_UNIQUE_ID)) {
                                            socket_flag = true;
                                            // The room name is the first order's unique_id
                                            // followed by view_uid, so "A1" and "V9" give "A1V9".
                                            String roomName = orders.getJSONObject(0).getString(TAG_UNIQUE_ID) + account.getString(TAG_VIEW_UID);
                                            String userName = prefManager.getBearerToken();
                                            // This string is compared with the stored one so that
                                            // a new socket is opened only when the room or token
                                            // changes; EVENT_CONNECT later parses it with
                                            // JSONObject to build the subscribe payload.
                                            String socketData = "{roomName:" + roomName + ",userName:" + userName + "}";

                                            if (LocationService.this.socketData == null || !LocationService.this.socketData.equals(socketData)) {
                                                // Any open session is closed before its room details
                                                // are replaced.
                                                if (useSocket) disconnectSocket();
                                                LocationService.this.socketData = socketData;
                                                LocationService.this.socketRoomName = roomName;
                                                LocationService.this.socketUserName = userName;
                                                initSocket();

                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // If the response no longer names a room, an existing session is
                            // closed.
                            if (!socket_flag && LocationService.this.useSocket) {
                                disconnectSocket();
                            }
                            // While a room is active, the check_duration from this response is
                            // ignored; socket updateData messages adjust the interval instead.
                            if (socket_flag)
                                return;

                        }
                    }
                    // The value sets the POST throttle, and when it differs from the current
                    // interval it also triggers stop, rebuild and restart. Updates restart only if
                    // the client is already connected.
                    if (!obj.isNull(TAG_CHECK_DURATION)) {
                        int fastest_check_duration = obj.getInt(TAG_CHECK_DURATION);
                        LocationService.this.default_check_duration = fastest_check_duration;
                        if (LocationService.this.check_duration != fastest_check_duration) {
                            LocationService.this.check_duration = fastest_check_duration;
                            stopLocationUpdates();
                            createLocationRequest(LocationService.this.check_duration, LocationService.this.check_duration);
                            LocationService.this.locationCheck = true;
                            if (mGoogleApiClient.isConnected())
                                startLocationUpdates();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_UPDATE_ACCOUNT_DRIVER_LOCATION, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();

                params.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                params.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                params.put(ConstantsTag.TAG_APPUID, getString(R.string.app_view_uid));
                if (location != null) {
                    params.put(TAG_DRIVER_LAT, String.valueOf(location.getLatitude()));
                    params.put(TAG_DRIVER_LNG, String.valueOf(location.getLongitude()));
                }

                if (prefManager.getLayoutPlatinumFlag()) {
                    params.put(TAG_NEED_ORDER, "1");
                }

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueueNoRetry(strReq, TAG_UPDATE_ACCOUNT_DRIVER_LOCATION);
    }

    /**
     * useSocket is cleared first so that later fixes stop going to the socket. unsubscribe reuses
     * the payload last built on connect, and the mSocket reference is kept.
     */
    private void disconnectSocket() {
        this.useSocket = false;
        if (mSocket != null) {
            mSocket.emit("unsubscribe", jSocket);
            mSocket.disconnect();
        }
    }


    /**
     * Subscribe payload parsed from socketData on connect; unsubscribe reuses it.
     */
    private JSONObject jSocket;
    private String socketData;
    private String socketRoomName;
    private String socketUserName;

    private Socket mSocket;

    /**
     * Creates a new socket on every call. On connect it subscribes to the room, marks the socket
     * as in use and sends the current fix. updateData messages can change the location interval.
     */
    private void initSocket() {
        try {
            // The tracking hub's address is a setting (system property), by default the hub stand-in on this machine
            mSocket = IO.socket(System.getProperty("kiospasjambi.tracking_hub_url", "http://127.0.0.1:8781/"));
            Log.d("success", String.valueOf(mSocket.id()));
            mSocket.connect();
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    jSocket = null;
                    try {
                        // If socketData fails to parse, jSocket stays null and subscribe is
                        // emitted with null.
                        jSocket = new JSONObject(socketData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mSocket.emit("subscribe",
                            jSocket
                    );
                    LocationService.this.useSocket = true;
                    updateSocketLocation();
                }
            });
            mSocket.on("authenticateError", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d("fail", String.valueOf(args[0]));
                }
            });
            // Accepts messages whose text splits on ';' into at least three parts starting with
            // "driver", such as "driver;1.5;2.5"; their interval field becomes the new
            // check_duration, and the request is rebuilt as on the POST path.
            mSocket.on("updateData", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    try {
                        JSONObject data = new JSONObject(String.valueOf(args[0]));
                        if (!data.isNull(ConstantsTag.TAG_MESSAGE) && !data.isNull(ConstantsTag.TAG_MESSAGE)) {
                            if (!data.isNull(TAG_INTERVAL) && !data.isNull(TAG_INTERVAL)) {
                                String[] m = data.getString(ConstantsTag.TAG_MESSAGE).split(";");
                                if (m.length >= 3 && m[0].equals("driver")) {
                                    int check_duration = data.getInt(TAG_INTERVAL);
                                    if (LocationService.this.check_duration != check_duration) {
                                        LocationService.this.check_duration = check_duration;
                                        stopLocationUpdates();
                                        createLocationRequest(LocationService.this.check_duration, LocationService.this.check_duration);
                                        LocationService.this.locationCheck = true;
                                        if (mGoogleApiClient.isConnected())
                                            startLocationUpdates();
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.d("fail", "Failed to connect");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the socket has connected and a fix exists. It emits newData with a
     * message such as "driver;1.5;2.5" addressed to the stored room and user.
     */
    private void updateSocketLocation() {
        try {
            if (this.useSocket && mSocket != null) {
                if (mCurrentLocation != null) {
                    String message = "{roomName:" + socketRoomName + ",userName:" + socketUserName + ",message:\"driver;" + mCurrentLocation.getLatitude() + ";" + mCurrentLocation.getLongitude() + "\"}";
                    JSONObject mJSONObject = null;
                    try {
                        mJSONObject = new JSONObject(message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mSocket.emit("newData",
                            mJSONObject
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    protected void stopLocationUpdates() {
        // Removes updates only after a request was set up and the fused client exists, because
        // onCreate may have skipped creating the client.
        if (this.locationCheck && mFusedLocationClient != null)
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }
}
