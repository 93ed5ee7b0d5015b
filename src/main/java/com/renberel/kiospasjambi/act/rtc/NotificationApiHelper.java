/*
 * Static pass-through helpers that forward receiver registration, notification builder and channel
 * construction, locale list construction, system service lookup and foreground start to the
 * platform. Each passes its arguments unchanged and returns the platform's result. Receiver
 * registration has one overload per activity type, each calling that activity's own
 * registerReceiver, and the service helpers take a LocationService the same way. The class holds
 * no state, so calls need no particular order.
 */
package com.renberel.kiospasjambi.act.rtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;

import com.renberel.kiospasjambi.act.message.MessageConversationActivity;
import com.renberel.kiospasjambi.act.order.OrderDetailActivity;
import com.renberel.kiospasjambi.act.ordersell.DeviceActivity;
import com.renberel.kiospasjambi.act.ordersell.OrderSellDetailActivity;
import com.renberel.kiospasjambi.service.LocationService;

import java.util.Locale;

public final class NotificationApiHelper {

    public static Intent registerReceiver(
            MessageConversationActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        // The returned Intent is the platform's result: the first sticky broadcast matching the
        // filter, or null when none matches. The flags are passed on untouched.
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(
            OrderDetailActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(
            DeviceActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(
            OrderSellDetailActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(
            CallActivity activity,
            BroadcastReceiver receiver,
            IntentFilter filter,
            int flags
    ) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        // The channel is only constructed here. It takes effect once the caller registers it with
        // the notification manager.
        return new NotificationChannel(channelId, name, importance);
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        // The array order becomes the preference order. The platform throws an exception for null
        // entries or duplicate locales.
        return new LocaleList(locales);
    }

    public static Object getSystemService(LocationService service, Class<?> serviceClass) {
        return service.getSystemService(serviceClass);
    }

    public static void startForeground(
            LocationService service,
            int notificationId,
            Notification notification,
            int type
    ) {
        // The platform rejects an id of zero. The type is the foreground service type and is
        // passed straight through.
        service.startForeground(notificationId, notification, type);
    }
}
