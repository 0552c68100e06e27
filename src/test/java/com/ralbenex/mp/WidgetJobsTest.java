/*
 * Robolectric tests for the home-screen widget providers. Each widget is placed in Robolectric's
 * widget host and fed a track through NeutronMP.onTrackStateUpdated. The tests then read its text
 * views and click its buttons. A button click starts the service, and clicked reads the started
 * intent back from the application's shadow; some tests hand that intent to onStartCommand to see
 * the resulting engine command. Refreshes the service sends by provider name are caught by
 * providerUpdates, which replaces AppWidgetManager's mService with a recording proxy. applied then
 * pushes the latest captured views onto the placed widget. ViewIds, StringIds and LayoutIds supply
 * the layout, view and string ids.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ViewIds;
import unnamed.StringIds;
import unnamed.LayoutIds;

/** The five home-screen widgets, placed by the launcher and refreshed by the service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest
{
    /**
     * Robolectric's shadow of the app's widget manager, used to place widgets and read their
     * views.
     */
    static ShadowAppWidgetManager widgets(AppRunner runner)
    {
        return shadowOf(AppWidgetManager.getInstance(runner.app));
    }

    /**
     * Text of the TextView with the given id inside a widget view.
     */
    static String text(View widget, int id)
    {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * Places the widget, tells the service, plays a track and returns the widget's view after the
     * launcher's next APPWIDGET_UPDATE (Robolectric's widget host takes no update by provider name,
     * which the service's own refresh uses).
     */
    static View placeWithTrack(AppRunner runner, Class<? extends AppWidgetProvider> provider, int layout)
    {
        runner.launch();
        // createWidget places the provider with the given layout and returns the new widget id.
        int id = widgets(runner).createWidget(provider, layout);
        try {
            // A fresh provider instance handles each callback: onEnabled first, then, after the
            // track state has been handled, onUpdate for this one id.
            provider.getDeclaredConstructor().newInstance().onEnabled(runner.app);
            NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
            runner.idle();
            provider.getDeclaredConstructor().newInstance().onUpdate(runner.app,
                AppWidgetManager.getInstance(runner.app), new int[] { id });
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError so the test fails with the cause.
            throw new AssertionError(e);
        }
        return widgets(runner).getViewFor(id);
    }

    @Test
    public void withoutServiceTheMiniDisplayShowsNone()
    {
        AppRunner runner = new AppRunner();
        // With no service reference, the widget must fall back to the none string for the title
        // and the zero time string for progress.
        NeutronMP.setServiceReference(null);
        int id = widgets(runner).createWidget(NeutronMPWidgetMiniDisplay.class, LayoutIds.widget_mini_display);
        View widget = widgets(runner).getViewFor(id);
        assertEquals(runner.app.getString(StringIds.none), text(widget, ViewIds.widget__text_title));
        assertEquals(runner.app.getString(StringIds.time_zero_pl), text(widget, ViewIds.widget_mini_dspl__progress_time));
    }

    @Test
    public void miniDisplayShowsTheTrack()
    {
        View widget = placeWithTrack(new AppRunner(), NeutronMPWidgetMiniDisplay.class, LayoutIds.widget_mini_display);
        assertTrue(text(widget, ViewIds.widget__text_title).contains("Title"));
    }

    @Test
    public void miniShowsTheTrackAndItsNextButtonReachesTheService() throws Exception
    {
        AppRunner runner = new AppRunner();
        View widget = placeWithTrack(runner, NeutronMPWidgetMini.class, LayoutIds.widget_mini);
        assertTrue(text(widget, ViewIds.widget__text_title).contains("Title"));
        // The sub line joins artist and album as "Artist - Album".
        assertEquals("Artist - Album", text(widget, ViewIds.widget__text_sub_0));
        runner.clearStartedServices();
        widget.findViewById(ViewIds.widget__button_next).performClick();
        Intent started = shadowOf(runner.app).getNextStartedService();
        assertEquals(NeutronMPService.ACTION_PLAYER_NEXT, started.getAction());
        NeutronMP.setSetting("log", "", false);
        // The started intent is delivered to the service by hand after emptying the log, and it
        // must become COREAction(2,65,0,0).
        runner.service().onStartCommand(started, 0, 1);
        runner.idle();
        assertTrue(AppRunner.engineLog().contains("COREAction(2,65,0,0)"));
    }

    @Test
    public void miniCtrlBindsLoopAndShuffleWithTheRequestedState()
    {
        AppRunner runner = new AppRunner();
        View widget = placeWithTrack(runner, NeutronMPWidgetMiniCtrl.class, LayoutIds.widget_mini_ctrl);
        runner.clearStartedServices();
        widget.findViewById(ViewIds.widget__button_shuffle).performClick();
        Intent started = shadowOf(runner.app).getNextStartedService();
        assertEquals(NeutronMPService.ACTION_PLAYER_MODE_SHUFFLE, started.getAction());
        // Shuffle is off, so the button asks for v true; getBooleanExtra defaults to false here so
        // that a missing extra fails the check.
        assertTrue(started.getBooleanExtra("v", false));
        // While the track plays, the stop button must be visible.
        assertEquals(View.VISIBLE, widget.findViewById(ViewIds.widget__button_stop).getVisibility());
    }

    @Test
    public void maxiShowsTitleArtistAndAlbum()
    {
        View widget = placeWithTrack(new AppRunner(), NeutronMPWidgetMaxi.class, LayoutIds.widget_maxi);
        assertTrue(text(widget, ViewIds.widget__large_title).contains("Title"));
        assertEquals("Artist", text(widget, ViewIds.widget__large_artist));
        assertEquals("Album", text(widget, ViewIds.widget__large_album));
    }

    @Test
    public void maxiDisplayShowsTitleAndEnablingTellsTheService()
    {
        AppRunner runner = new AppRunner();
        View widget = placeWithTrack(runner, NeutronMPWidgetMaxiDisplay.class, LayoutIds.widget_maxi_display);
        assertTrue(text(widget, ViewIds.widget__large_title).contains("Title"));
        // Placing the maxi display must add 4 to the service's activeWidgets.
        assertTrue(runner.service().activeWidgets.contains(4));
    }

    /**
     * The launcher's side of the service's refreshes by provider name, which Robolectric's widget
     * host drops: the latest views for each provider, in place of the system's widget service.
     */
    static Map<String, RemoteViews> providerUpdates(AppRunner runner) throws Exception
    {
        // Keyed by provider class name; a later update for the same provider replaces the earlier
        // one, so the map holds only the latest views.
        Map<String, RemoteViews> latest = new HashMap<>();
        // The proxy passes updateAppWidgetProvider's arguments, a ComponentName and a RemoteViews,
        // to the lambda.
        Object proxy = AppRunner.systemBinder("com.android.internal.appwidget.IAppWidgetService", "updateAppWidgetProvider",
            args -> latest.put(((ComponentName) args[0]).getClassName(), (RemoteViews) args[1]));
        // With the manager's mService replaced, the service's refreshes from here on are recorded,
        // so tests call this before placing the widget.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(runner.app), "mService", proxy);
        return latest;
    }

    /** Applies the service's latest views for the provider to its placed widget, as a launcher does. */
    static View applied(AppRunner runner, Map<String, RemoteViews> updates, Class<?> provider)
    {
        AppWidgetManager manager = AppWidgetManager.getInstance(runner.app);
        // The first id placed for the provider is used, and each test places one widget per
        // provider.
        int id = manager.getAppWidgetIds(new ComponentName(runner.app, provider))[0];
        // The captured views are applied to that id as a launcher would, so the host's view then
        // shows them.
        manager.updateAppWidget(id, updates.get(provider.getName()));
        return widgets(runner).getViewFor(id);
    }

    static Intent clicked(AppRunner runner, View widget, int button)
    {
        // Clears earlier starts so that the returned intent is the one this click started.
        runner.clearStartedServices();
        widget.findViewById(button).performClick();
        return shadowOf(runner.app).getNextStartedService();
    }

    @Test
    public void playPlaysOnceTheEngineRuns() throws Exception
    {
        AppRunner runner = new AppRunner();
        Map<String, RemoteViews> updates = providerUpdates(runner);
        placeWithTrack(runner, NeutronMPWidgetMini.class, LayoutIds.widget_mini);
        // State 0 means not playing, so the refreshed mini widget's play button must ask for
        // ACTION_PLAYER_PLAY.
        NeutronMP.onTrackStateUpdated(0, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        Intent play = clicked(runner, applied(runner, updates, NeutronMPWidgetMini.class), ViewIds.widget__button_play);
        assertEquals(NeutronMPService.ACTION_PLAYER_PLAY, play.getAction());
    }

    @Test
    public void miniCtrlFollowsThePlayStateAndTheShuffleMode() throws Exception
    {
        AppRunner runner = new AppRunner();
        Map<String, RemoteViews> updates = providerUpdates(runner);
        placeWithTrack(runner, NeutronMPWidgetMiniCtrl.class, LayoutIds.widget_mini_ctrl);
        NeutronMP.onTrackStateUpdated(0, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        View widget = applied(runner, updates, NeutronMPWidgetMiniCtrl.class);
        assertEquals(View.VISIBLE, widget.findViewById(ViewIds.widget__button_play).getVisibility());
        Intent shuffle = clicked(runner, widget, ViewIds.widget__button_shuffle);
        // The shuffle click is delivered to the service, so the next refresh must offer the
        // opposite state, v false; the default of true makes a missing extra fail.
        runner.service().onStartCommand(shuffle, 0, 1);
        runner.idle();
        widget = applied(runner, updates, NeutronMPWidgetMiniCtrl.class);
        assertFalse(clicked(runner, widget, ViewIds.widget__button_shuffle).getBooleanExtra("v", true));
    }

    @Test
    public void withoutServiceMiniCtrlAndMaxiShowNoneWithTheirButtonsBound()
    {
        AppRunner runner = new AppRunner();
        // Without a service, the maxi shows the none string but its next button still starts
        // ACTION_PLAYER_NEXT, and the mini ctrl's shuffle still starts ACTION_PLAYER_MODE_SHUFFLE.
        NeutronMP.setServiceReference(null);
        int maxi = widgets(runner).createWidget(NeutronMPWidgetMaxi.class, LayoutIds.widget_maxi);
        View widget = widgets(runner).getViewFor(maxi);
        assertEquals(runner.app.getString(StringIds.none), text(widget, ViewIds.widget__large_title));
        assertEquals(NeutronMPService.ACTION_PLAYER_NEXT, clicked(runner, widget, ViewIds.widget__button_next).getAction());
        int ctrl = widgets(runner).createWidget(NeutronMPWidgetMiniCtrl.class, LayoutIds.widget_mini_ctrl);
        assertEquals(NeutronMPService.ACTION_PLAYER_MODE_SHUFFLE,
            clicked(runner, widgets(runner).getViewFor(ctrl), ViewIds.widget__button_shuffle).getAction());
    }

    @Test
    public void theCoverTakesAWidgetIconsSize()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        Bitmap cover = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // A 512 by 512 cover is set on the service before the widget is placed.
        runner.service().artwork = cover;
        View widget = placeWithTrack(runner, NeutronMPWidgetMaxi.class, LayoutIds.widget_maxi);
        // Measured with room up to 1000 by 2000, the icon must be 64 dp wide rather than the
        // cover's 512 px, for example 128 px at density 2.
        widget.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        float density = runner.app.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(64 * density), widget.findViewById(ViewIds.widget__icon).getMeasuredWidth());
    }
}
