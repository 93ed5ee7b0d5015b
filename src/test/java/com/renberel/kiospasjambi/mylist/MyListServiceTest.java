/*
 * Walks a seller through a service listing against a stub backend. The seller creates a service
 * open on Mondays, gives it a variant through an in-form dialog, then adds, changes and deletes an
 * extra service through forms that run as their own activities. Each step reopens the update form
 * by the new row's view_uid, which is read from the store after the create. Assertions read the
 * stub's store after each settle.
 */
package com.renberel.kiospasjambi.mylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.mylist.MyListCreateActivity;
import com.renberel.kiospasjambi.act.mylist.MyListUpdateActivity;
import com.renberel.kiospasjambi.act.mylistcourrierservice.MyListCourrierServiceCreateActivity;
import com.renberel.kiospasjambi.act.mylistcourrierservice.MyListCourrierServiceUpdateActivity;
import com.renberel.kiospasjambi.fragment.mylist.MyListFragment;
import com.renberel.kiospasjambi.fragment.mylist.MyListServiceCreateFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** A seller's service: working hours, variants and its extra (courier) services. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyListServiceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    /**
     * Opens the time picker from the field and accepts its preset time; the test never checks the
     * exact hours.
     */
    private static void pickTime(View field) {
        field.performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void serviceWithWorkingHoursVariantAndExtraServices() throws Exception {
        // create, open on Mondays
        MyListCreateActivity create = Forms.openCreate(server, 1);
        assertTrue(create.getMyListFormFragment().getSelectedFragment() instanceof MyListServiceCreateFragment);
        Forms.type(create, R.id.list_name, "Jahit Baju");
        Forms.type(create, R.id.list_description, "Jahit dan permak baju, selesai dua hari.");
        Forms.type(create, R.id.list_price, "35000");
        Forms.pickImage((MyListFragment) create.getMyListFormFragment().getSelectedFragment(), 0);
        create.findViewById(R.id.list_service_schedule_working_hour).performClick();
        ListView days = create.findViewById(R.id.list_service_schedule_working_hour_group);
        // Row 0 of the day list is Monday and is saved as day_1.
        View monday = days.getAdapter().getView(0, null, days);
        monday.findViewById(R.id.day_check).performClick();
        pickTime(monday.findViewById(R.id.start_time));
        pickTime(monday.findViewById(R.id.end_time));
        shadowOf(create).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject row = server.store.find("items", "title", "Jahit Baju");
        assertNotNull(row);
        assertEquals(1, row.getInt("type"));
        assertEquals(1, row.getInt("working_hour"));
        assertEquals(1, row.getInt("day_1"));
        // optInt returns 0 when day_2 is absent, so the check holds whether an unchecked day is
        // stored as 0 or left out.
        assertEquals(0, row.optInt("day_2"));
        assertTrue(create.isFinishing());
        String uid = row.getString("view_uid");

        // a variant, from the service's form
        MyListUpdateActivity update = Forms.openUpdate(server, uid);
        // For a service the variant button shows a dialog fragment in the same activity, tagged
        // with the request code as text, rather than starting a separate activity.
        update.findViewById(R.id.list_use_variant_button).performClick();
        // Runs pending main-thread work so the dialog fragment is attached before it is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment variant = (DialogFragment) update.getSupportFragmentManager()
                .findFragmentByTag(String.valueOf(ConstantRequests.REQUEST_MY_LIST_PRODUCT_VARIANT_CREATE));
        ((EditText) variant.getDialog().findViewById(R.id.variant_name)).setText("Kilat");
        ((EditText) variant.getDialog().findViewById(R.id.variant_price)).setText("50000");
        ((EditText) variant.getDialog().findViewById(R.id.variant_quantity)).setText("3");
        variant.getDialog().findViewById(R.id.variant_button_save).performClick();
        Backend.settle(server);
        JSONObject kilat = server.store.find("product_variants", "name", "Kilat");
        assertNotNull(kilat);
        // The new variant is tied to the service through list_view_uid.
        assertEquals(uid, kilat.getString("list_view_uid"));

        // an extra service
        update = Forms.openUpdate(server, uid);
        // The add-service option is checked before its button is pressed, which then starts the
        // extra-service create form.
        update.findViewById(R.id.list_add_service).performClick();
        update.findViewById(R.id.list_add_service_button).performClick();
        Intent next = shadowOf(update).getNextStartedActivity();
        assertEquals(MyListCourrierServiceCreateActivity.class.getName(), next.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(MyListCourrierServiceCreateActivity.class, next).setup().get();
        Forms.type(form, R.id.button_name, "Antar jemput");
        Forms.type(form, R.id.button_price, "10000");
        Forms.type(form, R.id.button_max_qty, "1");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
        JSONObject extra = server.store.find("courrier_services", "name", "Antar jemput");
        assertNotNull(extra);
        assertTrue(form.isFinishing());

        // change it, then delete it
        update = Forms.openUpdate(server, uid);
        ListView services = update.findViewById(R.id.list_service_list);
        services.getAdapter().getView(0, null, services).findViewById(R.id.update_button).performClick();
        next = shadowOf(update).getNextStartedActivity();
        assertEquals(MyListCourrierServiceUpdateActivity.class.getName(), next.getComponent().getClassName());
        form = Robolectric.buildActivity(MyListCourrierServiceUpdateActivity.class, next).setup().get();
        Forms.type(form, R.id.button_price, "12000");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The extra service is not looked up again; this reads the same object found after it was
        // created.
        assertEquals(12000, extra.getLong("price"));

        // The update form finished on save, so a new one is built from the same intent for the
        // delete.
        form = Robolectric.buildActivity(MyListCourrierServiceUpdateActivity.class, next).setup().get();
        shadowOf(form).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertNull(server.store.find("courrier_services", "name", "Antar jemput"));
    }
}
