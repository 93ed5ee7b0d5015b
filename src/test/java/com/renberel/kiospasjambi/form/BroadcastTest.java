/*
 * Hosts MyAppBroadcastFragment for the signed-in admin under Robolectric, with a fresh StubServer
 * per test, and sends a text or an image broadcast through its confirm dialog. Each test reads
 * back the messages whose sender is the app, with fromApp, and the rows of the broadcasts table.
 * The tests cover an empty text that is not sent, a text reaching users but not the sender,
 * recipients narrowed by city or driver kind, and an image uploaded before its message is sent.
 * The send helper drives the spinners, the city dialog and the comment field in a fixed order
 * before confirming.
 */
package com.renberel.kiospasjambi.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.admin.AdminEditors;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBroadcastFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/**
 * The admin's broadcast (MyAppBroadcastFragment, hosted here in the app's
 * fragment activity): a text and an image go to the app's users as messages from the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastTest {

    /**
     * The tag "broadcast" lets the image test find the fragment and call its onActivityResult.
     */
    private static CustomFragmentActivity open(StubServer server) {
        Backend.signIn("ani");
        return Backend.host(server, new MyAppBroadcastFragment(), "broadcast");
    }

    /**
     * Keeps messages sent from the app to one recipient; optString returns "" for a missing key,
     * so rows without either field never match.
     */
    private static JSONArray fromApp(StubServer server, String to) {
        return server.store.filter("messages", m -> "kiospasjambi".equals(m.optString("from_view_uid"))
                && to.equals(m.optString("to_view_uid")));
    }

    @Test
    public void textBroadcastReachesEveryUser() throws Exception {
        StubServer server = Backend.start();
        CustomFragmentActivity host = open(server);
        assertEquals("Choose a city", ((android.widget.TextView) host.findViewById(R.id.city_name)).getHint().toString());

        // an empty text is not sent
        host.findViewById(R.id.send_broadcast).performClick();
        // No dialog at all means the empty text was stopped before the confirm dialog.
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) host.findViewById(R.id.comment)).setText("Market closed on Sunday");
        host.findViewById(R.id.send_broadcast).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        // After a confirmed send the hosting screen closes.
        assertTrue(host.isFinishing());
        assertEquals(1, fromApp(server, "user-sari").length());
        // The signed-in admin's own account gets no copy of the broadcast.
        assertEquals(0, fromApp(server, "user-ani").length());
        // Reads the recipient's message list through the app_user_message endpoint with that
        // user's bearer token. The newest entry is expected to be the conversation with the app,
        // carrying the broadcast text.
        JSONObject budi = new JSONObject(com.renberel.kiospasjambi.message.ConversationTest.get(server,
                "app_user_message?hide_driver=1&page=1", "bearer-budi"));
        JSONObject top = budi.getJSONObject("data").getJSONArray("data").getJSONObject(0);
        assertEquals("kiospasjambi", top.getString("to_view_uid"));
        assertEquals("Market closed on Sunday", top.getJSONObject("message").getString("content"));
    }

    /** Sends the text to the chosen recipients, city (its row in the city list, -1 none) and driver kind (-1 none). */
    private static void send(StubServer server, int users, int cityRow, int kind, String text) {
        CustomFragmentActivity host = open(server);
        ((Spinner) host.findViewById(R.id.my_app_user_spinner)).setSelection(users);
        // A negative row skips the city dialog entirely and leaves the city unset.
        if (cityRow >= 0) {
            host.findViewById(R.id.city_name_layout).performClick();
            // Idles so that the city dialog is shown before its list is read.
            ShadowLooper.idleMainLooper();
            RecyclerView cities = ShadowDialog.getLatestDialog().findViewById(R.id.list_city);
            // Clicking the city name in the chosen row picks that city and closes the list.
            AdminEditors.laidOut(cities).getChildAt(cityRow).findViewById(R.id.city_name).performClick();
        }
        // A negative kind leaves the driver spinner at its default.
        if (kind >= 0) {
            ((Spinner) host.findViewById(R.id.my_app_driver_spinner)).setSelection(kind);
        }
        ((EditText) host.findViewById(R.id.comment)).setText(text);
        // The confirm dialog appears only for a non-empty text; its positive button sends, and
        // settle waits for the server.
        host.findViewById(R.id.send_broadcast).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);
    }

    /** A chosen city keeps the text to users whose address is there, a chosen kind to drivers of that kind. */
    @Test
    public void cityAndDriverKindNarrowTheRecipients() throws Exception {
        StubServer server = Backend.start();
        // Only a user whose address is in the chosen city receives it.
        send(server, MyAppBroadcastFragment.USER_CUSTOMER, 0, -1, "Promo in Jambi"); // Jambi (156): budi's address; rudi has none
        assertEquals(1, fromApp(server, "user-budi").length());
        assertEquals(0, fromApp(server, "user-rudi").length());
        // A kind that neither driver has reaches no driver.
        send(server, MyAppBroadcastFragment.USER_DRIVER, -1, 1, "Car drivers only"); // Mobil (1): dodi and eko drive Ojek (0)
        assertEquals(0, fromApp(server, "user-dodi").length() + fromApp(server, "user-eko").length());
        JSONArray rows = server.store.table("broadcasts");
        // The two sends stored rows 0 and 1; the first recorded city 156 and the second courier 1,
        // joined as "156 1".
        assertEquals("156 1", rows.getJSONObject(0).getString("city") + " " + rows.getJSONObject(1).getString("courier"));
    }

    @Test
    public void imageBroadcastIsUploadedThenSent() throws Exception {
        StubServer server = Backend.start();
        CustomFragmentActivity host = open(server);

        // Writes a plain 8×8 PNG into the app's cache directory to serve as the cropped image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "promo.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        MyAppBroadcastFragment fragment = (MyAppBroadcastFragment) host.getSupportFragmentManager().findFragmentByTag("broadcast");
        // Delivers the cropper's result directly, so the fragment gets the image's Uri under the
        // RESULT_URI extra without any crop screen being run.
        fragment.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(png)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        JSONArray toBudi = fromApp(server, "user-budi");
        assertEquals(1, toBudi.length());
        // The image message is stored with type 1, and its content is a URL to the uploaded file.
        assertEquals(1, toBudi.getJSONObject(0).getInt("type"));
        String url = toBudi.getJSONObject(0).getString("content");
        // The last path segment of that URL names the file saved under message/ in the store,
        // which must not be empty.
        assertTrue(server.store.file("message/" + url.substring(url.lastIndexOf('/') + 1)).length > 0);
        // One broadcast row is recorded for the image.
        assertEquals(1, server.store.table("broadcasts").length());
    }
}
