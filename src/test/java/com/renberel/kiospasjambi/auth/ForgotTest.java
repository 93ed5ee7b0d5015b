package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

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

/** Issue 5, job 4: reset a forgotten password with the mailed code (ForgotActivity). */
@RunWith(RobolectricTestRunner.class)
public class ForgotTest {
    private static final int[] INPUTS = {R.id.verify_input_1, R.id.verify_input_2, R.id.verify_input_3,
            R.id.verify_input_4, R.id.verify_input_5, R.id.verify_input_6};

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private ForgotActivity openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Backend.settle(server);
        login.findViewById(R.id.login_forgot_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ForgotActivity.class, intent).setup().get();
    }

    @Test
    public void resetsThePasswordWithTheMailedCode() throws Exception {
        ForgotActivity activity = openFromLogin();
        type(activity, R.id.forgot_email, "sari@example.com");
        activity.findViewById(R.id.send_email).performClick();
        Backend.settle(server);

        String pin = server.store.find("password_resets", "email", "sari@example.com").getString("pin");
        for (int i = 0; i < INPUTS.length; i++) {
            type(activity, INPUTS[i], pin.substring(i, i + 1));
        }
        activity.findViewById(R.id.validate_button).performClick();
        Backend.settle(server);

        type(activity, R.id.password, "sari-new-pass");
        type(activity, R.id.repeat_password, "sari-new-pass");
        activity.findViewById(R.id.reset).performClick();
        Backend.settle(server);

        JSONObject user = server.store.find("users", "username", "sari");
        assertEquals("sari-new-pass", user.getString("password"));
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAnUnknownEmail() {
        ForgotActivity activity = openFromLogin();
        type(activity, R.id.forgot_email, "nobody@example.com");
        activity.findViewById(R.id.send_email).performClick();
        Backend.settle(server);

        assertEquals("No account uses the email nobody@example.com", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.table("password_resets").length());
        assertTrue(activity.findViewById(R.id.send_email).isEnabled());
    }

    @Test
    public void refusesAWrongCode() throws Exception {
        ForgotActivity activity = openFromLogin();
        type(activity, R.id.forgot_email, "sari@example.com");
        activity.findViewById(R.id.send_email).performClick();
        Backend.settle(server);

        for (int id : INPUTS) {
            type(activity, id, "0");
        }
        activity.findViewById(R.id.validate_button).performClick();
        Backend.settle(server);

        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("sari-pass", server.store.find("users", "username", "sari").getString("password"));
    }
}
