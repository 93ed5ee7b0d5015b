package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.order.OrderDriverFindTest;
import com.renberel.kiospasjambi.order.Orders;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.StubServer;

/**
 * A driver takes an order that waits for one (the order screen's take button), from the
 * new-order offer that a customer's driver search sends him, while its seconds last; a second
 * driver's take is refused. The offer's start and the screen's now are the app's clock
 * (System.currentTimeMillis in the messaging service and the screen), here Robolectric's, which
 * the main looper's idleFor moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.renberel.kiospasjambi.helper", "com.renberel.kiospasjambi.fragment.order"})
public class DriverTakeOrderTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        DriverDevice.serveLocationService();
    }

    private static int take(OrderDetailActivity screen) {
        return screen.findViewById(R.id.order_detail_button_take).getVisibility();
    }

    @Test
    public void anOfferIsTakenWithinItsSecondsAndASecondDriversTakeIsRefused() throws Exception {
        // eko (his operator allows no auto-accept) and dodi (auto-accept off) take orders near rudi's
        Backend.signIn("eko");
        DriverDevice.placeAt(-1.6150, 103.6050);
        DriverDevice.goActive(server, false);
        DriverDevice.dodiTakesOrders(server, false);
        Backend.signIn("rudi");
        CustomFragmentActivity search = OrderDriverFindTest.search(server, "ORD-DRV-902");

        OrderDetailActivity eko = DriverDevice.open(server, DriverDevice.offer(server, "eko"));
        OrderDetailActivity dodi = DriverDevice.open(server, DriverDevice.offer(server, "dodi"));
        assertEquals(View.VISIBLE, take(dodi));
        dodi.findViewById(R.id.order_detail_button_take).performClick();
        Backend.settle(server);
        JSONObject order = server.store.find("orders", "unique_id", "ORD-DRV-902");
        assertEquals("user-dodi", order.getString("driver_view_uid"));
        assertEquals(View.GONE, take(dodi));

        Backend.signIn("eko");
        eko.findViewById(R.id.order_detail_button_take).performClick();
        Backend.settle(server);
        assertEquals("This order has been taken by another driver", ShadowToast.getTextOfLatestToast());
        assertEquals("user-dodi", order.getString("driver_view_uid"));

        // rudi's search sees the driver at its next check and closes; his order shows dodi
        Backend.signIn("rudi");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Backend.settle(server);
        assertNull(search.getSupportFragmentManager().findFragmentByTag(ConstantsTag.TAG_DRIVER_FIND));
        assertEquals("Dodi", Views.text(Orders.buyer(server, "ORD-DRV-902").findViewById(R.id.order_detail_driver_name)));
    }

    @Test
    public void theTakeLastsAsLongAsTheOffer() throws Exception {
        DriverDevice.dodiTakesOrders(server, false);
        Backend.signIn("rudi");
        OrderDriverFindTest.search(server, "ORD-DRV-902");
        Intent offer = DriverDevice.offer(server, "dodi");

        OrderDetailActivity shown = DriverDevice.open(server, offer);
        assertEquals(View.VISIBLE, take(shown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, take(shown));
        // opened after its 30 seconds, the offer shows the order and no take
        OrderDetailActivity late = DriverDevice.open(server, offer);
        assertEquals("Order no. JJ261218902", Views.text(late.findViewById(R.id.order_detail_order_no)));
        assertEquals(View.GONE, take(late));
    }
}
