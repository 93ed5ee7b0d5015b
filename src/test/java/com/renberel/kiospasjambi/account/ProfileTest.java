/*
 * Edits the profile and ends driver status through the account screens, each test with its own new
 * stub server and signed-in user: sari for the profile, dodi for the driver item. Form edits are
 * saved with the toolbar check item and read back from the stub's "users" record. The first test
 * also reopens the account screen to see the saved name on screen. The photo test answers the
 * form's crop request itself with a small PNG written to the cache dir.
 */
package com.renberel.kiospasjambi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.account.AccountProfileUpdateActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.StubServer;

/**
 * Edit the profile from the account screen; the stub keeps it and the profile shows it.
 * A driver stops being one from the account screen's driver item.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void editsTheNameAndPhone() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("sari");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);
        // signed in, the account screen shows the profile page and neither "Log in" nor "Try again"
        assertFalse(account.findViewById(R.id.need_login_button).isShown());
        assertFalse(account.findViewById(R.id.no_connection_button).isShown());
        // The height is checked as well, since a view can be visible and still have no size.
        assertTrue(account.findViewById(R.id.profile_layout).getHeight() > 0);
        account.findViewById(R.id.layout_edit_profile).performClick();
        // The edit item starts the profile form, whose intent is reused to build the form below.
        Intent intent = shadowOf(account).getNextStartedActivity();

        AccountProfileUpdateActivity form = Robolectric.buildActivity(AccountProfileUpdateActivity.class, intent).setup().get();
        Backend.settle(server);
        // The form loads the stored email from the stub before any edit.
        assertEquals("sari@example.com", ((EditText) form.findViewById(R.id.account_email)).getText().toString());
        ((EditText) form.findViewById(R.id.account_name)).setText("Sari Dewi");
        ((EditText) form.findViewById(R.id.account_phone)).setText("081200000002");
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);

        JSONObject user = server.store.find("users", "username", "sari");
        assertEquals("Sari Dewi", user.getString("name"));
        assertEquals("081200000002", user.getString("phone"));
        // Saving finishes the form once the stub holds the new values.
        assertTrue(form.isFinishing());

        // A new account activity, built after the save, reads the name back from the stub.
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);
        assertEquals("Sari Dewi", ((TextView) again.findViewById(R.id.account_name)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the form decodes the photo with ImageDecoder
    public void uploadsAPhoto() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("sari");
        AccountProfileUpdateActivity form = Robolectric.buildActivity(AccountProfileUpdateActivity.class).setup().get();
        Backend.settle(server);

        // the photo is picked and cropped in the crop screen, which hands back the file
        form.findViewById(R.id.account_photo).performClick();
        // The request is taken with its request code, so that receiveResult can hand the result
        // back to the form's matching handler.
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        File file = new File(form.getCacheDir(), "cropped.png");
        // An 8 by 8 red bitmap is enough to give a real PNG that decodes and uploads as a
        // non-empty file.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The cropped file's URI goes back under the cropper's result extra key, as the crop
        // screen returns it.
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(file)));
        Backend.settle(server);
        shadowOf(form).clickMenuItem(R.id.check);
        Backend.settle(server);

        String photo = server.store.find("users", "username", "sari").getString("photo");
        // The user's "photo" field names a file kept by the stub, and that file must hold bytes.
        assertTrue(server.store.file(photo).length > 0);
        assertTrue(form.isFinishing());
    }

    @Test
    public void aDriverStopsBeingOne() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("dodi");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Backend.settle(server);
        View item = account.findViewById(R.id.cancel_driver_layout);
        // The driver item is visible for dodi, who is a driver in the stub's data.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertEquals(0, server.store.find("users", "username", "dodi").getInt("driver"));
        // The drivers record is found by dodi's user_id, which is 3 in the stub's data.
        JSONObject driver = server.store.find("drivers", "user_id", 3);
        assertEquals(0, driver.getInt("driver_status"));
        assertEquals(0, driver.getInt("driver_order"));
        assertEquals("You are no longer a driver", ShadowToast.getTextOfLatestToast());
        // The account screen finishes after the change and shows the toast checked above.
        assertTrue(account.isFinishing());
    }
}
