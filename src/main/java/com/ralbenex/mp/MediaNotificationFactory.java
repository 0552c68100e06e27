/*
 * Builds the media-playback notification on the active channel. It attaches the media session
 * token, track text, artwork or logo, and either prev, play/stop, next and close actions or a
 * custom RemoteViews layout. buildMediaNotification picks the builder variant, buildMediaBuilder
 * fills it, and the service supplies every action intent by name.
 */
package com.ralbenex.mp;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

import unnamed.ActionBuilderFactory;
import unnamed.EmptyHelper;
import unnamed.DrawableIds;
import unnamed.ViewIds;
import unnamed.MediaStyleFactory;
import unnamed.LayoutIds;

public abstract class MediaNotificationFactory {

    /**
     * Each action has an empty title and fires the service intent named by the string. From SDK 23
     * an Icon is built from the resource; older releases pass the resource id directly.
     */
    public static Notification.Action createAction(NeutronMPService service, int icon, String intent) {
        if (NeutronMP.isSdkAtLeast23()) {
            return createActionApi23(service, icon, intent);
        } else {
            return new Notification.Action.Builder(icon, "", service.getActionIntent(intent)).build();
        }
    }

    /**
     * Called only after the SDK 23 check, because Icon.createWithResource needs that level.
     */
    public static Notification.Action createActionApi23(NeutronMPService service, int icon, String intent) {
        EmptyHelper.doNothing();

        Icon actionIcon = Icon.createWithResource(service, icon);

        return ActionBuilderFactory.createActionBuilder(actionIcon, "", service.getActionIntent(intent)).build();
    }

    public static void applyForegroundServiceBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }

    /**
     * Changes the given notification in place and returns the same object.
     */
    public static Notification markAsTransport(NeutronMPService service, Notification ntf) {
        ntf.visibility = Notification.VISIBILITY_PUBLIC;
        ntf.category   = "transport";
        return ntf;
    }

    /**
     * Both branches end in the SDK 31 foreground-behaviour step. The first passes false, so
     * buildMediaBuilder adds its own action buttons.
     */
    public static Notification buildMediaNotification(NeutronMPService service, Notification systemNtf) {
        Notification.Builder builder = null;
        if (useLegacyStyle() || (systemNtf == null)) {
            builder = buildMediaBuilder(service, false);
        } else {
            builder = buildMediaBuilder(service, true);

            builder.setCustomContentView(systemNtf.contentView);
            builder.setCustomBigContentView(systemNtf.bigContentView);
            builder.setContentIntent(systemNtf.contentIntent);
        }

        if (NeutronMP.isSdkAtLeast31()) {
            applyForegroundServiceBehavior(builder);
        }

        return builder.build();
    }

    public static Notification.Builder buildMediaBuilder(NeutronMPService service, boolean customContentView) {
        // The custom layout is used only on SDK 24 and newer when asked for. Otherwise the stock
        // MediaStyle is used, and compact slots 0, 1 and 2 point to the first three actions added
        // below: prev, play/stop and next.
        boolean mediaControlStyle = NeutronMP.isSdkAtLeast24() && customContentView;

        Notification.Builder builder = NotificationHelper.createBuilder(service, false);
        Notification.MediaStyle mstyle = null;
        if (mediaControlStyle) {
            mstyle = MediaStyleFactory.createMediaStyle();
        } else {
            mstyle = new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2);
        }

        // The token lets the system link the notification to the playback session. Both null
        // checks are needed because the session and its token can each be missing.
        if ((service.getMediaSession() != null) && (service.getMediaSession().getSessionToken() != null)) {
            mstyle.setMediaSession(service.getMediaSession().getSessionToken());
        }

        if (mediaControlStyle) {
            // In this path no addAction buttons are added. The controls come from the layout bound
            // by WidgetBinder instead.
            RemoteViews contentView = new RemoteViews(service.getPackageName(), LayoutIds.notification_large);

            contentView.setTextViewText(ViewIds.notification_large__title, service.getStatusText());
            contentView.setTextViewText(ViewIds.notification_large__artist, service.artist);
            contentView.setTextViewText(ViewIds.notification_large__album, service.album);

            NotificationHelper.setNotificationIcon(contentView, service);
            WidgetBinder.bindControls(contentView, service, false, service, true, true, true);

            builder.setCustomContentView(contentView);
            builder.setCustomBigContentView(contentView);
        }

        builder.setStyle(mstyle)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory("transport")
                .setPriority(Notification.PRIORITY_MAX);

        builder.setWhen(0L);
        builder.setSmallIcon(service.getNotificationIcon());
        // Dismissing the notification sends the same close action as the cancel button.
        builder.setDeleteIntent(service.getActionIntent("com.ralbenex.mp.ACTION_CLOSE"));
        builder.setContentIntent(service.createContentIntent(null, 0));
        builder.setContentTitle(service.trackTitle);
        builder.setContentText(service.artist + " - " + service.album);

        //set sub-title
        if ((service.bufferedCount != 0) && (service.audioFocusState != 0)) {
            builder.setSubText(service.bufferedCount + "/" + service.audioFocusState);
        }

        if (service.artwork != null) {
            builder.setLargeIcon(service.artwork);
        } else {
            setDefaultLargeIcon(service, builder);
        }

        //set media actions
        if (!mediaControlStyle) {
            //prev
            builder.addAction(createAction(service, DrawableIds.button_prev_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_PREV"));

            //play/stop
            if (!service.isPlaying()) {
                builder.addAction(createAction(service, DrawableIds.button_play_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_PLAY"));
            } else {
                builder.addAction(createAction(service, DrawableIds.button_stop_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_STOP_NF"));
            }

            //next
            builder.addAction(createAction(service, DrawableIds.button_next_ntf_mstyle, "com.ralbenex.mp.ACTION_PLAYER_NEXT"));

            //cancel
            builder.addAction(createAction(service, DrawableIds.button_cancel_ntf_mstyle, "com.ralbenex.mp.ACTION_CLOSE"));
        }

        return builder;
    }

    public static void setDefaultLargeIcon(NeutronMPService service, Notification.Builder builder) {
        // The logo resource is decoded again on each call that has no artwork.
        Bitmap defIcon = BitmapFactory.decodeResource(service.getResources(), DrawableIds.logo);
        builder.setLargeIcon(defIcon);
    }

    public static boolean useLegacyStyle() {
        return true;
    }

}
