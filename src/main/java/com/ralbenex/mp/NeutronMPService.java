/*
 * Runs the player's Android service. It hosts an engine reached through NeutronMP's static methods
 * and connects it to notifications, home-screen widgets, the media session or remote-control
 * client, media buttons, audio focus, the wake alarm, ringtone setting, and headset, power,
 * storage and connectivity broadcasts. Most work runs on one HandlerThread: callers post coded
 * messages or Runnables to serviceHandler, and handleServiceMessage either handles the code or
 * runs the Runnable carried in the message. Engine reports arrive through the handle*Updated
 * methods and are posted to that thread; there they update shared fields such as mediaId,
 * playMode, position and duration, then reach notifications, widgets and session metadata, while
 * commands go the other way through sendCoreAction to NeutronMP.COREAction. onCreate starts the
 * handler thread before anything posts to it, startSession starts the engine and registers the
 * receivers, and teardown and shutdown undo them.
 */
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
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import unnamed.PendingTask;
import unnamed.StringIds;
import unnamed.UsbDeviceManager;
import android.media.AudioManager;
import unnamed.BluetoothState;
import unnamed.ServiceListener;
import android.content.IntentFilter;
import integration.MusicSession;
import integration.TrackBroadcaster;
import unnamed.ActivityResultHandler;
import unnamed.DataEntry;
import unnamed.RawIds;
import android.media.AudioDeviceInfo;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import unnamed.AssetInstaller;
import unnamed.ProximityController;
import unnamed.StorageUtil;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceCallback;
import android.text.TextUtils;
import unnamed.DrawableIds;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import unnamed.FullNotificationBuilder;
import unnamed.LargeNotificationBuilder;
import unnamed.NotificationBuilder;
import unnamed.ServiceConfig;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.net.NetworkInfo;
import java.net.NetworkInterface;
import java.util.Collections;
import android.media.MediaMetadata;
import android.media.MediaMetadataEditor;
import android.media.Rating;
import android.media.RemoteControlClient;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import unnamed.BooleanCallback;

// Media playback service.
public class NeutronMPService extends Service {

    /**
     * Pairs an intent with the action string to run for it. dispatchIntent wraps start intents in
     * these. startOrStop either hands them to handleAction at once or, while the service is not
     * bound, keeps them in queuedActions until startSession drains the queue. The intent may be
     * null, as when a sticky restart delivers no intent and the action is ACTION_IDLE.
     */
    public static class ActionIntent {
        public Intent intent;
        public String action;

        public ActionIntent(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    /**
     * A play-state snapshot that postButtonState sends as message 43; handleServiceMessage passes
     * it on to forceState. The changed and paused flags only accumulate: postButtonState ORs them
     * with the snapshot still held in playState, and onPlaybackStateChanged clears that snapshot
     * once a state change has been published.
     */
    public static class ButtonState {
        public boolean changed;
        public boolean paused;
        public long position;
        public long duration;
    }

    /**
     * One progress report from the engine. postPlaybackInfo fills status through endTime and posts
     * it as message 4. onPlaybackInfo then derives the clock fields (hours, minutes, seconds and
     * their remaining counterparts) from position and duration, both in milliseconds, and stores
     * the object in playbackInfo for the time texts and widgets. A negative position, duration or
     * bufferPosition marks a report that hasInvalidPlaybackInfo rejects.
     */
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
        public int status;
        public int trackIndex;
        public int trackCount;
        public int bufferPosition;
        public int flags;
        public long startTime;
        public long endTime;
        public int remainingHours;
        public int remainingMinutes;
        public int remainingSeconds;
		/**
		 * Whole seconds left, times 1000, set by onPlaybackInfo. For example, duration 125500 and
		 * position 60000 leave 65500 ms, which truncates to 65 s and is stored as 65000.
		 */
		public long remaining;
    }

    /**
     * Path, title, artist and album of one track. requestRingtone fills the first three and passes
     * the object to setRingtone, and pendingRingtone keeps it while write-settings permission is
     * being requested.
     */
    public static class TrackInfo {
        public String title;
        public String artist;
        public String album;
		public String path;
    }

    /**
     * Cover image bytes with the path they came from. postArtwork and applyArtwork build these,
     * setCover stores one in coverArt, and updateArtwork decodes its data into the artwork bitmap.
     */
    public static class CoverArt {
        public String mimeType;
        public byte[] data;
		public String source;
    }

    /**
     * Which service notification is current: none, the idle one posted with notify, or the active
     * one shown through startForeground. notificationState holds the value, and the methods
     * returning this type report the state they have just produced.
     */
    public enum NotificationState {
        NOTIFICATION__NONE,
        NOTIFICATION__IDLE,
        NOTIFICATION__ACTIVE;

        NotificationState() {
        }

        /**
         * Returns a fresh array in declaration order on each call, so a caller may change it
         * without affecting others.
         */
        public static NotificationState[] allStates() {
            return new NotificationState[]{NOTIFICATION__NONE, NOTIFICATION__IDLE, NOTIFICATION__ACTIVE};
        }
    }

    /**
     * Returned by onBind, so a client bound within the same process gets this service object
     * directly and calls its methods without IPC.
     */
    public class LocalBinder extends Binder {
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    /**
     * Runs on handlerThread's looper, created by startHandlerThread. Each message goes through
     * dispatchMessage to handleServiceMessage, so the handlers for all the service's message codes
     * run on that one thread, one at a time.
     */
    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.dispatchMessage(NeutronMPService.this, message);
        }
    }

    /**
     * Walks the URIs that PathCheck reports for the music directory and hands them to
     * PathCheck.deleteDocument, one per advance call. The list and iterator are taken once when
     * the object is built, so later changes on storage are not seen.
     */
    public class TreeDeleteCursor {
        public final ArrayList uris;
        public final Iterator trackIterator;
        public int index;

        public TreeDeleteCursor() {
            this.index = 0;
            this.uris = PathCheck.getExternalStorageUris(NeutronMPService.this, MediaIntents.getDirectoryName(MediaIntents.DirectoryType.MUSIC));
            this.trackIterator = uris.iterator();
        }

        /**
         * Each call handles one item. The first call always does a step, passing null when the
         * list is empty; afterwards an exhausted iterator ends the walk through
         * clearPlaylistCursor. With two URIs, calls one and two delete them and call three ends
         * the walk; with none, call one passes null and call two ends it.
         */
        public void advance() {
            if (index > 0 && !trackIterator.hasNext()) {
                NeutronMPService.this.clearPlaylistCursor();
                return;
            }
            index++;
            PathCheck.deleteDocument(NeutronMPService.this, !uris.isEmpty() ? (Uri) trackIterator.next() : null);
        }
    }

    /**
     * Result callback for resultHandler requests. True queues message 11 through sendReady, which
     * stops playback, reports a release through APPNotify and stops the service if canTerminateNow
     * allows; false queues message 10 through sendStatus(false), the stop path.
     */
    public class ReadyCallback implements BooleanCallback {
        @Override
        public void onResult(boolean ready) {
            if (!ready) {
                NeutronMPService.this.sendStatus(false);
                return;
            }
            NeutronMPService.this.sendReady();
        }
    }

