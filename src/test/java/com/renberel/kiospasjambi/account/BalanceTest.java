/*
 * Each test signs in a seeded user and opens AccountBalanceActivity, then drives its top-up and
 * withdrawal sheets. The sheets are DialogFragments found by the tags "balance_topup" and
 * "balance_withdraw". Results are checked in the stub's users, orders and balances tables. A
 * top-up only creates an order and opens the payment screen, and the balance grows once that order
 * is paid and the screen is opened again. A withdrawal takes the amount off straight away. The
 * tests also cover screen recreation, closing a sheet before the answer, and listing in other
 * screens.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountBalanceActivity;
import com.renberel.kiospasjambi.act.account.AccountShoppingActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoSalesFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.Locale;

import stubs.backend.StubServer;

/** The balance and its history, a top-up that the balance follows once paid, a withdrawal. */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The user is signed in before any screen is built, so each screen reads the stored tokens
        // when it starts.
        Backend.signIn("budi");
    }

    private AccountBalanceActivity open() {
        // A new activity on each call, so reopening runs the screen's loading again, as the paid
        // top-up test relies on.
        AccountBalanceActivity activity = Robolectric.buildActivity(AccountBalanceActivity.class).setup().get();
        Backend.settle(server);
        return activity;
    }

    private static String total(AccountBalanceActivity activity) {
        return ((TextView) activity.findViewById(R.id.account_balance_total)).getText().toString();
    }

    /** Opens the dialog of the given button and returns its view. */
    private View dialog(AccountBalanceActivity activity, int buttonId, String tag) {
        activity.findViewById(buttonId).performClick();
        Backend.settle(server);
        // The sheet is found by its tag once the click has settled, and its view is returned for
        // filling in.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
    }

    private void topUp(AccountBalanceActivity activity, String value) {
        View view = dialog(activity, R.id.account_balance_topup, "balance_topup");
        ((EditText) view.findViewById(R.id.dialog_topup_type_value)).setText(value);
        view.findViewById(R.id.dialog_topup_submit).performClick();
        Backend.settle(server);
    }

    @Test
    public void topUpIsAddedOnceItsOrderIsPaid() throws Exception {
        AccountBalanceActivity activity = open();
        // The expected text uses the machine's default locale. In a US locale, for example, 500000
        // becomes "Rp 500,000".
        assertEquals("Rp " + NumberFormat.getNumberInstance(Locale.getDefault()).format(500000), total(activity));
        // The expected history length is counted from the store's rows for user_id 1 rather than
        // written out, so it follows the seed.
        int history = server.store.filter("balances", row -> row.optInt("user_id") == 1).length();
        assertEquals(history, ((ListView) activity.findViewById(R.id.balance_list)).getAdapter().getCount());

        topUp(activity, "25000");

        // getNextStartedActivity takes the first intent the activity started, here the payment
        // screen opened by the top-up.
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderCheckPaymentActivity.class.getName(), pay.getComponent().getClassName());
        JSONObject order = server.store.find("orders", "unique_id", pay.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
        assertEquals(25000, order.getLong("balance_topup"));
        // The order records the top-up amount, but the balance is still unchanged because the
        // order is not yet paid.
        assertEquals(500000, server.store.find("users", "username", "budi").getLong("balance"));

        order.put("paid", 1); // the payment gateway settles the order
        // Reopening is what lets the app see the paid order: the balance becomes 500000 + 25000 =
        // 525000 and one history row is added.
        AccountBalanceActivity again = open();
        assertEquals(525000, server.store.find("users", "username", "budi").getLong("balance"));
        // Only the end of the text is compared here, not the "Rp " prefix checked earlier.
        assertTrue(total(again).endsWith(NumberFormat.getNumberInstance(Locale.getDefault()).format(525000)));
        assertEquals(history + 1, ((ListView) again.findViewById(R.id.balance_list)).getAdapter().getCount());
    }

    @Test
    public void theHistoryShowsItsDates() throws Exception {
        ListView history = open().findViewById(R.id.balance_list);
        View row = history.getAdapter().getView(0, null, history);
        // the top up of 2026-11-20 09:00 (UTC+7), in this machine's time zone
        assertEquals(Backend.shownTime("yyyy-MM-dd HH:mm").format(java.util.Date.from(java.time.OffsetDateTime.parse("2026-11-20T09:00+07:00").toInstant())),
                ((TextView) row.findViewById(R.id.creation_date)).getText().toString());
    }

    private View withdrawFilled(AccountBalanceActivity activity, String value) {
        View view = dialog(activity, R.id.account_balance_withdraw, "balance_withdraw");
        ((EditText) view.findViewById(R.id.dialog_withdraw_type_value)).setText(value);
        ((EditText) view.findViewById(R.id.dialog_withdraw_bank_name_value)).setText("Bank Jambi");
        ((EditText) view.findViewById(R.id.dialog_withdraw_bank_account_name_value)).setText("Budi");
        ((EditText) view.findViewById(R.id.dialog_withdraw_bank_account_number_value)).setText("1234567");
        return view;
    }

    /**
     * Submits the filled sheet and waits, so that the store reflects the outcome when this
     * returns.
     */
    private View withdraw(AccountBalanceActivity activity, String value) {
        View view = withdrawFilled(activity, value);
        view.findViewById(R.id.dialog_withdraw_submit).performClick();
        Backend.settle(server);
        return view;
    }

    /** Taps the sheet's button, and closes the sheet (a tap outside) before the backend answers. */
    private void sendAndClose(AccountBalanceActivity activity, String tag, int button) {
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // closeBeforeTheAnswer holds the store's lock, so the stub cannot answer the click until
        // the cancel has run on the main looper.
        Backend.closeBeforeTheAnswer(server, () -> sheet.requireView().findViewById(button).performClick(),
                () -> sheet.requireDialog().cancel());
    }

    @Test
    public void withdrawTakesTheAmountOff() throws Exception {
        withdraw(open(), "100000");

        // The withdrawal is applied at once: 500000 - 100000 = 400000.
        assertEquals(400000, server.store.find("users", "username", "budi").getLong("balance"));
        assertEquals(1, server.store.filter("orders", row -> row.optLong("balance_withdraw") == 100000).length());
    }

    /** The category that a list of orders (the user's shopping, the admin's sales) shows for the order. */
    private static String categoryIn(RecyclerView list, JSONObject order) throws Exception {
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every position directly, so every row is read
            // whether or not the RecyclerView has laid it out.
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Rows are told apart by the order number in title_text. The category text comes from
            // the same row.
            if (order.getString("order_no").equals(((TextView) row.itemView.findViewById(R.id.title_text)).getText().toString())) {
                return ((TextView) row.itemView.findViewById(R.id.category)).getText().toString();
            }
        }
        throw new AssertionError(order.getString("order_no") + " not listed");
    }

    @Test
    public void topUpAndWithdrawalAreListedAsSuch() throws Exception {
        AccountBalanceActivity activity = open();
        topUp(activity, "25000");
        // The withdrawal uses the same activity, which is still open after the top-up started the
        // payment screen.
        withdraw(activity, "100000");
        JSONObject topUp = server.store.filter("orders", row -> row.optLong("balance_topup") == 25000).getJSONObject(0);
        JSONObject withdrawal = server.store.filter("orders", row -> row.optLong("balance_withdraw") == 100000).getJSONObject(0);
        String[] named = {activity.getString(R.string.order_category_topup), activity.getString(R.string.order_category_withdraw)};

        // in his shopping history
        RecyclerView shopping = Robolectric.buildActivity(AccountShoppingActivity.class).setup().get().findViewById(R.id.order_list);
        Backend.settle(server);
        assertArrayEquals(named, new String[]{categoryIn(shopping, topUp), categoryIn(shopping, withdrawal)});
        // and in the admin's sales
        Backend.signIn("ani");
        // host adds the fragment to CustomFragmentActivity's container and waits for its answers
        // before the list is read.
        RecyclerView sales = Backend.host(server, AdminInfoSalesFragment.newInstance()).findViewById(R.id.order_list);
        assertArrayEquals(named, new String[]{categoryIn(sales, topUp), categoryIn(sales, withdrawal)});
    }

    @Test
    public void theSheetsCloseOnARecreation() throws Exception {
        ActivityController<AccountBalanceActivity> controller = Robolectric.buildActivity(AccountBalanceActivity.class).setup();
        Backend.settle(server);
        dialog(controller.get(), R.id.account_balance_topup, "balance_topup");
        // recreate destroys the activity and builds a new one, which controller.get() then
        // returns.
        controller.recreate(); // the phone turns with the sheet open
        Backend.settle(server);
        // After recreation the sheet is gone and not restored.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("balance_topup"));
        dialog(controller.get(), R.id.account_balance_withdraw, "balance_withdraw");
        controller.recreate();
        Backend.settle(server);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("balance_withdraw"));

        // The withdraw sheet opens and works normally on the recreated activity.
        withdraw(controller.get(), "100000"); // the user opens it again
        assertEquals(400000, server.store.find("users", "username", "budi").getLong("balance"));
    }

    @Test
    public void anAnswerAfterTheSheetIsClosedIsLeft() throws Exception {
        AccountBalanceActivity activity = open();
        ((EditText) dialog(activity, R.id.account_balance_topup, "balance_topup").findViewById(R.id.dialog_topup_type_value)).setText("25000");
        // The top-up is sent, and its sheet is cancelled while the stub is still held, so the
        // answer arrives after the sheet is gone.
        sendAndClose(activity, "balance_topup", R.id.dialog_topup_submit);
        withdrawFilled(activity, "100000");
        sendAndClose(activity, "balance_withdraw", R.id.dialog_withdraw_submit);

        // both were sent; no screen opens for them once their sheets are closed
        assertEquals(1, server.store.filter("orders", row -> row.optLong("balance_topup") == 25000).length());
        // The stub still applied the withdrawal (500000 - 100000) although its sheet was closed
        // before the answer came.
        assertEquals(400000, server.store.find("users", "username", "budi").getLong("balance"));
        // No payment screen was started for the top-up whose answer came after its sheet was
        // closed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withdrawMoreThanTheBalanceIsRefused() throws Exception {
        // 900000 is more than the 500000 balance.
        withdraw(open(), "900000");

        assertEquals("The balance is not enough", ShadowToast.getTextOfLatestToast());
        // The refused withdrawal leaves the balance untouched.
        assertEquals(500000, server.store.find("users", "username", "budi").getLong("balance"));
    }
}
