/*
 * Runs an outgoing voice call on CallActivity against the backend that Backend.start() brings up,
 * and checks the stored call row, the screen's texts and its timers. budiCallsSari builds the
 * caller's screen. post sends the callee's answer straight to the backend over HTTP. The caller's
 * push is read from the store and sent again as the app's call broadcast. The main looper is
 * advanced by hand so the activity's delayed work runs at chosen times, and Backend.settle(server)
 * follows each step that sends requests, before the store is read.
 */
package com.renberel.kiospasjambi.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.RequestQueue;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.rtc.CallActivity;
import com.renberel.kiospasjambi.helper.AppController;
import com.renberel.kiospasjambi.helper.JavascriptInterface;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import stubs.backend.StubServer;

/**
 * A voice call (CallActivity). The audio page is a plain stand-in (WebRTC can't
 * run here): the test plays its part through the page's bridge (JavascriptInterface); the call's
 * states and timers are the activity's own. The conversation places the call.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {

    static void grantAudio() {
        // the call's sounds (res/raw): the media player stand-in plays any of them for 1 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The permissions are granted on the application's shadow before the activity is built, so
        // its start-up already finds them held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /**
     * Sends form as the request body to BASE_URL plus path and returns the reply as UTF-8 text;
     * the callee answers through here because the app under test is the caller's.
     */
    static String post(String path, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                com.renberel.kiospasjambi.helper.utility.ConstantsUrl.BASE_URL + path).openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST once the body is written.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // getInputStream throws an IOException on an HTTP error status, so a refused answer fails
        // the test here.
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Budi (signed in) calls Sari from the call screen; the call's reply is not yet in. */
    static CallActivity budiCallsSari() {
        // Sign-in and audio come first because setup() carries the activity through create, start
        // and resume before it returns.
        Backend.signIn("budi");
        grantAudio();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)
                .putExtra(ConstantsExtras.EXTRA_ACTION, Constants.VOICE_ACTION_CALL)
                .putExtra(ConstantsExtras.EXTRA_ROLE, Constants.VOICE_ROLE_CALLER)
                .putExtra(ConstantsExtras.EXTRA_RECEIVER_NAME, "Sari")
                .putExtra(ConstantsExtras.EXTRA_RECEIVER_PHOTO, "user-sari.png")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_USER_ID, "user-sari");
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    @Test
    public void callIsAnsweredTimedAndStopped() throws Exception {
        StubServer server = Backend.start();
        CallActivity activity = budiCallsSari();
        Backend.settle(server);

        JSONObject call = server.store.find("calls", "callee_view_uid", "user-sari");
        assertEquals("INCOMING", call.getString("status"));
        assertEquals("Sari", ((TextView) activity.findViewById(R.id.partner_name)).getText().toString());
        TextView status = activity.findViewById(R.id.call_status);
        String calling = activity.getString(R.string.voice_call_calling);
        // One second of looper time must give the calling text at least one trailing dot, so the
        // check is a prefix of the calling text plus ".".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(status.getText().toString().startsWith(calling + "."));

        // sari answers; the push that the backend sends budi reaches the screen as the app's broadcast
        String room = call.getString("room_code");
        assertTrue(post("rtc_receive", "token=token-sari&action=ACCEPT&room_code=" + room).contains("\"success\":true"));
        // The data object of the push stored for the caller supplies the room code and action
        // copied into the broadcast.
        JSONObject push = server.store.find("pushes", "to_view_uid", "user-budi").getJSONObject("data");
        activity.sendBroadcast(new Intent(ConstantsTag.BROADCAST_FILTER_CALL)
                .putExtra(ConstantsExtras.EXTRA_ROOM_CODE, push.getString("room_code"))
                .putExtra(ConstantsExtras.EXTRA_ACTION, push.getString("action")));
        shadowOf(Looper.getMainLooper()).idle();
        // After ACCEPT the status reads as ongoing, while call_time keeps the connecting text
        // until the page reports a connection.
        assertEquals(activity.getString(R.string.voice_call_ongoing), status.getText().toString());
        assertEquals(activity.getString(R.string.voice_call_connecting),
                ((TextView) activity.findViewById(R.id.call_time)).getText().toString());

        // the stand-in page joined the room
        new JavascriptInterface(activity).connected();
        // 2100 ms is two whole seconds plus a margin, so the mm:ss timer reads 00:02 rather than
        // 00:01 or 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:02", ((TextView) activity.findViewById(R.id.call_time)).getText().toString());

        // Hanging up must stop the call on the backend, so the row fetched earlier reads STOPPED,
        // and must close the screen.
        activity.findViewById(R.id.reject_layout).performClick();
        Backend.settle(server);
        assertEquals("STOPPED", call.getString("status"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A STOPPED push whose room code differs from the call's must leave the call running, and back
     * afterwards must still stop it and close the screen.
     */
    @Test
    public void aPushForAnotherRoomLeavesBackHangingUp() throws Exception {
        StubServer server = Backend.start();
        CallActivity activity = budiCallsSari();
        Backend.settle(server);
        activity.sendBroadcast(new Intent(ConstantsTag.BROADCAST_FILTER_CALL)
                .putExtra(ConstantsExtras.EXTRA_ROOM_CODE, "room-other")
                .putExtra(ConstantsExtras.EXTRA_ACTION, Constants.VOICE_ACTION_STOPPED));
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        Backend.settle(server);
        assertEquals("STOPPED", server.store.find("calls", "callee_view_uid", "user-sari").getString("status"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageLoadedBeforeTheReplyJoinsTheRoom() throws Exception {
        StubServer server = Backend.start();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // With the shared Volley queue stopped, the call request waits, so the page can report it
        // loaded before the call's reply is in.
        queue.stop();
        CallActivity activity = budiCallsSari();
        WebView page = activity.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        queue.start();
        Backend.settle(server);
        String room = server.store.find("calls", "callee_view_uid", "user-sari").getString("room_code");
        // Once the reply arrives, the activity must evaluate joinRoom with the room code in double
        // quotes; for a room code abc the script is javascript:joinRoom("abc").
        assertEquals("javascript:joinRoom(\"" + room + "\")", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void theConversationCallsTheOtherParty() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        grantAudio();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageConversationActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, "user-sari");
        MessageConversationActivity conversation = Robolectric.buildActivity(MessageConversationActivity.class, intent).setup().get();
        Backend.settle(server);
        Toolbar toolbar = conversation.findViewById(R.id.toolbar);
        // The toolbar's call item must start CallActivity; Robolectric records that intent, and
        // the test builds the call screen from it, so the conversation's extras are what the call
        // sees.
        conversation.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.message_conversation_call));

        CallActivity activity = Robolectric.buildActivity(CallActivity.class,
                shadowOf(conversation).getNextStartedActivity()).setup().get();
        Backend.settle(server);
        assertEquals("INCOMING", server.store.find("calls", "callee_view_uid", "user-sari").getString("status"));
        assertEquals("Sari", ((TextView) activity.findViewById(R.id.partner_name)).getText().toString());
    }
}
