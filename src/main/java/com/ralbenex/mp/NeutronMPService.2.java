package com.ralbenex.mp;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import unnamed.DeviceState;

public class NeutronMPService extends Service {
    public static Method reflectedMethod;
    public DeviceState deviceState;
    public MediaPlayer mediaPlayer;
    public MediaScanQueue mediaScanQueue;
    public ServiceHandler serviceHandler;
    public boolean coreStartAllowed = true;
    public int featureFlags = 0;
    public boolean suppressNotification = false;
    public boolean optionToggle = false;
    public boolean settingToggle = false;
    public unnamed.PendingTask pendingTask = null;
    public ExternalStorageBroadcastHandler externalStorageHandler = null;
    public StateListener stateListener = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public ComponentName mediaButtonComponent = null;
    public DeviceMonitor deviceMonitor = null;
    public MediaSessionHelper mediaSessionHelper = null;
    public PowerBroadcastHandler powerBroadcastHandler = null;
    public SettingsObserver settingsObserver = null;
    public StatusUpdater statusUpdater = null;
    public String displayText = new String("-");
    public PlaybackInfo playbackInfo = null;
    public int lastState = 0;
    public ArtworkData artwork = null;
    public long lastClickTime = 0L;
    public int clickState = 0;
    public boolean keyReleased = true;
    public int lastKeyCode = 0;
    public int repeatedKeyCode = 0;
    public int serviceStateFlags = 0;
    public int notificationId = 3486;
    public Diagnostics.Session diagnosticsSession = null;
    public boolean startRequested = false;
    public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
    public int postedNotifications = 0;
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
    public int pollInterval = 300;
    public int pendingRequests = 0;
    public int completedRequests = 0;
    public Vector pendingItems = null;
    public String settingKey = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    public long sessionStartTime = NeutronMP.currentTimeMillis();
    public Diagnostics.Timer diagnosticsTimer = new Diagnostics.Timer(sessionStartTime);
    public boolean coreReady = false;
    public final Set activeChannels = new HashSet<>();
    public int startMode = 0;
    public int pendingMode = 0;

    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.onExternalStorageChanged();
        }
    }

    public static class PlaybackInfo {
        public int status;
        public int trackIndex;
        public int trackCount;
        public int position;
        public int duration;
        public int bufferPosition;
        public int flags;
        public long startTime;
        public long endTime;
    }

    public static class ArtworkData {
        public String path;
        public byte[] data;
    }

    public enum NotificationState {
        NOTIFICATION__NONE,
        NOTIFICATION__IDLE,
        NOTIFICATION__ACTIVE;
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.handleServiceMessage(NeutronMPService.this, message);
        }
    }

    public static class TimerState {
        public boolean active;
        public boolean pending;
        public long startTime;
        public long endTime;
    }

    // Walks the music directories and hands each found item to the scanner, one per call.
    public class MediaScanQueue {
        public int count = 0;
        public final ArrayList uris = MediaScanUtil.collectUris(NeutronMPService.this, com.ralbenex.mp.MediaDirs.getDirectories(com.ralbenex.mp.MediaDirs.DirectoryType.MUSIC));
        public final Iterator iterator = uris.iterator();

        /**
         * The first call always scans, even for an empty list, in which case null is passed. Each
         * later call scans the next item, and the call after the last item clears the queue. With
         * two items: scan, scan, clear. With no items: scan(null), clear.
         */
        public void scanNext() {
            if (count > 0 && !iterator.hasNext()) {
                NeutronMPService.this.clearMediaScanQueue();
                return;
            }
            count++;
            MediaScanUtil.scan(NeutronMPService.this, !uris.isEmpty() ? (Uri) iterator.next() : null);
        }
    }

    public class ConnectionCallback implements unnamed.ConnectionListener {
        @Override
        public void onStateChanged(boolean connected) {
            if (!connected) {
                NeutronMPService.this.onDisconnected(false);
                return;
            }
            NeutronMPService.this.onConnected();
        }
    }

    public static class TrackText {
        public String title;
        public String artist;
        public String album;
    }

    /**
     * Returns NONE without touching notifications when suppressed, unless the idle notification is
     * meant to stay.
     */
    public final NotificationState showIdleNotification() {
        if (suppressNotification && !keepsIdleNotification()) {
            return NotificationState.NOTIFICATION__NONE;
        }
        // The idle channel is prepared again when nothing idle is posted or when switching from
        // the active notification.
        if (!isNotificationPosted("com.ralbenex.mp.ntf_idle") || notificationState == NotificationState.NOTIFICATION__ACTIVE) {
            prepareIdleChannel();
        }
        // The active notification is cancelled before the idle one is posted, so both are never
        // shown together.
        cancelActiveNotification();
        prepareNotification();
        postNotification(buildNotification());
        return NotificationState.NOTIFICATION__IDLE;
    }

    public boolean isBluetoothA2dpOn() {
        AudioManager systemService = (AudioManager) getSystemService("audio");
        if (systemService == null) {
            return false;
        }
        if (NeutronMP.hasAudioDeviceInfo()) {
            return (getOutputDeviceFlags(systemService) & 8) != 0;
        }
        return systemService.isBluetoothA2dpOn();
    }

    public void postIntent(Intent obj) {
        Handler serviceHandler = this.serviceHandler;
        if (serviceHandler != null) {
            Message message = serviceHandler.obtainMessage(50);
            if (message != null) {
                message.obj = obj;
                message.sendToTarget();
            }
        }
    }

    public void refreshArtwork(boolean apply) {
        clearArtwork();
        if (apply) {
            applyArtwork(artwork);
        }
    }

    public void postRefreshState() {
        serviceHandler.obtainMessage(56, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.this.refreshState(false);
            }
        }).sendToTarget();
    }

    public void closeDiagnosticsSession() {
        Diagnostics.Session session = diagnosticsSession;
        if (session != null) {
            session.close(this);
        }
        diagnosticsSession = null;
    }

    public PendingIntent getActionIntent(String action) {
        return NeutronMP.createActionIntent(getApplicationContext(), action);
    }

    public final boolean hasServiceStateFlag8() {
        return (serviceStateFlags & 8) == 8;
    }

    public void postPauseState(boolean paused) {
        serviceHandler.obtainMessage(30, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.this.applyPauseState(paused);
            }
        }).sendToTarget();
    }

    /**
     * The channel is recorded first. Channels 1 and 4 then refresh only artwork, 2 only metadata,
     * and 3 and 5 both. Any other channel is only recorded.
     */
    public final void updateChannel(int channel, boolean active) {
        setChannelActive(channel, active);
        if (channel != 1) {
            if (channel != 2) {
                if (channel != 3) {
                    if (channel != 4) {
                        if (channel != 5) {
                            return;
                        }
                        refreshArtwork(active);
                        refreshMetadata(active);
                        return;
                    }
                    refreshArtwork(active);
                    return;
                }
                refreshArtwork(active);
                refreshMetadata(active);
                return;
            }
            refreshMetadata(active);
            return;
        }
        refreshArtwork(active);
    }

    public void sendRefreshCommand() {
        sendCommand(38);
    }

    public final void unregisterSettingsObserver() {
        if (settingsObserver == null) {
            return;
        }
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        settingsObserver = null;
    }

    public PendingIntent getRequestIntent(String action, int requestCode) {
        return NeutronMP.createRequestIntent(getApplicationContext(), action, requestCode);
    }

    public final boolean isMediaBrowserConnected() {
        if (NeutronMP.isMediaSessionSupported()) {
            return NeutronMP.isMediaBrowserEnabled(this);
        }
        return false;
    }

    public void postMessageText(String text) {
        serviceHandler.obtainMessage(20, text).sendToTarget();
    }

    public void postActivityResult(int requestCode, Intent data) {
        serviceHandler.post(new Runnable() {
            @Override
            public void run() {
                FileUtil.getInstance().onActivityResult(requestCode, data);
            }
        });
    }

    /**
     * Commands are sent only while playing, and the notification is refreshed only if at least one
     * was sent.
     */
    public final void applyToggleCommands(boolean first, boolean second) {
        if (isPlaying()) {
            sendToggleCommands(first, second);
            if (first || second) {
                updateNotification();
                return;
            }
        }
    }

    public void clearMediaScanQueue() {
        mediaScanQueue = null;
    }

    /**
     * Creates and acquires at most one lock. Type 1 is PARTIAL_WAKE_LOCK. If newWakeLock returns
     * null, the field stays null and the next call tries again.
     */
    public final void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager systemService = (PowerManager) getSystemService("power");
            if (systemService != null) {
                PowerManager.WakeLock lock = systemService.newWakeLock(1, "com.ralbenex.mp:NeutronPlayback");
                wakeLock = lock;
                if (lock != null) {
                    // The lock is not reference-counted, so the single release in releaseWakeLock
                    // frees it whatever the number of acquires.
                    lock.setReferenceCounted(false);
                    wakeLock.acquire();
                    return;
                }
            }
        }
    }

    public boolean isRestricted() {
        return NeutronMP.isRestricted();
    }

    public void postArtwork(String path, byte[] data) {
        ArtworkData artworkData = new ArtworkData();
        artworkData.path = path;
        artworkData.data = data;
        // The 100 ms delay through sendDelayedObjectMessage collapses a burst of artwork posts
        // into the last one.
        sendDelayedObjectMessage(5, artworkData, 100);
    }

    // Handles a media key press (action 0) or release; returns false when the key is left to others.
    public boolean handleMediaKey(int action, int keyCode, boolean isRepeat) {
        if (!canHandleMediaButtons()) {
            return false;
        }
        if (isRepeat && !getButtonSettings().allowsRepeat()) {
            return true;
        }
        // Key code 79 (KEYCODE_HEADSETHOOK) is handed back only when it is not the key already
        // being held, so a hook press this method has taken keeps all of its down events.
        if (keyCode == 79 && keyCode != lastKeyCode && NeutronMP.ignoresHeadsetHook(this)) {
            return false;
        }
        if (action == 0) {
            // Only the first auto-repeat of a held key gets through. The first repeat finds
            // repeatedKeyCode still 0 and records the key; the next repeat finds lastKeyCode equal
            // to it and is swallowed. A repeat after a release finds both at 0 and is swallowed
            // too.
            if (isRepeat) {
                if (lastKeyCode == repeatedKeyCode) {
                    return true;
                }
                repeatedKeyCode = keyCode;
            } else {
                repeatedKeyCode = 0;
            }
            keyDone: {
                playPauseKey: {
                    // 79 and 85 (PLAY_PAUSE) go to the click counting below; 126 (MEDIA_PLAY) maps
                    // to action 1 and 127 (MEDIA_PAUSE) to action 0.
                    if (keyCode != 79) {
                        if (keyCode != 126) {
                            if (keyCode != 127) {
                                forwardKey: switch (keyCode) {
                                    case 85:
                                        break playPauseKey;
                                    case 86:
                                        sendButtonCommand(0, 0);
                                        break keyDone;
                                    // 87 (NEXT), 88 (PREVIOUS) and 89 (REWIND) schedule their
                                    // action 500 ms later on a plain press. On a repeat they clear
                                    // any queued message 12 and start seeking instead: 87 with
                                    // command 19, 88 and 89 with command 20.
                                    case 87:
                                        if (!isRepeat) {
                                            scheduleButtonAction(2, 500);
                                            break keyDone;
                                        }
                                        serviceHandler.removeMessages(12);
                                        sendButtonCommand(19, 1);
                                        break keyDone;
                                    case 88:
                                        if (!isRepeat) {
                                            scheduleButtonAction(3, 500);
                                            break keyDone;
                                        }
                                        serviceHandler.removeMessages(12);
                                        sendButtonCommand(20, 1);
                                        break keyDone;
                                    case 89:
                                        if (!isRepeat) {
                                            scheduleButtonAction(18, 500);
                                            break keyDone;
                                        }
                                        serviceHandler.removeMessages(12);
                                        sendButtonCommand(20, 1);
                                        break keyDone;
                                    // 90 (FAST_FORWARD), 272 (SKIP_FORWARD) and 274 (STEP_FORWARD)
                                    // start command 19 at once, with no delay. 273 and 275 start
                                    // command 20.
                                    case 90:
                                        break;
                                    default:
                                        switch (keyCode) {
                                            case 272:
                                            case 274:
                                                break forwardKey;
                                            case 273:
                                            case 275:
                                                sendButtonCommand(20, 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break keyDone;
                                }
                                sendButtonCommand(19, 1);
                                break keyDone;
                            }
                            handleButtonAction(0);
                            break keyDone;
                        }
                        handleButtonAction(1);
                        break keyDone;
                    }
                }
                // keyReleased is false when 79 or 85 goes down again before its release arrives.
                // In that case the press is treated as held and starts command 19, like
                // fast-forward.
                if (keyReleased) {
                    long now = NeutronMP.currentTimeMillis();
                    long elapsed = now - lastClickTime;
                    // A press within 0..550 ms of the previous one acts on clickState from that
                    // earlier press. The elapsed >= 0 check makes a clock that went backwards
                    // count as a fresh first press. For example, presses at 1000 ms and 1400 ms
                    // count as a pair, but a press at 1600 ms after one at 1000 ms does not.
                    if (elapsed >= 0L && elapsed <= 550L) {
                        int state = clickState;
                        if (state != 2) {
                            if (state == 4) {
                                serviceHandler.removeMessages(12);
                                scheduleButtonAction(2, 700);
                            }
                        } else {
                            serviceHandler.removeMessages(12);
                            handleButtonAction(3);
                        }
                    } else {
                        scheduleButtonAction(4, 700);
                    }
                    // This is updated on every counted press, so a chain of presses is measured
                    // gap by gap, not from the first press.
                    lastClickTime = now;
                } else {
                    serviceHandler.removeMessages(12);
                    clickState = 19;
                    sendButtonCommand(19, 1);
                }
                keyReleased = false;
            }
            // This must run after the repeat check above, which compares against the previous
            // value.
            lastKeyCode = keyCode;
        } else {
            releaseDone: {
                // On release, the forward keys (87, 90, 272, 274) stop command 19 and the backward
                // keys (88, 89, 273, 275) stop command 20, matching the commands started on press.
                if (keyCode != 79 && keyCode != 85) {
                    forwardRelease: {
                        switch (keyCode) {
                            case 87:
                            case 90:
                                break forwardRelease;
                            case 88:
                            case 89:
                                break;
                            default:
                                switch (keyCode) {
                                    case 272:
                                    case 274:
                                        break forwardRelease;
                                    case 273:
                                    case 275:
                                        break;
                                    default:
                                        break releaseDone;
                                }
                                break;
                        }
                        sendButtonCommand(20, 0);
                        break releaseDone;
                    }
                    sendButtonCommand(19, 0);
                } else {
                    keyReleased = true;
                }
            }
            // Both are cleared, so a stray repeat that arrives after a release is swallowed by the
            // repeat check.
            lastKeyCode = 0;
            repeatedKeyCode = 0;
        }
        return true;
    }

    public void postVisibilityChange(boolean visible) {
        Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        // Drops any visibility change not yet handled, so only the latest state reaches the
        // handler.
        serviceHandler.removeMessages(39);
        this.serviceHandler.obtainMessage(39, visible ? 1 : 0, 0).sendToTarget();
    }

    public final void clearStateListener() {
        stateListener = null;
    }

    /**
     * Each session advances notificationId by a fixed offset. Playback is reset before settings
     * are reloaded, and the notification state is updated last so it sees both.
     */
    public final void resetSession() {
        suppressNotification = false;
        sessionStartTime = NeutronMP.currentTimeMillis();
        notificationId += unnamed.NotificationIds.offset;
        resetPlayback();
        reloadSettings();
        updateNotificationState();
    }

    /**
     * Requires playbackInfo to be set, since the validity check reads it. A negative position,
     * duration or buffer position counts as invalid, and this then returns false.
     */
    public final boolean hasPendingTimes() {
        if (!hasInvalidPlaybackInfo() && !isStopped()) {
            PlaybackInfo info = playbackInfo;
            if (info.startTime != 0L || info.endTime != 0L) {
                return true;
            }
        }
        return false;
    }

    public void postPlaybackInfo(int status, int trackIndex, int trackCount, int position, int duration, int bufferPosition, int flags, long startTime, long endTime) {
        // If the handler is not set yet, the resulting exception is caught and this update is
        // dropped.
        try {
            PlaybackInfo info = new PlaybackInfo();
            info.status = status;
            info.trackIndex = trackIndex;
            info.trackCount = trackCount;
            info.position = position;
            info.duration = duration;
            info.bufferPosition = bufferPosition;
            info.flags = flags;
            info.startTime = startTime;
            info.endTime = endTime;
            serviceHandler.obtainMessage(4, info).sendToTarget();
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
    }

    public void registerMediaButtonReceiver() {
        if (NeutronMP.usesLegacyMediaButtons()) {
            // A non-null component means the receiver is already registered, so a second
            // registration is skipped.
            if (mediaButtonComponent != null) {
                return;
            }
            AudioManager systemService = (AudioManager) getSystemService("audio");
            if (systemService != null) {
                systemService.registerMediaButtonEventReceiver(mediaButtonComponent = new ComponentName(getApplicationContext(),
                        NeutronMPMediaButtonHandler.class));
                return;
            }
        }
    }

    public void scheduleDelayedUpdate() {
        Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        // Rapid calls coalesce into one message 37, sent 1 s after the latest call.
        serviceHandler.removeMessages(37);
        this.serviceHandler.sendEmptyMessageDelayed(37, 1000L);
    }

    public final void unregisterExternalStorageHandler() {
        ExternalStorageBroadcastHandler handler = externalStorageHandler;
        if (handler != null) {
            unregisterReceiver(handler);
            externalStorageHandler = null;
        }
    }

    public final void acquireWifiLock() {
        if (wifiLock == null) {
            WifiManager systemService = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (systemService != null) {
                // Mode 3 is WIFI_MODE_FULL_HIGH_PERF where supported, otherwise mode 1
                // (WIFI_MODE_FULL). The lock is not reference-counted, so one release frees it.
                WifiManager.WifiLock lock = systemService.createWifiLock(NeutronMP.supportsHighPerfWifiLock() ? 3 : 1, "NeutronStreaming");
                wifiLock = lock;
                if (lock != null) {
                    lock.setReferenceCounted(false);
                    wifiLock.acquire();
                    return;
                }
            }
        }
    }

    public boolean hasFeatureFlag4() {
        return (featureFlags & 4) == 4;
    }

    public void postTimedEvent(long time, int value) {
        serviceHandler.obtainMessage(36, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.handleTimedEvent(NeutronMPService.this, time, value);
            }
        }).sendToTarget();
    }

    public void registerMediaSession() {
        if (NeutronMP.isMediaSessionSupported()) {
            MediaSessionHelper mediaSessionHelper = this.mediaSessionHelper;
            if (mediaSessionHelper != null) {
                mediaSessionHelper.refresh();
                NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
                if (service != null) {
                    service.refreshSession();
                    return;
                }
            } else {
                // If init fails, the helper is dropped, but the browser service is still
                // connected.
                if (!(this.mediaSessionHelper = new MediaSessionHelper()).init()) {
                    this.mediaSessionHelper = null;
                }
                NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
                if (service != null) {
                    service.connect(this);
                }
            }
        }
    }

    /**
     * triggerAtMillis is wall-clock time (type 0 is RTC_WAKEUP). A value of 0 cancels the alarm,
     * and the cancel path skips the exact-alarm permission check.
     */
    public void scheduleAlarm(long triggerAtMillis) {
        Context applicationContext = getApplicationContext();
        AlarmManager systemService = (AlarmManager) applicationContext.getSystemService("alarm");
        int sdkInt = Build.VERSION.SDK_INT;
        boolean canScheduleExactAlarms;
        // From API 31, exact alarms need user consent. Without it, this opens the system settings
        // screen and returns without scheduling, so the caller must call again once consent is
        // given.
        if (sdkInt >= 31 && triggerAtMillis != 0L) {
            canScheduleExactAlarms = systemService.canScheduleExactAlarms();
            if (!canScheduleExactAlarms) {
                try {
                    Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity
                    // from a Service context.
                    intent.addFlags(268435456);
                    startActivity(intent);
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
        } else {
            canScheduleExactAlarms = true;
        }
        // Below API 23 nothing is set or cancelled, because setExactAndAllowWhileIdle needs API
        // 23.
        if (canScheduleExactAlarms && sdkInt >= 23) {
            // 201326592 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE. Request code 0 and the same
            // explicit intent make the cancel call below match the alarm that was set.
            PendingIntent broadcast = PendingIntent.getBroadcast(applicationContext, 0,
                    new Intent(applicationContext, NeutronMPAlarmReceiver.class), 201326592);
            if (triggerAtMillis != 0L) {
                systemService.setExactAndAllowWhileIdle(0, triggerAtMillis, broadcast);
                return;
            }
            systemService.cancel(broadcast);
        }
    }

    public final void setAudioEffectSession(boolean open, int audioSessionId) {
        // Session 0 is not a player's own session, so no effect-control broadcast is sent for it.
        if (audioSessionId == 0) {
            return;
        }
        Intent intent = new Intent(open ? "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION"
                : "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId);
        intent.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        // Content type 0 is CONTENT_TYPE_MUSIC.
        intent.putExtra("android.media.extra.CONTENT_TYPE", 0);
        sendBroadcast(intent);
    }

    public final void cancelNotifications() {
        cancelIdleNotification();
        cancelActiveNotification();
    }

    public boolean hasInvalidPlaybackInfo() {
        PlaybackInfo info = playbackInfo;
        return info.bufferPosition < 0 || info.duration < 0 || info.position < 0;
    }

    public void postTrackInfo(int type, long id, String title, String artist, String album, String path, long duration, long position, int index, int count) {
        serviceHandler.obtainMessage(3, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.handleTrackInfo(NeutronMPService.this, type, id, title, artist, album, path, duration, position, index, count);
            }
        }).sendToTarget();
    }

    public void startDeviceMonitor() {
        if (NeutronMP.supportsDeviceMonitor()) {
            if (deviceMonitor != null) {
                return;
            }
            if (!(deviceMonitor = new DeviceMonitor()).start()) {
                deviceMonitor = null;
            }
        }
    }

    public final void sendToggleCommands(boolean first, boolean second) {
        if (first) {
            sendCommand(33);
        }
        if (second) {
            sendCommand(35);
        }
    }

    /**
     * Sends the inverse of settingToggle without changing the field here.
     */
    public final void toggleSetting() {
        sendSetting(38, !settingToggle ? 1 : 0);
    }

    /**
     * A running task is not destroyed here; release is retried through retryRelease instead.
     */
    public final void releasePendingTask() {
        unnamed.PendingTask task = pendingTask;
        if (task == null) {
            return;
        }
        if (task.isRunning()) {
            retryRelease();
            return;
        }
        pendingTask.destroy();
        pendingTask = null;
    }

    public final boolean isDeviceInteractive() {
        return NeutronMP.isInteractive(this);
    }

    public void sendCoreMessage(int what) {
        Message message = Message.obtain();
        if (message != null) {
            message.what = what;
            dispatchToCore(message);
        }
    }

    public final void setChannelActive(int channel, boolean active) {
        if (active) {
            activeChannels.add(channel);
            return;
        }
        activeChannels.remove(channel);
    }

    /**
     * The message is dropped when there is no core or core handler.
     */
    public void dispatchToCore(Message message) {
        NeutronMPCore core = getCore();
        if (core != null) {
            NeutronMPCore.CoreHandler coreHandler = core.handler;
            if (coreHandler != null) {
                message.setTarget(coreHandler);
                message.sendToTarget();
            }
        }
    }

    public final void toggleOption() {
        setOptionToggle(!optionToggle);
    }

    public final void cancelIdleNotification() {
        if (!isIdleNotificationShown()) {
            return;
        }
        NotificationUtil.cancel(this, "com.ralbenex.mp.ntf_idle");
        // Bit 1 of postedNotifications tracks the idle notification and bit 2 the active one.
        postedNotifications &= ~1;
    }

    public boolean isDeviceChangeEvent(String event) {
        if (event.equals("HW_DEVICE_CHANGED")) {
            return true;
        }
        return false;
    }

    public void sendCoreObjectMessage(int what, Object obj) {
        Message message = Message.obtain();
        if (message != null) {
            message.what = what;
            message.obj = obj;
            dispatchToCore(message);
        }
    }

    public final void leaveForegroundAndUpdate() {
        if (isInForeground()) {
            leaveForeground();
            updateNotification();
        }
    }

    /**
     * Removing earlier messages with the same what first keeps at most one pending. A newer call
     * replaces the older one and restarts the delay.
     */
    public final void sendDelayedMessage(int what, int arg1, int arg2, int delayMillis) {
        Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(what);
        Handler handler = this.serviceHandler;
        handler.sendMessageDelayed(handler.obtainMessage(what, arg1, arg2), delayMillis);
    }

    public final void leaveForegroundIfIdle() {
        if (isInForeground() && isIdle()) {
            leaveForeground();
        }
    }

    public final void cancelActiveNotification() {
        if (!isActiveNotificationShown()) {
            return;
        }
        NotificationUtil.cancel(this, "com.ralbenex.mp.ntf_active");
        postedNotifications &= ~2;
    }

    /**
     * When a media session helper exists, its active state alone decides, even if a legacy button
     * handler is also set.
     */
    public boolean canHandleMediaButtons() {
        if (NeutronMP.isMediaSessionSupported()) {
            MediaSessionHelper mediaSessionHelper = this.mediaSessionHelper;
            if (mediaSessionHelper != null) {
                return mediaSessionHelper.isActive();
            }
        }
        return mediaButtonHandler != null;
    }

    /**
     * Events are passed on only once the core is ready and the main instance exists.
     */
    public void notifyCore(int event) {
        if (coreReady && NeutronMP.getMainInstance() != null) {
            NeutronMPCore core = getCore();
            if (core != null) {
                core.handleEvent(event);
            }
        }
    }

    public final void sendDeviceState() {
        sendSettingValue(26, 11, (long) (DeviceState.isEnabled(this) ? 1 : 0));
    }

    public final void sendDelayedObjectMessage(int what, Object obj, int delayMillis) {
        Handler serviceHandler = this.serviceHandler;
        if (serviceHandler == null) {
            return;
        }
        serviceHandler.removeMessages(what);
        Handler handler = this.serviceHandler;
        handler.sendMessageDelayed(handler.obtainMessage(what, obj), delayMillis);
    }

    /**
     * A start mode of 0 falls back to mode 1. Starting is skipped after a start request unless the
     * service is in the foreground.
     */
    public void startCoreIfNeeded() {
        if (coreStartAllowed && !isShuttingDown() && getCore() == null && (isInForeground() || !startRequested)) {
            int mode = this.startMode;
            startCore(mode == 0 ? 1 : mode);
        }
    }

    public final void releaseWakeLock() {
        PowerManager.WakeLock lock = wakeLock;
        if (lock == null) {
            return;
        }
        lock.release();
        wakeLock = null;
    }

    public boolean hasMediaSessionHelper() {
        return mediaSessionHelper != null;
    }

    public void postUpdate(Object value, boolean flag) {
        serviceHandler.obtainMessage(44, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.applyUpdate(NeutronMPService.this, value, flag);
            }
        }).sendToTarget();
    }

    public final void sendHapticFeedbackSetting() {
        setProperty("DeviceHFeedback", NeutronMP.isHapticFeedbackEnabled(this) ? "1" : "0", false);
    }

    public void unregisterMediaButtonReceiver() {
        // The component is cleared only after a successful unregister, so a later call can retry.
        if (NeutronMP.usesLegacyMediaButtons() && mediaButtonComponent != null) {
            AudioManager systemService = (AudioManager) getSystemService("audio");
            if (systemService != null) {
                systemService.unregisterMediaButtonEventReceiver(mediaButtonComponent);
                mediaButtonComponent = null;
                return;
            }
        }
    }

    public final void releaseWifiLock() {
        WifiManager.WifiLock lock = wifiLock;
        if (lock == null) {
            return;
        }
        lock.release();
        wifiLock = null;
    }

    public boolean hasFeatureFlag2() {
        return (featureFlags & 2) == 2;
    }

    public void postPlaybackState(boolean enabled, int first, int second) {
        serviceHandler.obtainMessage(6, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.this.applyPlaybackState(enabled, first, second);
            }
        }).sendToTarget();
    }

    public final void updateStatus() {
        if (!isStopped()) {
            StatusUpdater updater = statusUpdater;
            if (updater != null) {
                updater.update(this);
            }
        }
    }

    /**
     * With release false, the helper is kept for the next registerMediaSession, which then only
     * refreshes it.
     */
    public void unregisterMediaSession(boolean release) {
        if (NeutronMP.isMediaSessionSupported()) {
            MediaSessionHelper mediaSessionHelper = this.mediaSessionHelper;
            if (mediaSessionHelper != null) {
                mediaSessionHelper.release(release);
                if (release) {
                    this.mediaSessionHelper = null;
                }
            }
        }
    }
}
