package com.ralbenex.mp;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import com.ralbenex.mp.Prefs;
import support.RandomSource;
import com.ralbenex.mp.ServiceCallbacks;
import unnamed.PendingTask;
import unnamed.ResultCallback;
import unnamed.StringIds;
import unnamed.UsbDeviceManager;

// Media playback service.
public class NeutronMPService extends Service {

    public static class ActionIntent {
        public Intent intent;
        public String action;

        public ActionIntent(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public static class ButtonState {
        public boolean flagA;
        public boolean paused;
        public long position;
        public long duration;
    }

    public static class PlaybackInfo {
        public int hours;
        public int totalMinutes;
        public int totalHours;
        public int minutes;
        public int totalSeconds;
        public int seconds;
        public int bitrate;
        public long position;
        public long duration;
    }

    public static class TrackInfo {
        public String title;
        public String artist;
        public String album;
    }

    public static class CoverArt {
        public String mimeType;
        public byte[] data;
    }

    public enum NotificationState {
        NOTIFICATION__NONE,
        NOTIFICATION__IDLE,
        NOTIFICATION__ACTIVE;

        NotificationState() {
        }

        /**
         * Builds a new array on each call, so callers can change it without affecting others.
         */
        public static NotificationState[] allStates() {
            return new NotificationState[]{NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE};
        }
    }

    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Every message on the service looper is routed to processMessage.
         */
        @Override
        public void handleMessage(Message message) {
            NeutronMPService.dispatchMessage(NeutronMPService.this, message);
        }
    }

    public class PlaylistCursor {
        public final ArrayList uris;
        public final Iterator trackIterator;
        public int index;

        public PlaylistCursor() {
            this.index = 0;
            this.uris = SafUtil.getExternalStorageTrees(NeutronMPService.this, MediaIntents.directoryOf(MediaIntents.DirectoryType.MUSIC));
            this.trackIterator = uris.iterator();
        }

        /**
         * The first call always deletes a document: the first URI, or null when the list is empty.
         * Later calls clear the cursor once the iterator is exhausted.
         */
        public void advance() {
            if (index > 0 && !trackIterator.hasNext()) {
                NeutronMPService.this.clearPlaylistCursor();
                return;
            }
            index++;
            SafUtil.deleteDocument(NeutronMPService.this, !uris.isEmpty() ? (Uri) trackIterator.next() : null);
        }
    }

