/*
 * Tests DriverDetailActivity against the stub backend while signed in as the admin ani, checking
 * what the screen shows for a driver's uid and for an account that is not a driver. A fresh stub
 * is started before each test. Each test builds the activity with the uid as an extra and calls
 * Backend.settle(server) after every step that can send requests, before any view is read. One
 * test holds the request back until the screen has been stopped, to check the driver still shows
 * once it resumes.
 */
package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.driver.DriverDetailActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** An admin opens a driver's details (DriverDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class DriverDetailTest {
    /**
     * The stub backend for the current test, passed to Backend.settle after each step that sends
     * requests.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * Signs in before the activity is built, so the requests sent during setup() go out under
     * ani's sign-in. The activity is returned only after settling, so its views already hold the
     * answers.
     */
    private DriverDetailActivity open(String driverUid) {
        Backend.signIn("ani");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, driverUid);
        DriverDetailActivity activity = Robolectric.buildActivity(DriverDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    private static String text(DriverDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void adminSeesTheDriver() throws Exception {
        DriverDetailActivity activity = open("user-dodi");

        assertEquals("Dodi", text(activity, R.id.account_name));
        assertEquals("BH 1234 AB", ((EditText) activity.findViewById(R.id.driver_license_plate)).getText().toString());
        assertEquals("Honda Beat", text(activity, R.id.driver_model));
        // Checks only that the label contains Ojek, so other text around the type does not fail
        // the test.
        assertTrue(text(activity, R.id.type_label).contains("Ojek"));
    }

    /** The admin leaves the screen before the driver arrives; the driver shows on return. */
    @Test
    public void driverLeftBeforeItArrivesShowsOnReturn() throws Exception {
        Backend.signIn("ani");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DriverDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "user-dodi");
        // Volley's stop() halts the queue's dispatchers without dropping requests, so the request
        // sent during setup() waits until start().
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the driver is slow to come
        ActivityController<DriverDetailActivity> controller = Robolectric.buildActivity(DriverDetailActivity.class, intent).setup();
        // The screen is paused and stopped before the queue restarts, so the answer is handled
        // while nothing is on show.
        controller.pause().stop();
        queue.start();
        Backend.settle(server);
        // The name is expected to show only after the screen comes back and settles again.
        controller.start().resume();
        Backend.settle(server);

        assertEquals("Dodi", text(controller.get(), R.id.account_name));
    }

    @Test
    public void notADriverIsRefused() throws Exception {
        DriverDetailActivity activity = open("user-budi");

        // user-budi is refused: the name field stays empty and a toast gives the reason.
        assertEquals("", text(activity, R.id.account_name));
        assertEquals("Unknown driver", ShadowToast.getTextOfLatestToast());
    }
}
