package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellSubmittedComplainActivity;
import com.renberel.kiospasjambi.cart.Views;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Issue 8, job 4: the seller files a complaint about a sent order and sees it submitted. */
@RunWith(RobolectricTestRunner.class)
public class OrderSellComplainTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    @Test
    public void sellerComplaintIsStoredAndShownSubmitted() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7003");

        activity.findViewById(R.id.order_detail_button_complain).performClick();
        Backend.settle(server);
        activity.findViewById(R.id.button_give_complain).performClick();
        assertEquals(activity.getString(R.string.order_sell_give_complain_no_complain), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.give_complain_note)).setText("Pembeli tidak bisa dihubungi");
        activity.findViewById(R.id.button_give_complain).performClick();
        Backend.settle(server);

        JSONObject complaint = server.store.find("complaints", "note", "Pembeli tidak bisa dihubungi");
        assertNotNull(complaint);
        assertEquals("seller", complaint.getString("from"));
        assertEquals("ord-7003", complaint.getString("order_unique_id"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellSubmittedComplainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(OrderSellSubmittedComplainActivity.class, next).setup();
    }
}
