package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.browse.ItemViewTest;
import com.renberel.kiospasjambi.cart.Screens;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.driver.DriverDevice;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;
import com.renberel.kiospasjambi.widget.dialog.OrderDriverFindFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.StubServer;

/**
 * The buyer's side: after a driver order is placed, the driver search dialog has the
 * stub look for a driver and closes once one has taken the order; a place with no driver near is
 * refused. Ordering the app's courier (Ojek Kios) from its screen, and a cart delivered by
 * it, make driver orders whose search starts at once. The courier order's detail shows its
 * route and price, and its driver may change the price and cancel. A cart delivered by it
 * needs no saved address; its order keeps the cart's shipping, fee and total and goes to the route's
 * destination, and its driver's sheet shows its total.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderDriverFindTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // dodi takes orders now and accepts them on his own, from his driver screen
        DriverDevice.dodiTakesOrders(server, true);
        Backend.signIn("rudi");
    }

    /** The search dialog as the checkout screens show it for a new driver order. */
    public static CustomFragmentActivity search(StubServer server, String uniqueId) {
        CustomFragmentActivity activity = Robolectric.buildActivity(CustomFragmentActivity.class).setup().get();
        OrderDriverFindFragment dialog = new OrderDriverFindFragment();
        dialog.init(uniqueId, 0, 0);
        dialog.show(activity.getSupportFragmentManager(), ConstantsTag.TAG_DRIVER_FIND);
        Backend.settle(server);
        return activity;
    }

    @Test
    public void theNearestDriverTakesTheOrderAndTheSearchCloses() throws Exception {
        CustomFragmentActivity activity = search(server, "ORD-DRV-902");
        JSONObject order = server.store.find("orders", "unique_id", "ORD-DRV-902");
        assertEquals("user-dodi", order.getString("driver_view_uid"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));

        // the check after 3 s (before the dialog's own 5 s close) finds the driver and closes it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Backend.settle(server);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));
    }

    @Test
    public void theSearchCountsDownAndStopsAskingOnceItCloses() throws Exception {
        // dodi is told of the order but takes it from his screen: nobody has it yet
        server.store.find("drivers", "user_id", server.store.find("users", "username", "dodi").getInt("id")).put("driver_auto_accept", 0);
        int[] checks = {0};
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && ConstantsUrl.URL_ACCOUNT_CHECK_ORDER.equals(request.getUrl())) {
                checks[0]++;
            }
        });
        CustomFragmentActivity activity = search(server, "ORD-DRV-902");
        Dialog dialog = ((OrderDriverFindFragment) activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND)).getDialog();
        assertEquals(activity.getString(R.string.button_finish_text) + " (5)", Views.text(dialog.findViewById(R.id.button_finish)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the first check: nobody yet
        Backend.settle(server);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the dialog closes by itself
        Backend.settle(server);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));
        int asked = checks[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Backend.settle(server);
        assertEquals(asked, checks[0]);
    }

    /** On the courier's screen (from the device's place): picks the destination on the map and buys. */
    private void routeAndBuy(ItemViewActivity courier, double lat, double lng) {
        courier.findViewById(R.id.courrier_destination).performClick();
        Fragment screen = courier.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
        courier.findViewById(R.id.locationMarkertext).performClick();
        Backend.settle(server);
        courier.findViewById(R.id.button_buy).performClick();
        Backend.settle(server);
    }

    /** The new driver order of the category (the last one). */
    private JSONObject newDriverOrder(int category) throws Exception {
        JSONArray orders = server.store.filter("orders", o -> o.optInt("category") == category && o.optInt("driver_flag") == 1
                && o.optInt("order_status") == 0);
        return orders.getJSONObject(orders.length() - 1);
    }

    @Test
    public void orderingTheCourierStartsTheDriverSearch() throws Exception {
        DriverDevice.placeAt(-1.6050, 103.6080);
        ItemViewActivity courier = ItemViewTest.open(server, "courier-ojek");
        courier.findViewById(R.id.cart_payment_type_button).performClick();
        Backend.settle(server);
        ListView payments = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        payments.performItemClick(null, 0, 0);
        routeAndBuy(courier, -1.6200, 103.6000);

        JSONObject order = newDriverOrder(2);
        assertEquals("-1.605", order.getString("lat"));
        assertEquals("-1.62", order.getString("destination_lat"));
        assertEquals(0, order.getInt("courrier_type"));
        assertEquals("Rp " + Views.money(order.getLong("total_price")), Views.text(courier.findViewById(R.id.total_price)));
        // the search started by itself: dodi, near and accepting on his own, has the order
        assertNotNull(courier.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));
        assertEquals("user-dodi", order.getString("driver_view_uid"));
        Intent detail = shadowOf(courier).getNextStartedActivity();
        assertEquals(order.getString("unique_id"), detail.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));

        // the buyer's detail: the route on the map (pick-up, destination) and the trip as the subtotal
        OrderDetailActivity buyer = Orders.buyer(server, order.getString("unique_id"));
        GoogleMap[] route = new GoogleMap[1];
        ((MapView) buyer.findViewById(R.id.map_view)).getMapAsync(m -> route[0] = m);
        assertEquals(order.getString("origin_address"), route[0].getMarkers().get(0).getTitle());
        assertEquals(order.getString("destination_address"), route[0].getMarkers().get(1).getTitle());
        assertEquals("Rp " + Views.money(order.getLong("total_price")),
                Views.text(Views.row(buyer.findViewById(R.id.order_detail_prices), 0).findViewById(R.id.order_sell_price)));
        // dodi's detail lets him change the price and cancel, as the operator's driver settings allow
        Backend.signIn("dodi");
        OrderDetailActivity driver = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(detail).putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1)).setup().get();
        Backend.settle(server);
        assertEquals(View.VISIBLE, driver.findViewById(R.id.order_detail_button_adjust).getVisibility());
        assertEquals(View.VISIBLE, driver.findViewById(R.id.order_detail_button_driver_cancel).getVisibility());
    }

    /** The signed-in buyer puts the items in Toko Sari's cart and opens it. */
    private CartActivity sariCart(String... items) {
        for (String item : items) {
            ItemViewTest.open(server, item).findViewById(R.id.button_cart).performClick();
            Backend.settle(server);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "shop-sari")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, "user-sari");
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
        Backend.settle(server);
        return cart;
    }

    /** The cart's courier list (open by itself): the app's own courier opens its route screen for the cart's result. */
    private ItemViewActivity ojekKios(CartActivity cart) {
        ListView couriers = cart.findViewById(R.id.list);
        assertEquals("Ojek Kios", couriers.getAdapter().getItem(3));
        couriers.performItemClick(null, 3, 3);
        ItemViewActivity courier = Robolectric.buildActivity(ItemViewActivity.class,
                shadowOf(cart).getNextStartedActivityForResult().intent).setup().get();
        Backend.settle(server);
        return courier;
    }

    @Test
    public void aCartDeliveredByTheAppsCourierStartsTheDriverSearch() throws Exception {
        DriverDevice.placeAt(-1.6050, 103.6080);
        // rudi, with no saved address, puts a seller's item in his cart
        CartActivity cart = sariCart("prod-sari-keripik");
        ItemViewActivity courier = ojekKios(cart);
        routeAndBuy(courier, -1.6200, 103.6000);
        shadowOf(cart).receiveResult(courier.getIntent(), Activity.RESULT_OK, shadowOf(courier).getResultIntent());
        Backend.settle(server);
        // the one-line destination leaves the address's edit button whole above the courier field
        assertTrue(cart.findViewById(R.id.update_address).getBottom() <= cart.findViewById(R.id.input_expedition_layout).getTop());
        Screens.payFromBalance(server, cart);
        assertEquals(Views.money(2000), Views.text(cart.findViewById(R.id.order_fee_value)));
        cart.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        JSONObject order = newDriverOrder(3);
        assertEquals("user-rudi", order.getString("customer_view_uid"));
        assertEquals("-1.605", order.getString("lat"));
        assertEquals(Views.text(cart.findViewById(R.id.total)), Views.money(order.getLong("total_price")));
        assertNotNull(cart.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));
        assertEquals("user-dodi", order.getString("driver_view_uid"));
        // his order: the cart's shipping, fee and total, sent to the route's destination that the cart showed
        OrderDetailActivity buyer = Orders.buyer(server, order.getString("unique_id"));
        RecyclerView prices = buyer.findViewById(R.id.order_detail_prices);
        int[][] rows = {{1, R.id.freight_charge}, {2, R.id.order_fee_value}, {4, R.id.total}};
        for (int[] row : rows) {
            assertEquals("Rp " + Views.text(cart.findViewById(row[1])),
                    Views.text(Views.row(prices, row[0]).findViewById(R.id.order_sell_price)));
        }
        assertEquals("Rudi\n081100000005\n" + Views.text(cart.findViewById(R.id.address_details)),
                Views.text(buyer.findViewById(R.id.order_detail_address)));
        // dodi's sheet of active orders shows its total
        Backend.signIn("dodi");
        assertTrue(DriverDevice.activeTotals(server).contains("Total: Rp " + Views.money(order.getLong("total_price"))));
    }

    @Test
    public void aCartForTheAppsCourierWithoutItsRouteIsRefusedAndChangesNothing() throws Exception {
        Backend.signIn("budi");
        CartActivity cart = sariCart("item-kopi-jambi", "item-dodol-kentang");
        // the route screen is left with Back, and so is the courier list
        ItemViewActivity courier = ojekKios(cart);
        courier.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(cart).receiveResult(courier.getIntent(), shadowOf(courier).getResultCode(), shadowOf(courier).getResultIntent());
        cart.getOnBackPressedDispatcher().onBackPressed();
        Backend.settle(server);
        Screens.payFromBalance(server, cart);
        ((EditText) cart.findViewById(R.id.discount)).setText("SARI10");
        cart.findViewById(R.id.cart_discount_type_button).performClick();
        Backend.settle(server);
        cart.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        assertEquals("Choose the destination", ShadowToast.getTextOfLatestToast());
        assertEquals(20, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("quantity"));
        assertEquals(30, server.store.find("items", "view_uid", "item-dodol-kentang").getInt("quantity"));
        assertEquals(5, server.store.find("vouchers", "code", "SARI10").getInt("quantity"));
        assertEquals(500000, server.store.find("users", "username", "budi").getLong("balance"));
    }

    @Test
    public void noDriverNearIsRefused() throws Exception {
        search(server, "ORD-DRV-903");
        assertEquals("No driver near this order", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.find("orders", "unique_id", "ORD-DRV-903").isNull("driver_view_uid"));
    }

    @Test
    public void leavingWhileTheCourierOrderIsSentKeepsTheOrder() throws Exception {
        DriverDevice.placeAt(-1.6050, 103.6080);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemViewActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "courier-ojek");
        ActivityController<ItemViewActivity> controller = Robolectric.buildActivity(ItemViewActivity.class, intent).setup();
        Backend.settle(server);
        ItemViewActivity courier = controller.get();
        courier.findViewById(R.id.cart_payment_type_button).performClick();
        Backend.settle(server);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        courier.findViewById(R.id.courrier_destination).performClick();
        Fragment screen = courier.getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-1.6200, 103.6000), 15));
        courier.findViewById(R.id.locationMarkertext).performClick();
        Backend.settle(server);

        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // the order is slow to go
        courier.findViewById(R.id.button_buy).performClick();
        controller.pause().stop().start().resume(); // the user leaves a moment meanwhile
        queue.start();
        Backend.settle(server);
        assertEquals("-1.62", newDriverOrder(2).getString("destination_lat"));
    }
}
