/*
 * Provides the large home-screen widget. Each build creates fresh RemoteViews and fills the
 * header, the controls and, when flag 8 is set, the colours from the running player service. When
 * the service is not running, default content is shown instead. Widget id 5 is reported to the
 * service on enable and disable, and enabling starts the service if needed. Update requests
 * rebuild everything with flags 15 and push one view set to all the given widget ids.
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

public class NeutronMPWidgetMaxi extends AppWidgetProvider {
    /**
     * flags is a bit set passed through to each helper; setListeners is forwarded only to the
     * control binding.
     */
    public static RemoteViews buildViews(Context context, int flags, boolean setListeners) {
        String name = context.getPackageName(); 
        RemoteViews views = new RemoteViews(name, LayoutIds.widget_maxi);        
        NeutronMPService svc = NeutronMP.getService();

        updateHeader(views, context, flags, svc);
        updateContent(views, context, flags, setListeners, svc);
        updateButtons(views, flags, svc);

        return views;
    }

    public static void updateButtons(RemoteViews views, int flags, NeutronMPService svc) {
        if (svc == null)
            return;

        // colors flag
        if ((flags & 8) != 8)
            return;

        // Both the general colours and the button colours are applied, with the button call given
        // true where the small widget passes false.
        WidgetBinder.applyColors(views, svc);
        WidgetBinder.applyButtonColors(views, svc, true);
    }

    public static void updateContent(RemoteViews views, Context context, int flags, boolean setListeners, NeutronMPService svc) {
        WidgetBinder.bindControls(views, context, setListeners, svc, false, false, false);
        NeutronMPWidgetMiniCtrl.bindControlButtons(context, views, svc);
    }

    public static void updateHeader(RemoteViews views, Context context, int flags, NeutronMPService svc) {
        if (svc != null)
            WidgetBinder.applyChanges(views, context, flags, svc);
        else
            WidgetBinder.setDefaultContent(views, context);
    }

    /**
     * Returns null instead of throwing, so callers must check for null before pushing the views.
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

        // If the service is not running it is started instead, and the widget state is not set
        // here.
        NeutronMPService svc = NeutronMP.getService();
        if (svc != null)
            svc.setWidgetEnabled(5, true);
        else
            NeutronMPService.startFromReceiver(context, false);
    }

    @Override
    public void onDisabled(Context context) {
        NeutronMPService svc = NeutronMP.getService();
        if (svc != null)
            svc.setWidgetEnabled(5, false);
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
        // 15 sets bits 1, 2, 4 and 8, so every part is rebuilt. A null from buildViewsSafe leaves
        // the widgets as they were.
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
