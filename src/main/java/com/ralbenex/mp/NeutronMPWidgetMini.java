/*
 * Provides the small widget. Each build creates new RemoteViews and fills the icon, title,
 * subtitle and progress bar, then the control buttons, then the colours. Each part is gated by one
 * bit of flags: 1 for title, 2 for artwork, 4 for progress, 8 for colours. With no running player
 * service, the widget shows the logo and "none" texts. Static fields keep the subtitle order
 * between builds, so progress-only updates can alternate artist and album order at most once per
 * five seconds. The widget reports itself as id 3 on enable and disable.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import unnamed.DrawableIds;
import unnamed.ViewIds;
import unnamed.StringIds;
import unnamed.LayoutIds;

public class NeutronMPWidgetMini extends AppWidgetProvider {
    /**
     * Static, so one timer is shared by every build in the process; it starts when the class
     * loads.
     */
    public static long lastSwapTime = System.currentTimeMillis();
    public static boolean subtitleSwapped = false;

    /**
     * Joins artist and album with " - " in either order. A null field is concatenated as the text
     * "null".
     */
    public static String formatSubtitle(NeutronMPService svc, boolean swapped) {
        if (!swapped)
            return svc.artist + " - " + svc.album;
        return svc.album + " - " + svc.artist;
    }

    public static void updateColors(RemoteViews views, int flags, NeutronMPService svc) {
        if (svc == null)
            return;

        // colors flag
        if ((flags & 8) != 8)
            return;

        // The top background takes the accent colour, both text lines take the metadata colour,
        // and their frames take the dim colour.
        views.setInt(ViewIds.widget__layout_top, "setBackgroundColor", svc.accentColor);
        views.setTextColor(ViewIds.widget__text_sub_0, svc.metadataColor);
        views.setTextColor(ViewIds.widget__text_title, svc.metadataColor);
        views.setInt(ViewIds.widget__text_title_frame, "setBackgroundColor", svc.dimColor);
        views.setInt(ViewIds.widget__text_sub_0_frame, "setBackgroundColor", svc.dimColor);

        WidgetBinder.applyButtonColors(views, svc, false);
    }

    public static void updateControls(RemoteViews views, Context context, int flags, boolean setListeners, NeutronMPService svc) {
        WidgetBinder.bindControls(views, context, setListeners, svc, false, false, false);
    }

    public static void updateIcon(RemoteViews views, Context context, int flags, NeutronMPService svc) {
        // Without a service the icon shows the fixed-size logo and still opens the app on click,
        // whatever the flags are.
        if (svc == null) {
            views.setImageViewResource(ViewIds.widget__icon, DrawableIds.logo_100x100);
            views.setOnClickPendingIntent(ViewIds.widget__icon, NeutronMP.createLaunchPendingIntent(context, null, 0));
            return;
        }

        // logo flag
        if ((flags & 2) != 2)
            return;

        // Falls back to the default logo drawable when the service has no artwork.
        Bitmap logo = svc.artwork;
        if (logo == null) {
            views.setImageViewResource(ViewIds.widget__icon, DrawableIds.logo);
        } else {
            views.setImageViewBitmap(ViewIds.widget__icon, logo);
        }

        views.setOnClickPendingIntent(ViewIds.widget__icon, NeutronMP.createLaunchPendingIntent(context, null, 0));
    }

    public static void updateTitle(RemoteViews views, Context context, int flags, NeutronMPService svc) {
        updateIcon(views, context, flags, svc);

        // With a service, progress is written first. Under flag 1, the title and subtitle follow,
        // always in artist-first order.
        if (svc != null) {

            updateProgress(views, flags, svc);

            // Title
            if ((flags & 1) == 1) {
                views.setTextViewText(ViewIds.widget__text_title, svc.getStatusText());
                views.setTextViewText(ViewIds.widget__text_sub_0, formatSubtitle(svc, false));
            }
        } else {
            // The empty bar uses the same 0 to 10000 range as live progress.
            views.setProgressBar(ViewIds.widget_mini__progress_bar, 10000, 0, false);
            views.setTextViewText(ViewIds.widget__text_title, context.getString(StringIds.none));
            views.setTextViewText(ViewIds.widget__text_sub_0, context.getString(StringIds.none));
        }
    }

    /**
     * svc must be non-null. The bar runs from 0 to 10000, so getProgress(10000.0f) is asked for a
     * value on that scale. Hidden progress removes the bar from the layout rather than leaving a
     * gap.
     */
    public static void updateProgress(RemoteViews views, int flags, NeutronMPService svc) {
        // time flag
        if ((flags & 4) == 4) {
            views.setProgressBar(ViewIds.widget_mini__progress_bar, 10000, 
                svc.getProgress(10000.0f), false);
            views.setViewVisibility(ViewIds.widget_mini__progress_bar, 
                svc.isProgressHidden() ? View.GONE : View.VISIBLE);

            // Swapping happens only in updates with the time bit but not the title bit. Example:
            // with lastSwapTime at 0, an update at 5001 ms with flags 4 sets subtitleSwapped to
            // true and shows "album - artist"; a later update at 9000 ms changes nothing.
            if ((flags & 1) != 1) {

                // alternate the subtitle order every 5 seconds
                long time = System.currentTimeMillis();
                if (time - lastSwapTime > 5000) {
                    subtitleSwapped = !subtitleSwapped;
                    views.setTextViewText(ViewIds.widget__text_sub_0, formatSubtitle(svc, subtitleSwapped));
                    lastSwapTime = time;
                }
            }
        }
    }

    public static RemoteViews buildViews(Context context, int flags, boolean setListeners) {
        String name = context.getPackageName(); 
        RemoteViews views = new RemoteViews(name, LayoutIds.widget_mini);        
        NeutronMPService svc = NeutronMP.getService();

        // updateTitle handles both cases, while updateColors returns early without a service, so
        // no colours are set then.
        updateTitle(views, context, flags, svc);

        // controls
        updateControls(views, context, flags, setListeners, svc);

        updateColors(views, flags, svc);

        return views;
    }

    /**
     * Returns null instead of throwing, so onUpdate skips pushing when the build fails.
     */
    public static RemoteViews buildViewsSafe(Context context, int flags, boolean setListeners) {
        try {
            return buildViews(context, flags, setListeners);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // If the service is not running it is started instead, and widget 3 is not marked enabled
        // here.
        NeutronMPService svc = NeutronMP.getService();
        if (svc != null)
            svc.setWidgetEnabled(3, true);
        else
            NeutronMPService.startFromReceiver(context, false);
    }

    @Override
    public void onDisabled(Context context) {
        NeutronMPService svc = NeutronMP.getService();
        if (svc != null)
            svc.setWidgetEnabled(3, false);
        super.onDisabled(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
        AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
      super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
      super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // 15: update everything
            RemoteViews views = buildViewsSafe(context, 15, false);
            if (views != null)
                appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
