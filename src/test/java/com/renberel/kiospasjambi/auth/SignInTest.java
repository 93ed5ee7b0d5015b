/*
 * Drives LoginActivity's log-in and register screens with Robolectric against a stub backend, then
 * checks the rows in the stub's store, the session that PrefManager reads back, toasts, and
 * whether the screen finished. Each helper builds on openLogin, which sets the activity up and
 * settles the backend. openRegister and logIn start from it, and fillRegister submits the register
 * form. Every tap is followed by Backend.settle, so the backend's replies are handled before
 * anything is asserted. The privacy-link tests repeat the same walk for each log-in layout, once
 * plain and once with the white-label flag set.
 */
package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.cart.Views;
import com.renberel.kiospasjambi.helper.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backend.Store;
import stubs.backend.StubServer;

/** Register a new account, then log in with it (LoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Assigned in setUp before each test. Every helper passes it to Backend.settle, and the
     * assertions read its store.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    private LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume, and settle then delivers
        // the replies to any startup requests before the activity is returned.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        Backend.settle(server);
        return controller.get();
    }

    private LoginActivity openRegister() {
        LoginActivity activity = openLogin();
        // The register form is reached through the link on the log-in screen, so one LoginActivity
        // instance shows both screens and the tests assert on that same instance.
        activity.findViewById(R.id.login_link_to_register).performClick();
        Backend.settle(server);
        return activity;
    }

    /**
     * Every field except the username gets a fixed value, so a test varies only the username. A
     * username already in the stub gives the refusal case.
     */
    private void fillRegister(Activity activity, String username) {
        Fields.type(activity, R.id.register_name, "Rina");
        Fields.type(activity, R.id.register_username, username);
        Fields.type(activity, R.id.register_email, "rina@example.com");
        Fields.type(activity, R.id.register_phone, "081100000009");
        Fields.type(activity, R.id.register_password, "rina-pass");
        activity.findViewById(R.id.register_button).performClick();
        Backend.settle(server);
    }

    /**
     * Each call opens a fresh log-in screen. Settling after the tap means prefs, toast and
     * finishing state reflect the backend's answer.
     */
    private LoginActivity logIn(String username, String password) {
        LoginActivity activity = openLogin();
        Fields.type(activity, R.id.login_username, username);
        Fields.type(activity, R.id.login_password, password);
        activity.findViewById(R.id.login_button).performClick();
        Backend.settle(server);
        return activity;
    }

    /** Taps each privacy link in the view; each opens its page in the browser. Returns how many there were. */
    private int tapPrivacyLinks(LoginActivity activity, View view) {
        List<View> links = Views.all(view, R.id.agreement_privacy);
        for (View link : links) {
            link.performClick();
            // getNextStartedActivity pops the intent this click started, so each link is checked
            // against its own intent. When nothing was started, the action is null and the
            // assertEquals fails instead of throwing a NullPointerException.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent == null ? null : intent.getAction());
        }
        // Callers require this to be above zero, because with no links the loop asserts nothing.
        return links.size();
    }

    /** In each log-in layout, the privacy links of the log-in and the register screen open a page. */
    private void assertPrivacyLinksOpenAPage() {
        // Six layouts, 0 through 5. Each pass writes login_layout into the stub's auth_settings
        // before opening a new activity, so that screen is built with that layout.
        for (int layout = 0; layout <= 5; layout++) {
            Store.put(server.store.object("auth_settings"), "login_layout", layout);
            LoginActivity activity = openLogin();
            assertTrue("log-in layout " + layout, tapPrivacyLinks(activity, activity.findViewById(R.id.container)) > 0);
            // openRegister is called on the activity rather than through the link, and the privacy
            // links are then collected again from the register screen's container.
            activity.openRegister();
            Backend.settle(server);
            assertTrue("register layout " + layout, tapPrivacyLinks(activity, activity.findViewById(R.id.container)) > 0);
        }
    }

    @Test
    public void thePrivacyLinkOpensAPageWithoutAStoredAddress() {
        assertPrivacyLinksOpenAPage();
    }

    @Test
    public void thePrivacyLinkOpensAPageInWhiteLabelWithoutAStoredAddress() {
        // The white-label flag is written into the stub's settings and Backend.launch runs before
        // the layout loop, so every screen in the loop sees it.
        Store.put(server.store.object("settings"), "white_label_flag", 1);
        Backend.launch(server);
        assertPrivacyLinksOpenAPage();
    }

    @Test
    public void theLogInScreenShowsItsHintsAndButton() {
        LoginActivity activity = openLogin();
        // Literal English strings are compared, so changing the text of these hints or the button
        // fails this test.
        assertEquals("Username", ((TextView) activity.findViewById(R.id.login_username)).getHint().toString());
        assertEquals("Password", ((TextView) activity.findViewById(R.id.login_password)).getHint().toString());
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.login_button)).getText().toString());
    }

    @Test
    public void registerStoresTheUserAndSignsIn() throws Exception {
        LoginActivity activity = openRegister();
        fillRegister(activity, "rina");

        // The registered row is found by username. Its token and bearer must equal what
        // PrefManager holds, which shows the register reply also signed the user in.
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
        // This username already exists in the stub's users, so the expected toast names it and no
        // session is stored.
        fillRegister(activity, "budi");

        assertEquals("The username budi is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(new PrefManager(activity).isLoggedIn());
    }

    @Test
    public void registerRefusesAnEmptyField() {
        LoginActivity activity = openRegister();
        // Only name and username are typed. Email, phone and password stay empty, which must be
        // refused before any user row is written.
        Fields.type(activity, R.id.register_name, "Rina");
        Fields.type(activity, R.id.register_username, "rina");
        activity.findViewById(R.id.register_button).performClick();
        Backend.settle(server);

        assertEquals(activity.getString(R.string.register_error_empty), ShadowToast.getTextOfLatestToast());
        // A null lookup shows that no row was inserted for the typed username.
        assertEquals(null, server.store.find("users", "username", "rina"));
    }

    @Test
    public void loginStoresTheSession() {
        // These credentials match a user in the stub, and the expected token, bearer and login
        // values are the ones stored for that user.
        LoginActivity activity = logIn("sari", "sari-pass");

        PrefManager prefs = new PrefManager(activity);
        assertTrue(prefs.isLoggedIn());
        assertEquals("token-sari", prefs.getUserToken());
        assertEquals("bearer-sari", prefs.getBearerToken());
        assertEquals("user-sari", prefs.getUserLogin());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginRefusesAWrongPassword() {
        LoginActivity activity = logIn("sari", "nope");

        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(new PrefManager(activity).isLoggedIn());
        // After a refusal the screen stays open so another attempt can be made.
        assertFalse(activity.isFinishing());
    }
}