    public class ReadyCallback implements ResultCallback {
        @Override
        public void onResult(boolean ready) {
            // A false result reports status false instead of signalling ready.
            if (!ready) {
                NeutronMPService.this.sendStatus(false);
                return;
            }
            NeutronMPService.this.sendReady();
        }
    }

    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.handleStorageChange();
        }
    }

    public class AudioModeMonitor {
        public int lastMode;

        public AudioModeMonitor(Context context) {
            this.lastMode = -1;
            updateNetworkType(context, true);
        }

        /**
         * Posts an adjustment only when the mode changes, unless force is set. Modes other than 0,
         * 1 and 2 are recorded but post nothing. lastMode starts at -1 so any first mode counts as
         * a change.
         */
        public void updateNetworkType(Context context, boolean force) {
            int mode = NeutronMP.getDeviceMode(context);
            if (!force && mode == lastMode) {
                return;
            }
            lastMode = mode;
            if (mode == 0) {
                NeutronMPService.postVolumeAdjust(NeutronMPService.this, 0);
            } else if (mode == 1) {
                NeutronMPService.postVolumeAdjust(NeutronMPService.this, 1);
            } else if (mode == 2) {
                NeutronMPService.postVolumeAdjust(NeutronMPService.this, 2);
            }
        }
    }

    public class BatteryStateMonitor {
        public boolean charging;

        public BatteryStateMonitor(Context context) {
            charging = false;
            refresh(context, true);
        }

        /**
         * The field named charging holds the last screen-on result here. A message is sent only
         * when that result changes, unless force is set.
         */
        public void refresh(Context context, boolean force) {
            boolean screenOn = NeutronMP.isScreenOnCompat(context);
            if (!force && screenOn == charging) {
                return;
            }
            charging = screenOn;
            if (screenOn) {
                NeutronMPService.this.sendHandlerFlag(true);
                return;
            }
            NeutronMPService.this.sendHandlerFlag(false);
        }
    }

    public class PowerBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and intents without an action. Power connect and disconnect map
            // to postPauseAction(true) and postPauseAction(false).
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                NeutronMPService.this.postPauseAction(true);
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                NeutronMPService.this.postPauseAction(false);
            }
        }
    }

    public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to scheduling state 4 through the sleep timer when no core is attached to
            // finish on.
            intent.getAction();
            NeutronMPCore core = NeutronMPService.this.getCore();
            if (core != null) {
                core.postFinish(true);
            } else {
                NeutronMPService.this.scheduleSleepTimer(4);
            }
        }
    }

    public class MediaStoreObserver extends ContentObserver {
        public MediaStoreObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (NeutronMPService.isServiceIdle(NeutronMPService.this)) {
                return;
            }
            // Debounces bursts of changes. Each change cancels the pending message 46 and starts
            // the 250 ms wait again, so a burst produces one refresh. Changes are ignored while
            // the service is idle.
            NeutronMPService.this.serviceHandler.removeMessages(46);
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(46, 250L);
        }
    }
    public static Method reflectedMethod;
    public WeakReference coreRef;
    public final Object coreLock;
    public final IBinder binder;
    public boolean foreground2;
    public boolean autoPlay;
    public boolean isPrepared;
    public boolean alarmEnabled;
    public int alarmHour;
    public int alarmMinute;
    public int volumeLevel;
    public long volumeChangeTime;
    public int currentMode;
    public int flags;
    public boolean hasMedia;
    public long mediaId;
    public String artist;
    public String albumArtist;
    public String album;
    public String currentTrack2;
    public int pendingRoute;
    public long duration;
    public long position;
    public int bufferedCount;
    public int audioFocusState;
    public boolean bound;
    public boolean isIdleMode;
    public int lastCommand;
    public long lastSeekTime;
    public boolean isDucked;
    public boolean foreground;
    public boolean shuffle;
    public boolean auxMode;
    public int loopMode;
    public unnamed.ActivityResultHandler currentPlayer;
    public boolean isStopRequested;
    public String currentPackage;
    public String lastSongKey;
    public boolean isForeground;
    public long lastPauseTime;
    public long lastEffectTime;
    public ConnectivityReceiver connectivityReceiver;
    public ExternalStorageBroadcastHandler externalStorageReceiver;
    public AudioModeMonitor audioModeMonitor;
    public HeadsetBroadcastsHandler headsetReceiver;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver;
    public Object audioCallback;
    public NeutronMPMediaButtonHandler mediaButtonHandler;
    public MediaServiceBroadcastHandler mediaServiceReceiver;
    public ComponentName mediaButtonComponent;
    public RemoteControlController legacyController;
    public EqualizerController browserHelper;
    public BatteryStateMonitor batteryMonitor;
    public PowerBroadcastHandler powerReceiver;
    public RebootShutdownBroadcastHandler rebootHandler;
    public MediaStoreObserver settingsObserver;
    public AudioFocusController statusTracker;
    public int bitrate;
    public String placeholder;
    public PlaybackInfo playbackInfo;
    public String artKey;
    public long artKeyTime;
    public int artKeyHash;
    public Bitmap artwork;
    public CoverArt artwork2;
    public long artworkTime;
    public int retryCount;
    public boolean autoResume;
    public int bufferProgress;
    public int bufferCount;
    public int pendingFlags;
    public long lastSeekTime2;
    public boolean displayWidgetsEnabled;
    public boolean widgetsEnabled;
    public long lastEventTime;
    public boolean charging;
    public int notificationId;
    public ServiceCallbacks lastFmTrack;
    public boolean autoplay;
    public NotificationState notificationState;
    public int notificationCounter;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    public int idleTimeoutSec;
    public int delayCounter;
    public int notifyMode;
    public Vector pendingRequests;
    public String encodedTag;
    public HandlerThread handlerThread;
    public long lastTickMs;
    public RandomSource randomGenerator;
    public boolean coreAttached;
    public final Set activeKeys;
    public final PlaybackController broadcastSettings;
    public int accentColor;
    public int defaultColor;
    public int accentColor2;
    public int dimColor;
    public int backgroundColor;
    public int audioSession;
    public int columnCount;
    public String playerSource;
    public final List listeners;
    public int focusState;
    public int activeMode;
    public boolean connected;
    public PendingTask engine;
    public PlaylistCursor playlistCursor;
    public UsbDeviceManager listener;
    public MediaPlayer mediaPlayer;
    public ButtonState playState;
    public TrackInfo currentTrack;
    public ServiceHandler serviceHandler;

    public NeutronMPService() {
        this.coreRef = null;
        this.coreLock = new Object();
        this.binder = new LocalBinder();
        this.foreground2 = false;
        this.autoPlay = true;
        this.isPrepared = false;
        this.alarmEnabled = false;
        this.alarmHour = 0;
        this.alarmMinute = 0;
        this.volumeLevel = 0;
        this.volumeChangeTime = 0L;
        this.currentMode = 0;
        this.flags = 0;
        this.hasMedia = false;
        this.mediaId = 0L;
        this.artist = null;
        this.albumArtist = null;
        this.album = null;
        this.currentTrack2 = null;
        this.pendingRoute = 0;
        this.duration = 0L;
        this.position = 0L;
        this.bufferedCount = 0;
        this.audioFocusState = 0;
        this.bound = false;
        this.isIdleMode = false;
        // -1 means no sleep-timer message is pending.
        this.lastCommand = -1;
        this.lastSeekTime = 0L;
        this.isDucked = false;
        this.foreground = false;
        this.shuffle = false;
        this.auxMode = false;
        this.loopMode = 0;
        this.currentPlayer = null;
        this.isStopRequested = false;
        this.currentPackage = null;
        this.lastSongKey = null;
        this.isForeground = false;
        this.lastPauseTime = 0L;
        this.lastEffectTime = 0L;
        this.connectivityReceiver = null;
        this.externalStorageReceiver = null;
        this.audioModeMonitor = null;
        this.headsetReceiver = null;
        this.a2dpReceiver = null;
        this.audioCallback = null;
        this.mediaButtonHandler = null;
        this.mediaServiceReceiver = null;
        this.mediaButtonComponent = null;
        this.legacyController = null;
        this.browserHelper = null;
        this.batteryMonitor = null;
        this.powerReceiver = null;
        this.rebootHandler = null;
        this.settingsObserver = null;
        this.statusTracker = null;
        // Same starting bitrate that resetPlaybackState restores.
        this.bitrate = 1000000;
        this.placeholder = new String("-");
        this.playbackInfo = null;
        this.artKey = null;
        this.artKeyTime = 0L;
        this.artKeyHash = 0;
        this.artwork = null;
        this.artwork2 = null;
        this.artworkTime = 0L;
        this.retryCount = 0;
        this.autoResume = true;
        this.bufferProgress = 0;
        this.bufferCount = 0;
        this.pendingFlags = 0;
        this.lastSeekTime2 = 0L;
        this.displayWidgetsEnabled = false;
        this.widgetsEnabled = false;
        this.lastEventTime = 0L;
        this.charging = false;
        this.notificationId = 3486;
        this.lastFmTrack = null;
        this.autoplay = false;
        this.notificationState = NotificationState.NOTIFICATION__NONE;
        this.notificationCounter = 0;
        this.wifiLock = null;
        this.wakeLock = null;
        // 300 seconds, that is five minutes.
        this.idleTimeoutSec = 300;
        this.delayCounter = 0;
        this.notifyMode = 0;
        this.pendingRequests = null;
        // Built one code point at a time.
        this.encodedTag = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1) + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
        lastTickMs = NeutronMP.now();
        // Seeded with the construction time from NeutronMP.now().
        this.randomGenerator = new RandomSource(lastTickMs);
        this.coreAttached = false;
        this.activeKeys = new HashSet();
        this.broadcastSettings = new PlaybackController();
        // Colors are ARGB ints. 0x7F000000 is half-transparent black, and -1 is opaque white.
        this.accentColor = 0x7F000000;
        this.defaultColor = -1;
        this.accentColor2 = -2433293;
        this.dimColor = 0x6F000000;
        // Opaque black.
        this.backgroundColor = 0xFF000000;
        this.audioSession = 0;
        this.columnCount = 0;
        this.listeners = new ArrayList();
        this.focusState = 0;
        this.activeMode = 0;
        this.connected = false;
    }

    public static MediaPlayer setMediaPlayer(NeutronMPService service, MediaPlayer mediaPlayer) {
        service.mediaPlayer = mediaPlayer;
        return mediaPlayer;
    }

    public static void stopPlayerBroadcast(Context context) {
        NeutronMP.startNeutronService(context, "com.ralbenex.mp.ACTION_PLAYER_STOP", true);
    }

    public static ComponentName getMediaButtonComponent(NeutronMPService service) {
        return service.mediaButtonComponent;
    }

    public static PlaybackController getServiceCallbacks(NeutronMPService service) {
        return service.broadcastSettings;
    }

    public static void forwardCoreActionSimple(NeutronMPService service, int i) {
        service.sendCoreActionSimple(i);
    }

    public static void forwardStartLyricsLoader(NeutronMPService service) {
        service.startLyricsLoader();
    }

    public static void forwardCoreActionPair(NeutronMPService service, int i, int i2) {
        service.sendCoreActionPair(i, i2);
    }

    public static void forwardPlaySearch(NeutronMPService service, Intent intent, String str, Bundle bundle) {
        service.playSearch(intent, str, bundle);
    }

    public static void forwardToggleAuxMode(NeutronMPService service) {
        service.toggleAuxMode();
    }

    public static void forwardToggleRepeat(NeutronMPService service) {
        service.toggleRepeat();
    }

    public static void forwardSetProgress(NeutronMPService service, int i, int i2) {
        service.setProgress(i, i2);
    }

    public static void forwardVolumeMessage(NeutronMPService service, boolean z, boolean z2) {
        service.sendVolumeMessage(z, z2);
    }

    public static int getCurrentMode(NeutronMPService service) {
        return service.currentMode;
    }

    public static void forwardVolumeLevel(NeutronMPService service, int i) {
        service.setVolumeLevel(i);
    }

    public static void forwardShuffle(NeutronMPService service, boolean z) {
        service.setShuffle(z);
    }

    public static void forwardLoop(NeutronMPService service, boolean z) {
        service.setLoop(z);
    }

    /**
     * Code 15 replaces the widgets' views completely. Other codes apply a partial update, which
     * needs API 11, so on older systems they are skipped.
     */
    public static void updateWidgetViews(AppWidgetManager appWidgetManager, ComponentName componentName, RemoteViews remoteViews, int i) {
        if (appWidgetManager == null || remoteViews == null) {
            return;
        }
        if (i == 15) {
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } else if (NeutronMP.isSdkAtLeast11()) {
            partiallyUpdateWidgets(appWidgetManager, componentName, remoteViews, i);
        }
    }

    public static void forwardReleasePendingTask(NeutronMPService service) {
        service.releasePendingTask();
    }

    /**
     * Applies the views to every widget instance of the given provider.
     */
    public static void partiallyUpdateWidgets(AppWidgetManager manager, ComponentName name, RemoteViews views, int widgetId) {
        int[] ids = manager.getAppWidgetIds(name);
        if (ids != null) {
            manager.partiallyUpdateAppWidget(ids, views);
        }
    }

    public static void forwardEnabled(NeutronMPService service, boolean z) {
        service.setEnabled(z);
    }

    public static void forwardNotifyListener(NeutronMPService service, Object obj, boolean z) {
        service.notifyListener(obj, z);
    }

    public static boolean isServiceIdle(NeutronMPService service) {
        return service.isIdleState();
    }

    public static boolean isAutoPlayOn(NeutronMPService service) {
        return service.isAutoPlayEnabled();
    }

    public static int getAudioSession(NeutronMPService service) {
        return service.readAudioSession();
    }

    public static void forwardAudioEffectSession(NeutronMPService service, boolean z, int i) {
        service.setAudioEffectSession(z, i);
    }

    public static void forwardRecordingState(NeutronMPService service, boolean z, boolean z2) {
        service.updateRecordingState(z, z2);
    }

    public static void forwardInitScrobbling(NeutronMPService service) {
        service.initScrobbling();
    }

    public static void forwardReleaseEngine(NeutronMPService service) {
        service.releaseEngine();
    }

    public static void forwardOpenEqualizer(NeutronMPService service) {
        service.openEqualizer();
    }

    public static void forwardPostDelayed(NeutronMPService service, int i) {
        service.postDelayedMessage(i);
    }

    public static void forwardHandleCommand(NeutronMPService service, String str, String str2) {
        service.handleCommand(str, str2);
    }

    /**
     * Builds a hex digest of the "DeviceId" setting, or of Build.DEVICE plus Build.CPU_ABI when
     * that setting is empty. The Android id is appended when one can be read. If hashing fails,
     * the unhashed string is returned instead.
     */
    public static String computeDeviceId(Context context) {
        String setting = NeutronMP.getSetting("DeviceId");
        if (setting.length() == 0) {
            setting = Build.DEVICE + Build.CPU_ABI;
        }
        try {
            String androidId = Prefs.getAndroidId(context);
            // The id is read from secure settings only once. After that, the upper-cased value
            // cached in Prefs is used. Any failure here is ignored and leaves the id out.
            if (androidId == null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), unnamed.AssetInstaller.secureSettingKey());
                if (androidId != null) {
                    androidId = androidId.toUpperCase(Locale.US);
                    Prefs.setAndroidId(context, androidId);
                }
            }
            if (androidId != null) {
                setting = setting + androidId;
            }
        } catch (Throwable unused) {
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(unnamed.AssetInstaller.digestAlgorithm());
            messageDigest.update(setting.getBytes(), 0, setting.length());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masks the signed byte to 0..255, so -1 becomes 255 ("ff") rather than a negative
                // hex string.
                int i = b & 0xFF;
                // Pads single hex digits so every byte takes two characters. For example, 0x0A
                // becomes "0a", later "0A".
                if (i <= 15) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(i));
            }
            return sb.toString().toUpperCase(Locale.US);
        } catch (Throwable unused2) {
            return setting;
        }
    }

    public static void sendPlayerUpdate(NeutronMPService service, int i, long j, String str, String str2, String str3, String str4, long j2, long j3, int i2, int i3) {
        service.updateTrackInfo(i, j, str, str2, str3, str4, j2, j3, i2, i3);
    }

    public static void updateIdleTimer(NeutronMPService service, long j, int i) {
        service.updatePlayState(j, i);
    }

    public static void refreshWidget(NeutronMPService service) {
        service.updateNotification();
    }

    public static void forwardCoreAction(NeutronMPService service, int i, int i2, int i3, long j) {
        service.sendCoreAction(i, i2, i3, j);
    }

    public static void forwardStartOrStop(NeutronMPService service, boolean z, boolean z2, ActionIntent actionIntent) {
        service.startOrStop(z, z2, actionIntent);
    }

    /**
     * Stores a delay in lastCommand. A value of -1 marks no pending sleep-timer message.
     */
    public static int setPendingDelay(NeutronMPService service, int i) {
        service.lastCommand = i;
        return i;
    }

    public static void forwardState(NeutronMPService service, int i) {
        service.setState(i);
    }

    public static AudioFocusController getStatusTracker(NeutronMPService service) {
        return service.statusTracker;
    }

    public static void postVolumeAdjust(NeutronMPService service, final int value) {
        service.scheduleVolumeChange(value);
    }

    public static void postRepeatMode(NeutronMPService service, final int value) {
        service.applyRepeatMode(value);
    }

    public static void forwardApplySetting(NeutronMPService service, int i) {
        service.applySetting(i);
    }

    public static void dispatchMessage(NeutronMPService service, Message message) {
        service.processMessage(message);
    }

    public static void postSeekTarget(NeutronMPService service, int i) {
        service.vibrate(i);
    }

    public static int getServiceFlags(NeutronMPService service) {
        return service.pendingFlags;
    }

    /**
     * Keeps only the bits also set in i. For example, flags 0110 masked with 0100 leave 0100.
     */
    public static int maskServiceFlags(NeutronMPService service, int i) {
        service.pendingFlags = i & service.pendingFlags;
        return service.pendingFlags;
    }

    /**
     * Adds the bits of i to the pending flags and returns the result.
     */
    public static int addServiceFlags(NeutronMPService service, int i) {
        service.pendingFlags = i | service.pendingFlags;
        return service.pendingFlags;
    }

    public static boolean isCoreReady(NeutronMPService service) {
        return service.hasFlag8();
    }

    public static long getPlaybackPosition(NeutronMPService service) {
        return service.lastSeekTime2;
    }

    public static boolean isTrackPlaying(NeutronMPService service) {
        return service.cacheSampleCount();
    }

    public static void postPlayState(NeutronMPService service, int value) {
        service.setPausedFlag(value);
    }

    public static MediaPlayer getMediaPlayer(NeutronMPService service) {
        return service.mediaPlayer;
    }

    /**
     * Does nothing while an instance is running. From API 31, an RTC_WAKEUP alarm fires
     * ACTION_IDLE about one second later (field 13 is Calendar.SECOND). Below that, the service is
     * started directly, and z picks play or idle. z has no effect from API 31.
     */
    public static void scheduleIdleAlarm(Context context, boolean z) {
        if (NeutronMP.getRunningInstance() != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
            if (alarmManager == null) {
                return;
            }
            PendingIntent createServiceIntent = MediaIntents.createServiceIntent(context,
                    new Intent(context, NeutronMPService.class).setAction("com.ralbenex.mp.ACTION_IDLE"), 0);
            if (createServiceIntent == null) {
                return;
            }
            Calendar calendarInstance = Calendar.getInstance();
            calendarInstance.setTimeInMillis(System.currentTimeMillis());
            calendarInstance.add(13, 1);
            alarmManager.set(0, calendarInstance.getTimeInMillis(), createServiceIntent);
        } else {
            NeutronMP.startNeutronService(context, z ? "com.ralbenex.mp.ACTION_PLAYER_PLAY" : "com.ralbenex.mp.ACTION_IDLE", true);
        }
    }

    public final void postIdleNotification() {
        if (hasIdleFlag()) {
            return;
        }
        NotificationHelper.ensureChannel(this, "com.ralbenex.mp.ntf_idle", bound);
        // Bit 1 records that the idle channel was ensured. The active channel uses bit 2.
        notificationCounter = 1 | notificationCounter;
    }

    // Draws a second random value that differs from the first one.
    public final void initRandomKeys() {
        this.delayCounter = this.randomGenerator.nextInt();
        int attempts = 0;
        do {
            this.notifyMode = this.randomGenerator.nextInt();
            if (this.notifyMode != this.delayCounter) {
                return;
            }
        } while (++attempts <= 1024);
        this.notifyMode = this.delayCounter * 2 + 1;
    }

    public final void onPlaybackStateChanged(boolean z, boolean z2, long j, long j2) {
        // Counts as a finished track only when a new track is reported and at least 90% of the old
        // one was played. For example, 270000 of 300000 gives 0.9 and qualifies, 269999 does not.
        // A position of 0 never qualifies.
        boolean z3 = z && j != 0 && ((float) ((double) j / j2)) >= 0.9f;
        // Only one remote-control path gets the state. When the first check holds, the legacy
        // controller is never told, even if it exists.
        if (NeutronMP.isAlwaysTrue()) {
            EqualizerController equalizerController = this.browserHelper;
            if (equalizerController != null) {
                equalizerController.handleFlags(z, z2);
            }
        } else if (NeutronMP.isSdkAtLeast14()) {
            RemoteControlController remoteControlController = this.legacyController;
            if (remoteControlController != null) {
                remoteControlController.dispatchPlayState(z, z2);
            }
        }
        ServiceCallbacks callbacks = this.lastFmTrack;
        if (callbacks != null) {
            if (z) {
                if (z3) {
                    callbacks.trackCompleted(this);
                }
                this.lastFmTrack.playStateChanged(this, isPlaying());
            } else if (isPlaying()) {
                this.lastFmTrack.playStateChanged(this, isPlaying());
            } else {
                this.lastFmTrack.playbackStopped(this);
            }
        }
        if (this.broadcastSettings.isAvrcpEnabled()) {
            if (z3) {
                broadcastPlaybackComplete();
            }
            broadcastPlayerState(z ? "com.android.music.metachanged" : "com.android.music.playstatechanged", true);
        }
        maybeSyncState(z, z2);
        // Cleared only after every listener has been notified, so the state built for this change
        // is not reused for the next one.
        this.playState = null;
    }

    /**
     * Throttles launching the main activity to once per 3000 ms. For example, calls at 0, 1000 and
     * 3000 ms launch only at 0 and 3000.
     */
    public final void updateIfDue() {
        if (NeutronMP.now() - this.lastPauseTime >= 3000) {
            this.lastPauseTime = NeutronMP.now();
            launchMainActivity();
        }
    }

    /**
     * The field is cleared after unregistering, so a second call skips unregisterReceiver. That
     * call throws for a receiver that is not registered.
     */
    public final void unregisterPowerReceiver() {
        this.charging = false;
        PowerBroadcastHandler powerBroadcastHandler = this.powerReceiver;
        if (powerBroadcastHandler != null) {
            unregisterReceiver(powerBroadcastHandler);
            this.powerReceiver = null;
        }
    }

    public final void postActiveNotification() {
        if (hasActiveFlag()) {
            return;
        }
        NotificationHelper.ensureChannel(this, "com.ralbenex.mp.ntf_active", bound);
        // Bit 2 records that the active channel was ensured.
        notificationCounter = 2 | notificationCounter;
    }

    /**
     * Returns false on any failure, including a thrown error, and leaves currentPlayer unchanged.
     * The focus helper is destroyed only after a successful attach.
     */
    public final boolean tryAcquireCore() {
        NeutronMPCore core = getCore();
        if (core == null) {
            return false;
        }
        try {
            unnamed.NeutronCallback callback = NeutronMP.getCallback();
            if (callback == null) {
                return false;
            }
            unnamed.ActivityResultHandler resultHandler = callback.createHandler();
            if (resultHandler == null) {
                return false;
            }
            if (!resultHandler.attach(core, getStorageRoot())) {
                return false;
            }
            destroyFocusHelper();
            this.currentPlayer = resultHandler;
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the command on the calling thread when isHwDeviceChanged holds. Otherwise it is queued
     * as message 2 on the service handler.
     */
    public void sendTrackChange(final String str, final String str2) {
        if (isHwDeviceChanged(str)) {
            handleCommand(str, str2);
        } else {
            this.serviceHandler.obtainMessage(2, new Runnable() {
                @Override
                public void run() {
                    NeutronMPService.forwardHandleCommand(NeutronMPService.this, str, str2);
                }
            }).sendToTarget();
        }
    }

    public final void notifyListener(Object obj, boolean z) {
        UsbDeviceManager usbDeviceManager = this.listener;
        if (usbDeviceManager != null) {
            usbDeviceManager.reportDevice(obj, z);
        }
    }

    public void requestStatusUpdate() {
        postDelayedMessage(14);
    }

    /**
     * Teardown runs before stopSelf so resources are released while the service is still running.
     */
    public final void stopAndRelease() {
        teardown();
        stopSelf();
    }

    /**
     * Picks the newest builder the platform supports: API 16, then API 11, then the legacy form.
     */
    public final Notification buildNotification() {
        if (NeutronMP.isSdkAtLeast16()) {
            return BigTextNotificationFactory.buildBigTextNotification(this);
        }
        if (NeutronMP.isSdkAtLeast11()) {
            return BasicNotificationFactory.buildBasicNotification(this);
        }
        return LegacyNotificationFactory.buildLegacyNotification(this);
    }

    /**
     * Restores the constructor's bitrate and clears the track fields to the "none" string
     * resource. Flag messages are posted only once the handler exists, since a reset can run
     * before it is created.
     */
    public final void resetPlaybackState() {
        this.bitrate = 1000000;
        this.placeholder = getString(StringIds.time_zero_pl);
        this.playbackInfo = null;
        this.mediaId = 0L;
        this.artist = getString(StringIds.none);
        this.albumArtist = getString(StringIds.none);
        this.album = getString(StringIds.none);
        this.currentTrack2 = getString(StringIds.none);
        this.pendingRoute = 0;
        this.playState = null;
        resetSession();
        if (this.serviceHandler != null) {
            postFlagMessages(true, true);
        }
    }

    /**
     * Queues message 8, whose runnable applies the value through applyRepeatMode on the handler
     * thread.
     */
    public final void scheduleVolumeChange(final int i) {
        this.serviceHandler.obtainMessage(8, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.postRepeatMode(NeutronMPService.this, i);
            }
        }).sendToTarget();
    }

    /**
     * The alarm fields are stored first because the three calls that follow run after them, and
     * updateAlarm comes last.
     */
    public void applyRepeatFlags(boolean z, int i, int i2) {
        this.alarmEnabled = z;
        this.alarmHour = i;
        this.alarmMinute = i2;
        maybeStopCore();
        postLateInit();
        updateAlarm();
    }

    /**
     * Message 47 fires one second later.
     */
    public final void scheduleTick() {
        this.serviceHandler.sendEmptyMessageDelayed(47, 1000L);
    }

    /**
     * Clears the field after release so a second call does nothing.
     */
    public final void releasePendingTask() {
        PendingTask pendingTask = this.engine;
        if (pendingTask == null) {
            return;
        }
        pendingTask.release(this);
        this.engine = null;
    }

    /**
     * Returns NONE without touching notifications when there is no active output. Otherwise the
     * idle notification is stopped and cancelled before the active one is posted and made
     * foreground.
     */
    public final NotificationState updateNotificationState() {
        if (!hasActiveOutput()) {
            return NotificationState.NOTIFICATION__NONE;
        }
        if (this.notificationState == NotificationState.NOTIFICATION__IDLE) {
            stopNotification();
        }
        cancelIdleNotification();
        postActiveNotification();
        startForegroundNotification(buildActiveNotification());
        return NotificationState.NOTIFICATION__ACTIVE;
    }

    /**
     * True only when the reflective call returns 0.
     */
    public final boolean isStorageUnavailable() {
        return invokeReflective(unnamed.AssetInstaller.reflectiveName()) == 0;
    }

    /**
     * The intent is dropped without notice when the handler does not exist yet or no message can
     * be obtained.
     */
    public void postIntentMessage(Intent intent) {
        Handler handler = this.serviceHandler;
        if (handler != null) {
            Message messageObtainMessage = handler.obtainMessage(13);
            if (messageObtainMessage != null) {
                messageObtainMessage.obj = intent;
                messageObtainMessage.sendToTarget();
            }
        }
    }

    public void refreshAudioFocus(boolean z) {
        refreshWidgets();
    }

    /**
     * Only one delayed state change (message 1) is kept at a time. lastCommand holds its delay, or
     * -1 when none is pending. A new request is dropped when the pending one has a shorter delay.
     * For example, with 500 ms pending, a 2000 ms request is ignored and a 200 ms request replaces
     * it. The comparison uses the original delays, not the time left.
     */
    public void scheduleSleepTimer(final int i) {
        int delayForMode = getDelayForMode(i, false);
        if (this.serviceHandler.hasMessages(1)) {
            int i2 = this.lastCommand;
            if (i2 >= 0 && delayForMode > i2) {
                return;
            }
        }
        this.lastCommand = delayForMode;
        this.serviceHandler.removeMessages(1);
        Handler handler = this.serviceHandler;
        handler.sendMessageDelayed(handler.obtainMessage(1, new Runnable() {
            @Override
            public void run() {
                // Marks the slot as free before the state runs, so a request made from inside
                // setState is not compared against this finished one.
                NeutronMPService.setPendingDelay(NeutronMPService.this, -1);
                NeutronMPService.forwardState(NeutronMPService.this, i);
            }
        }), delayForMode);
    }

    /**
     * Same pattern as unregisterPowerReceiver: the null check makes repeated calls harmless.
     */
    public final void unregisterRebootReceiver() {
        RebootShutdownBroadcastHandler rebootShutdownBroadcastHandler = this.rebootHandler;
        if (rebootShutdownBroadcastHandler != null) {
            unregisterReceiver(rebootShutdownBroadcastHandler);
            this.rebootHandler = null;
        }
    }

}
