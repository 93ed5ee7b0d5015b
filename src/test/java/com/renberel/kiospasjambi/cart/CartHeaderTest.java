/*
 * Checks the seller-grouped cart screen against the stub backend. Carts load as one list row per
 * seller, and plus and delete on a line change the shown total. A confirmed delete removes the
 * cart from the stub, and checkout writes the changed quantity before opening that seller's cart.
 * A second test holds the Volley queue so the carts arrive while the screen is stopped, then
 * checks that they show on return and that a local quantity change survives leaving and coming
 * back.
 */
package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.cart.CartHeaderActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import stubs.backend.StubServer;

/** The carts grouped by seller, a quantity changed, a line deleted, the totals follow. */
@RunWith(RobolectricTestRunner.class)
public class CartHeaderTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void cartsAreGroupedBySellerAndTotalsFollowTheChanges() throws Exception {
        CartHeaderActivity activity = Robolectric.buildActivity(CartHeaderActivity.class).setup().get();
        Backend.settle(server);

        // Each adapter row is one seller with its own nested RecyclerView of cart lines.
        ListView list = activity.findViewById(R.id.list_cart);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Toko Sari", Views.text(list.getAdapter().getView(0, null, list).findViewById(R.id.supplier_name)));
        assertEquals("Wati Craft", Views.text(list.getAdapter().getView(1, null, list).findViewById(R.id.supplier_name)));
        // the first seller is chosen: 2 x 15,000 + 1 x 85,000
        assertEquals("Rp " + Views.money(115000), Views.text(activity.findViewById(R.id.total)));

        // one more Keripik Tempe
        RecyclerView lines = list.getChildAt(0).findViewById(R.id.list_item);
        // Plus raises Keripik Tempe from 2 to 3, giving 3 x 15,000 + 85,000 = 130,000; the total
        // changes with no settle, so it is recomputed locally.
        Views.row(lines, 0).findViewById(R.id.plus).performClick();
        assertEquals("Rp " + Views.money(130000), Views.text(activity.findViewById(R.id.total)));

        // delete the Madu Hutan line
        Views.row(lines, 1).findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first; the positive button confirms it, and the settle lets
        // the removal reach the stub.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertNull(server.store.find("carts", "unique_id", "cart-budi-2"));
        // With Madu Hutan gone, 3 x 15,000 = 45,000 remains.
        assertEquals("Rp " + Views.money(45000), Views.text(activity.findViewById(R.id.total)));

        // checkout stores the quantity and opens the seller's cart
        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);
        assertEquals(3, server.store.find("carts", "unique_id", "cart-budi-1").getInt("qty"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("shop-sari", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID));
    }

    @Test
    public void cartsLeftBeforeTheyArriveShowOnReturnAndAChangedQuantityStays() throws Exception {
        // Stopping the shared Volley queue holds the cart request unsent until start is called.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the carts are slow to come
        ActivityController<CartHeaderActivity> controller = Robolectric.buildActivity(CartHeaderActivity.class).setup();
        // The screen is paused and stopped while its request is still held, so the answer arrives
        // to a stopped activity.
        controller.pause().stop(); // the user leaves the screen before they arrive
        queue.start();
        Backend.settle(server);
        // Resuming after the settle must show the carts that arrived while the screen was stopped,
        // and any reload on resume is settled too.
        controller.start().resume();
        Backend.settle(server);
        CartHeaderActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list_cart);
        assertNotNull(list);
        assertEquals(2, list.getAdapter().getCount());

        // one more Keripik Tempe, then a short leave: the screen keeps it
        Views.row(list.getChildAt(0).findViewById(R.id.list_item), 0).findViewById(R.id.plus).performClick();
        controller.pause().stop();
        controller.start().resume();
        Backend.settle(server);
        // The total still counts three Keripik Tempe after the return, so the reload on resume
        // must not reset the changed quantity.
        assertEquals("Rp " + Views.money(130000), Views.text(activity.findViewById(R.id.total)));
    }
}
