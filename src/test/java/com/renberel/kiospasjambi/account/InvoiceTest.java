/*
 * Drives the invoice screens against a stub server that setUp starts before each test, with "budi"
 * signed in. Each test builds an activity with Robolectric and passes the invoice's unique id in
 * an intent extra. It then acts on views and calls Backend.settle before it reads the screen or
 * the stub's store. Screens are chained by taking the intent the previous activity started and
 * building the next activity from it by hand, not through a real back stack. Each outcome is
 * checked on screen, in the "invoices" records of server.store, or in both.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountInvoiceActivity;
import com.renberel.kiospasjambi.act.account.AccountInvoiceCheckoutActivity;
import com.renberel.kiospasjambi.act.account.AccountInvoiceDetailActivity;
import com.renberel.kiospasjambi.act.account.AccountInvoicePaymentActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.StubServer;

/** List the invoices, open one and pay it, or cancel its payment. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {
    /**
     * Replaced in setUp before every test, so each test works on the server that Backend.start
     * gave it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /**
     * Creates and binds a view holder for one adapter position, which gives a clickable row
     * without the list having laid out any children. The row is not added to the list, so only the
     * listeners and data set by the adapter's bind apply to it.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The view type is looked up for this position, so a list with more than one row layout
        // gets the matching holder.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Opens the payment screen for one invoice, as the checkout and detail screens do, and settles
     * before returning so that callers can press its buttons straight away.
     */
    private AccountInvoicePaymentActivity openPayment(String uniqueId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInvoicePaymentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, uniqueId);
        AccountInvoicePaymentActivity activity = Robolectric.buildActivity(AccountInvoicePaymentActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void opensAPendingInvoiceAndPaysIt() throws Exception {
        AccountInvoiceActivity list = Robolectric.buildActivity(AccountInvoiceActivity.class).setup().get();
        Backend.settle(server);
        RecyclerView pending = list.findViewById(R.id.invoice_pending_list);
        // The stub's data gives two pending invoices among three in all. The first pending row is
        // inv-101, which is checked next.
        assertEquals(2, pending.getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.invoice_all_list)).getAdapter().getItemCount());

        // The click only records the intent the list started. The detail activity is then built
        // from that recorded intent.
        row(pending, 0).performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals("inv-101", detailIntent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID));
        AccountInvoiceDetailActivity detail = Robolectric.buildActivity(AccountInvoiceDetailActivity.class, detailIntent).setup().get();
        Backend.settle(server);
        assertEquals("Sewa lapak Desember", ((TextView) detail.findViewById(R.id.invoice_title)).getText().toString());

        // The confirm button starts the payment screen, and the invoice id travels on in the same
        // extra, which openPayment reads back.
        detail.findViewById(R.id.invoice_confirm_button).performClick();
        Intent payIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(AccountInvoicePaymentActivity.class.getName(), payIntent.getComponent().getClassName());
        AccountInvoicePaymentActivity payment = openPayment(payIntent.getStringExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID));
        payment.findViewById(R.id.payment_submit_button).performClick();
        Backend.settle(server);

        // After submit on the payment screen, the stub's record for inv-101 holds order_status 3.
        assertEquals(3, server.store.find("invoices", "unique_id", "inv-101").getInt("order_status"));
    }

    @Test
    public void showsTheDueDateThatTheBackendGives() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The old default is saved first and restored in finally, so later tests keep the JVM's
        // zone even if an assertion fails.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC")); // a phone west of the backend's UTC+7
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInvoiceDetailActivity.class)
                    .putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, "inv-101");
            AccountInvoiceDetailActivity detail = Robolectric.buildActivity(AccountInvoiceDetailActivity.class, intent).setup().get();
            Backend.settle(server);
            // due 2026-12-31 (23:59 at the backend): the same date, not a day earlier
            String due = ((TextView) detail.findViewById(R.id.invoice_due)).getText().toString();
            // A due time of 23:59 at UTC+7 is 16:59 UTC on the same day, so the day must not drop
            // by one. The shown text is the failure message. Only the day and year are pinned,
            // which leaves the month's format free.
            assertTrue(due, due.startsWith("Due: 31/") && due.endsWith("/2026"));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchesInvoicesByWordsOfTheTitle() throws Exception {
        AccountInvoiceActivity list = Robolectric.buildActivity(AccountInvoiceActivity.class).setup().get();
        Backend.settle(server);
        // The search box is the action view of the toolbar's search item. Passing true to setQuery
        // submits the query, as pressing enter would.
        androidx.appcompat.widget.Toolbar toolbar = list.findViewById(R.id.toolbar);
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.search).getActionView())
                .setQuery("lapak Desember", true);
        Backend.settle(server);
        // only "Sewa lapak Desember", not "Sewa lapak November" nor "Iuran kebersihan Desember"
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.invoice_all_list)).getAdapter().getItemCount());
    }

    @Test
    public void cancelsThePaymentOfAnInvoice() throws Exception {
        AccountInvoicePaymentActivity payment = openPayment("inv-102");
        payment.findViewById(R.id.payment_cancel_button).performClick();
        Backend.settle(server);
        // The dialog is found by its fragment tag. requireView throws if the fragment has no view,
        // so a missing dialog fails the test here.
        View dialog = ((DialogFragment) payment.getSupportFragmentManager()
                .findFragmentByTag("cancel_payment_dialog")).requireView();
        dialog.findViewById(R.id.submit_button).performClick();
        Backend.settle(server);

        // Submitting the cancel dialog sets the stub's order_status for inv-102 to 0 and finishes
        // the payment screen.
        assertEquals(0, server.store.find("invoices", "unique_id", "inv-102").getInt("order_status"));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void theCancelDialogCancelsThePaymentAfterARecreation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInvoicePaymentActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, "inv-102");
        ActivityController<AccountInvoicePaymentActivity> controller = Robolectric.buildActivity(AccountInvoicePaymentActivity.class, intent).setup();
        Backend.settle(server);
        controller.get().findViewById(R.id.payment_cancel_button).performClick();
        Backend.settle(server);
        // The rebuilt activity gets the dialog back from its fragment manager under the same tag,
        // and its submit must still reach the new activity.
        controller.recreate(); // the phone turns with the dialog open
        Backend.settle(server);
        ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("cancel_payment_dialog"))
                .requireView().findViewById(R.id.submit_button).performClick();
        Backend.settle(server);

        assertEquals(0, server.store.find("invoices", "unique_id", "inv-102").getInt("order_status"));
        // After recreate, controller.get() returns the new activity, so finishing is checked on
        // the screen that held the restored dialog.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void choosesThePaymentMethodOfAnUnpaidInvoice() throws Exception {
        // The stub's record is reset to order_status 0 first, so that checkout offers a method
        // choice for inv-102.
        server.store.find("invoices", "unique_id", "inv-102").put("order_status", 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInvoiceCheckoutActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_UNIQUE_ID, "inv-102");
        AccountInvoiceCheckoutActivity checkout = Robolectric.buildActivity(AccountInvoiceCheckoutActivity.class, intent).setup().get();
        Backend.settle(server);
        checkout.findViewById(R.id.invoice_payment_button).performClick();
        Backend.settle(server);
        RecyclerView methods = ((DialogFragment) checkout.getSupportFragmentManager()
                .findFragmentByTag("payment_method_dialog")).requireView().findViewById(R.id.list_payment);
        // The method dialog lists two methods. Row 1 is the one whose label reads "Virtual
        // Account" once it is picked.
        assertEquals(2, methods.getAdapter().getItemCount());

        row(methods, 1).performClick();
        Backend.settle(server);
        assertEquals("Virtual Account", ((TextView) checkout.findViewById(R.id.invoice_payment_label)).getText().toString());
        checkout.findViewById(R.id.submit_button).performClick();
        Backend.settle(server);

        JSONObject invoice = server.store.find("invoices", "unique_id", "inv-102");
        // Submitting the checkout moves order_status from 0 to 1 and stores the chosen method and
        // its fee on the invoice.
        assertEquals(1, invoice.getInt("order_status"));
        assertEquals(201, invoice.getInt("payment_method"));
        assertEquals(2500, invoice.getInt("admin_fee"));
        assertEquals(AccountInvoicePaymentActivity.class.getName(),
                shadowOf(checkout).getNextStartedActivity().getComponent().getClassName());
        // the payment's header and its Copy give the amount the checkout asked (Rp 50.000 + admin fee 2.500)
        AccountInvoicePaymentActivity payment = openPayment("inv-102");
        // Both screens must show the same total text. Copy puts 52500 on the clipboard, which is
        // 50000 plus the 2500 fee, written as digits only.
        assertEquals(((TextView) checkout.findViewById(R.id.total_payment)).getText().toString(),
                ((TextView) payment.findViewById(R.id.total_payment)).getText().toString());
        payment.findViewById(R.id.total_payment_copy).performClick();
        assertEquals("52500", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
