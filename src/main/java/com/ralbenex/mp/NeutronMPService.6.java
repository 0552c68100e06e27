package com.ralbenex.mp;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.AssetInstaller;
import unnamed.DataEntry;
import unnamed.DrawableIds;
import unnamed.FullNotificationBuilder;
import unnamed.LargeNotificationBuilder;
import unnamed.NotificationBuilder;
import unnamed.ServiceConfig;
import unnamed.ServiceListener;
import unnamed.StringIds;

public class NeutronMPService extends Service {
	public static Method reflectedMethod;
	public ServiceListener listener;
	public String playerSource;
	public TrackInfo pendingRingtone;
	public HandlerThread handlerThread;
	public ServiceHandler serviceHandler;
	/**
	 * Binding hands out this service object itself through LocalBinder, so only clients in the
	 * same process can use it.
	 */
	public final IBinder binder = new LocalBinder();
	public int volumeLevel = 0;
	public long volumeChangeTime = 0L;
	public int playMode = 0;
	public boolean hasMedia = false;
	public long mediaId = 0L;
	public String artist = null;
	public String albumArtist = null;
	public String album = null;
	public String track = null;
	public int playState = 0;
	public long duration = 0L;
	public long position = 0L;
	public int bufferedCount = 0;
	public int audioFocusState = 0;
	public boolean initialized = false;
	public boolean shutDown = false;
	public boolean shuffle = false;
	public boolean repeatMode = false;
	public ConnectivityReceiver connectivityReceiver = null;
	public HeadsetBroadcastsHandler headsetReceiver = null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public MediaServiceBroadcastHandler mediaServiceHandler = null;
	public RemoteControlController legacyController = null;
	public EqualizerController browserHelper = null;
	public BatteryMonitor batteryMonitor = null;
	public MediaStoreObserver mediaStoreObserver = null;
	public int bitrate = 1000000;
	public String statusLabel = new String("-");
	public PlaybackInfo playbackInfo = null;
	public String artKey = null;
	public long artKeyTime = 0L;
	public int artKeyHash = 0;
	public Bitmap artwork = null;
	public CoverArt coverArt = null;
	public long coverTimestamp = 0L;
	public int coverRequestCount = 0;
	public int audioRouteFlags = 0;
	public long widgetUpdateTime = 0L;
	public boolean widgetsPresent = false;
	public boolean widgetUpdatePending = false;
	public long lastEventTime = 0L;
	public boolean eventPending = false;
	public int notificationId = 3486;
	public Holders.Entry pendingEntry = null;
	public boolean foregroundStarted = false;
	public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
	public int notificationCounter = 0;
	public WifiManager.WifiLock wifiLock = null;
	public PowerManager.WakeLock wakeLock = null;
	public int screenMinSide = 300;
	public boolean bound = false;
	public final Set<Integer> activeWidgets = new HashSet<>();
	public final BroadcastSettings broadcastSettings = new BroadcastSettings();
	public int retryCount = 0;
	public boolean restartPending = false;

	public static class ActionIntent {
		public Intent intent;
		public String action;

		public ActionIntent(Intent intent, String action){
			this.intent = intent;
			this.action = action;
		}
	}

	public class LocalBinder extends Binder {
		public NeutronMPService getService() {
			return NeutronMPService.this;
		}
	}

	public class DeviceModeMonitor {
		/**
		 * -1 matches no mode, but the constructor forces the first update anyway.
		 */
		public int lastMode = -1;

		public DeviceModeMonitor(Context context) {
			updateMode(context, true);
		}

		/**
		 * Modes other than 0, 1 and 2 are still stored in lastMode but apply nothing. With force
		 * set, the current mode is applied again even when it has not changed.
		 */
		public void updateMode(Context context, boolean force) {
			int newMode = NeutronMP.getDeviceMode(context);
			if(force || newMode != lastMode){
				lastMode = newMode;
				if(newMode == 0){
					applyDeviceMode(NeutronMPService.this, 0);
					return;
				}
				if(newMode == 1){
					applyDeviceMode(NeutronMPService.this, 1);
					return;
				}
				if(newMode == 2){
					applyDeviceMode(NeutronMPService.this, 2);
					return;
				}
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
			// While suspended, media store changes are dropped, not deferred.
			if(isSuspended(NeutronMPService.this)){
				return;
			}
			// coalesce bursts of media store changes into one delayed message
			serviceHandler.removeMessages(46);
			serviceHandler.sendEmptyMessageDelayed(46, 250L);
		}
	}

	public static class PlaybackInfo {
		public int hours;
		public int minutes;
		public int seconds;
		public int totalHours;
		public int totalMinutes;
		public int totalSeconds;
		public int bitrate;
		public long position;
		public long remaining;
	}

	public static class CoverArt {
		public String source;
		public byte[] data;
	}

