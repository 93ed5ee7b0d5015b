/*
 * Places the Robolectric device at a given latitude and longitude. It grants both location
 * permissions, switches location and the GPS provider on, and then feeds one GPS fix to the shadow
 * LocationManager.
 */
package com.renberel.kiospasjambi.browse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** Test helper: the device's location, as the location client reads it from LocationManager. */
public final class Where {
    private Where() {
    }

    public static void at(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the fix is simulated, because a location client that
        // checks them would otherwise read no location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager manager = shadowOf(app.getSystemService(LocationManager.class));
        manager.setLocationEnabled(true);
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        manager.simulateLocation(location);
    }
}
