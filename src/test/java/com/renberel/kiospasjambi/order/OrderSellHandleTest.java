/*
 * Exercises the seller's handling of orders: accepting and rejecting ord-7001, and requesting a
 * courier pickup for ord-7002, with sari signed in on a fresh stub server. After each action the
 * test checks the stored order and then calls buyerStatus, which opens the same order as budi to
 * read the status title the buyer sees. buyerStatus switches the signed-in user and switches back,
 * so any seller action after it still runs as sari. The pickup test reaches the place search's
 * private listener by reflection to feed it a chosen place.
 */
package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.backend.StubServer;

/**
 * The seller accepts a new order, rejects another with a reason, and has a paid
 * one picked up by the courier; the buyer's order shows each new state.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderSellHandleTest {
    /**
     * Replaced in every setUp; orders and users are read from its store.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("sari");
    }

    /**
     * Signs in as budi only long enough to build the buyer's screen, then signs sari back in; the
     * title is read from the already built screen after the switch.
     */
    private String buyerStatus(String uniqueId) {
        Backend.signIn("budi");
        OrderDetailActivity buyer = Orders.buyer(server, uniqueId);
        Backend.signIn("sari");
        return Views.text(buyer.findViewById(R.id.order_detail_status_title));
    }

    @Test
    public void sellerAcceptsAPaidOrder() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7001");
        // The detail's done button opens the accept step, and the step's own done button sends it.
        activity.findViewById(R.id.order_sell_detail_button_done).performClick();
        Backend.settle(server);
        activity.findViewById(R.id.button_done).performClick();
        Backend.settle(server);

        // A successful accept closes the seller's screen.
        assertTrue(activity.isFinishing());
        // paid already: it waits to be sent
        assertEquals(2, server.store.find("orders", "unique_id", "ord-7001").getInt("order_status"));
        assertEquals(activity.getString(R.string.order_status_title_customer_confirm), buyerStatus("ord-7001"));
    }

    @Test
    public void sellerRejectsWithAReasonAndTheBuyerIsRefunded() throws Exception {
        // Read before rejecting, so the refund is checked as a difference rather than a fixed
        // balance.
        long balance = server.store.find("users", "username", "budi").getLong("balance");
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7001");
        activity.findViewById(R.id.order_sell_detail_button_reject).performClick();
        Backend.settle(server);

        // no reason: refused on the screen
        activity.findViewById(R.id.button_reject).performClick();
        // The missing reason shows as an error on the input layout, and no question dialog is
        // asked for.
        assertNotNull(((TextInputLayout) activity.findViewById(R.id.reject_note_layout)).getError());

        ((EditText) activity.findViewById(R.id.reject_note)).setText("Stok habis");
        activity.findViewById(R.id.button_reject).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        JSONObject order = server.store.find("orders", "unique_id", "ord-7001");
        assertEquals(-1, order.getInt("order_status"));
        assertEquals("Stok habis", order.getString("reject_note"));
        // The refund is 57000, so budi's balance must rise by exactly that amount.
        assertEquals(balance + 57000, server.store.find("users", "username", "budi").getLong("balance"));
        assertEquals(activity.getString(R.string.order_status_title_supplier_rejected), buyerStatus("ord-7001"));
    }

    @Test
    public void sellerWhoBacksOutOfTheRejectQuestionCanRejectStill() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7001");
        activity.findViewById(R.id.order_sell_detail_button_reject).performClick();
        Backend.settle(server);
        ((EditText) activity.findViewById(R.id.reject_note)).setText("Stok habis");
        activity.findViewById(R.id.button_reject).performClick();
        // the back key closes the question
        ShadowDialog.getLatestDialog().onBackPressed();
        Backend.settle(server);
        // Backing out must leave the reject button usable, so the second attempt below can still
        // go through.
        assertTrue(activity.findViewById(R.id.button_reject).isEnabled());

        activity.findViewById(R.id.button_reject).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        assertEquals(-1, server.store.find("orders", "unique_id", "ord-7001").getInt("order_status"));
    }

    @Test
    public void sellerRequestsAPickup() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7002");
        activity.findViewById(R.id.order_sell_detail_button_pickup).performClick();
        Backend.settle(server);

        ((EditText) activity.findViewById(R.id.submit_waybill_note)).setText("JNE5566778899");
        ((EditText) activity.findViewById(R.id.pickup_date)).setText("2026-12-20 10:00");
        // the place search (a stand-in that never finds one) picks the shop's address
        AutocompleteSupportFragment search = null;
        // The place search is a child fragment of one of the screen's fragments, so every
        // fragment's child manager is searched; the last match is kept.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Object found = f.getChildFragmentManager().findFragmentById(R.id.pickup_address);
            if (found != null) {
                search = (AutocompleteSupportFragment) found;
            }
        }
        // The listener sits in a private field of the library fragment, so it is read by
        // reflection and called directly with a chosen place.
        Field listener = AutocompleteSupportFragment.class.getDeclaredField("placeSelectionListener");
        listener.setAccessible(true);
        ((PlaceSelectionListener) listener.get(search)).onPlaceSelected(new Place() {
            @Override
            public String getName() {
                return "Toko Sari, Telanaipura";
            }

            @Override
            public LatLng getLatLng() {
                return new LatLng(-1.605, 103.608);
            }
        });
        activity.findViewById(R.id.button_submit_waybill).performClick();
        Backend.settle(server);

        // After the pickup request the screen closes and the order moves to status 3 with the
        // waybill, date and address stored.
        assertTrue(activity.isFinishing());
        JSONObject order = server.store.find("orders", "unique_id", "ord-7002");
        assertEquals(3, order.getInt("order_status"));
        assertEquals("JNE5566778899", order.getString("waybill"));
        assertEquals("2026-12-20 10:00", order.getJSONObject("pickup").getString("date"));
        assertEquals("Toko Sari, Telanaipura", order.getJSONObject("pickup").getString("address"));
        // The buyer then sees the sent status title.
        assertEquals(activity.getString(R.string.order_status_title_supplier_send), buyerStatus("ord-7002"));
    }
}
