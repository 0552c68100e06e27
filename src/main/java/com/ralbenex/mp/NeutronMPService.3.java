package com.ralbenex.mp;

import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import integration.MusicSession;
import integration.TrackBroadcaster;
import unnamed.ActivityResultHandler;
import unnamed.AudioEngine;
import unnamed.DataEntry;
import unnamed.RawIds;
import unnamed.ResultCallback;
import unnamed.StringIds;
import unnamed.UsbDeviceManager;

public class NeutronMPService extends Service {
    public static Method reflectedMethod;
    public AudioEngine audioEngine;
    public UsbDeviceManager usbDeviceManager;
    public MediaPlayer silencePlayer;
    public String identifier;
    public TrackInfo trackInfo;
    public PlaylistCursor pcursor;
    public HandlerThread handlerThread;
    public ServiceHandler m_handler;
    public final IBinder binder = new LocalBinder();
    public boolean inBackground = true;
    public boolean forceActive = false;
    public int lastStreamVolume = 0;
    public long volumeChangeTime = 0L;
    public int volumeLevel = 0;
    public int stateFlags = 0;
    public boolean idle = false;
    public String currentPath = null;
    public boolean initialized = false;
    public boolean stopped = false;
    public ActivityResultHandler resultHandler = null;
    public AudioModeMonitor audioModeMonitor = null;
    public HeadsetBroadcastsHandler headsetReceiver = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public Object audioCallback = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public RemoteControlController legacyController = null;
    public MediaSessionController mediaSessionController = null;
    public ScreenStateMonitor screenMonitor = null;
    public PowerBroadcastHandler powerReceiver = null;
    public RebootShutdownBroadcastHandler rebootHandler = null;
    public MediaStoreObserver settingsObserver = null;
    public ClientLink clientLink = null;
    /**
     * Fixed-point speed in millionths, where 1000000 means normal speed.
     */
    public int playbackSpeed = 1000000;
    public String timeText = new String("-");
    public PlaybackInfo playbackInfo = null;
    public CoverArt artwork2 = null;
    public long updateTime = 0L;
    public int updateCount = 0;
    public boolean firstUpdate = true;
    public long startTime = 0L;
    public boolean displayWidgetsEnabled = false;
    public boolean controlWidgetsEnabled = false;
    public long lastWidgetUpdate = 0L;
    public MusicSession lastFmTrack = null;
    public boolean pendingStop = false;
    /**
     * Whether a notification is shown, and which kind. setInBackground reads it.
     */
    public NotificationState m_statusVisibility = NotificationState.NOTIFICATION__NONE;
    public int retries = 0;
    /**
     * Restart reasons collected by message 24 and cleared by message 25.
     */
    public Vector pendingRestarts = null;
    public String settingKey = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    public boolean running = false;
    public final Set activeKeys = new HashSet<>();
    public final PlaybackController broadcastSettings = new PlaybackController();
    public int connections = 0;
    public final List storagePaths = new ArrayList<>();
    public int startCount = 0;
    public int bindCount = 0;
    public boolean keepProcess = false;

    public class AudioModeMonitor {
        public int lastMode = -1;

        /**
         * A forced update makes the current mode take effect as soon as the monitor is created.
         */
        public AudioModeMonitor(Context context) {
            update(context, true);
        }

        public void update(Context context, boolean forced) {
            int mode = NeutronMP.getDeviceMode(context);
            // Only modes 0, 1 and 2 are applied. Other values are stored in lastMode, so a mode
            // only takes effect once it differs from the last one seen, unless the update is
            // forced.
            if (forced || mode != lastMode) {
                lastMode = mode;
                if (mode == 0) {
                    NeutronMPService.applyDeviceMode(NeutronMPService.this, 0);
                    return;
                }
                if (mode == 1) {
                    NeutronMPService.applyDeviceMode(NeutronMPService.this, 1);
                    return;
                }
                if (mode == 2) {
                    NeutronMPService.applyDeviceMode(NeutronMPService.this, 2);
                    return;
                }
            }
        }
    }

    public class ScreenStateMonitor {
        public boolean screenOn = false;

        /**
         * A forced update reports the current screen state once at creation, even though it
         * matches the default of false.
         */
        public ScreenStateMonitor(Context context) {
            update(context, true);
        }

