package com.ralbenex.mp;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioDeviceCallback;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;
import unnamed.ActivityResultHandler;
import unnamed.DrawableIds;
import unnamed.ResultCallback;
import unnamed.StringIds;

public class NeutronMPService extends Service {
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
    /**
     * These two use ".LOOP" and ".SHUFFLE", unlike the underscore style of the others. Senders
     * must match exactly.
     */
    public static final String ACTION_PLAYER_MODE_LOOP = "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP";
    public static final String ACTION_PLAYER_MODE_SHUFFLE = "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE";
    public static final String ACTION_SEARCH = "com.ralbenex.mp.ACTION_SEARCH";

    public ButtonState playState;
    public ServiceHandler serviceHandler;
    public WeakReference coreRef = null;
    public final Object coreLock = new Object();
    public final IBinder binder = new LocalBinder();

    public int volumeLevel = 0;
    public long volumeChangeTime = 0L;
    public int targetVolume = 0;
    public long mediaId = 0L;

    public boolean bound = false;
    public long lastSeekTime = 0L;
    public boolean isDucked = false;
    public boolean foreground = false;
    public boolean shuffle = false;
    public ActivityResultHandler aacPlayer = null;
    public boolean isStopRequested = false;

    public ExternalStorageBroadcastHandler storageReceiver = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public Object audioCallback = null;
    public EqualizerController browserHelper = null;
    public PowerBroadcastHandler powerReceiver = null;
    public MediaStoreObserver settingsObserver = null;
    public AudioFocusController statusTracker = null;

    public String placeholder = new String("-");
    public PlaybackInfo playbackInfo = null;
    public String artKey = null;
    public Bitmap artwork = null;

    public int retryCount = 0;
    public boolean autoResume = true;
    public int bufferProgress = 0;
    public int bufferCount = 0;
    public boolean widgetsEnabled = false;
    public boolean charging = false;
    public boolean autoplay = false;
    public int notifyMode = 0;
    public boolean coreAttached = false;
    public final PlaybackController broadcastSettings = new PlaybackController();
    public int defaultColor = -1;
    public int activeMode = 0;

    /**
     * Pairs an intent with the action to act on. The intent may be null when the service was
     * restarted without one.
     */
    public static class ActionIntent {
        public Intent intent;
        public String action;

        public ActionIntent(Intent intent1, String action1) {
            intent = intent1;
            action = action1;
        }
    }

    public class ExternalStorageBroadcastHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any mount, eject, unmount or removal triggers the same tick.
            scheduleTick2();
        }
    }

    public class MediaStoreObserver extends ContentObserver {
        public MediaStoreObserver(Handler paramHandler) {
            super(paramHandler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Settings changes are ignored while playback is locked.
            if (isPlaybackLocked(NeutronMPService.this))
                return;

            // Debounce: removing before re-posting collapses a burst of changes into one message
            // 46, sent 250 ms after the last change.
            serviceHandler.removeMessages(46);
            serviceHandler.sendEmptyMessageDelayed(46, 250);
        }
    }

    public static class PlaybackInfo {
        public int hours, minutes, seconds, totalHours, totalMinutes, totalSeconds, bitrate;
        public long position, duration;
    }

    public class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message goes to the static dispatcher on this handler's looper.
            NeutronMPService.dispatchMessage(NeutronMPService.this, msg);
        }
    }

    public static class ButtonState {
        public boolean changed, paused;
        public long position, duration;
    }

    public class ReadyCallback implements ResultCallback {
        @Override
        public void onResult(boolean success) {
            // Failure reports status 0. Success sends message 11.
            if (!success) {
                sendStatus(false);
                return;
            }

            sendReady();
        }
    }

    public static class TrackInfo {
        public String album, artist, title;
    }

    public final void playSearch(Intent intent, String query, Bundle bundle) {
        String query2 = "raw:";
        String focus;
        String album;
        String artist;
        String genre;
        String playlist;
        String title;

        // With an intent the query argument is replaced by the intent's QUERY extra. With only a
        // bundle the passed query is kept.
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

        // A missing focus or an empty query falls back to "raw:last".
        if ((focus == null) || TextUtils.isEmpty(query)) {
            search = query2 + "last";
        } else if (TextUtils.equals(focus, "vnd.android.cursor.item/*")) {
            if (TextUtils.isEmpty(query))
                search = query2 + "last";
            else
                search = query2 + query + "|artist:" + query;
        } else {
            // An unrecognised focus type sends the bare query with no field pairs.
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

        // The -1 is passed through to the core unchanged.
        NeutronMP.COREOnPlayFile("search-play://" + search, -1);
    }

    public void seekToPosition(int position, int retryCount) {
        this.retryCount = position;

        postEvent(position, 65, retryCount, 0L);
    }

    public final void registerStorageReceiver() {
        // Registers only once. Later calls are no-ops while a receiver is held.
        if (storageReceiver != null) {
            return;
        }

        storageReceiver = new ExternalStorageBroadcastHandler();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media mount broadcasts carry a file: data URI. An IntentFilter without a data scheme
        // does not match intents that have data, so without this line the receiver gets nothing.
        intentFilter.addDataScheme("file");
        MediaIntents.registerPrivateReceiver(this, storageReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an orientation change reposts message 51.
        if (newConfig.orientation != activeMode) {
            activeMode = newConfig.orientation;

            if (NeutronMP.isAlwaysTrue()) {
                postDelayedMessage(51);
            }
        }
    }

    @Override
    public void onCreate() {
        resetPlayback();

        coreAttached = true;

        NeutronMP.setServiceReference(this);

        refreshIdleState();
    }

    @Override
    public void onDestroy() {
        // Throwables from shutdown are caught so a failure does not escape the lifecycle callback.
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

        // Shown when no playback info is held.
        return getString(StringIds.time_zero);
    }

    /**
     * Returns a copy instead of the shared field, so a later recycle of artwork does not affect
     * the caller.
     */
    public Bitmap getArtworkCopy() {
        Bitmap current = artwork;
        Bitmap bitmap;

        if (current != null && !current.isRecycled()) {
            try {
                Bitmap.Config config = artwork.getConfig();
                // getConfig can return null for some formats, and copy needs a config, so
                // ARGB_8888 is used then.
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

        // May still be null if the logo decode failed.
        return bitmap;
    }

    public void setHeadsetPlugged(boolean plugged) {
        charging = plugged;

        // Command 29 carries the plugged state as 1 or 0.
        postCommand(29, plugged ? 1 : 0);
    }

    public final void postDelayedMessage(int message) {
        // Does nothing before the handler exists. Otherwise it debounces to one message, 100 ms
        // after the last call.
        if (serviceHandler == null)
            return;

        serviceHandler.removeMessages(message);
        serviceHandler.sendEmptyMessageDelayed(message, 100);
    }

    public void unregisterHeadsetReceiver() {
        // From API 23 the audio device callback is used instead of the A2DP receiver.
        if (NeutronMP.isSdkAtLeast23()) {
            unregisterAudioCallback();

            return;
        }

        if (a2dpReceiver != null) {
            unregisterReceiver(a2dpReceiver);
            a2dpReceiver = null;
        }
    }

    /**
     * Each call restarts the 300000 ms (5 minute) timer for message 48.
     */
    public final void schedulePlayerCheck(boolean viaCore) {
        serviceHandler.removeMessages(48);
        serviceHandler.sendEmptyMessageDelayed(48, 300000);

        // With the core, the result arrives later through ReadyCallback: message 11 on success,
        // status 0 on failure. Without it, status 0 is sent at once.
        if (viaCore && tryAcquireCore()) {
            aacPlayer.prepare(new ReadyCallback());

            return;
        }

        NeutronMP.getFallbackHandler();

        sendStatus(false);
    }

    /**
     * Returns null if no core was ever set or if the weakly held core has been collected. Read
     * under coreLock.
     */
    public final NeutronMPCore getCore() {
        synchronized (coreLock) {
            Reference ref = coreRef;
            if (ref != null)
                return (NeutronMPCore) ref.get();
        }
        return null;
    }

    public void postIntent(Intent intent) {
        // Intents are dropped if the handler does not exist yet.
        if (serviceHandler == null)
            return;

        serviceHandler.obtainMessage(19, intent).sendToTarget();
    }

    public final void updateForeground(boolean foregound) {
        // Only a change of state does anything, so repeated calls with the same value are ignored.
        if (foreground == foregound)
            return;

        foreground = foregound;

        if (foregound) {
            if (isPlaying()) {
                NeutronMPCore core = getCore();

                if ((core == null || !core.resumed) && broadcastSettings.shouldRefreshUi())
                    requestStatusUpdate();
            }

            // Tells the sync step whether the media id or the playing state changed since the last
            // transition.
            maybeSyncState(lastSeekTime != mediaId, isDucked != isPlaying());
        }

        // Snapshots the media id and playing state for comparison at the next transition. This
        // happens on both entering and leaving.
        lastSeekTime = mediaId;
        isDucked = isPlaying();
    }

    public final void postMessage(int message, Object obj) {
        postDelayedObject(message, obj, 100);
    }

    public void unregisterAudioCallback() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null && audioCallback != null)
            audioManager.unregisterAudioDeviceCallback((AudioDeviceCallback) audioCallback);
    }

    public final void startLoad() {
        // Acts as a once-only guard. The flag is set before tryStart, so a second call never
        // starts another load.
        if (isStopRequested)
            return;

        if (tryAcquireCore()) {
            isStopRequested = true;

            // The sleep timeout is scheduled either immediately when tryStart returns false, or
            // later from the callback.
            if (!aacPlayer.tryStart(new ResultCallback() {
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

            // Unbound: release everything now. Bound: send command 0 and start sleep timer 3.
            if (!bound) {
                stopAndRelease();
            } else {
                scheduleCommand(0);

                scheduleSleepTimer(3);
            }
        } else if (TextUtils.equals(action, ACTION_IDLE)) {
            cancelPendingStart(true);
            scheduleCommand(0);

            scheduleSleepTimer(2);
        } else if (TextUtils.equals(action, ACTION_PLAYER_NEXT)) {
            scheduleCommand(2);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PREV)) {
            scheduleCommand(3);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PNEXT)) {
            // PNEXT and PPREV both use command 39, with offsets 0 and -1.
            postCommand(39, 0);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PPREV)) {
            postCommand(39, -1);
        } else if (TextUtils.equals(action, ACTION_PLAYER_STOP)) {
            if (!isActive() && !isPlaying()) { if (autoplay) cancelPendingStart(true); }

            scheduleCommand(0);
        } else if (TextUtils.equals(action, ACTION_PLAYER_STOP_NF)) {
            if (!isActive())
                setBusyFlag();

            scheduleCommand(0);
        } else if (TextUtils.equals(action, ACTION_STOP_FULL)) {
            postCommand(0, 2);
        } else if (TextUtils.equals(action, ACTION_STOP_FULL_NF)) {
            if (!isActive())
                setBusyFlag();

            postCommand(0, 2);
        } else if (TextUtils.equals(action, ACTION_PLAYER_PLAY)) {
            scheduleCommand(1);
        } else if (TextUtils.equals(action, ACTION_UI)) {
            requestStatusUpdate();
        } else if (TextUtils.equals(action, ACTION_SEARCH)) {
            scheduleDelayed(17, 250);
        } else if (TextUtils.equals(action, ACTION_PLAYER_MODE_LOOP) || TextUtils.equals(action, ACTION_PLAYER_MODE_SHUFFLE)) {
            // Mode actions without an intent are ignored.
            if (intent != null) {
                if (TextUtils.equals(action, ACTION_PLAYER_MODE_SHUFFLE)) {
                    // A missing "v" extra keeps the current shuffle value.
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
            browserHelper.setVolume(vol);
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
        // Position and duration are always the latest values. Only the two flags accumulate.
        state.position = position;
        state.duration = duration;
        // Message 43 is posted with a 100 ms delay.
        postMessage(43, state);
        playState = state;
    }

    public void detachServiceLink() {
        if (statusTracker != null) {
            statusTracker.release(this);
            statusTracker = null;
        }
    }

    public final void updateWidgets2() {
        Context ctx = getApplicationContext();
        AppWidgetManager awm = AppWidgetManager.getInstance(ctx);

        if (awm != null) {
            // Ids 2, 3 and 5 are checked against MiniCtrl, Mini and Maxi. A query runs only for a
            // type not already registered.
            boolean has1 = isWidgetRegistered(2);
            boolean has2 = isWidgetRegistered(3);
            boolean has3 = isWidgetRegistered(5);

            int ids[];

            if (!has1) {
                ids = awm.getAppWidgetIds(new ComponentName(ctx, NeutronMPWidgetMiniCtrl.class));

                // A null or empty id array counts as no widget of that type.
                has1 = ids != null && ids.length != 0;

                updateStateSet(2, has1);
            }

            if (!has2) {
                ids = awm.getAppWidgetIds(new ComponentName(ctx, NeutronMPWidgetMini.class));

                has2 = ids != null && ids.length != 0;

                updateStateSet(3, has2);
            }

            if (!has3) {
                ids = awm.getAppWidgetIds(new ComponentName(ctx, NeutronMPWidgetMaxi.class));

                has3 = ids != null && ids.length != 0;

                updateStateSet(5, has3);
            }

            // True if any of the three widget types is present.
            widgetsEnabled = has1 || has2 || has3;
        }
    }

    public void dispatchIntent(Intent intent) {
        // A null intent or a null action is handled as ACTION_IDLE. A null action is dropped
        // entirely while bound.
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

        // The bound state is read once here, and the final handleAction call depends on that
        // value.
        boolean _bound = bound;

        // When unbound, these actions are not queued and are therefore dropped.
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
            // Play runs at once when bound and returns early, so it is never handled twice. When
            // unbound it is queued with the second flag set, unlike the other actions.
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

        // Bound: every action goes straight to handleAction. Unbound: actions were only queued
        // above through postPlayCommand.
        if (_bound)
            handleAction(intent, _action);
    }

    public void sendStatus(boolean flag) {
        // Message 10 carries the flag as arg1: 1 or 0.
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
                volumeLevel = streamVolume;
                volumeChangeTime = NeutronMP.getTimeMs();
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume,
                        (shouldShowVolumeUi() ? AudioManager.FLAG_SHOW_UI : 0) | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                // Drops any pending message 46, the same message the settings observer debounces,
                // so it does not follow this volume change.
                serviceHandler.removeMessages(46);
            }
        }
    }

    public void postLateInit() {
        // Message 32 carries the Runnable as its obj, delivered after 100 ms.
        serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(32, new Runnable() {
            @Override
            public void run() {
                refreshWidget(NeutronMPService.this);
            }
        }), 100);
    }
}
