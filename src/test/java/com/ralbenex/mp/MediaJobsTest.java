package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.service.media.MediaBrowserService;
import android.view.KeyEvent;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The media session, media buttons, the media browser and audio routing. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest
{
    static NeutronMPService launchWithMediaButtons(AppRunner runner)
    {
        runner.launch();
        NeutronMP.setSetting("MediaButton", "1", false);
        NeutronMP.onSettingChanged("MediaButton");
        runner.idle();
        return runner.service();
    }

    /** The callback the app set on its session, which the system calls for transport controls. */
    static MediaSession.Callback callbackOf(MediaSession session)
    {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
    }

    @Test
    public void sessionPublishesTheTrackAndItsTransportReachesTheEngine()
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = launchWithMediaButtons(runner);
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        MediaSession session = service.browserHelper.session;
        assertTrue(session.isActive());
        MediaMetadata.Builder published = new MediaMetadata.Builder();
        service.browserHelper.putAllMetadata(published);
        MediaMetadata metadata = published.build();
        assertEquals("Title", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(10000L, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        callbackOf(session).onSkipToNext();
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(2,65,0,0)"));
    }

    static void press(Context context, int keyCode)
    {
        NeutronMPMediaButtonHandler handler = new NeutronMPMediaButtonHandler();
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
        for (int clicks = 1; clicks <= 3; clicks++) {
            sleepPastTheClickWindow();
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
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mediaButtonWithoutServiceStartsItWhenThePreferenceIsSet()
    {
        AppRunner runner = new AppRunner();
        NeutronMP.setServiceReference(null);
        runner.app.getSharedPreferences("com.ralbenex.mp.SHARED_PREFS", Context.MODE_PRIVATE)
            .edit().putBoolean("MediaButton", true).commit();
        press(runner.app, KeyEvent.KEYCODE_MEDIA_PLAY);
        android.app.AlarmManager am = runner.app.getSystemService(android.app.AlarmManager.class);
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

        NeutronMPMediaBrowserService browser = Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get();
        assertEquals("root_empty", browser.onGetRoot("com.example.other", 1000, null).getRootId());
        MediaBrowserService.BrowserRoot root = browser.onGetRoot("com.android.systemui", 1000, null);
        assertEquals("root", root.getRootId());
        assertEquals(service.browserHelper.session.getSessionToken(), browser.getSessionToken());

        ArrayList<MediaBrowser.MediaItem> items = new ArrayList<>();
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
        assertEquals(2, items.size());
        MediaBrowser.MediaItem song = items.get(0).isPlayable() ? items.get(0) : items.get(1);
        assertEquals("song.mp3", String.valueOf(song.getDescription().getTitle()));
        callbackOf(service.browserHelper.session).onPlayFromMediaId(song.getMediaId(), null);
        runner.idle();
        assertEquals(song.getMediaId() + ",play", AppRunner.engine("APPMlibTreeLeaf"));
    }

    @Test
    public void unpluggingTheHeadsetAndLosingFocusReachTheEngine()
    {
        AppRunner runner = new AppRunner();
        launchWithMediaButtons(runner);
        runner.app.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(21,1,1,"));
        runner.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(21,1,1,-1)"));

        NeutronMP.setSetting("AudioFocus", "1", false);
        NeutronMP.onSettingChanged("AudioFocus");
        runner.idle();
        AudioManager am = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(22,2,0,0)"));
    }
}
