// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location),
// which is not served here and needs the Play services app. A plain stand-in that answers from
// Android's LocationManager, so a test sets the location through Robolectric's
// ShadowLocationManager: getLastLocation is the newest getLastKnownLocation over the enabled
// providers; requestLocationUpdates registers LocationManager updates on every provider except the
// passive one and passes each location to the callback as a LocationResult. Tasks come from the
// served play-services-tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final Context context;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(lastKnownLocation(context));
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        try {
            synchronized (listeners) {
                android.location.LocationListener old = listeners.remove(callback);
                if (old != null) {
                    locationManager(context).removeUpdates(old);
                }
                requestUpdates(context, request, listener, looper);
                listeners.put(callback, listener);
            }
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener;
        synchronized (listeners) {
            listener = listeners.remove(callback);
        }
        if (listener != null) {
            locationManager(context).removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    static LocationManager locationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location over the enabled providers, or null. */
    static Location lastKnownLocation(Context context) {
        LocationManager manager = locationManager(context);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /** Registers the listener on every provider except the passive one (which only repeats the others). */
    static void requestUpdates(Context context, LocationRequest request,
                               android.location.LocationListener listener, Looper looper) {
        LocationManager manager = locationManager(context);
        Looper target = looper != null ? looper : Looper.getMainLooper();
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, target);
            }
        }
    }
}
