package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.discount.DiscountCreateActivity;
import com.renberel.kiospasjambi.act.discount.DiscountUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Seller's discounts (issue 11, job 3): list, create, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class DiscountTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    /** The seller's discount list. */
    private Activity openList() {
        return Backend.openFragment(server, 36);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the create form with this code (none if null), 5,000 off from 30,000 on, 50 times, and saves it. */
    private void save(Activity form, String code) {
        if (code != null) {
            type(form, R.id.code, code);
        }
        type(form, R.id.value, "5000");
        type(form, R.id.min_price, "30000");
        type(form, R.id.quantity, "50");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
    }

    @Test
    public void createDiscountFromTheList() {
        Activity list = openList();
        assertEquals(1, ((ListView) list.findViewById(R.id.discount_list)).getAdapter().getCount());
        list.findViewById(R.id.add_discount_fab).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(DiscountCreateActivity.class.getName(), next.getComponent().getClassName());

        Activity form = Robolectric.buildActivity(DiscountCreateActivity.class, next).setup().get();
        save(form, "SARI5");

        JSONObject row = server.store.find("discounts", "code", "SARI5");
        assertNotNull(row);
        assertEquals("user-sari", row.optString("partner_view_uid"));
        assertEquals(5000, row.optInt("value"));
        assertEquals(0, row.optInt("max_price"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void emptyCodeIsRefused() {
        Activity form = Robolectric.buildActivity(DiscountCreateActivity.class).setup().get();
        save(form, null);

        assertNotNull(((TextInputLayout) form.findViewById(R.id.code_layout)).getError());
        assertEquals(1, server.store.table("discounts").length());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void aCodeInUseIsRefused() {
        Activity form = Robolectric.buildActivity(DiscountCreateActivity.class).setup().get();
        save(form, "HEMAT10");

        assertEquals("The code HEMAT10 is already used", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.store.table("discounts").length());
        assertTrue(!form.isFinishing());
    }

    @Test
    public void editThenDeleteDiscount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscountUpdateActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_DISCOUNT_ID, "disc-hemat10");
        Activity form = Robolectric.buildActivity(DiscountUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        assertEquals("HEMAT10", ((EditText) form.findViewById(R.id.code)).getText().toString());
        type(form, R.id.value, "15");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);
        assertEquals(15, server.store.find("discounts", "unique_id", "disc-hemat10").optInt("value"));
        assertTrue(form.isFinishing());

        Activity list = openList();
        ListView discounts = list.findViewById(R.id.discount_list);
        discounts.getAdapter().getView(0, null, discounts).findViewById(R.id.delete_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertNull(server.store.find("discounts", "unique_id", "disc-hemat10"));
        assertEquals(0, discounts.getAdapter().getCount());
    }
}
