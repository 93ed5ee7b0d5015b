/*
 * Robolectric tests that drive the admin sales fragment and the order detail screen against the
 * stub backend, which is started before every test. Each test signs a user in by name, builds the
 * screen, and calls Backend.settle after each tap so the stub's answer reaches the views before
 * anything is asserted. Expected list sizes and totals come from the stub's "orders" table through
 * count, so they follow whatever that table holds. The detail tests run with the AdminBuild
 * shadow, which makes app_type read 3, and then check the order rows the stub saved.
 */
package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

import java.text.NumberFormat;
import java.util.Locale;

import stubs.backend.StubServer;

/**
 * The admin's sales tab (AdminInfoSalesFragment, a tab of the admin's
 * transactions in AppViewActivity, hosted here in the app's fragment activity): the app's orders
 * by status, the count of successful transactions, and an order opened as admin. In the app built
 * for the admin (app_type 3, whose sale screens call the admin endpoints) the admin marks an order
 * done, rejects one and sees an order's payment detail.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminSalesTest {
    /**
     * The stub backend of the running test; its store gives the expected values and shows what the
     * screens wrote.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test gets the server returned by its own Backend.start
        // call.
        server = Backend.start();
    }

    /**
     * The sign-in must come before the fragment is hosted: notAnAdminIsRefused sees the refusal
     * toast as soon as this returns for budi.
     */
    private CustomFragmentActivity open(String name) {
        Backend.signIn(name);
        return Backend.host(server, AdminInfoSalesFragment.newInstance());
    }

    /**
     * Counts the stub's orders that match the predicate, so count(o -> true) is the size of the
     * whole table.
     */
    private int count(java.util.function.Predicate<JSONObject> test) {
        return server.store.filter("orders", test).length();
    }

    /**
     * A RecyclerView creates its child rows only in a measure and layout pass, and no frame is
     * drawn here. This forces a pass exactly 1000 wide and at most 4000 tall, so getChildAt
     * returns real rows.
     */
    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void salesByStatusAndSuccessfulTransactions() throws Exception {
        // ani is the admin in these tests.
        CustomFragmentActivity activity = open("ani");

        RecyclerView orders = activity.findViewById(R.id.order_list);
        // With no filter the list holds every stored order.
        assertEquals(count(o -> true), orders.getAdapter().getItemCount());
        // Successful transactions are orders with status 2, 3 or 4. For stored statuses 1, 2, 4
        // and -1, the label should read "2".
        int paid = count(o -> o.optInt("order_status") >= 2 && o.optInt("order_status") <= 4);
        assertEquals(String.valueOf(paid), ((TextView) activity.findViewById(R.id.all_transaction)).getText().toString());
        // the app allows scanning an order's code (its settings' allow_qr)
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_qr).getVisibility());

        // filter: status "waiting for the seller" (2)
        assertNotNull(((ImageView) activity.findViewById(R.id.filter_order)).getDrawable());
        // Idling the main looper lets the filter dialog fragment be added, so it can then be found
        // by its tag.
        activity.findViewById(R.id.filter_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_filter");
        // The status list is laid out first so that its fourth row, at index 3, exists and can be
        // tapped.
        laidOut(dialog.getView(), R.id.list_status).getChildAt(3).performClick();
        dialog.getView().findViewById(R.id.button_submit).performClick();
        // Lets the filtered request reach the stub and its answer refill the list.
        Backend.settle(server);

        // The list is looked up again after the filter, before its rows are read.
        orders = activity.findViewById(R.id.order_list);
        assertEquals(count(o -> o.optInt("order_status") == 2), orders.getAdapter().getItemCount());

        // the oldest, Toko Sari's, names its seller once
        View row = Views.row(orders, orders.getAdapter().getItemCount() - 1);
        // Label, colon and name are three separate views joined here, so "Seller: Toko Sari"
        // checks each view's text, spacing included.
        assertEquals("Seller: Toko Sari", Views.text(row.findViewById(R.id.partner_name_label))
                + Views.text(row.findViewById(R.id.partner_name_colon)) + Views.text(row.findViewById(R.id.partner_name)));

        // open the first one as admin
        laidOut(activity.findViewById(android.R.id.content), R.id.order_list).getChildAt(0).performClick();
        // The row tap starts the detail screen with the admin flag set to 1 and the order's id,
        // the same extras adminDetail builds by hand.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderSellDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 0));
        assertTrue(started.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID) != null);
    }

    @Test
    public void notAnAdminIsRefused() throws Exception {
        // budi is not an admin.
        CustomFragmentActivity activity = open("budi");

        assertEquals("Only an admin can do this", ShadowToast.getTextOfLatestToast());
        // No row views were created for the list.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.order_list)).getChildCount());
    }

    /** The app built for the admin: the integer app_type is 3. */
    @Implements(Resources.class)
    public static class AdminBuild extends ShadowResources {
        /**
         * The shadowed Resources instance, kept so that every id other than app_type can be
         * forwarded to it.
         */
        @RealObject
        private Resources real;

        @Implementation
        protected int getInteger(int id) {
            // Only app_type is replaced, by 3. Any other id goes through the Direct reflector,
            // which calls the real getInteger and not this shadow again.
            return id == R.integer.app_type ? 3 : reflector(Direct.class, real).getInteger(id);
        }

        /**
         * direct = true makes the reflector call skip shadows, which keeps getInteger from calling
         * itself without end.
         */
        @ForType(value = Resources.class, direct = true)
        interface Direct {
            int getInteger(int id);
        }
    }

    /**
     * Opens the detail screen straight from an intent carrying the order id and admin flag 1, as a
     * row tap in the sales list would.
     */
    private OrderSellDetailActivity adminDetail(String name, String uniqueId) {
        Backend.signIn(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSellDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, uniqueId)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ADMIN_FLAG, 1);
        // setup runs create, start and resume; settle then waits until the order's detail has
        // loaded from the stub.
        OrderSellDetailActivity activity = Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    @Config(shadows = AdminBuild.class)
    public void adminMarksAnOrderDone() throws Exception {
        OrderSellDetailActivity activity = adminDetail("ani", "ord-7001");
        // The first button opens a confirm step, and the button_done tap below confirms it, with a
        // settle after each.
        activity.findViewById(R.id.order_sell_detail_button_done).performClick();
        Backend.settle(server);
        activity.findViewById(R.id.button_done).performClick();
        Backend.settle(server);

        // The screen closes itself once the order is done.
        assertTrue(activity.isFinishing());
        // paid already: it waits to be sent
        assertEquals(2, server.store.find("orders", "unique_id", "ord-7001").getInt("order_status"));
    }

    @Test
    @Config(shadows = AdminBuild.class)
    public void adminRejectsAnOrder() throws Exception {
        OrderSellDetailActivity activity = adminDetail("ani", "ord-7001");
        // Reject opens a form for a note. Its submit then asks for confirmation in an AlertDialog,
        // and only the positive button sends the request.
        activity.findViewById(R.id.order_sell_detail_button_reject).performClick();
        Backend.settle(server);
        ((EditText) activity.findViewById(R.id.reject_note)).setText("Toko tutup");
        activity.findViewById(R.id.button_reject).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertTrue(activity.isFinishing());
        JSONObject order = server.store.find("orders", "unique_id", "ord-7001");
        // -1 is the status the stub stores for a rejected order, and the typed note is saved with
        // it.
        assertEquals(-1, order.getInt("order_status"));
        assertEquals("Toko tutup", order.getString("reject_note"));
    }

    @Test
    @Config(shadows = AdminBuild.class)
    public void adminSeesThePaymentDetail() throws Exception {
        OrderSellDetailActivity activity = adminDetail("ani", "ord-7003");
        activity.findViewById(R.id.order_detail_button_payment_detail).performClick();
        // The expected total is formatted with the default locale's number format, so 27000 is
        // compared in the same grouping the screen uses, for example "27,000" in English.
        Backend.settle(server);

        // 15,000 of items, 11,000 shipping, 1,000 fee
        assertEquals(NumberFormat.getNumberInstance(Locale.getDefault()).format(27000),
                ((TextView) activity.findViewById(R.id.total_price)).getText().toString());
    }

    @Test
    @Config(shadows = AdminBuild.class)
    public void theAdminBuildShowsNoOrderToOthers() throws Exception {
        // In the admin build, sari is refused: a toast appears and the order layout stays hidden.
        OrderSellDetailActivity activity = adminDetail("sari", "ord-7001");

        assertEquals("Only an admin can do this", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.main_layout).getVisibility());
    }
}
