/*
 * Robolectric tests for NeutronMPService covering service actions, engine callbacks made through
 * NeutronMP's static methods, and system events, checked through shadows or the engine log.
 * Actions are delivered by send, which fires a PendingIntent, takes the started intent from the
 * application's shadow and hands it to onStartCommand, as the system would. Calls bound for the
 * engine appear in AppRunner.engineLog() as text such as COREAction(2,65,0,0). Several tests empty
 * the "log" setting before the step under test so that the contains-checks look only at what
 * follows. Asynchronous work is flushed with runner.idle() before asserting.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** The playback service: its actions, lifecycle, notifications, track state, timers, volume. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest
{
    /** Sends the service PendingIntent and delivers what it started, as the system does. */
    static void send(AppRunner runner, PendingIntent pendingIntent) throws Exception
    {
        // Earlier started services are cleared so that getNextStartedService returns the one this
        // PendingIntent started; a null there means it started nothing.
        runner.clearStartedServices();
        pendingIntent.send();
        Intent started = shadowOf(runner.app).getNextStartedService();
        assertNotNull(started);
        // The intent goes to onStartCommand with flags 0 and start id 1, and the service must
        // answer START_STICKY.
        assertEquals(Service.START_STICKY, runner.service().onStartCommand(started, 0, 1));
        runner.idle();
    }

    static PendingIntent action(AppRunner runner, String action)
    {
        // Builds the mutable PendingIntent that targets the service with the given action.
        return NeutronMP.createMutableServiceIntent(runner.app, action);
    }

    @Test
    public void actionsSentBeforeTheSessionAreQueuedAndSentOnceBound() throws Exception
    {
        AppRunner runner = new AppRunner();
        send(runner, action(runner, NeutronMPService.ACTION_PLAYER_NEXT));
        // ACTION_PLAYER_NEXT becomes COREAction(2,65,0,0), which must not appear before the
        // activity launches and must appear once it has.
        assertFalse(AppRunner.engineLog().contains("COREAction(2,65,0,0)"));
        runner.launch();
        assertTrue(AppRunner.engineLog().contains("COREAction(2,65,0,0)"));
    }

    @Test
    public void actionsReachTheEngineAsTheirCommands() throws Exception
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Each pair holds an action and the COREAction text it must produce: PNEXT gives
        // 39,65,0,0, and PPREV gives the same command with -1 in the third field.
        String[][] expected = {
            { NeutronMPService.ACTION_PLAYER_PREV, "COREAction(3,65,0,0);" },
            { NeutronMPService.ACTION_PLAYER_PNEXT, "COREAction(39,65,0,0);" },
            { NeutronMPService.ACTION_PLAYER_PPREV, "COREAction(39,65,-1,0);" },
            { NeutronMPService.ACTION_PLAYER_PLAY, "COREAction(1,65,0,0);" },
            { NeutronMPService.ACTION_PLAYER_STOP, "COREAction(0,65,0,0);" },
            { NeutronMPService.ACTION_RECORDER_RECORD, "COREAction(41,65,0,0);" },
        };
        for (String[] pair : expected) {
            NeutronMP.setSetting("log", "", false);
            send(runner, action(runner, pair[0]));
            assertTrue(pair[0] + " " + AppRunner.engineLog(), AppRunner.engineLog().contains(pair[1]));
        }
        // Shuffle carries its requested state in the boolean extra "v"; FLAG_UPDATE_CURRENT makes
        // an existing matching PendingIntent take this extra.
        Intent shuffle = new Intent(runner.app, NeutronMPService.class)
            .setAction(NeutronMPService.ACTION_PLAYER_MODE_SHUFFLE).putExtra("v", true);
        send(runner, MediaIntents.createServiceIntent(runner.app, shuffle, PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(runner.service().shuffle);
    }

    @Test
    public void idleServiceStopsWhenTheEngineIsReadyUnlessABrowserHoldsIt()
    {
        AppRunner runner = new AppRunner();
        NeutronMPService service = runner.service();
        // A media browser instance is registered first; while it is set, a status of false must
        // not stop the service.
        NeutronMPMediaBrowserService.setInstance(
            org.robolectric.Robolectric.buildService(NeutronMPMediaBrowserService.class).create().get());
        service.sendStatus(false);
        runner.idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // With the browser cleared, the same status report must make the service stop itself.
        NeutronMPMediaBrowserService.setInstance(null);
        service.sendStatus(false);
        runner.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playbackPostsTheActiveMediaNotificationAndIdleTheIdleOne()
    {
        AppRunner runner = new AppRunner();
        runner.service();
        NotificationManager nm = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting the service alone posts a notification on the idle channel.
        assertEquals("com.ralbenex.mp.ntf_idle", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        runner.launch();
        // MediaButton is turned on before the track starts; playing state 1 must then bring up the
        // active channel.
        runner.setting("MediaButton", "1");
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        Notification active = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("com.ralbenex.mp.ntf_active", active.getChannelId());
        assertEquals("Title", active.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The active notification must carry the title, four actions and a media session token,
        // and must be the service's foreground notification.
        assertEquals(4, active.actions.length);
        assertNotNull(active.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertNotNull(shadowOf(runner.service()).getLastForegroundNotification());

        // Stopping with state 0 must leave a notification in place, but none on the active
        // channel.
        NeutronMP.onTrackStateUpdated(0, 0L, "", "", "", "", 0L, 0L, 0, 0);
        runner.idle();
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            assertFalse("com.ralbenex.mp.ntf_active".equals(n.getChannelId()));
        }
    }

    @Test
    public void goingToTheBackgroundRefreshesTheShownNotificationWithTheTask()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // The task text is stored and the change announced; pausing the activity then refreshes
        // the notification, which must show that text under the literal title LBL__ONGOING_TASK.
        NeutronMP.setSetting("BGTaskDesc", "Scanning 2 folders", true);
        NeutronMP.onSettingChanged("BGTaskDesc");
        runner.idle();
        runner.activityController.pause();
        runner.idle();
        NotificationManager nm = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Scanning 2 folders", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("LBL__ONGOING_TASK", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void wakeTimerSchedulesTheExactAlarmToTheReceiver()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Exact alarms are allowed, so setting the timer for 7:30 must schedule an alarm whose
        // operation targets NeutronMPAlarmReceiver.
        NeutronMP.onWakeTimerSet(true, 7, 30);
        runner.idle();
        AlarmManager am = (AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NeutronMPAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        runner.clearStartedServices();
        // Firing that intent at the receiver by hand must start the service.
        new NeutronMPAlarmReceiver().onReceive(runner.app, fired);
        assertEquals(NeutronMPService.class.getName(),
            shadowOf(runner.app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wakeTimerWithoutExactAlarmsOpensTheirSettingsUntilTheGrantArrives()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Without the exact-alarm grant, no alarm is set and the system page for requesting the
        // grant is opened instead.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        NeutronMP.onWakeTimerSet(true, 6, 45);
        runner.idle();
        AlarmManager am = (AlarmManager) runner.app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(null, shadowOf(am).getNextScheduledAlarm());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(runner.app).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Once the grant exists, the permission-state broadcast reaching the receiver must
        // schedule the timer.
        new NeutronMPAlarmReceiver().onReceive(runner.app,
            new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED));
        runner.idle();
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void engineCallbacksForFeedbackAndGainReachTheService()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Haptic feedback is switched on in system settings first; a press of 40 must then leave
        // the vibrator running.
        Settings.System.putInt(runner.app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1);
        NeutronMP.onButtonPressFeedback(40);
        Vibrator vibrator = (Vibrator) runner.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        AudioManager am = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        NeutronMP.onSetGlobalAudioGain(0.5f);
        // A gain of 0.5 must set the music volume within one step of half the maximum; with a
        // maximum of 15, Math.round(7.5) gives 8, and 7 to 9 pass.
        assertEquals(Math.round(max / 2f), am.getStreamVolume(AudioManager.STREAM_MUSIC), 1);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Reading the gain back is exact: at level 3 it must equal 3 divided by the maximum, with
        // zero tolerance.
        assertEquals(3f / max, NeutronMP.onGetGlobalAudioGain(), 0f);
    }

    @Test
    public void musicVolumeFollowsTheEngineLevelAndItsChangesReachTheEngine()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        AudioManager am = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
        // Engine level 5000 must land within one step of half the stream maximum, and later full
        // volume must be reported as 12,10000, so the engine scale runs to 10000.
        runner.service().applyVolume(5000);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max / 2f), am.getStreamVolume(AudioManager.STREAM_MUSIC), 1);

        runner.service().volumeChangeTime = 0L;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        // The outside change is announced on the volume_music settings URI, which is how it
        // reaches observers of that URI; volumeChangeTime is zeroed just before.
        runner.app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(12,10000,"));
    }

    @Test
    public void progressFromTheEngineSetsThePlayingTime()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        // 65000 ms of progress is 65 seconds, one minute and five, so formatPosition must start
        // with 01:05.
        NeutronMP.onTrackProgressUpdated(1, 0, 0, 65000, 200000, 0, 0, 0L, 0L);
        runner.idle();
        assertTrue(runner.service().formatPosition(), runner.service().formatPosition().startsWith("01:05"));
    }

    @Test
    public void albumArtFromTheEngineBecomesTheCover()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        // The art arrives as PNG bytes from MediaJobsTest.png, and after idle() the service's
        // artwork must be set.
        NeutronMP.onTrackAlbumArtUpdated("cover.png", MediaJobsTest.png(0xFF3366CC));
        runner.idle();
        assertNotNull(runner.service().artwork);
    }

    @Test
    public void idleAndCloseStopWithoutSkippingATrack() throws Exception
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        NeutronMPService service = runner.service();
        NeutronMP.setSetting("log", "", false);
        // ACTION_IDLE must not advance a track (no COREAction(2,...)), must leave the foreground,
        // must show the idle-channel notification and must leave no message 32 queued on the
        // service handler.
        send(runner, action(runner, NeutronMPService.ACTION_IDLE));
        assertFalse(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(2,"));
        assertFalse(service.isInForeground());
        NotificationManager nm = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("com.ralbenex.mp.ntf_idle", shadowOf(nm).getAllNotifications().get(0).getChannelId());
        assertFalse(service.serviceHandler.hasMessages(32));

        // ACTION_CLOSE must not step back a track either (no COREAction(3,...)); the service stops
        // itself and the log records APPStop.
        send(runner, action(runner, NeutronMPService.ACTION_CLOSE));
        assertFalse(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(3,"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(AppRunner.engineLog().contains("APPStop"));
    }

    @Test
    public void aStartWithNothingPlayingEntersTheForegroundIdleAndPlaybackStopLeavesIt() throws Exception
    {
        AppRunner runner = new AppRunner();
        // A start before any activity runs must still enter the foreground, with the idle-channel
        // notification.
        send(runner, action(runner, NeutronMPService.ACTION_PLAYER_NEXT));
        Notification shown = shadowOf(runner.service()).getLastForegroundNotification();
        assertEquals("com.ralbenex.mp.ntf_idle", shown.getChannelId());
        assertFalse(shadowOf(runner.service()).isForegroundStopped());

        runner.launch();
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        assertTrue(runner.service().isInForeground());
        // Playback stopping with state 0 must leave the foreground through stopForeground.
        NeutronMP.onTrackStateUpdated(0, 0L, "", "", "", "", 0L, 0L, 0, 0);
        runner.idle();
        assertFalse(runner.service().isInForeground());
        assertTrue(shadowOf(runner.service()).isForegroundStopped());
    }

    @Test
    public void theServiceMayStopOnlyWhileNoActivityIsBound()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        NeutronMPService service = runner.service();
        // Pausing and stopping the activity leaves it bound, so the service refuses to terminate
        // until onUnbind, and onRebind makes it refuse again.
        runner.activityController.pause().stop();
        assertFalse(service.canTerminate());
        service.onUnbind(null);
        assertTrue(service.canTerminate());
        service.onRebind(null);
        assertFalse(service.canTerminate());
    }

    @Test
    public void restoredSettingsRestartTheAppOnceItsActivityFinished()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Restored settings must finish the activity; its destroy must then exit the process with
        // status 0 and start an ACTION_MAIN activity.
        NeutronMP.onMiscEvent("SETTINGS_RESTORED", "");
        runner.idle();
        assertTrue(runner.activityController.get().isFinishing());
        runner.clearStartedServices();
        assertEquals(Integer.valueOf(0), AppRunner.exitStatusOf(() -> runner.activityController.destroy()));
        assertEquals(Intent.ACTION_MAIN, shadowOf(runner.app).getNextStartedActivity().getAction());
    }

    @Test
    public void aFocusLossKeepsTheLoopModeAndPlaybackAsksForFocusAgain() throws Exception
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // AudioFocus is switched on, and the loop-mode intent must set auxMode.
        runner.setting("AudioFocus", "1");
        Intent loop = new Intent(runner.app, NeutronMPService.class).setAction(NeutronMPService.ACTION_PLAYER_MODE_LOOP);
        send(runner, MediaIntents.createServiceIntent(runner.app, loop, PendingIntent.FLAG_UPDATE_CURRENT));
        assertTrue(runner.service().auxMode);
        AudioManager am = (AudioManager) runner.app.getSystemService(Context.AUDIO_SERVICE);
        // A permanent focus loss arrives through the listener of the last focus request and must
        // leave auxMode set.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        runner.idle();
        assertTrue(runner.service().auxMode);
        NeutronMP.setSetting("log", "", false);
        NeutronMP.onTrackStateUpdated(1, 7L, "Artist", "", "Album", "Title", 1000L, 9000L, 0, 0);
        runner.idle();
        // The next playing state must produce COREAction(22,2,1,0) in the emptied log.
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(22,2,1,0)"));
    }

    @Test
    public void theRemoteVolumeSendsItsNewLevelToTheEngine()
    {
        AppRunner runner = new AppRunner();
        // RemoteVolume is set before the session starts through
        // MediaJobsTest.launchWithMediaButtons.
        NeutronMP.setSetting("RemoteVolume", "1", false);
        NeutronMPService service = MediaJobsTest.launchWithMediaButtons(runner);
        NeutronMP.setSetting("log", "", false);
        // Level 30 from the remote volume provider must reach the engine as 3000, a factor of 100.
        service.mediaSessionController.volumeProvider.onSetVolumeTo(30);
        runner.idle();
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(12,3000,"));
    }

    @Test
    public void monitorsAndProximityControlStartWithTheEngine()
    {
        AppRunner runner = new AppRunner();
        SensorManager sm = (SensorManager) runner.app.getSystemService(Context.SENSOR_SERVICE);
        // A proximity sensor is added before launch so that it exists when ProximityCtrl is
        // switched on.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        runner.launch();
        NeutronMP.setSetting("log", "", false);
        runner.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        runner.idle();
        // The power-connected broadcast must reach the engine as COREAction(26,65,12,1).
        assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("COREAction(26,65,12,1)"));
        runner.setting("ProximityCtrl", "1");
        assertTrue(shadowOf(sm).hasListener(runner.service().proximityController));
    }

    @Test
    public void hibernationReleasesTheWakeLockInTheBackground()
    {
        AppRunner runner = new AppRunner();
        runner.service();
        // onHibernate(false) must hold the latest wake lock, and onHibernate(true) must release
        // it.
        NeutronMP.onHibernate(false);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NeutronMP.onHibernate(true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
