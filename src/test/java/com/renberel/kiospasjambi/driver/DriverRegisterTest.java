/*
 * Runs DriverRegisterActivity under Robolectric against a StubServer, first for a user who is not
 * a driver and then for an accepted one. open() builds and settles a fresh activity. fill() types
 * the plate and model, ticks the first row in the vehicle-types dialog and taps apply. The tests
 * then read the drivers row by user_id, the latest toast, field errors and whether the screen
 * finishes. They cover the application, the take-orders switch, an empty plate, the types dialog
 * across a recreation, and sending the backend's register form with the application.
 */
package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.driver.DriverRegisterActivity;
import com.renberel.kiospasjambi.admin.AdminEditors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;
import stubs.backend.StubServer;

/** Register as a driver (DriverRegisterActivity / DriverRegisterFragment). */
@RunWith(RobolectricTestRunner.class)
public class DriverRegisterTest {
    /**
     * Started fresh for each test; its store's drivers table is what the assertions read.
     */
    private StubServer server;

    /**
     * The position is set before any activity opens, so the latitude sent with an application is
     * the one asserted later ("-1.61").
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        DriverDevice.placeAt(-1.61, 103.61);
        // signed in as budi (not a driver)
        Backend.signIn("budi");
    }

    /**
     * Settles so that the account's current driver state has loaded before the test reads or fills
     * the form.
     */
    private DriverRegisterActivity open() {
        DriverRegisterActivity activity = Robolectric.buildActivity(DriverRegisterActivity.class).setup().get();
        Backend.settle(server);
        return activity;
    }

    /**
     * Shared by the apply paths. An empty plate makes it stop at validation, and the drivers row
     * is then never written.
     */
    private void fill(DriverRegisterActivity activity, String plate) {
        ((EditText) activity.findViewById(R.id.driver_license_plate)).setText(plate);
        ((EditText) activity.findViewById(R.id.driver_model)).setText("Honda Vario");
        // vehicle type: tick the first one in the types dialog
        activity.findViewById(R.id.type_button).performClick();
        // Idles so that the types dialog fragment is added and can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("driver_types");
        RecyclerView list = dialog.getView().findViewById(R.id.dialog_list);
        ((CheckBox) AdminEditors.laidOut(list).getChildAt(0).findViewById(R.id.check)).setChecked(true);
        // Confirming the dialog keeps the ticked type for the form before apply is tapped.
        dialog.getView().findViewById(R.id.dialog_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(R.id.button_apply).performClick();
        Backend.settle(server);
    }

    /**
     * The signed-in user has user_id 1 in the fixture, so the new application is looked up by that
     * id.
     */
    @Test
    public void applyRecordsTheApplication() throws Exception {
        DriverRegisterActivity activity = open();
        fill(activity, "BH 7777 XY");

        JSONObject driver = server.store.find("drivers", "user_id", 1);
        assertNotNull(driver);
        assertEquals(1, driver.getInt("driver_status"));
        assertEquals("BH 7777 XY", driver.getString("driver_license_plate"));
        assertEquals("Honda Vario", driver.getString("driver_model"));
        // "0" is the first type ticked in fill(), and "-1.61" is the latitude given to placeAt in
        // setUp.
        assertEquals("0", driver.getString("driver_types"));
        assertEquals("-1.61", driver.getString("driver_lat"));
        assertTrue(activity.isFinishing());

        // the account shows the driver state: registered, the apply button gone
        DriverRegisterActivity again = open();
        assertEquals("BH 7777 XY", ((EditText) again.findViewById(R.id.driver_license_plate)).getText().toString());
        assertEquals(android.view.View.GONE, again.findViewById(R.id.button_apply).getVisibility());
    }

    /**
     * An already accepted driver (user_id 3) sees the update button; ticking driver_order and
     * updating stores 1 and shows the confirming toast.
     */
    @Test
    public void anAcceptedDriverTakesOrders() throws Exception {
        Backend.signIn("dodi");
        DriverRegisterActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.driver_order)).setChecked(true);
        activity.findViewById(R.id.button_update).performClick();
        Backend.settle(server);

        assertEquals(1, server.store.find("drivers", "user_id", 3).getInt("driver_order"));
        assertEquals("You take orders now", ShadowToast.getTextOfLatestToast());
    }

    /**
     * With an empty plate no drivers row is created, the plate's TextInputLayout shows an error
     * and the screen stays open.
     */
    @Test
    public void emptyPlateIsRefused() throws Exception {
        DriverRegisterActivity activity = open();
        fill(activity, "");

        assertNull(server.store.find("drivers", "user_id", 1));
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.driver_license_plate_layout)).getError());
        assertFalse(activity.isFinishing());
    }

    /**
     * The types dialog is expected to be dropped, not restored, on a recreation. Filling the form
     * again afterwards must still send type "0" and close the screen.
     */
    @Test
    public void theTypesDialogClosesOnARecreation() throws Exception {
        ActivityController<DriverRegisterActivity> controller = Robolectric.buildActivity(DriverRegisterActivity.class).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.type_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("driver_types"));
        controller.recreate(); // the phone turns with the dialog open
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("driver_types"));

        fill(controller.get(), "BH 7777 XY"); // the user opens it again
        assertEquals("0", server.store.find("drivers", "user_id", 1).getString("driver_types"));
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Both settings are written into the stored driver_settings object before the screen opens, so
     * the screen loads the form and shows its lines in container_form.
     */
    @Test
    public void applyWithTheRegisterFormOnSendsTheFormToo() throws Exception {
        // the backend asks drivers to answer its form when they register
        Store.put(server.store.object("driver_settings"), "driver_register_form_flag", 1);
        Store.put(server.store.object("driver_settings"), "driver_register_form_view_uid", "form-service");
        DriverRegisterActivity activity = open();
        // The form's lines are children of line_layout; the first one's edit_text is answered
        // before the driver fields are filled.
        LinearLayout lines = activity.findViewById(R.id.container_form).findViewById(R.id.line_layout);
        ((EditText) lines.getChildAt(0).findViewById(R.id.edit_text)).setText("Weekdays only");
        fill(activity, "BH 8888 ZZ");

        // The test expects the new submission at index 3 of form_submits, with the first line's
        // answer stored under the key "Note".
        JSONObject submit = server.store.table("form_submits").getJSONObject(3);
        assertEquals("Weekdays only", submit.getJSONObject("data").getString("Note"));
        assertEquals("BH 8888 ZZ", server.store.find("drivers", "user_id", 1).getString("driver_license_plate"));
        assertTrue(activity.isFinishing());
    }
}
