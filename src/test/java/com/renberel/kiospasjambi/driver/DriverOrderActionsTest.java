/*
 * Runs OrderDetailActivity in driver mode under Robolectric against a StubServer. Each test signs
 * in a driver, resets an order row to status 0 and taps through the adjust-price and cancel dialog
 * fragments. It then checks the order row, the latest toast, the shown total and whether the
 * screen finishes. Every click that shows a dialog is followed by idling the main looper, because
 * the fragment is only added once its posted transaction runs. Every click that reaches the server
 * is followed by Backend.settle, so the assertions see the server's answer.
 */
package com.renberel.kiospasjambi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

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

import java.text.NumberFormat;
import java.util.List;

import stubs.backend.StubServer;

/**
 * The driver's actions on an order opened in driver mode (OrderDetailActivity):
 * adjust the price (AdjustPriceDialog), then cancel the order (CancelOrderDialog). The
 * dashboard's sheet of active orders shows the total before and after the change.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverOrderActionsTest {
    /**
     * Started fresh in setUp for each test; its store holds the order rows that the assertions
     * read.
     */
    private StubServer server;
    /**
     * The order's row in the store; the tests read it again after each action and expect the
     * server's changes there.
     */
    private JSONObject order;
    private OrderDetailActivity activity;

    /**
     * Sets the driver's position and the location service before the screen starts, and signs in
     * before the order is opened, so the screen loads the order in that session.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        DriverDevice.placeAt(-1.615, 103.605);
        DriverDevice.serveLocationService();
        Backend.signIn("dodi");
        // dodi's order 901 (40 000), still new: its price can be changed
        order = server.store.find("orders", "unique_id", "ORD-DRV-901").put("order_status", 0);
        // EXTRA_DRIVER_FLAG of 1 opens the screen in driver mode, which is what shows the adjust
        // and cancel buttons these tests click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, "ORD-DRV-901");
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first requests are sent.
        activity = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
        // Lets the screen's loading requests finish before any test clicks, so the buttons act on
        // a loaded order.
        Backend.settle(server);
    }

    /**
     * Opens the adjust dialog, types the value and submits it. The empty-price test passes "" to
     * reach the refusal path.
     */
    private void adjust(String value) {
        activity.findViewById(R.id.order_detail_button_adjust).performClick();
        // Without this idle the dialog fragment is not yet added, findFragmentByTag returns null
        // and the cast below fails.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("adjust_price")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_adjust_type_value)).setText(value);
        dialog.findViewById(R.id.dialog_adjust_submit).performClick();
        Backend.settle(server);
    }

    /**
     * Traces the total: 40 000 before the change, plus a 5 000 adjustment, gives 45 000 in the
     * row, on the screen and on the dashboard sheet.
     */
    @Test
    public void adjustThePriceThenCancel() throws Exception {
        // The dashboard's list holds exactly one line, so this also checks that no other active
        // order shows.
        assertEquals(List.of("Total: Rp " + Views.money(40000)), DriverDevice.activeTotals(server));
        adjust("5000");
        assertEquals(5000, order.getInt("driver_adjust_price"));
        assertEquals(45000, order.getInt("total_price"));
        // The screen's total is checked against the default-locale number format, while the
        // dashboard line uses Views.money; both must show 45 000.
        assertEquals("Rp " + NumberFormat.getNumberInstance().format(45000),
                ((TextView) activity.findViewById(R.id.order_detail_total_price)).getText().toString());
        // the dashboard's sheet of active orders shows the new total
        assertEquals(List.of("Total: Rp " + Views.money(45000)), DriverDevice.activeTotals(server));

        // The cancel button opens a sheet tagged cancel_driver_order; choosing its cancel_order
        // row then opens an AlertDialog for a note.
        activity.findViewById(R.id.order_detail_button_driver_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cancel_driver_order"))
                .getDialog().findViewById(R.id.cancel_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note dialog is not a fragment, so it is reached as the latest dialog that
        // Robolectric saw.
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.cancel_order_note)).setText("Motor broke down");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        // The test expects status -3 after this cancel path, and the typed note is stored as
        // driver_cancel_note.
        assertEquals(-3, order.getInt("order_status"));
        assertEquals("Motor broke down", order.getString("driver_cancel_note"));
        // A successful cancel closes the screen with RESULT_OK for whoever opened it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * A second activity is built from the same intent so that the ActivityController can recreate
     * it.
     */
    @Test
    public void theCancelSheetOutlivesARecreation() throws Exception {
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class, activity.getIntent()).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.order_detail_button_driver_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds a new one, so the sheet must come back from
        // the fragment manager's saved state to be found by its tag below.
        controller.recreate(); // the phone turns with the sheet open
        Backend.settle(server);
        ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("cancel_driver_order"))
                .getDialog().findViewById(R.id.cancel_order).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertEquals(-3, order.getInt("order_status"));
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Unlike the cancel sheet, the adjust dialog is expected to be gone after the recreation, and
     * opening it again must still work.
     */
    @Test
    public void theAdjustDialogClosesOnARecreation() throws Exception {
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class, activity.getIntent()).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.order_detail_button_adjust).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // the phone turns with the dialog open
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("adjust_price"));

        // adjust() works on the activity field, so it is pointed at the recreated activity.
        activity = controller.get(); // the driver opens it again
        adjust("5000");
        assertEquals(5000, order.getInt("driver_adjust_price"));
    }

    @Test
    public void anAnswerAfterTheAdjustDialogIsClosedIsLeft() throws Exception {
        order.put("driver_view_uid", "user-joko"); // taken meanwhile: the answer has no order
        activity.findViewById(R.id.order_detail_button_adjust).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("adjust_price")).getDialog();
        ((EditText) dialog.findViewById(R.id.dialog_adjust_type_value)).setText("5000");
        // Backend.closeBeforeTheAnswer is given the submit click and the dialog's cancel. The
        // checks below expect the fragment removed and no adjustment written.
        Backend.closeBeforeTheAnswer(server, () -> dialog.findViewById(R.id.dialog_adjust_submit).performClick(),
                dialog::cancel); // a tap outside

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("adjust_price"));
        assertFalse(order.has("driver_adjust_price"));
    }

    /**
     * Hands the order back through the sheet's other choice, cancel_order_canceled_driver, with a
     * confirm dialog instead of a note field.
     */
    @Test
    public void handTheOrderBack() throws Exception {
        activity.findViewById(R.id.order_detail_button_driver_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cancel_driver_order"))
                .getDialog().findViewById(R.id.cancel_order_canceled_driver).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        // the order is no longer dodi's, and the screen closes when the search dialog does
        assertFalse("user-dodi".equals(order.optString("driver_view_uid")));
        // The screen does not finish at once; six seconds of main-looper time let the delayed
        // close run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(activity.isFinishing());
    }

    /**
     * An empty value is refused in the app: the dialog's error toast shows and no
     * driver_adjust_price is written.
     */
    @Test
    public void emptyPriceIsRefused() {
        adjust("");
        assertEquals(activity.getString(R.string.dialog_adjust_value_error), ShadowToast.getTextOfLatestToast());
        assertFalse(order.has("driver_adjust_price"));
    }

    /**
     * The order row names another driver, so the submit is expected to be refused with the taken
     * toast and the screen closed.
     */
    @Test
    public void anOrderTakenByAnotherDriverClosesTheScreen() throws Exception {
        order.put("driver_view_uid", "user-joko");
        adjust("5000");
        assertEquals(activity.getString(R.string.order_detail_driver_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(order.has("driver_adjust_price"));
        assertTrue(activity.isFinishing());
    }
}
