/*
 * Covers the seller's side of ord-7002 and ord-7003, with sari signed in on a fresh stub server.
 * The first test sends a paid order: it checks that an empty waybill is refused on the screen
 * without changing the stored status, then submits one and checks the stored order and the buyer's
 * view. The other tests open the seller's payment detail to check the summed amounts and their
 * layout, and open tracking for a sent order.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.textfield.TextInputLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.cart.Views;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.StubServer;

/**
 * The seller sends a paid order with its waybill; the buyer sees it sent. The
 * seller's payment detail and tracking of a sent order.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderSellTest {
    /**
     * Replaced in every setUp; the stored orders are read from it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    @Test
    public void sellerSubmitsTheWaybillAndTheBuyerSeesTheOrderSent() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7002");
        // Before sending, the seller's title is the customer-confirm text that matches stored
        // status 2.
        assertEquals(activity.getString(R.string.order_sell_status_title_customer_confirm),
                Views.text(activity.findViewById(R.id.order_detail_status_title)));

        activity.findViewById(R.id.order_sell_detail_button_waybill).performClick();
        Backend.settle(server);

        // an empty waybill is refused on the screen
        activity.findViewById(R.id.button_submit_waybill).performClick();
        Backend.settle(server);
        TextInputLayout layout = activity.findViewById(R.id.submit_waybill_note_layout);
        // The refusal shows as an error on the input layout.
        assertNotNull(layout.getError());
        // The stored status stays 2, so the empty waybill never reached the server.
        assertEquals(2, server.store.find("orders", "unique_id", "ord-7002").getInt("order_status"));

        ((EditText) activity.findViewById(R.id.submit_waybill_note)).setText("JNE1122334455");
        activity.findViewById(R.id.button_submit_waybill).performClick();
        Backend.settle(server);

        JSONObject order = server.store.find("orders", "unique_id", "ord-7002");
        // With a waybill, the status becomes 3 and the waybill text is stored as typed.
        assertEquals(3, order.getInt("order_status"));
        assertEquals("JNE1122334455", order.getString("waybill"));
        assertTrue(activity.isFinishing());

        // budi is signed in to open the buyer's view, where the sent title and a visible track
        // button are expected.
        Backend.signIn("budi");
        OrderDetailActivity buyer = Orders.buyer(server, "ord-7002");
        assertEquals(buyer.getString(R.string.order_status_title_supplier_send),
                Views.text(buyer.findViewById(R.id.order_detail_status_title)));
        assertEquals(android.view.View.VISIBLE, buyer.findViewById(R.id.order_detail_button_track).getVisibility());
    }

    @Test
    public void sellerSeesThePaymentDetail() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7002");
        activity.findViewById(R.id.order_detail_button_payment_detail).performClick();
        Backend.settle(server);

        // 85,000 + 2 x 15,000 of items, 22,000 shipping, 1,000 fee
        assertEquals(Views.money(115000), Views.text(activity.findViewById(R.id.total_item)));
        assertEquals(Views.money(22000), Views.text(activity.findViewById(R.id.freight_charge)));
        assertEquals(Views.money(138000), Views.text(activity.findViewById(R.id.total_price)));
        // each amount on its label's line, after its currency
        assertTrue(Views.onLabelsLine(activity.findViewById(R.id.total_item_currency), activity.findViewById(R.id.total_item)));
        assertTrue(Views.onLabelsLine(activity.findViewById(R.id.total_price_currency), activity.findViewById(R.id.total_price)));
    }

    @Test
    public void sellerTracksASentOrder() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7003");
        activity.findViewById(R.id.order_detail_button_track).performClick();
        Backend.settle(server);

        // ord-7003 is already sent, so tracking shows its stored waybill and a list of two
        // tracking entries.
        assertEquals("JNE0123456789", Views.text(activity.findViewById(R.id.waybill_text)));
        assertEquals(2, ((ListView) activity.findViewById(R.id.track_list)).getAdapter().getCount());
    }
}
