/*
 * Provides the large display-only widget. It follows the same build path as the large widget but
 * fills only the header and, under flag 8, the colours; no controls or click listeners are bound.
 * It reports itself as widget 4 to the player service on enable and disable, starting the service
 * on enable when it is not running. Update requests rebuild with flags 15 for every widget id.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class NeutronMPWidgetMaxiDisplay extends AppWidgetProvider {
    public static RemoteViews buildViews(Context context, int flags) {
        String name = context.getPackageName(); 
        RemoteViews views = new RemoteViews(name, LayoutIds.widget_maxi_display);
        NeutronMPService svc = NeutronMP.getService();

        updateHeader(views, context, flags, svc);
        updateButtons(views, flags, svc);

        return views;
    }

    public static void updateButtons(RemoteViews views, int flags, NeutronMPService svc) {
        if (svc == null)
            return;

        // colors flag
        if ((flags & 8) != 8)
            return;

        // Unlike the large widget, button colours are not applied here.
        WidgetBinder.applyColors(views, svc);
    }

    public static void updateHeader(RemoteViews views, Context context, int flags, NeutronMPService svc) {
        if (svc != null)
            WidgetBinder.applyChanges(views, context, flags, svc);
        else
            WidgetBinder.setDefaultContent(views, context);
    }

    public static RemoteViews buildViewsSafe(Context context, int flags) {
        // Returns null instead of throwing, so onUpdate skips pushing when the build fails.
        try {
            return buildViews(context, flags);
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

        NeutronMPService svc = NeutronMP.getService();
        if (svc != null)
            svc.setWidgetEnabled(4, true);
        else
            NeutronMPService.startFromReceiver(context, false);
    }

    @Override
    public void onDisabled(Context context) {
        NeutronMPService svc = NeutronMP.getService();
        // Disabling only notifies a running service; nothing is started.
        if (svc != null)
            svc.setWidgetEnabled(4, false);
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
            RemoteViews views = buildViewsSafe(context, 15);
            if (views != null)
                appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
