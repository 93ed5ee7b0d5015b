/*
 * Changes the password on the second page of the settings pager, with "budi" signed in against a
 * new stub server. setUp builds the settings activity, settles, moves the pager to item 1 and
 * settles again, so every test starts on the password page. The change helper fills the three
 * fields and presses the toolbar check item. Each test then reads the stub's "users" record and
 * the latest toast.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Change the password in the settings' password tab; the old one must match. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    private StubServer server;
    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<AccountSettingActivity> controller;
    private AccountSettingActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        Backend.signIn("budi");
        controller = Robolectric.buildActivity(AccountSettingActivity.class).setup();
        activity = controller.get();
        Backend.settle(server);
        ((ViewPager) activity.findViewById(R.id.account_setting_pager)).setCurrentItem(1);
        // The second settle follows the page switch, so the password page's fields are ready
        // before a test fills them.
        Backend.settle(server);
    }

    @After
    public void tearDown() {
        // leave the screen, as the user does
        controller.pause().stop().destroy();
    }

    /**
     * The repeat field always gets the new password, so these tests never reach a mismatch between
     * new and repeat.
     */
    private void change(String oldPassword, String newPassword) {
        ((EditText) activity.findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.repeat_password)).setText(newPassword);
        // clickMenuItem goes through the activity's options-menu handling, as a tap on the
        // toolbar's check item would.
        shadowOf(activity).clickMenuItem(R.id.check);
        Backend.settle(server);
    }

    @Test
    public void changesThePassword() throws Exception {
        change("budi-pass", "budi-new-pass");

        assertEquals("budi-new-pass", server.store.find("users", "username", "budi").getString("password"));
        assertEquals("Your password was changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAWrongOldPassword() throws Exception {
        change("not-budi", "budi-new-pass");

        assertEquals("The old password is wrong", ShadowToast.getTextOfLatestToast());
        // A refused change leaves the stored password as the one seeded for budi.
        assertEquals("budi-pass", server.store.find("users", "username", "budi").getString("password"));
    }
}
