package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.service.LocationService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubServer;
import stubs.backend.TrackingHub;

/**
 * With the driver active, LocationService sends the position that the test sets
 * to the stub (URL_ACCOUNT_DRIVER_UPDATE_LOCATION) and, while the driver has an order, to the
 * tracking hub stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateTest {
    private StubServer server;
    private TrackingHub hub;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        hub = TrackingHub.start(server);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // signed in as dodi, an accepted driver with an order on the way, on a platinum app (the launcher keeps its settings)
        Backend.signIn("dodi");
        Backend.launch(server);
    }

    @Test
    public void positionReachesTheStubAndTheHub() throws Exception {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();

        // the position that the location provider reports (Play services, which would deliver it
        // after onStartCommand, is not on this machine)
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-1.6123);
        here.setLongitude(103.6045);
        here.setTime(System.currentTimeMillis());
        service.onLocationChanged(here);
        Backend.settle(server);

        JSONObject driver = server.store.find("drivers", "user_id", 3);
        assertEquals("-1.6123", driver.getString("driver_lat"));
        assertEquals("103.6045", driver.getString("driver_lng"));
        assertTrue(Backend.waitFor(() -> hub.lastPosition("bearer-dodi") != null));
        assertArrayEquals(new double[]{-1.6123, 103.6045}, hub.lastPosition("bearer-dodi"), 1e-9);
    }
}
