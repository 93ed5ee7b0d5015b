package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.admin.product.MyListUpdateActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/**
 * Issue 13, job 4: from an admin's product (MyListUpdateActivity, its menu): hide it, pull it up
 * to the top of its menu, duplicate it (URL_MY_LIST_VISIBLE, _JUGGLE, _DUPLICATE).
 */
@RunWith(RobolectricTestRunner.class)
public class AdminListActionsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("ani");
    }

    private void menu(MyListUpdateActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
    }

    @Test
    public void hidePullUpAndDuplicate() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyListUpdateActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_VIEW_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_COMPONENT_ID, "comp-produk")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID, "item-teh-kayu-aro");
        MyListUpdateActivity activity = Robolectric.buildActivity(MyListUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        JSONObject teh = server.store.find("items", "view_uid", "item-teh-kayu-aro");

        menu(activity, R.id.hidden);
        yes();
        assertEquals(-1, teh.getInt("visibility"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_warning_hidden_product).getVisibility());

        menu(activity, R.id.pull_up);
        Backend.settle(server);
        assertTrue(teh.getInt("seq") < server.store.find("items", "view_uid", "item-kopi-jambi").getInt("seq"));

        menu(activity, R.id.duplicate_product);
        yes();
        JSONObject copy = server.store.find("items", "view_uid", "item-teh-kayu-aro-copy");
        assertNotNull(copy);
        assertEquals("Teh Kayu Aro", copy.getString("title"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("item-teh-kayu-aro-copy", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ID));
    }
}
