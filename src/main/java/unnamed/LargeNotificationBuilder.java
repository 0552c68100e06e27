/*
 * Builds the expanded notification view for the player service. Artist and album get separate
 * lines, and the icon and controls are bound to the same RemoteViews. It then applies the
 * service's colours and text sizes, including a tint on the cancel button. The result is stored as
 * bigContentView, while the full builder sets contentView.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.mp.NotificationHelper;
import com.ralbenex.mp.WidgetBinder;

public abstract class LargeNotificationBuilder {
    public static Notification buildLargeNotification(NeutronMPService service, Notification notification){
        RemoteViews rv=new RemoteViews(service.getPackageName(), LayoutIds.notification_large);
        rv.setTextViewText(ViewIds.notification_large__title,service.getStatusText());
        rv.setTextViewText(ViewIds.notification_large__artist,service.artist);
        rv.setTextViewText(ViewIds.notification_large__album,service.album);
        NotificationHelper.setNotificationIcon(rv, service);
        WidgetBinder.bindControls(rv,service,false,service,true,true,true);
        // Clears the high-priority flag and relies on the priority field set on the next line
        // instead.
        notification.flags&=~Notification.FLAG_HIGH_PRIORITY;
        notification.priority=Notification.PRIORITY_MAX;
        // Shown when the notification is expanded; the collapsed view is set elsewhere.
        notification.bigContentView=rv;
        // Runs after assignment because the notification holds the same RemoteViews object, so the
        // styling still applies to it.
        applyLargeStyle(service,rv);
        return notification;
    }
    /**
     * The title uses the title size; album and artist share the detail size.
     */
    public static void applyLargeStyle(NeutronMPService service,RemoteViews rv){
        TextSizer.refresh(service);
        rv.setFloat(ViewIds.notification_large__title,"setTextSize",TextSizer.titleTextSize);
        rv.setFloat(ViewIds.notification_large__album,"setTextSize",TextSizer.detailTextSize);
        rv.setFloat(ViewIds.notification_large__artist,"setTextSize",TextSizer.detailTextSize);
        rv.setInt(ViewIds.notification_large__frame,"setBackgroundColor",service.backgroundColor);
        rv.setTextColor(ViewIds.notification_large__title,service.metadataColor);
        rv.setTextColor(ViewIds.notification_large__album,service.metadataColor);
        rv.setTextColor(ViewIds.notification_large__artist,service.metadataColor);
        rv.setInt(ViewIds.notification_large__title,"setBackgroundColor",service.dimColor);
        rv.setInt(ViewIds.notification_large__album,"setBackgroundColor",service.dimColor);
        rv.setInt(ViewIds.notification_large__artist,"setBackgroundColor",service.dimColor);
        // Only this layout tints a cancel button, using defaultColor as a colour filter, not
        // metadataColor.
        rv.setInt(ViewIds.notification_large__button_cancel,"setColorFilter",service.defaultColor);
        WidgetBinder.applyButtonColors(rv,service,false);
    }
}