    /**
     * Registered by registerStorageReceiver for mount, eject, unmount and removal broadcasts. Each
     * one calls handleStorageChange, which queues message 45 one second later; that message runs
     * lookupStorage to report the current storage volumes to the engine.
     */
    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NeutronMPService.this.handleStorageChange();
        }
    }

    /**
     * Watches NeutronMP.getDeviceMode and forwards each new mode 0, 1 or 2 to postVolumeAdjust;
     * any other mode is stored without being forwarded. lastMode starts at -1 and the
     * constructor's call is forced, so the first mode is always reported. initMediaBrowserService
     * builds the monitor only when NeutronMP.hasTelephony is set, and message 47 polls it.
     */
    public class AudioModeMonitor {
        public int lastMode;

        public AudioModeMonitor(Context context) {
            this.lastMode = -1;
            updateNetworkType(context, true);
        }

        /**
         * With force false an unchanged mode is ignored. Message 47 calls this with false, so a
         * change is seen at most once per tick.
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

        /**
         * Same effect as updateNetworkType with the test written the other way round: forced or
         * changed modes are stored, and modes 0, 1 and 2 are forwarded.
         */
        public void update(Context context, boolean forced) {
            int mode = NeutronMP.getDeviceMode(context);
            if (forced || mode != lastMode) {
                lastMode = mode;
                if (mode == 0) {
                    NeutronMPService.postVolumeAdjust(NeutronMPService.this, 0);
                    return;
                }
                if (mode == 1) {
                    NeutronMPService.postVolumeAdjust(NeutronMPService.this, 1);
                    return;
                }
                if (mode == 2) {
                    NeutronMPService.postVolumeAdjust(NeutronMPService.this, 2);
                    return;
                }
            }
        }
    }

    /**
     * Tracks NeutronMP.isScreenOnCompat in the field named charging and reports each change
     * through sendHandlerFlag, which becomes engine setting 26 with sub-key 16. The constructor
     * reports the current value once, forced, so the engine starts with a known state.
     */
    public class BatteryStateMonitor {
        public boolean charging;

        public BatteryStateMonitor(Context context) {
            charging = false;
            refresh(context, true);
        }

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

    /**
     * Registered by registerPowerReceiver for the two power broadcasts only; each change reaches
     * the service thread through postPauseState as message 30.
     */
    public class PowerBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and intents without an action. Power connect and disconnect map
            // to postPauseState(true) and postPauseState(false).
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
                NeutronMPService.this.postPauseState(true);
            } else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
                NeutronMPService.this.postPauseState(false);
            }
        }
    }

    /**
     * Registered for ACTION_SHUTDOWN by registerShutdownReceiver. With an attached core activity
     * it asks that activity to finish. Without one it calls scheduleState(4), whose delay from
     * getDelayForMode is 0, so setState(4) runs as soon as the service thread reaches the message
     * and tears the service down.
     */
    public class RebootShutdownBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            NeutronMPCore core = NeutronMPService.this.getCore();
            if (core != null) {
                core.postFinish(true);
            } else {
                NeutronMPService.this.scheduleState(4);
            }
        }
    }

    /**
     * Registered by registerSettingsObserver on Settings.System.CONTENT_URI with descendants, so
     * any system-setting change calls onChange. While isServiceIdle is false, each change
     * schedules message 46, which runs checkVolume.
     */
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
            // Removing before re-posting turns a burst of changes into a single checkVolume 250 ms
            // after the last one; for example, changes at 0, 100 and 200 ms produce one check at
            // about 450 ms.
            NeutronMPService.this.serviceHandler.removeMessages(46);
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(46, 250L);
        }
    }
    /**
     * Set by findContextMethod to the first declared Context method whose name matches the string
     * from AssetInstaller.decodeZ, ignoring case; it is left null when none matches or the lookup
     * fails.
     */
    public static Method reflectedMethod;
    /**
     * Weak reference to the attached NeutronMPCore activity, read by getCore and replaced by
     * setCoreActivity, both under coreLock. Being weak, it does not keep a finished activity in
     * memory; getCore then returns null just as when nothing is attached.
     */
    public WeakReference<NeutronMPCore> coreRef;
    public final Object coreLock;
    public final IBinder binder;
    /**
     * Read only through isIdle. While it is true, the settings observers skip their volume checks,
     * launchMainActivity does nothing, and updateWidgets returns early.
     */
    public boolean foreground2;
    /**
     * isAutoPlayEnabled reports true only while this is false and the EfxHW setting is on.
     */
    public boolean autoPlay;
    public boolean isPrepared;
    public boolean alarmEnabled;
    public int alarmHour;
    public int alarmMinute;
    /**
     * Music volume on a 0..10000 scale. onVolumeChanged converts a stream step into it, for
     * example step 7 of 15 gives 4666, and applyVolume stores its 0..10000 argument directly.
     */
    public int volumeLevel;
    /**
     * Time of the last volume write by applyVolume or readVolume. checkVolume ignores the stream
     * for 1000 ms after it, so the service does not treat its own change as one made elsewhere.
     */
    public long volumeChangeTime;
    public int currentMode;
    public int flags;
    public boolean hasMedia;
    /**
     * Engine id of the current track. updateTrackInfo compares a new report with it to detect a
     * track change, and updatePlayState accepts rating reports only for this id.
     */
    public long mediaId;
    public String artist;
    public String albumArtist;
    public String album;
    public String trackTitle;
    /**
     * Rating value of the current track, set by updatePlayState and reset to 0 when the track
     * changes; the media session and the remote-control client publish it as a five-star Rating.
     */
    public int pendingRoute;
    /**
     * Track length in milliseconds. updateTrackInfo and updatePlaybackState set it to position
     * plus remaining time; onPlaybackInfo replaces it only when a report carries a positive
     * duration.
     */
    public long duration;
    /**
     * Playback position in milliseconds, the value sent to media controllers, broadcasts and
     * progress bars.
     */
    public long position;
    /**
     * With audioFocusState, shown by getStatusText as "index/count" before the title when the
     * TrackNr setting is on and both are non-zero, for example "3/12 Title". updateTrackInfo fills
     * the pair from the engine's last two values.
     */
    public int bufferedCount;
    public int audioFocusState;
    public boolean bound;
    public boolean isIdleMode;
    /**
     * Delay in milliseconds of the state change that scheduleState has queued as message 1, or -1
     * when none is waiting; scheduleState uses it to keep the shorter of two pending delays.
     */
    public int lastCommand;
    /**
     * mediaId recorded by the last updateForeground call. With isDucked, the play state recorded
     * at the same time, it lets updateForeground tell whether the track or play state changed
     * between its calls.
     */
    public long lastSeekTime;
    public boolean isDucked;
    /**
     * Returned by isStarted and changed only by updateForeground; updateWakeLock and
     * updatePlaybackState test it.
     */
    public boolean foreground;
    public boolean shuffle;
    public boolean auxMode;
    public int loopMode;
    public unnamed.ActivityResultHandler currentPlayer;
    public boolean isStopRequested;
    public String currentPackage;
    public String lastSongKey;
    public boolean isForeground;
    /**
     * Time of the last launch by updateIfDue, which spaces launches at least 3000 ms apart.
     */
    public long lastPauseTime;
    public long lastEffectTime;
    public ConnectivityReceiver connectivityReceiver;
    public ExternalStorageBroadcastHandler externalStorageReceiver;
    public AudioModeMonitor audioModeMonitor;
    public HeadsetBroadcastsHandler headsetReceiver;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver;
    /**
     * The registered DeviceMonitor, typed as Object and cast back to AudioDeviceCallback in
     * unregisterAudioCallback.
     */
    public Object audioCallback;
    public NeutronMPMediaButtonHandler mediaButtonHandler;
    public MediaServiceBroadcastHandler mediaServiceReceiver;
    /**
     * Component registered with AudioManager as media-button receiver below API 21.
     * registerMediaButtonReceiver sets it and returns early while it is set;
     * unregisterMediaButtonReceiver clears it.
     */
    public ComponentName mediaButtonComponent;
    public RemoteControlController legacyController;
    public MediaSessionController mediaSessionController;
    public BatteryStateMonitor batteryMonitor;
    public PowerBroadcastHandler powerReceiver;
    public RebootShutdownBroadcastHandler rebootHandler;
    public MediaStoreObserver settingsObserver;
    public AudioFocusController audioFocusController;
    public int bitrate;
    public String placeholder;
    /**
     * Last progress report, or null before the first one and after resetPlaybackState;
     * updateTimeText and formatPosition fall back to zero-time texts while it is null.
     */
    public PlaybackInfo playbackInfo;
    public String artKey;
    public long artKeyTime;
    public int artKeyHash;
    /**
     * Cover bitmap that updateArtwork decodes from coverArt with a 512 by 512 target;
     * getArtworkCopy hands out copies of it.
     */
    public Bitmap artwork;
    public CoverArt artwork2;
    public long artworkTime;
    public int retryCount;
    public boolean autoResume;
    public int bufferProgress;
    public int bufferCount;
    /**
     * Audio-route bits reported to the engine: 1 wired headset, 2 microphone, 8 Bluetooth A2DP.
     * HeadsetBroadcastsHandler, setPausedFlag and DeviceMonitor change them through
     * addServiceFlags and maskServiceFlags.
     */
    public int pendingFlags;
    /**
     * Read by the headset unplug handler as a time on the NeutronMP.now() clock: an unplug more
     * than 1500 ms after it, with the busy bit clear, counts as not recent.
     */
    public long playbackPosition;
    public boolean displayWidgetsEnabled;
    public boolean widgetsEnabled;
    public long lastEventTime;
    public boolean charging;
    /**
     * Notification id used both for the idle notification and for the foreground one, so each
     * replaces the other. startNewSession moves it on by NotificationIds.offset.
     */
    public int notificationId;
    public MusicSession scrobbler;
    public boolean autoplay;
    /**
     * Notification currently shown. setState, refreshIdleState and updateNotificationState write
     * it, and stopNotification resets it to none.
     */
    public NotificationState notificationState;
    /**
     * Bit 1 once the idle channel has been ensured, bit 2 once the active channel has;
     * postIdleNotification and postActiveNotification each call ensureChannel only while their bit
     * is clear.
     */
    public int notificationCounter;
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;
    public int idleTimeoutSec;
    /**
     * With notifyMode, a pair of random values that initRandomKeys draws so that they differ.
     */
    public int delayCounter;
    public int notifyMode;
    public Vector pendingRequests;
    /**
     * Setting key that ServiceSettings.applySetting compares with; a matching key copies its
     * setting value into lastSongKey. The constructor builds it from single code points.
     */
    public String encodedTag;
    public HandlerThread handlerThread;
    public long lastTickMs;
    /**
     * Random source seeded with the construction time; initRandomKeys draws from it.
     */
    public AppUtil.XorShiftRandom randomGenerator;
    public boolean coreAttached;
    public final Set activeKeys;
    public final ServiceSettings settings;
    /**
     * Widget and notification colours as ARGB ints; loadWidgetColors overwrites all five from
     * WidgetBGColor, WidgetButtonFGColor, WidgetMetadataColor, WidgetLabelBGColor and
     * NotifcBGColor.
     */
    public int accentColor;
    public int defaultColor;
    public int metadataColor;
    public int dimColor;
    public int backgroundColor;
    public int audioSession;
    public int columnCount;
    public String playerSource;
    public final List listeners;
    public int focusState;
    /**
     * Last configuration orientation seen by onConfigurationChanged; a different one triggers
     * message 51.
     */
    public int activeMode;
    /**
     * Set by the SETTINGS_RESTORED command. While it is true, setState(3) and setState(4) tear
     * down and restart the application instead of only stopping the service.
     */
    public boolean connected;
    public PendingTask pendingTask;
    public PlaylistCursor playlistCursor;
    public UsbDeviceManager listener;
    public MediaPlayer mediaPlayer;
    public ButtonState playState;
    public TrackInfo currentTrackInfo;
    public ServiceHandler serviceHandler;

    /**
     * Sets field defaults only. String resources are read later in resetPlaybackState, called from
     * onCreate once the service has a context, which replaces the "-" placeholder and the null
     * track texts.
     */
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
        this.trackTitle = null;
        this.pendingRoute = 0;
        this.duration = 0L;
        this.position = 0L;
        this.bufferedCount = 0;
        this.audioFocusState = 0;
        this.bound = false;
        this.isIdleMode = false;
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
        this.mediaSessionController = null;
        this.batteryMonitor = null;
        this.powerReceiver = null;
        this.rebootHandler = null;
        this.settingsObserver = null;
        this.audioFocusController = null;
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
        this.playbackPosition = 0L;
        this.displayWidgetsEnabled = false;
        this.widgetsEnabled = false;
        this.lastEventTime = 0L;
        this.charging = false;
        this.notificationId = 3486;
        this.scrobbler = null;
        this.autoplay = false;
        this.notificationState = NotificationState.NOTIFICATION__NONE;
        this.notificationCounter = 0;
        this.wifiLock = null;
        this.wakeLock = null;
        this.idleTimeoutSec = 300;
        this.delayCounter = 0;
        this.notifyMode = 0;
        this.pendingRequests = null;
        this.encodedTag = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1) + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
        lastTickMs = NeutronMP.now();
        this.randomGenerator = new AppUtil.XorShiftRandom(lastTickMs);
        this.coreAttached = false;
        this.activeKeys = new HashSet();
        this.settings = new ServiceSettings();
        this.accentColor = 0x7F000000;
        this.defaultColor = -1;
        this.metadataColor = -2433293;
        this.dimColor = 0x6F000000;
        this.backgroundColor = 0xFF000000;
        this.audioSession = 0;
        this.columnCount = 0;
        this.listeners = new ArrayList();
        this.focusState = 0;
        this.activeMode = 0;
        this.connected = false;
    }

    /**
     * Static helpers like this one read, write or call one member of the given service and nothing
     * more; nested and anonymous classes reach the service through them.
     */
    public static MediaPlayer setMediaPlayer(NeutronMPService service, MediaPlayer mediaPlayer) {
        service.mediaPlayer = mediaPlayer;
        return mediaPlayer;
    }

    /**
     * Asks NeutronMP.startNeutronService to start this service with ACTION_PLAYER_STOP;
     * dispatchIntent then turns it into command 0, queued until the service is bound.
     */
    public static void stopPlayerBroadcast(Context context) {
        NeutronMP.startNeutronService(context, "com.ralbenex.mp.ACTION_PLAYER_STOP", true);
    }

    public static ComponentName getMediaButtonComponent(NeutronMPService service) {
        return service.mediaButtonComponent;
    }

    public static ServiceSettings getServiceCallbacks(NeutronMPService service) {
        return service.settings;
    }

    /**
     * Passes its arguments unchanged to the instance method of the given service, as the other
     * forward* helpers do.
     */
    public static void forwardCoreActionSimple(NeutronMPService service, int i) {
        service.sendCoreActionSimple(i);
    }

    public static void forwardStartLyricsLoader(NeutronMPService service) {
        service.startLyricsLoader();
    }

    public static void forwardCoreActionPair(NeutronMPService service, int i, int i2) {
        service.sendCoreActionPair(i, i2);
    }

    public static void forwardPlaySearch(NeutronMPService service, Intent intent, String query, Bundle bundle) {
        service.playSearch(intent, query, bundle);
    }

    public static void forwardToggleAuxMode(NeutronMPService service) {
        service.toggleAuxMode();
    }

    public static void forwardToggleRepeat(NeutronMPService service) {
        service.toggleRepeat();
    }

    public static void forwardSetProgress(NeutronMPService service, int position, int total) {
        service.setProgress(position, total);
    }

    public static void forwardVolumeMessage(NeutronMPService service, boolean fromUser, boolean withUi) {
        service.sendVolume(fromUser, withUi);
    }

    public static int getCurrentMode(NeutronMPService service) {
        return service.currentMode;
    }

    public static void forwardVolumeLevel(NeutronMPService service, int vol) {
        service.setVolumeLevel(vol);
    }

    public static void forwardShuffle(NeutronMPService service, boolean enabled) {
        service.setShuffle(enabled);
    }

    public static void forwardLoop(NeutronMPService service, boolean enabled) {
        service.setLoop(enabled);
    }

    /**
     * Pushes one widget provider's views. Code 15 is a full redraw through updateAppWidget; any
     * other code is a partial update, done through partiallyUpdateWidgets on API 11 and later and
     * skipped below it. A null manager or null views do nothing.
     */
    public static void updateWidgetViews(AppWidgetManager appWidgetManager, ComponentName componentName, RemoteViews remoteViews, int code) {
        if (appWidgetManager == null || remoteViews == null) {
            return;
        }
        if (code == 15) {
            appWidgetManager.updateAppWidget(componentName, remoteViews);
        } else if (NeutronMP.isSdkAtLeast11()) {
            partiallyUpdateWidgets(appWidgetManager, componentName, remoteViews, code);
        }
    }

    public static void forwardReleasePendingTask(NeutronMPService service) {
        service.releasePendingTask();
    }

    /**
     * Applies views as a partial update to every instance of the provider named by name, merging
     * them into each widget's current layout; no instances means no call.
     */
    public static void partiallyUpdateWidgets(AppWidgetManager manager, ComponentName name, RemoteViews views, int widgetId) {
        int[] ids = manager.getAppWidgetIds(name);
        if (ids != null) {
            manager.partiallyUpdateAppWidget(ids, views);
        }
    }

    public static void forwardEnabled(NeutronMPService service, boolean enabled) {
        service.setEnabled(enabled);
    }

    public static void forwardReportUsbDevice(NeutronMPService service, Object device, boolean external) {
        service.reportUsbDevice(device, external);
    }

    public static boolean isServiceIdle(NeutronMPService service) {
        return service.isIdle();
    }

    public static boolean isAutoPlayOn(NeutronMPService service) {
        return service.isAutoPlayEnabled();
    }

    public static int getAudioSession(NeutronMPService service) {
        return service.getAudioSessionId();
    }

    public static void forwardAudioEffectSession(NeutronMPService service, boolean open, int audioSessionId) {
        service.setAudioEffectSession(open, audioSessionId);
    }

    public static void forwardRecordingState(NeutronMPService service, boolean z, boolean z2) {
        service.updateRecordingState(z, z2);
    }

    public static void forwardInitScrobbling(NeutronMPService service) {
        service.updateScrobbler();
    }

    public static void forwardReleaseEngine(NeutronMPService service) {
        service.releaseEngine();
    }

    public static void forwardOpenEqualizer(NeutronMPService service) {
        service.openEqualizer();
    }

    public static void forwardPostDelayed(NeutronMPService service, int message) {
        service.postDelayedMessage(message);
    }

    public static void forwardHandleCommand(NeutronMPService service, String cmd, String arg) {
        service.handleCommand(cmd, arg);
    }

    /**
     * Builds a device identifier. The base is the DeviceId setting, or Build.DEVICE plus
     * Build.CPU_ABI when that is empty, followed by the upper-cased secure-settings value named by
     * AssetInstaller.secureSettingKey, cached in preferences after the first read. The string is
     * hashed with the algorithm named by AssetInstaller.digestAlgorithm and returned as upper-case
     * hex; if hashing fails, the unhashed string is returned. getIdentifier caches the result per
     * instance.
     */
    public static String computeDeviceId(Context context) {
        String setting = NeutronMP.getSetting("DeviceId");
        if (setting.length() == 0) {
            setting = Build.DEVICE + Build.CPU_ABI;
        }
        try {
            String androidId = AppUtil.Prefs.getAndroidId(context);
            if (androidId == null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), unnamed.AssetInstaller.secureSettingKey());
                if (androidId != null) {
                    androidId = androidId.toUpperCase(Locale.US);
                    AppUtil.Prefs.setAndroidId(context, androidId);
                }
            }
            if (androidId != null) {
                setting = setting + androidId;
            }
        } catch (Throwable unused) {
        }
        // Reaching this point with no secure value, or after a failure while reading it, leaves
        // the base string as it was, and it is still hashed.
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(unnamed.AssetInstaller.digestAlgorithm());
            messageDigest.update(setting.getBytes(), 0, setting.length());
            byte[] digest = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns the signed byte into 0..255, for example -1 into 255 ("ff").
                // Values up to 15 get a leading '0' so every byte gives two hex digits, for
                // example 10 becomes "0a" and, after upper-casing, "0A".
                int i = b & 0xFF;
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

    public static void sendPlayerUpdate(NeutronMPService service, int mode, long playId, String artist, String albumArtist, String album, String title, long currentPosition, long remaining, int bufferedValue, int focusValue) {
        service.updateTrackInfo(mode, playId, artist, albumArtist, album, title, currentPosition, remaining, bufferedValue, focusValue);
    }

    public static void updateIdleTimer(NeutronMPService service, long playId, int newValue) {
        service.updatePlayState(playId, newValue);
    }

    public static void refreshWidget(NeutronMPService service) {
        service.updateNotification();
    }

    public static void forwardCoreAction(NeutronMPService service, int i, int i2, int i3, long j) {
        service.sendCoreAction(i, i2, i3, j);
    }

    public static void forwardStartOrStop(NeutronMPService service, boolean fromClosedWindow, boolean needStart, ActionIntent actionIntent) {
        service.startOrStop(fromClosedWindow, needStart, actionIntent);
    }

    /**
     * Stores a delay in lastCommand. A value of -1 marks no pending state change.
     */
    public static int setPendingDelay(NeutronMPService service, int delay) {
        service.lastCommand = delay;
        return delay;
    }

    public static void forwardState(NeutronMPService service, int state) {
        service.setState(state);
    }

    public static AudioFocusController getAudioFocusController(NeutronMPService service) {
        return service.audioFocusController;
    }

    public static void postVolumeAdjust(NeutronMPService service, final int value) {
        service.scheduleVolumeChange(value);
    }

    public static void postRepeatMode(NeutronMPService service, final int value) {
        service.applyRepeatMode(value);
    }

    public static void forwardApplySetting(NeutronMPService service, int setting) {
        service.applySetting(setting);
    }

    public static void dispatchMessage(NeutronMPService service, Message message) {
        service.handleServiceMessage(message);
    }

    public static void forwardVibrate(NeutronMPService service, int ms) {
        service.vibrate(ms);
    }

    public static int getServiceFlags(NeutronMPService service) {
        return service.pendingFlags;
    }

    /**
     * Keeps only the bits also set in mask. For example, flags 0110 masked with 0100 leave 0100.
     */
    public static int maskServiceFlags(NeutronMPService service, int mask) {
        service.pendingFlags = mask & service.pendingFlags;
        return service.pendingFlags;
    }

    /**
     * Adds the bits of flags to the pending flags and returns the result.
     */
    public static int addServiceFlags(NeutronMPService service, int flags) {
        // Example: pending 1 (wired headset) with flags 8 gives 9.
        service.pendingFlags = flags | service.pendingFlags;
        return service.pendingFlags;
    }

    /**
     * Reports bit 8 of serviceStateFlags, which setBusyFlag sets for the _NF stop actions while
     * isIdle reports true.
     */
    public static boolean isCoreReady(NeutronMPService service) {
        return service.hasServiceStateFlag8();
    }

    public static long getPlaybackPosition(NeutronMPService service) {
        return service.playbackPosition;
    }

    public static boolean isTrackPlaying(NeutronMPService service) {
        return service.isPlaying();
    }

    public static void postPlayState(NeutronMPService service, int value) {
        service.setPausedFlag(value);
    }

    public static MediaPlayer getMediaPlayer(NeutronMPService service) {
        return service.mediaPlayer;
    }

    /**
     * Does nothing while an instance is running. From API 31, an RTC_WAKEUP alarm fires
     * ACTION_IDLE about one second later. Below that, the service is
     * started directly, and play picks play or idle. play has no effect from API 31.
     */
    public static void scheduleIdleAlarm(Context context, boolean play) {
        if (NeutronMP.getService() != null) {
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
            // Wall-clock time one second ahead, on the same clock as RTC_WAKEUP, which counts in
            // System.currentTimeMillis terms.
            Calendar calendarInstance = Calendar.getInstance();
            calendarInstance.setTimeInMillis(System.currentTimeMillis());
            calendarInstance.add(Calendar.SECOND, 1);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendarInstance.getTimeInMillis(), createServiceIntent);
        } else {
            // Below API 31 the service is started at once with the chosen action instead of
            // through an alarm.
            NeutronMP.startNeutronService(context, play ? "com.ralbenex.mp.ACTION_PLAYER_PLAY" : "com.ralbenex.mp.ACTION_IDLE", true);
        }
    }

    /**
     * Calls NotificationHelper.ensureChannel for the idle channel at most once per instance: bit 1
     * of notificationCounter records the call and makes later calls return at once.
     */
    public final void postIdleNotification() {
        if (hasIdleFlag()) {
            return;
        }
        NotificationHelper.ensureChannel(this, "com.ralbenex.mp.ntf_idle", bound);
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
        // Reached only after 1025 draws in a row equal to delayCounter; the value is then computed
        // from delayCounter instead of drawn.
        this.notifyMode = this.delayCounter * 2 + 1;
    }

    /**
     * Publishes a track or play-state change to the listeners the service keeps: the media session
     * on API 21 and later or the remote-control client on API 14 to 20, the scrobbler, the music
     * broadcasts while the AVRCP setting is on, and the widgets through maybeSyncState.
     * publishState calls it after each accepted change.
     */
    public final void onPlaybackStateChanged(boolean mediaChanged, boolean modeChanged, long oldPosition, long oldDuration) {
        // Counts as a finished track only when a new track is reported and at least 90% of the old
        // one was played. For example, 270000 of 300000 gives 0.9 and qualifies, 269999 does not.
        // A position or duration of 0 never qualifies.
        boolean completed = mediaChanged && oldPosition != 0 && oldDuration != 0 && ((float) ((double) oldPosition / oldDuration)) >= 0.9f;
        if (NeutronMP.isSdkAtLeast21()) {
            MediaSessionController sessionController = this.mediaSessionController;
            if (sessionController != null) {
                sessionController.dispatchPlayState(mediaChanged, modeChanged);
            }
        } else if (NeutronMP.isSdkAtLeast14()) {
            RemoteControlController remoteControlController = this.legacyController;
            if (remoteControlController != null) {
                remoteControlController.dispatchPlayState(mediaChanged, modeChanged);
            }
        }
        MusicSession callbacks = this.scrobbler;
        if (callbacks != null) {
            // For a new track the scrobbler first hears about the old one's completion, when it
            // qualifies, then the new play state; otherwise it gets playStateChanged while playing
            // and playbackStopped when not.
            if (mediaChanged) {
                if (completed) {
                    callbacks.trackCompleted(this);
                }
                this.scrobbler.playStateChanged(this, isPlaying());
            } else if (isPlaying()) {
                this.scrobbler.playStateChanged(this, isPlaying());
            } else {
                this.scrobbler.playbackStopped(this);
            }
        }
        if (this.settings.isAvrcpEnabled()) {
            if (completed) {
                broadcastPlaybackComplete();
            }
            broadcastPlayerState(mediaChanged ? "com.android.music.metachanged" : "com.android.music.playstatechanged", true);
        }
        maybeSyncState(mediaChanged, modeChanged);
        this.playState = null;
    }

    public final void updateIfDue() {
        if (NeutronMP.now() - this.lastPauseTime >= 3000) {
            this.lastPauseTime = NeutronMP.now();
            launchMainActivity();
        }
    }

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
        notificationCounter = 2 | notificationCounter;
    }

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
            this.resultHandler = resultHandler;
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    public void dispatchCommand(final String cmd, final String arg) {
        if (isHwDeviceChanged(cmd)) {
            handleCommand(cmd, arg);
        } else {
            this.serviceHandler.obtainMessage(2, new Runnable() {
                @Override
                public void run() {
                    NeutronMPService.forwardHandleCommand(NeutronMPService.this, cmd, arg);
                }
            }).sendToTarget();
        }
    }

    public final void reportUsbDevice(Object device, boolean external) {
        UsbDeviceManager usbDeviceManager = this.usbDeviceManager;
        if (usbDeviceManager != null) {
            usbDeviceManager.reportDevice(device, external);
        }
    }

    public void requestStatusUpdate() {
        postDelayedMessage(14);
    }

    public final void stopAndRelease() {
        teardown();
        stopSelf();
    }

    public final Notification buildFactoryNotification() {
        if (NeutronMP.isSdkAtLeast16()) {
            return BigTextNotificationFactory.buildBigTextNotification(this);
        }
        if (NeutronMP.isSdkAtLeast11()) {
            return BasicNotificationFactory.buildBasicNotification(this);
        }
        return LegacyNotificationFactory.buildLegacyNotification(this);
    }

    public final void resetPlaybackState() {
        this.bitrate = 1000000;
        this.placeholder = getString(StringIds.time_zero_pl);
        this.playbackInfo = null;
        this.mediaId = 0L;
        this.artist = getString(StringIds.none);
        this.albumArtist = getString(StringIds.none);
        this.album = getString(StringIds.none);
        this.trackTitle = getString(StringIds.none);
        this.pendingRoute = 0;
        this.playState = null;
        resetSession();
        if (this.serviceHandler != null) {
            sendToggleCommands(true, true);
        }
    }

    public final void scheduleVolumeChange(final int i) {
        this.serviceHandler.obtainMessage(8, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.postRepeatMode(NeutronMPService.this, i);
            }
        }).sendToTarget();
    }

    public void applyWakeTimer(boolean enabled, int hour, int minute) {
        this.alarmEnabled = enabled;
        this.alarmHour = hour;
        this.alarmMinute = minute;
        maybeStopCore();
        postLateInit();
        updateAlarm();
    }

    public final void scheduleTick() {
        this.serviceHandler.sendEmptyMessageDelayed(47, 1000L);
    }

    public final NotificationState updateNotificationState() {
        if (!hasActiveOutput()) {
            return NotificationState.NOTIFICATION__NONE;
        }
        if (this.notificationState == NotificationState.NOTIFICATION__IDLE) {
            stopNotification();
        }
        cancelIdleNotification();
        postActiveNotification();
        startForegroundNotification(buildNotification());
        return NotificationState.NOTIFICATION__ACTIVE;
    }

    public final boolean isStorageUnavailable() {
        return invokeReflective(unnamed.AssetInstaller.reflectiveName()) == 0;
    }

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

    public void scheduleState(final int state) {
        int delayForMode = getDelayForMode(state, false);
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
                NeutronMPService.setPendingDelay(NeutronMPService.this, -1);
                NeutronMPService.forwardState(NeutronMPService.this, state);
            }
        }), delayForMode);
    }

    public final void unregisterRebootReceiver() {
        RebootShutdownBroadcastHandler rebootShutdownBroadcastHandler = this.rebootHandler;
        if (rebootShutdownBroadcastHandler != null) {
            unregisterReceiver(rebootShutdownBroadcastHandler);
            this.rebootHandler = null;
        }
    }
    public MediaScanQueue mediaScanQueue;
    public boolean coreStartAllowed = true;
    public int featureFlags = 0;
    public boolean suppressNotification = false;
    public boolean optionToggle = false;
    public boolean settingToggle = false;
    public ExternalStorageBroadcastHandler externalStorageHandler = null;
    public DeviceMonitor deviceMonitor = null;
    public PowerBroadcastHandler powerBroadcastHandler = null;
    public StatusUpdater statusUpdater = null;
    public String displayText = new String("-");
    public int lastState = 0;
    public ArtworkData pendingArtwork = null;
    public long lastClickTime = 0L;
    public int clickState = 0;
    public boolean keyReleased = true;
    public int lastKeyCode = 0;
    public int repeatedKeyCode = 0;
    public int serviceStateFlags = 0;
    public Diagnostics.Session diagnosticsSession = null;
    public boolean startRequested = false;
    public int postedNotifications = 0;
    public int pollInterval = 300;
    public int pendingRequestCount = 0;
    public int completedRequests = 0;
    public Vector pendingItems = null;
    public String settingKey = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    public long sessionStartTime = NeutronMP.now();
    public Diagnostics.Timer diagnosticsTimer = new Diagnostics.Timer(sessionStartTime);
    public boolean coreReady = false;
    public int startMode = 0;
    public int pendingMode = 0;

    public static class ArtworkData {
        public String path;
        public byte[] data;
        public String key;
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
        public final ArrayList uris = PathCheck.getExternalStorageUris(NeutronMPService.this, MediaIntents.getDirectoryName(MediaIntents.DirectoryType.MUSIC));
        public final Iterator iterator = uris.iterator();

        public void scanNext() {
            if (count > 0 && !iterator.hasNext()) {
                NeutronMPService.this.clearMediaScanQueue();
                return;
            }
            count++;
            PathCheck.requestTreeAccess(NeutronMPService.this, !uris.isEmpty() ? (Uri) iterator.next() : null);
        }
    }

    public class ConnectionCallback implements BooleanCallback {
        @Override
        public void onResult(boolean connected) {
            if (!connected) {
                NeutronMPService.this.sendStatus(false);
                return;
            }
            NeutronMPService.this.sendReady();
        }
    }

    public static class TrackText {
        public String title;
        public String artist;
        public String album;
    }

    public final NotificationState showIdleNotification() {
        if (suppressNotification && !keepsIdleNotification()) {
            return NotificationState.NOTIFICATION__NONE;
        }
        if (!isNotificationPosted("com.ralbenex.mp.ntf_idle") || notificationState == NotificationState.NOTIFICATION__ACTIVE) {
            postIdleNotification();
        }
        cancelActiveNotification();
        postIdleNotification();
        postNotification(buildFactoryNotification());
        return NotificationState.NOTIFICATION__IDLE;
    }

    public boolean isBluetoothA2dpOn() {
        AudioManager systemService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (systemService == null) {
            return false;
        }
        if (NeutronMP.isSdkAtLeast23()) {
            return (getAudioDeviceFlags(systemService) & 8) != 0;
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
            applyArtwork(pendingArtwork);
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
        return NeutronMP.createMutableServiceIntent(getApplicationContext(), action);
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
        serviceHandler.sendEmptyMessage(38);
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
        if (NeutronMP.isSdkAtLeast21()) {
            return (NeutronMPMediaBrowserService.getInstance() != null);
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

    public final void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager systemService = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (systemService != null) {
                PowerManager.WakeLock lock = systemService.newWakeLock(1, "com.ralbenex.mp:NeutronPlayback");
                wakeLock = lock;
                if (lock != null) {
                    lock.setReferenceCounted(false);
                    wakeLock.acquire();
                    return;
                }
            }
        }
    }

    public boolean isAppRestricted() {
        return NeutronMP.hasRestrictedState(this);
    }

    public void postArtwork(String path, byte[] data) {
        CoverArt artworkData = new CoverArt();
        artworkData.source = path;
        artworkData.data = data;
        sendDelayedObjectMessage(5, artworkData, 100);
    }

    // Handles a media key press (ACTION_DOWN) or release; returns false when the key is left to others.
    public boolean handleMediaKey(int action, int keyCode, boolean isRepeat) {
        if (!canHandleMediaButtons()) {
            return false;
        }
        if (isRepeat && !getSettings().isMediaButtonLongPress()) {
            return true;
        }
        // The headset hook is handed back only when it is not the key already
        // being held, so a hook press this method has taken keeps all of its down events.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && keyCode != lastKeyCode && NeutronMP.hasRestrictedState(this)) {
            return false;
        }
        if (action == KeyEvent.ACTION_DOWN) {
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
                    // The hook and PLAY_PAUSE go to the click counting below; MEDIA_PLAY maps
                    // to action 1 and MEDIA_PAUSE to action 0.
                    if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK) {
                        if (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY) {
                            if (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE) {
                                forwardKey: switch (keyCode) {
                                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                        break playPauseKey;
                                    case KeyEvent.KEYCODE_MEDIA_STOP:
                                        sendButtonCommand(0, 0);
                                        break keyDone;
                                    // NEXT, PREVIOUS and REWIND schedule their
                                    // action 500 ms later on a plain press. On a repeat they clear
                                    // any queued message 12 and start seeking instead: NEXT with
                                    // command 19, PREVIOUS and REWIND with command 20.
                                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                                        if (!isRepeat) {
                                            scheduleButtonAction(2, 500);
                                            break keyDone;
                                        }
                                        serviceHandler.removeMessages(12);
                                        sendButtonCommand(19, 1);
                                        break keyDone;
                                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                        if (!isRepeat) {
                                            scheduleButtonAction(3, 500);
                                            break keyDone;
                                        }
                                        serviceHandler.removeMessages(12);
                                        sendButtonCommand(20, 1);
                                        break keyDone;
                                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                                        if (!isRepeat) {
                                            scheduleButtonAction(18, 500);
                                            break keyDone;
                                        }
                                        serviceHandler.removeMessages(12);
                                        sendButtonCommand(20, 1);
                                        break keyDone;
                                    // FAST_FORWARD, SKIP_FORWARD and STEP_FORWARD
                                    // start command 19 at once, with no delay. SKIP_BACKWARD and
                                    // STEP_BACKWARD start command 20.
                                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                        break;
                                    default:
                                        switch (keyCode) {
                                            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                                            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                                                break forwardKey;
                                            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                                            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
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
                // keyReleased is false when the hook or PLAY_PAUSE goes down again before its release arrives.
                // In that case the press is treated as held and starts command 19, like
                // fast-forward.
                if (keyReleased) {
                    long now = NeutronMP.now();
                    long elapsed = now - lastClickTime;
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
                    lastClickTime = now;
                } else {
                    serviceHandler.removeMessages(12);
                    clickState = 19;
                    sendButtonCommand(19, 1);
                }
                keyReleased = false;
            }
            lastKeyCode = keyCode;
        } else {
            releaseDone: {
                // On release, the forward keys stop command 19 and the backward keys stop command
                // 20, matching the commands started on press.
                if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    forwardRelease: {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                break forwardRelease;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                break;
                            default:
                                switch (keyCode) {
                                    case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                                    case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                                        break forwardRelease;
                                    case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                                    case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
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
                    // The release of a long press ends the seek that the press started.
                    if (clickState == 19) {
                        clickState = 0;
                        sendButtonCommand(19, 0);
                    }
                }
            }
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
        serviceHandler.removeMessages(39);
        this.serviceHandler.obtainMessage(39, visible ? 1 : 0, 0).sendToTarget();
    }

    public final void startNewSession() {
        suppressNotification = false;
        sessionStartTime = NeutronMP.now();
        notificationId += unnamed.NotificationIds.offset;
        resetPlaybackState();
        reloadSettings();
        updateNotificationState();
    }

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
        if (!NeutronMP.isSdkAtLeast21()) {
            if (mediaButtonComponent != null) {
                return;
            }
            AudioManager systemService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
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
            WifiManager systemService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (systemService != null) {
                WifiManager.WifiLock lock = systemService.createWifiLock(NeutronMP.isSdkAtLeast12() ? 3 : 1, "NeutronStreaming");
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
                NeutronMPService.updateIdleTimer(NeutronMPService.this, time, value);
            }
        }).sendToTarget();
    }

    public void registerMediaSession() {
        if (NeutronMP.isSdkAtLeast21()) {
            MediaSessionController mediaSessionHelper = this.mediaSessionController;
            if (mediaSessionHelper != null) {
                mediaSessionHelper.activate();
                mediaSessionHelper.requestRefresh();
                NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
                if (service != null) {
                    service.applySessionToken(this);
                    return;
                }
            } else {
                if (!(this.mediaSessionController = new MediaSessionController()).ensureSession()) {
                    this.mediaSessionController = null;
                }
                NeutronMPMediaBrowserService service = NeutronMPMediaBrowserService.getInstance();
                if (service != null) {
                    service.applySessionToken(this);
                }
            }
        }
    }

    public void scheduleAlarm(long triggerAtMillis) {
        Context applicationContext = getApplicationContext();
        AlarmManager systemService = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        int sdkInt = Build.VERSION.SDK_INT;
        boolean canScheduleExactAlarms;
        if (sdkInt >= 31 && triggerAtMillis != 0L) {
            canScheduleExactAlarms = systemService.canScheduleExactAlarms();
            if (!canScheduleExactAlarms) {
                try {
                    Intent intent = new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        if (canScheduleExactAlarms && sdkInt >= 23) {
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
        if (audioSessionId == 0) {
            return;
        }
        Intent intent = new Intent(open ? "android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION"
                : "android.media.action.CLOSE_AUDIO_EFFECT_CONTROL_SESSION");
        intent.putExtra("android.media.extra.AUDIO_SESSION", audioSessionId);
        intent.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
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
                NeutronMPService.sendPlayerUpdate(NeutronMPService.this, type, id, title, artist, album, path, duration, position, index, count);
            }
        }).sendToTarget();
    }

    public void startDeviceMonitor() {
        if (NeutronMP.isSdkAtLeast23()) {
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
            serviceHandler.sendEmptyMessage(33);
        }
        if (second) {
            serviceHandler.sendEmptyMessage(35);
        }
    }

    public final void toggleSetting() {
        sendSetting(38, !settingToggle ? 1 : 0);
    }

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
        return NeutronMP.isScreenOn(this);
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
            activeWidgets.add(channel);
            return;
        }
        activeWidgets.remove(channel);
    }

    public void dispatchToCore(Message message) {
        NeutronMPCore core = getCore();
        if (core != null) {
            NeutronMPCore.MessageHandler coreHandler = core.handler;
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
        leaveForeground();
        NotificationUtil.cancel(this, "com.ralbenex.mp.ntf_active");
    }

    public boolean canHandleMediaButtons() {
        if (NeutronMP.isSdkAtLeast21()) {
            MediaSessionController mediaSessionHelper = this.mediaSessionController;
            if (mediaSessionHelper != null) {
                return mediaSessionHelper.isActive();
            }
        }
        return mediaButtonHandler != null;
    }

    public void notifyCore(int event) {
        if (coreReady && NeutronMP.getCore() != null) {
            NeutronMPCore core = getCore();
            if (core != null) {
                core.scheduleAction(event);
            }
        }
    }

    public final void sendDeviceState() {
        sendSettingValue(26, 11, BluetoothState.isEnabled(this) ? 1 : 0);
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
        return mediaSessionController != null;
    }

    public void postUpdate(Object value, boolean flag) {
        serviceHandler.obtainMessage(44, new Runnable() {
            @Override
            public void run() {
                NeutronMPService.forwardReportUsbDevice(NeutronMPService.this, value, flag);
            }
        }).sendToTarget();
    }

    public final void sendHapticFeedbackSetting() {
        sendMediaInfo("DeviceHFeedback", NeutronMP.isHapticFeedbackEnabled(this) ? "1" : "0", false);
    }

    public void unregisterMediaButtonReceiver() {
        if (!NeutronMP.isSdkAtLeast21() && mediaButtonComponent != null) {
            AudioManager systemService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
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

    public void unregisterMediaSession(boolean release) {
        if (NeutronMP.isSdkAtLeast21()) {
            MediaSessionController mediaSessionHelper = this.mediaSessionController;
            if (mediaSessionHelper != null) {
                mediaSessionHelper.deactivate(release);
                if (release) {
                    this.mediaSessionController = null;
                }
            }
        }
    }
    public UsbDeviceManager usbDeviceManager;
    public MediaPlayer silencePlayer;
    public String identifier;
    public TrackInfo trackInfo;
    public PlayUriCursor pcursor;
    public boolean inBackground = true;
    public boolean forceActive = false;
    public int lastStreamVolume = 0;
    public int stateFlags = 0;
    public boolean idle = false;
    public String currentPath = null;
    public boolean initialized = false;
    public boolean stopped = false;
    public ActivityResultHandler resultHandler = null;
    public ScreenStateMonitor screenMonitor = null;
    public ClientLink clientLink = null;
    public int playbackSpeed = 1000000;
    public String timeText = new String("-");
    public long updateTime = 0L;
    public int updateCount = 0;
    public boolean firstUpdate = true;
    public long startTime = 0L;
    public boolean controlWidgetsEnabled = false;
    public long lastWidgetUpdate = 0L;
    public boolean pendingStop = false;
    public int retries = 0;
    public Vector pendingRestarts = null;
    public boolean running = false;
    public int connections = 0;
    public final List storagePaths = new ArrayList<>();
    public int startCount = 0;
    public int bindCount = 0;
    public boolean keepProcess = false;

    public class ScreenStateMonitor {
        public boolean screenOn = false;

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

    public class PlayUriCursor {
        public int index = 0;
        public final ArrayList uris = PathCheck.getExternalStorageUris(NeutronMPService.this, MediaIntents.getDirectoryName(MediaIntents.DirectoryType.MUSIC));
        public final Iterator trackIterator = uris.iterator();

        public void advance() {
            if (index > 0 && !trackIterator.hasNext()) {
                NeutronMPService.this.clearPlaylistCursor();
                return;
            }
            index++;
            PathCheck.requestTreeAccess(NeutronMPService.this, !uris.isEmpty() ? (Uri) trackIterator.next() : null);
        }
    }

    public final void sendVolume(boolean fromUser, boolean withUi) {
        postEvent(12, volumeLevel, withUi ? 2 : 0);
    }

    public float getVolume() {
        if (isRemoteVolume()) {
            return mediaSessionController.getVolume();
        }
        return getSystemVolume();
    }

    public final boolean isPlaybackActive() {
        return isPlaying();
    }

    public final void openStore(int market) {
        if (market != 1 && market != 2) {
            if (canRequestPurchase()) {
                resultHandler.request(new ReadyCallback(), 6);
                return;
            }
            openUrl("http://shop.example/buy");
            return;
        }
        if (isPackageInstalled("com.android.vending")) {
            openUrl("market://details?id=com.ralbenex.mp");
            return;
        }
        if (isPackageInstalled("com.huawei.appmarket")) {
            openUrl("market://details?id=com.ralbenex.mp.huawei");
            return;
        }
        if (isPackageInstalled("com.sec.android.app.samsungapps")) {
            openUrl("market://details?id=com.ralbenex.mp.samsung");
            return;
        }
        openUrl("http://shop.example/buy");
    }

    public void postScrobblerUpdate() {
        serviceHandler.sendEmptyMessage(21);
    }

    public final void startUsbOutput() {
        if (NeutronMP.isUsbAudioAvailable() && (NeutronMP.isUsbOutputEnabled() || settings.isSfxDirectUsb())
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

    public float getPlaybackSpeed() {
        return playbackSpeed / 1E06F;
    }

    public float getSystemVolume() {
        AudioManager systemService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (systemService == null) {
            return 0.0F;
        }
        int streamMaxVolume = systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int streamVolume = systemService.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (streamMaxVolume != 0) {
            return (float) streamVolume / streamMaxVolume;
        }
        return 0.0F;
    }

    public final boolean isReadyToTerminate(int reason) {
        return NeutronMP.APPIsReadyToTerminate(buildTerminateRequest(reason, true));
    }

    public final void shutdown() {
        if (!running) {
            return;
        }
        NeutronMP.setServiceReference(null);
        running = false;
        unregisterReceivers();
        removeNotification();
        stopPlayback();
        setMediaSession(null);
        releaseResources();
        stopWorkerThread();
        if (keepProcess) {
            stopSelf();
            return;
        }
        System.exit(0);
    }

    public void postRefresh(int type) {
        if (type != 5 && type != 4) {
            serviceHandler.obtainMessage(9, type, 0).sendToTarget();
            return;
        }
        refresh();
    }

    public final void showNotification(Notification notification) {
        MediaIntents.startForegroundCompat(this, notificationId, notification);
    }

    public final void updateTrackOptions() {
        TrackBroadcaster.publish(this, settings.isMediaButton());
    }

    public final void notifyStop(boolean forced) {
        NeutronMP.APPNotify(true, false, false, forced, null, null, null, null);
    }

    public String getIdentifier() {
        if (identifier == null) {
            identifier = computeDeviceId(getApplicationContext());
        }
        return identifier;
    }

    public final boolean canTerminate() {
        if (NeutronMP.isSdkAtLeast21() && NeutronMPMediaBrowserService.getInstance() != null) {
            return false;
        }
        if (isBound()) {
            return false;
        }
        return !isSuspended() && inBackground;
    }

    public final void lookupStorage() {
        String paths = NeutronMP.joinWithSemicolon(NeutronMP.listStorageVolumes(this, getPrimaryStorage()));
        sendMediaInfo("ExtStorage", paths == null ? "" : paths, true);
    }

    public void postClientEvent(int event) {
        serviceHandler.obtainMessage(42, new Runnable() {
            @Override
            public void run() {
                if (NeutronMPService.getClientLink(NeutronMPService.this) != null) {
                    ClientLink.sendEvent(NeutronMPService.getClientLink(NeutronMPService.this), event);
                }
            }
        }).sendToTarget();
    }

    /**
     * Must run before any post method, because they all send through serviceHandler. getLooper() waits
     * until the thread has started.
     */
    public final void startHandlerThread() {
        (handlerThread = new HandlerThread("Neutron::Core", 0)).start();
        serviceHandler = new ServiceHandler(handlerThread.getLooper());
    }

    public final void updateTimeText() {
        if (playbackInfo != null) {
            if (hasDuration()) {
                int displayMode = settings.getPbTimer();
                PlaybackInfo info = playbackInfo;
                int hours = info.hours;
                // Hours are only shown when either time reaches one hour
                if (hours == 0 && info.remainingHours == 0) {
                    if (displayMode == 1) {
                        timeText = String.format(Locale.US, "%02d:%02d / %02d:%02d", Integer.valueOf(info.remainingMinutes),
                                Integer.valueOf(playbackInfo.remainingSeconds), Integer.valueOf(playbackInfo.minutes), Integer.valueOf(playbackInfo.seconds));
                        return;
                    }
                    if (displayMode == 2) {
                        timeText = String.format(Locale.US, "%02d:%02d / ", Integer.valueOf(info.minutes), Integer.valueOf(playbackInfo.seconds));
                        timeText = timeText + formatElapsedTime();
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
                    timeText = timeText + formatElapsedTime();
                    return;
                }
                timeText = String.format(Locale.US, "%02d:%02d:%02d / %02d:%02d:%02d", Integer.valueOf(hours),
                        Integer.valueOf(playbackInfo.minutes), Integer.valueOf(playbackInfo.seconds), Integer.valueOf(playbackInfo.remainingHours), Integer.valueOf(playbackInfo.remainingMinutes),
                        Integer.valueOf(playbackInfo.remainingSeconds));
                return;
            }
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

    public final boolean canTerminateNow(int reason) {
        if (!canTerminate()) {
            return false;
        }
        if (!isReadyToTerminate(reason)) {
            return false;
        }
        return true;
    }

    public final void checkVolume() {
        if (!isRemoteVolume() && NeutronMP.now() - volumeChangeTime > 1000L) {
            AudioManager systemService = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (systemService != null) {
                int streamVolume = systemService.getStreamVolume(AudioManager.STREAM_MUSIC);
                int delta = lastStreamVolume - streamVolume;
                lastStreamVolume = streamVolume;
                if (delta != 0) {
                    int streamMaxVolume = systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    onVolumeChanged(lastStreamVolume, streamMaxVolume);
                    sendVolume(true, true);
                }
            }
        }
    }

    public void postCommand(int command) {
        serviceHandler.obtainMessage(29, new Runnable() {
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
        // From API 23 the audio device callback reports A2DP outputs instead.
        if (!NeutronMP.isSdkAtLeast23() && a2dpReceiver == null) {
            a2dpReceiver = new A2DPHeadsetBroadcastsHandler();
            IntentFilter a2dpFilter = new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
            a2dpFilter.addAction("android.bluetooth.a2dp.action.SINK_STATE_CHANGED");
            a2dpFilter.addAction("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED");
            MediaIntents.registerExportedReceiver(this, a2dpReceiver, a2dpFilter);
        }
    }

    public final void updateWakeLock() {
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
            case 7:
                applyScreenState(message.arg1 == 1 ? true : enabled);
                return;
            case 9:
                refresh();
                return;
            case 10:
                stopPlayback();
                notifyStop(message.arg1 == 1 ? true : enabled);
                serviceHandler.removeMessages(25);
                serviceHandler.removeMessages(48);
                stopIfIdle();
                return;
            case 11:
                stopPlayback();
                notifyRelease();
                serviceHandler.removeMessages(48);
                stopIfIdle();
                return;
            case 13:
                handlePlayFileIntent((Intent) message.obj);
                return;
            case 14:
                updateStatus();
                return;
            case 16:
                handleMediaKey(0, message.arg1, message.arg2 == 1 ? true : enabled);
                return;
            case 17:
                applyVolume(message.arg1);
                return;
            case 19:
                {
                    A2DPHeadsetBroadcastsHandler handler = a2dpReceiver;
                    if (handler != null) {
                        handler.handleA2dpIntent((Intent) message.obj);
                        return;
                    }
                    break;
                }
            case 20:
                handleCommand((String) message.obj, null);
                return;
            case 21:
                updateScrobbler();
                return;
            case 22:
                {
                    DataEntry obj = (DataEntry) message.obj;
                    if (obj != null) {
                        NeutronMP.setSetting(obj.name, obj.value, obj.enabled);
                        return;
                    }
                    break;
                }
            case 24:
                {
                    if (pendingRestarts == null) {
                        pendingRestarts = new Vector<>();
                    }
                    pendingRestarts.add(Integer.valueOf(message.arg1));
                    serviceHandler.removeMessages(25);
                    serviceHandler.sendEmptyMessageDelayed(25, 30000L);
                    return;
                }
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
                openUrl((String) message.obj);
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
                updateMetadata();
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
                        forceState(obj.changed, obj.paused, obj.duration, obj.position);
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
                        monitor.updateNetworkType(this, false);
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
                        handler.handleHeadsetIntent((Intent) message.obj);
                        return;
                    }
                    break;
                }
            case 50:
                playSearch((Intent) message.obj, null, null);
                return;
            case 51:
                if (NeutronMP.isSdkAtLeast21()) {
                    MediaSessionController mediaSessionController = this.mediaSessionController;
                    if (mediaSessionController != null) {
                        mediaSessionController.activate();
                        return;
                    }
                    break;
                }
                if (NeutronMP.isSdkAtLeast14()) {
                    RemoteControlController controller = legacyController;
                    if (controller != null) {
                        controller.registerClient();
                        return;
                    }
                }
                break;
            case 53:
                updateAdvanced();
                return;
            case 64:
                stepVolume(message.arg1 == 1);
                return;
            case 54:
                openStore(message.arg1);
                return;
            case 55:
                finishStartup();
                return;
            default:
                {
                    Object obj = message.obj;
                    if (obj != null && obj instanceof Runnable) {
                        ((Runnable) obj).run();
                        return;
                    }
                    return;
                }
        }
    }

    public void updateScrobbler() {
        if (!NeutronMP.isSettingTrue("ScrobbleLastFM")) {
            stopScrobbler();
            return;
        }
        if (scrobbler == null) {
            scrobbler = new MusicSession();
        }
    }

    public ActivityResultHandler getResultHandler() {
        return resultHandler;
    }

    public boolean isStateFlagSet() {
        return (stateFlags & 8) == 8;
    }

    public void postStateRestore() {
        serviceHandler.obtainMessage(57, new Runnable() {
            @Override
            public void run() {
                if (!NeutronMPService.isStateLocked(NeutronMPService.this)) {
                    NeutronMPService service = NeutronMPService.this;
                    service.setState(NeutronMPService.getLockedState(service));
                }
            }
        }).sendToTarget();
    }

    public final void postUpdate(boolean force) {
        serviceHandler.obtainMessage(18, new Runnable() {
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

    public final void updateControlWidgets() {
        if (!isSuspended() && widgetsEnabled) {
            boolean hasMiniCtrl = isWidgetRegistered(2);
            boolean hasMini = isWidgetRegistered(3);
            boolean hasMaxi = isWidgetRegistered(5);
            if (hasMiniCtrl || hasMini || hasMaxi) {
                NeutronMP.isSdkAtLeast11();
                Context applicationContext = getApplicationContext();
                AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
                if (instance != null) {
                    if (hasMiniCtrl) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMiniCtrl.class),
                                NeutronMPWidgetMiniCtrl.buildViews(applicationContext, 15, !idle), 15);
                    }
                    if (hasMini) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMini.class),
                                NeutronMPWidgetMini.buildViews(applicationContext, 15, !idle), 15);
                    }
                    if (hasMaxi) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMaxi.class),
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

    public String getPrimaryStorage() {
        if (storagePaths.size() == 0) {
            return null;
        }
        return (String) storagePaths.get(0);
    }

    public boolean isRemoteVolume() {
        return NeutronMP.isSdkAtLeast21() && isSessionActive() && mediaSessionController.hasVolumeProvider();
    }

    public final void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
        if (inBackground) {
            if (notificationState != NotificationState.NOTIFICATION__NONE) {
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
        if (NeutronMP.isSdkAtLeast21()) {
            startMediaSession();
            if (NeutronMP.isSdkAtLeast26() && silencePlayer == null) {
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
        updateMetadata();
    }

    public final void updateDisplayWidgets(int updateMask) {
        if (!isSuspended() && widgetsPresent) {
            boolean hasMiniDisplay = isWidgetRegistered(1);
            boolean hasMaxiDisplay = isWidgetRegistered(4);
            boolean hasMini = isWidgetRegistered(3);
            boolean hasMaxi = isWidgetRegistered(5);
            if (hasMiniDisplay || hasMaxiDisplay || hasMini || hasMaxi) {
                if (!NeutronMP.isSdkAtLeast11()) {
                    updateMask = 15;
                }
                updateTimeText();
                Context applicationContext = getApplicationContext();
                AppWidgetManager instance = AppWidgetManager.getInstance(applicationContext);
                if (instance != null) {
                    if (hasMiniDisplay) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMiniDisplay.class),
                                NeutronMPWidgetMiniDisplay.buildViews(applicationContext, updateMask), updateMask);
                    }
                    if (hasMaxiDisplay) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMaxiDisplay.class),
                                NeutronMPWidgetMaxiDisplay.buildViews(applicationContext, updateMask), updateMask);
                    }
                    if (hasMini) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMini.class),
                                NeutronMPWidgetMini.buildViews(applicationContext, updateMask, !idle), updateMask);
                    }
                    if (hasMaxi) {
                        updateWidgetViews(instance, new ComponentName(applicationContext, NeutronMPWidgetMaxi.class),
                                NeutronMPWidgetMaxi.buildViews(applicationContext, updateMask, !idle), updateMask);
                    }
                }
                lastWidgetUpdate = NeutronMP.now();
                return;
            }
        }
    }

    /**
     * Each call appends to storagePaths, and nothing here clears it. With a non-null path, the
     * result is path + "|" + the joined list; with a null path, the joined list alone.
     */
    public final String collectStoragePaths(String path) {
        if (path != null) {
            storagePaths.add(path);
        }
        List list = NeutronMP.listStorageVolumes(this, path);
        storagePaths.addAll(list);
        String joined = NeutronMP.joinWithSemicolon(list);
        if (joined != null) {
            String prefix = path != null ? path + "|" : "";
            path = prefix + joined;
        }
        return path == null ? "" : path;
    }

    public MediaSessionController getMediaSession() {
        return mediaSessionController;
    }

	public ProximityController proximityController;

	public class PlaylistCursor implements ServiceCallback {
		public void onFolderAdded() {
			advance();
		}

		public int scanCount = 0;
		public final ArrayList treeUris = PathCheck.getExternalStorageUris(NeutronMPService.this,
				MediaIntents.getDirectoryName(MediaIntents.DirectoryType.MUSIC));
		public final Iterator treeIterator = treeUris.iterator();

		public void advance() {

			if(scanCount > 0 && !treeIterator.hasNext()) {
				clearPlaylistCursor();
				return;
			}
			scanCount++;
			PathCheck.requestTreeAccess(NeutronMPService.this, !treeUris.isEmpty() ? (Uri)treeIterator.next() : null);
		}
	}

	public class ServiceResultCallback implements BooleanCallback {

		@Override
		public void onResult(boolean success) {

			if(!success) {
				sendStatus(false);
				return;
			}
			sendReady();
		}
	}

	public boolean hasPendingPositionUpdate() {

		synchronized(serviceHandler) {

			if(serviceHandler.hasMessages(31)) {
				return true;
			}
			return false;
		}
	}

	public final void handleDeviceChanged(boolean flag) {

		if(NeutronMP.isSdkAtLeast21() && mediaSessionController != null) {
			mediaSessionController.configureVolume();
		}

		if(flag) {
			stopMediaBrowserService();
			postLateInit();
		}
		else {
			updateEffect(true);
		}
	}

	public void requestUpdateNow() {
		postAction(true);
	}

	public void registerMediaButtons() {

		if(mediaButtonHandler != null) {
			return;
		}

		if(!settings.isMediaButton()) {
			return;
		}
		mediaButtonHandler = new NeutronMPMediaButtonHandler();

		IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
		intentFilter.setPriority(0x7FFFFFFE);
		MediaIntents.registerExportedReceiver(this, mediaButtonHandler, intentFilter);

		mediaServiceReceiver = new MediaServiceBroadcastHandler();

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.android.music.settingchanged");
		intentFilter2.setPriority(0x7FFFFFFE);
		MediaIntents.registerExportedReceiver(this, mediaServiceReceiver, intentFilter2);

		if(NeutronMP.isSdkAtLeast8()) {

			registerMediaButtonReceiver();
		}

		if(NeutronMP.isSdkAtLeast14()) {
			startSecondaryHelper();
		}
	}

	public final void updateWidgets() {

		if(isIdle() || !widgetsEnabled) return;

		boolean flag = isWidgetRegistered(2);
		boolean flag1 = isWidgetRegistered(5);

		if(!flag && !flag1) return;

		NeutronMP.isSdkAtLeast11();
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		if(appWidgetManager != null) {

			if(flag) {
				updateWidgetViews(appWidgetManager, new ComponentName(context, NeutronMPWidgetMiniCtrl.class), NeutronMPWidgetMiniCtrl.createViews(context, 15, false), 15);
			}

			if(flag1) {
				updateWidgetViews(appWidgetManager, new ComponentName(context, NeutronMPWidgetMaxi.class), NeutronMPWidgetMaxi.buildViewsSafe(context, 15, false), 15);
			}
		}
	}

	public final void sendCoreAction(int i, int j, int k, long l) {
		NeutronMP.COREAction(i, j, k, l);
	}

	public int getPlayNotificationIcon() {
		return DrawableIds.notification_play;
	}

	public boolean isStarted() {
		return foreground;
	}

	public final void notifyMediaBrowserUpdate() {
		NeutronMPMediaBrowserService neutronMPMediaBrowserService;

		if (NeutronMP.isSdkAtLeast21() &&
				(neutronMPMediaBrowserService = NeutronMPMediaBrowserService.getInstance()) != null &&
				!neutronMPMediaBrowserService.isActive()) {
			neutronMPMediaBrowserService.shutdown();
		}
	}

	public void scheduleDelayedSeek(int i) {

		if(serviceHandler == null) {
			return;
		}
		// postTimedCommand removes the pending seek first, so only the latest one is sent.
		postTimedCommand(31, 0, i);
	}

	public final void registerConnectivityReceiver() {

		if(connectivityReceiver != null) {
			return;
		}
		connectivityReceiver = new ConnectivityReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

		MediaIntents.registerExportedReceiver(this, connectivityReceiver, intentFilter);
	}

	public final void loadWidgetColors() {
		accentColor = NeutronMP.getSettingInt("WidgetBGColor");
		defaultColor = NeutronMP.getSettingInt("WidgetButtonFGColor");
		metadataColor = NeutronMP.getSettingInt("WidgetMetadataColor");
		dimColor = NeutronMP.getSettingInt("WidgetLabelBGColor");
		backgroundColor = NeutronMP.getSettingInt("NotifcBGColor");
		sendToggleCommands(true, true);
		postLateInit();
	}

	public final void sendCoreActionSimple(int i) {
		sendCoreActionWithValue(i, 0, 0L);
	}

	public final int getAudioRouteFlags() {

		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null) return 0;

		int flags = NeutronMP.isSdkAtLeast23() ? this.getAudioDeviceFlags(audioManager) :
				((audioManager.isWiredHeadsetOn() ? 1 : 0) | (audioManager.isBluetoothA2dpOn() ? 8 : 0));
		return flags;
	}

	public boolean isBound() {
		return bound;
	}

	public final void updateRecordingState(boolean record, boolean flag1) {

		if(record) {

			if(!hasActiveOutput()) {
				stopNotification();
			}
		}
		else {
			updateNotification();

			if(flag1) {
				scheduleState(2);
			}
		}
		postCommand(8, isPlayerReady() ? 1 : 0);
	}

	public void scheduleSleepTimeout() {

		if(serviceHandler == null) {
			return;
		}
		serviceHandler.removeMessages(55);
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(55), 0xEA60 * 15);
	}

	public final void registerPowerReceiver() {

		if(powerReceiver != null) {
			return;
		}
		charging = isPluggedIn(false);
		postPauseState(charging);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
		intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
		powerReceiver = new PowerBroadcastHandler();

		MediaIntents.registerPrivateReceiver(this, powerReceiver, intentFilter);
	}

	public final void vibrateMs(Vibrator vibrator, int ms) {
		vibrator.vibrate((long)ms);
	}

	public final void sendCoreActionPair(int i, int j) {
		sendCoreActionWithValue(i, j, 0L);
	}

	public final int getAudioDeviceFlags(AudioManager manager) {

		AudioDeviceInfo[] deviceList = 
				(manager == null ? (AudioManager)getSystemService(Context.AUDIO_SERVICE) : manager).getDevices(AudioManager.GET_DEVICES_OUTPUTS);

		if(deviceList == null) {
			return 0;
		}
		int flags = 0;
		boolean hasBuiltIn = false;

		for(AudioDeviceInfo deviceInfo : deviceList) {

			if(!deviceInfo.isSink()) {
				continue;
			}
			int type = deviceInfo.getType();

			switch(type) {

				case 1:
				case 2:
					hasBuiltIn = true;
					break;

				case 3:
					flags |= 3;
					break;

				case 4:
				case 11:
				case 12:
				case 13:
				case 22:
					flags |= 1;
					break;

				case 6:
				case 9:
					flags |= 16;
					break;

				case 8:
				case 26:
				case 27:
					flags |= 8;
					break;

				default:
					break;
			}

		}

		// the wired bits are only reported when a built-in output exists
		if(!hasBuiltIn) {
			flags &= 0xFFFFFFFC;
		}

		return flags;
	}

	public final boolean isIdle() {
		return foreground2;
	}

	public final void handleCommand(String cmd, String arg) {

		if(cmd == null) {
			return;
		}

		if(cmd.equals("APP_TERMINATE_CHECK")) {
			startCoreIfNeeded();
		}
		else if(cmd.equals("WIDGET_UI_UPDATED")) {
			loadWidgetColors();
		}
		else if(cmd.equals("HW_OPEN_USB_DEVICE")) {
			long deviceId = 0;

			if(arg != null) {
				try {
					deviceId = Long.parseLong(arg);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}

			if(usbDeviceManager == null) {
				return;
			}

			if(deviceId == -1) {
				if(NeutronMP.isSdkAtLeast24()) {
					return;
				}
				deviceId = 0;
			}
			usbDeviceManager.handleDeviceRemoved(deviceId);
		}
		else if(cmd.equals("HW_CLOSE_USB_FD")) {
			int fd = -1;

			if(arg != null) {
				try {
					fd = Integer.parseInt(arg);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}

			if(usbDeviceManager == null) {
				return;
			}
			usbDeviceManager.closeConnectionByFd(fd);
		}
		else if(cmd.equals("UI_WAKE_LOCK")) {
			NeutronMPCore core = getCore();

			if(core == null) {
				return;
			}
			core.postKeepScreenOn(NeutronMP.parseBoolean(arg));
		}
		else if(!cmd.equals("IO_EXT_DELETE_FILE") && !cmd.equals("IO_EXT_DELETE_DIR")) {

			if(cmd.equals("HW_DEVICE_CHANGED")) {
				handleDeviceChanged(NeutronMP.parseBoolean(arg));
			}
			else if(!cmd.equals("DB_UPDATED")) {

				if(cmd.equals("REC_FAILED")) {
					NeutronMPCore core = getCore();

					if(core == null) {
						return;
					}
					core.scheduleActionDelayed(4, true);
				}
				else if(cmd.equals("DB_FOLDER_ADD")) {
					NeutronMPCore core = getCore();

					if(core == null) {
						return;
					}
					core.postOpenDocumentTree(null);
				}
				else if(!cmd.equals("DB_FOLDER_DEL")) {

					if(cmd.equals("DB_SOURCE_AUTOSCAN")) {
						startAutoScan();
					}
					else if(cmd.equals("SETTINGS_RESTORED")) {
						connected = true;
						NeutronMPCore core = getCore();

						if(core == null) {
							teardown();
							NeutronMP.restartApplication(this);
							return;
						}
						core.postFinish(true);
					}
				}
				else if(!NeutronMP.isSdkAtLeast21()) {
					return;
				}
				else {
					FileUtil.revokeAccess(this, new FileUtil.PathKey(arg, false));
				}
			}
			else if(!NeutronMP.isSdkAtLeast21()) {
				return;
			}
			else {
				NeutronMPMediaBrowserService service =
						NeutronMPMediaBrowserService.getInstance();

				if(service == null) {
					return;
				}
				service.notifyRootChanged();
			}
		}
		else if(!NeutronMP.isSdkAtLeast21()) {
			return;
		}
		else {
			FileUtil.getInstance().handlePath(this, arg, false);
		}
	}

	public final void scheduleSeek(final int pos) {

		if(isSupported()) {
			serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(34, new Runnable() {
				@Override
				public void run() {
					NeutronMPService.postRepeatMode(NeutronMPService.this, pos);
				}
			}), 100L);
		}
		else {
			sendToggleCommands(true, false);
		}
	}

	public final void startLyricsLoader() {

		if(proximityController != null || !settings.isProximityCtrl() || !ProximityController.isAvailable(this)) {
			return;
		}
		proximityController = new ProximityController();
		proximityController.start(this);
	}

	public final void vibrateOneShot(Vibrator vibrator, int ms) {
		vibrator.vibrate(VibrationEffect.createOneShot((long)ms, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	public final void sendCoreActionWithValue(int i, int j, long l) {
		retryCount = i;
		sendCoreAction(i, 0x41, j, l);
	}

	public final int getAudioSessionId() {
		return NeutronMP.getSettingInt("AudioSession");
	}

	public boolean isAutoResume() {
		return coreAttached;
	}

	public final void openUrl(String url) {
		if(url == null) return;

		if(url.startsWith("x-web-search://")) {
			url ="http://www.google.com/search?q=" + url.substring(15);
		}

		try {
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			// FLAG_ACTIVITY_NEW_TASK is required when a Service starts an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch(Throwable throwable) {
			throwable.printStackTrace();

			// no market app installed: fall back to the web page
			if(url.equals("market://details?id=com.ralbenex.mp")) {
				sendStatusMessage("http://musicplayer.example");
			}
		}
	}

	public void dispatchIntentAction(final String action) {
		serviceHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatchIntent(new Intent(action));
			}
		});
	}

	public final void registerShutdownReceiver() {

		if(rebootHandler != null) {
			return;
		}
		rebootHandler = new RebootShutdownBroadcastHandler();
		IntentFilter intentFilter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
		MediaIntents.registerPrivateReceiver(this, rebootHandler, intentFilter);
	}

	public final boolean isAutoPlayEnabled() {
		return !autoPlay && settings.isEfxHardware();
	}

	public final ServiceSettings getPlayer2() {
		return settings;
	}

	public final boolean canWriteSettings() {
		return NeutronMP.isSdkAtLeast23() ? hasWriteSettingsPermission() : invokeReflective("android.permission.WRITE_SETTINGS") == 0;
	}

	public final void sendRepeatMode(int repeatMode) {

		if (!bound) {
			return;
		}

		switch(repeatMode) {

			case 0:
				repeatMode = 0;
				break;

			case 1:
				repeatMode = 2;
				break;

			case 2:
				repeatMode = 1;
				break;

			default:
				repeatMode = 0;
				break;
		}

		sendCoreAction(23, 2, repeatMode, 0L);
	}

	public void scheduleDbScan() {

		if(!NeutronMP.isSdkAtLeast21()) {
			return;
		}
		// 0x7530 is 30000 ms. Nothing is removed first, so repeated calls queue repeated scans.
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(65, (Runnable) this::startAutoScan), 0x7530L);
	}

	public final void registerSettingsObserver() {

		if(settingsObserver != null) {
			return;
		}
		settingsObserver = new MediaStoreObserver(new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, settingsObserver);
	}

	public final boolean hasActiveOutput() {
		return isOutputActive();
	}

	public PlaylistCursor getFileQueue() {
		return playlistCursor;
	}

	public final boolean hasWriteSettingsPermission() {
		return Settings.System.canWrite(this);
	}

	public final void playContentUri(Uri uri) {
		int fd = -1;

		try {
			ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");

			if(parcelFileDescriptor != null) {
				fd = parcelFileDescriptor.detachFd();
				parcelFileDescriptor.close();
			}
		} catch(Throwable throwable) {
			throwable.printStackTrace();
			return;
		}

		if(fd != -1) {
			NeutronMP.COREOnPlayFile(PathCheck.toAfsPath(uri), fd);
		}
	}

	public void scheduleUpdate(final boolean flag, final boolean flag1) {
		serviceHandler.removeMessages(52);
		serviceHandler.obtainMessage(52, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.applyUpdate(NeutronMPService.this, flag, flag1);
			}
		}).sendToTarget();
	}

	public void startAutoScan() {
		playlistCursor = new PlaylistCursor();
		playlistCursor.advance();
	}

	public final boolean isActive2() {
		return !isIdle();
	}

	public final int getDelayForMode(int mode, boolean flag) {

		switch(mode) {

			case 1:
				return 0x493E0;

			case 3:
				return flag ? 60000 : 250;

			case 2:
				return flag ? 60000 : 250;

			default:
				return 0;
		}
	}

	public final void findContextMethod() {

		try {
			reflectedMethod = null;
			String decodedString = AssetInstaller.decodeZ();

			for(Method method : Context.class.getDeclaredMethods()) {

				if(method.getName().equalsIgnoreCase(decodedString)) {
					reflectedMethod = method;
					break;
				}
			}
		} catch(Throwable throwable) {
			return;
		}
	}

	public final boolean playFromUri(Uri uri) {

		if(PathCheck.usesScopedStorage(this)) {
			return false;
		}
		String path = resolveUri(uri);

		if(path == null) {
			return false;
		}
		NeutronMP.COREOnPlayFile(path, -1);
		return true;
	}

	public void setPlayPosition(int i) {
		retryCount = i;
		postCommand(i, 0);
	}

	public final void initMediaBrowserService() {

		if(!NeutronMP.hasTelephony) {
			return;
		}

		audioModeMonitor = new AudioModeMonitor(this);
	}

	public final void stopNotification() {
		stopForeground(true);
		notificationState = NotificationState.NOTIFICATION__NONE;
	}

	public final String formatElapsedTime() {

		if(playbackInfo == null) {
			return null;
		}

		if(hasInvalidPlaybackInfo()) {
			return null;
		}
		String result = null;
		int seconds = (int)((duration / 1000) % 60);
		int minutes = (int)((duration / 60000) % 60);
		int hours = (int)((duration / 3600000) % 24);

		if(hours != 0) {
			result = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		}
		else {
			result = String.format(Locale.US, "%02d:%02d", minutes, seconds);
		}
		return result;
	}

	public final void resetPlaybackModes() {
		settings.loadSettings();

		setStatusText("Shuffle");

		setStatusText("Loop");

		sendTrackInfo();
	}

	public final void handlePlayFileIntent(Intent intent) {
		String action = intent.getAction();
		Uri uri = intent.getData();

		if(action == null || uri == null) return;

		StringBuilder sb = new StringBuilder();
		sb.append("onPlayFile: [");
		sb.append(action);
		sb.append("] scheme[");
		sb.append(uri.getScheme());
		sb.append("] path[");
		sb.append(uri.getPath());
		sb.append("]");

		do {

			if("content".equalsIgnoreCase(uri.getScheme())) {

				if(playFromUri(uri)) {
					return;
				}

				if(NeutronMP.isSdkAtLeast12()) {
					playContentUri(uri);
					return;
				}
				else {
					return;
				}
			}

			String path = StorageUtil.getPathFromIntent(intent);

			if(path == null) {
				break;
			}
			NeutronMP.COREOnPlayFile(path, -1);
		} while(false);
	}

	public void sendSeekPosition(final int pos, int flag) {
		retryCount = pos;
		postRunnable(pos, 0x41, 0, 0L, flag);
	}

	public final void launchMainActivity() {

		if(isIdle()) {
			return;
		}

		Intent intent = new Intent(getApplicationContext(), NeutronMPCore.class);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		intent.setFlags(0x10020000);
		startActivity(intent);
	}

	public final void resetPlaybackPosition() {
		lastCommand = -1;
		focusState = 0;
		serviceHandler.removeMessages(1);
	}

	public int getProgressPixels(float width) {

		return (int)(width * (
				(duration != 0 ? (float)position / duration : 0)
				));
	}

	public String getStatusText() {

		if(getPlayer2().isTrackNr() && bufferedCount != 0 && audioFocusState != 0) {
			return Integer.toString(bufferedCount) + "/" + Integer.toString(audioFocusState) + " " + trackTitle;
		}
		return trackTitle;
	}
    public static final String ACTION_CLOSE = "com.ralbenex.mp.ACTION_CLOSE";
    public static final String ACTION_FOREGROUND = "com.ralbenex.mp.ACTION_FOREGROUND";
    public static final String ACTION_PLAYER_NEXT = "com.ralbenex.mp.ACTION_PLAYER_NEXT";
    public static final String ACTION_PLAYER_PNEXT = "com.ralbenex.mp.ACTION_PLAYER_PNEXT";
    public static final String ACTION_PLAYER_PREV = "com.ralbenex.mp.ACTION_PLAYER_PREV";
    public static final String ACTION_PLAYER_PPREV = "com.ralbenex.mp.ACTION_PLAYER_PPREV";
    public static final String ACTION_PLAYER_STOP = "com.ralbenex.mp.ACTION_PLAYER_STOP";
    public static final String ACTION_PLAYER_STOP_NF = "com.ralbenex.mp.ACTION_PLAYER_STOP_NF";
    public static final String ACTION_PLAYER_PLAY = "com.ralbenex.mp.ACTION_PLAYER_PLAY";
    public static final String ACTION_STOP_FULL = "com.ralbenex.mp.ACTION_STOP_FULL";
    public static final String ACTION_STOP_FULL_NF = "com.ralbenex.mp.ACTION_STOP_FULL_NF";
    public static final String ACTION_RECORDER_RECORD = "com.ralbenex.mp.ACTION_RECORDER_RECORD";
    public static final String ACTION_IDLE = "com.ralbenex.mp.ACTION_IDLE";
    public static final String ACTION_UI = "com.ralbenex.mp.ACTION_UI";
    public static final String ACTION_PLAYER_MODE_LOOP = "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP";
    public static final String ACTION_PLAYER_MODE_SHUFFLE = "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE";
    public static final String ACTION_SEARCH = "com.ralbenex.mp.ACTION_SEARCH";
    public int targetVolume = 0;
    public ActivityResultHandler aacPlayer = null;

    public ExternalStorageBroadcastHandler storageReceiver = null;

    public final void playSearch(Intent intent, String query, Bundle bundle) {
        String query2 = "raw:";
        String focus;
        String album;
        String artist;
        String genre;
        String playlist;
        String title;

        if (intent != null) {
            query = intent.getStringExtra(android.app.SearchManager.QUERY);
            focus = intent.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_FOCUS);
            album = intent.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_ALBUM);
            artist = intent.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_ARTIST);
            genre = intent.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_GENRE);
            playlist = intent.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_PLAYLIST);
            title = intent.getStringExtra(android.provider.MediaStore.EXTRA_MEDIA_TITLE);
        } else if (bundle != null) {
            focus = bundle.getString(android.provider.MediaStore.EXTRA_MEDIA_FOCUS);

            album = bundle.getString(android.provider.MediaStore.EXTRA_MEDIA_ALBUM);
            artist = bundle.getString(android.provider.MediaStore.EXTRA_MEDIA_ARTIST);
            genre = bundle.getString(android.provider.MediaStore.EXTRA_MEDIA_GENRE);
            playlist = bundle.getString(android.provider.MediaStore.EXTRA_MEDIA_PLAYLIST);
            title = bundle.getString(android.provider.MediaStore.EXTRA_MEDIA_TITLE);
        } else {
            return;
        }

        String search;

        if ((focus == null) || TextUtils.isEmpty(query)) {
            search = query2 + "last";
        } else if (TextUtils.equals(focus, "vnd.android.cursor.item/*")) {
            if (TextUtils.isEmpty(query))
                search = query2 + "last";
            else
                search = query2 + query + "|artist:" + query;
        } else {
            search = query2 + query;

            if (TextUtils.equals(focus, android.provider.MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)) {
                search = search + "|artist:" + ((artist == null) ? query : artist);

                if (genre != null)
                    search = search + "|genre:" + genre;
            } else if (TextUtils.equals(focus, android.provider.MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE)) {
                search = search + "|album:" + ((album == null) ? query : album);

                if (artist != null)
                    search = search + "|artist:" + artist;
            } else if (TextUtils.equals(focus, android.provider.MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE)) {
                search = search + "|genre:" + ((genre == null) ? query : genre);
            } else if (TextUtils.equals(focus, android.provider.MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)) {
                search = search + "|title:" + ((title == null) ? query : title);

                if (album != null)
                    search = search + "|album:" + album;

                if (artist != null)
                    search = search + "|artist:" + artist;

                if (genre != null)
                    search = search + "|genre:" + genre;
            } else if (TextUtils.equals(focus, android.provider.MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE)) {
                search += "|playlist:";

                search += (playlist == null) ? query : playlist;

                if (album != null)
                    search = search + "|album:" + album;

                if (artist != null)
                    search = search + "|artist:" + artist;

                if (genre != null)
                    search = search + "|genre:" + genre;

                if (title != null)
                    search = search + "|title:" + title;
            }
        }

        NeutronMP.COREOnPlayFile("search-play://" + search, -1);
    }

    public void seekToPosition(int position, int retryCount) {
        this.retryCount = position;

        postEvent(position, 65, retryCount, 0L);
    }

    public final void registerStorageReceiver() {
        if (externalStorageHandler != null) {
            return;
        }

        externalStorageHandler = new ExternalStorageBroadcastHandler();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addDataScheme("file");
        MediaIntents.registerPrivateReceiver(this, externalStorageHandler, intentFilter);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = started;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation != activeMode) {
            activeMode = newConfig.orientation;

            if (NeutronMP.isSdkAtLeast21()) {
                postDelayedMessage(51);
            }
        }
    }

    @Override
    public void onCreate() {
        resetPlaybackState();

        startHandlerThread();
        running = true;
        initialized = true;

        coreAttached = true;

        NeutronMP.setServiceReference(this);

        refreshIdleState();

        // A media browser that connected while no player ran waits for this service: the engine
        // session starts and the browser gets the session token.
        if (NeutronMPMediaBrowserService.getInstance() != null) {
            startSession(false, false, null);
            setMediaBrowserConnected(true, false);
        }
    }

    @Override
    public void onDestroy() {
        try {
            shutdown();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        dispatchIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A foreground start enters the foreground at once, with the idle notification when
        // nothing plays.
        if (isPlaying()) {
            updateForegroundState();
        } else {
            showNotification(buildFactoryNotification());
            foregroundStarted = true;
        }
        dispatchIntent(intent);
        return Service.START_STICKY;
    }

    public final void shutdownService() {
        releaseSession2();

        schedulePlayerCheck(true);
    }

    public String formatPosition() {
        if (playbackInfo != null) {
            if (playbackInfo.hours != 0)
                return String.format(Locale.US, showsDuration() ? "%02d:%02d:%02d /" : "%02d:%02d:%02d", playbackInfo.hours, playbackInfo.minutes, playbackInfo.seconds);

            return String.format(Locale.US, showsDuration() ? "%02d:%02d /" : "%02d:%02d", playbackInfo.minutes, playbackInfo.seconds);
        }

        return getString(StringIds.time_zero);
    }

    public Bitmap getArtworkCopy() {
        Bitmap current = artwork;
        Bitmap bitmap;

        if (current != null && !current.isRecycled()) {
            try {
                Bitmap.Config config = artwork.getConfig();
                bitmap = artwork.copy(config == null ? Bitmap.Config.ARGB_8888 : config, false);
            } catch (Throwable t) {
                t.printStackTrace();
                bitmap = null;
            }
        } else {
            bitmap = null;
        }

        // Fall back to the app logo when there is no usable artwork
        if (bitmap == null) {
            try {
                bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.logo);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return bitmap;
    }

    public void setHeadsetPlugged(boolean plugged) {
        charging = plugged;

        postCommand(29, plugged ? 1 : 0);
    }

    public final void postDelayedMessage(int message) {
        if (serviceHandler == null)
            return;

        serviceHandler.removeMessages(message);
        serviceHandler.sendEmptyMessageDelayed(message, 100);
    }

    public void unregisterHeadsetReceiver() {
        if (NeutronMP.isSdkAtLeast23()) {
            unregisterAudioCallback();

            return;
        }

        if (a2dpReceiver != null) {
            unregisterReceiver(a2dpReceiver);
            a2dpReceiver = null;
        }
    }

    public final void schedulePlayerCheck(boolean viaCore) {
        serviceHandler.removeMessages(48);
        serviceHandler.sendEmptyMessageDelayed(48, 300000);

        if (viaCore && tryAcquireCore()) {
            resultHandler.prepare(new ReadyCallback());

            return;
        }

        NeutronMP.getFallbackHandler();

        sendStatus(false);
    }

    public final NeutronMPCore getCore() {
        synchronized (coreLock) {
            if (coreRef != null)
                return coreRef.get();
        }
        return null;
    }

    public void postA2dpIntent(Intent intent) {
        if (serviceHandler == null)
            return;

        serviceHandler.obtainMessage(19, intent).sendToTarget();
    }

    public final void updateForeground(boolean foregound) {
        if (foreground == foregound)
            return;

        foreground = foregound;

        if (foregound) {
            if (isPlaying()) {
                NeutronMPCore core = getCore();

                if ((core == null || !core.resumed) && settings.isClockModeNormal())
                    requestStatusUpdate();
            }

            maybeSyncState(lastSeekTime != mediaId, isDucked != isPlaying());
        }

        lastSeekTime = mediaId;
        isDucked = isPlaying();
    }

    public final void postMessage(int message, Object obj) {
        sendDelayedObjectMessage(message, obj, 100);
    }

    public void unregisterAudioCallback() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null && audioCallback != null)
            audioManager.unregisterAudioDeviceCallback((AudioDeviceCallback) audioCallback);
    }

    public final void startLoad() {
        if (isStopRequested)
            return;

        if (tryAcquireCore()) {
            isStopRequested = true;

            if (!resultHandler.tryStart(new BooleanCallback() {
                @Override
                public void onResult(boolean success) {
                    scheduleSleepTimeout();
                }
            }))
                scheduleSleepTimeout();
        }
    }

    public void handleAction(Intent intent, String action) {
        if (TextUtils.equals(action, ACTION_FOREGROUND)) {
            return;
        } else if (TextUtils.equals(action, ACTION_CLOSE)) {
            cancelPendingStart(!isWiredConnected());

            if (!bound) {
                stopAndRelease();
            } else {
                scheduleCommand(0);

                scheduleState(3);
            }
        } else if (TextUtils.equals(action, ACTION_IDLE)) {
            cancelPendingStart(true);
            scheduleCommand(0);

            scheduleState(2);
        } else if (TextUtils.equals(action, ACTION_PLAYER_NEXT)) {
            scheduleCommand(2);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PREV)) {
            scheduleCommand(3);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PNEXT)) {
            postCommand(39, 0);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PPREV)) {
            postCommand(39, -1);
        } else if (TextUtils.equals(action, ACTION_PLAYER_STOP)) {
            if (!isActive2() && !isPlaying()) { if (autoplay) cancelPendingStart(true); }

            scheduleCommand(0);
        } else if (TextUtils.equals(action, ACTION_PLAYER_STOP_NF)) {
            if (!isActive2())
                setBusyFlag();

            scheduleCommand(0);
        } else if (TextUtils.equals(action, ACTION_STOP_FULL)) {
            postCommand(0, 2);
        } else if (TextUtils.equals(action, ACTION_STOP_FULL_NF)) {
            if (!isActive2())
                setBusyFlag();

            postCommand(0, 2);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PLAY)) {
            scheduleCommand(1);
        } else if (TextUtils.equals(action, ACTION_UI)) {
            requestStatusUpdate();
        } else if (TextUtils.equals(action, ACTION_SEARCH)) {
            scheduleDelayed(17, 250);
        } else if (TextUtils.equals(action, ACTION_PLAYER_MODE_LOOP) || TextUtils.equals(action, ACTION_PLAYER_MODE_SHUFFLE)) {
            if (intent != null) {
                if (TextUtils.equals(action, ACTION_PLAYER_MODE_SHUFFLE)) {
                    setShuffle(intent.getBooleanExtra("v", shuffle));
                } else if (TextUtils.equals(action, ACTION_PLAYER_MODE_LOOP))
                    toggleAuxMode();
            }
        } else if (TextUtils.equals(action, ACTION_RECORDER_RECORD)) {
            scheduleCommand(41);
        }
    }

    public void sendReady() {
        serviceHandler.sendEmptyMessage(11);
    }

    public final void setVolumeLevel(int vol) {
        if (isAdvancedMode())
            mediaSessionController.setVolumeLevel(vol);
        else
            applyVolume(vol);

        targetVolume = vol;
    }

    public final void postButtonState(boolean changed, boolean paused, long position, long duration) {
        ButtonState state = new ButtonState();
        ButtonState pending = playState;

        // Flags set by an earlier state that was posted are kept
        if (pending != null) {
            if (pending.changed)
                changed = true;

            if (pending.paused)
                paused = true;
        }

        state.changed = changed;
        state.paused = paused;
        state.position = position;
        state.duration = duration;
        postMessage(43, state);
        playState = state;
    }

    public void detachServiceLink() {
        if (audioFocusController != null) {
            audioFocusController.releaseFocus(this);
            audioFocusController = null;
        }
    }

    public final void updateWidgets2() {
        Context ctx = getApplicationContext();
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);

        if (awm != null) {
            boolean has1 = isWidgetRegistered(2);
            boolean has2 = isWidgetRegistered(3);
            boolean has3 = isWidgetRegistered(5);

            int ids[];

            if (!has1) {
                ids = awm.getAppWidgetIds(new ComponentName(ctx, NeutronMPWidgetMiniCtrl.class));

                has1 = ids != null && ids.length != 0;

                setChannelActive(2, has1);
            }

            if (!has2) {
                ids = awm.getAppWidgetIds(new ComponentName(ctx, NeutronMPWidgetMini.class));

                has2 = ids != null && ids.length != 0;

                setChannelActive(3, has2);
            }

            if (!has3) {
                ids = awm.getAppWidgetIds(new ComponentName(ctx, NeutronMPWidgetMaxi.class));

                has3 = ids != null && ids.length != 0;

                setChannelActive(5, has3);
            }

            widgetsEnabled = has1 || has2 || has3;
        }
    }

    public void dispatchIntent(Intent intent) {
        String _action;

        if (intent == null) {
            postPlayCommand(true, false, new ActionIntent(intent, ACTION_IDLE));

            _action = ACTION_IDLE;
        } else {
            _action = intent.getAction();

            if (_action == null) {
                if (bound)
                    return;

                postPlayCommand(true, false, new ActionIntent(intent, ACTION_IDLE));

                _action = ACTION_IDLE;
            }
        }

        boolean _bound = bound;

        if (TextUtils.equals(_action, ACTION_FOREGROUND) || TextUtils.equals(_action, ACTION_CLOSE)) {
            // Only handled below, once the service is bound
        } else if (TextUtils.equals(_action, ACTION_IDLE)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_NEXT)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_PREV)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_PNEXT)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_PPREV)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_STOP)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_STOP_NF)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_PLAY)) {
            if (_bound) {
                handleAction(intent, _action);

                return;
            }

            postPlayCommand(true, true, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_UI)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_PLAYER_MODE_LOOP) || TextUtils.equals(_action, ACTION_PLAYER_MODE_SHUFFLE)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_RECORDER_RECORD)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_STOP_FULL)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        } else if (TextUtils.equals(_action, ACTION_STOP_FULL_NF)) {
            if (!bound)
                postPlayCommand(true, false, new ActionIntent(intent, _action));
        }

        if (_bound)
            handleAction(intent, _action);
    }

    public void sendStatus(boolean flag) {
        serviceHandler.obtainMessage(10, flag ? 1 : 0, 0).sendToTarget();
    }

    public final void applyVolume(int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Maps the 0..10000 volume scale to the nearest stream volume step
            int streamVolume = (volume + (int) (1.0F / maxVolume / 2.0F * 10000.0F)) * maxVolume / 10000;

            if (streamVolume != currentVolume) {
                volumeLevel = volume;
                volumeChangeTime = NeutronMP.now();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume,
                        (shouldShowVolumeUi() ? AudioManager.FLAG_SHOW_UI : 0) | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                serviceHandler.removeMessages(46);
            }
        }
    }

    public void postLateInit() {
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(32, new Runnable() {
            @Override
            public void run() {
                refreshWidget(NeutronMPService.this);
            }
        }), 100);
    }
	public ServiceListener serviceListener;
	public TrackInfo pendingRingtone;
	public int playMode = 0;
	public boolean shutDown = false;
	public boolean repeatMode = false;
	public MediaServiceBroadcastHandler mediaServiceHandler = null;
	public MediaStoreObserver mediaStoreObserver = null;
	public String statusLabel = new String("-");
	public CoverArt coverArt = null;
	public long coverTimestamp = 0L;
	public int coverRequestCount = 0;
	public int audioRouteFlags = 0;
	public long widgetUpdateTime = 0L;
	public boolean widgetsPresent = false;
	public boolean widgetUpdatePending = false;
	public boolean eventPending = false;
	public boolean foregroundStarted = false;
	public int screenMinSide = 300;
	public final Set<Integer> activeWidgets = new HashSet<>();
	public boolean restartPending = false;

	public class DeviceModeMonitor {
		public int lastMode = -1;

		public DeviceModeMonitor(Context context) {
			updateMode(context, true);
		}

		public void updateMode(Context context, boolean force) {
			int newMode = NeutronMP.getDeviceMode(context);
			if(force || newMode != lastMode){
				lastMode = newMode;
				if(newMode == 0){
					postVolumeAdjust(NeutronMPService.this, 0);
					return;
				}
				if(newMode == 1){
					postVolumeAdjust(NeutronMPService.this, 1);
					return;
				}
				if(newMode == 2){
					postVolumeAdjust(NeutronMPService.this, 2);
					return;
				}
			}
		}
	}

	public class StorageAccessRequest {
		public int requestCount = 0;
		public final ArrayList uris = PathCheck.getExternalStorageUris(NeutronMPService.this,
				MediaIntents.getDirectoryName(MediaIntents.DirectoryType.MUSIC));
		public final Iterator iterator = uris.iterator();

		public void requestNext() {
			if(requestCount > 0 && !iterator.hasNext()){
				clearPlaylistCursor();
				return;
			}
			requestCount++;
			PathCheck.requestTreeAccess(NeutronMPService.this,
					!uris.isEmpty() ? (Uri) iterator.next() : null);
		}
	}

	public final void teardown() {
		if(initialized){
			releaseEngine();
			unregisterHeadset();
			updateReceivers(true);
			releaseBatteryMonitor();
			releaseAudioFocus();
			unregisterPowerReceiver();
			detachServiceLink();
			unregisterRebootReceiver();
			unregisterSettingsObserver();
			unregisterExternalStorageHandler();
			releasePendingTask();
			unregisterConnectivityReceiver();
			NeutronMP.APPStop();
			started = false;
			idle = false;
			initialized = false;
			hasMedia = false;
			mediaId = 0L;
			stopNotification();
			releaseWakeLock();
			releaseWifiLock();
			notifyStateListener();
			shutDown = true;
		}
		sendCoreMessage(10);
	}

	public final void refreshWidgetState() {
		Context context = getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		if(appWidgetManager != null){
			boolean foundDisplayMini = isWidgetRegistered(1);
			boolean foundDisplayMaxi = isWidgetRegistered(4);
			boolean foundMini = isWidgetRegistered(3);
			boolean foundMaxi = isWidgetRegistered(5);

			int[] wids;

			if(!foundDisplayMini){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMiniDisplay.class));
				foundDisplayMini = wids != null && wids.length != 0;
				setChannelActive(1, foundDisplayMini);
			}

			if(!foundDisplayMaxi){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMaxiDisplay.class));
				foundDisplayMaxi = wids != null && wids.length != 0;
				setChannelActive(4, foundDisplayMaxi);
			}

			if(!foundMini){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMini.class));
				foundMini = wids != null && wids.length != 0;
				setChannelActive(3, foundMini);
			}

			if(!foundMaxi){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMaxi.class));
				foundMaxi = wids != null && wids.length != 0;
				setChannelActive(5, foundMaxi);
			}

			widgetsPresent = foundDisplayMini || foundDisplayMaxi ||
					foundMini || foundMaxi;
		}
	}

	public final boolean isWidgetRegistered(int type) {
		return activeWidgets.contains(type);
	}

	public void setVolumeLevel(boolean up) {
		sendDelayedMessage(40, (up ? 1 : 0), 0, 100);
	}

	public void setRingtone(TrackInfo trackInfo, boolean withRequest) {
		if(withRequest){
			NeutronMPCore core = getCore();
			if(core != null && !canWriteSettings()){
				pendingRingtone = trackInfo;
				core.requestWriteSettings();
				return;
			}
		}

		String errorInfo = getString(StringIds.msg_ringtone_fail) + ". " +
				getString(StringIds.fail_file) + "!";
		String formatInfo = getString(StringIds.msg_ringtone_fail) + ". " +
				getString(StringIds.fail_format) + "!";
		String systemInfo = getString(StringIds.msg_ringtone_fail) + ". " +
				getString(StringIds.fail_sys_error) + ": ";

		AppUtil.Pair uris = FileUtil.openStream(trackInfo.path);
		if(uris == null){
			persistValue(errorInfo);
			return;
		}

		boolean isContentUri = PathCheck.isContentUri(trackInfo.path);
		Uri newUri = null;
		Uri fileUri;
		String filePath;
		long fileSize;
		if(isContentUri){
			fileUri = Uri.parse(trackInfo.path);
			if(fileUri == null){
				FileUtil.closeQuietly((FileInputStream) uris.first);
				persistValue(errorInfo);
				return;
			}
			filePath = FileUtil.uriToFilePath(this, fileUri);
			try {
				fileSize = ((FileInputStream) uris.first).getChannel().size();
			} catch(IOException e){
				FileUtil.closeQuietly((FileInputStream) uris.first);
				persistValue(errorInfo);
				return;
			}
		} else {
			File ringtoneFile = new File(trackInfo.path);
			if(!ringtoneFile.exists() || !ringtoneFile.isFile()){
				FileUtil.closeQuietly((FileInputStream) uris.first);
				persistValue(errorInfo);
				return;
			}
			filePath = ((File) uris.second).getAbsolutePath();
			fileSize = ((File) uris.second).length();
			fileUri = null;
		}

		if(NeutronMP.isSdkAtLeast30()){
			fileUri = Uri.parse(Uri.decode(PathCheck.buildStorageUris(this, filePath, false)[1].toString()));
		}

		String fileExt = FileUtil.getExtension(filePath);
		if(fileExt == null){
			FileUtil.closeQuietly((FileInputStream) uris.first);
			persistValue(formatInfo);
			return;
		}
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		String mimeType = mimeTypes.getMimeTypeFromExtension(fileExt);
		if(mimeType == null){
			FileUtil.closeQuietly((FileInputStream) uris.first);
			persistValue(formatInfo);
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, filePath);
		values.put(MediaStore.MediaColumns.TITLE, trackInfo.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.Audio.Media.ARTIST, trackInfo.artist);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri internalUri = MediaStore.Audio.Media.getContentUriForPath(filePath);
		ContentResolver resolver = getContentResolver();
		try {
			resolver.delete(internalUri, MediaStore.MediaColumns.DATA + "=?",
					new String[] { filePath });
		} catch(Throwable e){
			e.printStackTrace();
		}
		String resultInfo;
		try {
			newUri = resolver.insert(internalUri, values);
			resultInfo = null;
		} catch(Throwable e){
			if(fileUri == null){
				if(e.getMessage() != null){
					resultInfo = systemInfo + e.getMessage();
				} else {
					resultInfo = systemInfo;
				}
			} else {
				resultInfo = null;
			}
		}

		if(newUri == null){
			newUri = FileUtil.toUri(this, trackInfo.path);
		}
		if(newUri != null){
			try {
				RingtoneManager.setActualDefaultRingtoneUri(
						getApplicationContext(), RingtoneManager.TYPE_RINGTONE, newUri);
				resultInfo = NeutronMP.getStringValue("LBL__RNGT");
				if(resultInfo == null) {
					resultInfo = "Ringtone";
				}
				resultInfo = resultInfo + ": ";
				systemInfo = resultInfo + trackInfo.title;
			} catch(Throwable e){
				if(fileUri == null){
					if(e.getMessage() != null){
						systemInfo = systemInfo + e.getMessage();
					}
				} else {
					systemInfo = resultInfo;
				}
			}
		} else {
			systemInfo = getString(StringIds.msg_ringtone_fail) + ": " + filePath;
		}

		Object stream = uris.first;
		if(stream != null){
			try {
				((FileInputStream) stream).close();
			} catch(IOException e){
				e.printStackTrace();
			}
		}

		persistValue(systemInfo);
	}

	public void postClosedWindowUpdate(final boolean fromClosedWindow) {
		serviceHandler.obtainMessage(23, new Runnable() {
			@Override
			public void run() {
				handleUpdate(NeutronMPService.this, fromClosedWindow);
			}
		}).sendToTarget();
	}

	public final void releaseEngine() {
		if(serviceListener == null){
			return;
		}
		serviceListener.stop();
		serviceListener = null;
	}

	public void clearPath() {
		playerSource = null;
	}

	public final void resetSession() {
		artKey = null;
		artwork = null;
		artKeyTime = 0L;
		artKeyHash = 0;
	}

	public void setRepeat(boolean repeat) {
		sendDelayedMessage(7, (repeat ? 1 : 0), 0, 100);
	}

	public final void setStatusText(String text) {
		settings.applySetting(text);
	}

	public void sendStatusMessage(String info) {
		serviceHandler.obtainMessage(26, info).sendToTarget();
	}

	public final void stopWorkerThread() {
		if(handlerThread == null){
			return;
		}
		handlerThread.quit();
		try {
			handlerThread.join();
		} catch(InterruptedException ignore){
			ignore.printStackTrace();
		}
		handlerThread = null;
		if(serviceHandler != null){
			// drop every pending message code the service handler uses
			for(int i = 0; i < 58; i++){
				serviceHandler.removeMessages(i);
			}
		}
		serviceHandler = null;
	}

	public final void refreshAll() {
		postIdleNotification();
		postActiveNotification();
	}

	public final void computeScreenSize() {
		int side = 0;
		try {
			Resources r = getResources();
			DisplayMetrics displayMetrics = r.getDisplayMetrics();
			int w = displayMetrics.widthPixels;
			int h = displayMetrics.heightPixels;
			side = Math.min(w, h);
		} catch(Throwable ignore){
			// keep the default size below
		}

		screenMinSide = (side == 0 ? 300 : side);
	}

	public void broadcastPlayerState(String action, boolean sticky) {
		Intent intent = new Intent(action);
		boolean playing = isPlaying();
		boolean paused = !playing;
		int shuffle = (this.shuffle ? 1 : 0);
		int repeat = (repeatMode ? 1 : 0);
		intent.putExtra("player",  ServiceConfig.serviceName);
		intent.putExtra("package",  ServiceConfig.packageName);
		intent.putExtra("id", 0L);
		intent.putExtra("artist", artist);
		intent.putExtra("album", album);
		intent.putExtra("track", trackTitle);
		intent.putExtra("playing", playing);
		intent.putExtra("isplaying", playing);
		intent.putExtra("paused", paused);
		intent.putExtra("ispaused", paused);
		intent.putExtra("songid", 0L);
		intent.putExtra("albumid", 0L);
		intent.putExtra("duration", duration);
		intent.putExtra("trackLength", duration);
		intent.putExtra("position", position);
		intent.putExtra("shuffle", shuffle);
		intent.putExtra("repeat", repeat);
		if(sticky){
			sendStickyBroadcast(intent);
			return;
		}
		sendBroadcast(intent);
	}

	public void onPlayerReset() {

	}

	public void sendSeekProgress(float donePercents) { // set playback position
		Message message = serviceHandler.obtainMessage(17);
		if(message != null){
			message.arg1 = (int)(donePercents * 10000F);
			message.sendToTarget();
		}
	}

	public final void unregisterHeadset() {
		if(headsetReceiver != null){
			unregisterReceiver(headsetReceiver);
			headsetReceiver = null;
		}
	}

	public final void updateNotificationState(NotificationState forceValue) {
		try {
			if(forceValue == NotificationState.NOTIFICATION__ACTIVE){
				notificationState = updateNotificationState();
				return;
			}
			notificationState = refreshNotification();
		} catch(Throwable e){
			e.printStackTrace();
			notificationState = NotificationState.NOTIFICATION__NONE;
			postLateInit();
		}
	}

	public final AssetInstaller acquireAssets() {
		long deadline = NeutronMP.now() + 10000L;
		// poll until the assets become available or the wait expires
		do {
			AssetInstaller installer = AssetInstaller.createInstance(this);
			if(installer != null){
				return installer;
			}
		} while(NeutronMP.now() < deadline);
		sendCoreObjectMessage(8, getString(StringIds.fail_assets));
		return null;
	}

	public void broadcastPlaybackComplete() {
		Intent i = new Intent("com.android.music.playbackcomplete");
		sendBroadcast(i);
	}

	public final void setCover(CoverArt newValue) {
		if(newValue != null){
			coverArt = newValue;
			if(updateArtwork()){
				// A new cover reaches the widgets and the notification at once.
				sendToggleCommands(true, false);
				updateNotification();
				if(NeutronMP.isSdkAtLeast21()){
					if(mediaSessionController != null){
						mediaSessionController.refreshIfReady();
					}
				} else if(NeutronMP.isSdkAtLeast14()){
					if(legacyController != null){
						legacyController.refreshIfReady();
					}
				}
			}
		}
	}

	public void requestRingtone(final String path, final String title,
								final String artist){
		if(path == null || path.length() == 0){
			return;
		}
		Runnable action = new Runnable() {
			@Override
			public void run() {
				TrackInfo trackInfo = new TrackInfo();
				trackInfo.path = path;
				trackInfo.title = title;
				trackInfo.artist = artist;
				setRingtone(trackInfo, true);
			}
		};
		Message message = serviceHandler.obtainMessage(15, action);
		message.sendToTarget();
	}

	public final void releaseBatteryMonitor() {
		batteryMonitor = null;
	}

	public final Notification buildNotification() {
		Notification notification;
		if(NeutronMP.isSdkAtLeast26() && MediaNotificationFactory.useLegacyStyle()){
			notification = MediaNotificationFactory.buildMediaNotification(this, null);
		} else {
			String intentAction = null;
			PendingIntent contentIntent = createContentIntent(intentAction,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification = new Notification();
			notification.contentIntent = contentIntent;
			notification.deleteIntent = getActionIntent("com.ralbenex.mp.ACTION_CLOSE");
			if(NeutronMP.isSdkAtLeast14()){
				notification = decorateNotification(notification);
			} else {
				notification = buildBasicNotification(notification);
			}
		}
		notification.tickerText = getStatusText() + " - " + artist + " - " + album;
		notification.icon = DrawableIds.notification_play;
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT |
				Notification.FLAG_FOREGROUND_SERVICE;
		return notification;
	}

	public final void readVolume() {
		int max, level;
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		if(audioManager == null){
			return;
		}
		max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeLevel = level;
		volumeChangeTime = NeutronMP.now();
		setProgress(volumeLevel, max);
	}

	public void broadcastSettingsChanged() {
		if(settings.isAvrcpEnabled()){
			Intent intent = new Intent("com.android.music.settingchanged");
			int shuffle = (this.shuffle ? 1 : 0);
			int repeat = (repeatMode ? 1 : 0);
			intent.putExtra("shuffle", shuffle);
			intent.putExtra("repeat", repeat);
			intent.putExtra("neutron", true);
			sendBroadcast(intent);
		}
	}

	public final void updatePlaybackState(PlaybackInfo pd) {
		playbackInfo = pd;
		long delta = position - pd.position;
		position = pd.position;
		duration = pd.position + pd.remaining;
		bitrate = pd.bitrate;
		if(isStarted()){
			int t = (isSupported() ? 1000 : 10000);
			if(NeutronMP.now() - lastEventTime > t){
				scheduleSeek(4);
			}
		}
		// only a jump in position is pushed to the media controllers
		if(Math.abs(delta) > 2500L){
			if(NeutronMP.isSdkAtLeast21()){
				if(mediaSessionController != null){
					mediaSessionController.updatePosition(position);
				}
			} else if(NeutronMP.isSdkAtLeast14()){
				if(legacyController != null) {
					legacyController.setPlaybackPosition(position);
				}
			}
		}
	}

	public void sendMediaInfo(String key, String value, boolean display) {
		DataEntry dataCustom = new DataEntry();
		dataCustom.name = key;
		dataCustom.value = value;
		dataCustom.enabled = display;
		Message message = serviceHandler.obtainMessage(22);
		if(message != null){
			message.obj = dataCustom;
			message.sendToTarget();
		}
	}

	public void updateReceivers(boolean needUpdateState) {
		if(NeutronMP.isSdkAtLeast21()){
			applyAuxState(needUpdateState);
			return;
		}
		unregisterReceivers();
	}

	public final Notification decorateNotification(Notification notification) {
		Notification notification2 = FullNotificationBuilder.buildFullNotification(
				this, notification);
		if(NeutronMP.isSdkAtLeast16()){
			notification2 = LargeNotificationBuilder.buildLargeNotification(
					this, notification2);
		}
		if(NeutronMP.isSdkAtLeast21()){
			notification2 = MediaNotificationFactory.markAsTransport(this, notification2);
		}
		return notification2;
	}

	public final void cancelAllNotifications() {
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null){
			notificationManager.cancelAll();
		}
		saveNotifications();
		loadWidgetColors();
	}

	public void scheduleTick2() {
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(45),
				1000L);
	}

	public final void updatePlayState(long playId, int newValue) {
		if(mediaId != playId){
			return;
		}
		boolean shouldNotify = pendingRoute != newValue;
		pendingRoute = newValue;
		if(shouldNotify){
			if(NeutronMP.isSdkAtLeast21()){
				if(mediaSessionController != null){
					mediaSessionController.requestRefresh();
				}
			} else if(NeutronMP.isSdkAtLeast14()){
				if(legacyController != null){
					legacyController.refreshIfRemote();
				}
			}
		}
	}

	public void postPlayCommand(final boolean fromClosedWindow,
			final boolean needStart, final ActionIntent action) {
		Runnable localPlayProc = new Runnable() {
			@Override
			public void run() {
				forwardStartOrStop(NeutronMPService.this, fromClosedWindow, needStart, action);
			}
		};
		Message message = serviceHandler.obtainMessage(0, localPlayProc);
		message.sendToTarget();
	}

	public void unregisterReceivers() {
		if(NeutronMP.isSdkAtLeast14()){
			releaseSession();
		}
		if(!NeutronMP.isSdkAtLeast21()){
			unregisterMediaButtonReceiver();
		}
		if(mediaButtonHandler != null){
			unregisterReceiver(mediaButtonHandler);
			mediaButtonHandler = null;
		}
		if(mediaServiceHandler != null){
			unregisterReceiver(mediaServiceHandler);
			mediaServiceHandler = null;
		}
	}

	public final Notification buildBasicNotification(Notification notification) {
		return NotificationBuilder.buildNotification(this, notification);
	}

	public final void cacheAudioRouteFlags() {
		audioRouteFlags = getAudioRouteFlags();
	}

	public void postDelayedIntent(Intent action) {
		if(serviceHandler == null){
			return;
		}
		serviceHandler.removeMessages(49);
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(49, action),
				200L);
	}

	public final void updateTrackInfo(int mode, long playId, String artist,
								 String albumArtist, String album, String title, long currentPosition, long remaining,
								 int bufferedValue, int focusValue) {
		boolean modeChanged = this.playMode != mode;
		boolean mediaChanged = this.mediaId != playId;
		long oldDuration = duration;
		long oldPosition = position;
		this.playMode = mode;
		hasMedia = artist.length() != 0 || album.length() != 0 ||
				title.length() != 0 || isPlaying();
		this.mediaId = playId;

		this.artist = artist;
		this.album = album;
		this.trackTitle = title;

		if(albumArtist == null || albumArtist.length() == 0){
			this.albumArtist = this.artist;
		} else {
			this.albumArtist = albumArtist;
		}

		duration = currentPosition + remaining;
		position = currentPosition;
		bufferedCount = bufferedValue;
		audioFocusState = focusValue;

		if(mediaChanged){
			pendingRoute = 0;
		}

		updateForegroundState();
		if(!hasActiveMedia()){
			if(isPlaying()){
				cancelPendingStart(false);
			}
		} else {
			maybeStopCore();
		}
		if(mediaChanged || modeChanged){
			publishState(mediaChanged, modeChanged, oldPosition, oldDuration);
		}
	}

	public final void unregisterConnectivityReceiver() {
		if(connectivityReceiver != null){
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

    public class ServiceSettings {
        public volatile boolean avrcpEnabled = false;
        public volatile boolean efxHardware = false;
        public volatile boolean lockScreen = false;
        public volatile boolean lockScreenArt = false;
        public volatile boolean mediaButton = false;
        public volatile boolean mediaButtonLongPress = false;
        public volatile boolean audioFocus = false;
        public volatile boolean proximityCtrl = false;
        public volatile boolean sfxDirectUsb = false;
        public volatile boolean fullScreen = false;
        public volatile boolean rotateDockLandscape = false;
        public volatile boolean autoRotate = false;
        public volatile boolean wallpaper = false;
        public volatile boolean trackNr = false;
        public volatile boolean groupSwitch = false;
        public volatile int displayMode = -1;
        public volatile int pbTimer = 0;
        public volatile int clockMode = 0;

        public int getDisplayMode() {
            return displayMode;
        }

        public int getPbTimer() {
            return pbTimer;
        }

        public void loadSettings() {
            avrcpEnabled = NeutronMP.isSettingTrue("AVRCP");
            efxHardware = NeutronMP.isSettingTrue("EfxHW");
            lockScreen = NeutronMP.isSettingTrue("LockScreen");
            lockScreenArt = NeutronMP.isSettingTrue("LockScreenAArt");
            mediaButton = NeutronMP.isSettingTrue("MediaButton");
            AppUtil.Prefs.setMediaButtonEnabled(NeutronMPService.this, mediaButton);
            mediaButtonLongPress = NeutronMP.isSettingTrue("MediaButtonLPress");
            audioFocus = NeutronMP.isSettingTrue("AudioFocus");
            proximityCtrl = NeutronMP.isSettingTrue("ProximityCtrl");
            sfxDirectUsb = NeutronMP.isSettingTrue("SfxDirectUSB");
            fullScreen = NeutronMP.isSettingTrue("FullScreen");
            rotateDockLandscape = NeutronMP.isSettingTrue("RotateDockLandscape");
            autoRotate = NeutronMP.isSettingTrue("AutoRotate");
            wallpaper = NeutronMP.isSettingTrue("Wallpaper");
            trackNr = NeutronMP.isSettingTrue("TrackNr");
            groupSwitch = NeutronMP.isSettingTrue("GroupSwitch");
            displayMode = NeutronMP.getForcedDisplayMode();
            pbTimer = NeutronMP.getSettingInt("PbTimer");
            clockMode = NeutronMP.getSettingInt("ClockMode");
        }

        public boolean isAvrcpEnabled() {
            return avrcpEnabled;
        }

        public boolean isAudioFocusEnabled() {
            return audioFocus;
        }

        public boolean isAutoRotate() {
            return autoRotate;
        }

        public boolean isClockModeNormal() {
            return clockMode == 0;
        }

        // Clock mode 0 follows the system, 1 is 24-hour and 2 is 12-hour.
        public boolean is24HourFormat() {
            return clockMode == 0 ? android.text.format.DateFormat.is24HourFormat(NeutronMPService.this) : clockMode == 1;
        }

        public boolean isSfxDirectUsb() {
            return sfxDirectUsb;
        }

        public boolean isRotateDockLandscape() {
            return rotateDockLandscape;
        }

        public boolean isEfxHardware() {
            return efxHardware;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }

        public boolean isGroupSwitch() {
            return groupSwitch;
        }

        public boolean isLockScreen() {
            return lockScreen;
        }

        public boolean isLockScreenArt() {
            return lockScreenArt;
        }

        public boolean isMediaButton() {
            return mediaButton;
        }

        public boolean isMediaButtonLongPress() {
            return mediaButtonLongPress;
        }

        public boolean isProximityCtrl() {
            return proximityCtrl;
        }

        public boolean isWallpaper() {
            return wallpaper;
        }

        public boolean isTrackNr() {
            return trackNr;
        }

        public void applySetting(String key) {
            if (key != null) {
                if (key.equals("ProximityCtrl")) {
                    proximityCtrl = NeutronMP.isSettingTrue(key);
                    if (NeutronMP.isSettingTrue(key)) {
                        NeutronMPService.enableProximitySensor(NeutronMPService.this);
                        return;
                    }
                    NeutronMPService.disableProximitySensor(NeutronMPService.this);
                    return;
                }
                if (key.equals("AudioFocus")) {
                    audioFocus = NeutronMP.isSettingTrue(key);
                    if (audioFocus) {
                        NeutronMPService.this.enableAudioFocus();
                        return;
                    }
                    NeutronMPService.this.disableAudioFocus();
                    return;
                }
                boolean isMediaButtonKey = key.equals("MediaButton");
                // first holds the loop mode value, then whether a play-mode update is due
                int playModeChanged = 0;
                if (isMediaButtonKey) {
                    mediaButton = NeutronMP.isSettingTrue(key);
                    AppUtil.Prefs.setMediaButtonEnabled(NeutronMPService.this, mediaButton);
                    if (mediaButton) {
                        NeutronMPService.this.activateSession();
                    } else {
                        NeutronMPService.this.updateReceivers(false);
                    }
                    NeutronMPService.this.refreshMediaButtonState();
                    return;
                }
                if (key.equals("MediaButtonLPress")) {
                    mediaButtonLongPress = NeutronMP.isSettingTrue(key);
                    return;
                }
                boolean isAvrcpKey = key.equals("AVRCP");
                int stateChanged = 1;
                if (isAvrcpKey) {
                    avrcpEnabled = NeutronMP.isSettingTrue(key);
                    NeutronMPService.this.updateAvrcp(true);
                    return;
                }
                if (key.equals("ScrobbleLastFM")) {
                    NeutronMPService.this.updateScrobbler();
                    return;
                }
                if (key.equals(NeutronMPService.this.encodedTag)) {
                    NeutronMPService.this.lastSongKey = NeutronMP.getSetting(key);
                    return;
                }
                if (key.equals("SfxDirectUSB")) {
                    sfxDirectUsb = NeutronMP.isSettingTrue(key);
                    if (!NeutronMP.isUsbDirectForced()) {
                        if (sfxDirectUsb) {
                            NeutronMPService.enableDirectUsb(NeutronMPService.this);
                            return;
                        }
                        NeutronMPService.disableDirectUsb(NeutronMPService.this);
                        return;
                    }
                } else {
                    if (key.equals("EfxHW")) {
                        efxHardware = NeutronMP.isSettingTrue(key);
                        NeutronMPService.this.updateHardwareEffects();
                        return;
                    }
                    if (key.equals("AudioSession")) {
                        NeutronMPService.updateAudioSession(NeutronMPService.this);
                        return;
                    }
                    if (key.equals("LockScreen")) {
                        lockScreen = NeutronMP.isSettingTrue(key);
                    } else {
                        if (key.equals("LockScreenAArt")) {
                            lockScreenArt = NeutronMP.isSettingTrue(key);
                            return;
                        }
                        if (key.equals("FullScreen")) {
                            fullScreen = NeutronMP.isSettingTrue(key);
                        } else if (key.equals("RotateDockLandscape")) {
                            rotateDockLandscape = NeutronMP.isSettingTrue(key);
                        } else if (key.equals("AutoRotate")) {
                            autoRotate = NeutronMP.isSettingTrue(key);
                            displayMode = NeutronMP.getForcedDisplayMode();
                        } else if (key.equals("Wallpaper")) {
                            wallpaper = NeutronMP.isSettingTrue(key);
                        } else if (key.equals("ForceDisplayMode")) {
                            displayMode = NeutronMP.getForcedDisplayMode();
                        } else if (key.equals("TrackNr")) {
                            trackNr = NeutronMP.isSettingTrue(key);
                        } else if (key.equals("GroupSwitch")) {
                            groupSwitch = NeutronMP.isSettingTrue(key);
                        } else if (key.equals("ClockMode")) {
                            clockMode = NeutronMP.getSettingInt(key);
                            NeutronMPService.this.updateClockMode();
                            return;
                        }
                    }
                    if (key.equals("Shuffle")) {
                        NeutronMPService.this.shuffle = NeutronMP.isSettingTrue(key);
                        playModeChanged = 1;
                    } else if (!key.equals("Loop")) {
                        if (key.equals("LoopMode")) {
                            String loopModeName = NeutronMP.getSetting(key);
                            if (loopModeName != null) {
                                switch (loopModeName) {
                                    case "LoopAB":
                                        playModeChanged = 3;
                                        break;
                                    case "Single":
                                        playModeChanged = 2;
                                        break;
                                    case "SingleNext":
                                        playModeChanged = 6;
                                        break;
                                    case "Track":
                                        playModeChanged = 1;
                                        break;
                                    case "ListOnce":
                                        playModeChanged = 4;
                                        break;
                                    case "Sequential":
                                        playModeChanged = 5;
                                        break;
                                    case "List":
                                    default:
                                        break;
                                }
                                NeutronMPService.this.loopMode = playModeChanged;
                                playModeChanged = 1;
                            } else {
                                stateChanged = 0;
                            }
                        } else if (key.equals("PbTimer")) {
                            pbTimer = NeutronMP.getSettingInt(key);
                            playModeChanged = 1;
                        } else {
                            stateChanged = 0;
                        }
                    } else {
                        NeutronMPService.this.auxMode = NeutronMP.isSettingTrue(key);
                        playModeChanged = 1;
                    }
                    if (playModeChanged == 0 && stateChanged == 0) {
                        // settings not handled by the service go to the core
                        NeutronMPCore core = NeutronMPService.this.getCore();
                        if (core != null) {
                            core.postWindowState(key);
                            return;
                        }
                    } else {
                        if (playModeChanged != 0) {
                            NeutronMPService.forwardCoreActionSimple(NeutronMPService.this, 27);
                            if (NeutronMP.isSdkAtLeast21()) {
                                NeutronMPService.forwardCoreActionSimple(NeutronMPService.this, 51);
                            }
                        }
                        if (stateChanged != 0) {
                            NeutronMPService.forwardCoreActionSimple(NeutronMPService.this, 28);
                        }
                    }
                }
            }
        }
    }

    public class AudioFocusController {
        public ModernFocusHelper audioFocusApi;
        public LegacyFocusHelper legacyFocusApi;
        public int focusState;

        public AudioFocusController() {
            if (NeutronMP.isSdkAtLeast26()) {
                audioFocusApi = new ModernFocusHelper();
            } else if (NeutronMP.isSdkAtLeast8()) {
                legacyFocusApi = new LegacyFocusHelper();
            }
            focusState = -1;
        }

        public static void dispatchFocusChange(AudioFocusController controller, int focusChange) {
            controller.handleFocusResult(focusChange);
        }

        public void releaseFocus(NeutronMPService service) {
            ModernFocusHelper modernFocusHelper;
            if (NeutronMP.isSdkAtLeast26() && (modernFocusHelper = audioFocusApi) != null) {
                modernFocusHelper.abandonFocus(service);
            } else if (NeutronMP.isSdkAtLeast8()) {
                LegacyFocusHelper legacyFocusHelper = legacyFocusApi;
                if (legacyFocusHelper != null) {
                    legacyFocusHelper.abandonFocus(service);
                }
            }
            focusState = -1;
        }

        public boolean initFocus(NeutronMPService service) {
            if (NeutronMP.isSdkAtLeast26()) {
                ModernFocusHelper modernFocusHelper = audioFocusApi;
                if (modernFocusHelper != null) {
                    return modernFocusHelper.buildFocusRequest(service);
                }
            }
            if (NeutronMP.isSdkAtLeast8()) {
                LegacyFocusHelper legacyFocusHelper = legacyFocusApi;
                if (legacyFocusHelper != null) {
                    return legacyFocusHelper.supportsFocusRequest(service);
                }
            }
            return false;
        }

        public final void handleFocusResult(int focusChange) {
            if (focusChange != -3) {
                if (focusChange != -2 && focusChange != -1) {
                    if (focusChange == 1) {
                        NeutronMPService.this.activateSession();
                        NeutronMPService.forwardCoreAction(NeutronMPService.this, 22, 2, 1, 0L);
                    }
                } else {
                    NeutronMPService.this.postEvent(22, 2, 0, 0L);
                    NeutronMPService.this.updateReceivers(false);
                }
            } else {
                NeutronMPService.forwardCoreAction(NeutronMPService.this, 22, 2, 2, 0L);
            }
            focusState = focusChange;
        }

        public void requestFocus(NeutronMPService service) {
            int currentState = focusState;
            int granted = 1;
            if (currentState != 1) {
                ModernFocusHelper modernFocusHelper;
                int result;
                if (NeutronMP.isSdkAtLeast26() && (modernFocusHelper = audioFocusApi) != null) {
                    result = modernFocusHelper.requestFocus(service);
                } else {
                    if (!NeutronMP.isSdkAtLeast8()) {
                        return;
                    }
                    LegacyFocusHelper legacyFocusHelper = legacyFocusApi;
                    if (legacyFocusHelper == null) {
                        return;
                    }
                    result = legacyFocusHelper.requestFocus(service);
                }
                handleFocusResult(result != 1 ? -1 : granted);
            }
        }

        public class ModernFocusHelper
        implements AudioManager.OnAudioFocusChangeListener {
            public AudioAttributes audioAttributes = null;
            public AudioFocusRequest focusRequest = null;

            public void abandonFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            }

            public boolean buildFocusRequest(NeutronMPService service) {
                audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(2).build();
                AudioFocusRequest request = focusRequest = new AudioFocusRequest.Builder(1).setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(this, service.serviceHandler).build();
                return audioAttributes != null && request != null;
            }

            public int requestFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    return 0;
                }
                return audioManager.requestAudioFocus(focusRequest);
            }

            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.postWidgetMessage(focusChange);
            }
        }

        public class LegacyFocusHelper
        implements AudioManager.OnAudioFocusChangeListener {
            public void abandonFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(this);
                }
            }

            public boolean supportsFocusRequest(NeutronMPService service) {
                return true;
            }

            public int requestFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager == null) {
                    return 0;
                }
                return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }

            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.postWidgetMessage(focusChange);
            }
        }
    }

    public class ConnectivityReceiver
    extends BroadcastReceiver {
        public boolean isVpnActive() {
            try {
                ArrayList list = Collections.list(NetworkInterface.getNetworkInterfaces());
                int size = list.size();
                int index = 0;
                while (index < size) {
                    Object element = list.get(index);
                    index++;
                    NetworkInterface networkInterface = (NetworkInterface) element;
                    if (networkInterface.isUp()) {
                        String name = networkInterface.getName();
                        if (!name.contains("tun") && !name.contains("ppp") && !name.contains("pptp")) {
                            continue;
                        }
                        return true;
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    boolean isConnectivityChange = action.equals("android.net.conn.CONNECTIVITY_CHANGE");
                    int connectedState = 1;
                    boolean connected;
                    int apEnabled;
                    if (isConnectivityChange) {
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        int networkType = intent.getIntExtra("networkType", -1);
                        if (networkType == -1 && networkInfo != null) {
                            networkType = networkInfo.getType();
                        }
                        boolean notMobile;
                        if (networkType != 0 && networkType != 2 && networkType != 3 && networkType != 4 && networkType != 5) {
                            notMobile = true;
                        } else {
                            notMobile = false;
                        }
                        // a mobile connection only counts while a VPN interface is up
                        boolean usable = !notMobile ? isVpnActive() : notMobile;
                        connected = intent.hasExtra("noConnectivity") ? !intent.getBooleanExtra("noConnectivity", false)
                                : networkInfo != null ? networkInfo.isConnected() : true;
                        if (!usable) {
                            connected = false;
                        }
                        apEnabled = 0;
                    } else {
                        if (!action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
                            return;
                        }
                        apEnabled = intent.getIntExtra("wifi_state", 0) % 10 == 3 ? 1 : 0;
                        connected = false;
                    }
                    int state = !connected && apEnabled == 0 ? 0 : connectedState;
                    NeutronMPService.this.postCommand(36, state);
                }
            }
        }
    }

    public class HeadsetBroadcastsHandler
    extends BroadcastReceiver {
        public void handleHeadsetIntent(Intent intent) {
            String action = intent.getAction();
            boolean isHeadsetPlug = action.equals("android.intent.action.HEADSET_PLUG");
            int hasMicrophone;
            int plugged;
            int unplugged;
            if (!isHeadsetPlug && !action.equals("android.intent.action.BALANCE_OUT_PLUG")) {
                if (!action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                    return;
                }
                hasMicrophone = 0;
                plugged = 0;
                unplugged = 1;
            } else {
                if (intent.getIntExtra("state", 0) == 1) {
                    plugged = 1;
                } else {
                    plugged = 0;
                }
                hasMicrophone = intent.getIntExtra("microphone", 0) == 1 ? 1 : 0;
                if (plugged != 0) {
                    unplugged = 0;
                } else {
                    unplugged = 1;
                }
            }
            if (unplugged == 0) {
                // bit 1: headset, bit 2: microphone; only bits not set yet are reported
                int newFlags = ((NeutronMPService.getServiceFlags(NeutronMPService.this) & 1) != 0 ? 0 : plugged)
                        | (((NeutronMPService.getServiceFlags(NeutronMPService.this) & 2) != 0 ? 0 : hasMicrophone) != 0 ? 2 : 0);
                if (newFlags != 0) {
                    NeutronMPService.addServiceFlags(NeutronMPService.this, newFlags);
                    NeutronMPService service = NeutronMPService.this;
                    NeutronMPService.forwardCoreAction(service, 21, 1, newFlags, service.hasPendingPositionUpdate() ? 3L : 1L);
                    return;
                }
            } else {
                boolean recent;
                if (!NeutronMPService.isCoreReady(NeutronMPService.this)
                        && NeutronMP.now() - NeutronMPService.getPlaybackPosition(NeutronMPService.this) > 1500L) {
                    recent = false;
                } else {
                    recent = true;
                }
                int removedFlags;
                // A recent unplug with no audio output active clears and reports only 8, whether
                // or not that bit was set. Otherwise whichever of 1, 2 and 8 (A2DP) are currently
                // set are cleared. Example: flags 3, not recent, gives 3, and the flags are masked
                // with ~3.
                if (recent ? !NeutronMPService.this.isAudioOutputActive() : recent) {
                    removedFlags = 8;
                } else {
                    removedFlags = NeutronMPService.getServiceFlags(NeutronMPService.this) & (1 | 2 | 8);
                }
                if (removedFlags != 0) {
                    NeutronMPService.maskServiceFlags(NeutronMPService.this, ~removedFlags);
                    NeutronMPService.forwardCoreAction(NeutronMPService.this, 21, 1, removedFlags, -1L);
                    if (!NeutronMPService.isTrackPlaying(NeutronMPService.this)) {
                        NeutronMPService.forwardCoreActionSimple(NeutronMPService.this, 41);
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                NeutronMPService.this.postDelayedIntent(intent);
            }
        }
    }

    public class A2DPHeadsetBroadcastsHandler
    extends BroadcastReceiver {
        public void handleA2dpIntent(Intent intent) {
            String action = intent.getAction();
            int state;
            if (action.equals("android.bluetooth.a2dp.action.SINK_STATE_CHANGED")) {
                state = intent.getIntExtra("android.bluetooth.a2dp.extra.SINK_STATE", -1);
                intent.getIntExtra("android.bluetooth.a2dp.extra.PREVIOUS_SINK_STATE", -1);
            } else if (action.equals("android.bluetooth.a2dp.intent.action.SINK_STATE_CHANGED")) {
                state = intent.getIntExtra("android.bluetooth.a2dp.intent.SINK_STATE", -1);
                intent.getIntExtra("android.bluetooth.a2dp.intent.SINK_PREVIOUS_STATE", -1);
            } else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
                intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
            } else {
                state = 0;
            }
            NeutronMPService.postPlayState(NeutronMPService.this, state);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                NeutronMPService.this.postA2dpIntent(intent);
            }
        }
    }

    public class MediaServiceBroadcastHandler
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                intent.getStringExtra("command");
                if ("com.android.music.settingchanged".equalsIgnoreCase(action == null ? "" : action)) {
                    boolean repeat = false;
                    // ignore broadcasts this app sent itself
                    if (intent.getBooleanExtra("neutron", false)) {
                        return;
                    }
                    NeutronMPService service = NeutronMPService.this;
                    boolean currentShuffle = service.shuffle;
                    boolean currentRepeat = service.auxMode;
                    boolean newShuffle;
                    if (intent.getIntExtra("shuffle", 0) == 0) {
                        newShuffle = false;
                    } else {
                        newShuffle = true;
                    }
                    if (intent.getIntExtra("repeat", 0) != 0) {
                        repeat = true;
                    }
                    if (newShuffle != currentShuffle) {
                        NeutronMPService.forwardShuffle(NeutronMPService.this, newShuffle);
                    }
                    if (repeat != currentRepeat) {
                        NeutronMPService.forwardLoop(NeutronMPService.this, repeat);
                    }
                }
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
    }
    public StateFlags stateFlagsHolder;
    public String mediaPath;
    public TrackStrings trackStrings;
    public WeakReference reference = null;
    public int status = 0;
    public int lastStatus = 0;
    public boolean started = false;
    public String currentTrack = null;
    public int queuePosition = 0;
    public boolean paused = false;
    public int selectedIndex = -1;
    public long lastActionTime = 0L;
    public boolean headsetConnected = false;
    public boolean destroyed = false;
    public String lastPath = null;
    public String lastTitle = null;
    public RebootShutdownBroadcastHandler rebootReceiver = null;
    public MediaContentObserver contentObserver = null;
    public String separator = new String("-");
    public PlaybackStats playbackStats = null;
    public String artworkPath = null;
    public ArtworkData artworkData = null;
    public int artworkSize = 0;
    public boolean firstStart = true;
    public int updateInterval = 300;
    public int pendingCount = 0;

    public static class QueuedIntent
    {
        public Intent intent;
        public String label;

        public QueuedIntent(Intent intent, String label)
        {
            this.intent = intent;
            this.label = label;
        }
    }

    public class RemoteControlController
    {
        public RemoteControlClient remoteClient = null;

        public PlaybackPositionController positionController = null;
        public RatingController ratingController = null;

        public int transportFlags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
                RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;

        public RemoteControlController()
        {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(NeutronMPService.getMediaButtonComponent(NeutronMPService.this));
            PendingIntent pendingIntent = MediaIntents.createBroadcast(
                    NeutronMPService.this.getApplicationContext(), intent);
            if (pendingIntent == null)
                return;

            remoteClient = new RemoteControlClient(pendingIntent);
            if (NeutronMP.isSdkAtLeast18())
                positionController = new PlaybackPositionController(remoteClient);
            if (NeutronMP.isSdkAtLeast19())
                ratingController = new RatingController(remoteClient);

            remoteClient.setTransportControlFlags(transportFlags);
        }

        public void applyMetadata(RemoteControlClient.MetadataEditor target)
        {
            putTextMetadata(target);
            putAlbumArt(target);
            putRating(target);
        }

        public void putAlbumArt(RemoteControlClient.MetadataEditor target)
        {
            if (!NeutronMPService.getServiceCallbacks(NeutronMPService.this).isLockScreenArt())
                return;

            target.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
                    NeutronMPService.this.getArtworkCopy());
        }

        public void putTextMetadata(RemoteControlClient.MetadataEditor target)
        {
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, NeutronMPService.this.trackTitle);
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, NeutronMPService.this.album);
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, NeutronMPService.this.artist);
            target.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, NeutronMPService.this.albumArtist);
            target.putLong(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, NeutronMPService.this.duration);
        }

        public void putRating(RemoteControlClient.MetadataEditor target)
        {
            if (!NeutronMP.isSdkAtLeast19()) return;
            if (ratingController != null)
                ratingController.putRatingValue(target, NeutronMPService.this.pendingRoute);
        }

        public int getPlayState()
        {
            if (NeutronMPService.this.isPlaying()) return RemoteControlClient.PLAYSTATE_PLAYING;
            else return RemoteControlClient.PLAYSTATE_PAUSED;
        }

        public void dispatchPlayState(boolean refreshState, boolean forceUpdate)
        {
            if (refreshState)
                NeutronMPService.this.scheduleDelayedUpdate();
            else if (forceUpdate)
                updatePlaybackState();
        }

        public boolean registerClient()
        {
            if (remoteClient == null) return false;
            AudioManager audioManager = (AudioManager)
                    NeutronMPService.this.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
                audioManager.registerRemoteControlClient(remoteClient);
            return true;
        }

        public void unregisterClient()
        {
            if (remoteClient != null)
            {
                AudioManager audioManager = (AudioManager)
                        NeutronMPService.this.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null)
                    audioManager.unregisterRemoteControlClient(remoteClient);
            }
        }

        public void refreshIfReady()
        {
            if (NeutronMPService.getServiceCallbacks(NeutronMPService.this).isLockScreenArt())
                NeutronMPService.this.scheduleDelayedUpdate();
        }

        public void publishMetadata()
        {
            RemoteControlClient.MetadataEditor targetMetadata =
                    remoteClient.editMetadata(true);
            if (targetMetadata == null) return;

            applyMetadata(targetMetadata);
            targetMetadata.apply();

            updatePlaybackState();
        }

        public void updatePlaybackState()
        {
            int playState = getPlayState();

            if (NeutronMP.isSdkAtLeast18() && positionController != null)
            {
                NeutronMPService service = NeutronMPService.this;
                positionController.pushPlaybackState(playState,
                        service.position, service.getPlaybackSpeed());
            }
            else
                remoteClient.setPlaybackState(playState);
        }

        public void setPlaybackPosition(long pos)
        {
            if (NeutronMP.isSdkAtLeast18() && positionController != null)
                positionController.pushPosition(pos);
        }

        public void refreshIfRemote()
        {
            if (!NeutronMP.isSdkAtLeast19()) return;
            NeutronMPService.this.scheduleDelayedUpdate();
        }

        public class PlaybackPositionController
        {
            public PositionGetter positionGetter;
            public PositionUpdater positionUpdater;

            public PlaybackPositionController(RemoteControlClient client)
            {
                RemoteControlController.this.transportFlags |=
                        RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
                client.setOnGetPlaybackPositionListener(positionGetter = new PositionGetter());
                client.setPlaybackPositionUpdateListener(positionUpdater = new PositionUpdater());
            }

            public void pushPlaybackState(int state, long pos, float speed)
            {
                RemoteControlController.this.remoteClient.setPlaybackState(state, pos, speed);
            }

            public void pushPosition(long pos)
            {
                pushPlaybackState(RemoteControlController.this.getPlayState(), pos,
                        NeutronMPService.this.getPlaybackSpeed());
            }

            public class PositionGetter implements RemoteControlClient.OnGetPlaybackPositionListener
            {
                @Override
                public long onGetPlaybackPosition()
                {
                    return NeutronMPService.this.position;
                }
            }

            public class PositionUpdater implements RemoteControlClient.OnPlaybackPositionUpdateListener
            {
                @Override
                public void onPlaybackPositionUpdate(long newPositionValue)
                {
                    NeutronMPService.this.postTimedCommand(31, 0, newPositionValue);
                    PlaybackPositionController.this.pushPosition(newPositionValue);
                }
            }
        }

        public class RatingController
        {
            public MetadataUpdateListener metadataListener;

            public RatingController(RemoteControlClient client)
            {
                RemoteControlController.this.transportFlags |= RemoteControlClient.FLAG_KEY_MEDIA_RATING;
                client.setMetadataUpdateListener(metadataListener = new MetadataUpdateListener());
            }

            public void putRatingValue(RemoteControlClient.MetadataEditor target,
                    int value)
            {
                float stars = value;
                try
                {
                    Rating rating = Rating.newStarRating(Rating.RATING_5_STARS, stars);
                    if (rating == null) return;
                    target.putObject(MediaMetadataEditor.RATING_KEY_BY_USER, rating);
                    target.addEditableKey(MediaMetadataEditor.RATING_KEY_BY_USER);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            public class MetadataUpdateListener implements RemoteControlClient.OnMetadataUpdateListener
            {
                @Override
                public void onMetadataUpdate(int key, Object value)
                {
                    if (key != MediaMetadataEditor.RATING_KEY_BY_USER)
                        return;

                    try
                    {
                        Rating rating = (Rating) value;
                        if (rating == null) return;

                        int stars = (int) rating.getStarRating();

                        if (stars > 5)
                            stars = 5;
                        else if (stars < 0) stars = 0;

                        NeutronMPService.this.postCommand(33, stars);
                    }
                    catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class MediaSessionController
    {
        public MediaSession session = null;

        public boolean mediaButtonsEnabled = false;
        public boolean ratingsEnabled = false;

        public RemoteVolumeProvider volumeProvider = null;

        public class RemoteVolumeProvider extends VolumeProvider
        {
            public int maxStreamVolume = 100;
            public int currentStreamVolume = 0;

            public RemoteVolumeProvider(int volumeControl,
                    int maxStreamVolume, int currentStreamVolume)
            {
                super(volumeControl, maxStreamVolume, currentStreamVolume);
                this.maxStreamVolume = getMaxVolume();
                this.currentStreamVolume = getCurrentVolume();
            }

            public float getVolumeRatio()
            {
                return (float) getCurrentVolume() / maxStreamVolume;
            }

            public void commitChanges()
            {
                NeutronMPService.forwardSetProgress(NeutronMPService.this, currentStreamVolume, maxStreamVolume);
                NeutronMPService.forwardVolumeMessage(NeutronMPService.this, true, true);
                setCurrentVolume(currentStreamVolume);
            }

            // level is given on the service's 0..10000 scale
            public void setLevel(int level)
            {
                setCurrentVolume(
                    currentStreamVolume = level * maxStreamVolume / 10000);
            }

            @Override
            public void onAdjustVolume(int direction)
            {
                if (direction == AudioManager.ADJUST_RAISE)
                    currentStreamVolume++;
                else if (direction == AudioManager.ADJUST_LOWER)
                    currentStreamVolume--;
                if (currentStreamVolume > maxStreamVolume)
                    currentStreamVolume = maxStreamVolume;
                else if (currentStreamVolume < 0)
                    currentStreamVolume = 0;
                commitChanges();
            }

            @Override
            public void onSetVolumeTo(int value)
            {
                currentStreamVolume = value;
                commitChanges();
            }
        }

        public void adjustVolume(boolean raise)
        {
            volumeProvider.onAdjustVolume(raise ? AudioManager.ADJUST_RAISE :
                    AudioManager.ADJUST_LOWER);
        }

        public class MediaSessionCallback extends MediaSession.Callback
        {
            public NeutronMPMediaButtonHandler mediaButtonHandler =
                    new NeutronMPMediaButtonHandler();

            @Override
            public void onPlay()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 1);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras)
            {
                NeutronMP.playTreeLeaf(mediaId);
            }

            @Override
            public void onPrepareFromMediaId(String mediaId, Bundle extras)
            {

            }

            @Override
            public void onPause()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 0);
            }

            @Override
            public void onSkipToNext()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 2);
            }

            @Override
            public void onSkipToPrevious()
            {
                NeutronMPService.postMediaAction(NeutronMPService.this, 3);
            }

            // Each call toggles between pressing and releasing the scan key
            @Override
            public void onFastForward()
            {
                if (!scanToggle)
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 19, 1);
                    scanToggle = true;
                }
                else
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 19, 0);
                    scanToggle = false;
                }
            }

            public boolean scanToggle = false;

            @Override
            public boolean onMediaButtonEvent(Intent intent)
            {
                if (mediaButtonHandler != null)
                    if (mediaButtonHandler.handleMediaButton(NeutronMPService.this.getApplicationContext(),
                            intent, true)) return true;
                return super.onMediaButtonEvent(intent);
            }

            @Override
            public void onRewind()
            {
                if (!scanToggle)
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 20, 1);
                    scanToggle = true;
                }
                else
                {
                    NeutronMPService.postKeyAction(NeutronMPService.this, 20, 0);
                    scanToggle = false;
                }
            }

            @Override
            public void onStop()
            {
                NeutronMPService.postKeyAction(NeutronMPService.this, 0, 0);
            }

            @Override
            public void onSeekTo(long newPositionValue)
            {
                NeutronMPService.this.postTimedCommand(31, 0, newPositionValue);
            }

            @Override
            public void onSetRating(Rating rating)
            {
                if (rating == null) return;

                int stars = (int) rating.getStarRating();

                if (stars > 5)
                    stars = 5;
                else if (stars < 0) stars = 0;

                NeutronMPService.this.postCommand(33, stars);
            }

            @Override
            public void onCustomAction(String action, Bundle extras)
            {
                if (action == null) return;
                if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP"))
                    NeutronMPService.cycleLoopMode(NeutronMPService.this);
                else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE"))
                    NeutronMPService.cycleShuffleMode(NeutronMPService.this);
                else if (TextUtils.equals(action, "com.ralbenex.mp.ACTION_UI"))
                    NeutronMPService.this.showUi();
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras)
            {
                NeutronMPService.forwardPlaySearch(NeutronMPService.this, null, query, extras);
            }
        }

        public MediaSession.Token getSessionToken()
        {
            if (session != null)
                return session.getSessionToken();
            return null;
        }

        public boolean isButtonEnabled()
        {
            return mediaButtonsEnabled;
        }

        public boolean hasVolumeProvider()
        {
            return volumeProvider != null;
        }

        public void dispatchPlayState(boolean refreshState, boolean forceUpdate)
        {
            if (refreshState)
            {
                NeutronMPService.this.scheduleDelayedUpdate();
                return;
            }
            if (forceUpdate)
                publishState();
        }

        public boolean ensureSession()
        {
            if (session != null) return true;

            Context context = NeutronMPService.this.getApplicationContext();

            // The MediaButton setting decides both FLAG_HANDLES_MEDIA_BUTTONS and whether a
            // media-button receiver is set.
            mediaButtonsEnabled = NeutronMPService.getServiceCallbacks(NeutronMPService.this).isMediaButton();
            session = new MediaSession(context, NeutronMPService.class.getSimpleName());
            session.setFlags((mediaButtonsEnabled ? MediaSession.FLAG_HANDLES_MEDIA_BUTTONS : 0) |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            MediaSession.Callback callback = new MediaSessionCallback();
            session.setCallback(callback);

            if (mediaButtonsEnabled)
            {
                Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intent.setComponent(new ComponentName(context, NeutronMPMediaButtonHandler.class));
                PendingIntent pendingIntent = MediaIntents.createBroadcast(context, intent);
                if (pendingIntent == null)
                {
                    deactivate(true);
                    return false;
                }
                else
                    session.setMediaButtonReceiver(pendingIntent);
            }

            session.setSessionActivity(NeutronMPService.this.createContentIntent(null,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            if (NeutronMP.isSdkAtLeast22())
                enableRatings();

            session.setActive(true);
            configureVolume();

            return true;
        }

        public boolean enableRatings()
        {
            if (!NeutronMP.isSdkAtLeast22())
                return true;
            session.setRatingType(Rating.RATING_5_STARS);
            return true;
        }

        public void deactivate(boolean clearSession)
        {
            if (session != null)
            {
                session.setActive(false);
                if (clearSession)
                {
                    session.setCallback(null);
                    session.release();
                    session = null;
                }
            }
        }

        public boolean isActive()
        {
            return session != null && session.isActive();
        }

        public void activate()
        {
            if (session != null)
                session.setActive(true);
        }

        public void refreshIfReady()
        {
            if (NeutronMPService.getServiceCallbacks(NeutronMPService.this).isLockScreenArt())
                NeutronMPService.this.scheduleDelayedUpdate();
        }

        public void publishMetadata()
        {
            if (session == null) return;
            MediaMetadata.Builder builder = new MediaMetadata.Builder();

            putAllMetadata(builder);

            MediaMetadata metadata = builder.build();
            if (metadata != null)
                session.setMetadata(metadata);

            publishState();
        }

        public void updatePosition(long position)
        {
            publishPlaybackState(position);
        }

        public void putAllMetadata(MediaMetadata.Builder builder)
        {
            putTextMetadata(builder);
            putArtwork(builder);
            putUserRating(builder);
        }

        public void putTextMetadata(MediaMetadata.Builder builder)
        {
            builder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID,
                    Long.toString(NeutronMPService.this.mediaId));
            builder.putString(MediaMetadata.METADATA_KEY_TITLE,
                    NeutronMPService.this.trackTitle);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM, NeutronMPService.this.album);
            builder.putString(MediaMetadata.METADATA_KEY_ARTIST, NeutronMPService.this.artist);
            builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, NeutronMPService.this.albumArtist);
            builder.putLong(MediaMetadata.METADATA_KEY_DURATION, NeutronMPService.this.duration);
        }

        public void putArtwork(MediaMetadata.Builder builder)
        {
            if (!NeutronMPService.getServiceCallbacks(NeutronMPService.this).isLockScreenArt())
                return;

            builder.putBitmap(MediaMetadata.METADATA_KEY_ART, NeutronMPService.this.getArtworkCopy());
            builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, NeutronMPService.this.getArtworkCopy());
        }

        public void putUserRating(MediaMetadata.Builder builder)
        {
            if (builder == null) return;
            Rating rating = Rating.newStarRating(Rating.RATING_5_STARS,
                    NeutronMPService.this.pendingRoute);
            if (rating != null)
                builder.putRating(MediaMetadata.METADATA_KEY_USER_RATING, rating);
        }

        public void setVolumeLevel(int level)
        {
            volumeProvider.setLevel(level);
        }

        public final long getActions()
        {
            if (NeutronMPService.this.isPlaying())
                return PlaybackState.ACTION_STOP |
                        PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_REWIND |
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackState.ACTION_SKIP_TO_NEXT |
                        PlaybackState.ACTION_FAST_FORWARD |
                        PlaybackState.ACTION_SET_RATING |
                        PlaybackState.ACTION_SEEK_TO |
                        PlaybackState.ACTION_PLAY_PAUSE |
                        PlaybackState.ACTION_PLAY_FROM_SEARCH;
            return PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_REWIND |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_FAST_FORWARD |
                    PlaybackState.ACTION_SET_RATING |
                    PlaybackState.ACTION_SEEK_TO |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_PLAY_FROM_SEARCH;
        }

        public float getVolume()
        {
            return volumeProvider.getVolumeRatio();
        }

        public void configureVolume()
        {
            if (session == null) return;

            boolean hadProvider = (volumeProvider != null);

            if (NeutronMP.isSettingTrue("RemoteVolume"))
            {
                if (volumeProvider == null)
                {
                    int currentVolume = NeutronMPService.getVolumeLevel(NeutronMPService.this) *
                            100 / 10000;

                    volumeProvider = new RemoteVolumeProvider(
                            VolumeProvider.VOLUME_CONTROL_ABSOLUTE,
                            100, currentVolume);
                    session.setPlaybackToRemote(volumeProvider);
                }
            }
            else
            {
                volumeProvider = null;

                AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();

                audioBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
                audioBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
                audioBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);

                AudioAttributes attributes = audioBuilder.build();
                if (attributes != null)
                    session.setPlaybackToLocal(attributes);

                if (hadProvider)
                {
                    NeutronMPService service = NeutronMPService.this;
                    NeutronMPService.forwardVolumeLevel(service, NeutronMPService.getVolumeLevel(service));
                }
            }
        }

        public void publishState()
        {
            publishPlaybackState(NeutronMPService.this.position);
        }

        public void publishPlaybackState(long position)
        {
            if (session == null) return;

            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

            stateBuilder.setState(NeutronMPService.this.isPlaying() ?
                    PlaybackState.STATE_PLAYING :
                        PlaybackState.STATE_PAUSED, position, NeutronMPService.this.getPlaybackSpeed());
            stateBuilder.setActions(getActions());

            stateBuilder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP",
                    "Loop", NeutronMPService.this.getLoopModeIcon());
            stateBuilder.addCustomAction("com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE",
                    "Shuffle", NeutronMPService.this.getShuffleIcon());

            PlaybackState playbackState = stateBuilder.build();
            if (playbackState != null)
                session.setPlaybackState(playbackState);
        }

        public void requestRefresh()
        {
            NeutronMPService.this.scheduleDelayedUpdate();
        }
    }

    public class MediaContentObserver extends ContentObserver
    {
        public MediaContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return super.deliverSelfNotifications();
        }

        // Coalesces bursts of changes into one delayed message
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            if (NeutronMPService.isServiceIdle(NeutronMPService.this))
                return;
            NeutronMPService.this.serviceHandler.removeMessages(46);
            NeutronMPService.this.serviceHandler.sendEmptyMessageDelayed(46, 250L);
        }
    }

    public static class PlaybackStats
    {
        public int sampleRate;
        public int channels;
        public int bitsPerSample;
        public int bitrate;
        public int format;
        public int bufferSize;
        public int latency;
        public long totalBytes;
        public long totalTime;
    }

    public static class StateFlags
    {
        public boolean first;
        public boolean second;
        public long firstTime;
        public long secondTime;
    }

    public class UriRequestQueue
    {
        public int count = 0;
        public final ArrayList uris = PathCheck.getExternalStorageUris(NeutronMPService.this,
                MediaIntents.getDirectoryName(MediaIntents.DirectoryType.MUSIC));
        public final Iterator iterator = uris.iterator();

        // Hands the next URI over; an empty list is handled once with null
        public void requestNext()
        {
            if (count > 0 && !iterator.hasNext())
            {
                NeutronMPService.this.clearPlaylistCursor();
                return;
            }
            count++;
            PathCheck.requestTreeAccess(NeutronMPService.this, !uris.isEmpty() ? (Uri) iterator.next() : null);
        }
    }

    public class CoreResultCallback implements BooleanCallback
    {
        @Override
        public void onResult(boolean success)
        {
            // Failure calls sendStatus(false) and returns, so onCallbackSuccess runs only
            // when success is true.
            if (!success)
            {
                NeutronMPService.this.sendStatus(false);
                return;
            }
            NeutronMPService.this.sendReady();
        }
    }

    public static class TrackStrings
    {
        public String first;
        public String second;
        public String third;
    }

    // ---- Engine commands

    public static void runCommand(NeutronMPService service, int command) {
        service.sendCoreActionSimple(command);
    }

    public void clearPlaylistCursor() {
        playlistCursor = null;
        pcursor = null;
    }

    public void postCommand(final int command, final int value) {
        serviceHandler.obtainMessage(29, new Runnable() {
            @Override
            public void run() {
                sendCoreActionWithValue(command, value, 0L);
            }
        }).sendToTarget();
    }

    public void scheduleCommand(int command) {
        postCommand(command);
    }

    public void sendCommand(int command) {
        sendCoreActionSimple(command);
    }

    public void sendSetting(int setting, int value) {
        sendCoreActionWithValue(setting, value, 0L);
    }

    public void sendSettingValue(int setting, int value, long extra) {
        sendCoreActionWithValue(setting, value, extra);
    }

    public void postEvent(int event, int value, long extra) {
        postEvent(event, value, 0, extra);
    }

    public void postEvent(int event, int value, int arg) {
        postEvent(event, value, arg, 0L);
    }

    public void postEvent(final int event, final int value, final int arg, final long extra) {
        serviceHandler.obtainMessage(58, new Runnable() {
            @Override
            public void run() {
                sendCoreAction(event, value, arg, extra);
            }
        }).sendToTarget();
    }

    public void postRunnable(final int action, final int x, final int position, final long item, int delay) {
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(59, new Runnable() {
            @Override
            public void run() {
                sendCoreAction(action, x, position, item);
            }
        }), delay);
    }

    public void postTimedCommand(int command, int value, long time) {
        serviceHandler.removeMessages(60);
        final int c = command;
        final long t = time;
        serviceHandler.obtainMessage(60, new Runnable() {
            @Override
            public void run() {
                sendCoreActionWithValue(c, 0, t);
            }
        }).sendToTarget();
    }

    public void scheduleDelayed(final int command, int delay) {
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(61, new Runnable() {
            @Override
            public void run() {
                sendCoreActionSimple(command);
            }
        }), delay);
    }

    public static void postMediaAction(NeutronMPService service, int command) {
        service.postCommand(command);
    }

    public static void postKeyAction(NeutronMPService service, int command, int value) {
        service.postCommand(command, value);
    }

    public void sendButtonCommand(int command, int value) {
        postCommand(command, value);
    }

    // A button action waits for further clicks; message 12 carries it.
    public void scheduleButtonAction(final int action, int delay) {
        clickState = action;
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(12, new Runnable() {
            @Override
            public void run() {
                handleButtonAction(action);
            }
        }), delay);
    }

    // 4 is a single click of play/pause, which toggles; other actions are engine commands.
    public void handleButtonAction(int action) {
        clickState = 0;
        if (action == 4) {
            sendButtonCommand(isPlaying() ? 0 : 1, 0);
            return;
        }
        sendButtonCommand(action, 0);
    }

    // ---- Playback state

    public boolean isPlaying() {
        return playMode == 1;
    }

    public boolean isStopped() {
        return playMode == 0;
    }

    public boolean hasActiveMedia() {
        return hasMedia;
    }

    public boolean isPlayerReady() {
        return hasMedia;
    }

    public boolean isOutputActive() {
        return isPlaying() || hasMedia;
    }

    public boolean isAudioOutputActive() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isMusicActive();
    }

    public boolean hasDuration() {
        return duration > 0;
    }

    public boolean showsDuration() {
        return hasDuration();
    }

    // State 2 (idle): the idle notification out of the foreground, stopping when allowed. States
    // 3 (close while bound) and 4 (shutdown with no activity): release and stop, or restart the
    // app once restored settings finished its activity.
    public void setState(int state) {
        lastState = state;
        if (state == 2) {
            leaveForeground();
            notificationState = showIdleNotification();
            stopIfIdle();
        } else if (state == 3 || state == 4) {
            if (connected) {
                teardown();
                NeutronMP.restartApplication(this);
                return;
            }
            stopAndRelease();
        }
    }

    // The A2DP sink state: connected (2) sets route flag 8, disconnected (0) reports it removed.
    public void setPausedFlag(int value) {
        if (value == 2) {
            addServiceFlags(this, 8);
        } else if (value == 0 && (pendingFlags & 8) != 0) {
            postDelayedIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    // A volume of position steps out of total, kept on the 0..10000 scale.
    public void setProgress(int position, int total) {
        onVolumeChanged(position, total);
    }

    public void setShuffle(boolean enabled) {
        shuffle = enabled;
        postCommand(37, enabled ? 1 : 0);
        updateControlWidgets();
    }

    public void setLoop(boolean enabled) {
        repeatMode = enabled;
        postCommand(36, enabled ? 1 : 0);
        updateControlWidgets();
    }

    public void toggleAuxMode() {
        auxMode = !auxMode;
        setLoop(auxMode);
    }

    public void toggleRepeat() {
        setLoop(!repeatMode);
    }

    public static void cycleLoopMode(NeutronMPService service) {
        service.toggleAuxMode();
    }

    public static void cycleShuffleMode(NeutronMPService service) {
        service.setShuffle(!service.shuffle);
    }

    public void applyRepeatMode(int mode) {
        loopMode = mode;
        repeatMode = mode != 0;
    }

    // The media session's side of updateReceivers: deactivated, or released with release set.
    public void applyAuxState(boolean release) {
        unregisterMediaSession(release);
    }

    // Actions that arrive before the engine session is bound wait here; startSession sends them.
    public final List<ActionIntent> queuedActions = new ArrayList<>();

    public void startOrStop(boolean fromClosedWindow, boolean needStart, ActionIntent action) {
        if (needStart) {
            startCoreIfNeeded();
        }
        if (action != null) {
            if (!bound) {
                queuedActions.add(action);
                return;
            }
            handleAction(action.intent, action.action);
        }
    }

    public void forceState(boolean changed, boolean paused, long duration, long position) {
        if (changed) {
            this.duration = duration;
            this.position = position;
        }
        playMode = paused ? 2 : 1;
        publishState(false, true, position, duration);
    }

    public void publishState(boolean mediaChanged, boolean modeChanged, long oldPosition, long oldDuration) {
        // Playback that starts asks for audio focus (message 40) when the AudioFocus setting is on.
        if (modeChanged && isPlaying() && settings.isAudioFocusEnabled()) {
            setVolumeLevel(true);
        }
        onPlaybackStateChanged(mediaChanged, modeChanged, oldPosition, oldDuration);
        updateNotification();
        requestUpdate();
    }

    // Positions are in milliseconds; the clock fields are filled for the time texts.
    public void onPlaybackInfo(PlaybackInfo info) {
        position = info.position;
        if (info.duration > 0) {
            duration = info.duration;
        }
        long elapsed = position / 1000;
        long remaining = Math.max(0L, duration - position) / 1000;
        info.hours = (int) (elapsed / 3600);
        info.minutes = (int) (elapsed / 60 % 60);
        info.seconds = (int) (elapsed % 60);
        info.remainingHours = (int) (remaining / 3600);
        info.remainingMinutes = (int) (remaining / 60 % 60);
        info.remainingSeconds = (int) (remaining % 60);
        info.remaining = remaining * 1000;
        playbackInfo = info;
        updateTimeText();
        updateDisplayWidgets(4);
    }

    public void onCoverArt(CoverArt art) {
        setCover(art);
    }

    public String getLiveTimeText() {
        return formatPosition();
    }

    public void maybeSyncState(boolean mediaChanged, boolean modeChanged) {
        if (mediaChanged || modeChanged) {
            updateDisplayWidgets(15);
        }
        if (modeChanged) {
            updateControlWidgets();
        }
    }

    public void refreshState(boolean force) {
        updateNotification();
        if (force) {
            requestUpdate();
        }
    }

    public void refreshMetadata(boolean active) {
        if (active && mediaSessionController != null) {
            mediaSessionController.publishMetadata();
        }
    }

    public void updateMetadata() {
        refreshMetadata(true);
    }

    public void updateApiControls() {
        if (mediaSessionController != null) {
            mediaSessionController.publishState();
        }
    }

    public void sendTrackInfo() {
        updateMetadata();
        updateDisplayWidgets(1);
    }

    public void applyPlaybackState(boolean enabled, int first, int second) {
        if (enabled) {
            sendCoreActionPair(first, second);
        }
    }

    public void applyPauseState(boolean paused) {
        charging = paused;
        sendSettingValue(26, 12, paused ? 1 : 0);
    }

    public void setOptionToggle(boolean enabled) {
        optionToggle = enabled;
        sendSetting(38, enabled ? 1 : 0);
    }

    // ---- Notifications

    public boolean hasBackgroundTask() {
        return NeutronMP.getSetting("BGTaskDesc").length() != 0;
    }

    public boolean isOngoing() {
        return isPlaying() || hasBackgroundTask();
    }

    public boolean keepsIdleNotification() {
        return hasBackgroundTask() || alarmEnabled;
    }

    public int getNotificationIcon() {
        return getPlayNotificationIcon();
    }

    public PendingIntent createContentIntent(String action, int flags) {
        return NeutronMP.createLaunchPendingIntent(getApplicationContext(), action, flags);
    }

    public boolean isNotificationPosted(String channelId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (channelId.equals(sbn.getNotification().getChannelId())) {
                    return true;
                }
            }
        }
        return false;
    }

    // The idle notification is posted under the service's notification id; bit 1 of
    // postedNotifications records it.
    public void postNotification(Notification notification) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notification != null) {
            nm.notify(notificationId, notification);
            postedNotifications |= 1;
        }
    }

    public void startForegroundNotification(Notification notification) {
        if (notification == null) {
            return;
        }
        showNotification(notification);
        foregroundStarted = true;
        postedNotifications |= 2;
    }

    public boolean isIdleNotificationShown() {
        return (postedNotifications & 1) != 0;
    }

    public boolean isActiveNotificationShown() {
        return (postedNotifications & 2) != 0;
    }

    public boolean hasIdleFlag() {
        return (notificationCounter & 1) != 0;
    }

    public boolean hasActiveFlag() {
        return (notificationCounter & 2) != 0;
    }

    public boolean isInForeground() {
        return foregroundStarted;
    }

    public void leaveForeground() {
        stopForeground(true);
        foregroundStarted = false;
        postedNotifications &= ~2;
    }

    public void removeNotification() {
        cancelNotifications();
    }

    public void saveNotifications() {
        postedNotifications = 0;
    }

    // Active while something plays or is loaded, idle otherwise.
    public NotificationState refreshNotification() {
        if (isPlaying() || hasMedia) {
            return updateNotificationState();
        }
        return showIdleNotification();
    }

    public void updateNotification() {
        updateNotificationState(isPlaying() ? NotificationState.NOTIFICATION__ACTIVE : NotificationState.NOTIFICATION__IDLE);
    }

    public void updateForegroundState() {
        if (isPlaying() && !isInForeground()) {
            updateNotification();
        }
    }

    public void refreshIdleState() {
        notificationState = showIdleNotification();
    }

    public void refreshWidgets() {
        updateDisplayWidgets(15);
        updateControlWidgets();
    }

    public void setWidgetEnabled(int type, boolean enabled) {
        setChannelActive(type, enabled);
        refreshWidgetState();
        updateWidgets2();
        if (enabled) {
            refreshWidgets();
        }
    }

    // An audio focus change, handled on the service thread.
    public void postWidgetMessage(final int focusChange) {
        serviceHandler.obtainMessage(62, new Runnable() {
            @Override
            public void run() {
                if (audioFocusController != null) {
                    AudioFocusController.dispatchFocusChange(audioFocusController, focusChange);
                }
            }
        }).sendToTarget();
    }

    // ---- What the widgets and notifications show

    public int getProgress(float scale) {
        return duration > 0 ? (int) (scale * position / duration) : 0;
    }

    public boolean isProgressHidden() {
        return !hasDuration();
    }

    public int getLoopModeIcon() {
        return auxMode ? DrawableIds.button_loop_on_ntf_mstyle : DrawableIds.button_loop_off_ntf_mstyle;
    }

    public int getShuffleIcon() {
        return shuffle ? DrawableIds.button_shuffle_on_ntf_mstyle : DrawableIds.button_shuffle_off_ntf_mstyle;
    }

    // ---- Lifecycle and engine

    public boolean isShuttingDown() {
        return shutDown || !running;
    }

    public void startCore(int mode) {
        startRequested = true;
        startMode = mode;
        NeutronMP.launchMainActivity(this);
    }

    public void maybeStopCore() {
        if (!hasActiveMedia() && !alarmEnabled && !isBound()) {
            scheduleSleepTimeout();
        }
    }

    // Stops what plays; the engine runs on.
    public void stopEngine() {
        if (isPlaying()) {
            sendCoreActionSimple(0);
        }
    }

    public void stopIfIdle() {
        if (canTerminateNow(0)) {
            stopSelf();
        }
    }

    public int buildTerminateRequest(int reason, boolean now) {
        return now ? reason : -reason;
    }

    public void releaseResources() {
        releaseWakeLock();
        releaseWifiLock();
        releaseAudioFocus();
    }

    public void setMediaSession(MediaSessionController session) {
        if (mediaSessionController != null && mediaSessionController != session) {
            mediaSessionController.deactivate(true);
        }
        mediaSessionController = session;
    }

    public void releaseSession() {
        unregisterMediaSession(true);
    }

    public void releaseSession2() {
        releaseSession();
        stopScrobbler();
    }

    public void startMediaSession() {
        registerMediaSession();
    }

    public void startRemoteControl() {
        if (legacyController != null) {
            legacyController.registerClient();
        }
    }

    public boolean isSessionActive() {
        return mediaSessionController != null && mediaSessionController.isActive();
    }

    public void stopScrobbler() {
        scrobbler = null;
    }

    public void stopMediaBrowserService() {
        NeutronMPMediaBrowserService browser = NeutronMPMediaBrowserService.getInstance();
        if (browser != null) {
            browser.stopSelf();
        }
    }

    public void refresh() {
        refreshState(true);
    }

    public boolean isSuspended() {
        return stopped;
    }

    public void finishStartup() {
        if (!isBound() && !isPlaying()) {
            stopIfIdle();
        }
    }

    public void delayedStart(boolean force) {
        if (force || !started) {
            startCoreIfNeeded();
        }
    }

    public boolean isHwDeviceChanged(String command) {
        return command != null && command.startsWith("HW_");
    }

    // The wake alarm fires at the next alarmHour:alarmMinute; a disabled one is cancelled.
    public void updateAlarm() {
        long trigger = 0L;
        if (alarmEnabled) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(NeutronMP.now());
            calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
            calendar.set(Calendar.MINUTE, alarmMinute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() <= NeutronMP.now()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            trigger = calendar.getTimeInMillis();
        }
        scheduleAlarm(trigger);
        updateNotification();
    }

    public boolean isWiredConnected() {
        return (getAudioRouteFlags() & 1) != 0;
    }

    public void cancelPendingStart(boolean stopPlayback) {
        startRequested = false;
        serviceHandler.removeMessages(41);
        if (stopPlayback) {
            autoplay = false;
        }
    }

    public void setBusyFlag() {
        serviceStateFlags |= 8;
    }

    public boolean isAdvancedMode() {
        return isRemoteVolume() && mediaSessionController != null;
    }

    public boolean shouldShowVolumeUi() {
        return !inBackground;
    }

    public boolean needsWakeLock() {
        return isPlaying();
    }

    public void enableLowPower() {
        forceActive = false;
        releaseWifiLock();
        updateWakeLock();
    }

    public void disableLowPower() {
        updateWakeLock();
    }

    public void onBackgroundChanged(boolean background) {
        sendSettingValue(26, 13, background ? 1 : 0);
    }

    public void stopUiUpdates() {
        serviceHandler.removeMessages(33);
    }

    public void startUiUpdates() {
        serviceHandler.sendEmptyMessage(33);
    }

    public void refreshUi() {
        requestStatusUpdate();
    }

    public void applyScreenState(boolean screenOn) {
        sendSettingValue(26, 14, screenOn ? 1 : 0);
    }

    public void onScreenStateChanged(boolean screenOn) {
        serviceHandler.obtainMessage(7, screenOn ? 1 : 0, 0).sendToTarget();
    }

    public void turnScreenOn(boolean on) {
        NeutronMPCore core = getCore();
        if (core != null) {
            core.postKeepScreenOn(on);
        }
    }

    public void gainFocus(boolean request) {
        if (audioFocusController == null) {
            return;
        }
        if (request) {
            audioFocusController.requestFocus(this);
        } else {
            audioFocusController.releaseFocus(this);
        }
    }

    public void enableAudioFocus() {
        if (audioFocusController == null) {
            audioFocusController = new AudioFocusController();
        }
        audioFocusController.initFocus(this);
        audioFocusController.requestFocus(this);
    }

    public void disableAudioFocus() {
        releaseAudioFocus();
    }

    public void releaseAudioFocus() {
        if (audioFocusController != null) {
            audioFocusController.releaseFocus(this);
        }
    }

    public void destroyFocusHelper() {
        releaseAudioFocus();
        audioFocusController = null;
    }

    public void updateConnections() {
        if (connectivityReceiver != null) {
            sendSettingValue(26, 15, connectivityReceiver.isVpnActive() ? 1 : 0);
        }
    }

    // One step of the music stream; the settings observer hands the new level to the engine.
    public void stepVolume(boolean up) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    shouldShowVolumeUi() ? AudioManager.FLAG_SHOW_UI : 0);
        }
    }

    public void updateAdvanced() {
        if (mediaSessionController != null) {
            mediaSessionController.configureVolume();
        }
    }

    public void onVolumeChanged(int volume, int max) {
        volumeLevel = max > 0 ? volume * 10000 / max : 0;
    }

    public static int getVolumeLevel(NeutronMPService service) {
        return service.volumeLevel;
    }

    public static boolean isStateLocked(NeutronMPService service) {
        return service.stateFlags != 0;
    }

    public static int getLockedState(NeutronMPService service) {
        return service.lastState;
    }

    public static ClientLink getClientLink(NeutronMPService service) {
        return service.clientLink;
    }

    public static MediaPlayer getSilencePlayer(NeutronMPService service) {
        return service.silencePlayer;
    }

    public static void setSilencePlayer(NeutronMPService service, MediaPlayer player) {
        service.silencePlayer = player;
    }

    public void notifyStateListener() {
        sendStatus(false);
    }

    public String getStorageRoot() {
        File root = StorageUtil.getExternalStorageRoot(this);
        return root != null ? root.getAbsolutePath() : getFilesDir().getAbsolutePath();
    }

    public int invokeReflective(String name) {
        try {
            Method method = Environment.class.getMethod(name);
            Object result = method.invoke(null);
            return result instanceof Boolean ? (((Boolean) result) ? 1 : 0) : 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    public boolean isPluggedIn(boolean wireless) {
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
        return wireless ? plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS : plugged != 0;
    }

    public boolean isSupported() {
        return hasDuration();
    }

    public String resolveUri(Uri uri) {
        return "file".equals(uri.getScheme()) ? uri.getPath() : null;
    }

    // The ringtone's result: a plain message, not a fatal error.
    public void persistValue(final String message) {
        new Handler(Looper.getMainLooper()).post(() -> NeutronMP.showToast(this, message));
    }

    public boolean updateArtwork() {
        CoverArt art = coverArt;
        Bitmap bitmap = null;
        if (art != null && art.data != null) {
            bitmap = BitmapLoader.decodeScaledBytes(art.data, 512, 512);
        }
        boolean changed = bitmap != artwork;
        artwork = bitmap;
        return changed;
    }

    public void clearArtwork() {
        artwork = null;
    }

    public void applyArtwork(ArtworkData data) {
        if (data != null) {
            CoverArt art = new CoverArt();
            art.source = data.path;
            art.data = data.data;
            setCover(art);
        }
    }

    public static void enableProximitySensor(NeutronMPService service) {
        service.startLyricsLoader();
    }

    public static void disableProximitySensor(NeutronMPService service) {
        if (service.proximityController != null) {
            service.proximityController.stop();
            service.proximityController = null;
        }
    }

    public static void enableDirectUsb(NeutronMPService service) {
        service.startUsbOutput();
    }

    public static void disableDirectUsb(NeutronMPService service) {
        if (service.usbDeviceManager != null) {
            service.usbDeviceManager.stop();
            service.usbDeviceManager = null;
        }
    }

    public void updateAvrcp(boolean broadcast) {
        if (broadcast && settings.isAvrcpEnabled()) {
            broadcastPlayerState("com.android.music.metachanged", true);
        }
    }

    public void refreshMediaButtonState() {
        if (settings.isMediaButton()) {
            registerMediaButtonReceiver();
        } else {
            unregisterMediaButtonReceiver();
        }
    }

    public void updateHardwareEffects() {
        updateEffect(settings.isEfxHardware());
    }

    public void updateEffect(boolean enabled) {
        setAudioEffectSession(enabled, getAudioSessionId());
    }

    public static void updateAudioSession(NeutronMPService service) {
        service.updateHardwareEffects();
    }

    public void updateClockMode() {
        updateTimeText();
        updateDisplayWidgets(4);
    }

    public void postAction(boolean now) {
        if (now) {
            requestUpdate();
        } else {
            scheduleDelayedUpdate();
        }
    }

    public void startSecondaryHelper() {
        if (legacyController == null) {
            legacyController = new RemoteControlController();
        }
    }

    public void showUi() {
        NeutronMP.launchMainActivity(this);
    }

    public void handleStorageChange() {
        scheduleTick2();
    }

    public void sendHandlerFlag(boolean on) {
        sendSettingValue(26, 16, on ? 1 : 0);
    }

    public void setEnabled(boolean enabled) {
        widgetsEnabled = enabled;
    }

    public void openEqualizer() {
        Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        intent.putExtra("android.media.extra.AUDIO_SESSION", getAudioSessionId());
        intent.putExtra("android.media.extra.PACKAGE_NAME", getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void vibrate(int ms) {
        if (!NeutronMP.isHapticFeedbackEnabled(this)) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrateOneShot(vibrator, ms);
        }
    }

    public void applySetting(int setting) {
        sendSetting(setting, 1);
    }

    public void reloadSettings() {
        settings.loadSettings();
    }

    public boolean canRequestPurchase() {
        return resultHandler != null || tryAcquireCore();
    }

    public boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void retryRelease() {
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(63, new Runnable() {
            @Override
            public void run() {
                releasePendingTask();
            }
        }), 500);
    }

    public void handleUpdate(NeutronMPService service, boolean fromClosedWindow) {
        if (fromClosedWindow) {
            updateNotification();
        }
        refreshWidgets();
    }

    public static void applyUpdate(NeutronMPService service, boolean force, boolean widgets) {
        service.refreshState(force);
        if (widgets) {
            service.refreshWidgets();
        }
    }

    // ---- Called by the activity, the engine's callbacks, receivers and widgets

    public static void startFromReceiver(Context context, boolean play) {
        scheduleIdleAlarm(context, play);
    }

    public static void startFromMediaBrowser(NeutronMPMediaBrowserService browser) {
        scheduleIdleAlarm(browser, false);
    }

    public interface ServiceCallback {
        void onFolderAdded();
    }

    public ServiceCallback getServiceCallback() {
        return playlistCursor;
    }

    public NeutronMPCore getCoreActivity() {
        return getCore();
    }

    public void setCoreActivity(NeutronMPCore core) {
        synchronized (coreLock) {
            coreRef = core != null ? new WeakReference<NeutronMPCore>(core) : null;
        }
    }

    public void setStatus(int status) {
        setState(status);
    }

    public void handleViewIntent(Intent intent) {
        postIntentMessage(intent);
    }

    public void handlePlayFromSearch(Intent intent) {
        postIntent(intent);
    }

    public void onDocumentTreeResult(int resultCode, Intent data) {
        postActivityResult(resultCode, data);
    }

    public ServiceSettings getSettings() {
        return settings;
    }

    public void onActivityFocusChanged(boolean focused) {
        if (focused) {
            requestStatusUpdate();
        }
    }

    public void release() {
        stopAndRelease();
    }

    public boolean isReady() {
        return started;
    }

    public void sendEvent(int event, int value) {
        sendCoreActionWithValue(event, value, 0L);
    }

    public void sendEvent(int event, char value) {
        sendCoreActionWithValue(event, value, 0L);
    }

    public void sendKey(int event, int keyCode, int modifiers) {
        sendCoreAction(event, 0x41, keyCode, modifiers);
    }

    public void sendMediaKey(int action, int keyCode, boolean isRepeat) {
        handleMediaKey(action, keyCode, isRepeat);
    }

    public void volumeUp() {
        sendDelayedMessage(64, 1, 0, 100);
    }

    public void volumeDown() {
        sendDelayedMessage(64, 0, 0, 100);
    }

    public void onStoragePermissionResult() {
        lookupStorage();
    }

    public void onSearchResult() {
        requestStatusUpdate();
    }

    public void setActivityActive(boolean active) {
        setInBackground(!active);
    }

    // Installs the assets and starts the engine with the installer's paths; the activity then
    // builds its GL view (message 17).
    public void startSession(boolean restart, boolean fromWidget, ActionIntent action) {
        if (!started) {
            running = true;
            initialized = true;
            AssetInstaller installer = acquireAssets();
            if (installer == null) {
                return;
            }
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int result = NeutronMP.APPStart(this, dm.widthPixels, dm.heightPixels,
                    Math.max(dm.widthPixels, dm.heightPixels), dm.densityDpi, "", "",
                    installer.selectedPath, installer.basePath, installer.cachePath,
                    getFilesDir().getAbsolutePath(), installer.rootPath, installer.homePath,
                    installer.libPath, AppUtil.getLocaleName(this), getApplicationInfo().sourceDir);
            if (result != 0) {
                sendCoreObjectMessage(8, getString(StringIds.fail_service));
                return;
            }
            started = true;
            idle = true;
            coreReady = true;
            bound = true;
            // the receivers that teardown unregisters
            registerHeadsetReceiver();
            startDeviceMonitor();
            registerShutdownReceiver();
            registerStorageReceiver();
            registerSettingsObserver();
            loadWidgetColors();
            registerPowerReceiver();
            registerConnectivityReceiver();
            registerScreenMonitor();
            scheduleTick();
            sendHapticFeedbackSetting();
            refreshWidgetState();
            updateWidgets2();
            setLoadingProgress(100);
        }
        if (action != null) {
            startOrStop(false, false, action);
        }
        while (!queuedActions.isEmpty()) {
            ActionIntent queued = queuedActions.remove(0);
            handleAction(queued.intent, queued.action);
        }
        sendCoreMessage(17);
    }

    public void setLoadingProgress(int percent) {
        NeutronMPCore core = getCore();
        if (core != null) {
            core.postProgress(percent);
        }
    }

    public void activatePurchase(int market) {
        serviceHandler.obtainMessage(54, market, 0).sendToTarget();
    }

    public void buttonPressFeedback(int ms) {
        vibrate(ms);
    }

    public void setHibernate(boolean enable) {
        forceActive = !enable;
        updatePowerMode();
    }

    public void setRingtone(String path, String title, String artist) {
        requestRingtone(path, title, artist);
    }

    public void handleSettingChanged(String key) {
        settings.applySetting(key);
    }

    public void updateSettings(int quirks) {
        settings.loadSettings();
        loadWidgetColors();
    }

    public void handleAlbumArtUpdated(String path, byte[] data) {
        postArtwork(path, data);
    }

    public void handleTrackStateUpdated(int state, long id, String artist, String albumArtist, String album, String title, long position, long remaining, int index, int count) {
        postTrackInfo(state, id, artist, albumArtist, album, title, position, remaining, index, count);
    }

    public void handleWakeTimerSet(boolean enabled, int hour, int minute) {
        applyWakeTimer(enabled, hour, minute);
    }

    public void setGlobalAudioGain(float gain) {
        setVolumeLevel((int) (gain * 10000));
    }

    public float getGlobalAudioGain() {
        return getVolume();
    }

    public void handleMiscEvent(String session, String message) {
        dispatchCommand(session, message);
    }

    public void handleTrackProgressUpdated(int status, int index, int count, int position, int duration, int buffer, int flags, long start, long end) {
        postPlaybackInfo(status, index, count, position, duration, buffer, flags, start, end);
    }

    public void handleTrackRatingUpdated(long id, int rating) {
        updatePlayState(id, rating);
    }

    public void onExactAlarmPermissionGranted() {
        updateAlarm();
    }

    public boolean isMediaBrowserEnabled() {
        return NeutronMP.isSdkAtLeast21();
    }

    public void setMediaBrowserConnected(boolean connected, boolean playing) {
        if (connected) {
            registerMediaSession();
        }
    }

    public void onSystemUiConnected() {
        requestStatusUpdate();
    }

    public void executeCommand(String command) {
        postMessageText(command);
    }

    public void onUsbDeviceChanged(UsbDevice device, boolean attached) {
        reportUsbDevice(device, attached);
    }

    public boolean usesMediaSession() {
        return hasMediaSessionHelper();
    }

    public boolean isPromptSuppressed() {
        return getCore() == null;
    }

    public class DeviceMonitor extends AudioDeviceCallback {
        // Registers for audio device changes; each change posts the headset intent path.
        public boolean start() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return false;
            }
            audioCallback = this;
            audioManager.registerAudioDeviceCallback(this, null);
            return true;
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            cacheAudioRouteFlags();
            addServiceFlags(NeutronMPService.this, audioRouteFlags & 8);
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            int before = audioRouteFlags;
            cacheAudioRouteFlags();
            if ((before & ~audioRouteFlags) != 0) {
                postDelayedIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
        }
    }
}
