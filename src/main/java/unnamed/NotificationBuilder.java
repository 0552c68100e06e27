/*
 * Fills a notification's custom layout with the service's status text and an "artist - album"
 * line, sets its icon, then applies text sizes and colors from the service; the given Notification
 * is changed in place and returned.
 */
package unnamed;

import android.app.Notification;
import android.widget.RemoteViews;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;
import com.ralbenex.mp.NotificationHelper;

public abstract class NotificationBuilder {
	
	public static Notification buildNotification(NeutronMPService service, Notification n) {
		
		final String pkg = service.getPackageName();
		final RemoteViews v = new RemoteViews(pkg, LayoutIds.notification);

		v.setTextViewText(ViewIds.notification__title, service.getStatusText());
		v.setTextViewText(ViewIds.notification__artist_album, 
				service.artist + " - " + service.album);
		
		NotificationHelper.setNotificationIcon(v, service);
		
		if (NeutronMP.isSdkAtLeast11())
			n.flags |= Notification.FLAG_HIGH_PRIORITY;
		n.contentView = v;
		
		// RemoteViews records these calls and replays them when the view is inflated, so styling
		// after contentView is assigned still takes effect.
		applyStyle(service, v);
		
		return n;
	}
	
	/**
	 * TextSizer is refreshed first so the sizes read are current; both text lines share
	 * metadataColor text on a dimColor background over the frame's backgroundColor.
	 */
	public static void applyStyle(NeutronMPService service, RemoteViews v) {
		TextSizer.refresh(service);

		v.setFloat(ViewIds.notification__title, "setTextSize", TextSizer.titleTextSize);
		v.setFloat(ViewIds.notification__artist_album, "setTextSize", TextSizer.detailTextSize);

		v.setInt(ViewIds.notification__frame, "setBackgroundColor", service.backgroundColor);
		v.setTextColor(ViewIds.notification__title, service.metadataColor);
		v.setTextColor(ViewIds.notification__artist_album, service.metadataColor);
		
		v.setInt(ViewIds.notification__title, "setBackgroundColor", service.dimColor);
		v.setInt(ViewIds.notification__artist_album, "setBackgroundColor", service.dimColor);
	}
}
