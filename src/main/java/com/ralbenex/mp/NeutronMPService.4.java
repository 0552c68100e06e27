package com.ralbenex.mp;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import unnamed.AssetInstaller;
import unnamed.EngineLauncher;
import unnamed.RawIds;
import unnamed.ResultCallback;
import unnamed.StorageUtil;
import unnamed.UsbDeviceManager;

public class NeutronMPService extends Service {

	public static class TrackInfo {

		public String title;
		public String album;
		public String artist;
	}

	public static class PlaybackInfo {
		public int bitrate;
		public int seconds;
		public int minutes;
		public int hours;
		public int totalSeconds;
		public int totalMinutes;
		public int totalHours;
		public long position;
		public long duration;

	}

	public static Method reflectedMethod;

	public EngineLauncher engine;
	public UsbDeviceManager listener;
	public PlaylistCursor playlistCursor;
	public ServiceHandler serviceHandler;
	public boolean foreground2 = false;
	public boolean autoPlay = true;
	public String artist = null;
	public boolean bound = false;
	public boolean foreground = false;
	public ConnectivityReceiver connectivityReceiver = null;
	public AudioModeMonitor audioModeMonitor = null;
	public NeutronMPMediaButtonHandler mediaButtonHandler = null;
	public MediaServiceBroadcastHandler mediaServiceReceiver = null;
	public EqualizerController browserHelper = null;
	public PowerBroadcastHandler powerReceiver = null;
	public RebootShutdownBroadcastHandler rebootHandler = null;
	public MediaStoreObserver settingsObserver = null;
	public int bitrate = 1000000;
	public String placeholder = new String("-");
	public PlaybackInfo playbackInfo = null;
	public String artKey = null;
	public long artKeyTime = 0;
	public int artKeyHash = 0;
	public Bitmap artwork = null;
	public CoverArt artwork2 = null;
	public int retryCount = 0;
	public boolean widgetsEnabled = false;
	public boolean charging = false;
	public NotificationState notificationState = NotificationState.NOTIFICATION__NONE;
	public boolean coreAttached = false;
	public final PlaybackController playbackController = new PlaybackController();
	/**
	 * ARGB values. loadWidgetColors replaces all five with stored settings.
	 */
	public int accentColor = 0x7F000000;
	public int defaultColor = 0xFFFFFFFF;
	public int accentColor2 = 0xFFDADEF3;
	public int dimColor = 0x6F000000;
	public int backgroundColor = 0xFF000000;
	public int audioSession = 0;
	public int activeMode = 0;
	public boolean connected = false;

	public static class ActionIntent {
		public Intent intent;
		public String action;

		public ActionIntent(Intent intentArg, String actionArg) {
			intent = intentArg;
			action = actionArg;
		}
	}

	public class LocalBinder extends Binder {

		public NeutronMPService getService() {
			return NeutronMPService.this;
		}
	}

	public class AudioModeMonitor {
		public int lastMode = -1;

		public AudioModeMonitor(Context context) {
			updateNetworkType(context, true);
		}

		public void updateNetworkType(Context context, boolean force) {
			int mode = NeutronMP.getDeviceMode(context);

			// Modes outside 0 to 2 are still stored in lastMode but post nothing.
			if (!force && mode == lastMode) return;
			lastMode = mode;

			switch (mode) {
				case 0:
					NeutronMPService.postVolumeAdjust(NeutronMPService.this, 0);
					break;

				case 1:
					NeutronMPService.postVolumeAdjust(NeutronMPService.this, 1);
					break;

				case 2:
					NeutronMPService.postVolumeAdjust(NeutronMPService.this, 2);
					break;
			}
		}
	}

	public class BatteryStateMonitor {
		public boolean charging = false;

		public BatteryStateMonitor(Context context) {
			refresh(context, true);
		}

		public void refresh(Context context, boolean force) {
			// Despite the field name, the state tracked here is whatever isScreenOnCompat returns.
			// It is forwarded only on a change, or when forced as the constructor does.
			boolean charging = NeutronMP.isScreenOnCompat(context);

			if (!force && charging == this.charging) return;
			this.charging = charging;

			if (charging) {
				sendHandlerFlag(true);
			} else {
				sendHandlerFlag(false);
			}
		}
	}

