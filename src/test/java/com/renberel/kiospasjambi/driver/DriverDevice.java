package com.renberel.kiospasjambi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.renberel.kiospasjambi.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The driver tests' device (also the device of the tests that order the app's courier). */
public final class DriverDevice {
    private DriverDevice() {
    }

    /** Location allowed, the GPS on and its last fix at the given place. */
    public static void placeAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location here = fix(lat, lng);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** A GPS fix at the given place, now. */
    static Location fix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Play services as the built app has them, and binding LocationService (as LocationActivity
     * does) gives the service's own binder.
     */
    public static void serveLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        // the app's manifest as built: the Play services library's manifest merges in its version
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) info.metaData = new Bundle();
        info.metaData.putInt("com.google.android.gms.version", 12451000);
        Intent service = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service,
                new ComponentName(app, LocationService.class),
                Robolectric.buildService(LocationService.class).create().get().onBind(service));
    }
}
