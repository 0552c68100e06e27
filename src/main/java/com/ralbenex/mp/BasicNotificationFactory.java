/*
 * Builds the ongoing service notification on the idle channel, taking title, text, icon and ticker
 * from NotificationInfo and the click intent from the service.
 */
package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;

public abstract class BasicNotificationFactory {

    public static Notification buildBasicNotification(NeutronMPService service) {
        PendingIntent contentIntent = service.createContentIntent(null, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.NotificationInfo info = new NotificationHelper.NotificationInfo(service);

        Notification ntf = NotificationHelper.createBuilder(service, true)
                .setContentIntent(contentIntent)
                .setOngoing(service.isOngoing())
                .setWhen(0L)
                .setContentTitle(info.title)
                .setContentText(info.text)
                .setSmallIcon(info.iconRes)
                .setTicker(info.ticker)
                .getNotification();

        // The flags are ORed in after the build so that they are added to whatever the builder
        // set. FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep clear-all and swipe from removing it.
        ntf.flags |= Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return ntf;
    }

}
