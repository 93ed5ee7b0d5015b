package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * Issue 13, jobs 1 and 2: the admin's sales tab (AdminInfoSalesFragment, a tab of the admin's
 * transactions in AppViewActivity, hosted here in the app's fragment activity): the app's orders
 * by status, the count of successful transactions, and an order opened as admin.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSalesTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    private CustomFragmentActivity open(String name) {
        Backend.signIn(name);
        return Backend.host(server, AdminInfoSalesFragment.newInstance());
    }

    private int count(java.util.function.Predicate<JSONObject> test) {
        return server.store.filter("orders", test).length();
    }

    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void salesByStatusAndSuccessfulTransactions() throws Exception {
        CustomFragmentActivity activity = open("ani");

        RecyclerView orders = activity.findViewById(R.id.order_list);
        assertEquals(count(o -> true), orders.getAdapter().getItemCount());
        int paid = count(o -> o.optInt("order_status") >= 2 && o.optInt("order_status") <= 4);
        assertEquals(String.valueOf(paid), ((TextView) activity.findViewById(R.id.all_transaction)).getText().toString());

        // filter: status "waiting for the seller" (2)
        activity.findViewById(R.id.filter_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_filter");
        laidOut(dialog.getView(), R.id.list_status).getChildAt(3).performClick();
        dialog.getView().findViewById(R.id.button_submit).performClick();
        Backend.settle(server);

        orders = activity.findViewById(R.id.order_list);
        assertEquals(count(o -> o.optInt("order_status") == 2), orders.getAdapter().getItemCount());

        // open the first one as admin
        laidOut(activity.findViewById(android.R.id.content), R.id.order_list).getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 0));
        assertTrue(started.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID) != null);
    }

    @Test
    public void notAnAdminIsRefused() throws Exception {
        CustomFragmentActivity activity = open("budi");

        assertEquals("Only an admin can do this", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.order_list)).getChildCount());
    }
}
