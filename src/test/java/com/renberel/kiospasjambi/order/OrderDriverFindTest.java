package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.widget.dialog.OrderDriverFindFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.StubServer;

/**
 * Issue 8, job 4 (buyer side): after a driver order is placed, the driver search dialog has the
 * stub look for a driver and closes once one has taken the order; a place with no driver near is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDriverFindTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("rudi");
        // dodi takes orders now and accepts them on his own, as his driver screen sets it
        server.store.find("drivers", "user_id", 3).put("driver_order", 1).put("driver_auto_accept", 1);
    }

    /** The search dialog as the checkout screens show it for a new driver order. */
    private CustomFragmentActivity search(String uniqueId) {
        CustomFragmentActivity activity = Robolectric.buildActivity(CustomFragmentActivity.class).setup().get();
        OrderDriverFindFragment dialog = new OrderDriverFindFragment();
        dialog.init(uniqueId, 0, 0);
        dialog.show(activity.getSupportFragmentManager(), ConstantsTag.TAG_DRIVER_FIND);
        Backend.settle(server);
        return activity;
    }

    @Test
    public void theNearestDriverTakesTheOrderAndTheSearchCloses() throws Exception {
        CustomFragmentActivity activity = search("ORD-DRV-902");
        JSONObject order = server.store.find("orders", "unique_id", "ORD-DRV-902");
        assertEquals("user-dodi", order.getString("driver_view_uid"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));

        // the check after 3 s (before the dialog's own 5 s close) finds the driver and closes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Backend.settle(server);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));
    }

    @Test
    public void noDriverNearIsRefused() throws Exception {
        search("ORD-DRV-903");
        assertEquals("No driver near this order", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.find("orders", "unique_id", "ORD-DRV-903").isNull("driver_view_uid"));
    }
}
