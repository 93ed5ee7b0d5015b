/*
 * Receives data-only push messages, reads an integer category from each payload and, depending on
 * that category, posts a system notification, starts a screen directly, or does both. Most
 * branches build an Intent for a target screen and wrap it in an immutable PendingIntent. They
 * then call sendNotification, which on Android O and later creates the notification channel first
 * and then posts the notification under an id hashed from the category and key fields. When the
 * matching screen is already on top of the app task, as reported by getComponentName, a branch
 * also sends a broadcast carrying the same ids so that screen can react. New registration tokens
 * are sent to the server through a Volley POST added to the AppController queue.
 */
package com.renberel.kiospasjambi.helper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.account.AccountActivity;
import com.renberel.kiospasjambi.act.account.AccountBalanceActivity;
import com.renberel.kiospasjambi.act.item.ItemDiscussionChildActivity;
import com.renberel.kiospasjambi.act.item.ItemViewActivity;
import com.renberel.kiospasjambi.act.main.WebViewActivity;
import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.order.OrderCheckPaymentActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.act.rtc.CallActivity;
import com.renberel.kiospasjambi.helper.utility.Constants;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;
import com.renberel.kiospasjambi.helper.utility.ConstantsUrl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclass of the Firebase messaging service. The library calls onMessageReceived for each
 * incoming message and onNewToken whenever the registration token changes.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    private static final String TAG = FirebaseMessagingService.class.getSimpleName();

    /**
     * Category codes are matched against the parsed "category" value of the payload. A payload
     * whose category matches none of the branches in showNotification produces no notification, no
     * activity start and no broadcast.
     */
    private static final int CATEGORY_MESSAGE = 0;
    private static final int CATEGORY_ORDER_SELL = 2;
    private static final int CATEGORY_ORDER = 4;
    private static final int CATEGORY_ITEM_DISCUSSION = 6;
    private static final int CATEGORY_ITEM_NEW = 7;
    private static final int CATEGORY_BALANCE = 10;
    private static final int CATEGORY_POINTS = 11;
    private static final int CATEGORY_ORDER_DRIVER = 9;
    private static final int CATEGORY_PUBLISH_PLAYSTORE = 5;
    private static final int CATEGORY_VOICE_RTC = 51;

    private static final int CATEGORY_OPEN_LINK_DIRECT = 97;
    private static final int CATEGORY_OPEN_LINK = 98;
    private static final int CATEGORY_INFORMATION = 99;

    /**
     * Keys read from the incoming data map. TAG_REFRESH_TOKEN is instead used as the log prefix
     * and the Volley request tag, and TAG_FIREBASE_TOKEN names a POST parameter rather than a
     * payload key.
     */
    private static final String TAG_REFRESH_TOKEN = "refresh_token";
    private static final String TAG_CATEGORY = "category";
    private static final String TAG_TITLE = "title";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_PACKAGE_NAME = "package_name";
    private static final String TAG_FROM_TYPE = "from_type";
    private static final String TAG_FROM_VIEW_UID = "from_view_uid";
    private static final String TAG_TO_TYPE = "to_type";
    private static final String TAG_TO_VIEW_UID = "to_view_uid";
    private static final String TAG_ADMIN_FLAG = "admin_flag";
    private static final String TAG_VIEW_UID = "view_uid";
    private static final String TAG_LIST_VIEW_UID = "list_view_uid";
    private static final String TAG_PARTNER_FLAG = "partner_flag";
    private static final String TAG_ORDER_STATUS = "order_status";
    private static final String TAG_CANCEL_FLAG = "cancel_flag";
    private static final String TAG_DURATION = "duration";
    private static final String TAG_DRIVER_AUTO_ACCEPT = "driver_auto_accept";
    private static final String TAG_FIREBASE_TOKEN = "firebase_token";
    private static final String TAG_DRIVER_VIEW_UID = "driver_view_uid";
    private static final String TAG_ROOM_CODE = "room_code";
    private static final String TAG_ACTION = "action";
    private static final String TAG_ROLE = "role";
    private static final String TAG_CALLER_NAME = "caller_name";
    private static final String TAG_CALLER_PHOTO = "caller_photo";
    private static final String TAG_RECEIVER_NAME = "receiver_name";
    private static final String TAG_RECEIVER_PHOTO = "receiver_photo";

    private PrefManager prefManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data map is passed on, so any notification block on the RemoteMessage plays no
        // part in what is shown.
        showNotification(remoteMessage.getData());
    }

    /**
     * Single dispatcher for every category. Each branch reads the title, message and id keys it
     * needs, chooses a target screen, a notification id and a sound, and decides whether to also
     * start the screen or send a refresh broadcast.
     */
    private void showNotification(Map<String, String> data) {
        // Integer.parseInt throws NumberFormatException when the key is missing (null) or not
        // numeric, so such a payload stops here before any branch runs.
        int category = Integer.parseInt(data.get(TAG_CATEGORY));
        if (category == CATEGORY_MESSAGE) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);

            // Both type fields must be numeric strings for the same reason. The two uid fields may
            // be null and are then carried through as null extras.
            int from_type = Integer.parseInt(data.get(TAG_FROM_TYPE));
            String from_view_uid = data.get(TAG_FROM_VIEW_UID);
            int to_type = Integer.parseInt(data.get(TAG_TO_TYPE));
            String to_view_uid = data.get(TAG_TO_VIEW_UID);

            // sender and receiver are swapped, as seen from this device
            Intent notificationIntent = new Intent(this, MessageConversationActivity.class);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, to_type);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, to_view_uid);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, from_view_uid);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, from_type);

            // Only the presence of the key is checked. Any value, including "0", sets the extra to
            // 1.
            if (data.get(TAG_ADMIN_FLAG) != null) {
                notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_ADMIN_FLAG, 1);
            }

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 puts every message notification in the same PendingIntent slot.
            // FLAG_UPDATE_CURRENT then overwrites that slot's extras with the ids of the most
            // recent message.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The id key joins all four participant fields. For example, category 0, from_type 1,
            // "a", to_type 2, "b" gives "0|1|a|2|b", so a new message in the same conversation
            // replaces the earlier notification instead of adding another.
            sendNotification(getNotificationId(category + "|" + from_type + "|" + from_view_uid + "|" + to_type + "|" + to_view_uid), intent, title, message, sound, 0);

            // check if app is currently open and update if already
            ComponentName componentName = getComponentName();
            if (componentName != null) {
                // The check compares full class names. The broadcast therefore goes out only while
                // the conversation screen is the top activity of the app task, and it carries the
                // same swapped ids as the notification intent.
                if (componentName.getClassName().equals(MessageConversationActivity.class.getName())) {
                    Intent i = new Intent(ConstantsTag.BROADCAST_FILTER_MESSAGE);

                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_TYPE, to_type);
                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_FROM_VIEW_ID, to_view_uid);
                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_VIEW_ID, from_view_uid);
                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_MESSAGE_TO_TYPE, from_type);

                    sendBroadcast(i);
                }
            }

        } else if (category == CATEGORY_ORDER_SELL) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);
            String view_uid = data.get(TAG_VIEW_UID);

            // The partner path requires the exact string "1". A missing key or any other value
            // takes the non-partner path.
            if (data.get(TAG_PARTNER_FLAG) != null && data.get(TAG_PARTNER_FLAG).equals("1")) { // if Partner

                if (data.get(TAG_CANCEL_FLAG) != null && data.get(TAG_CANCEL_FLAG).equals("1")) { // if cancelled

                    Intent notificationIntent = new Intent(this, OrderSellDetailActivity.class);
                    notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Unlike the message branch, the request code here is the same hash as the
                    // notification id. This gives each order its own PendingIntent, so tapping an
                    // older order notification still opens that order.
                    PendingIntent intent = PendingIntent.getActivity(this, getNotificationId(category + "|" + view_uid),
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    sendNotification(getNotificationId(category + "|" + view_uid), intent, title, message, sound, 0);

                    // check if app is currently open and update if already
                    ComponentName componentName = getComponentName();
                    if (componentName != null) {
                        if (componentName.getClassName().equals(OrderSellDetailActivity.class.getName())) {
                            Intent i = new Intent(ConstantsTag.BROADCAST_FILTER_ORDER_SELL);
                            i.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                            // In this branch the cancel extra is always set, because it is only
                            // reached when cancel_flag is "1".
                            i.putExtra(ConstantsExtras.EXTRA_CANCEL_FLAG, 1);
                            sendBroadcast(i);
                        }
                    }

                } else {
                    Intent notificationIntent = new Intent(this, OrderSellDetailActivity.class);
                    notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                    // FLAG_ACTIVITY_NEW_TASK is needed because this intent is also passed to
                    // startActivity from the service context below. A non-activity context cannot
                    // start an activity without it.
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    int notificationId = getNotificationId(category + "|" + view_uid);
                    Uri sound = null;
                    // The partner ringtone chosen in preferences is used when it is set. If it is
                    // null, or parsing throws, the default notification sound is used instead.
                    String assigned_order_ringtone_uri = new PrefManager(this).getPartnerNotificationUri();

                    if (assigned_order_ringtone_uri != null) {
                        try {
                            sound = Uri.parse(assigned_order_ringtone_uri);
                        } catch (Exception e) {
                            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                    } else {
                        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }

                    PendingIntent intent = PendingIntent.getActivity(this, notificationId,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // open full screen
                    // wake screen if possible or turn on screen
                    // specific for partner order only
                    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    // The screen is woken only when the device is not interactive. The timed
                    // acquire lets the lock release on its own after 5000 ms.
                    if (!pm.isInteractive()) {
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                        wl.acquire(5000); // 5 seconds
                    }
                    // The order screen is opened immediately, in addition to the notification that
                    // is posted next.
                    startActivity(notificationIntent);

                    // Passing 2 keeps the shared "CUSTOM_NOTIFICATION" channel but makes
                    // sendNotification add FLAG_INSISTENT, so the sound repeats until the
                    // notification is handled.
                    Notification.Builder notificationBuilder = sendNotification(notificationId, intent, title, message, sound, 2);
                    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
            } else {
                // Non-partner path. It matches the cancelled-partner path, except that the cancel
                // extra is added to the broadcast only when cancel_flag is "1".
                Intent notificationIntent = new Intent(this, OrderSellDetailActivity.class);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent intent = PendingIntent.getActivity(this, getNotificationId(category + "|" + view_uid),
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                sendNotification(getNotificationId(category + "|" + view_uid), intent, title, message, sound, 0);

                // check if app is currently open and update if already
                ComponentName componentName = getComponentName();
                if (componentName != null) {
                    if (componentName.getClassName().equals(OrderSellDetailActivity.class.getName())) {
                        Intent i = new Intent(ConstantsTag.BROADCAST_FILTER_ORDER_SELL);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                        if (data.get(TAG_CANCEL_FLAG) != null && data.get(TAG_CANCEL_FLAG).equals("1")) {
                            i.putExtra(ConstantsExtras.EXTRA_CANCEL_FLAG, 1);
                        }
                        sendBroadcast(i);
                    }
                }
            }
        } else if (category == CATEGORY_ORDER) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);
            String view_uid = data.get(TAG_VIEW_UID);

            Intent notificationIntent;
            // order_status "1" opens the payment check screen and every other value opens the
            // order detail. The refresh broadcast below is sent only when OrderDetailActivity is
            // the top activity.
            if (data.get(TAG_ORDER_STATUS) != null && data.get(TAG_ORDER_STATUS).equals(String.valueOf(1))) {
                notificationIntent = new Intent(this, OrderCheckPaymentActivity.class);
            } else {
                notificationIntent = new Intent(this, OrderDetailActivity.class);
            }
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the same hash as the notification id, so each order keeps its
            // own tap target.
            PendingIntent intent = PendingIntent.getActivity(this, getNotificationId(category + "|" + view_uid),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            sendNotification(getNotificationId(category + "|" + view_uid), intent, title, message, sound, 0);

            // check if app is currently open and update if already
            ComponentName componentName = getComponentName();
            if (componentName != null) {
                if (componentName.getClassName().equals(OrderDetailActivity.class.getName())) {
                    Intent i = new Intent(ConstantsTag.BROADCAST_FILTER_ORDER);
                    i.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                    if (data.get(TAG_CANCEL_FLAG) != null && data.get(TAG_CANCEL_FLAG).equals("1")) {
                        i.putExtra(ConstantsExtras.EXTRA_CANCEL_FLAG, 1);
                    }
                    sendBroadcast(i);
                }
            }

        } else if (category == CATEGORY_ITEM_DISCUSSION) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);
            String view_uid = data.get(TAG_VIEW_UID);
            String list_view_uid = data.get(TAG_LIST_VIEW_UID);

            Intent notificationIntent;
            notificationIntent = new Intent(this, ItemDiscussionChildActivity.class);
            // Both ids go into the intent, but the notification id is keyed on list_view_uid only.
            // Replies under the same list item therefore replace each other's notification.
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, list_view_uid);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_DISCSUSSION_VIEW_ID, view_uid);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            sendNotification(getNotificationId(category + "|" + list_view_uid), intent, title, message, sound, 0);

        } else if (category == CATEGORY_ITEM_NEW) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);
            String view_uid = data.get(TAG_VIEW_UID);

            Intent notificationIntent;
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_LIST_VIEW_ID, view_uid);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Keyed on the item's view_uid, so a repeated push for the same item replaces its
            // notification.
            sendNotification(getNotificationId(category + "|" + view_uid), intent, title, message, sound, 0);

        } else if (category == CATEGORY_BALANCE) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);

            Intent notificationIntent = new Intent(this, AccountBalanceActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Keyed on the message text. Two pushes with identical text replace one another, while
            // pushes with different texts, such as different amounts, stack as separate
            // notifications.
            sendNotification(getNotificationId(category + "|" + message), intent, title, message, sound, 0);

        } else if (category == CATEGORY_POINTS) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);

            Intent notificationIntent = new Intent(this, AccountActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            sendNotification(getNotificationId(category + "|" + message), intent, title, message, sound, 0);

        } else if (category == CATEGORY_ORDER_DRIVER) {
            String title = data.get(TAG_TITLE);
            String message = data.get(TAG_MESSAGE);
            String view_uid = data.get(TAG_VIEW_UID);

            // Read here both to filter by the logged-in driver and to fetch the driver ringtone.
            PrefManager prefManager = new PrefManager(this);

            // ignore orders addressed to another driver
            if (data.get(TAG_DRIVER_VIEW_UID) != null && prefManager.getUserLogin() != null) {
                // The filter applies only when both the payload's driver uid and the stored login
                // are non-null. If either is missing, the order is shown.
                if (!data.get(TAG_DRIVER_VIEW_UID).equals(prefManager.getUserLogin())) {
                    return;
                }
            }

            // Appending Math.random() makes the key differ on every push, so driver orders never
            // replace one another. The same id is also put into the intent along with the start
            // time.
            int notificationId = getNotificationId(category + "|" + view_uid + Math.random());
            Intent notificationIntent = new Intent(this, OrderDetailActivity.class);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_DRIVER_FLAG, 1);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_NOTIFICATION_ID, notificationId);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_NOTIFICATION_START, System.currentTimeMillis());
            // NEW_TASK is required because the duration path starts this intent directly from the
            // service.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri sound = null;
            String assigned_order_ringtone_uri = prefManager.getDriverNotificationUri();

            if (assigned_order_ringtone_uri != null) {
                try {
                    sound = Uri.parse(assigned_order_ringtone_uri);
                } catch (Exception e) {
                    sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
            } else {
                sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            // check if cancelled
            if (data.get(TAG_CANCEL_FLAG) != null && data.get(TAG_CANCEL_FLAG).equals("1")) {
                // A cancellation uses the default sound and flag 0. It therefore goes to the
                // shared channel without FLAG_INSISTENT, even when a custom driver ringtone is
                // set.
                PendingIntent intent = PendingIntent.getActivity(this, notificationId,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Uri soundCancel = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                sendNotification(notificationId, intent, title, message, soundCancel, 0);

                // check if app is currently open and update if already
                ComponentName componentName = getComponentName();
                if (componentName != null) {
                    if (componentName.getClassName().equals(OrderDetailActivity.class.getName())) {
                        Intent i = new Intent(ConstantsTag.BROADCAST_FILTER_ORDER);
                        i.putExtra(ConstantsExtras.EXTRA_SELECTED_ORDER_ID, view_uid);
                        if (data.get(TAG_CANCEL_FLAG) != null && data.get(TAG_CANCEL_FLAG).equals("1")) {
                            i.putExtra(ConstantsExtras.EXTRA_CANCEL_FLAG, 1);
                        }
                        sendBroadcast(i);
                    }
                }

            } else {

                // Without a duration, nothing is started directly. Only the insistent
                // driver-channel notification is posted, and tapping it opens the order.
                if (data.get(TAG_DURATION) == null) {
                    PendingIntent intent = PendingIntent.getActivity(this, notificationId,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    sendNotification(notificationId, intent, title, message, sound, 1);

                } else {
                    // duration is read as seconds. It goes into the intent and is multiplied by
                    // 1000 for the wake lock, so 30 gives 30000 ms. Because the product is an int,
                    // values above 2147483 wrap around.
                    int duration = Integer.parseInt(data.get(TAG_DURATION));
                    notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_DRIVER_DURATION, duration);

                    // A missing key leaves the value at 0, so auto-accept stays off. A present key
                    // must be numeric or parseInt throws.
                    int driver_auto_accept = 0; // disabled by default
                    if (data.get(TAG_DRIVER_AUTO_ACCEPT) != null) {
                        driver_auto_accept = Integer.parseInt(data.get(TAG_DRIVER_AUTO_ACCEPT));
                    }
                    notificationIntent.putExtra(ConstantsExtras.EXTRA_SELECTED_DRIVER_AUTO_ACCEPT, driver_auto_accept);

                    // In this path the notification's tap target is an empty Intent with request
                    // code 0, not the order screen. The order screen is instead started directly a
                    // few lines below.
                    PendingIntent intent = PendingIntent.getActivity(this, 0,
                            new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // open activity
                    // wake screen if possible or turn on screen
                    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    if (!pm.isInteractive()) {
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                        // The screen stays awake for the same number of seconds that is passed to
                        // the order screen as the duration.
                        wl.acquire(duration * 1000);
                    }
                    startActivity(notificationIntent);

                    // Flag 1 selects the per-ringtone driver channel and the insistent flag.
                    Notification.Builder notificationBuilder = sendNotification(notificationId, intent, title, message, sound, 1);
                    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                }
            }

        } else if (category == CATEGORY_OPEN_LINK_DIRECT) {
            try {
                // The message field is used as the URL. If no app handles ACTION_VIEW for it,
                // startActivity throws, and the catch shows a toast instead.
                String url = data.get(TAG_MESSAGE);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // onMessageReceived is called off the main thread, so the Toast is posted to the
                // main looper to be shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), R.string.app_not_found, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        } else if (category == CATEGORY_OPEN_LINK) {
            // No notification is posted for this category. The WebView screen opens at once with
            // the URL taken from the message field.
            String url = data.get(TAG_MESSAGE);
            Intent notificationIntent = new Intent(this, WebViewActivity.class);
            notificationIntent.putExtra(ConstantsExtras.EXTRA_URL, url);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(notificationIntent);

        } else if (category == CATEGORY_VOICE_RTC) {
            // Voice RTC
            String roomCode = data.get(TAG_ROOM_CODE);
            // Every voice branch calls action.equals, so a payload without an action throws a
            // NullPointerException. The incoming path also requires role to be present.
            String action = data.get(TAG_ACTION);
            String role = data.get(TAG_ROLE);
            String caller_name = data.get(TAG_CALLER_NAME);
            String caller_photo = data.get(TAG_CALLER_PHOTO);
            String receiver_name = data.get(TAG_RECEIVER_NAME);
            String receiver_photo = data.get(TAG_RECEIVER_PHOTO);

            // An incoming call posts a full-screen call notification and also starts CallActivity
            // directly. The stopped, accept and reject actions instead notify an open CallActivity
            // and remove that notification.
            if (action.equals(Constants.VOICE_ACTION_INCOMING)) {

                Intent notificationIntent = new Intent(this, CallActivity.class);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_ROOM_CODE, roomCode);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_ACTION, action);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_CALLER_NAME, caller_name);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_CALLER_PHOTO, caller_photo);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_RECEIVER_NAME, receiver_name);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_RECEIVER_PHOTO, receiver_photo);
                notificationIntent.putExtra(ConstantsExtras.EXTRA_ROLE, role);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent intent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The label shows the other party: the receiver's name when this device is the
                // caller, otherwise the caller's name.
                String name = (role.equals(Constants.VOICE_ROLE_CALLER)) ? receiver_name : caller_name;
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                // The builder uses the "CUSTOM_CALL_NOTIFICATION" channel id, which is created
                // below on O and later before notify is called. The full-screen intent is the same
                // CallActivity intent that is started directly.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CUSTOM_CALL_NOTIFICATION")
                        .setSmallIcon(R.drawable.ic_baseline_call_24)
                        .setContentTitle(getString(R.string.voice_call_incoming))
                        .setContentText(name)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setSound(defaultSoundUri)
                        .setFullScreenIntent(intent, true);
                // The id is hashed from the room code alone, so the end-of-call branch can cancel
                // this exact notification using only the room code.
                int notificationId = getNotificationId(roomCode);
                NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel whose id already exists only updates its name and
                    // description. The sound and vibration set here take effect only the first
                    // time the channel is created.
                    NotificationChannel channel = new NotificationChannel("CUSTOM_CALL_NOTIFICATION", "Custom Call Notification", NotificationManager.IMPORTANCE_HIGH);
                    channel.setDescription("Custom Call Channel");
                    channel.enableLights(true);
                    channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    channel.enableVibration(true);
                    channel.setSound(defaultSoundUri,
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                    .build());
                    mNotifyMgr.createNotificationChannel(channel);
                } else {
                    // Before O there are no channels, so vibration is set on the builder, here as
                    // an empty pattern.
                    builder.setVibrate(new long[]{});
                }

                PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                if (!pm.isInteractive()) {
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                    // A longer 30-second wake window is used for the ringing call than the 5
                    // seconds used for partner orders.
                    wl.acquire(30000); // 30 seconds
                }
                startActivity(notificationIntent);

                Notification notification = builder.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_INSISTENT repeats the ringtone until the notification is cancelled or
                    // opened. It is skipped only for the one manufacturer named here when running
                    // below N.
                    boolean isSamsungLegacy = Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
                    if (!isSamsungLegacy) {
                        notification.flags = notification.flags | Notification.FLAG_INSISTENT;
                    }
                }
                if (mNotifyMgr != null) {
                    mNotifyMgr.notify(notificationId, notification);
                }

            } else if (action.equals(Constants.VOICE_ACTION_STOPPED) || action.equals(Constants.VOICE_ACTION_ACCEPT) ||action.equals(Constants.VOICE_ACTION_REJECT)) {

                // The broadcast is sent only when CallActivity is the top activity. The
                // notification is cancelled in every case, which also stops an insistent ringtone.
                ComponentName componentName = getComponentName();
                if (componentName != null) {
                    if (componentName.getClassName().equals(CallActivity.class.getName())) {
                        Intent i = new Intent(ConstantsTag.BROADCAST_FILTER_CALL);
                        i.putExtra(ConstantsExtras.EXTRA_ROOM_CODE, roomCode);
                        i.putExtra(ConstantsExtras.EXTRA_ACTION, action);
                        i.putExtra(ConstantsExtras.EXTRA_CALLER_NAME, caller_name);
                        i.putExtra(ConstantsExtras.EXTRA_CALLER_PHOTO, caller_photo);
                        i.putExtra(ConstantsExtras.EXTRA_RECEIVER_NAME, receiver_name);
                        i.putExtra(ConstantsExtras.EXTRA_RECEIVER_PHOTO, receiver_photo);
                        i.putExtra(ConstantsExtras.EXTRA_ROLE, role);
                        sendBroadcast(i);
                    }
                }

                int notificationId = getNotificationId(roomCode);
                NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                if (mNotifyMgr != null) {
                    mNotifyMgr.cancel(notificationId);
                }
            }

        }
    }

    /**
     * Creates the channel on O and later, builds and posts the notification, and returns the
     * builder. driver_flag 1 uses a per-ringtone driver channel and is insistent, 2 uses the
     * shared channel and is insistent, and 0 uses the shared channel without repeating the sound.
     * Changes made to the returned builder do not affect the notification that has already been
     * posted.
     */
    public Notification.Builder sendNotification(int notificationId, PendingIntent intent, String title, String message, Uri sound, int driver_flag) {
        Notification.Builder notificationBuilder;
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel;
            if (driver_flag == 1) {
                // A channel's sound cannot be changed after it is created, so the channel id
                // includes the ringtone's last path segment. Choosing a different ringtone
                // therefore creates a new channel. This requires sound to be non-null whenever
                // driver_flag is 1.
                channel = new NotificationChannel("CUSTOM_DRIVER_NOTIFICATION" + sound.getLastPathSegment(), "Custom DRIVER Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Custom DRIVER Channel");
            } else {
                channel = new NotificationChannel("CUSTOM_NOTIFICATION", "Custom Notification", NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription("Custom Channel");
            }
            channel.enableLights(true);
            channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimary));
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(true);
            // On O and later, the channel's sound decides what actually plays. The setSound and
            // setPriority calls on the builder below only matter on older versions.
            channel.setSound(sound,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
            notificationManager.createNotificationChannel(channel);
            if (driver_flag == 1) {
                notificationBuilder = new Notification.Builder(this, "CUSTOM_DRIVER_NOTIFICATION" + sound.getLastPathSegment());
            } else {
                notificationBuilder = new Notification.Builder(this, "CUSTOM_NOTIFICATION");
            }
        } else {
            // On versions before O, the constructor without a channel is used and vibration is set
            // directly on the builder.
            notificationBuilder = new Notification.Builder(this);
            notificationBuilder.setVibrate(new long[]{});
        }

        notificationBuilder
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon)
                .setSound(sound)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_HIGH);

        Notification notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isSamsungLegacy = Build.MANUFACTURER.equals("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
            // The insistent flag is added only for flags 1 and 2, and never for the
            // manufacturer-and-version case excluded here.
            if (!isSamsungLegacy && (driver_flag == 1 || driver_flag == 2)) {
                notification.flags = notification.flags | Notification.FLAG_INSISTENT;
            }
        }
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }

        return notificationBuilder;
    }

    public static int getNotificationId(String hashkeyco) {
        // String.hashCode gives the same int for the same key on every run. That is what lets one
        // branch replace or cancel a notification that another push posted. Distinct keys can
        // still collide, and a null key throws a NullPointerException.
        return hashkeyco.hashCode();
    }

    /**
     * Returns the top activity of the app's own first task, or null when the app has no task. Task
     * info's topActivity is only available from M, so older versions fall back to
     * getRunningTasks(1).
     */
    public ComponentName getComponentName(){
        ComponentName componentName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ActivityManager.AppTask> taskInfo = am.getAppTasks();
            if(taskInfo.size() > 0) {
                componentName = taskInfo.get(0).getTaskInfo().topActivity;
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            if(taskInfo.size() > 0) {
                componentName = taskInfo.get(0).topActivity;
            }
        }

        return componentName;
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The new token is sent to the server as soon as the library reports it.
        registerToken(s);
    }

    private void registerToken(String token) {
        refreshTokenOnServer(token, this);
    }

    /**
     * Static, so it can be called from any context. It posts the stored user token, the language,
     * the registration token and the app uid string as form parameters. Volley calls getParams
     * when it builds the request body, so the preference values are read at send time. The
     * response and any error are only logged.
     */
    public static void refreshTokenOnServer(final String token, final Context mContext) {
        final PrefManager prefManager = new PrefManager(mContext);
        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST,
                ConstantsUrl.URL_FIREBASE_REFRESH_TOKEN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, String.format("[%s][%s] %s", TAG_REFRESH_TOKEN, ConstantsTag.TAG_LOG_RESPONSE, response));
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, String.format("[%s][%s] %s", TAG_REFRESH_TOKEN, ConstantsTag.TAG_LOG_ERROR, error.getMessage()));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put(ConstantsTag.TAG_TOKEN, prefManager.getUserToken());
                map.put(ConstantsTag.TAG_HL, prefManager.getLanguage());
                map.put(TAG_FIREBASE_TOKEN, token);
                map.put(ConstantsTag.TAG_APPUID, mContext.getString(R.string.app_view_uid));
                return map;
            }
        };
        // The request is added with TAG_REFRESH_TOKEN as its tag. This code does not retry on
        // failure.
        AppController.getInstance().addToRequestQueue(strReq, TAG_REFRESH_TOKEN);
    }

}
