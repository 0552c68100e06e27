/*
 * Drives the playback surfaces the system talks to: the media session, media-button broadcasts,
 * the media browser service, headset and noisy broadcasts, audio focus, output devices and the
 * notification. Most tests launch with the MediaButton setting on and act as the system would:
 * they call the session callback, feed key events to the receiver or build the browser service.
 * They then idle the main looper and look for a COREAction or other entry in AppRunner's engine
 * log. Some tests clear the log first with setSetting("log", ...) so that earlier entries can't
 * match. Session output is read back through the controller's putAllMetadata or by swapping the
 * session's binder for a recorder.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The media session, media buttons, the media browser and audio routing. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest
{
    /**
     * Launches first, then turns the setting on, and returns the running service whose
     * mediaSessionController the tests reach into.
     */
    static NeutronMPService launchWithMediaButtons(AppRunner runner)
    {
        runner.launch();
        runner.setting("MediaButton", "1");
        return runner.service();
    }

    /** The callback the app set on its session, which the system calls for transport controls. */
    static MediaSession.Callback callbackOf(MediaSession session)
    {
        // The session keeps the app's callback inside a holder whose own mCallback field is the
        // app's object, so two reflective reads unwrap it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    @Test
    public void sessionPublishesTheTrackAndItsTransportReachesTheEngine()
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = launchWithMediaButtons(runner);
        // The duration published below, 10000, is the sum of the two long arguments 1000 and 9000.
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        MediaSession session = service.mediaSessionController.session;
        assertTrue(session.isActive());
        MediaMetadata.Builder published = new MediaMetadata.Builder();
        // putAllMetadata fills a builder with what the session carries, so this test needs no
        // binder interception.
        service.mediaSessionController.putAllMetadata(published);
        MediaMetadata metadata = published.build();
        assertEquals("Title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(10000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        // Skip-to-next reaches the engine as the same COREAction(2,65,0,0) entry that two headset
        // clicks produce below.
        callbackOf(session).onSkipToNext();
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(2,65,0,0)"));
    }

    static void press(Context context, int keyCode)
    {
        // Each press builds a fresh handler, yet clicks still add up across presses, so the click
        // count cannot live in the handler instance.
        NeutronMPMediaButtonHandler handler = new NeutronMPMediaButtonHandler();
        // A down event followed by an up event forms one click.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            handler.onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        }
    }

    @Test
    public void headsetButtonClicksReachTheEngineAsPlayNextAndPrevious()
    {
        AppRunner runner = new AppRunner();
        launchWithMediaButtons(runner);
        String[] expected = { "COREAction(1,65,0,0)", "COREAction(2,65,0,0)", "COREAction(3,65,0,0)" };
        // One, two and three clicks must log expected[0], expected[1] and expected[2] in turn.
        for (int clicks = 1; clicks <= 3; clicks++) {
            // The wait ends the previous round's count so its clicks don't merge with this
            // round's.
            sleepPastTheClickWindow();
            // Clears the log so that entries from earlier rounds can't satisfy this round's check.
            NeutronMP.setSetting("log", "", false);
            for (int i = 0; i < clicks; i++) {
                press(runner.app, KeyEvent.KEYCODE_HEADSETHOOK);
            }
            runner.idle();
            runner.idle();
            assertTrue(clicks + " " + AppRunner.engineLog(), AppRunner.engineLog().contains(expected[clicks - 1]));
        }
    }

    /** Clicks are counted on the wall clock: a pause longer than 550 ms starts a new count. */
    static void sleepPastTheClickWindow()
    {
        try {
            // 600 ms passes the 550 ms click window with 50 ms to spare.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mediaButtonWithoutServiceStartsItWhenThePreferenceIsSet()
    {
        AppRunner runner = new AppRunner();
        // Clearing the service reference leaves no running service to receive the button.
        NeutronMP.setServiceReference(null);
        // The receiver reads this preference directly; commit writes it at once, before the press.
        runner.app.getSharedPreferences("com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE)
            .edit().putBoolean("MediaButton", true).commit();
        press(runner.app, KeyEvent.KEYCODE_MEDIA_PLAY);
        android.app.AlarmManager am = runner.app.getSystemService(android.app.AlarmManager.class);
        // With no service running, the receiver schedules a start through AlarmManager, and the
        // pending intent's saved intent must name the service class.
        assertEquals(NeutronMPService.class.getName(),
            shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void mediaBrowserRefusesStrangersAndListsAndPlaysTheLibrary() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = launchWithMediaButtons(runner);
        File folder = new File(runner.app.getFilesDir(), "Music");
        new File(folder, "Live").mkdirs();
        new File(folder, "song.mp3").createNewFile();
        NeutronMP.APPUserFolder(folder.getPath(), false, false);

        // The browser service is built on its own, apart from the running player service.
        NeutronMPMediaBrowserService browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
        // An unknown package gets the "root_empty" root, while systemui gets the real "root".
        assertEquals("root_empty", browser.onGetRoot("com.example.other", 1000, null).getRootId());
        MediaBrowserService.BrowserRoot root = browser.onGetRoot("com.android.systemui", 1000, null);
        assertEquals("root", root.getRootId());
        // The browser hands out the player's own session token.
        assertEquals(service.mediaSessionController.session.getSessionToken(), browser.getSessionToken());

        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
        // The root listing includes Music because APPUserFolder registered it above.
        browser.loadChildren("root", items);
        MediaBrowser.MediaItem music = null;
        for (MediaBrowser.MediaItem item : items) {
            if ("Music".equals(String.valueOf(item.getDescription().getTitle()))) {
                music = item;
            }
        }
        assertNotNull(music);
        assertTrue(music.isBrowsable());
        items.clear();
        browser.loadChildren(music.getMediaId(), items);
        // Music holds two items: the Live folder and song.mp3.
        assertEquals(2, items.size());
        // The order of the two items is not fixed, so the playable one is picked.
        MediaBrowser.MediaItem song = items.get(0).isPlayable() ? items.get(0) : items.get(1);
        assertEquals("song.mp3", String.valueOf(song.getDescription().getTitle()));
        // Playing by media id reaches the engine as APPMlibTreeLeaf with that id and "play".
        callbackOf(service.mediaSessionController.session).onPlayFromMediaId(song.getMediaId(), null);
        runner.idle();
        assertEquals(song.getMediaId() + ",play", AppRunner.engine("APPMlibTreeLeaf"));

        // On a television a browser that connects takes over from the screen, which pauses.
        shadowOf(runner.app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // A fresh browser instance is needed so that its onGetRoot runs in television mode.
        Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get().onGetRoot("com.android.systemui", 1000, null);
        assertTrue(service.getCore().engine.paused);
    }

    @Test
    public void unpluggingTheHeadsetAndLosingFocusReachTheEngine()
    {
        AppRunner runner = new AppRunner();
        launchWithMediaButtons(runner);
        // State 1 is a plugged headset; only the entry's prefix is matched here. The noisy
        // broadcast that follows must log the same action ending in -1.
        runner.app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(21,1,1,"));
        runner.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(21,1,1,-1)"));

        // With the focus setting on, the shadow keeps the app's last focus request, so its
        // listener can be called as the system would call it.
        runner.setting("AudioFocus", "1");
        AudioManager am = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(22,2,0,0)"));
    }

    /** Records what the app publishes on its session, in place of the system's session binder. */
    static List<MediaMetadata> publishedMetadata(MediaSession session) throws Exception
    {
        List<MediaMetadata> published = new ArrayList<>();
        // The proxy stands for the ISession binder; each setMetadata call on it adds its first
        // argument to the list.
        Object proxy = AppRunner.systemBinder("android.media.session.ISession", "setMetadata",
            args -> published.add((MediaMetadata) args[0]));
        // Replacing mBinder sends the session's metadata to the recorder instead of the system
        // service.
        ReflectionHelpers.setField(session, "mBinder", proxy);
        return published;
    }

    static byte[] png(int color)
    {
        // A 64 by 64 bitmap filled with a single colour keeps that colour at the centre of any
        // scaled copy.
        Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cover.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the exact colour comes back when the image is decoded.
        cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void trackChangesRatingsAndCoversReachTheSessionAndTheNotification() throws Exception
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = launchWithMediaButtons(runner);
        // With LockScreenAArt set, the cover must also appear in the session metadata, which is
        // checked below.
        runner.setting("LockScreenAArt", "1");
        List<MediaMetadata> published = publishedMetadata(service.mediaSessionController.session);
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Track A", 1000L, 9000L, 0, 0);
        runner.idle();
        runner.idle();
        assertEquals("Track A", published.get(published.size() - 1).getString(MediaMetadata.METADATA_KEY_TITLE));
        NeutronMP.onTrackStateUpdated(1, 8L, "Artist", "", "Album", "Track B", 0L, 9000L, 0, 0);
        runner.idle();
        // The rating is for track 8, the current track, so it must appear in the next metadata
        // published for Track B.
        NeutronMP.onTrackRatingUpdated(8L, 4);
        runner.idle();
        runner.idle();
        MediaMetadata last = published.get(published.size() - 1);
        assertEquals("Track B", last.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(4f, last.getRating(MediaMetadata.METADATA_KEY_USER_RATING).getStarRating(), 0f);

        NotificationManager nm = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The loop mode is noted so the test can show that cover updates leave it unchanged.
        int loop = service.loopMode;
        // Two different colours make sure the second cover replaces the first rather than the
        // first staying on screen.
        for (int color : new int[] { 0xFFFF0000, 0xFF0000FF }) {
            NeutronMP.onTrackAlbumArtUpdated("cover.png", png(color));
            runner.idle();
            runner.idle();
            // Both the notification's large icon and the session's art must show the new colour at
            // their centre.
            Notification shown = shadowOf(nm).getAllNotifications().get(0);
            Bitmap icon = ((BitmapDrawable) shown.getLargeIcon().loadDrawable(runner.app)).getBitmap();
            assertEquals(color, icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
            Bitmap art = published.get(published.size() - 1).getBitmap(MediaMetadata.METADATA_KEY_ART);
            assertEquals(color, art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
        }
        assertEquals(loop, service.loopMode);
    }

    @Test
    public void metaChangedBroadcastCarriesTheTitle()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // With the AVRCP setting on, track changes are sent as the metachanged broadcast.
        runner.setting("AVRCP", "1");
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        Intent sent = null;
        // The last matching broadcast is kept, in case more than one was sent.
        for (Intent intent : shadowOf(runner.app).getBroadcastIntents()) {
            if ("com.android.music.metachanged".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertEquals("Title", sent.getStringExtra("track"));
    }

    @Test
    public void releasingALongHeadsetPressEndsItsSeek()
    {
        AppRunner runner = new AppRunner();
        launchWithMediaButtons(runner);
        runner.setting("MediaButtonLPress", "1");
        NeutronMPMediaButtonHandler handler = new NeutronMPMediaButtonHandler();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // The events are a down, a repeat at 500 ms flagged as a long press, and then the up. The
        // entry ending 1,0 must be logged before the entry ending 0,0.
        for (KeyEvent event : new KeyEvent[] { down, KeyEvent.changeTimeRepeat(down, 500L, 1, KeyEvent.FLAG_LONG_PRESS),
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK) }) {
            handler.onReceive(runner.app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
        runner.idle();
        String log = AppRunner.engineLog();
        assertTrue(log, log.indexOf("COREAction(19,65,1,0)") >= 0);
        assertTrue(log, log.indexOf("COREAction(19,65,0,0)") > log.indexOf("COREAction(19,65,1,0)"));
    }

    @Test
    public void theMediaButtonSettingReachesTheReceiverAndTurnsTheSessionsButtonsOff()
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = launchWithMediaButtons(runner);
        assertTrue(AppUtil.Prefs.isMediaButtonEnabled(runner.app));
        // runner.setting updates the preference that AppUtil.Prefs reads, as the next assertion
        // shows.
        runner.setting("MediaButton", "0");
        assertFalse(AppUtil.Prefs.isMediaButtonEnabled(runner.app));
        NeutronMP.setSetting("log", "", false);
        press(runner.app, KeyEvent.KEYCODE_MEDIA_PLAY);
        runner.idle();
        // With the setting off, the press must log no COREAction(1, entry at all.
        assertFalse(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(1,"));
    }

    @Test
    public void removingABluetoothOutputWhilePlayingReachesTheEngineAsAnUnplug()
    {
        AppRunner runner = new AppRunner();
        launchWithMediaButtons(runner);
        AudioManager am = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // an output, as the system lists it (the builder leaves its port's role unset)
        ReflectionHelpers.setField(ReflectionHelpers.getField(a2dp, "mPort"), "mRole", 2);
        // The second argument true makes the shadow notify registered device callbacks.
        shadowOf(am).addOutputDevice(a2dp, true);
        // Music must be active so that losing the output counts as an unplug during playback.
        shadowOf(am).setIsMusicActive(true);
        runner.idle();
        shadowOf(am).removeOutputDevice(a2dp, true);
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(21,1,8,-1)"));
    }

    @Test
    public void aColdBrowserConnectStartsThePlayerAndGetsItsSessionAndLibrary() throws Exception
    {
        AppRunner runner = new AppRunner();
        // With no service running, the browser connect is a cold start.
        NeutronMP.setServiceReference(null);
        File folder = new File(runner.app.getFilesDir(), "Music");
        folder.mkdirs();
        new File(folder, "song.mp3").createNewFile();
        NeutronMPMediaBrowserService browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
        long before = System.currentTimeMillis();
        assertEquals("root", browser.onGetRoot("com.android.systemui", 1000, null).getRootId());
        // onGetRoot must return in under a second, so it does not block while the service starts.
        assertTrue(System.currentTimeMillis() - before < 1000);

        android.app.AlarmManager am = runner.app.getSystemService(android.app.AlarmManager.class);
        // The browser starts the player through an alarm, just as the media-button receiver does.
        Intent start = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NeutronMPService.class.getName(), start.getComponent().getClassName());
        NeutronMPService service = runner.service();
        // The test delivers the scheduled intent to the service by hand, in place of the alarm
        // firing.
        service.onStartCommand(start, 0, 1);
        runner.idle();
        // The token appears only after the service has started.
        assertNotNull(browser.getSessionToken());
        assertEquals(service.mediaSessionController.session.getSessionToken(), browser.getSessionToken());
        NeutronMP.APPUserFolder(folder.getPath(), false, false);
        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
        browser.loadChildren("root", items);
        // The first root item's title ends with the folder's name.
        assertTrue(String.valueOf(items.get(0).getDescription().getTitle()).endsWith("Music"));
    }
}
