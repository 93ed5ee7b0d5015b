/*
 * Tests of the forgotten-password flow against the stub backend. askForCode opens the login,
 * follows its forgot link's intent into ForgotActivity, types an email and sends it, settling so
 * the stub's reply is applied. The main test reads the pin the stub stored in password_resets,
 * types it, validates it and sets a new password. The other two tests check that an unknown email
 * or a wrong code leaves the stored data unchanged.
 */
package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.ForgotActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Reset a forgotten password with the mailed code (ForgotActivity). */
@RunWith(RobolectricTestRunner.class)
public class ForgotTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    /** The forgot screen, opened from the login, asks for a code mailed to this address. */
    private ForgotActivity askForCode(String email) {
        // The login screen is settled before its forgot link is tapped.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.settle(server);
        login.findViewById(R.id.login_forgot_password).performClick();
        // Robolectric records the started intent but does not launch it, so the test checks the
        // target and then builds ForgotActivity from that intent.
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotActivity.class.getName(), intent.getComponent().getClassName());
        ForgotActivity activity = Robolectric.buildActivity(ForgotActivity.class, intent).setup().get();
        Fields.type(activity, R.id.forgot_email, email);
        activity.findViewById(R.id.send_email).performClick();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void resetsThePasswordWithTheMailedCode() throws Exception {
        ForgotActivity activity = askForCode("sari@example.com");

        // The pin comes from the row the stub wrote for this email, so the test types the same
        // code the user would receive.
        String pin = server.store.find("password_resets", "email", "sari@example.com").getString("pin");
        Fields.typeCode(activity, pin);
        activity.findViewById(R.id.validate_button).performClick();
        Backend.settle(server);

        Fields.type(activity, R.id.password, "sari-new-pass");
        Fields.type(activity, R.id.repeat_password, "sari-new-pass");
        // Both password fields hold the same value before reset is tapped.
        activity.findViewById(R.id.reset).performClick();
        Backend.settle(server);

        JSONObject user = server.store.find("users", "username", "sari");
        assertEquals("sari-new-pass", user.getString("password"));
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAnUnknownEmail() {
        ForgotActivity activity = askForCode("nobody@example.com");

        assertEquals("No account uses the email nobody@example.com", ShadowToast.getTextOfLatestToast());
        // Nothing is written to password_resets for an unknown address.
        assertEquals(0, server.store.table("password_resets").length());
        // The send button stays enabled, so another email can be tried.
        assertTrue(activity.findViewById(R.id.send_email).isEnabled());
    }

    @Test
    public void refusesAWrongCode() throws Exception {
        ForgotActivity activity = askForCode("sari@example.com");

        // This test relies on "000000" not being the pin the stub stored.
        Fields.typeCode(activity, "000000");
        activity.findViewById(R.id.validate_button).performClick();
        Backend.settle(server);

        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The password is still the original "sari-pass".
        assertEquals("sari-pass", server.store.find("users", "username", "sari").getString("password"));
    }
}
