package com.renberel.kiospasjambi.order;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.service.LocationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.StubServer;

/** Test helper: opens an order's detail, as its buyer or as its seller. */
public final class Orders {
    private Orders() {
    }

    /** The buyer's detail of the order (OrderDetailActivity). */
    public static OrderDetailActivity buyer(StubServer server, String uniqueId) {
        // the order screens bind the (local) location service, as Android would hand its binder
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LocationService.class), service.onBind(null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, uniqueId);
        OrderDetailActivity activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    /** The seller's detail of the order (OrderSellDetailActivity). */
    static OrderSellDetailActivity seller(StubServer server, String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSellDetailActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, uniqueId);
        OrderSellDetailActivity activity = Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }
}
