/*
 * Signs budi in, opens the account screen, checks the shown user, confirms log-out in its
 * AlertDialog, and then checks the stored session, the stub's logouts table and that LoginActivity
 * was started.
 */
package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.helper.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.StubServer;

/** The account screen shows the signed-in user, and its log-out clears the session. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutFromTheAccountScreenClearsTheSession() throws Exception {
        StubServer server = Backend.start();
        // signIn returns the PrefManager, which is kept to check the session after log-out.
        PrefManager prefs = Backend.signIn("budi");
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);

        assertEquals("budi", ((TextView) activity.findViewById(R.id.account_username)).getText().toString());
        assertEquals("Budi", ((TextView) activity.findViewById(R.id.account_name)).getText().toString());

        activity.findViewById(R.id.layout_logout).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Log-out asks for confirmation first; the positive button goes ahead.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertFalse(prefs.isLoggedIn());
        assertEquals("", prefs.getUserToken());
        // Exactly one logouts row with user_id 1 is recorded in the stub.
        assertEquals(1, server.store.filter("logouts", row -> row.optInt("user_id") == 1).length());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Other activities may be started before the login one, so this loop skips started intents
        // until it reaches LoginActivity. If there is none, next ends as null and the assertion
        // below fails with a NullPointerException.
        while (next != null && !LoginActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
