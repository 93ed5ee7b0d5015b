/*
 * Tests turning the signed-in account into a partner and back. Each test opens the account screen
 * for a user, clicks a layout that must be visible, accepts the confirmation dialog's positive
 * button, and then checks the stub server's store. Backend.settle follows every step that talks to
 * the server, so the store checks see the finished requests.
 */
package com.renberel.kiospasjambi.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** Becoming a partner and cancelling it, from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class BecomePartnerTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /**
     * Signs in before building the screen, so the screen loads for that user; settling afterwards
     * lets its first load finish before any view is read.
     */
    private Activity openAccount(String user) {
        Backend.signIn(user);
        Activity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);
        return activity;
    }

    /**
     * The visibility check comes first, so a layout hidden for this user fails the test instead of
     * being clicked anyway; the dialog is taken as the latest one shown, so the click must be what
     * opened it.
     */
    private void confirm(Activity activity, int button) {
        View view = activity.findViewById(button);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
    }

    @Test
    public void buyerBecomesAPartner() throws Exception {
        Activity account = openAccount("budi");
        confirm(account, R.id.confirm_partner_layout);

        // Becoming a partner writes both the partner flag 1 on the user and a shop row keyed to
        // the user's view uid.
        assertEquals(1, server.store.find("users", "username", "budi").getInt("partner"));
        assertNotNull(server.store.find("shops", "partner_view_uid", "user-budi"));
        assertTrue(account.isFinishing());
        // the account screen now offers the partner settings
        assertEquals(View.VISIBLE, openAccount("budi").findViewById(R.id.layout_partner_setting).getVisibility());
    }

    @Test
    public void partnerCancelsThePartnership() throws Exception {
        Activity account = openAccount("sari");
        confirm(account, R.id.cancel_partner_layout);

        // Cancelling sets the flag back to 0 and, as the next check shows, also marks the
        // partner's item with status -1.
        assertEquals(0, server.store.find("users", "username", "sari").getInt("partner"));
        assertEquals(-1, server.store.find("items", "view_uid", "item-kopi-jambi").getInt("status"));
        assertTrue(account.isFinishing());
    }
}