	public class PowerBroadcastHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent != null) {
				String action = intent.getAction();

				if(action != null) {
					if(action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
						postPauseAction(true);
						return;
					}

					if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
						postPauseAction(false);
					}
				}
			}
		}
	}

	public class RebootShutdownBroadcastHandler extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getAction();
			NeutronMPCore core = getCore();

			// If a core exists it finishes itself; otherwise sleep timer action 4 is scheduled
			// instead.
			if(core != null) {
				core.postFinish(true);
				return;
			}
			scheduleSleepTimer(4);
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

			if(NeutronMPService.shouldIgnoreSettingsChange(NeutronMPService.this)) {
				return;
			}
			// coalesce bursts of settings changes into one update
			serviceHandler.removeMessages(46);
			serviceHandler.sendEmptyMessageDelayed(46, 250L);
		}
	}

	public class PlaylistCursor {
		public int scanCount = 0;
		public final ArrayList treeUris = SafUtil.getTreeUris(NeutronMPService.this,
				MediaIntents.getDirectoryPath(MediaIntents.DirectoryType.MUSIC));
		public final Iterator treeIterator = treeUris.iterator();

		public void advance() {

			// The first call always scans, passing null when there are no tree URIs. After that,
			// the cursor finishes once the iterator runs out. With 2 URIs, calls 1 and 2 scan, and
			// call 3 finishes.
			if(scanCount > 0 && !treeIterator.hasNext()) {
				onAutoScanFinished();
				return;
			}
			scanCount++;
			SafUtil.scanTree(NeutronMPService.this, !treeUris.isEmpty() ? (Uri)treeIterator.next() : null);
		}
	}

	public class ServiceResultCallback implements ResultCallback {

		@Override
		public void onResult(boolean success) {

			if(!success) {
				onResultFailure(false);
				return;
			}
			onResultSuccess();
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

		if(NeutronMP.isAlwaysTrue() && browserHelper != null) {
			browserHelper.configureVolume();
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

		// The single null check guards both receivers, so neither is registered twice.
		if(mediaButtonHandler != null) {
			return;
		}

		if(!playbackController.isMediaButton()) {
			return;
		}
		mediaButtonHandler = new NeutronMPMediaButtonHandler();

		IntentFilter intentFilter = new IntentFilter("android.intent.action.MEDIA_BUTTON");
		// Ordered broadcasts go to higher priorities first. This value is one below
		// Integer.MAX_VALUE.
		intentFilter.setPriority(0x7FFFFFFE);
		MediaIntents.registerExportedReceiver(this, mediaButtonHandler, intentFilter);

		mediaServiceReceiver = new MediaServiceBroadcastHandler();

		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction("com.android.music.settingchanged");
		intentFilter2.setPriority(0x7FFFFFFE);
		MediaIntents.registerExportedReceiver(this, mediaServiceReceiver, intentFilter2);

		if(NeutronMP.isSdkAtLeast8()) {

			registerMediaButton();
		}

		if(NeutronMP.isSdkAtLeast14()) {
			startSecondaryHelper();
		}
	}

	public final void updateWidgets() {

		// Widget ids 2 and 5 are checked; nothing is built if neither is registered.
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
		return RawIds.notification_play;
	}

	public boolean isStarted() {
		return foreground;
	}

	public final void notifyMediaBrowserUpdate() {
		NeutronMPMediaBrowserService neutronMPMediaBrowserService;

		if (NeutronMP.isAlwaysTrue() &&
				(neutronMPMediaBrowserService = NeutronMPMediaBrowserService.getInstance()) != null &&
				!neutronMPMediaBrowserService.isActive()) {
			neutronMPMediaBrowserService.shutdown();
		}
	}

	public void scheduleDelayedSeek(int i) {

		if(serviceHandler == null) {
			return;
		}
		// Removing the pending message first leaves only the latest seek queued.
		serviceHandler.removeMessages(54);
		serviceHandler.obtainMessage(54, i, 0).sendToTarget();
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
		accentColor2 = NeutronMP.getSettingInt("WidgetMetadataColor");
		dimColor = NeutronMP.getSettingInt("WidgetLabelBGColor");
		backgroundColor = NeutronMP.getSettingInt("NotifcBGColor");
		postFlagMessages(true, true);
		postLateInit();
	}

	public final void sendCoreActionSimple(int i) {
		sendCoreActionWithValue(i, 0, 0L);
	}

	public final int getAudioRouteFlags() {

		AudioManager audioManager = (AudioManager)getSystemService("audio");
		if(audioManager == null) return 0;

		// getDevices needs API 23. The older path reports the same bit layout: 1 for a wired
		// headset and 8 for A2DP.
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
				scheduleSleepTimer(2);
			}
		}
		// Sent in both branches, with 1 when the player is ready.
		postCommand(8, isPlayerReady() ? 1 : 0);
	}

	public void scheduleSleepTimeout() {

		if(serviceHandler == null) {
			return;
		}
		serviceHandler.removeMessages(55);
		// 0xEA60 * 15 = 60000 * 15 = 900000 ms, which is 15 minutes. Removing the pending message
		// first means each call restarts the countdown.
		serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(55), 0xEA60 * 15);
	}

	public final void registerPowerReceiver() {

		if(powerReceiver != null) {
			return;
		}
		// Power broadcasts arrive only on a change, so the current state is read and posted once
		// at registration.
		charging = isPluggedIn(false);
		postPauseAction(charging);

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

			// The cases are AudioDeviceInfo.TYPE_* values. 1 and 2 are built-in earpiece and
			// speaker. 3 is a wired headset, which sets bits 1 and 2. 4, 11, 12, 13 and 22 are
			// wired headphones, USB and dock, which set bit 1. 6 and 9 are digital line and HDMI,
			// which set bit 16. 8, 26 and 27 are A2DP and BLE, which set bit 8.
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
			// Clearing the low two bits removes both values 1 and 2. For example, a wired headset
			// plus A2DP gives 3 | 8 = 11, which drops to 8 when no built-in earpiece or speaker is
			// listed.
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
			maybeStartCore();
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

			if(listener == null) {
				return;
			}

			// -1 is ignored on SDK 24 and above; below that it is treated as device 0. A value
			// that fails to parse also stays 0.
			if(deviceId == -1) {
				if(NeutronMP.isSdkAtLeast24()) {
					return;
				}
				deviceId = 0;
			}
			listener.handleDeviceRemoved(deviceId);
		}
		else if(cmd.equals("HW_CLOSE_USB_FD")) {
			// A value that fails to parse leaves fd at -1, and -1 is still passed to
			// closeConnectionByFd.
			int fd = -1;

			if(arg != null) {
				try {
					fd = Integer.parseInt(arg);
				} catch (Throwable throwable) {
					throwable.printStackTrace();
				}
			}

			if(listener == null) {
				return;
			}
			listener.closeConnectionByFd(fd);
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
						// Set before the core check, so it holds whether the app finishes or
						// restarts.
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
				else if(!NeutronMP.isAlwaysTrue()) {
					return;
				}
				else {
					FileUtil.revokeAccess(this, new FileUtil.PathKey(arg, false));
				}
			}
			else if(!NeutronMP.isAlwaysTrue()) {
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
		else if(!NeutronMP.isAlwaysTrue()) {
			return;
		}
		else {
			FileUtil.getInstance().handlePath(this, arg, false);
		}
	}

	public final void scheduleSeek(final int pos) {

		if(isSupported()) {
			// Message 34 carries the Runnable as its object, delayed by 100 ms. Earlier ones are
			// not removed.
			serviceHandler.sendMessageDelayed(serviceHandler.obtainMessage(34, new Runnable() {
				@Override
				public void run() {
					NeutronMPService.postRepeatMode(NeutronMPService.this, pos);
				}
			}), 100L);
		}
		else {
			postFlagMessages(true, false);
		}
	}

	public final void startLyricsLoader() {

		if(engine != null || !playbackController.isProximityCtrl() || !EngineLauncher.isAvailable(this)) {
			return;
		}
		engine = new EngineLauncher();
		engine.start(this);
	}

	public final void vibrateOneShot(Vibrator vibrator, int ms) {
		vibrator.vibrate(VibrationEffect.createOneShot((long)ms, VibrationEffect.DEFAULT_AMPLITUDE));
	}

	public final void sendCoreActionWithValue(int i, int j, long l) {
		// Records the action id; 0x41 is 65.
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
			// 0x10000000 is FLAG_ACTIVITY_NEW_TASK, which is required when a Service starts an
			// activity.
			intent.addFlags(0x10000000);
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
		// True only when autoPlay is off and EfxHardware is set.
		return !autoPlay && playbackController.isEfxHardware();
	}

	public final PlaybackController getPlayer2() {
		return playbackController;
	}

	public final boolean canWriteSettings() {
		// Below API 23 a reflective result of 0 counts as granted.
		return NeutronMP.isSdkAtLeast23() ? hasWriteSettingsPermission() : invokeReflective("android.permission.WRITE_SETTINGS") == 0;
	}

	public final void sendRepeatMode(int repeatMode) {

		if (!bound) {
			return;
		}

		// The repeat values for 1 and 2 are swapped on the way to the core. Unknown values become
		// 0. Nothing is sent while unbound.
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

		if(!NeutronMP.isAlwaysTrue()) {
			return;
		}
		// 0x35 is message 53 and 0x7530 is 30000 ms. Nothing is removed first, so repeated calls
		// queue repeated scans.
		serviceHandler.sendEmptyMessageDelayed(0x35, 0x7530L);
	}

	public final void registerSettingsObserver() {

		if(settingsObserver != null) {
			return;
		}
		settingsObserver = new MediaStoreObserver(new Handler());
		// With descendants set to true, any Settings.System change triggers onChange. new
		// Handler() binds to the calling thread's Looper, so this must run on a thread that has
		// one.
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
				// detachFd takes ownership of the raw descriptor, so the following close() leaves
				// it open. From here on the descriptor belongs to whoever receives it, and nothing
				// in this method closes it.
				fd = parcelFileDescriptor.detachFd();
				parcelFileDescriptor.close();
			}
		} catch(Throwable throwable) {
			throwable.printStackTrace();
			return;
		}

		if(fd != -1) {
			NeutronMP.COREOnPlayFile(SafUtil.toAfsUrl(uri), fd);
		}
	}

	public void scheduleUpdate(final boolean flag, final boolean flag1) {
		// Only the latest update request stays queued.
		serviceHandler.removeMessages(52);
		serviceHandler.obtainMessage(52, new Runnable() {
			@Override
			public void run() {
				NeutronMPService.applyUpdate(NeutronMPService.this, flag, flag1);
			}
		}).sendToTarget();
	}

	public void startAutoScan() {
		// A new cursor re-reads the tree URIs and restarts the scan from the beginning.
		playlistCursor = new PlaylistCursor();
		playlistCursor.advance();
	}

	public final boolean isActive2() {
		return !isIdle();
	}

	public final int getDelayForMode(int mode, boolean flag) {

		switch(mode) {

			case 1:
				// 0x493E0 = 300000 ms, which is 5 minutes. Modes 2 and 3 wait 60 s when flag is
				// set and 250 ms otherwise. Any other mode gets 0.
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
			// The field is cleared first, so a failure or no match leaves it null. The first name
			// that matches case-insensitively wins.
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

		// Under scoped storage this returns false, so the caller falls back to opening a file
		// descriptor.
		if(SafUtil.usesScopedStorage(this)) {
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
		// Passing true also removes the notification, so the state is reset to match.
		stopForeground(true);
		notificationState = NotificationState.NOTIFICATION__NONE;
	}

	public final String formatElapsedTime() {

		if(playbackInfo == null) {
			return null;
		}

		if(hasInvalidInfo()) {
			return null;
		}
		String result = null;
		// Hours wrap at 24. For example, 3725000 ms gives "01:02:05", and anything under an hour
		// prints as MM:SS.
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
		playbackController.loadSettings();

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

		// The do/while(false) lets break jump to the end. A content URI never reaches the path
		// lookup, and below SDK 12 it is dropped without playing.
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
		// 0x10020000 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_REORDER_TO_FRONT. It brings an
		// existing activity forward instead of stacking a new one.
		intent.setFlags(0x10020000);
		startActivity(intent);
	}

	public final void resetPlaybackPosition() {
		lastCommand = -1;
		focusState = 0;
		serviceHandler.removeMessages(1);
	}

	public int getProgressPixels(float width) {

		// Returns 0 when duration is 0, which avoids dividing by zero. For example, width 200,
		// position 30000 and duration 120000 give 50.
		return (int)(width * (
				(duration != 0 ? (float)position / duration : 0)
				));
	}

	public String getStatusText() {

		// This gives, for example, "3/12 title", but only when track numbers are on and both
		// counts are non-zero.
		if(getPlayer2().isTrackNr() && bufferedCount != 0 && audioFocusState != 0) {
			return Integer.toString(bufferedCount) + "/" + Integer.toString(audioFocusState) + " " + currentTrack2;
		}
		return currentTrack2;
	}

}
