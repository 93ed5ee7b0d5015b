/*
 * Hosts MyAppBalanceReportFragment in CustomFragmentActivity for a signed-in user under
 * Robolectric, against a fresh StubServer per test. For an admin it checks the three totals, where
 * the users' total is summed from the store's users table, and the paged list: 5 rows first, then
 * 7 after the reload button, which is then hidden. For a user who is not an admin it expects a
 * refusal toast and no list adapter.
 */
package com.renberel.kiospasjambi.form;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBalanceReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.NumberFormat;
import java.util.Locale;

import stubs.backend.StubServer;

/**
 * The app's balance report (MyAppBalanceReportFragment, a tab of the admin's
 * transactions, hosted here in the app's fragment activity): totals, and the movements newest
 * first, a page at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceReportTest {

    /**
     * Signs in before hosting, so the fragment's first request is made in that account.
     */
    private static CustomFragmentActivity open(StubServer server, String name) {
        Backend.signIn(name);
        return Backend.host(server, MyAppBalanceReportFragment.newInstance());
    }

    /**
     * Builds the expected text with the default locale's number format, the same way the screen's
     * totals are compared.
     */
    private static String money(long amount) {
        return "Rp " + NumberFormat.getNumberInstance(Locale.getDefault()).format(amount);
    }

    @Test
    public void totalsAndMovementsPageByPage() throws Exception {
        StubServer server = Backend.start();
        CustomFragmentActivity host = open(server, "ani");

        // Sums every user's balance in the store; optLong gives 0 for a row without a balance, so
        // such rows add nothing.
        long users = 0;
        for (int i = 0; i < server.store.table("users").length(); i++) {
            users += server.store.table("users").getJSONObject(i).optLong("balance");
        }
        assertEquals(money(40000), ((TextView) host.findViewById(R.id.admin_value)).getText().toString());
        assertEquals(money(users), ((TextView) host.findViewById(R.id.users_value)).getText().toString());
        // The total is the users' sum plus the app's own 40 000 shown in admin_value.
        assertEquals(money(users + 40000), ((TextView) host.findViewById(R.id.total_value)).getText().toString());

        ListView list = host.findViewById(R.id.detail_list);
        // The first page shows 5 movements, newest first, with the reload button visible because
        // more remain.
        assertEquals(5, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("Order fee JJ2612157001", ((TextView) newest.findViewById(R.id.note)).getText().toString());
        View more = host.findViewById(R.id.my_app_balance_report_reload_button);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        Backend.settle(server);
        // The second page adds the last 2 rows (7 in all); with nothing left the button turns
        // INVISIBLE.
        assertEquals(7, list.getAdapter().getCount());
        View oldest = list.getAdapter().getView(6, null, list);
        assertEquals("budi", ((TextView) oldest.findViewById(R.id.username)).getText().toString());
        assertEquals(View.INVISIBLE, more.getVisibility());
    }

    @Test
    public void aUserWhoIsNotAnAdminIsRefused() throws Exception {
        StubServer server = Backend.start();
        CustomFragmentActivity host = open(server, "sari");
        assertEquals("Only the app's admins can see the balance report", ShadowToast.getTextOfLatestToast());
        // The refusal leaves detail_list without any adapter.
        assertEquals(null, ((ListView) host.findViewById(R.id.detail_list)).getAdapter());
    }
}
