package com.ralbenex.mp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import java.lang.reflect.Method;
import java.util.Locale;

import unnamed.ChannelBuilderFactory;
import unnamed.DrawableIds;
import unnamed.EmptyHelper;
import unnamed.ViewIds;
import unnamed.NotificationChannelFactory;
import unnamed.ServiceConfig;
import unnamed.StringIds;

/**
 * Shared notification text, channel management and reflection support for the notification
 * factories.
 */
public abstract class NotificationHelper {
    /**
     * Cached result of the reflective lookup; it stays null, and is searched again, while the
     * method is not found.
     */
    public static Method latestEventInfoMethod;

    /**
     * Title, text, ticker and icon for the ongoing notification, chosen from wake-timer and
     * background-task state.
     */
    public static class NotificationInfo {
        public int iconRes;
        public String ticker;
        public String text;
        public String title;

        /**
         * @param service NeutronMP service instance
         */
        public NotificationInfo(NeutronMPService service) {
            iconRes = service.alarmEnabled ? DrawableIds.icon_timer_wake : service.getNotificationIcon();
            ticker  = ServiceConfig.appName;
            text    = null;
            title   = ServiceConfig.serviceName;

            if (service.alarmEnabled) {
                int wakeH = service.alarmHour;
                int wakeM = service.alarmMinute;

                String wakeTitle = NeutronMP.getStringValue("DLG_WAKE__NOTIFICATION_TITLE");
                if (service.getSettings().is24HourFormat()) {
                    text = String.format(Locale.getDefault(), "%s %02d:%02d.", wakeTitle, wakeH, wakeM);
                } else {
                    // Converts the 24-hour wake time to 12-hour form for the AM/PM text.
                    NeutronMP.HourCycle hcycle = new NeutronMP.HourCycle(wakeH, wakeM);
                    if (hcycle.isAm) {
                        text = String.format(Locale.getDefault(), "%s %d:%02d AM.", wakeTitle, hcycle.hour, hcycle.minute);
                    } else {
                        text = String.format(Locale.getDefault(), "%s %d:%02d PM.", wakeTitle, hcycle.hour, hcycle.minute);
                    }
                }

                if (service.hasBackgroundTask() && NeutronMP.isSdkAtLeast16()) {
                    title = NeutronMP.getStringValue("DLG_STGS__WAKE_TITLE");
                }
            } else {
                if (service.hasBackgroundTask()) {
                    text = NeutronMP.getSetting("BGTaskDesc");
                }

                // Falls back to the idle label when there is no task or its description is empty.
                if ((text == null) || (text.length() == 0)) {
                    text = service.getString(StringIds.label_idle);
                }

                if (service.hasBackgroundTask() && NeutronMP.isSdkAtLeast16()) {
                    title = NeutronMP.getStringValue("LBL__ONGOING_TASK");
                }
            }

            // The ticker always begins with the app name, adding the text when there is any.
            if (text != null) {
                ticker = ticker + ": " + text;
            }
        }
    }

    /**
     * @param context android context
     * @param idle true for the idle channel, false for the active one
     * @return notification builder;
     */
    public static Notification.Builder createBuilder(Context context, boolean idle) {
        if (NeutronMP.isSdkAtLeast26()) {
            return createChannelBuilder(context, idle);
        } else {
            return new Notification.Builder(context);
        }
    }

