/*
 * Robolectric tests for a seller's shipping settings, run with "sari" signed in. openSettings
 * opens the settings through Backend.openFragment with 42. Each test changes one value, clicks the
 * check menu item and calls Backend.settle. It then reads the "shops" row whose partner_view_uid
 * is "user-sari" from the server store. Last, it calls openSettings again to check that the kept
 * value is shown.
 */
package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.admin.AdminEditors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/** A partner's settings: couriers and cash-on-delivery cost. */
@RunWith(RobolectricTestRunner.class)
public class PartnerSettingTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // Signing in happens in setUp, so both tests act as the same seller.
        Backend.signIn("sari");
    }

    /** The seller's shipping settings. */
    private Activity openSettings() {
        // Each test calls this twice, once to edit and once after saving. The second call shows
        // whether the saved value comes back.
        return Backend.openFragment(server, 42);
    }

    @Test
    public void changeTheCodCost() throws Exception {
        Activity activity = openSettings();
        RecyclerView couriers = activity.findViewById(R.id.partner_expeditions);
        // The courier list must hold one row for each row of the store's "couriers" table.
        assertEquals(server.store.table("couriers").length(), couriers.getAdapter().getItemCount());
        EditText cod = activity.findViewById(R.id.partner_expedition_cod_cost);
        // The cost is expected to read "0" before the edit, so the later "5000" can only come from
        // the save.
        assertEquals("0", cod.getText().toString());

        cod.setText("5000");
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject shop = server.store.find("shops", "partner_view_uid", "user-sari");
        // The text "5000" from the field must be stored as the number 5000, since getInt is
        // compared with an int.
        assertEquals(5000, shop.getInt("partner_expedition_cod_cost"));
        assertTrue(activity.isFinishing());
        // the next visit shows what was kept
        assertEquals("5000", ((EditText) openSettings().findViewById(R.id.partner_expedition_cod_cost)).getText().toString());
    }

    @Test
    public void chooseTheCouriersThatCheckoutOffers() throws Exception {
        Activity activity = openSettings();
        RecyclerView couriers = activity.findViewById(R.id.partner_expeditions);
        CheckBox pos = AdminEditors.laidOut(couriers).getChildAt(1).findViewById(R.id.expedition_check);
        assertEquals("POS", pos.getText().toString());
        // The click must clear a box that starts checked, because POS is absent from the list
        // saved afterwards.
        pos.performClick();
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONArray kept = server.store.find("shops", "partner_view_uid", "user-sari").getJSONArray("couriers");
        // The JSON text is compared exactly, so the order matters too. The kept couriers are JNE,
        // Ambil Sendiri and Ojek Kios, in that order, with POS taken out.
        assertEquals("[\"JNE\",\"Ambil Sendiri\",\"Ojek Kios\"]", kept.toString());
        // the next visit shows POS left out
        RecyclerView again = openSettings().findViewById(R.id.partner_expeditions);
        // The second visit reads the same row index and expects POS to be unchecked there.
        assertFalse(((CheckBox) AdminEditors.laidOut(again).getChildAt(1).findViewById(R.id.expedition_check)).isChecked());
    }
}
