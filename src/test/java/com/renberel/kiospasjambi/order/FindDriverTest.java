package com.renberel.kiospasjambi.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.driver.DriverDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Store;
import stubs.backend.StubServer;

/**
 * The seller finds a driver for a paid delivery order and notifies one.
 * The seller sees which drivers were told about the order. A driver who accepts
 * on his own gets the order from the seller's notice.
 */
@RunWith(RobolectricTestRunner.class)
public class FindDriverTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // dodi takes orders now and accepts them on his own, from his driver screen
        DriverDevice.dodiTakesOrders(server, true);
        Backend.signIn("sari");
        // a paid order of sari's shop that goes out with a driver, none assigned yet
        JSONObject order = Store.copy(server.store.find("orders", "unique_id", "ord-7002"));
        order.put("unique_id", "ord-7006").put("order_no", "JJ2612147006").put("driver_flag", 1)
                .put("use_expedition", 0).remove("id");
        server.store.insert("orders", order);
    }

    @Test
    public void sellerNotifiesTheNearestDriver() throws Exception {
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7006");

        activity.findViewById(R.id.order_sell_detail_button_select_driver).performClick();
        Backend.settle(server);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("select_driver");
        RecyclerView drivers = dialog.getDialog().findViewById(R.id.account_list);
        assertEquals(1, drivers.getAdapter().getItemCount());
        View dodi = Views.row(drivers, 0);
        assertEquals("Dodi", Views.text(dodi.findViewById(R.id.name)));

        dodi.findViewById(R.id.notification).performClick();
        Backend.settle(server);
        JSONObject sent = server.store.find("driver_notifications", "order_unique_id", "ord-7006");
        assertNotNull(sent);
        assertEquals("user-dodi", sent.getString("driver_view_uid"));
        assertEquals("Sent to Dodi", ShadowToast.getTextOfLatestToast());

        // dodi's device opens the offer and, as he accepts on his own, takes the order at once
        DriverDevice.serveLocationService();
        OrderDetailActivity offer = DriverDevice.open(server, DriverDevice.offer(server, "dodi"));
        assertEquals("user-dodi", server.store.find("orders", "unique_id", "ord-7006").getString("driver_view_uid"));
        assertEquals(View.GONE, offer.findViewById(R.id.order_detail_button_take).getVisibility());
    }

    @Test
    public void sellerSeesTheDriversNotified() throws Exception {
        // a driver search told dodi about this order, and budi about another one
        server.store.insert("driver_notifications", new JSONObject().put("order_unique_id", "ord-7006")
                .put("driver_view_uid", "user-dodi").put("creation_date", "2026-12-18 10:00:00"));
        server.store.insert("driver_notifications", new JSONObject().put("order_unique_id", "ord-7002")
                .put("driver_view_uid", "user-budi").put("creation_date", "2026-12-18 10:05:00"));
        OrderSellDetailActivity activity = Orders.seller(server, "ord-7006");

        activity.findViewById(R.id.order_sell_detail_button_driver_notification).performClick();
        Backend.settle(server);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("driver_notification_history");
        ListView logs = dialog.getDialog().findViewById(R.id.notification_history_list);
        assertEquals(1, logs.getAdapter().getCount());
        View row = logs.getAdapter().getView(0, null, logs);
        assertEquals("dodi", Views.text(row.findViewById(R.id.username)));
    }
}
