/*
 * Exchanges reward points through the reward list with "budi" signed in against a new stub server.
 * exchange builds the row view for one position, clicks its exchange button, confirms the dialog
 * and settles. The tests then read budi's points and balance from the stub. Row 0 is within budi's
 * points, and row 1 is not.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountExchangeRewardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Exchange points for a reward paid into the balance; not enough points is refused. */
@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /** Exchanges the reward in the given row of the list (budi has 150 points). */
    private void exchange(int position) {
        // A new activity is opened on each call, so the list reflects the stub's points as they
        // stand.
        AccountExchangeRewardActivity activity = Robolectric.buildActivity(AccountExchangeRewardActivity.class).setup().get();
        Backend.settle(server);
        RecyclerView list = activity.findViewById(R.id.list_reward);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The row is built and bound by hand, without the list laying it out, so that its exchange
        // button can be clicked.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(row, position);
        row.itemView.findViewById(R.id.btn_exchange).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
    }

    @Test
    public void exchangesPointsForBalance() throws Exception {
        exchange(0);

        // Row 0 costs 100 points, so 150 minus 100 leaves 50, and it adds 10000 to the balance of
        // 500000.
        assertEquals(50, server.store.find("user_points", "user_id", 1).getInt("points"));
        assertEquals(510000, server.store.find("users", "username", "budi").getLong("balance"));
    }

    @Test
    public void notEnoughPointsIsRefused() throws Exception {
        exchange(1);

        // Row 1 needs 400 points, more than 150, so neither the points nor the balance change.
        assertEquals("Not enough points: 400 are needed", ShadowToast.getTextOfLatestToast());
        assertEquals(150, server.store.find("user_points", "user_id", 1).getInt("points"));
        assertEquals(500000, server.store.find("users", "username", "budi").getLong("balance"));
    }
}
