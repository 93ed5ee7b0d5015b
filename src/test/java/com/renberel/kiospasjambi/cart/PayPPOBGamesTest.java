package com.renberel.kiospasjambi.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.helper.utility.CustomColor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * A game voucher from the PPOB component (games list, the game's products, user
 * and server id): a player id that the game does not take is refused when paying.
 */
@RunWith(RobolectricTestRunner.class)
public class PayPPOBGamesTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
    }

    /**
     * Expects a product to be chosen already. The detail view is read before submitting and the
     * top is read again after, because submitting puts the confirm screen on top.
     */
    private void pay(CustomFragmentActivity activity, String userId, String serverId) {
        View detail = Screens.top(activity);
        ((EditText) detail.findViewById(R.id.id_games)).setText(userId);
        ((EditText) detail.findViewById(R.id.server_id)).setText(serverId);
        detail.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        Screens.pay(server, activity, Screens.top(activity));
    }

    @Test
    public void gameVoucherIsPaidForAValidPlayerId() throws Exception {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 2, 1);
        RecyclerView games = Screens.top(activity).findViewById(R.id.list_games);
        assertEquals(1, games.getAdapter().getItemCount());
        Views.clickRow(games, 0);
        Backend.settle(server);

        View detail = Screens.top(activity);
        // The product screen reuses the list_games id; here the list holds the game's products.
        RecyclerView diamonds = detail.findViewById(R.id.list_games);
        assertEquals("86 Diamonds", Views.text(Views.row(diamonds, 0).findViewById(R.id.name_games)));
        // no ids yet
        detail.findViewById(R.id.button_submit).performClick();
        // Both ids are empty, so a toast refuses the submit before any call to the stub.
        assertEquals(activity.getString(R.string.component_ppob_games_user_id_and_server_id_warning), ShadowToast.getTextOfLatestToast());
        Views.clickRow(diamonds, 0);

        // The two ids are joined into the customer number: 12 and 3 make 123, which the stub
        // refuses.
        pay(activity, "12", "3");
        assertEquals("Player id 123 is not valid for Mobile Legends", ShadowToast.getTextOfLatestToast());
        // A refused player id stores no order.
        assertNull(server.store.find("orders", "customer_no", "123"));

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("button_confirm")).dismiss();
        // The refused payment's dialog is closed and the confirm screen popped, which leaves the
        // product screen on top for the next try.
        activity.getSupportFragmentManager().popBackStackImmediate();
        pay(activity, "87654321", "1234");
        // 87654321 and 1234 are joined into the customer number 876543211234.
        JSONObject order = server.store.find("orders", "customer_no", "876543211234");
        assertNotNull(order);
        // 19,000 + 1,000 markup + 1,500 fee
        assertEquals(21500, order.getLong("total_price"));
        // 500,000 - 21,500 leaves 478,500.
        assertEquals(500000 - 21500, server.store.find("users", "username", "budi").getLong("balance"));
    }

    @Test
    public void theTappedGameIsHighlighted() {
        CustomFragmentActivity activity = Screens.openPPOBLine(server, 2, 1);
        RecyclerView games = Screens.top(activity).findViewById(R.id.list_games);
        Views.clickRow(games, 0);
        Backend.settle(server);
        // Pops back to the games list, where the tapped row should still be marked.
        activity.getSupportFragmentManager().popBackStackImmediate();
        TextView name = Views.row(games, 0).findViewById(R.id.name_games);
        // The mark is the text colour CustomColor gives for the activity's preference.
        assertEquals(CustomColor.getColorByPref(activity), name.getCurrentTextColor());
    }
}