	public enum NotificationState {
		NOTIFICATION__NONE,
		NOTIFICATION__IDLE,
		NOTIFICATION__ACTIVE
	}

	public class StorageAccessRequest {
		public int requestCount = 0;
		/**
		 * The folder list is read once, when the request object is built.
		 */
		public final ArrayList uris = SafUtil.collectTreeUris(NeutronMPService.this,
				MediaFolders.get(MediaFolders.Kind.MUSIC));
		public final Iterator iterator = uris.iterator();

		/**
		 * The first call always makes a request, passing null when no folders were found. Each
		 * later call takes the next folder, and the call after the last one finishes storage
		 * access instead of requesting.
		 */
		public void requestNext() {
			if(requestCount > 0 && !iterator.hasNext()){
				finishStorageAccess();
				return;
			}
			requestCount++;
			SafUtil.requestTreeAccess(NeutronMPService.this,
					!uris.isEmpty() ? (Uri) iterator.next() : null);
		}
	}

	public static class TrackInfo {
		public String path;
		public String title;
		public String artist;
	}

	/**
	 * The release sequence runs only once per initialization because initialized is cleared inside
	 * it. Message 10 is sent on every call, even when nothing was torn down.
	 */
	public final void teardown() {
		if(initialized){
			releaseEngine();
			unregisterHeadset();
			unregisterMediaStoreObserver();
			updateReceivers(true);
			releaseBatteryMonitor();
			releaseAudioFocus();
			unregisterPowerReceiver();
			detachServiceLink();
			unregisterRebootReceiver();
			unregisterSettingsObserver();
			unregisterExternalStorageReceiver();
			releasePendingTask();
			unregisterConnectivityReceiver();
			NeutronMP.APPStop();
			initialized = false;
			hasMedia = false;
			mediaId = 0L;
			stopForegroundState();
			releaseWakeLock();
			releaseWifiLock();
			notifyStateListener();
			shutDown = true;
		}
		sendWhat(10);
	}

	/**
	 * Widget types already in activeWidgets skip the AppWidgetManager lookup. If the manager is
	 * null, widgetsPresent keeps its old value.
	 */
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
				updateStateSet(1, foundDisplayMini);
			}

