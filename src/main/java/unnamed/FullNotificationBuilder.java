/*
 * Builds the collapsed notification view for the player service. It fills in the status text and a
 * combined artist and album line, sets the icon and binds the controls. It then restyles the same
 * RemoteViews with the service's current colours and text sizes.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.mp.NotificationHelper;
import com.ralbenex.mp.WidgetBinder;

public abstract class FullNotificationBuilder {
    public static Notification buildFullNotification(NeutronMPService service, Notification notification){
        RemoteViews rv=new RemoteViews(service.getPackageName(), LayoutIds.notification_full);
        rv.setTextViewText(ViewIds.notification_full__title,service.getStatusText());
        // Both values are joined with " - " into one line; a null field appears as the text
        // "null".
        rv.setTextViewText(ViewIds.notification_full__artist_album,service.artist+" - "+service.album);
        NotificationHelper.setNotificationIcon(rv, service);
        WidgetBinder.bindControls(rv,service,false,service,true,false,true);
        // Marks the notification as high priority, unlike the large layout, which clears this
        // flag.
        notification.flags|= Notification.FLAG_HIGH_PRIORITY;
        notification.contentView=rv;
        // Styling runs after rv is attached; the notification holds the same RemoteViews, so these
        // later calls still reach the displayed view.
        applyFullStyle(service,rv);
        return notification;
    }
    /**
     * Public so an existing RemoteViews can be restyled. TextSizer is refreshed first so the sizes
     * read below are current.
     */
    public static void applyFullStyle(NeutronMPService service,RemoteViews rv){
        TextSizer.refresh(service);
        rv.setFloat(ViewIds.notification_full__title,"setTextSize",TextSizer.titleTextSize);
        rv.setFloat(ViewIds.notification_full__artist_album,"setTextSize",TextSizer.detailTextSize);
        rv.setInt(ViewIds.notification_full__frame,"setBackgroundColor",service.backgroundColor);
        rv.setTextColor(ViewIds.notification_full__title,service.metadataColor);
        rv.setTextColor(ViewIds.notification_full__artist_album,service.metadataColor);
        // dimColor fills the background behind both text lines, separate from the frame's
        // backgroundColor.
        rv.setInt(ViewIds.notification_full__title,"setBackgroundColor",service.dimColor);
        rv.setInt(ViewIds.notification_full__artist_album,"setBackgroundColor",service.dimColor);
        WidgetBinder.applyButtonColors(rv,service,false);
    }
}
