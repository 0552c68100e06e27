package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.LayoutIds;
import unnamed.StringIds;
import unnamed.ViewIds;

/** The five home-screen widgets, placed by the launcher and refreshed by the service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest
{
    static ShadowAppWidgetManager widgets(AppRunner runner)
    {
        return shadowOf(AppWidgetManager.getInstance(runner.app));
    }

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
        int id = widgets(runner).createWidget(provider, layout);
        try {
            provider.getDeclaredConstructor().newInstance().onEnabled(runner.app);
            NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
            runner.idle();
            provider.getDeclaredConstructor().newInstance().onUpdate(runner.app,
                AppWidgetManager.getInstance(runner.app), new int[] { id });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return widgets(runner).getViewFor(id);
    }

    @Test
    public void withoutServiceTheMiniDisplayShowsNone()
    {
        AppRunner runner = new AppRunner();
        NeutronMP.setServiceReference(null);
        int id = widgets(runner).createWidget(NeutronMPWidgetMiniDisplay.class, ViewIds.widget_mini_display);
        View widget = widgets(runner).getViewFor(id);
        assertEquals(runner.app.getString(StringIds.none), text(widget, LayoutIds.widget__text_title));
        assertEquals(runner.app.getString(StringIds.time_zero_pl), text(widget, LayoutIds.widget_mini_dspl__progress_time));
    }

    @Test
    public void miniDisplayShowsTheTrack()
    {
        View widget = placeWithTrack(new AppRunner(), NeutronMPWidgetMiniDisplay.class, ViewIds.widget_mini_display);
        assertTrue(text(widget, LayoutIds.widget__text_title).contains("Title"));
    }

    @Test
    public void miniShowsTheTrackAndItsNextButtonReachesTheService() throws Exception
    {
        AppRunner runner = new AppRunner();
        View widget = placeWithTrack(runner, NeutronMPWidgetMini.class, ViewIds.widget_mini);
        assertTrue(text(widget, LayoutIds.widget__text_title).contains("Title"));
        assertEquals("Artist - Album", text(widget, LayoutIds.widget__text_sub_0));
        runner.clearStartedServices();
        widget.findViewById(LayoutIds.widget__button_next).performClick();
        Intent started = shadowOf(runner.app).getNextStartedService();
        assertEquals(NeutronMPService.ACTION_PLAYER_NEXT, started.getAction());
        NeutronMP.setSetting("log", "", false);
        runner.service().onStartCommand(started, 0, 1);
        runner.idle();
        assertTrue(AppRunner.engineLog().contains("COREAction(2,65,0,0)"));
    }

    @Test
    public void miniCtrlBindsLoopAndShuffleWithTheRequestedState()
    {
        AppRunner runner = new AppRunner();
        View widget = placeWithTrack(runner, NeutronMPWidgetMiniCtrl.class, ViewIds.widget_mini_ctrl);
        runner.clearStartedServices();
        widget.findViewById(LayoutIds.widget__button_shuffle).performClick();
        Intent started = shadowOf(runner.app).getNextStartedService();
        assertEquals(NeutronMPService.ACTION_PLAYER_MODE_SHUFFLE, started.getAction());
        assertTrue(started.getBooleanExtra("v", false));
        assertEquals(View.VISIBLE, widget.findViewById(LayoutIds.widget__button_stop).getVisibility());
    }

    @Test
    public void maxiShowsTitleArtistAndAlbum()
    {
        View widget = placeWithTrack(new AppRunner(), NeutronMPWidgetMaxi.class, ViewIds.widget_maxi);
        assertTrue(text(widget, LayoutIds.widget__large_title).contains("Title"));
        assertEquals("Artist", text(widget, LayoutIds.widget__large_artist));
        assertEquals("Album", text(widget, LayoutIds.widget__large_album));
    }

    @Test
    public void maxiDisplayShowsTitleAndEnablingTellsTheService()
    {
        AppRunner runner = new AppRunner();
        View widget = placeWithTrack(runner, NeutronMPWidgetMaxiDisplay.class, ViewIds.widget_maxi_display);
        assertTrue(text(widget, LayoutIds.widget__large_title).contains("Title"));
        assertTrue(runner.service().activeWidgets.contains(4));
    }
}
