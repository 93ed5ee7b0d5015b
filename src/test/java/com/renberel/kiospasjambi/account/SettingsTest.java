/*
 * Checks the settings screens against a new stub server with "sari" signed in. setUp keeps the
 * PrefManager from signIn, so tests can read what the app stores on the device as well as what the
 * stub stores. openSettings keeps its controller in a field, and tearDown takes it through pause,
 * stop and destroy. The last test reaches settings from the launch screen and saves a region
 * through AddressTest.pick.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.account.AccountProfileUpdateActivity;
import com.renberel.kiospasjambi.act.account.AccountSettingActivity;
import com.renberel.kiospasjambi.act.auth.LoginActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.home.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.backend.StubServer;

/**
 * Choose the language, close the account, log out of every device.
 * The Address tab shows the region picked over it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StubServer server;
    /**
     * Returned by signIn and read after actions, to see what the app kept on the device.
     */
    private PrefManager prefs;
    /**
     * Null until a test opens the settings, so tearDown checks for null. closesTheAccount never
     * opens the settings.
     */
    private ActivityController<AccountSettingActivity> settings;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        prefs = Backend.signIn("sari");
    }

    @After
    public void tearDown() {
        // leave the screen, as the user does
        if (settings != null) {
            settings.pause().stop().destroy();
        }
    }

    /**
     * Overwrites the field on each call, so opensTheSettingsAgain holds its own handle to the
     * first controller.
     */
    private AccountSettingActivity openSettings() {
        settings = Robolectric.buildActivity(AccountSettingActivity.class).setup();
        Backend.settle(server);
        return settings.get();
    }

    @Test
    public void choosesTheLanguage() throws Exception {
        // the app's settings, which the launcher keeps, offer two languages
        Backend.launch(server);
        AccountSettingActivity activity = openSettings();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.language_layout).getVisibility());
        ((Spinner) activity.findViewById(R.id.spinner_language)).setSelection(1);
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);

        assertEquals("en", prefs.getLanguage());
        assertEquals("en", server.store.find("users", "username", "sari").getString("language"));
        // The screen sets RESULT_OK for its caller after saving the language.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void opensTheSettingsAgain() throws Exception {
        // back to the account screen and straight into the settings again: the first screen is
        // paused and finishing, not yet destroyed, when the second one starts
        AccountSettingActivity first = openSettings();
        // The phone number is read from the first screen once it has loaded.
        String phone = text(first, R.id.address_phone_number);
        first.finish();
        // The first screen is paused but not stopped, so the second one is built while the first
        // still exists. The first is destroyed only afterwards.
        ActivityController<AccountSettingActivity> leaving = settings.pause();
        AccountSettingActivity activity = openSettings();
        leaving.stop().destroy();

        // Checking for non-empty first means the equality below cannot pass with two empty texts.
        assertFalse(phone.isEmpty());
        assertEquals(phone, text(activity, R.id.address_phone_number));
    }

    @Test
    public void closesTheAccount() throws Exception {
        // The close-account button sits on the profile form, not on the settings screen.
        AccountProfileUpdateActivity activity = Robolectric.buildActivity(AccountProfileUpdateActivity.class).setup().get();
        Backend.settle(server);
        activity.findViewById(R.id.close_account_button).performClick();
        Backend.settle(server);
        View dialog = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_close_account")).requireView();
        dialog.findViewById(R.id.submit_button).performClick();
        Backend.settle(server);

        // Both the stub and the device prefs record the closed account.
        assertEquals(1, server.store.find("users", "username", "sari").getInt("close_account"));
        assertEquals(1, prefs.getCloseAccount());
    }

    @Test
    public void logsOutOfEveryDevice() throws Exception {
        AccountSettingActivity activity = openSettings();
        activity.findViewById(R.id.logout_all).performClick();
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertFalse(prefs.isLoggedIn());
        // find returns null once no user holds sari's token.
        assertNull(server.store.find("users", "token", "token-sari"));
        // After logout, the screen starts the login activity.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsAndSavesThePickedRegion() throws Exception {
        // Akun Saya > Akun > Settings, the Address tab
        Activity start = Screen.launchAndTap(server, "Akun Saya", "Akun");
        // The account activity is built from the intent that the start screen recorded after the
        // taps.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        Backend.settle(server);
        // The settings item is found by its visible title string.
        Screen.tap(account.getWindow().getDecorView(), account.getString(R.string.account_setting_toolbar_title));
        settings = Robolectric.buildActivity(AccountSettingActivity.class, shadowOf(account).getNextStartedActivity()).setup();
        Backend.settle(server);
        AccountSettingActivity activity = settings.get();
        ((TabLayout) activity.findViewById(R.id.account_setting_tab)).getTabAt(0).select();

        AddressTest.pick(server, activity, R.id.address_province_button, "Sumatera Selatan");
        AddressTest.pick(server, activity, R.id.address_city_button, "Kota Palembang");
        AddressTest.pick(server, activity, R.id.address_district_button, "Ilir Timur I");
        assertEquals("Sumatera Selatan", text(activity, R.id.address_province));
        assertEquals("Kota Palembang", text(activity, R.id.address_city));
        assertEquals("Ilir Timur I", text(activity, R.id.address_district));
        // The toolbar still shows the settings title after the pickers close.
        assertEquals(activity.getString(R.string.account_setting_toolbar_title), text(activity, R.id.toolbar_title));

        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
        // The stub keys addresses by user_view_uid, and the saved address holds ids for the picked
        // names, not the names.
        JSONObject address = server.store.find("addresses", "user_view_uid", "user-sari");
        assertEquals(9, address.getInt("province"));
        assertEquals(327, address.getInt("city"));
        assertEquals(4501, address.getInt("district"));
    }

    /**
     * Reads the text of a TextView by id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
