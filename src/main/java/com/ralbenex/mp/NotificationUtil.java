/*
 * Gets the platform's notification manager and cancels, by tag and id, each active notification
 * whose channel id equals the one given. Without a manager it does nothing.
 */
package com.ralbenex.mp;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

public abstract class NotificationUtil
{
	/**
	 * Cancels the app's posted notifications of the given channel.
	 */
	public static void cancel(Context context, String channelId)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
		{
			return;
		}
		for (StatusBarNotification sbn : nm.getActiveNotifications())
		{
			if (channelId.equals(sbn.getNotification().getChannelId()))
			{
				nm.cancel(sbn.getTag(), sbn.getId());
			}
		}
	}
}
