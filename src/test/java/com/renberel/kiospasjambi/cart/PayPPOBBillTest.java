/*
 * Drives the bill line of the PPOB component against a stub server and checks both the views and
 * the rows the stub stores. Each test gets a fresh stub and signs in as budi, then types into and
 * clicks the real views. It calls Backend.settle before reading anything that depends on a stub
 * answer. The first test follows one customer from a refused number to a paid order. The other two
 * stop the activity through its ActivityController: once while the bill line is loading and once
 * while the warning is open.
 */
package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.backend.StubServer;

/**
 * A postpaid bill (PLN) from the PPOB component: the stub looks the customer
 * number's bill up (an unknown number is refused in the warning dialog), a voucher lowers it and
 * it is paid from the balance. The confirm dialog and the low balance are shared with the credit screen (PayPPOBTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PayPPOBBillTest {
    /**
     * A fresh stub is set in setUp for each test; its store is what the payment assertions read
     * back.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    @Test
    public void billIsLookedUpAndPaid() throws Exception {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 1, 0);

        // an unknown customer number is refused in the warning dialog
        ((EditText) activity.findViewById(R.id.value_bill)).setText("530000000099");
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // The refusal comes as a dialog fragment found by its tag, not as a toast as on the credit
        // screen.
        DialogFragment warning = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("warning_check_bill");
        assertNotNull(warning);
        assertEquals("Customer number 530000000099 is not known",
                Views.text(warning.getDialog().findViewById(R.id.warning_text)));
        // Dismissed so that the second lookup starts with no warning open.
        warning.dismiss();

        ((EditText) activity.findViewById(R.id.value_bill)).setText("530000000001");
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // The accepted number's answer fills the customer name on the same screen.
        assertEquals("BUDI SANTOSO", Views.text(activity.findViewById(R.id.name_customer)));
        // the bill of 150,000 and the admin fee of 2,500
        assertEquals("Rp " + Views.money(152500), Views.text(activity.findViewById(R.id.total_bill)));
        assertEquals(activity.getString(R.string.fragment_confirm_bill_pln_label), Views.label(activity.findViewById(R.id.bill_value)));
        assertEquals(activity.getString(R.string.total_price_label_text), Views.label(activity.findViewById(R.id.total_bill)));

        // a voucher on the bill
        ((EditText) activity.findViewById(R.id.discount)).setText("hemat5k");
        activity.findViewById(R.id.discount_ppob_button).performClick();
        Backend.settle(server);
        // The voucher takes 5,000 off the fee-inclusive total: 152,500 - 5,000 = 147,500.
        assertEquals("Rp " + Views.money(147500), Views.text(activity.findViewById(R.id.total_bill)));

        // The confirm controls sit in the activity's own view tree, so the decor view is passed.
        // Screens.pay clicks the confirm button, then the dialog's submit.
        Screens.pay(server, activity, activity.getWindow().getDecorView());

        // The stub keys the order by the customer number typed in the form.
        JSONObject order = server.store.find("orders", "customer_no", "530000000001");
        assertNotNull(order);
        assertEquals(147500, order.getLong("total_price"));
        // The same payment marks the looked-up bill row as paid (1).
        assertEquals(1, server.store.find("ppob_bills", "customer_no", "530000000001").getInt("paid"));
        // Takes budi's starting balance as 500,000, so 500,000 - 147,500 = 352,500 must remain.
        assertEquals(500000 - 147500, server.store.find("users", "username", "budi").getLong("balance"));
        // A paid bill opens the order detail screen next.
        assertEquals(OrderDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numberIsCheckedWhenTheAppWasStoppedWhileTheBillLineLoaded() throws Exception {
        // hostPPOB hands back the controller so that the test can stop and start the activity
        // itself.
        ActivityController<CustomFragmentActivity> controller = Screens.hostPPOB(server);
        CustomFragmentActivity activity = controller.get();
        // The line is tapped without settling, so its answers are still pending when the activity
        // stops.
        Screens.tapPPOBLine(activity, 1, 0);
        // The pending answers are delivered while the activity is stopped, then it resumes and
        // settles again.
        Screens.stopWhileLoading(server, controller);

        ((EditText) activity.findViewById(R.id.value_bill)).setText("530000000001");
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        // After that stop the number check still fills the customer name.
        assertEquals("BUDI SANTOSO", Views.text(activity.findViewById(R.id.name_customer)));
    }

    @Test
    public void warningClosesWhenTheAppWentToTheBackground() throws Exception {
        ActivityController<CustomFragmentActivity> controller = Screens.hostPPOB(server);
        CustomFragmentActivity activity = controller.get();
        Screens.tapPPOBLine(activity, 1, 0);
        // Settled before typing, unlike the previous test, so only the warning's lifetime is
        // exercised.
        Backend.settle(server);
        ((EditText) activity.findViewById(R.id.value_bill)).setText("530000000099");
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("warning_check_bill"));

        // the warning closes itself after three seconds, the app being in the background by then
        controller.pause().stop();
        // Advances the main looper by three seconds while the activity is stopped, so the
        // warning's timed close runs in the background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.start().resume();
        Backend.settle(server);
        // After resuming, the warning fragment is no longer in the fragment manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("warning_check_bill"));
    }
}
