/*
 * Exercises checkout of a seller's cart and the order screens that follow, against the stub
 * backend. Tests build CartActivity or CheckoutActivity with the extras they need and pick rows
 * from the screen's list by position. They call Backend.settle after each action that sends a
 * request, so the stub's stored orders, carts and balance can be asserted. One test then signs in
 * as the seller and hands the stub's last push for her to the messaging service to see which
 * screen it opens.
 */
package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartActivity;
import com.renberel.kiospasjambi.act.cart.CheckoutActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.browse.ItemViewTest;
import com.renberel.kiospasjambi.helper.FirebaseMessagingService;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.message.PushNotificationTest;
import com.renberel.kiospasjambi.order.Orders;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * Check out a seller's cart with a courier service, a payment type, a voucher
 * (an unknown one refused) and a note; the order is created and its detail opens.
 * Buy on a seller's item opens that seller's cart, which checks out.
 * The new order's payment detail shows each amount beside its label.
 * The payment summary of an order to be paid by transfer shows again when the screen turns.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /**
     * Builds the seller's cart with the origin location and partner extras, then settles its first
     * requests so the screen is filled before the test acts.
     */
    private CartActivity openCart() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "shop-sari");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_PROVINCE, 8);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_CITY, 156);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_DISTRICT, 2101);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_ORIGIN_NAME_DISTRICT, "Telanaipura");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_PARTNER_ID, "user-sari");
        CartActivity activity = Robolectric.buildActivity(CartActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    /**
     * Fires the list's item click with a null view and the position as id, which is enough for the
     * click listener; the settle lets the resulting request answer.
     */
    private void pickFromList(CartActivity activity, int position) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        Backend.settle(server);
    }

    @Test
    public void checkoutCreatesTheOrderAndOpensItsDetail() throws Exception {
        CartActivity activity = openCart();

        // the courier list opens by itself: JNE, then its REG service
        pickFromList(activity, 0);
        activity.findViewById(R.id.cart_expedition_type_button).performClick();
        Backend.settle(server);
        pickFromList(activity, 0);
        // 2 x 15,000 + 85,000 + REG 1 kg between districts 11,000 + fee 1,000
        assertEquals(Views.money(127000), Views.text(activity.findViewById(R.id.total)));

        // pay from the balance
        Screens.payFromBalance(server, activity);
        assertEquals("Saldo", Views.text(activity.findViewById(R.id.payment)));

        // an unknown voucher is refused, a valid one takes 10 % off the items
        ((EditText) activity.findViewById(R.id.discount)).setText("NOPE");
        activity.findViewById(R.id.cart_discount_type_button).performClick();
        Backend.settle(server);
        // The unknown code is refused with a toast before the valid code is tried.
        assertEquals("Voucher NOPE is not known", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.discount)).setText("SARI10");
        activity.findViewById(R.id.cart_discount_type_button).performClick();
        Backend.settle(server);
        // 10 % of the 115,000 in items is 11,500, so 127,000 falls to 115,500; shipping and the
        // fee are not discounted.
        assertEquals(Views.money(115500), Views.text(activity.findViewById(R.id.total)));

        ((TextView) activity.findViewById(R.id.note)).setText("Dibungkus rapi");
        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        // Filtering on customer, status 0 and the voucher code is meant to leave exactly the one
        // order this checkout created.
        JSONArray orders = server.store.filter("orders", o -> "user-budi".equals(o.optString("customer_view_uid"))
                && o.optInt("order_status") == 0 && "SARI10".equals(o.optString("discount_code")));
        assertEquals(1, orders.length());
        JSONObject order = orders.getJSONObject(0);
        assertEquals(115500, order.getLong("total_price"));
        assertEquals("REG", order.getString("service"));
        assertEquals("Dibungkus rapi", order.getString("note"));
        assertEquals(500000 - 115500, server.store.find("users", "username", "budi").getLong("balance"));
        // The checked-out cart-budi-1 is consumed, while cart-budi-3 must remain in the stub.
        assertNull(server.store.find("carts", "unique_id", "cart-budi-1"));
        assertNotNull(server.store.find("carts", "unique_id", "cart-budi-3"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.getString("unique_id"), next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));

        // its payment detail: each amount on its label's line after its currency, the voucher's line named by its code
        OrderDetailActivity detail = Orders.buyer(server, order.getString("unique_id"));
        detail.findViewById(R.id.order_detail_button_payment_detail).performClick();
        Backend.settle(server);
        assertEquals(detail.getString(R.string.order_detail_payment_discount, "SARI10"), Views.label(detail.findViewById(R.id.discount)));
        // The discount line shows 11,500, the 10 % of 115,000 worked out above.
        assertEquals(Views.money(11500), Views.text(detail.findViewById(R.id.discount)));
        assertTrue(Views.onLabelsLine(detail.findViewById(R.id.total_item_currency), detail.findViewById(R.id.total_item)));
        assertTrue(Views.onLabelsLine(detail.findViewById(R.id.discount_currency), detail.findViewById(R.id.discount)));
        assertTrue(Views.onLabelsLine(detail.findViewById(R.id.total_price_currency), detail.findViewById(R.id.total_price)));

        // the seller is told (a push): her device opens the new order
        Backend.signIn("sari");
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(PushNotificationTest.lastPushFor(server, "user-sari"));
        // The service has no activity of its own, so the opened screen is read from the
        // application's started-activity queue.
        Intent told = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), told.getComponent().getClassName());
        assertEquals(order.getString("unique_id"), told.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void buyOnASellersItemOpensThatSellersCartAndChecksOut() throws Exception {
        ItemViewActivity item = ItemViewTest.open(server, "item-dodol-kentang");
        // Buy sends a request, and the settle lets it answer before the cart intent it started is
        // built into an activity.
        item.findViewById(R.id.button_buy).performClick();
        Backend.settle(server);
        CartActivity activity = Robolectric.buildActivity(CartActivity.class, shadowOf(item).getNextStartedActivity()).setup().get();
        Backend.settle(server);
        // Once loaded, the list opens on its own, so this first pick chooses the courier.
        pickFromList(activity, 0);
        assertEquals("Toko Sari", Views.text(activity.findViewById(R.id.partner_name)));
        ListView lines = activity.findViewById(R.id.list_cart);
        // The bought item is expected as the cart's last line.
        assertEquals("Dodol Kentang", Views.text(lines.getAdapter().getView(lines.getCount() - 1, null, lines).findViewById(R.id.title)));
        activity.findViewById(R.id.cart_expedition_type_button).performClick();
        Backend.settle(server);
        pickFromList(activity, 0);
        Screens.payFromBalance(server, activity);
        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        JSONObject order = server.store.find("orders", "unique_id", next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
        // The order's lines are checked through their serialized JSON text containing the item
        // name.
        assertTrue(order.getJSONArray("lines").toString().contains("Dodol Kentang"));
    }

    @Test
    public void aCartOpenedOfflineLoadsWhenCheckoutIsTapped() {
        // The network is removed only while the cart is built, so its first load fails; after
        // reconnecting, the checkout tap must load the cart, which brings up the courier list and
        // the partner name.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        CartActivity activity = openCart();
        shadowOf(network).setActiveNetworkInfo(online);

        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);
        pickFromList(activity, 0);

        assertEquals("Toko Sari", Views.text(activity.findViewById(R.id.partner_name)));
    }

    @Test
    public void aTransfersPaymentSummaryTurnedWithTheScreenShowsItAgain() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckoutActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, "ord-7005");
        // ord-7005 is a stub order to be paid by transfer, whose summary totals 72,000.
        ActivityController<CheckoutActivity> controller = Robolectric.buildActivity(CheckoutActivity.class, intent).setup();
        Backend.settle(server);
        assertEquals("Rp " + Views.money(72000), Views.text(controller.get().findViewById(R.id.total_payment)));

        // recreate destroys and rebuilds the activity as on a rotation; the new instance must
        // rebuild the summary, so its requests are settled again before the checks.
        controller.recreate(); // the phone turns
        Backend.settle(server);
        CheckoutActivity activity = controller.get();
        assertEquals("Rp " + Views.money(72000), Views.text(activity.findViewById(R.id.total_payment)));
        assertEquals(activity.getString(R.string.checkout_bank_account, "1234567890", "Kios Pas Jambi"),
                Views.text(activity.findViewById(R.id.payment_method_bca_account)));
    }
}
