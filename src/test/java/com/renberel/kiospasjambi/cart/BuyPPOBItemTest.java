package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.cart.CartPPOBActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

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
 * A PPOB item of the item lists bought from CartPPOBActivity: a payment method
 * must be chosen; the stub prices it with the PPOB fee and a balance payment pays it at once.
 * A cart left before the backend answered outlives the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyPPOBItemTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void ppobItemIsBoughtFromTheBalance() throws Exception {
        CartPPOBActivity activity = Screens.openItemCart(server, CartPPOBActivity.class, "ppob-pulsa-10");
        assertEquals("Pulsa 10.000", Views.text(activity.findViewById(R.id.toolbar_title)));

        // no payment method yet
        activity.findViewById(R.id.button_checkout).performClick();
        assertEquals(activity.getString(R.string.cart_payment_type_not_select_payment_type), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.note)).setText("081234567890");
        Screens.payFromBalance(server, activity);
        activity.findViewById(R.id.button_checkout).performClick();
        Backend.settle(server);

        JSONObject order = server.store.find("orders", "note", "081234567890");
        // 11,000 + 1,500 PPOB fee, paid from the balance
        assertEquals(12500, order.getLong("total_price"));
        assertEquals(2, order.getInt("order_status"));
        assertEquals(500000 - 12500, server.store.find("users", "username", "budi").getLong("balance"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(order.getString("unique_id"), next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCartLeftBeforeItsSettingsCameOutlivesTheirReply() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CartPPOBActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, "ppob-pulsa-10")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "kiospasjambi");
        ActivityController<CartPPOBActivity> controller = Robolectric.buildActivity(CartPPOBActivity.class, intent);
        // the backend keeps the cart's settings back until the user has gone back
        Backend.closeBeforeTheAnswer(server, controller::setup, () -> {
            controller.get().finish();
            controller.pause().stop().destroy();
        });
        assertTrue(controller.get().isDestroyed());
    }
}