        public void update(Context context, boolean forced) {
            boolean state = NeutronMP.isScreenOnCompat(context);
            if (!forced && state == screenOn) {
                return;
            }
            screenOn = state;
            if (state) {
                NeutronMPService.this.onScreenStateChanged(true);
                return;
            }
            NeutronMPService.this.onScreenStateChanged(false);
        }
    }

    public static class PlaybackInfo {
        public int hours;
        public int minutes;
        public int seconds;
        public int remainingHours;
        public int remainingMinutes;
        public int remainingSeconds;
        public int bitrate;
        public long duration;
        public long position;
    }

    public static class CoverArt {
        public String mimeType;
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
            NeutronMPService.processMessage(NeutronMPService.this, message);
        }
    }

    public static class ButtonState {
        public boolean active;
        public boolean paused;
        public long duration;
        public long position;
    }

    public class PlaylistCursor {
        public int index = 0;
        /**
         * URIs are collected once, when the cursor is created. Files added later are not seen by
         * this cursor.
         */
        public final ArrayList uris = PathCheck.collectUris(NeutronMPService.this, MediaIntents.getDirectory(MediaIntents.DIR.MUSIC));
        public final Iterator trackIterator = uris.iterator();

        /**
         * index starts at 0, so the first call always plays, passing null when no URIs were found.
         * A later call with the iterator exhausted clears the cursor instead of playing.
         */
        public void advance() {
            if (index > 0 && !trackIterator.hasNext()) {
                NeutronMPService.this.clearPlaylistCursor();
                return;
            }
            index++;
            PathCheck.playUri(NeutronMPService.this, !uris.isEmpty() ? (Uri) trackIterator.next() : null);
        }
    }

    public class ReadyCallback implements ResultCallback {
        @Override
        public void onResult(boolean passed) {
            if (!passed) {
                NeutronMPService.this.sendStatus(false);
                return;
            }
            NeutronMPService.this.sendReady();
        }
    }

    public static class TrackInfo {
        public String title;
        public String artist;
        public String album;
    }

    public final void sendVolume(boolean fromUser, boolean withUi) {
        // arg2 is 2 when the UI should show the change, otherwise 0.
        postEvent(12, volumeLevel, withUi ? 2 : 0);
    }

    /**
     * A remote session reports its own volume. Otherwise the local music stream fraction is used.
     */
    public float getVolume() {
        if (isRemoteVolume()) {
            return mediaSessionController.getRemoteVolume();
        }
        return getSystemVolume();
    }

    public final boolean isPlaybackActive() {
        return isPlaying();
    }

    /**
     * Markets 1 and 2 look for an installed store, checked in a fixed order. Any other value first
     * tries an in-app purchase request with code 6, then falls back to the web page.
     */
    public final void openStore(int market) {
        if (market != 1 && market != 2) {
            if (canRequestPurchase()) {
                resultHandler.request(new ReadyCallback(), 6);
                return;
            }
            openURL("http://shop.example/buy");
            return;
        }
        if (isPackageInstalled("com.android.vending")) {
            openURL("market://details?id=com.ralbenex.mp");
            return;
        }
        if (isPackageInstalled("com.huawei.appmarket")) {
            openURL("market://details?id=com.ralbenex.mp.huawei");
            return;
        }
        if (isPackageInstalled("com.sec.android.app.samsungapps")) {
            openURL("market://details?id=com.ralbenex.mp.samsung");
            return;
        }
        openURL("http://shop.example/buy");
    }

    public void postScrobblerUpdate() {
        m_handler.sendEmptyMessage(21);
    }

    /**
     * The manager is created only when none exists. It is assigned before start() is called, and
     * reset to null if start() fails, so a later call tries again.
     */
    public final void startUsbOutput() {
        if (NeutronMP.isUsbAudioAvailable() && (NeutronMP.isUsbOutputEnabled() || broadcastSettings.isSfxDirectUsb())
                && usbDeviceManager == null && !(usbDeviceManager = new UsbDeviceManager()).start(this)) {
            usbDeviceManager = null;
        }
    }

    public final void updatePowerMode() {
        if (inBackground && !forceActive) {
            enableLowPower();
            return;
        }
        disableLowPower();
    }

    /**
     * Speed is kept in millionths. For example, 1000000 gives 1.0 and 1250000 gives 1.25.
     */
    public float getPlaybackSpeed() {
        return playbackSpeed / 1E06F;
    }

    /**
     * Stream 3 is the music stream. The result is the current volume over the maximum, so 7 of 15
     * gives about 0.467. A maximum of 0 returns 0 instead of dividing by zero.
     */
    public float getSystemVolume() {
        AudioManager systemService = (AudioManager) getSystemService("audio");
        if (systemService == null) {
            return 0.0F;
        }
        int streamMaxVolume = systemService.getStreamMaxVolume(3);
        int streamVolume = systemService.getStreamVolume(3);
        if (streamMaxVolume != 0) {
            return (float) streamVolume / streamMaxVolume;
        }
        return 0.0F;
    }

    public final boolean isReadyToTerminate(int reason) {
        return NeutronMP.APPIsReadyToTerminate(buildTerminateRequest(reason, true));
    }

    /**
     * Runs only once, guarded by running. The service instance is cleared first, so the static
     * accessor stops returning this object before receivers, the notification, playback and the
     * session are torn down. The handler thread quits last, then the process either ends through
     * NeutronMP.terminate or exits.
     */
    public final void shutdown() {
        if (!running) {
            return;
        }
        NeutronMP.setServiceInstance(null);
        running = false;
        unregisterReceivers();
        removeNotification();
        stopPlayback();
        setMediaSession(null);
        releaseResources();
        quitHandlerThread();
        if (keepProcess) {
            NeutronMP.terminate(this);
            return;
        }
        System.exit(0);
    }

    /**
     * Types 4 and 5 refresh right away on the caller's thread. Other types go through message 9,
     * whose case calls refresh() without reading arg1.
     */
    public void postRefresh(int type) {
        if (type != 5 && type != 4) {
            m_handler.obtainMessage(9, type, 0).sendToTarget();
            return;
        }
        refresh();
    }

    public final void showNotification(Notification notification) {
        MediaIntents.startForegroundCompat(this, 1, notification);
    }

    public final void updateTrackOptions() {
        TrackBroadcaster.publish(this, broadcastSettings.isMediaButton());
    }

    public final void notifyStop(boolean forced) {
        NeutronMP.APPNotify(true, false, false, forced, null, null, null, null);
    }

    /**
     * Read once and cached. A null result is read again on the next call.
     */
    public String getIdentifier() {
        if (identifier == null) {
            identifier = readIdentifier(getApplicationContext());
        }
        return identifier;
    }

    /**
     * The service may stop only when no media browser service holds the session, no client is
     * bound, it is not suspended and it is in the background.
     */
    public final boolean canTerminate() {
        if (NeutronMP.hasMediaSession() && NeutronMPMediaBrowserService.getInstance() != null) {
            return false;
        }
        if (hasBoundClients()) {
            return false;
        }
        return !isSuspended() && inBackground;
    }

    public final void lookupStorage() {
        String paths = NeutronMP.joinPaths(NeutronMP.getStoragePaths(this, getPrimaryStorage()));
        // A null join is stored as an empty string.
        putSetting("ExtStorage", paths == null ? "" : paths, true);
    }

    public void postClientEvent(int event) {
        // The link is read again when the Runnable runs on the handler thread, because it may be
        // gone by then.
        m_handler.obtainMessage(42, new Runnable() {
            @Override
            public void run() {
                if (NeutronMPService.getClientLink(NeutronMPService.this) != null) {
                    ClientLink.sendEvent(NeutronMPService.getClientLink(NeutronMPService.this), event);
                }
            }
        }).sendToTarget();
    }

    /**
     * Must run before any post method, because they all send through m_handler. getLooper() waits
     * until the thread has started.
     */
    public final void startHandlerThread() {
        (handlerThread = new HandlerThread("Neutron::Core", 0)).start();
        m_handler = new ServiceHandler(handlerThread.getLooper());
    }

    public final void updateTimeText() {
        if (playbackInfo != null) {
            if (hasDuration()) {
                int displayMode = broadcastSettings.getPbTimer();
                PlaybackInfo info = playbackInfo;
                // Hours are shown in both halves, or in neither. For example, elapsed 0:03:05 with
                // 1:02:10 left gives "00:03:05 / 01:02:10" in the default mode.
                int hours = info.hours;
                // Hours are only shown when either time reaches one hour
                if (hours == 0 && info.remainingHours == 0) {
                    // Mode 1 shows the remaining time first, then the elapsed time. Mode 2 shows
                    // the elapsed time, then the total duration. Any other value shows elapsed,
                    // then remaining.
                    if (displayMode == 1) {
                        timeText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(info.remainingMinutes),
                                Integer.valueOf(playbackInfo.remainingSeconds), Integer.valueOf(playbackInfo.minutes), Integer.valueOf(playbackInfo.seconds));
                        return;
                    }
                    if (displayMode == 2) {
                        timeText = String.format(Locale.US, "%02d:%02d / ", Integer.valueOf(info.minutes), Integer.valueOf(playbackInfo.seconds));
                        timeText = timeText + getDurationText();
                        return;
                    }
                    timeText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(info.minutes),
                            Integer.valueOf(playbackInfo.seconds), Integer.valueOf(playbackInfo.remainingMinutes), Integer.valueOf(playbackInfo.remainingSeconds));
                    return;
                }
                if (displayMode == 1) {
                    timeText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(info.remainingHours),
                            Integer.valueOf(playbackInfo.remainingMinutes), Integer.valueOf(playbackInfo.remainingSeconds), Integer.valueOf(playbackInfo.hours), Integer.valueOf(playbackInfo.minutes),
                            Integer.valueOf(playbackInfo.seconds));
                    return;
                }
                if (displayMode == 2) {
                    timeText = String.format(Locale.US, "%02d:%02d:%02d / ", Integer.valueOf(hours), Integer.valueOf(playbackInfo.minutes),
                            Integer.valueOf(playbackInfo.seconds));
                    timeText = timeText + getDurationText();
                    return;
                }
                timeText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(hours),
                        Integer.valueOf(playbackInfo.minutes), Integer.valueOf(playbackInfo.seconds), Integer.valueOf(playbackInfo.remainingHours), Integer.valueOf(playbackInfo.remainingMinutes),
                        Integer.valueOf(playbackInfo.remainingSeconds));
                return;
            }
            // Without a duration, such as for a stream, the live time text is used. Without
            // playback info, the zero-time string is used.
            timeText = getLiveTimeText();
            return;
        }
        timeText = getString(StringIds.time_zero_pl);
    }

    public final void notifyRelease() {
        NeutronMP.APPNotify(false, true, false, false, null, null, null, null);
    }

    public final void markPendingStop() {
        pendingStop = true;
    }

    /**
     * canTerminate is checked first, so buildTerminateRequest is only sent to the app when no
     * browser session or bound client holds the service.
     */
    public final boolean canTerminateNow(int reason) {
        if (!canTerminate()) {
            return false;
        }
        if (!isReadyToTerminate(reason)) {
            return false;
        }
        return true;
    }

    /**
     * Polls the music stream volume, but skips while a remote session owns the volume and for 1000
     * ms after volumeChangeTime. lastStreamVolume starts at 0, so the first poll with a non-zero
     * volume reports a change.
     */
    public final void checkVolume() {
        if (!isRemoteVolume() && NeutronMP.getTime() - volumeChangeTime > 1000L) {
            AudioManager systemService = (AudioManager) getSystemService("audio");
            if (systemService != null) {
                int streamVolume = systemService.getStreamVolume(3);
                int delta = lastStreamVolume - streamVolume;
                lastStreamVolume = streamVolume;
                if (delta != 0) {
                    int streamMaxVolume = systemService.getStreamMaxVolume(3);
                    onVolumeChanged(lastStreamVolume, streamMaxVolume);
                    sendVolume(true, true);
                }
            }
        }
    }

    public void postCommand(int command) {
        m_handler.obtainMessage(29, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.runCommand(NeutronMPService.this, command);
            }
        }).sendToTarget();
    }

    public final void registerHeadsetReceiver() {
        if (headsetReceiver != null) {
            return;
        }
        headsetReceiver = new HeadsetBroadcastsHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.AUDIO_BECOMING_NOISY");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.intent.action.BALANCE_OUT_PLUG");
        MediaIntents.registerExportedReceiver(this, headsetReceiver, filter);
    }

    public final void updateWakeLock() {
        // Precedence is (started && needs lock && foreground) || forceActive, so forceActive holds
        // the wake lock even in the background.
        if (isStarted() && needsWakeLock() && !inBackground || forceActive) {
            acquireWakeLock();
            return;
        }
        releaseWakeLock();
    }

    public final void handleServiceMessage(Message message) {
        // Messages are dropped once the service has stopped
        if (stopped) {
            int what = message.what;
            return;
        }
        if (message == null) {
            return;
        }
        int what = message.what;
        boolean enabled = false;
        switch (what) {
            case 4:
                {
                    PlaybackInfo obj = (PlaybackInfo) message.obj;
                    if (obj != null) {
                        onPlaybackInfo(obj);
                    }
                    break;
                }
            case 5:
                {
                    CoverArt obj = (CoverArt) message.obj;
                    if (obj != null) {
                        onCoverArt(obj);
                        return;
                    }
                    break;
                }
            // For 7, 16, 39 and 40, an argument value of 1 means true and anything else means
            // false.
            case 7:
                applyScreenState(message.arg1 == 1 ? true : enabled);
                return;
            case 9:
                refresh();
                return;
            // Stop also cancels a pending restart check (25) and a delayed status message (48).
            // Release (11) cancels only 48, so a restart batch still gets checked after a release.
            case 10:
                stopPlayback();
                notifyStop(message.arg1 == 1 ? true : enabled);
                m_handler.removeMessages(25);
                m_handler.removeMessages(48);
                stopIfIdle();
                return;
            case 11:
                stopPlayback();
                notifyRelease();
                m_handler.removeMessages(48);
                stopIfIdle();
                return;
            case 13:
                openIntent((Intent) message.obj);
                return;
            case 14:
                updateStatus();
                return;
            case 16:
                handleMediaKey(message.arg1, message.arg2 == 1 ? true : enabled);
                return;
            case 17:
                setVolume(message.arg1);
                return;
            case 19:
                {
                    A2DPHeadsetBroadcastsHandler handler = a2dpReceiver;
                    if (handler != null) {
                        handler.handleIntent((Intent) message.obj);
                        return;
                    }
                    break;
                }
            case 20:
                handleCommand((String) message.obj);
                return;
            case 21:
                updateScrobbler();
                return;
            case 22:
                {
                    DataEntry obj = (DataEntry) message.obj;
                    if (obj != null) {
                        NeutronMP.storeValue(obj.key, obj.value, obj.enabled);
                        return;
                    }
                    break;
                }
            // Each restart request restarts the 30 s delay, so a burst of requests is judged once,
            // 30 s after the last one.
            case 24:
                {
                    if (pendingRestarts == null) {
                        pendingRestarts = new Vector<>();
                    }
                    pendingRestarts.add(Integer.valueOf(message.arg1));
                    m_handler.removeMessages(25);
                    m_handler.sendEmptyMessageDelayed(25, 30000L);
                    return;
                }
            // Fires 30 s after the last message 24. It sends one status update if any collected
            // value is neither 0 nor 2, then drops the whole batch. For example, [0, 2, 0] sends
            // nothing, while [0, 3, 5] sends one update.
            case 25:
                {
                    Vector vector = pendingRestarts;
                    if (vector != null) {
                        for (Integer integer : (Vector<Integer>) vector) {
                            if (integer.intValue() != 0 && integer.intValue() != 2) {
                                sendStatus(false);
                                break;
                            }
                        }
                        pendingRestarts = null;
                        return;
                    }
                    break;
                }
            case 26:
                openURL((String) message.obj);
                return;
            case 27:
                updateApiControls();
                return;
            case 28:
                updateForegroundState();
                return;
            case 31:
                break;
            case 33:
                updateDisplayWidgets(15);
                return;
            case 35:
                updateControlWidgets();
                return;
            case 37:
                updateTrackOptions();
                return;
            case 38:
                updateMetadata();
                return;
            case 39:
                turnScreenOn(message.arg1 == 1 ? true : enabled);
                return;
            case 40:
                gainFocus(message.arg1 == 1 ? true : enabled);
                return;
            case 41:
                delayedStart(true);
                return;
            case 43:
                {
                    ButtonState obj = (ButtonState) message.obj;
                    if (obj != null) {
                        forceState(obj.active, obj.paused, obj.duration, obj.position);
                        return;
                    }
                    break;
                }
            case 45:
                lookupStorage();
                return;
            case 46:
                checkVolume();
                return;
            case 47:
                {
                    AudioModeMonitor monitor = audioModeMonitor;
                    if (monitor != null) {
                        monitor.update(this, false);
                    }
                    ScreenStateMonitor screenMonitor = this.screenMonitor;
                    if (screenMonitor != null) {
                        screenMonitor.update(this, false);
                    }
                    updateConnections();
                    return;
                }
            case 48:
                sendStatus(false);
                return;
            case 49:
                {
                    HeadsetBroadcastsHandler handler = headsetReceiver;
                    if (handler != null) {
                        handler.handleIntent((Intent) message.obj);
                        return;
                    }
                    break;
                }
            case 50:
                openSearch((Intent) message.obj, null, null);
                return;
            // The media session is preferred. If the platform has one but the controller is null,
            // the legacy remote control is not tried.
            case 51:
                if (NeutronMP.hasMediaSession()) {
                    MediaSessionController mediaSessionController = this.mediaSessionController;
                    if (mediaSessionController != null) {
                        mediaSessionController.start();
                        return;
                    }
                    break;
                }
                if (NeutronMP.hasRemoteControlClient()) {
                    RemoteControlController controller = legacyController;
                    if (controller != null) {
                        controller.start();
                        return;
                    }
                }
                break;
            case 53:
                updateAdvanced();
                return;
            case 54:
                openStore(message.arg1);
                return;
            case 55:
                finishStartup();
                return;
            // Messages 18, 29, 42 and 57 have no case here, so the Runnables posted by postUpdate,
            // postCommand, postClientEvent and postStateRestore run only through this default
            // branch. Giving any of those codes a case would stop those Runnables from running.
            default:
                {
                    Object obj = message.obj;
                    if (obj != null && obj instanceof Runnable) {
                        ((Runnable) obj).run();
                        return;
                    }
                    String.format("SERVICE: unprocessed message: %d", Integer.valueOf(what));
                    return;
                }
        }
    }

    /**
     * Turning the setting off stops the scrobbler. Turning it on creates the session once and
     * keeps it afterwards.
     */
    public void updateScrobbler() {
        if (!NeutronMP.isSettingTrue("ScrobbleLastFM")) {
            stopScrobbler();
            return;
        }
        if (lastFmTrack == null) {
            lastFmTrack = new MusicSession();
        }
    }

    public ActivityResultHandler getResultHandler() {
        return resultHandler;
    }

    /**
     * Tests bit 8 of stateFlags.
     */
    public boolean isStateFlagSet() {
        return (stateFlags & 8) == 8;
    }

    public void postStateRestore() {
        m_handler.obtainMessage(57, new Runnable() {
            @Override
            public void run() {
                // The lock is checked at run time, not when the message is posted.
                if (!NeutronMPService.isStateLocked(NeutronMPService.this)) {
                    NeutronMPService service = NeutronMPService.this;
                    NeutronMPService.restoreState(service, false, NeutronMPService.getLockedState(service));
                }
            }
        }).sendToTarget();
    }

    public final void postUpdate(boolean force) {
        m_handler.obtainMessage(18, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.this.refreshState(force);
            }
        }).sendToTarget();
    }

    public final void registerScreenMonitor() {
        if (screenMonitor != null) {
            return;
        }
        screenMonitor = new ScreenStateMonitor(this);
    }

    /**
     * Control widgets are always rebuilt in full, with mask 15.
     */
    public final void updateControlWidgets() {
        if (!isSuspended() && controlWidgetsEnabled) {
            boolean hasMiniCtrl = hasWidgets(2);
            boolean hasMini = hasWidgets(3);
            boolean hasMaxi = hasWidgets(5);
            if (hasMiniCtrl || hasMini || hasMaxi) {
                NeutronMP.supportsPartialWidgetUpdate();
                Context applicationContext = getApplicationContext();
                AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
                if (instance != null) {
                    if (hasMiniCtrl) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMiniCtrl.class),
                                NeutronMPWidgetMiniCtrl.buildViews(applicationContext, 15, !idle), 15);
                    }
                    if (hasMini) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMini.class),
                                NeutronMPWidgetMini.buildViews(applicationContext, 15, !idle), 15);
                    }
                    if (hasMaxi) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMaxi.class),
                                NeutronMPWidgetMaxi.buildViews(applicationContext, 15, !idle), 15);
                    }
                }
            }
        }
    }

    public final void notifyClientLink() {
        ClientLink link = clientLink;
        if (link != null) {
            link.update(this);
        }
    }

    public final void stopPlayback() {
        stopEngine();
    }

    /**
     * Returns the first collected entry, or null when none has been collected.
     */
    public String getPrimaryStorage() {
        if (storagePaths.size() == 0) {
            return null;
        }
        return (String) storagePaths.get(0);
    }

    public boolean isRemoteVolume() {
        return NeutronMP.hasMediaSession() && isSessionActive() && mediaSessionController.isRemotePlayback();
    }

    /**
     * The notification is refreshed on the way to the background only if one is shown. Coming to
     * the foreground always refreshes it. The wake lock and power mode follow, because both read
     * inBackground.
     */
    public final void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            if (m_statusVisibility != NotificationState.NOTIFICATION__NONE) {
                updateNotification();
            }
            stopUiUpdates();
        } else {
            startUiUpdates();
            refreshUi();
            updateNotification();
        }
        updateWakeLock();
        updatePowerMode();
        onBackgroundChanged(inBackground);
    }

    public void requestUpdate() {
        postUpdate(false);
    }

    public void activateSession() {
        if (NeutronMP.hasMediaSession()) {
            startMediaSession();
            // The silence clip is started once per player. Its completion listener releases it
            // only if it is still the current player, so a replaced player is not released twice.
            if (NeutronMP.needsSilenceWorkaround() && silencePlayer == null) {
                try {
                    (silencePlayer = MediaPlayer.create(this, RawIds.silence))
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            if (player == NeutronMPService.getSilencePlayer(NeutronMPService.this)) {
                                NeutronMPService.getSilencePlayer(NeutronMPService.this).release();
                                NeutronMPService.setSilencePlayer(NeutronMPService.this, null);
                            }
                        }
                    });
                    silencePlayer.start();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else {
            startRemoteControl();
        }
        // Metadata is pushed whichever control path was started.
        updateMetadata();
    }

    /**
     * updateMask is forced to 15, a full update, when partial widget updates are unsupported. The
     * time text is rebuilt before the views read it.
     */
    public final void updateDisplayWidgets(int updateMask) {
        if (!isSuspended() && displayWidgetsEnabled) {
            boolean hasMiniDisplay = hasWidgets(1);
            boolean hasMaxiDisplay = hasWidgets(4);
            boolean hasMini = hasWidgets(3);
            boolean hasMaxi = hasWidgets(5);
            if (hasMiniDisplay || hasMaxiDisplay || hasMini || hasMaxi) {
                if (!NeutronMP.supportsPartialWidgetUpdate()) {
                    updateMask = 15;
                }
                updateTimeText();
                Context applicationContext = getApplicationContext();
                AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
                if (instance != null) {
                    if (hasMiniDisplay) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMiniDisplay.class),
                                NeutronMPWidgetMiniDisplay.buildViews(applicationContext, updateMask), updateMask);
                    }
                    if (hasMaxiDisplay) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMaxiDisplay.class),
                                NeutronMPWidgetMaxiDisplay.buildViews(applicationContext, updateMask), updateMask);
                    }
                    if (hasMini) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMini.class),
                                NeutronMPWidgetMini.buildViews(applicationContext, updateMask, !idle), updateMask);
                    }
                    if (hasMaxi) {
                        updateWidget(instance, new ComponentName(applicationContext, NeutronMPWidgetMaxi.class),
                                NeutronMPWidgetMaxi.buildViews(applicationContext, updateMask, !idle), updateMask);
                    }
                }
                // Set only when at least one display or combined widget exists.
                lastWidgetUpdate = NeutronMP.getTime();
                return;
            }
        }
    }

    /**
     * Each call appends to storagePaths, and nothing here clears it. With a non-null path, the
     * result is path + "|" + the joined list.
     */
    public final String collectStoragePaths(String path) {
        if (path != null) {
            storagePaths.add(path);
        }
        List list = NeutronMP.getStoragePaths(this, path);
        storagePaths.addAll(list);
        String joined = NeutronMP.joinPaths(list);
        if (joined != null) {
            String prefix = path + "|";
            path = prefix + joined;
        }
        return path == null ? "" : path;
    }

    public MediaSessionController getMediaSessionController() {
        return mediaSessionController;
    }
}
