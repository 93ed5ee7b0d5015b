package com.renberel.kiospasjambi.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.CustomFragmentActivity;
import com.renberel.kiospasjambi.fragment.myapp.MyAppBroadcastFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.backend.StubServer;

/**
 * Issue 15, job 5: the admin's broadcast (MyAppBroadcastFragment, hosted here in the app's
 * fragment activity): a text and an image go to the app's users as messages from the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BroadcastTest {

    private static CustomFragmentActivity open(StubServer server) {
        Backend.signIn("ani");
        return Backend.host(server, new MyAppBroadcastFragment(), "broadcast");
    }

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
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) host.findViewById(R.id.comment)).setText("Market closed on Sunday");
        host.findViewById(R.id.send_broadcast).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        assertTrue(host.isFinishing());
        assertEquals(1, fromApp(server, "user-sari").length());
        assertEquals(0, fromApp(server, "user-ani").length());
        JSONObject budi = new JSONObject(com.renberel.kiospasjambi.message.ConversationTest.get(server,
                "app_user_message?hide_driver=1&page=1", "bearer-budi"));
        JSONObject top = budi.getJSONObject("data").getJSONArray("data").getJSONObject(0);
        assertEquals("kiospasjambi", top.getString("to_view_uid"));
        assertEquals("Market closed on Sunday", top.getJSONObject("message").getString("content"));
    }

    @Test
    public void imageBroadcastIsUploadedThenSent() throws Exception {
        StubServer server = Backend.start();
        CustomFragmentActivity host = open(server);

        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "promo.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        MyAppBroadcastFragment fragment = (MyAppBroadcastFragment) host.getSupportFragmentManager().findFragmentByTag("broadcast");
        fragment.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", Uri.fromFile(png)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(server);

        JSONArray toBudi = fromApp(server, "user-budi");
        assertEquals(1, toBudi.length());
        assertEquals(1, toBudi.getJSONObject(0).getInt("type"));
        String url = toBudi.getJSONObject(0).getString("content");
        assertTrue(server.store.file("message/" + url.substring(url.lastIndexOf('/') + 1)).length > 0);
        assertEquals(1, server.store.table("broadcasts").length());
    }
}
