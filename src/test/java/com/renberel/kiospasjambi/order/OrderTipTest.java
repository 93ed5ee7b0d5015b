/*
 * Checks that the buyer rudi can tip the driver while reviewing the delivered order ORD-DRV-900.
 * The test picks the fifth rating, opens the custom tip dialog from the last row of the tip list,
 * checks that an empty amount is refused, and submits 7500 with a note. It then waits until the
 * order is marked reviewed and checks the stored tip and note, and that 7500 left rudi's balance
 * and reached the driver's.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.cart.Views;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** The buyer of a delivered driver order tips the driver with the review. */
@RunWith(RobolectricTestRunner.class)
public class OrderTipTest {
    /**
     * Replaced in every setUp; orders and users are read from its store.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("rudi");
    }

    @Test
    public void buyerTipsTheDriverFromTheBalance() throws Exception {
        // Read with optLong, so a driver stored without a balance counts as 0 before the tip.
        long driverBalance = server.store.find("users", "view_uid", "user-dodi").optLong("balance");
        OrderDetailActivity activity = Orders.buyer(server, "ORD-DRV-900");
        activity.findViewById(R.id.order_detail_button_review).performClick();
        Backend.settle(server);
        ((LinearLayout) activity.findViewById(R.id.rating_layout)).getChildAt(4).performClick();

        // the last choice asks for an amount; an empty one is refused
        RecyclerView tips = activity.findViewById(R.id.list_tip);
        // The custom-amount choice is the list's last item, at index itemCount - 1.
        int custom = tips.getAdapter().getItemCount() - 1;
        // (the generated chip row fills the list's height, so the row is bound here rather than laid out)
        RecyclerView.ViewHolder row = tips.getAdapter().createViewHolder(tips, 0);
        // Binding position custom onto a fresh view type 0 holder gives a clickable row without
        // laying the list out.
        tips.getAdapter().bindViewHolder(row, custom);
        row.itemView.performClick();
        Backend.settle(server);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_give_tip");
        dialog.getDialog().findViewById(R.id.button_submit).performClick();
        // Submitting with no amount must show the warning toast and keep the dialog.
        assertEquals(activity.getString(R.string.dialog_give_tip_amount_warning), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.getDialog().findViewById(R.id.amount)).setText("7500");
        dialog.getDialog().findViewById(R.id.button_submit).performClick();
        Backend.settle(server);

        ((EditText) activity.findViewById(R.id.driver_note)).setText("Cepat sekali");
        activity.findViewById(R.id.button_give_review).performClick();
        // The review is sent without a settle, so the test polls until the stored order's reviewed
        // flag is 1.
        assertTrue(Backend.waitFor(() -> server.store.find("orders", "unique_id", "ORD-DRV-900").optInt("reviewed") == 1));

        JSONObject order = server.store.find("orders", "unique_id", "ORD-DRV-900");
        assertEquals(7500, order.getLong("tip"));
        assertEquals("Cepat sekali", order.getString("tip_note"));
        // 50000 - 7500 = 42500: rudi's starting balance less the tip, charged once.
        assertEquals(50000 - 7500, server.store.find("users", "username", "rudi").getLong("balance"));
        assertEquals(driverBalance + 7500, server.store.find("users", "view_uid", "user-dodi").getLong("balance"));
    }
}
