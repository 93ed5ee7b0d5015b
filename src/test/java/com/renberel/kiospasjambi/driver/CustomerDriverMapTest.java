package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.service.LocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubServer;
import stubs.backend.TrackingHub;

/**
 * The customer's map of the driver on an order (LocationActivity, under
 * OrderDetailActivity): the customer's position goes to the stub, the driver's last position
 * comes back as a marker. The marker follows the driver's moves sent to the tracking hub, and
 * shows on the order's new map after the customer comes back from its payment detail.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerDriverMapTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        DriverDevice.serveLocationService();
        Backend.signIn("rudi");
    }

    @Test
    public void customerSeesTheDriver() throws Exception {
        OrderDetailActivity activity = openTheOrder();

        // the customer's position, as the location provider reports it
        Location here = customerHere();
        activity.onLocationChanged(here);
        Backend.settle(server);

        assertEquals("-1.6001", server.store.find("orders", "unique_id", "ORD-DRV-901").getString("customer_lat"));
        GoogleMap[] map = new GoogleMap[1];
        assertTrue(showsTheDriver(activity, map));

        // dodi's phone drives on: its first fix reaches the stub and opens the hub's room, the next
        // one goes to the tracking hub alone
        TrackingHub hub = TrackingHub.start(server);
        Backend.signIn("dodi");
        Backend.launch(server);
        LocationService phone = Robolectric.buildService(LocationService.class).create().get();
        phone.onLocationChanged(DriverDevice.fix(-1.6080, 103.6120));
        Backend.settle(server);
        assertTrue(Backend.waitFor(() -> hub.lastPosition("bearer-dodi") != null));
        phone.onLocationChanged(DriverDevice.fix(-1.6040, 103.6140));
        assertTrue(Backend.waitFor(() -> hub.lastPosition("bearer-dodi")[0] == -1.604));

        // the customer's next update shows the driver where the hub has him
        Backend.signIn("rudi");
        activity.onLocationChanged(here);
        Backend.settle(server);
        LatLng driver = map[0].getMarkers().get(0).getPosition();
        assertEquals(-1.604, driver.latitude, 1e-9);
        assertEquals(103.614, driver.longitude, 1e-9);
    }

    @Test
    public void customerSeesTheDriverAfterComingBackFromThePaymentDetail() throws Exception {
        OrderDetailActivity activity = openTheOrder();

        // the payment detail, then back to the order: its view and map are new
        activity.findViewById(R.id.order_detail_button_payment_detail).performClick();
        Backend.settle(server);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Backend.settle(server);

        activity.onLocationChanged(customerHere());
        Backend.settle(server);

        assertTrue(showsTheDriver(activity, new GoogleMap[1]));
    }

    private OrderDetailActivity openTheOrder() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, "ORD-DRV-901");
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    private static Location customerHere() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-1.6001);
        here.setLongitude(103.6151);
        return here;
    }

    /** Whether the map on screen (kept in map[0]) has a marker at the driver's stored place. */
    private static boolean showsTheDriver(OrderDetailActivity activity, GoogleMap[] map) {
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        boolean driverShown = false;
        for (Marker marker : map[0].getMarkers()) {
            LatLng at = marker.getPosition();
            driverShown |= Math.abs(at.latitude + 1.61) < 1e-9 && Math.abs(at.longitude - 103.61) < 1e-9;
        }
        return driverShown;
    }
}
