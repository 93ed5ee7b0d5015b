/*
 * Robolectric tests of verifying the phone, verifying the email and changing the email, each with
 * a code, run against a stub backend with a user signed in before each test. Each flow starts on
 * AccountActivity, takes the intent that a tap there starts, and builds the target screen from
 * that intent so its extras carry over. The test then reads the code the stub stored (in
 * phone_codes, email_codes or email_changes, under user_id 1) and types it. Requests that need a
 * confirmation dialog go through confirm, and Backend.settle follows each step before the users
 * row and the screen's finishing state are checked.
 */
package com.renberel.kiospasjambi.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.account.AccountProfileUpdateActivity;
import com.renberel.kiospasjambi.act.auth.VerifyChangeEmailActivity;
import com.renberel.kiospasjambi.act.auth.VerifyEmailActivity;
import com.renberel.kiospasjambi.act.auth.VerifyPhoneActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/** Verify the phone and the email, and change the email, each with its code. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {
    /**
     * Assigned in setUp; the code tables and the users row are read from its store.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The codes the tests read are stored under user_id 1 for the user signed in here.
        Backend.signIn("budi");
    }

    private void typeCode(Activity activity, String pin) {
        // Settling after typing lets the verify request get its answer before the caller checks.
        Fields.typeCode(activity, pin);
        Backend.settle(server);
    }

    /**
     * Clicks the positive button of the most recent dialog. Callers invoke it right after the tap
     * that shows a confirmation, and settle afterwards.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The account screen, and the activity that its given button starts. */
    private Intent startFromAccount(int buttonId) {
        // Settling before the tap lets the account data load, so the warning and edit buttons act
        // on loaded state.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);
        account.findViewById(buttonId).performClick();
        // Returns null if the tap started nothing, in which case callers fail at getComponent.
        return shadowOf(account).getNextStartedActivity();
    }

    private VerifyPhoneActivity requestPhoneCode() {
        Intent intent = startFromAccount(R.id.phone_verified_warning);
        // The target is checked first, then built from this intent so that its extras reach
        // VerifyPhoneActivity.
        assertEquals(VerifyPhoneActivity.class.getName(), intent.getComponent().getClassName());
        VerifyPhoneActivity activity = Robolectric.buildActivity(VerifyPhoneActivity.class, intent).setup().get();
        Backend.settle(server);
        // The code request needs confirming, and settling afterwards means the stub has stored a
        // pin by the time the caller reads phone_codes.
        activity.findViewById(R.id.request_button).performClick();
        confirm();
        Backend.settle(server);
        return activity;
    }

    @Test
    public void verifiesThePhoneWithTheTextedCode() throws Exception {
        VerifyPhoneActivity activity = requestPhoneCode();
        // The pin is taken straight from the stub's store, standing in for the texted message.
        String pin = server.store.find("phone_codes", "user_id", 1).getString("pin");
        typeCode(activity, pin);

        assertEquals(1, server.store.find("users", "username", "budi").getInt("verified_phone"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesAWrongPhoneCode() throws Exception {
        VerifyPhoneActivity activity = requestPhoneCode();
        // A fixed code that the test expects the stub to refuse.
        typeCode(activity, "00000");

        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast());
        // optInt returns 0 when the field is absent, so this passes whether the row lacks
        // verified_phone or holds 0.
        assertEquals(0, server.store.find("users", "username", "budi").optInt("verified_phone"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void verifiesTheEmailWithTheMailedCode() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);
        account.findViewById(R.id.email_verified_warning).performClick();
        // For the email, the confirmation appears on the account screen itself, and the verify
        // screen is started only once the stub answers, so the intent is read after settling.
        confirm();
        Backend.settle(server);
        Intent intent = shadowOf(account).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), intent.getComponent().getClassName());

        VerifyEmailActivity activity = Robolectric.buildActivity(VerifyEmailActivity.class, intent).setup().get();
        typeCode(activity, server.store.find("email_codes", "user_id", 1).getString("pin"));

        assertEquals(1, server.store.find("users", "username", "budi").getInt("verified_email"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changesTheEmailOnceItsCodeIsGiven() throws Exception {
        Intent intent = startFromAccount(R.id.layout_edit_profile);
        AccountProfileUpdateActivity form = Robolectric.buildActivity(AccountProfileUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        ((EditText) form.findViewById(R.id.account_email)).setText("budi.new@example.com");
        // The check menu item submits the profile form with the new email.
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject user = server.store.find("users", "username", "budi");
        // The stored email is still the old one, because the change waits for its code.
        assertEquals("budi@example.com", user.getString("email"));
        Intent verify = shadowOf(form).getNextStartedActivity();
        assertEquals(VerifyChangeEmailActivity.class.getName(), verify.getComponent().getClassName());

        VerifyChangeEmailActivity activity = Robolectric.buildActivity(VerifyChangeEmailActivity.class, verify).setup().get();
        typeCode(activity, server.store.find("email_changes", "user_id", 1).getString("pin"));

        // This is the same row object that was fetched before the code was typed, so the check
        // passes only if the stub updates that row in place.
        assertEquals("budi.new@example.com", user.getString("email"));
        assertTrue(activity.isFinishing());
    }
}
