package com.renberel.kiospasjambi.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.FirebaseMessagingService;
import com.renberel.kiospasjambi.message.PushNotificationTest;
import com.renberel.kiospasjambi.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.StubServer;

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

    /**
     * The signed-in driver's dashboard (CustomFragmentActivity 30) after he saved its go-active
     * sheet at the device's place, with its auto-accept switch turned on first if asked.
     */
    public static CustomFragmentActivity goActive(StubServer server, boolean autoAccept) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
        ShadowSettings.setCanDrawOverlays(true);
        CustomFragmentActivity dashboard = Backend.openFragment(server, 30);
        dashboard.findViewById(R.id.active_service_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the sheet shows its save button in the dialog's own container
        Dialog sheet = ((DialogFragment) dashboard.getSupportFragmentManager()
                .findFragmentByTag("dialog_active_service")).getDialog();
        if (autoAccept) sheet.findViewById(R.id.driver_auto_accept).performClick();
        sheet.findViewById(R.id.active_driver_save).performClick();
        Backend.settle(server);
        return dashboard;
    }

    /** Driver dodi, signed in on this device at his place, takes orders (accepting them on his own if asked). */
    public static void dodiTakesOrders(StubServer server, boolean autoAccept) {
        Backend.signIn("dodi");
        placeAt(-1.6100, 103.6100);
        goActive(server, autoAccept);
    }

    /** The totals ("Total: Rp …") of the signed-in driver's active orders, as his dashboard's sheet lists them. */
    public static List<String> activeTotals(StubServer server) {
        LinearLayout rows = activeOrderSheet(Backend.openFragment(server, 30));
        List<String> totals = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            totals.add(Views.text(rows.getChildAt(i).findViewById(R.id.order_total)));
        }
        return totals;
    }

    /** The rows of the dashboard's sheet of active orders, opened from its order count as the driver opens it. */
    public static LinearLayout activeOrderSheet(CustomFragmentActivity dashboard) {
        dashboard.findViewById(R.id.order_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("dialog_active_order"))
                .getDialog().findViewById(R.id.driver_order_layout);
    }

    /**
     * The driver, signed in on this device, gets the last push that the backend queued for him,
     * handed over as Firebase would: the screen that the messaging service starts (a new order's offer).
     */
    public static Intent offer(StubServer server, String driver) throws Exception {
        Backend.signIn(driver);
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(PushNotificationTest.lastPushFor(server, "user-" + driver));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The order screen of this intent (an offer, a list's DETAIL), opened once it has its answers. */
    public static OrderDetailActivity open(StubServer server, Intent intent) {
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }
}
