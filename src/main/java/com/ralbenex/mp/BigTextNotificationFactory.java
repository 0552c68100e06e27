/*
 * Builds the ongoing service notification on the idle channel with an expandable big-text view. On
 * SDK 31 and newer it asks the system to show it at once.
 */
package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;

public abstract class BigTextNotificationFactory {

    /**
     * Kept in its own method so that the API 31 call is only reached after the isSdkAtLeast31
     * check in the caller.
     */
    public static void applyForegroundServiceBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    public static Notification buildBigTextNotification(NeutronMPService service) {
        PendingIntent contentIntent = service.createContentIntent(null, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.NotificationInfo info = new NotificationHelper.NotificationInfo(service);

        Notification.Builder builder = NotificationHelper.createBuilder(service, true);

        builder.setContentIntent(contentIntent)
                .setOngoing(service.isOngoing())
                .setWhen(0L)
                .setContentTitle(info.title)
                .setContentText(info.text)
                .setStyle(new Notification.BigTextStyle().bigText(info.text))
                .setSmallIcon(info.iconRes)
                .setTicker(info.ticker);

        if (NeutronMP.isSdkAtLeast31()) {
            applyForegroundServiceBehavior(builder);
        }

        Notification ntf = builder.build();
        ntf.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // FLAG_HIGH_PRIORITY is cleared after the other flags are added, and priority is set to
        // PRIORITY_MAX in its place.
        ntf.flags &= (~Notification.FLAG_HIGH_PRIORITY);
        ntf.priority = Notification.PRIORITY_MAX;
        return ntf;
    }

}
