/*
 * Drives the conversation screen end to end against a stub backend. Each test starts the stub with
 * Backend.start, signs a user in and opens MessageConversationActivity through an Intent whose
 * extras name the parties. After each action it calls Backend.settle, so the screen's requests are
 * answered before the list adapter is checked. Attachments arrive by calling the fragment's
 * onActivityResult directly with an Intent that carries the chosen Uri, in the form the cropper or
 * file picker would return it. between and sent read what reached the stub's store, and get
 * fetches the other party's view over HTTP with a bearer token.
 */
package com.renberel.kiospasjambi.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.canhub.cropper.CropImage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.fragment.message.MessageConversationFragment;
import com.renberel.kiospasjambi.helper.utility.ConstantRequests;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.StubServer;

/** A conversation with a seller, and the admin's conversation with a user. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /**
     * Selects the stored messages exchanged between two view uids in either direction, so a count
     * covers both parties; the first test reads its indexes as send order.
     */
    private static JSONArray between(StubServer server, String a, String b) {
        return server.store.filter("messages", m -> (a.equals(m.optString("from_view_uid")) && b.equals(m.optString("to_view_uid")))
                || (b.equals(m.optString("from_view_uid")) && a.equals(m.optString("to_view_uid"))));
    }

    /**
     * Writes the bytes into the app's cache directory and returns a file Uri, so the fragment
     * reads a real attachment; a second call with the same name overwrites the earlier file.
     */
    private static Uri file(String name, byte[] data) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }

    /**
     * Starts from two stored messages between budi and sari. An empty send must store nothing, a
     * text adds a third row, and a cropped picture and a picked PDF add a fourth and a fifth.
     * Removing the text leaves four rows, and sari's side returns the same four.
     */
    @Test
    public void buyerSendsTextImageAndFileToSellerAndRemovesOne() throws Exception {
        StubServer server = Backend.start();
        MessageConversationActivity activity = budiAttachesForSari(server);
        ListView list = activity.findViewById(R.id.list);
        // Two messages between budi and sari are already in the stub before the test acts.
        assertEquals(2, list.getAdapter().getCount());

        // an empty message is not sent
        activity.findViewById(R.id.btn_send).performClick();
        // Settling after the empty send lets any request finish, so the later count of 2 shows
        // that nothing was posted, not merely that nothing was posted yet.
        Backend.settle(server);
        assertEquals(2, between(server, "user-budi", "user-sari").length());

        ((EditText) activity.findViewById(R.id.msg_input)).setText("I take both");
        // The clock is read before the click and read again at the check, so a minute that turns
        // during the send still passes: sent at 09:59:59 and shown as 10:00, the time matches the
        // second format.
        java.util.Date sent = new java.util.Date();
        activity.findViewById(R.id.btn_send).performClick();
        Backend.settle(server);
        assertEquals(3, list.getAdapter().getCount());
        // sent now, by this phone's clock
        java.text.SimpleDateFormat clock = Backend.shownTime("HH:mm");
        String time = ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.time)).getText().toString();
        assertTrue(time, time.equals(clock.format(sent)) || time.equals(clock.format(new java.util.Date())));

        MessageConversationFragment fragment = (MessageConversationFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The cropper's result extra carries the picture Uri under its key; three bytes are
        // enough, because only the row count, the stored type and the image visibility are
        // checked.
        Intent cropped = new Intent().putExtra("com.canhub.cropper.RESULT_URI", file("durian.png", new byte[]{1, 2, 3}));
        fragment.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK, cropped);
        // waitFor reports whether the adapter reached four rows, and the assertion fails if it
        // never does.
        assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 4));

        fragment.onActivityResult(ConstantRequests.REQUEST_READ_MESSAGE_ATTACH, Activity.RESULT_OK,
                new Intent().setData(file("list.pdf", "prices".getBytes())));
        assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 5));
        // a file names no order: no order button above its download button
        assertEquals(android.view.View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.order).getVisibility());
        // only the picture shows its image: no gap above a text or a file
        assertEquals(android.view.View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.image).getVisibility());
        assertEquals(android.view.View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.image).getVisibility());
        // Rows 2, 3 and 4 are the text, the picture and the file, so only row 3 may show its image
        // view.
        assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.image).getVisibility());

        JSONArray all = between(server, "user-budi", "user-sari");
        assertEquals(5, all.length());
        // In store order, index 2 is the text, index 3 the picture with type 1, and index 4 the
        // PDF with type 2, whose content begins with its file name followed by a tilde.
        JSONObject image = all.getJSONObject(3);
        assertEquals(1, image.getInt("type"));
        JSONObject pdf = all.getJSONObject(4);
        assertEquals(2, pdf.getInt("type"));
        assertTrue(pdf.getString("content").startsWith("list.pdf~"));

        // remove the text just sent
        fragment.removeMessage(all.getJSONObject(2).getString("view_uid"));
        // The view_uid of store index 2, the text sent above, went straight to removeMessage
        // rather than through the row's controls; settling lets the removal request finish before
        // the count.
        Backend.settle(server);
        assertEquals(4, list.getAdapter().getCount());

        // the seller's side shows the conversation with the new messages
        JSONObject sari = new JSONObject(get(server, "app_user_message_show?from_type=2&to_type=0&to_view_uid=user-budi", "bearer-sari"));
        // Sari asks with her own token and the parties reversed: the four remaining messages come
        // back, and the first carries role 1.
        assertEquals(4, sari.getJSONObject("data").getJSONObject("result").getJSONArray("data").length());
        assertEquals(1, sari.getJSONObject("data").getJSONObject("result").getJSONArray("data").getJSONObject(0).getInt("role"));
    }

    /**
     * Content streams whose available() returns 0 must still be uploaded byte for byte. The
     * picture and the notes each become one message, and the bytes the stub keeps equal the
     * originals.
     */
    @Test
    public void aPictureAndAFileWhoseStreamsTellNoSizeAreSentWhole() throws Exception {
        StubServer server = Backend.start();
        MessageConversationActivity activity = budiAttachesForSari(server);
        ListView list = activity.findViewById(R.id.list);
        MessageConversationFragment fragment = (MessageConversationFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // a provider's streams, as a cloud drive gives them, that tell no size before they are read
        byte[] picture = {1, 2, 3, 4, 5};
        byte[] notes = "durian 50000, rambutan 20000".getBytes();
        Uri pictureUri = Uri.parse("file:///storage/durian.png");
        Uri notesUri = Uri.parse("file:///storage/notes.txt");
        // registerInputStream makes the content resolver answer this Uri with the given stream.
        // Because available() reports 0, a reader that sized its buffer from it would send
        // nothing, and the array checks at the end would catch that.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(pictureUri, new ByteArrayInputStream(picture) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(notesUri, new ByteArrayInputStream(notes) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });

        // The cropper and picker results carry provider Uris here, not files written by file().
        fragment.onActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("com.canhub.cropper.RESULT_URI", pictureUri));
        assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 3));
        fragment.onActivityResult(ConstantRequests.REQUEST_READ_MESSAGE_ATTACH, Activity.RESULT_OK, new Intent().setData(notesUri));
        assertTrue(Backend.waitFor(() -> list.getAdapter().getCount() == 4));

        // Indexes 2 and 3 are the new picture and the new notes, after the two stored messages.
        JSONArray all = between(server, "user-budi", "user-sari");
        assertArrayEquals(picture, sent(server, all.getJSONObject(2)));
        assertArrayEquals(notes, sent(server, all.getJSONObject(3)));
    }

    /** The file that a message names, as the backend keeps it. */
    private static byte[] sent(StubServer server, JSONObject message) throws Exception {
        // The content holds a path, and the part after message_file/ is the file's name under the
        // stub's message/ folder; content ending in message_file/abc.png is read from
        // message/abc.png.
        String content = message.getString("content");
        return server.store.file("message/" + content.substring(content.indexOf("message_file/") + "message_file/".length()));
    }

    /**
     * A text that contains an order number gets an order button labelled with that number. The
     * button opens the order detail for a known number and shows a not-found toast for an unknown
     * one.
     */
    @Test
    public void aTextNamingAnOrderOpensIt() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        Backend.launch(server);
        MessageConversationActivity activity = budiWritesToSari(server);
        ListView list = activity.findViewById(R.id.list);
        // The first text carries the number inside a sentence and the second is a bare number that
        // the stub has no order for; after the two stored messages they become rows 2 and 3.
        String[] texts = {"Pesanan JJ2612147002 sudah saya bayar", "JJ2026122"};
        for (String text : texts) {
            ((EditText) activity.findViewById(R.id.msg_input)).setText(text);
            activity.findViewById(R.id.btn_send).performClick();
            Backend.settle(server);
        }
        android.widget.Button paid = list.getAdapter().getView(2, null, list).findViewById(R.id.order);
        assertEquals("Order JJ2612147002", paid.getText().toString());
        paid.performClick();
        Backend.settle(server);
        // getNextStartedActivity returns the Intent that the click started; its order-id extra is
        // then opened on the buyer's order screen to read the order number shown.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.renberel.kiospasjambi.act.order.OrderDetailActivity.class.getName(), opened.getComponent().getClassName());
        TextView no = com.renberel.kiospasjambi.order.Orders.buyer(server,
                opened.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID)).findViewById(R.id.order_detail_order_no);
        assertEquals("Order no. JJ2612147002", no.getText().toString());

        list.getAdapter().getView(3, null, list).findViewById(R.id.order).performClick();
        Backend.settle(server);
        // The unknown number is reported through a toast that names it.
        assertEquals("Order JJ2026122 not found", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * The admin, ani, sees one conversation, with Budi, opens it as the shop account and replies.
     * A removal request from the admin changes nothing, and Budi's own list then shows the reply
     * on top, unread.
     */
    @Test
    public void adminAnswersAUserAndTheUserSeesIt() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("ani");
        // the admin's message list (a tab of the admin screen, hosted here in the app's fragment activity)
        com.renberel.kiospasjambi.act.CustomFragmentActivity host =
                Backend.host(server, com.renberel.kiospasjambi.fragment.main.MessageHeaderFragment.newInstanceAdmin());
        ListView headers = host.findViewById(R.id.message_list);
        assertEquals(1, headers.getAdapter().getCount());
        assertEquals("Budi", MessageListTest.title(headers, 0));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageConversationActivity.class);
        // With the admin flag set, the sender is the shop account kiospasjambi and the other party
        // is user-budi, not ani's own user.
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 1);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, "kiospasjambi");
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, "user-budi");
        MessageConversationActivity activity = Robolectric.buildActivity(MessageConversationActivity.class, intent).setup().get();
        Backend.settle(server);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        ((EditText) activity.findViewById(R.id.msg_input)).setText("Use the balance menu");
        activity.findViewById(R.id.btn_send).performClick();
        Backend.settle(server);
        assertEquals(2, list.getAdapter().getCount());

        // the admin can't remove messages, as the screen says
        MessageConversationFragment fragment = (MessageConversationFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // msg-3 is passed directly; the count stays at two, the stored message plus the reply, so
        // nothing was removed from the store.
        fragment.removeMessage("msg-3");
        assertEquals(2, between(server, "user-budi", "kiospasjambi").length());

        // Budi's list, fetched over HTTP with his token, has the shop conversation first, with the
        // reply as its latest message and one unread.
        JSONObject budi = new JSONObject(get(server, "app_user_message?hide_driver=1&page=1", "bearer-budi"));
        JSONObject top = budi.getJSONObject("data").getJSONArray("data").getJSONObject(0);
        assertEquals("kiospasjambi", top.getString("to_view_uid"));
        assertEquals("Use the balance menu", top.getJSONObject("message").getString("content"));
        assertEquals(1, top.getInt("unread"));
    }

    /**
     * A failed load of the older page must not stop later loads. With twenty extra messages the
     * first page shows 20 rows, the failing load keeps 20, and a later return to the top loads the
     * other two, for 22.
     */
    @Test
    public void olderMessagesLoadAfterALoadThatFailed() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        Backend.launch(server);
        // twenty more messages from Sari: the conversation takes two pages
        for (int i = 1; i <= 20; i++) {
            // Creation times run from 09:01 to 09:20 with read set; together with the two stored
            // messages that makes 22, more than the 20 rows of the first page.
            server.store.insert("messages", new JSONObject().put("view_uid", "msg-more-" + i).put("from_type", 0)
                    .put("from_view_uid", "user-sari").put("to_type", 0).put("to_view_uid", "user-budi").put("type", 0)
                    .put("content", "Durian no. " + i).put("creation_date", String.format("2026-12-01 09:%02d:00", i)).put("read", 1));
        }
        MessageConversationActivity activity = budiWritesToSari(server);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(20, list.getAdapter().getCount());

        // the older page answers an error once
        Map<String, StubServer.Route> routes = ReflectionHelpers.getField(server, "routes");
        // The original route is taken from the stub's private routes map, so the finally block can
        // put it back and later steps reach the real handler even if the failing call throws.
        StubServer.Route show = routes.get("app_user_message_show");
        AtomicInteger failed = new AtomicInteger();
        // Each call is counted and answered with 503 and a message body; failed > 0 shows that a
        // request was actually made.
        server.route("app_user_message_show", call -> {
            failed.incrementAndGet();
            throw new StubServer.Status(503, new JSONObject().put("message", "Server busy"));
        });
        try {
            list.setSelection(0); // scrolled to the top
            Backend.settle(server);
        } finally {
            server.route("app_user_message_show", show);
        }
        assertTrue(failed.get() > 0);
        assertEquals(20, list.getAdapter().getCount());

        // scrolled down and to the top again, the older messages come
        list.setSelection(19);
        // The test relies on leaving the top and then returning to it to start a second load of
        // the older page.
        Backend.settle(server);
        list.setSelection(0);
        Backend.settle(server);
        assertEquals(22, list.getAdapter().getCount());
    }

    /**
     * Sends a plain GET to the app's base URL with a bearer token and returns the body decoded as
     * UTF-8; getInputStream throws on an error status, so a failed request fails the test.
     */
    public static String get(StubServer server, String path, String bearer) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(com.renberel.kiospasjambi.helper.utility.ConstantsUrl.BASE_URL + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + bearer);
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Budi's conversation with Sari, opened as his messages open it. */
    /** budi, who may pick pictures and files, opens his conversation with sari. */
    private static MessageConversationActivity budiAttachesForSari(StubServer server) {
        Backend.signIn("budi");
        // the app's settings, which the launcher keeps, allow sending files
        Backend.launch(server);
        // Both the newer images permission and the older storage permission are granted, so
        // whichever one the screen checks is held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        return budiWritesToSari(server);
    }

    /**
     * Opens the conversation with user-sari as whoever is signed in, and settles so that the
     * stored messages are loaded before it returns.
     */
    private static MessageConversationActivity budiWritesToSari(StubServer server) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageConversationActivity.class);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0);
        intent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, "user-sari");
        MessageConversationActivity activity = Robolectric.buildActivity(MessageConversationActivity.class, intent).setup().get();
        Backend.settle(server);
        return activity;
    }
}
