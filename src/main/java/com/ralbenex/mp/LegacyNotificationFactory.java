/*
 * Builds the ongoing notification with the pre-builder Notification constructor. Title, text and
 * click intent are set through NotificationHelper.setLatestEventInfo, which calls the platform
 * method by reflection and skips it when that method is not found.
 */
package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;

public abstract class LegacyNotificationFactory {

    public static Notification buildLegacyNotification(NeutronMPService service) {
        PendingIntent contentIntent = service.createContentIntent(null, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.NotificationInfo info = new NotificationHelper.NotificationInfo(service);

        Notification ntf = new Notification(info.iconRes, info.ticker, 0L);

        NotificationHelper.setLatestEventInfo(ntf, service, info.title, info.text, contentIntent);
        ntf.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        return ntf;
    }

}