    /**
     * @param context android context
     * @param idle true for the idle channel, false for the active one
     * @return notification builder;
     */
    public static Notification.Builder createChannelBuilder(Context context, boolean idle) {
        EmptyHelper.doNothing();
        // Idle notifications and media playback use separate channels; getChannelName names them
        // by these same ids.
        String channelId = idle ? "com.ralbenex.mp.ntf_idle" : "com.ralbenex.mp.ntf_active";
        return ChannelBuilderFactory.createBuilder(context, channelId);
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     * @param useAppStrings true to take the channel name from the app's string table
     */
    public static void ensureChannel(Context context, String channelId, boolean useAppStrings) {
        if (NeutronMP.isSdkAtLeast26()) {
            createChannel(context, channelId, useAppStrings);
        }
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     * @param useAppStrings true to take the channel name from the app's string table
     */
    public static void createChannel(Context context, String channelId, boolean useAppStrings) {
        try {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);

            if (notificationManager == null) {
                return;
            }

            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(channelId);

            // Only creates a missing channel, so the settings a user has changed on an existing
            // channel are kept. Every failure is logged and ignored.
            if (notificationChannel == null) {
                //create channel...
                EmptyHelper.doNothing();

                String channelName = getChannelName(context, channelId, useAppStrings);
                notificationChannel =
                    NotificationChannelFactory.createChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);

                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     */
    public static void deleteChannelIfNeeded(Context context, String channelId) {
        if (NeutronMP.isSdkAtLeast26()) {
            deleteChannel(context, channelId);
        }
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     */
    public static void deleteChannel(Context context, String channelId) {
        try {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     * @param useAppStrings true to take the channel name from the app's string table
     * @return channel name
     */
    public static String getChannelName(Context context, String channelId, boolean useAppStrings) {
        // Unknown channel ids get the app name.
        String channelName = ServiceConfig.appName;
        if (channelId.equals("com.ralbenex.mp.ntf_idle")) {
            if (useAppStrings) {
                channelName = NeutronMP.getStringValue("LBL__ONGOING_TASK");
            } else {
                channelName = context.getString(StringIds.label_ongoing_task);
            }
        } else if (channelId.equals("com.ralbenex.mp.ntf_active")) {
            if (useAppStrings) {
                channelName = NeutronMP.getStringValue("DLG_UI__PNOW_TITLE");
            } else {
                channelName = context.getString(StringIds.label_working_now);
            }
        }
        return channelName;
    }

    /**
     * @param notification Android notification object
     * @return boolean: true - ok, false - otherwise;
     */
    public static boolean hasSetLatestEventInfo(Notification notification) {
        // Looks the method up by name in any case and takes the first match, regardless of
        // parameter list.
        if (latestEventInfoMethod == null) {
            try {
                Method[] methods = notification.getClass().getDeclaredMethods();
                for (Method m : methods) {
                    if (m.getName().equalsIgnoreCase("setLatestEventInfo")) {
                        latestEventInfoMethod = m;
                        break;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return latestEventInfoMethod != null;
    }

    /**
     * @param notification Android notification object
     * @param context android service/activity
     * @param contentTitle a title
     * @param contentText message
     * @param contentIntent pending intent
     */
    public static void setLatestEventInfo(Notification notification, Context context,
                                          CharSequence contentTitle, CharSequence contentText, PendingIntent contentIntent) {
        if (!hasSetLatestEventInfo(notification)) {
            return;
        }

        try {
            latestEventInfoMethod.invoke(notification,
                          context, contentTitle, contentText, contentIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * @param remoteView target view
     * @param service NeutronMP service instance
     */
    public static void setNotificationIcon(RemoteViews remoteView, NeutronMPService service) {
        if (service.artwork != null) {
            remoteView.setImageViewBitmap(ViewIds.notification__icon, service.artwork);
        } else {
            remoteView.setImageViewResource(ViewIds.notification__icon, DrawableIds.logo);
        }
        // Tapping the icon opens the content intent with no flags.
        remoteView.setOnClickPendingIntent(ViewIds.notification__icon, service.createContentIntent(null, 0));
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     * @param useAppStrings true to take the channel name from the app's string table
     */
    public static void updateChannelIfNeeded(Context context, String channelId, boolean useAppStrings) {
        if (NeutronMP.isSdkAtLeast26()) {
            updateChannel(context, channelId, useAppStrings);
        }
    }

    /**
     * @param context android context
     * @param channelId notification channel id
     * @param useAppStrings true to take the channel name from the app's string table
     */
    public static void updateChannel(Context context, String channelId, boolean useAppStrings) {
        try {
            NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);

            if (notificationManager == null) {
                return;
            }

            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(channelId);

            // Does nothing when the channel has not been created yet.
            if (notificationChannel != null) {
                //update name
                String channelName = getChannelName(context, channelId, useAppStrings);
                notificationChannel.setName(channelName);
                // re-register the channel so the system applies the new name
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
