/*
 * Robolectric tests of the admin users tab. Each test opens AppViewActivity for the app
 * "toko-sari", adds AdminInfoUsersFragment to its container and picks a list with two spinners.
 * The menu spinner chooses drivers (0), partners (1) or balances (2); the submenu chooses
 * registered (0), accepted (1) or, for balances, all users (2). After each spinner change or tap
 * the stub backend is settled and the reloaded list is read. Rows are found by their name text
 * after a forced layout, and each write is checked in the stub's users or drivers table.
 */
package com.renberel.kiospasjambi.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;


import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.app.AppViewActivity;
import com.renberel.kiospasjambi.act.form.FormViewShowActivity;
import com.renberel.kiospasjambi.fragment.admin.AdminInfoUsersFragment;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBalanceReportFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import stubs.backend.StubServer;

/**
 * The admin's users tab (AdminInfoUsersFragment in AppViewActivity, signed in as
 * an admin): the registered drivers, one accepted; the accepted list reads it back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminUsersTest {
    /**
     * The stub backend of the running test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before any screen is built, so every test acts as the admin ani.
        server = Backend.start();
        Backend.signIn("ani");
    }

    /**
     * Forces a measure and layout pass, exactly 1000 wide and at most 4000 tall, so the
     * RecyclerView creates the row views that getChildAt and row look through.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    /**
     * Callers follow this with Backend.settle so that the list request the selection starts is
     * answered before it is read.
     */
    private static void select(AppViewActivity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // a frame passes: the spinners lay out and tell their selection
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * The activity is settled first so the app view has loaded. commitNow then attaches the users
     * fragment at once, and the 100 ms idle plus a second settle let its first selection and list
     * load finish.
     */
    private AppViewActivity openUsers() {
        AppViewActivity activity = Robolectric.buildActivity(AppViewActivity.class, new android.content.Intent(
                RuntimeEnvironment.getApplication(), AppViewActivity.class)
                .putExtra(com.renberel.kiospasjambi.helper.utility.ConstantsExtras.EXTRA_SELECTED_APP_VIEW_ID, "toko-sari")).setup().get();
        Backend.settle(server);
        // the admin's users tab
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.container, new AdminInfoUsersFragment()).commitNow();
        // Idling the main looper lets the newly added fragment's spinners report their first
        // selection.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Backend.settle(server);
        return activity;
    }

    /**
     * Looks only through the row views the last layout pass created. If no row has this name it
     * throws an AssertionError naming the person, so calling it also works as an assertion.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void acceptARegisteredDriver() throws Exception {
        AppViewActivity activity = openUsers();
        select(activity, R.id.menu_spinner, 0);   // drivers
        select(activity, R.id.submenu_spinner, 0); // registered
        Backend.settle(server);

        RecyclerView list = laidOut(activity.findViewById(R.id.account_list));
        // Exactly one driver is waiting in the registered list: Joko.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Joko", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // Tapping the status asks for confirmation; the idle shows the AlertDialog, and its
        // positive button accepts the driver.
        list.getChildAt(0).findViewById(R.id.status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        // The stub's drivers row for user_id 41 then holds driver_status 2.
        assertEquals(2, server.store.find("drivers", "user_id", 41).getInt("driver_status"));

        // After switching to accepted, row throws unless Joko is listed there, so this call is the
        // check.
        select(activity, R.id.submenu_spinner, 1); // accepted
        Backend.settle(server);
        row(laidOut(activity.findViewById(R.id.account_list)), "Joko");
    }

    /** The balance adjust dialog of Budi's row, among the balances of all users. */
    private View adjustBudi(AppViewActivity activity) {
        // Balances of all users, where Budi's row has a tappable amount.
        select(activity, R.id.menu_spinner, 2);   // balances
        select(activity, R.id.submenu_spinner, 2); // all users
        Backend.settle(server);
        // Tapping the amount opens the adjust dialog fragment tagged "balance_adjust"; the idle
        // lets it be added before it is looked up.
        row(laidOut(activity.findViewById(R.id.account_list)), "Budi").findViewById(R.id.amount).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("balance_adjust").getView();
    }

    @Test
    public void adjustABalance() throws Exception {
        AppViewActivity activity = openUsers();
        View dialog = adjustBudi(activity);
        ((TextView) dialog.findViewById(R.id.dialog_adjust_type_value)).setText("20000");
        ((TextView) dialog.findViewById(R.id.dialog_note)).setText("Koreksi saldo");
        dialog.findViewById(R.id.dialog_adjust_submit).performClick();
        Backend.settle(server);

        // Budi starts with 500000, as the next test shows; adding 20000 gives 520000.
        assertEquals(520000, server.store.find("users", "username", "budi").getLong("balance"));
        // the list reads it back
        String amount = ((TextView) row(laidOut(activity.findViewById(R.id.account_list)), "Budi")
                .findViewById(R.id.amount)).getText().toString();
        // Dots and commas are removed first, so "520.000" and "520,000" both become 520000
        // whatever the locale's grouping sign.
        assertEquals(true, amount.replace(".", "").replace(",", "").contains("520000"));

        // the app's balance report shows the change, newest
        ListView report = Backend.host(server, MyAppBalanceReportFragment.newInstance()).findViewById(R.id.detail_list);
        // getView(0) builds the first report row straight from the adapter, with no layout pass
        // needed.
        View newest = report.getAdapter().getView(0, null, report);
        assertEquals("Koreksi saldo", ((TextView) newest.findViewById(R.id.note)).getText().toString());
        assertEquals("budi", ((TextView) newest.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void anAnswerAfterTheAdjustDialogIsClosedIsLeft() throws Exception {
        AppViewActivity activity = openUsers();
        View dialog = adjustBudi(activity);
        ((Spinner) dialog.findViewById(R.id.dialog_adjust_type)).setSelection(1); // take off
        ((TextView) dialog.findViewById(R.id.dialog_adjust_type_value)).setText("900000"); // more than Budi has
        // The first action submits a take-off of 900000, and the second cancels the dialog as a
        // tap outside would. The checks below then show the dialog gone and Budi's stored balance
        // still 500000.
        Backend.closeBeforeTheAnswer(server, () -> dialog.findViewById(R.id.dialog_adjust_submit).performClick(),
                () -> ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("balance_adjust")).requireDialog().cancel()); // a tap outside

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("balance_adjust"));
        assertEquals(500000, server.store.find("users", "username", "budi").getLong("balance"));
    }

    @Test
    public void acceptAWaitingPartner() throws Exception {
        // Partners lists load the same way as drivers, but with menu position 1.
        AppViewActivity activity = openUsers();
        select(activity, R.id.menu_spinner, 1);   // partners
        select(activity, R.id.submenu_spinner, 0); // registered (waiting)
        Backend.settle(server);

        RecyclerView list = laidOut(activity.findViewById(R.id.account_list));
        // Exactly one partner is waiting.
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, "Wati").findViewById(R.id.status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
        // the waiting Wati, not the other one (of Wati Craft)
        assertEquals(1, server.store.find("users", "view_uid", "user-wati-rahayu").getInt("partner"));
        // Two users share the name Wati, and only the waiting one, user-wati-rahayu, is accepted.
        // The other keeps partner_status 0; optInt also gives 0 if the key is missing.
        assertEquals(0, server.store.find("users", "view_uid", "user-wati").optInt("partner_status"));

        select(activity, R.id.submenu_spinner, 1); // accepted
        Backend.settle(server);
        // row throws unless the accepted list now shows Wati.
        row(laidOut(activity.findViewById(R.id.account_list)), "Wati");
    }

    @Test
    public void aPartnersRegistrationFormOpens() throws Exception {
        AppViewActivity activity = openUsers();
        select(activity, R.id.menu_spinner, 1);   // partners
        // The registered list is loaded and settled before switching to accepted, so the accepted
        // list comes from a reload.
        select(activity, R.id.submenu_spinner, 0); // registered (waiting)
        Backend.settle(server);
        select(activity, R.id.submenu_spinner, 1); // accepted
        Backend.settle(server);

        // Sari registered through the seller survey
        View form = row(laidOut(activity.findViewById(R.id.account_list)), "Sari").findViewById(R.id.form);
        // The form button shows only on rows that have a registration form.
        assertEquals(View.VISIBLE, form.getVisibility());
        form.performClick();
        // The tap starts the form viewer with the form id "form-1" and the submission id
        // "submit-1".
        android.content.Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormViewShowActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("form-1", open.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID));
        assertEquals("submit-1", open.getStringExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ADMIN_ID));
    }

    /** Clicks the row's suspend button, gives a date and a reason, saves; answers the row as the list reloaded it. */
    private View suspend(AppViewActivity activity, String name, int button) {
        row(laidOut(activity.findViewById(R.id.account_list)), name).findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Driver and partner suspend buttons both open the dialog tagged "driver_suspend".
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("driver_suspend").getView();
        // the fields have hints and the save button its word
        assertTrue(((TextInputLayout) dialog.findViewById(R.id.suspend_date_layout)).getHint().length() > 0);
        assertTrue(((TextInputLayout) dialog.findViewById(R.id.suspend_reason_layout)).getHint().length() > 0);
        assertTrue(((TextView) dialog.findViewById(R.id.save_suspend_button)).getText().length() > 0);
        ((TextView) dialog.findViewById(R.id.suspend_date)).setText("2026-12-25 08:00");
        ((TextView) dialog.findViewById(R.id.suspend_reason)).setText("Keluhan pelanggan");
        dialog.findViewById(R.id.save_suspend_button).performClick();
        // The row is looked up again after the reload, because the view tapped before may no
        // longer show this person.
        Backend.settle(server);
        return row(laidOut(activity.findViewById(R.id.account_list)), name);
    }

    /**
     * Reads, through Robolectric's drawable shadow, the resource id the button's image was created
     * from, so it can be compared with R.drawable ids.
     */
    private static int icon(View row, int button) {
        return shadowOf(((android.widget.ImageView) row.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void suspendADriverAndAPartner() throws Exception {
        AppViewActivity activity = openUsers();
        select(activity, R.id.menu_spinner, 0);   // drivers
        select(activity, R.id.submenu_spinner, 0); // registered
        Backend.settle(server);
        View row = suspend(activity, "Joko", R.id.driver_suspend);
        JSONObject joko = server.store.find("users", "username", "joko");
        // Saving stores suspend_flag 1 and the typed reason on Joko's user row.
        assertEquals(1, joko.getInt("suspend_flag"));
        assertEquals("Keluhan pelanggan", joko.getString("suspend_reason"));
        // The driver's suspend button now shows the active icon.
        assertEquals(R.drawable.ic_suspend_active, icon(row, R.id.driver_suspend));

        select(activity, R.id.menu_spinner, 1);   // partners
        Backend.settle(server);                    // the partner list loaded, then…
        select(activity, R.id.submenu_spinner, 1); // accepted
        Backend.settle(server);
        // Yanti is listed among the accepted partners.
        row = suspend(activity, "Yanti", R.id.partner_suspend);
        // A partner suspension sets partner_suspend_flag, a separate field from the driver's
        // suspend_flag.
        assertEquals(1, server.store.find("users", "username", "yanti").getInt("partner_suspend_flag"));
        assertEquals(R.drawable.ic_suspend_active, icon(row, R.id.partner_suspend));
    }

    @Test
    public void aNewDateReplacesTheSuspensionsDate() throws Exception {
        // Joko is already suspended before the screen opens, so the dialog starts from the stored
        // date 2026-12-25 08:00:00.
        server.store.find("users", "username", "joko").put("suspend_flag", 1)
                .put("suspend_date", "2026-12-25 08:00:00").put("suspend_reason", "Keluhan pelanggan");
        AppViewActivity activity = openUsers();
        select(activity, R.id.menu_spinner, 0);   // drivers
        select(activity, R.id.submenu_spinner, 0); // registered
        Backend.settle(server);
        row(laidOut(activity.findViewById(R.id.account_list)), "Joko").findViewById(R.id.driver_suspend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("driver_suspend").getView();
        // Tapping the date field opens a DatePickerDialog. Its month is counted from 0, so month 0
        // is January.
        dialog.findViewById(R.id.suspend_date).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 0, 15);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the date opens a TimePickerDialog, which is set to 09:30.
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.save_suspend_button).performClick();
        Backend.settle(server);

        // The new date replaces the old one in full: 2027, month 0 and day 15 at 9:30 are stored
        // as "2027-01-15 09:30:00", with seconds set to 00.
        assertEquals("2027-01-15 09:30:00", server.store.find("users", "username", "joko").getString("suspend_date"));
    }
}
