package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.driver.DriverRegisterActivity;
import com.renberel.kiospasjambi.helper.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubServer;

/** Issue 14, job 1: register as a driver (DriverRegisterActivity / DriverRegisterFragment). */
@RunWith(RobolectricTestRunner.class)
public class DriverRegisterTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-1.61);
        here.setLongitude(103.61);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // signed in as budi (not a driver), as LoginActivity leaves it
        PrefManager prefs = new PrefManager(app);
        prefs.setLogin("token-budi", "user-budi");
        prefs.setBearerToken("bearer-budi");
    }

    private DriverRegisterActivity open() {
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        Backend.settle(server);
        return activity;
    }

    private void fill(DriverRegisterActivity activity, String plate) {
        ((EditText) activity.findViewById(R.id.driver_license_plate)).setText(plate);
        ((EditText) activity.findViewById(R.id.driver_model)).setText("Honda Vario");
        // vehicle type: tick the first one in the types dialog
        activity.findViewById(R.id.type_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("driver_types");
        RecyclerView list = dialog.getView().findViewById(R.id.dialog_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ((CheckBox) list.getChildAt(0).findViewById(R.id.check)).setChecked(true);
        dialog.getView().findViewById(R.id.dialog_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_apply).performClick();
        Backend.settle(server);
    }

    @Test
    public void applyRecordsTheApplication() throws Exception {
        DriverRegisterActivity activity = open();
        fill(activity, "BH 7777 XY");

        JSONObject driver = server.store.find("drivers", "user_id", 1);
        assertNotNull(driver);
        assertEquals(1, driver.getInt("driver_status"));
        assertEquals("BH 7777 XY", driver.getString("driver_license_plate"));
        assertEquals("Honda Vario", driver.getString("driver_model"));
        assertEquals("0", driver.getString("driver_types"));
        assertEquals("-1.61", driver.getString("driver_lat"));
        assertTrue(activity.isFinishing());

        // the account shows the driver state: registered, the apply button gone
        DriverRegisterActivity again = open();
        assertEquals("BH 7777 XY", ((EditText) again.findViewById(R.id.driver_license_plate)).getText().toString());
        assertEquals(android.view.View.GONE, again.findViewById(R.id.button_apply).getVisibility());
    }

    @Test
    public void emptyPlateIsRefused() throws Exception {
        DriverRegisterActivity activity = open();
        fill(activity, "");

        assertNull(server.store.find("drivers", "user_id", 1));
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.driver_license_plate_layout)).getError());
        assertFalse(activity.isFinishing());
    }
}
