package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * A phone credit top-up from the PPOB component (credit screen, its confirm screen
 * and dialog): the stub checks the number and prices the product; a balance too small shows the
 * low-balance dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPPOBTest {
    /**
     * A fresh stub is set for each test; its store is read back and, in one test, edited before
     * the screen opens.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /** The PPOB component as the home screen shows it; its Pulsa line opens the credit screen. */
    private CustomFragmentActivity openCredit() {
        return Screens.openPPOBLine(server, 0, 0);
    }

    /** Types the number, picks the first product and confirms it; returns the confirm dialog. */
    private DialogFragment confirm(CustomFragmentActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.code)).setText(number);
        // Settled right after typing, because the number is checked as it is typed; the list is
        // clicked only after that answer.
        Backend.settle(server);
        // Always the first product, which is 10,200 before markup and fee in the tests that use
        // it.
        Views.clickRow(activity.findViewById(R.id.list_credit), 0);
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // The decor view is passed so the confirm button is found anywhere in the activity's view
        // tree.
        return Screens.confirm(server, activity, activity.getWindow().getDecorView());
    }

    @Test
    public void topUpIsPricedAndPaidFromTheBalance() throws Exception {
        CustomFragmentActivity activity = openCredit();
        // budi's own number is filled in and its operator's products are listed
        assertEquals("081100000001", Views.text(activity.findViewById(R.id.code)));
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.list_credit)).getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.code)).setText("0899123");
        Backend.settle(server);
        // Typing alone triggers this check; no submit is pressed.
        assertEquals("Number 0899123 is not known", ShadowToast.getTextOfLatestToast());

        DialogFragment dialog = confirm(activity, "081234567890");
        // 10,200 + 800 markup + 1,500 fee
        assertEquals("Rp " + Views.money(12500), Views.text(activity.findViewById(R.id.total_price)));
        assertEquals(activity.getString(R.string.total_price_label_text), Views.label(activity.findViewById(R.id.total_price)));
        // Submitting the dialog is what pays; settle lets the order and the next screen appear.
        dialog.getDialog().findViewById(R.id.button_submit).performClick();
        Backend.settle(server);

        JSONObject order = server.store.find("orders", "customer_no", "081234567890");
        assertNotNull(order);
        assertEquals(12500, order.getLong("total_price"));
        // the app's own item: the order has no seller
        assertTrue(order.isNull("partner_view_uid"));
        // 500,000 - 12,500 leaves 487,500.
        assertEquals(500000 - 12500, server.store.find("users", "username", "budi").getLong("balance"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        // The order detail screen receives the stored order's unique_id as its extra.
        assertEquals(order.getString("unique_id"), next.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
    }

    @Test
    public void aBalanceTooSmallShowsTheLowBalanceDialog() throws Exception {
        // Set in the stub before the screen opens, so the 12,500 top-up exceeds the 5,000 balance.
        server.store.find("users", "username", "budi").put("balance", 5000);
        CustomFragmentActivity activity = openCredit();
        DialogFragment dialog = confirm(activity, "081234567890");
        dialog.getDialog().findViewById(R.id.button_submit).performClick();
        Backend.settle(server);

        DialogFragment lowBalance = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("less_balance");
        assertNotNull(lowBalance);
        // The message holds the balance and the total, 5000 of 12500.
        assertEquals("Balance too low: 5000 of 12500", Views.text(lowBalance.getDialog().findViewById(R.id.message_value)));
        // The refused payment leaves the balance untouched.
        assertEquals(5000, server.store.find("users", "username", "budi").getLong("balance"));
        // The dialog shows its top-up button.
        assertEquals(View.VISIBLE, lowBalance.getDialog().findViewById(R.id.button_top_up).getVisibility());
    }

    @Test
    public void aVoucherLowersTheTotalAndAnUnknownOneIsRefused() throws Exception {
        CustomFragmentActivity activity = openCredit();
        ((EditText) activity.findViewById(R.id.code)).setText("081234567890");
        Backend.settle(server);
        // The second product, which is 49,800 before markup and fee.
        Views.clickRow(activity.findViewById(R.id.list_credit), 1);
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);

        ((EditText) activity.findViewById(R.id.discount)).setText("NOPE");
        activity.findViewById(R.id.discount_ppob_button).performClick();
        Backend.settle(server);
        // An unknown code is refused by a toast.
        assertEquals("Voucher NOPE is not known", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.discount)).setText("hemat5k");
        // The code is typed in lower case and accepted; its stored row is found under HEMAT5K.
        activity.findViewById(R.id.discount_ppob_button).performClick();
        Backend.settle(server);
        // 49,800 + 1,200 markup + 1,500 fee - 5,000
        assertEquals("Rp " + Views.money(47500), Views.text(activity.findViewById(R.id.total_price)));

        Screens.pay(server, activity, activity.getWindow().getDecorView());
        assertEquals(47500, server.store.find("orders", "customer_no", "081234567890").getLong("total_price"));
        // The stub's voucher row reads 9 after this one payment.
        assertEquals(9, server.store.find("vouchers", "code", "HEMAT5K").getInt("quantity"));
    }

    @Test
    public void confirmIsPricedWhenTheAppWasStoppedWhileItLoaded() throws Exception {
        ActivityController<CustomFragmentActivity> controller = Screens.hostPPOB(server);
        CustomFragmentActivity activity = controller.get();
        // Tapped and settled, so the credit form and its list are filled before the stop.
        Screens.tapPPOBLine(activity, 0, 0);
        Backend.settle(server);
        Views.clickRow(activity.findViewById(R.id.list_credit), 0);
        activity.findViewById(R.id.button_submit).performClick();
        // The confirm screen's pricing answer arrives while the activity is stopped.
        Screens.stopWhileLoading(server, controller);

        // 10,200 + 800 markup + 1,500 fee
        assertEquals("Rp " + Views.money(12500), Views.text(activity.findViewById(R.id.total_price)));
    }
}