			if(!foundDisplayMaxi){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMaxiDisplay.class));
				foundDisplayMaxi = wids != null && wids.length != 0;
				updateStateSet(4, foundDisplayMaxi);
			}

			if(!foundMini){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMini.class));
				foundMini = wids != null && wids.length != 0;
				updateStateSet(3, foundMini);
			}

			if(!foundMaxi){
				wids = appWidgetManager.getAppWidgetIds(
						new ComponentName(context, NeutronMPWidgetMaxi.class));
				foundMaxi = wids != null && wids.length != 0;
				updateStateSet(5, foundMaxi);
			}

			widgetsPresent = foundDisplayMini || foundDisplayMaxi ||
					foundMini || foundMaxi;
		}
	}

	public final boolean isWidgetRegistered(int type) {
		return activeWidgets.contains(type);
	}

	public void setVolumeLevel(boolean up) {
		// arg1 is 1 for up and 0 for down. The message goes out 100 ms later.
		postDelayedMessage(40, (up ? 1 : 0), 0, 100);
	}

	/**
	 * With withRequest set and no permission to write settings, the track is kept in
	 * pendingRingtone and permission is requested instead. This happens only when a core exists;
	 * without one the method carries on. Every other path ends by persisting a message.
	 */
	public void setRingtone(TrackInfo trackInfo, boolean withRequest) {
		if(withRequest){
			NeutronMPCore core = getCore();
			if(core != null && !canWriteSettings()){
				pendingRingtone = trackInfo;
				core.requestPermission(2);
				return;
			}
		}

		String errorInfo = getString(StringIds.msg_ringtone_fail) + ". " +
				getString(StringIds.fail_file) + "!";
		String formatInfo = getString(StringIds.msg_ringtone_fail) + ". " +
				getString(StringIds.fail_format) + "!";
		String systemInfo = getString(StringIds.msg_ringtone_fail) + ". " +
				getString(StringIds.fail_sys_error) + ": ";

		Holders.UriPair uris = FileUtil.openStream(trackInfo.path);
		if(uris == null){
			persistValue(errorInfo);
			return;
		}

		boolean isContentUri = SafUtil.isContentUri(trackInfo.path);
		Uri newUri = null;
		Uri fileUri;
		String filePath;
		long fileSize;
		if(isContentUri){
			fileUri = Uri.parse(trackInfo.path);
			if(fileUri == null){
				persistValue(errorInfo);
				return;
			}
			filePath = FileUtil.uriToFilePath(this, fileUri);
			try {
				// A content URI has no File to measure, so the size is read from the open stream's
				// channel.
				fileSize = ((FileInputStream) uris.stream).getChannel().size();
			} catch(IOException e){
				persistValue(errorInfo);
				return;
			}
		} else {
			File ringtoneFile = new File(trackInfo.path);
			if(!ringtoneFile.exists() || !ringtoneFile.isFile()){
				persistValue(errorInfo);
				return;
			}
			filePath = ((File) uris.file).getAbsolutePath();
			fileSize = ((File) uris.file).length();
			fileUri = null;
		}

		// From API 30 on, fileUri is replaced by the second storage URI built from the path.
		// Because fileUri is then never null, the error branches below report no system message.
		if(NeutronMP.isSdkAtLeast30()){
			fileUri = Uri.parse(Uri.decode(SafUtil.buildStorageUris(this, filePath, false)[1].toString()));
		}

		String fileExt = FileUtil.getExtension(filePath);
		if(fileExt == null){
			persistValue(formatInfo);
			return;
		}
		MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
		String mimeType = mimeTypes.getMimeTypeFromExtension(fileExt);
		if(mimeType == null){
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
		// Any existing row for the same path is deleted first so the insert does not add a second
		// entry. A failed delete is ignored.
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
			// The exception text is reported only when fileUri is null. Otherwise the failure is
			// silent and the code falls back to FileUtil.toUri below.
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
				// On success the message reads label plus title, e.g. "Ringtone: My Song" when no
				// LBL__RNGT string is set.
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

		Object stream = uris.stream;
		if(stream != null){
			try {
				((FileInputStream) stream).close();
			} catch(IOException e){
				e.printStackTrace();
			}
		}

		persistValue(systemInfo);
	}

	/**
	 * handleUpdate runs on the service handler's thread as message 23, not on the caller's thread.
	 */
	public void postUpdate(final boolean fromClosedWindow) {
		serviceHandler.obtainMessage(23, new Runnable() {
			@Override
			public void run() {
				handleUpdate(NeutronMPService.this, fromClosedWindow);
			}
		}).sendToTarget();
	}

	public final void releaseEngine() {
		if(listener == null){
			return;
		}
		listener.stop();
		listener = null;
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
		postDelayedMessage(7, (repeat ? 1 : 0), 0, 100);
	}

	public final void setStatusText(String text) {
		broadcastSettings.applySetting(text);
	}

	public void sendStatusMessage(String info) {
		serviceHandler.obtainMessage(26, info).sendToTarget();
	}

	public final void stopWorkerThread() {
		if(handlerThread == null){
			return;
		}
		// The worker is quit and joined before its queue is cleared, so no message is handled
		// while the handler is being dropped.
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

		// If reading the metrics fails or gives a zero side, the size falls back to 300, the same
		// as the field's initial value.
		screenMinSide = (side == 0 ? 300 : side);
	}

	/**
	 * Several values go out under two keys (playing/isplaying, paused/ispaused,
	 * duration/trackLength) so receivers reading either key get them. The id fields are always 0.
	 * Shuffle and repeat are sent as 0 or 1.
	 */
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
		intent.putExtra("track", track);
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
			// The value is scaled by 10000 and truncated, e.g. 0.25 becomes 2500.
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
			// Only ACTIVE takes the full update path. Any other value just refreshes the
			// notification.
			if(forceValue == NotificationState.NOTIFICATION__ACTIVE){
				notificationState = updateNotificationState();
				return;
			}
			notificationState = refreshNotification();
		} catch(Throwable e){
			e.printStackTrace();
			// On any failure the state falls back to NONE and a late init is posted, so the
			// notification is rebuilt later.
			notificationState = NotificationState.NOTIFICATION__NONE;
			postLateInit();
		}
	}

	public final AssetInstaller acquireAssets() {
		// Attempts run back to back with no pause, so the calling thread is held for up to 10 s.
		// On timeout message 8 carries the failure text and null is returned.
		long deadline = NeutronMP.now() + 10000L;
		// poll until the assets become available or the wait expires
		do {
			AssetInstaller installer = AssetInstaller.createInstance(this);
			if(installer != null){
				return installer;
			}
		} while(NeutronMP.now() < deadline);
		sendWhatObject(8, getString(StringIds.fail_assets));
		return null;
	}

	public void broadcastPlaybackComplete() {
		Intent i = new Intent("com.android.music.playbackcomplete");
		sendBroadcast(i);
	}

	public final void setCover(CoverArt newValue) {
		if(newValue != null){
			coverArt = newValue;
			// Controllers are refreshed only when updateArtwork reports a change. A media session
			// is preferred, and the legacy controller is used only on API 14+ without one.
			if(updateArtwork()){
				if(isStarted()){
					scheduleSeek(2);
					postLateInit();
				}
				if(NeutronMP.supportsMediaSession()){
					if(browserHelper != null){
						browserHelper.refreshIfReady();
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
		// A null or empty path is ignored without posting anything.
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
			PendingIntent contentIntent = createPendingIntentWithCode(intentAction,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification = new Notification();
			notification.contentIntent = contentIntent;
			notification.deleteIntent = createPendingIntent("com.ralbenex.mp.ACTION_CLOSE");
			if(NeutronMP.isSdkAtLeast14()){
				notification = decorateNotification(notification);
			} else {
				notification = buildBasicNotification(notification);
			}
		}
		// The ticker reads "status - artist - album".
		notification.tickerText = getStatusText() + " - " + artist + " - " + album;
		notification.icon = DrawableIds.notification_play;
		// These flags keep the notification ongoing and stop the user from clearing it.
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
		if(broadcastSettings.isAvrcpEnabled()){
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
		// The jump must be measured against the old position, before it is overwritten.
		long delta = position - pd.position;
		position = pd.position;
		// Duration is derived, e.g. position 30000 plus remaining 90000 gives 120000.
		duration = pd.position + pd.remaining;
		bitrate = pd.bitrate;
		if(isStarted()){
			// Seek events are throttled to one per second when supported, otherwise one per 10 s.
			int t = (isSupported() ? 1000 : 10000);
			if(NeutronMP.now() - lastEventTime > t){
				scheduleSeek(4);
			}
		}
		// only a jump in position is pushed to the media controllers
		if(Math.abs(delta) > 2500L){
			if(NeutronMP.supportsMediaSession()){
				if(browserHelper != null){
					browserHelper.updatePosition(position);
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
		dataCustom.key = key;
		dataCustom.value = value;
		dataCustom.enabled = display;
		Message message = serviceHandler.obtainMessage(22);
		if(message != null){
			message.obj = dataCustom;
			message.sendToTarget();
		}
	}

	public void updateReceivers(boolean needUpdateState) {
		if(NeutronMP.supportsMediaSession()){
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
		if(NeutronMP.supportsMediaSession()){
			notification2 = MediaNotificationFactory.markAsTransport(this, notification2);
		}
		return notification2;
	}

	public final void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
		if(notificationManager != null){
			notificationManager.cancelAll();
		}
		saveNotifications();
		loadWidgetColors();
	}

	public void scheduleTick() {
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(45),
				1000L);
	}

	public final void updatePlayState(long playId, int newValue) {
		// Updates for any id other than the current media are ignored. Controllers are refreshed
		// only when the state actually changes.
		if(mediaId != playId){
			return;
		}
		boolean shouldNotify = playState != newValue;
		playState = newValue;
		if(shouldNotify){
			if(NeutronMP.supportsMediaSession()){
				if(browserHelper != null){
					browserHelper.requestRefresh();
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
				handlePlayCommand(NeutronMPService.this, fromClosedWindow, needStart, action);
			}
		};
		Message message = serviceHandler.obtainMessage(0, localPlayProc);
		message.sendToTarget();
	}

	public void unregisterReceivers() {
		if(NeutronMP.isSdkAtLeast14()){
			releaseSession();
		}
		if(NeutronMP.usesMediaButtonReceiver()){
			unregisterMediaButton();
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
		// Only the last intent posted within 200 ms is delivered, because each call replaces the
		// pending one. After the worker stops, the handler is null and intents are dropped.
		serviceHandler.removeMessages(49);
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(49, action),
				200L);
	}

	public final void updateTrackInfo(int mode, long playId, String artist,
								 String albumArtist, String album, String title, long currentPosition, long remaining,
								 int bufferedValue, int focusValue) {
		// Change flags and the old position and duration are captured before the fields are
		// overwritten, so publishState can compare old and new values.
		boolean modeChanged = this.playMode != mode;
		boolean mediaChanged = this.mediaId != playId;
		long oldDuration = duration;
		long oldPosition = position;
		this.playMode = mode;
		// artist, album and title must be non-null. albumArtist may be null or empty and then
		// falls back to artist.
		hasMedia = artist.length() != 0 || album.length() != 0 ||
				title.length() != 0 || isPlaying();
		this.mediaId = playId;

		this.artist = artist;
		this.album = album;
		this.track = title;

		if(albumArtist == null || albumArtist.length() == 0){
			this.albumArtist = this.artist;
		} else {
			this.albumArtist = albumArtist;
		}

		duration = currentPosition + remaining;
		position = currentPosition;
		bufferedCount = bufferedValue;
		audioFocusState = focusValue;

		// A new media id resets the play state so updatePlayState starts fresh for it.
		if(mediaChanged){
			playState = 0;
		}

		updateForegroundState();
		if(!hasActiveMedia()){
			if(isPlaying()){
				cancelPendingStart(false);
			}
		} else {
			maybeStopCore();
		}
		// State is published only when the media or the mode changed. Position-only updates are
		// not published here.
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

}
