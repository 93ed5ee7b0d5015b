package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.helper.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Issue 5, jobs 1 and 2: register a new account, then log in with it (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    private LoginActivity openLogin() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Backend.settle(server);
        return controller.get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private LoginActivity openRegister() {
        LoginActivity activity = openLogin();
        activity.findViewById(R.id.login_link_to_register).performClick();
        Backend.settle(server);
        return activity;
    }

    private void fillRegister(Activity activity, String username) {
        type(activity, R.id.register_name, "Rina");
        type(activity, R.id.register_username, username);
        type(activity, R.id.register_email, "rina@example.com");
        type(activity, R.id.register_phone, "081100000009");
        type(activity, R.id.register_password, "rina-pass");
        activity.findViewById(R.id.register_button).performClick();
        Backend.settle(server);
    }

    @Test
    public void registerStoresTheUserAndSignsIn() throws Exception {
        LoginActivity activity = openRegister();
        fillRegister(activity, "rina");

        JSONObject user = server.store.find("users", "username", "rina");
        assertNotNull(user);
        assertEquals("rina@example.com", user.getString("email"));
        assertEquals("rina-pass", user.getString("password"));
        PrefManager prefs = new PrefManager(activity);
        assertTrue(prefs.isLoggedIn());
        assertEquals(user.getString("token"), prefs.getUserToken());
        assertEquals(user.getString("bearer"), prefs.getBearerToken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerRefusesATakenUsername() {
        LoginActivity activity = openRegister();
        fillRegister(activity, "budi");

        assertEquals("The username budi is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(new PrefManager(activity).isLoggedIn());
    }

    @Test
    public void registerRefusesAnEmptyField() {
        LoginActivity activity = openRegister();
        type(activity, R.id.register_name, "Rina");
        type(activity, R.id.register_username, "rina");
        activity.findViewById(R.id.register_button).performClick();
        Backend.settle(server);

        assertEquals(activity.getString(R.string.register_error_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.store.find("users", "username", "rina"));
    }

    @Test
    public void loginStoresTheSession() {
        LoginActivity activity = openLogin();
        type(activity, R.id.login_username, "sari");
        type(activity, R.id.login_password, "sari-pass");
        activity.findViewById(R.id.login_button).performClick();
        Backend.settle(server);

        PrefManager prefs = new PrefManager(activity);
        assertTrue(prefs.isLoggedIn());
        assertEquals("token-sari", prefs.getUserToken());
        assertEquals("bearer-sari", prefs.getBearerToken());
        assertEquals("user-sari", prefs.getUserLogin());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRefusesAWrongPassword() {
        LoginActivity activity = openLogin();
        type(activity, R.id.login_username, "sari");
        type(activity, R.id.login_password, "nope");
        activity.findViewById(R.id.login_button).performClick();
        Backend.settle(server);

        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(new PrefManager(activity).isLoggedIn());
        assertFalse(activity.isFinishing());
    }
}
