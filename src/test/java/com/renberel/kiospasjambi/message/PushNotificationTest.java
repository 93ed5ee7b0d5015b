/*
 * Each test makes the stub backend queue a push, either through VoiceCallTest's direct POST helper
 * or through a screen action. It then signs in as the receiver and hands the queued data to a
 * FirebaseMessagingService set up by Robolectric. lastPushFor turns the latest stored push for a
 * view uid into a RemoteMessage, and notifications reads what the service posted from the shadowed
 * NotificationManager. Assertions follow the notification's PendingIntent, or the next started
 * activity, to the screen it opens, and often build that screen to check what it loads.
 */
package com.renberel.kiospasjambi.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.act.rtc.CallActivity;
import com.renberel.kiospasjambi.driver.DriverDevice;
import com.renberel.kiospasjambi.helper.FirebaseMessagingService;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.order.OrderDriverFindTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import stubs.backend.StubServer;

/**
 * Push notifications (helper.FirebaseMessagingService). The data messages are
 * the ones the stub backend queued for the user (table "pushes"), handed to onMessageReceived as
 * Firebase would; the notification that the code builds opens the right screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /** The last push that the stub queued for the user, as Firebase hands it to the app. */
    public static RemoteMessage lastPushFor(StubServer server, String viewUid) throws Exception {
        // The last matching entry is taken, so after several pushes to one user it is the newest;
        // with no match, getJSONObject(-1) throws and the test fails.
        JSONArray pushes = server.store.filter("pushes", p -> viewUid.equals(p.optString("to_view_uid")));
        JSONObject data = pushes.getJSONObject(pushes.length() - 1).getJSONObject("data");
        Map<String, String> map = new HashMap<>();
        // Copies every data key with its value as a string, the string map that RemoteMessage data
        // holds.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.getString(key));
        }
        // The builder needs a recipient address; the content travels in the data map.
        return new RemoteMessage.Builder("kiospasjambi@fcm.googleapis.com").setData(map).build();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted so far in the test, so a count includes earlier
        // pushes.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Budi's message is posted straight to the backend, then sari receives the push. One
     * notification, titled Budi with the message text, opens the conversation with user-budi, and
     * that screen shows three rows: the two stored messages and the new one.
     */
    @Test
    public void newMessageNotificationOpensTheConversation() throws Exception {
        StubServer server = Backend.start();
        VoiceCallTest.post("app_user_message_send", "token=token-budi&from_type=2&to_type=0&to_view_uid=user-sari&message=Still+open%3F");
        Backend.signIn("sari");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(lastPushFor(server, "user-sari"));

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Budi", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Still open?", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessageConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("user-budi", open.getStringExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID));

        MessageConversationActivity conversation = Robolectric.buildActivity(MessageConversationActivity.class, open).setup().get();
        Backend.settle(server);
        assertEquals(3, ((ListView) conversation.findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * While the conversation is open, a broadcast built from the push data makes it reload and
     * show Sari's new message as a third row.
     */
    @Test
    public void anOpenConversationReloadsWhenAMessageArrives() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageConversationActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, 2)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, 0)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, "user-sari");
        MessageConversationActivity conversation = Robolectric.buildActivity(MessageConversationActivity.class, intent).setup().get();
        Backend.settle(server);
        ListView list = conversation.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        VoiceCallTest.post("app_user_message_send", "token=token-sari&from_type=2&to_type=0&to_view_uid=user-budi&message=Fresh+today");
        Map<String, String> data = lastPushFor(server, "user-budi").getData();
        // what the service sends to the open screen, with the parties as seen from this device
        conversation.sendBroadcast(new Intent(com.renberel.kiospasjambi.helper.utility.ConstantsTag.BROADCAST_FILTER_MESSAGE)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, Integer.parseInt(data.get("to_type")))
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, data.get("to_view_uid"))
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, Integer.parseInt(data.get("from_type")))
                .putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, data.get("from_view_uid")));
        Backend.settle(server);
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * Sari presses the detail screen's done button and then button_done, settling after each,
     * which queues a push for budi. His notification reads The order was accepted and opens
     * OrderDetailActivity on ord-7001.
     */
    @Test
    public void orderUpdateNotificationOpensTheOrder() throws Exception {
        StubServer server = Backend.start();
        // the seller accepts the buyer's paid order on her order screen
        Backend.signIn("sari");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderSellDetailActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, "ord-7001");
        OrderSellDetailActivity seller = Robolectric.buildActivity(OrderSellDetailActivity.class, intent).setup().get();
        Backend.settle(server);
        seller.findViewById(R.id.order_sell_detail_button_done).performClick();
        Backend.settle(server);
        seller.findViewById(R.id.button_done).performClick();
        Backend.settle(server);

        Backend.signIn("budi");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(lastPushFor(server, "user-budi"));
        Notification notification = notifications().get(0);
        assertEquals("The order was accepted", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OrderDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ord-7001", open.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
    }

    /**
     * Two order pushes in a row must each keep their own order id: the loop checks that every
     * notification's intent carries the order that its title names.
     */
    @Test
    public void eachOrderNotificationOpensItsOwnOrder() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        // the seller accepts one of budi's orders, then rejects another: two notifications in a row
        VoiceCallTest.post("order_sell_partner_done", "token=token-sari&unique_id=ord-7001");
        service.onMessageReceived(lastPushFor(server, "user-budi"));
        VoiceCallTest.post("order_sell_partner_reject", "token=token-sari&unique_id=ord-7002&note=Sold+out");
        service.onMessageReceived(lastPushFor(server, "user-budi"));

        assertEquals(2, notifications().size());
        for (Notification notification : notifications()) {
            // A title ending in 7001 marks the accepted order; any other title is taken as
            // ord-7002.
            String order = notification.extras.getString(Notification.EXTRA_TITLE).endsWith("7001") ? "ord-7001" : "ord-7002";
            assertEquals(order, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
        }
    }

    /**
     * dodi is set to take orders, and rudi's driver search for ORD-DRV-902 queues a push for him.
     * Receiving it starts OrderDetailActivity with the driver flag 1 and duration 30. The detail
     * screen built from that intent shows the order number.
     */
    @Test
    public void aDriverToldOfAnOrderGetsItsOffer() throws Exception {
        StubServer server = Backend.start();
        // dodi takes orders now, from his driver screen; the buyer's driver search tells him
        DriverDevice.dodiTakesOrders(server, false);
        Backend.signIn("rudi");
        OrderDriverFindTest.search(server, "ORD-DRV-902");
        Backend.signIn("dodi");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(lastPushFor(server, "user-dodi"));

        Intent offer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("ORD-DRV-902", offer.getStringExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID));
        assertEquals(1, offer.getIntExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 0));
        assertEquals(30, offer.getIntExtra(ConstantsExtras.EXTRA_SELECTED_DRIVER_DURATION, 0));
        // the offer opens the order in driver mode: dodi reads it before he takes it
        DriverDevice.serveLocationService();
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, offer).setup().get();
        Backend.settle(server);
        assertEquals("Order no. JJ261218902", ((TextView) detail.findViewById(R.id.order_detail_order_no)).getText().toString());
    }

    /**
     * Budi's call request queues a ring push for sari; with audio granted, the service posts a
     * notification naming Budi and starts CallActivity. Accepting sets the stored call status to
     * ACCEPT, leaves no notifications, and queues an ACCEPT push back to budi.
     */
    @Test
    public void incomingCallRingsAndIsAccepted() throws Exception {
        StubServer server = Backend.start();
        VoiceCallTest.post("rtc_call", "token=token-budi&view_uid=user-sari");
        Backend.signIn("sari");
        VoiceCallTest.grantAudio();
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onMessageReceived(lastPushFor(server, "user-sari"));

        Notification notification = notifications().get(0);
        assertEquals("Budi", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), ring.getComponent().getClassName());

        CallActivity call = Robolectric.buildActivity(CallActivity.class, ring).setup().get();
        call.findViewById(R.id.accept_layout).performClick();
        Backend.settle(server);
        assertEquals("ACCEPT", server.store.find("calls", "callee_view_uid", "user-sari").getString("status"));
        assertTrue(notifications().isEmpty());
        assertEquals("ACCEPT", lastPushFor(server, "user-budi").getData().get("action"));
    }

    /**
     * A new Firebase token reaches the backend for the signed-in user; after settling, the stub's
     * push_tokens row for user-dodi holds it.
     */
    @Test
    public void newTokenIsSentToTheBackend() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("dodi");
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        service.onNewToken("fcm-token-dodi");
        Backend.settle(server);
        assertEquals("fcm-token-dodi", server.store.find("push_tokens", "user_view_uid", "user-dodi").getString("firebase_token"));
    }
}
