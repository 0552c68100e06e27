/*
 * Hosts the engine's GL view in an Android activity and connects it to a bound background service.
 * The activity binds that service and forwards intents, keys, IME text, permission answers and
 * activity results to it. It also applies the window state that the service's settings ask for:
 * full screen, bar colours, lock-screen flags and orientation. Most control runs through the
 * message handler: onResume posts message 20 to run startEngine, which asks for storage access and
 * posts message 6 to start and bind the service. The connection then posts message 3 to start a
 * session, and message 17 builds or resumes the GL controller, flushes queued intents and
 * reapplies window state. The engine, service and handler fields are shared by all of these steps,
 * so their null checks mark which stage the activity has reached.
 */
package com.ralbenex.mp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityResultDispatcher;
import unnamed.ActivityResultHandler;
import unnamed.ViewIds;
import unnamed.RenderView;
import unnamed.ServiceConfig;
import unnamed.StorageUtil;
import unnamed.StringIds;
import unnamed.LayoutIds;

public class NeutronMPCore extends Activity {

	/**
	 * These are static, so every instance in the process shares them: each permission flag makes
	 * its request one-shot per process, and errorDialogShown keeps a second error dialog from
	 * opening until Exit is pressed.
	 */
	public static boolean storagePermissionAsked;
	public static boolean audioPermissionAsked;
	public static boolean errorDialogShown;

	/**
	 * Null until createEngine builds it and again after releaseEngine destroys it; many methods
	 * use this null check to tell whether a GL view is on screen.
	 */
	public GLRenderController engine;
	public RelativeLayout rootLayout;
	public View splashView;
	public ProgressBar progressBar;
	public TextView progressText;
	/**
	 * The highest percentage shown so far; postProgress only ever moves it forward.
	 */
	public int progress = 0;

	/**
	 * Set by EngineConnection when the service connects and cleared by unbindEngine or a
	 * disconnect; getService() falls back to NeutronMP.getService() while this is null.
	 */
	public NeutronMPService service = null;
	public boolean serviceBound = false;
	/**
	 * Written by postFinish's runnable; when true, unbindEngine asks the service to stop (status
	 * 4) instead of releasing it.
	 */
	public boolean serviceRunning = false;
	/**
	 * Holds intents that arrived before the service was bound, or search actions that arrived
	 * while the activity was not resumed; refreshActivity flushes them.
	 */
	public List<Intent> pendingIntents = new ArrayList<Intent>();
	public boolean splashShown = false;

	public EngineConnection serviceConnection = null;
	public MessageHandler handler = null;
	/**
	 * A combining accent from a dead key, waiting to be merged with the next typed character; 0
	 * means none is pending.
	 */
	public int pendingDeadKey = 0;

	public boolean softInputShown = false;
	/**
	 * The target of the last orientation actually applied; reverseOrientation reuses it to flip
	 * between normal and reversed.
	 */
	public int lastOrientationTarget = 0;
	public boolean lastReverseOrientation = false;
	/**
	 * The value last passed to setRequestedOrientation; it is compared against before each call so
	 * an unchanged orientation is not requested again.
	 */
	public int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	/**
	 * A target locked by a forced call; 0 means no lock, and while a lock is set non-forced
	 * requests for other targets are ignored.
	 */
	public int requestedOrientation = 0;
	/**
	 * The latest target asked for, whether or not it was applied; postRequestedOrientation
	 * reapplies it when the lock is cleared.
	 */
	public int orientationTarget = 0;
	public int rotationDegrees = 0;
	/**
	 * While this is true, createEngine sleeps 150 ms before it builds the controller;
	 * releaseEngine sets it again.
	 */
	public boolean startupDelayPending = true;
	public boolean resumed = false;
	public boolean hasWindowFocus = false;

	public LinearLayout inputContainer = null;
	public EditText inputField = null;
	/**
	 * The mode given to the last showSoftInput call, reset to 0 when the keyboard is hidden.
	 */
	public int inputState = 0;

	/**
	 * The bar colour and brightness used when no WindowBGColor setting has been parsed yet;
	 * applySystemBars overwrites both.
	 */
	public int backgroundColor = 0xFE000000;
	public float backgroundBrightness = 0.0f;

	/**
	 * True between requestPermissions and onRequestPermissionsResult; scheduleActionAt keeps
	 * re-posting its action while this is set.
	 */
	public boolean permissionPending = false;

	/**
	 * The handler is created first because every later post depends on it. Any older core activity
	 * still attached to the service is finished, so only one instance drives the service. The
	 * launch intent is only queued here, because the service is not bound yet.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		handler = new MessageHandler(this); // Main handler

		NeutronMPService service = NeutronMP.getService();

		if (service != null) { // Finish a core activity that is still attached to the service

			Activity activity = service.getCoreActivity();

			if (activity != null) {
				service.setCoreActivity(null);
				activity.finish();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		registerBackCallback();

		// Queue the launch intent for the service
		handleIntent(getIntent());
	}

	/**
	 * Returns false when NeutronMP reports a restricted state; startEngine then finishes the
	 * activity.
	 */
	public final boolean isAllowedToRun() {
		return !NeutronMP.hasRestrictedState(this);
	}

	/**
	 * Status 4 is the same stop request that the error dialog's Exit button sends.
	 */
	public void requestStop() {

		if (service != null) {
			service.setStatus(4);
		}
	}

	/**
	 * Reached through MSG_RETRY_ON_ERROR while the splash is up: it moves the bar to 90 and
	 * schedules a UI refresh. It returns true on every call.
	 */
	public final boolean retryStartup() {

		postProgress(90);
		scheduleUiRefresh();

		return true;
	}

	/**
	 * Search actions are handled only while the activity is resumed; every other action passes.
	 * The action must be non-null, which handleIntent already ensures.
	 */
	public final boolean shouldHandleIntent(Intent intent) {
		final String action = intent.getAction();
		return (isActivityResumed() || !action.equals("com.ralbenex.mp.ACTION_SEARCH"));
	}

	/**
	 * Intents without an action are dropped and never reach the queue.
	 */
	public final void handleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (action != null) {
				queueIntent(intent);
			}
		}
	}

	/**
	 * Example: an ACTION_SEARCH intent that arrives while the activity is paused goes to
	 * pendingIntents, and refreshActivity dispatches it after the next resume. Any intent that
	 * arrives before the service binds is queued the same way.
	 */
	public final void queueIntent(Intent intent) {

		if ((service != null) && shouldHandleIntent(intent)) {
			dispatchIntent(intent);
		} else {
			pendingIntents.add(intent);
		}
	}

	/**
	 * Called from refreshActivity only once service is non-null. The list is cleared after the
	 * loop so each queued intent is sent once.
	 */
	public final void dispatchPendingIntents() {

		for (Intent intent : pendingIntents) {
			dispatchIntent(intent);
		}
		pendingIntents.clear();
	}

	/**
	 * The prefix test sends every custom action to handleAction, including the search and
	 * foreground actions; an action that matches none of the three branches is dropped.
	 */
	public final void dispatchIntent(Intent intent) {

		final String action = intent.getAction();

		if (action.equals(Intent.ACTION_VIEW)) {
			service.handleViewIntent(intent);
		} else {
			if (action.equals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)) {
				service.handlePlayFromSearch(intent);
			} else {
				if (action.startsWith("com.ralbenex.mp.ACTION_")) {
					service.handleAction(intent, action);
				}
			}
		}
	}

	/**
	 * Receives the document-tree picker result (request code 2) and does nothing while no service
	 * is bound.
	 */
	public final void forwardActivityResult(int resultCode, Intent resultData) {

		if (service != null) {
			service.onDocumentTreeResult(resultCode, resultData);
		}
	}

	/**
	 * Runs after the write-settings screen returns (request code 4). Once access is granted,
	 * releaseRotationListener applies any ringtone that was waiting for it.
	 */
	public void checkWriteSettings() {
		// ACTION_MANAGE_WRITE_SETTINGS result
		if (NeutronMP.isSdkAtLeast23()) {

			if (Settings.System.canWrite(this)) {
				releaseRotationListener();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleIntent(intent);
	}

	/**
	 * The splash is tried on every start, but inflateSplash runs only once per activity life
	 * because onDestroy is the only place that clears splashShown.
	 */
	@Override
	public void onStart() {
		super.onStart();

		showSplashScreen();
	}

	public final void showSplashScreen() {
		inflateSplash();
	}

	public final void refreshFullScreen() {
		setFullScreen(isShowingStatusBar());
	}

	/**
	 * Returns the service's FullScreen setting, or true when no service can be found; a true
	 * result makes setFullScreen hide the system bars.
	 */
	public final boolean isShowingStatusBar() {
		NeutronMPService service = getService();

		if (service != null) {
			return service.getSettings().isFullScreen();
		}
		return true;
	}

	/**
	 * Runs once per activity life because of splashShown. When the service has already started,
	 * the splash is skipped because the engine view will replace the content soon. Otherwise the
	 * bars are tinted black (forced past the Wallpaper setting), the orientation comes from the
	 * DisplayMode setting or is left unspecified, and the progress views are reset to 0%.
	 */
	public final void inflateSplash() {

		if (splashShown) {
			return;
		}
		splashShown = true;

		boolean hasService = false;
		boolean showSplash = true;

		// Must come before any setContentView below, because the window feature can only be
		// requested while no content has been set.
		requestNoTitle();

		final NeutronMPService service = getService();

		if (service != null) {
			hasService = service.isStarted();
		}

		// The window is forced full screen until the service reports that it has started.
		setFullScreen(!hasService || isShowingStatusBar());

		if (hasService) { // Skip splash dialog
			showSplash = false;
		}

		if (showSplash) {

			if (canUseRotationControl(true)) {
				applyBarColor(0xFF000000, 0);
			}
			// Target 0 maps to SCREEN_ORIENTATION_UNSPECIFIED unless the DisplayMode setting
			// overrides it.
			applyServiceOrientation(0);

			splashView = View.inflate(this, LayoutIds.main, null);

			if (splashView != null) {

				progressBar = (ProgressBar) splashView.findViewById(ViewIds.layout_splash__progress);
				if (progressBar != null) {
					progressBar.setMax(100);
				}
				progressText = (TextView) splashView.findViewById(ViewIds.layout_splash__progress_text);
				if (progressText != null) {
					progressText.setText("0%");
				}
				progress = 0;
				setContentView(splashView);
			}
		}
	}

	/**
	 * requestWindowFeature throws once content has been set; that failure is ignored and the title
	 * setting stays as it was.
	 */
	public final void requestNoTitle() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Throwable __ignored__) {
		}
	}

	/**
	 * The callback exists only from API 33 on; onBackPressed covers older releases, and both paths
	 * end in handleBack.
	 */
	public void registerBackCallback() {

		if (NeutronMP.isSdkAtLeast33()) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT,
				new OnBackInvokedCallback() {
					@Override
					public void onBackInvoked() {
						handleBackStatic(NeutronMPCore.this);
					}
				}
			);
		}
	}

	public static void handleBackStatic(NeutronMPCore core) {
		core.handleBack();
	}

	/**
	 * When the window regains focus while the activity is resumed and an engine exists, the bars
	 * are hidden again in full screen. The call is forced so the visibility listener is left
	 * alone. The service hears about both gaining and losing focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean flag) {

		hasWindowFocus = flag;

		if (flag) {

			if (resumed && (engine != null)) {

				if (isShowingStatusBar()) {
					postSystemBars(false, true);
				}
			}
		}

		if (service != null) {
			service.onActivityFocusChanged(flag);
		}

		super.onWindowFocusChanged(flag);
	}

	@Override
	public void onMultiWindowModeChanged(boolean flag) {
		super.onMultiWindowModeChanged(flag);
	}

	@Override
	public void onMultiWindowModeChanged(boolean flag, Configuration config) {
		super.onMultiWindowModeChanged(flag, config);
	}

	/**
	 * Debounces startup: several quick resumes collapse into one message 20, and handleMessage
	 * turns that message into startEngine after 150 ms.
	 */
	public void scheduleStart() {
		cancelPendingStart();
		handler.sendEmptyMessageDelayed(20, 150L);
	}

	/**
	 * Once an engine or service exists, this only schedules a refresh. Otherwise the privacy
	 * dialog may stop the flow, and a later resume runs this again. When a storage permission
	 * dialog is raised, nothing is bound yet: the dialog pauses the activity, and the next
	 * onResume reruns this, when the static flag makes requestStoragePermission return true.
	 */
	public void startEngine() {

		if (!isAllowedToRun()) {
			finish();
			return;
		}

		if (engine == null && service == null) {

			if (!AppUtil.Prefs.isPrivacyPolicyRequested(this)) {

				if (PrivacyPolicyHelper.showPrivacyPolicyDialog(this)) {
					return;
				}
			}

			postProgress(1);

			if (requestStoragePermission()) { // Ask storage permissions, if needed

				// Message 6 starts and binds the service from the handler queue; the direct calls
				// below run only when there is no handler.
				if (handler != null) {
					handler.removeMessages(6);
					handler.sendEmptyMessage(6);
				} else {
					sendForegroundBroadcast();
					bindEngineService();
				}
			}
		}
		else {
			scheduleUiRefresh();
		}
	}

	public void sendForegroundBroadcast() {
		NeutronMP.startNeutronService(this, "com.ralbenex.mp.ACTION_FOREGROUND", false);
	}

	/**
	 * serviceBound guards against binding twice. BIND_AUTO_CREATE creates the service if needed,
	 * and a failed bind finishes the activity.
	 */
	public void bindEngineService() {

		if (serviceBound) {
			return;
		}

		serviceConnection = new EngineConnection();

		final Intent intent = new Intent(getApplicationContext(), NeutronMPService.class);

		if (bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceBound = true;
		} else {
			finish();
		}
	}

	public void releaseService() {

		if (service != null) {
			service.release();
		}
	}

	/**
	 * Lock-screen flags are set before super.onResume so the window can show over the lock screen.
	 * Any failure finishes this activity and launches the main activity instead.
	 */
	@Override
	public void onResume() {

		try {
			resumed = true;
			applyLockScreenFlags(isLockScreenEnabled());
			scheduleStart();
			super.onResume();
		}
		catch (Throwable error) {
			error.printStackTrace();
			finish();
			NeutronMP.launchMainActivity(this);
		}
	}

	/**
	 * In multi-window mode a paused activity stays visible, so shutdown waits until onStop.
	 */
	@Override
	public void onPause() {

		if (!isMultiWindowActive()) {
			pauseActivity();
		}
		super.onPause();
	}

	/**
	 * resumed is cleared first so applyKeepScreenOn and shouldHandleIntent already see the paused
	 * state while shutdown runs.
	 */
	public final void pauseActivity() {

		resumed = false;
		shutdownActivity();
	}

	@Override
	public void onStop() {

		// The resumed check keeps shutdown from running twice when onPause has already done it.
		if (isActivityResumed()) {

			if (isMultiWindowActive()) {
				pauseActivity();
			}
		}
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Detaches the service only if it still points at this activity, and asks a service that never
	 * started to stop. serviceRunning then decides between releasing and stopping. unbindService
	 * is wrapped because it throws when the connection is not registered, and the fields are
	 * cleared so later calls see an unbound state.
	 */
	public void unbindEngine() {

		if (service != null) {
			if (service.getCoreActivity() == this) {
				if (!service.isStarted()) {
					requestStop();
				}
				service.setCoreActivity(null);
			}
		}

		if (!serviceRunning) {
			releaseService();
		} else {
			requestStop();
		}

		if (serviceBound) {

			try {
				unbindService(serviceConnection);
			} catch (Throwable error) {
				error.printStackTrace();
			}
			serviceBound = false;
		}

		service = null;
		serviceConnection = null;
	}

	/**
	 * Returns the LockScreen setting, or false when no service can be found.
	 */
	public final boolean isLockScreenEnabled() {

		NeutronMPService service = getService();

		if (service != null) {
			return service.getSettings().isLockScreen();
		}
		return false;
	}

	// The Wallpaper setting: the GL view shows the wallpaper, and the bars keep their own colour.
	public boolean isAutoRotateEnabled() {

		NeutronMPService service = getService();

		if (service != null) {
			return service.getSettings().isWallpaper();
		}
		return false;
	}

	// The AutoRotate setting: the screen follows the orientation sensor.
	public final boolean isPortraitLocked() {

		NeutronMPService service = getService();

		if (service != null) {
			return service.getSettings().isAutoRotate();
		}
		return false;
	}

	/**
	 * Returns the RotateDockLandscape setting, or false without a service.
	 */
	public final boolean isDockRotation() {

		NeutronMPService service = getService();

		if (service != null) {
			return service.getSettings().isRotateDockLandscape();
		}
		return false;
	}

	/**
	 * chooseRotation gives 3 (landscape) when the dock setting is on and 1 (portrait) otherwise;
	 * the DisplayMode setting can still override either value.
	 */
	public final void applyDefaultOrientation() {
		applyServiceOrientation(chooseRotation());
	}

	/**
	 * Queues the LockScreen and AutoRotate re-application on the handler. The chooseRotation
	 * result is discarded here; only its rotationDegrees side effect is kept.
	 */
	public final void restoreWindowState() {

		postWindowState("LockScreen");
		chooseRotation();
		postWindowState("AutoRotate");
	}

	public boolean isBackgroundAllowed() {
		return false;
	}

	/**
	 * Multi-window mode exists only from API 24; if isInMultiWindowMode throws, the activity
	 * counts as not being in multi-window mode.
	 */
	public boolean isMultiWindowActive() {
		return (NeutronMP.isSdkAtLeast24()) ?
			checkMultiWindowMode() :  false;
	}

	public final boolean checkMultiWindowMode() {

		try {
			return isInMultiWindowMode();
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return false;
	}

	public int getInputState() {
		return inputState;
	}

	/**
	 * The keyboard is attached to the field container, so IME text arrives through the field's
	 * TextWatcher. Without an input method manager, an engine or a GL view nothing happens and
	 * softInputShown stays false. SHOW_FORCED keeps the keyboard up until hideSoftInput asks for
	 * it to go.
	 */
	public final void showSoftInput(int mode, String text) {

		inputState = mode;

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null && engine != null && engine.getGlView() != null) {

			createInputField(mode, text);

			if (inputContainer != null && inputField != null) {
				imm.restartInput(inputContainer);
				imm.toggleSoftInputFromWindow(inputContainer.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				inputField.requestFocus();
			} else {
				imm.restartInput(engine.getGlView());
				imm.toggleSoftInputFromWindow(engine.getGlView().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			}
			softInputShown = true;
		}
	}

	/**
	 * Does nothing unless a keyboard was shown. It removes the field and gives focus back to the
	 * GL view, and hides the bars again in full screen. softInputShown is cleared even when no
	 * input method manager is available.
	 */
	public final void hideSoftInput() {

		if (!softInputShown) {
			return;
		}

		inputState = 0;

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null && engine != null && engine.getGlView() != null) {

			if (inputContainer != null && inputField != null) {
				imm.hideSoftInputFromWindow(inputContainer.getWindowToken(), 0);
				removeInputField();
				engine.getGlView().requestFocus();
			} else {
				imm.hideSoftInputFromWindow(engine.getGlView().getWindowToken(), 0);
			}

			if (isShowingStatusBar()) {
				applySystemUi(false, true);
			}
		}
		softInputShown = false;
	}

	/**
	 * At most one field exists at a time: a second call while the container is present keeps the
	 * old field and its text. The container is added over the current content with visibility
	 * GONE.
	 */
	public final void createInputField(int mode, String text) {

		if (inputContainer != null) {
			return;
		}

		inputContainer = new LinearLayout(this);
		inputField = new EditText(this);

		if (text != null) {
			inputField.setText(text);
		}
		// Mirrors edits of the hidden field to the service as deletions (16) and characters (14)
		inputField.addTextChangedListener(new TextWatcher() {

			// A snapshot of the text taken before each change; onTextChanged compares the new text
			// against it.
			public String previousText;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				int minLen, newCount;

				// A pure deletion sends one backspace for every character from start to the old
				// end. Example: deleting the last letter of hello gives start 4, so 5 - 4 = 1
				// backspace.
				if (count == 0) {
					newCount = previousText.length() - start;

					for (int i=0;i<newCount;i++) { // Remove characters from start to end
						service.sendEvent(16, -1);
					}
				} else {

					// Example: an IME turns teh into the with start 0, before 3 and count 3. The
					// first difference is at i = 1, so 3 - 1 = 2 backspaces are sent and before
					// becomes 1. Then s[1] = h and s[2] = e are typed, leaving the on the
					// receiving side.
					if (before <= count) { // Add new characters and replace previous ones
						minLen = Math.min(previousText.length(), s.length());

						for (int i=0;i<minLen;i++) {

							if (previousText.charAt(i) == s.charAt(i)) {
								continue; // Skip similar characters
							}
							newCount = previousText.length()-i;

							for (int j=0;j<newCount;j++) { // Remove the rest of the previous text
								service.sendEvent(16, -1);
							}
							if ((before -= newCount) < 0) {
								before = 0;
							}
							break;
						}

						// Plain typing takes only this loop. Example: ab becomes abc with start 2,
						// before 0 and count 1; the shared prefix matches, so only c at index 2 is
						// sent.
						for (int i=before;i<count;i++) { // Add new characters

							int index = start+i;
							if (index < s.length()) {
								service.sendEvent(14, s.charAt(index));
							}
						}
					} else {

						// Example: abc becomes ax with start 0, before 3 and count 2. First 3 - 2
						// = 1 backspace is sent. At i = 1 the letters differ, so k = 3 - 1 - 1 = 1
						// more backspace follows, minLen becomes 1, and x is typed.
						if (before > count) { // Remove characters instead of previous ones
							newCount = (before-count);

							for (int i=0;i<newCount;i++) { // Remove characters from start to end
								service.sendEvent(16, -1);
							}

							minLen = -1;

							for (int i=0;i<s.length();i++) {

								if (previousText.charAt(i) == s.charAt(i)) {
									continue; // Skip similar characters
								}
								int k = (previousText.length()-i-newCount);

								for (int j=0;j<k;j++) { // Remove the rest of the previous text
									service.sendEvent(16, -1);
								}
								minLen = i-start;
								break;
							}

							// When no character differed, minLen stays -1 and nothing is typed.
							// Example: abc shortened to ab needs only the one backspace above.
							for (int i=minLen;(minLen >= 0) && (i<count);i++) { // Add new characters

								int index = start+i;
								if (index < s.length()) {
									service.sendEvent(14, s.charAt(index));
								}
							}
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// Any IME action other than IME_NULL counts as submit. With IME_NULL, only an
				// Enter key-down without Shift counts, so Shift+Enter stays in the field. Command
				// 13 goes to the service on submit.
				boolean handled = (actionId != EditorInfo.IME_NULL);

				if (!handled && event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					handled = !event.isShiftPressed();
				}

				if (handled) {
					service.sendCommand(13);
				}

				return handled;
			}
		});
		inputField.setInputType(NeutronMP.getInputType(mode));
		inputField.setImeOptions(NeutronMP.getImeOptions());

		inputContainer.addView(inputField);
		inputContainer.setVisibility(View.GONE);

		// addContentView adds the container on top of whatever content view is already set, so the
		// engine view underneath stays in place.
		addContentView(inputContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * The container is detached from its parent and both references are cleared, so the next
	 * showSoftInput builds a new field.
	 */
	public final void removeInputField() {

		if (inputContainer == null) {
			return;
		}
		((ViewGroup) inputContainer.getParent()).removeView(inputContainer);

		inputContainer.removeView(inputField);

		inputField = null;
		inputContainer = null;
	}

	/**
	 * One-shot per process: after the first call this returns true without asking again. On the
	 * first call it returns true below API 23 or when access is already granted, and false once
	 * the dialog is raised.
	 */
	public final boolean requestStoragePermission() {

		if (storagePermissionAsked) {
			return true;
		}

		storagePermissionAsked = true;

		return requestPermissionIfNeeded(
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			1);
	}

	/**
	 * When denied is true and the request was already made, nothing happens and the result is
	 * true. From API 23 the runtime request is made. Below it, a denied call returns false and any
	 * other call opens the app's settings page.
	 */
	public boolean requestAudioPermission(boolean denied) {

		if (!denied || !audioPermissionAsked) {

			audioPermissionAsked = true;

			if (NeutronMP.isSdkAtLeast23()) {
				return requestPermissionIfNeeded(
					Manifest.permission.RECORD_AUDIO,
					4);
			}

			if (denied) {
				return false;
			} else {
				openAppSettings();
			}
		}

		return true;
	}

	/**
	 * From API 23, write-settings access cannot be granted by a runtime dialog, so the system
	 * screen opens with request code 4, checkWriteSettings handles the result, and false is
	 * returned. Below API 23, requestPermissionIfNeeded returns true without asking.
	 */
	public boolean requestWriteSettings() {

		if (NeutronMP.isSdkAtLeast23()) {
			if (Settings.System.canWrite(this)) {
				return true;
			}
			try {

				final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:"+getPackageName()));
				startActivityForResult(intent, 4);
			} catch (Throwable error) {
				error.printStackTrace();
			}
			return false;
		}

		return requestPermissionIfNeeded(
			Manifest.permission.WRITE_SETTINGS,
			2);
	}

	/**
	 * Returns true when the permission is already granted. Otherwise it marks a request as
	 * pending, asks for it and returns false; the answer arrives later in
	 * onRequestPermissionsResult.
	 */
	public final boolean requestPermission(String permission, int code) {

		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionPending = true;
			requestPermissions(new String[] { permission }, code);
		} else {
			return true;
		}
		return false;
	}

	public final boolean requestPermissionIfNeeded(String permission, int code) {

		if (NeutronMP.isSdkAtLeast23()) {
			return requestPermission(permission,
				code);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int code, String permissions[], int[] permissionResults) {

		// A cancelled request delivers an empty array, which counts as denied.
		final boolean grantResult = (permissionResults.length > 0) && (permissionResults[0] == PackageManager.PERMISSION_GRANTED);

		switch (code) {
			case 1: {

				if (grantResult) {

					try {
						// Below API 30, external storage that is still not reachable after the
						// grant makes the whole application restart instead of notifying the
						// service.
						if ((NeutronMP.sdkLevel < 30) && !StorageUtil.isAccessible(Environment.getExternalStorageDirectory())) {
							NeutronMP.restartApplication(this);
							return;
						}
					} catch (Throwable ioError) {
						ioError.printStackTrace();
					}
				}

				if (service != null) {
					service.onStoragePermissionResult();
				}
				break;
			}
			case 2: {

				if (grantResult) {
					releaseRotationListener();
				}
				break;
			}
			case 4: {

				// When the user has turned off further prompts, so no rationale should be shown,
				// the app settings page is opened. A toast reports the failure in every denied
				// case.
				if (!grantResult) {

					if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
						openAppSettings();
					}
					NeutronMP.showToast(this, getString(StringIds.msg_record_permission_fail));
				}
				break;
			}
		}
		// Cleared for every request code, including unknown ones, so scheduleActionAt stops
		// waiting.
		permissionPending = false;
	}

	public final void openAppSettings() {

		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 7);
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}

	public final void openFileChooser() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/plain", "text/xml"});
		startActivityForResult(intent, 9);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Request codes: 2 is the document tree, 3 is search, 4 is write settings, 5 is all-files
		// access, 6 goes to the service's result handler, 8 goes to ActivityResultDispatcher, and
		// 9 is the file picker. Other codes, such as 7 from openAppSettings, fall to default and
		// do nothing.
		switch (requestCode) {
			case 2: {
				forwardActivityResult(resultCode, resultData);
				return;
			}
			case 3: {

				if (service != null) {
					service.onSearchResult();
				}
				break;
			}
			case 4: {

				if (NeutronMP.isSdkAtLeast23()) {
					checkWriteSettings();
					return;
				}
				break;
			}
			case 5: {
				// The all-files preference is recorded whatever result code comes back.
				requestAllFilesAccess();
				return;
			}
			case 6: {
				ActivityResultHandler callback = getService().getResultHandler();

				if (callback != null) {
					callback.onActivityResult(this, resultData);
					return;
				}
				break;
			}
			case 8: {
				ActivityResultDispatcher.dispatch(this, requestCode, resultCode, resultData);
				return;
			}
			case 9: {
				onFilePicked(requestCode, resultCode, resultData);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Acts only on an OK result that carries a data URI. The path may be null when copying fails,
	 * and that null is passed on to COREOnFileSelected.
	 */
	public final void onFilePicked(int requestCode, int resultCode, Intent resultData) {

		if (requestCode == 9) {

			if (resultCode == RESULT_OK) {
				Uri uri = null;

				if (resultData != null) {
					uri = resultData.getData();

					if (uri != null) {
						String filePath = copyUriToCache(uri);
						NeutronMP.COREOnFileSelected(filePath);
					}
				}
			}
		}
	}

	/**
	 * The advanced, fancy and file-size extras are hints to the system picker. An initial URI is
	 * converted with FileUtil.buildDocumentUri first. A launch failure, such as no activity to
	 * handle the intent, is only logged, and the result arrives on request code 2.
	 */
	public void openDocumentTree(boolean localOnly, Uri uri) {

		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.putExtra("android.content.extra.FANCY", true);
		intent.putExtra("android.content.extra.SHOW_FILESIZE", true);
		intent.putExtra("android.intent.extra.LOCAL_ONLY", localOnly);
		if (uri != null) {
			intent.putExtra("android.provider.extra.INITIAL_URI", FileUtil.buildDocumentUri(uri));
		}
		try {
			startActivityForResult(intent, 2);
		} catch (Throwable error) {
			error.printStackTrace();
		}
	}

	/**
	 * Reapplies one named setting from the handler queue. Wallpaper and FullScreen rebuild the
	 * engine, and FullScreen also resets the window flags first. AutoRotate either hands
	 * orientation back to the DisplayMode setting or reapplies the default portrait or
	 * dock-landscape target. Unknown names do nothing.
	 */
	public void postWindowState(String action) {
		handler.obtainMessage(MessageHandler.MSG_SERVICE_POST_ACTION,
			new Runnable() {
				@Override
				public void run() {
					if (action.equals("Wallpaper")) {
						scheduleEngineRecreate();
					} else {
						if (action.equals("FullScreen")) {
							setFullScreenStatic(NeutronMPCore.this, isShowingStatusBar(NeutronMPCore.this));
							scheduleEngineRecreate();
						} else {
							if (action.equals("LockScreen")) {
								setLockScreenFlags(NeutronMPCore.this, isLockScreenEnabled(NeutronMPCore.this));
							} else {
								if (action.equals("AutoRotate")) {
									if (isRotationEnabled(NeutronMPCore.this)) {
										stopEngineStatic(NeutronMPCore.this);
									} else {
										resetOrientationStatic(NeutronMPCore.this);
									}
								} else {
									if (action.equals("RotateDockLandscape")) {
										applyDefaultOrientationStatic(NeutronMPCore.this);
									}
								}
							}
						}
					}
				}
			}).sendToTarget();
	}

	// Copies the picked content into the cache directory and returns the cached file path, or null on failure
	public final String copyUriToCache(Uri uri) {

		InputStream in = null;
		FileOutputStream out = null;
		File file = null;

		try {
			ContentResolver resolver = getContentResolver();
			in = resolver.openInputStream(uri);

			// openInputStream can return null for some providers, so that case ends the copy
			// before any file is created.
			if (in == null) {
				Log.e("FilePicker", "Failed to open input stream for URI: " + uri.toString());
				return null;
			}

			String fileExtension = FileUtil.getExtension(uri.toString());

			if (fileExtension == null) {
				return null;
			}
			String fileName = FileUtil.getBaseName(Uri.decode(uri.toString()));

			if (fileName == null) {
				return null;
			}
			File cacheDir = getCacheDir();
			// The name and extension both come from the URI string, so picking a file whose
			// derived name already exists in the cache overwrites that cached copy.
			file = new File(cacheDir + "/" + fileName + "." + fileExtension);

			// Rejects any name whose canonical path leaves the cache directory, as a decoded name
			// containing ../ segments would. The separator suffix stops a sibling folder whose
			// name only starts with the cache path from passing.
			if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
				Log.e("FilePicker", "File name outside cache directory for URI: " + uri.toString());
				return null;
			}
			out = new FileOutputStream(file);

			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}

			Log.d("FilePicker", "File copied to cache: " + file.getAbsolutePath());
			return file.getAbsolutePath();
		} catch (IOException e) {
			Log.e("FilePicker", "Error copying file to cache: " + e.getMessage(), e);
		} finally {
			// Both streams are closed on every path, including early returns and IO failures; a
			// close failure is only logged.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e("FilePicker", "Error closing streams: " + e.getMessage(), e);
			}
		}
		return null;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// An ACTION_MULTIPLE event with KEYCODE_UNKNOWN carries a whole string of characters
		// instead of one key. It goes to the hidden field when one exists, and otherwise each
		// character is sent to the service as event 14.
		if (event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN && event.getAction() == KeyEvent.ACTION_MULTIPLE) {

			if (inputField != null) {

				if (inputField.dispatchKeyEvent(event)) {
					return true;
				}
			} else {
				if (routeKeyChars(event, true)) {
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Only touches that no view consumed arrive here; they go to the engine as pointer 0 with
	 * their position and pressure.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (engine == null) {
			return false;
		}
		engine.onTouchEvent(0, event.getAction(), event.getX(), event.getY(), event.getPressure(), false);

		return true;
	}

	/**
	 * Any exception from handling is printed and the key is reported unhandled, so the framework's
	 * default applies.
	 */
	@Override
	public boolean onKeyDown(int code, KeyEvent event) {

		try {
			return handleKeyDown(code, event);
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return false;
	}

	/**
	 * Without a service no key is handled. Navigation and menu-like keys go to the service as
	 * event 40 with the raw key code. Escape, Enter and Delete are sent as key 14 with the ASCII
	 * values 27, 10 and 8, and Enter and Delete are offered to the hidden field first. Delete then
	 * also reaches super.onKeyDown, which Enter does not.
	 */
	public final boolean handleKeyDown(int code, KeyEvent event) {

		if (service == null) {
			return false;
		}

		switch (code) {
			case KeyEvent.KEYCODE_TAB:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case 226: {
				service.sendEvent(40, code);
				return true;
			}
			case KeyEvent.KEYCODE_ESCAPE: {
				service.sendKey(14, 27, code);
				return true;
			}
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER: {
				if (inputField != null && inputField.dispatchKeyEvent(event)) {
					return true;
				}
				service.sendKey(14, 10, code);
				return true;
			}
			case KeyEvent.KEYCODE_DEL: {
				if (inputField != null && inputField.dispatchKeyEvent(event)) {
					return true;
				}
				service.sendKey(14, 8, code);
				break;
			}
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				service.sendEvent(40, code);
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_UP: {
				service.volumeUp();
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				service.volumeDown();
				return true;
			}
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: {
				// Media step and skip keys are sent as a press (0) carrying the long-press flag;
				// handleKeyUp sends the matching release (1).
				service.sendMediaKey(0, code, event.isLongPress());
				return true;
			}
			default: {
				if (inputField != null) {
					if (inputField.dispatchKeyEvent(event)) {
						return true;
					}
				} else {
					// Without a field, characters go to the service, but routeKeyChars' result is
					// ignored and the key still reaches super.onKeyDown.
					routeKeyChars(event, false);
				}
				break;
			}
		}

		return super.onKeyDown(code, event);
	}

	/**
	 * With charOnly true, every character of an ACTION_MULTIPLE string is sent as event 14.
	 * Otherwise dead keys are composed: an accent key stores its accent and is consumed, and the
	 * next key is merged with it through KeyEvent.getDeadChar, so acute followed by e sends é. A
	 * pair with no composite merges to 0 and sends nothing, and a non-character key clears the
	 * pending accent.
	 */
	public final boolean routeKeyChars(KeyEvent event, boolean charOnly) {

		if (service == null) {
			return false;
		}

		if (!charOnly) {
			final int unicodeChar = event.getUnicodeChar();
			if (unicodeChar == 0) {
				pendingDeadKey = 0;
				return false;
			}

			if ((unicodeChar & KeyCharacterMap.COMBINING_ACCENT) != 0) {
				pendingDeadKey = (unicodeChar & KeyCharacterMap.COMBINING_ACCENT_MASK);
				return true;
			}
			int data = unicodeChar;

			if (pendingDeadKey != 0) {
				data = KeyEvent.getDeadChar(pendingDeadKey, unicodeChar);
				pendingDeadKey = 0;
			}

			if (data != 0) {
				service.sendKey(14, data, event.getKeyCode());
			}
		} else {
			String characters = event.getCharacters();
			if (characters != null) {
				final int charCount = characters.length();
				for (int index=0;index<charCount;index++) {
					service.sendEvent(14, characters.charAt(index));
				}
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int code, KeyEvent event) {

		try {
			return handleKeyUp(code, event);
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return false;
	}

	/**
	 * Media keys send their release here; other keys go to the hidden field first, then to the
	 * default handling.
	 */
	public final boolean handleKeyUp(int code, KeyEvent event) {

		if (service == null) {
			return false;
		}

		switch (code) {
			case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD: {
				service.sendMediaKey(1, code, false);
				return true;
			}
			default: {
				if (inputField != null && inputField.dispatchKeyEvent(event)) {
					return true;
				}
				return super.onKeyUp(code, event);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
	}

	/**
	 * The service is unbound before the engine is released. Message codes 0 to MSG_END - 1 are
	 * removed so queued work cannot run against a destroyed activity, and the handler is nulled so
	 * methods that check for it see the shutdown.
	 */
	@Override
	public void onDestroy() {

		splashShown = false;
		unbindEngine();
		releaseEngine();

		if (handler != null) {

			for (int i=0;i<MessageHandler.MSG_END;i++) {
				handler.removeMessages(i);
			}
		}
		handler = null;

		super.onDestroy();
	}

	/**
	 * The GL view is detached before the controller is destroyed, and the blank layout takes its
	 * place. startupDelayPending is set so the next createEngine waits 150 ms.
	 */
	public final void releaseEngine() {

		if (rootLayout != null) {

			if (engine != null && engine.getGlView() != null) {
				rootLayout.removeView(engine.getGlView());
			}
			rootLayout.removeAllViews();
		}

		if (engine != null) {
			engine.destroy();
			engine = null;
		}
		setContentView(LayoutIds.blank);

		startupDelayPending = true;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	public final void resetOrientation() {

		if (engine != null) {
			engine.releaseOrientation();
		}
		applyDefaultOrientation();
	}

	public static void resetOrientationStatic(NeutronMPCore core) {
		core.resetOrientation();
	}

	/**
	 * A DisplayMode setting other than -1 replaces the requested rotation, and the result is
	 * applied as a forced lock.
	 */
	public final void applyServiceOrientation(int rotation) {

		if (service != null) {
			int value = service.getSettings().getDisplayMode();
			if (value != -1) {
				rotation = value;
			}
		}
		applyOrientation(rotation, true);
	}

	public static void applyServiceOrientationStatic(NeutronMPCore core, int rotation) {
		core.applyServiceOrientation(rotation);
	}

	public static void applyDefaultOrientationStatic(NeutronMPCore core) {
		core.applyDefaultOrientation();
	}

	/**
	 * A forced call records the target as the lock. A non-forced call is ignored while a different
	 * target is locked. Example: with the lock at 3, a non-forced request for 1 returns early,
	 * while a request for 3 goes ahead using the last reverse flag.
	 */
	public final void applyOrientation(int orientation, boolean forceFullscreen) {

		orientationTarget = orientation;

		if (!forceFullscreen) {

			if (requestedOrientation != 0 && orientation != requestedOrientation) { // do nothing
				return;
			}
		} else {
			requestedOrientation = orientation;
		}

		int desiredOrientation = orientationForTarget(orientation, lastReverseOrientation);

		if (desiredOrientation != currentOrientation) {
			currentOrientation = desiredOrientation;
			lastOrientationTarget = orientation;
			setRequestedOrientation(desiredOrientation);
		}
	}

	/**
	 * Targets 1 and 2 map to portrait, 3 and 4 to landscape, and any other value to unspecified.
	 * Reversed variants are used only from API 9, so target 3 with reversed set gives
	 * REVERSE_LANDSCAPE there.
	 */
	public static int orientationForTarget(int target, boolean reversed) {
		switch (target) {
			case 1:
			case 2:
				if (NeutronMP.isSdkAtLeast9()) {
					return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			case 3:
			case 4:
				if (NeutronMP.isSdkAtLeast9()) {
					return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			default:
				return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	public static void applyRotationStatic(NeutronMPCore core, int target, boolean reverse, boolean force) {
		core.applyRotation(target, reverse, force);
	}

	public final void applyRotationNoLock(int value) {
		applyOrientation(value, false);
	}

	public static void applyRotationNoLockStatic(NeutronMPCore core, int value) {
		core.applyRotationNoLock(value);
	}

	/**
	 * Applies the target and reverse flag from the handler queue as a non-forced request, so an
	 * existing lock is respected.
	 */
	public void postOrientationLock(int orientation, boolean reverse) {
		handler.obtainMessage(MessageHandler.MSG_SET_ORIENTATION_LOCK,
			new Runnable() {
				@Override
				public void run() {
					applyRotationStatic(NeutronMPCore.this, orientation, reverse, false);
				}
			}).sendToTarget();
	}

	/**
	 * A non-zero value becomes the lock and is applied through the DisplayMode override. Zero
	 * clears the lock and reapplies the latest target as a non-forced request.
	 */
	public void postRequestedOrientation(int orientation) {
		handler.obtainMessage(MessageHandler.MSG_SET_REQUESTED_ORIENTATION,
			new Runnable() {
				@Override
				public void run() {
					if (storeRequestedOrientation(NeutronMPCore.this, orientation) != 0) {
						applyServiceOrientationStatic(NeutronMPCore.this, requestedOrientationOf(NeutronMPCore.this));
						return;
					}
					applyRotationNoLockStatic(NeutronMPCore.this, orientationTargetOf(NeutronMPCore.this));
				}
			}).sendToTarget();
	}

	public static int requestedOrientationOf(NeutronMPCore core) {
		return core.requestedOrientation;
	}

	public static int storeRequestedOrientation(NeutronMPCore core, int value) {
		core.requestedOrientation = value;
		return value;
	}

	public static int orientationTargetOf(NeutronMPCore core) {
		return core.orientationTarget;
	}

	/**
	 * Like applyOrientation but with an explicit reverse flag. When a different target is locked,
	 * only the reversal of the last applied target changes. Example: locked to 1 (portrait), a
	 * request for target 3 reversed gives REVERSE_PORTRAIT.
	 */
	public final void applyRotation(int target, boolean reverse, boolean force) {

		orientationTarget = target;

		if (!force) {

			if (requestedOrientation != 0 && target != requestedOrientation) {

				reverseOrientation(reverse);
				return;
			}
		} else {
			requestedOrientation = target;
		}

		int desiredOrientation = orientationForTarget(target, reverse);

		if (desiredOrientation != currentOrientation) {
			currentOrientation = desiredOrientation;
			lastOrientationTarget = target;
			lastReverseOrientation = reverse;
			setRequestedOrientation(desiredOrientation);
		}
	}

	public final void reverseOrientation(boolean reverse) {

		int desiredOrientation = orientationForTarget(lastOrientationTarget, reverse);

		if (desiredOrientation != currentOrientation) {
			currentOrientation = desiredOrientation;
			lastReverseOrientation = reverse;

			// Below API 9 no reversed orientations exist, so the engine is told about the flip
			// instead of the window.
			if (!NeutronMP.isSdkAtLeast9()) {
				NeutronMP.UIOnOrientationReverse(reverse);
			} else {
				setRequestedOrientation(desiredOrientation);
			}
		}
	}

	/**
	 * The side effect sets rotationDegrees to 270 for dock landscape (target 3) and to 0 for
	 * portrait (target 1).
	 */
	public final int chooseRotation() {

		if (isDockRotation()) {
			rotationDegrees = 270;
			return 3;
		}
		rotationDegrees = 0;
		return 1;
	}

	/**
	 * Repeated requests within 150 ms collapse into a single release-and-refresh.
	 */
	public void scheduleEngineRecreate() {
		handler.removeMessages(MessageHandler.MSG_RECREATE_ENGINE);
		handler.sendEmptyMessageDelayed(MessageHandler.MSG_RECREATE_ENGINE, 150L);
	}

	public final void cancelPendingRefresh() {

		if (handler == null) {
			return;
		}
		handler.removeMessages(MessageHandler.MSG_REFRESH_UI);
	}

	public void cancelPendingStart() {
		handler.removeMessages(20);
	}

	/**
	 * The full-screen state is applied right away, and the refresh itself is debounced by 150 ms.
	 * Once onDestroy has nulled the handler, the activity just finishes.
	 */
	public final void scheduleUiRefresh() {

		if (handler == null) {
			finish();
		} else {
			refreshFullScreen();
			cancelPendingRefresh();
			handler.sendEmptyMessageDelayed(MessageHandler.MSG_REFRESH_UI, 150L);
		}
	}

	/**
	 * The keyboard is hidden first. If the engine cannot keep its EGL context and the activity is
	 * not already finishing, the activity finishes, and engine.pause learns whether it will be
	 * resumed. Pending start and refresh messages are cancelled so a queued startEngine does not
	 * rebuild the view during the pause.
	 */
	public final void shutdownActivity() {

		hideSoftInput();

		if (engine != null) {

			boolean finished = isFinishing();

			if (!finished) {

				if (!engine.isPreservingEglContext()) {
					finish();
					finished = true;
				}
			}
			engine.pause(!finished);
		}
		cancelPendingStart();
		cancelPendingRefresh();

		if (service != null) {
			service.setActivityActive(false);
		}
		applyKeepScreenOn(false);
	}

	/**
	 * A failed creation exits through the handler. The bars take the last parsed colour unless the
	 * Wallpaper setting is on. Queued intents are flushed only once a service is bound, and window
	 * settings are reapplied through the handler.
	 */
	public final void refreshActivity() {

		if (engine == null) {

			if (!createEngine()) {
				postFinish(false);
				return;
			}
		} else {
			engine.resume();
		}

		if (canUseRotationControl(false)) {
			applyBarColor(backgroundColor, backgroundBrightness);
		}

		if (service != null) {
			service.setActivityActive(true);

			dispatchPendingIntents();
			onServiceReady();
		}
		restoreWindowState();
	}

	public final void onServiceReady() {
	}

	/**
	 * Returns early when an engine exists. The fullScreen value is captured once and used by the
	 * inset listener, so a later FullScreen change needs a rebuild, which postWindowState
	 * schedules. On the edge-to-edge path the content is padded by the cutout, by the status bars
	 * when not full screen, and by the navigation bars. The explicit dispatch applies the current
	 * insets right away.
	 */
	public final boolean createEngine() {

		if (engine != null) {
			return true;
		}

		if (startupDelayPending) {
			try {
				Thread.sleep(150L);
			} catch (InterruptedException e) {}
		}

		boolean fullScreen = isShowingStatusBar();

		engine = new GLRenderController(this);
		RenderView renderView = engine.getGlView();

		applySystemUi(!fullScreen, false);

		if (useEdgeToEdge()) {

			FrameLayout contentLayout = new FrameLayout(this);
			contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			contentLayout.setBackgroundColor(android.graphics.Color.TRANSPARENT);

			contentLayout.addView(renderView);
			setContentView(contentLayout);

			// Pad the content by the system insets that overlap it
			contentLayout.setOnApplyWindowInsetsListener((view, windowInsets) -> {
				int typeMask;
				typeMask = WindowInsets.Type.displayCutout();

				if (!fullScreen) {
					typeMask |= WindowInsets.Type.statusBars();
				}
				if (NeutronMP.isSdkAtLeast35()) {
					typeMask |= WindowInsets.Type.navigationBars();
				}
				Insets insets = windowInsets.getInsets(typeMask);
				contentLayout.setPadding(insets.left, insets.top, insets.right, insets.bottom);
				return windowInsets;
			});
			contentLayout.setFitsSystemWindows(false);
			// Request apply insets
			contentLayout.requestApplyInsets();
			contentLayout.dispatchApplyWindowInsets(contentLayout.getRootWindowInsets());
		} else {
			setContentView(renderView);
		}
		return true;
	}

	/**
	 * The engine decides what back does; without an engine the activity finishes through the
	 * handler.
	 */
	public final void handleBack() {

		if (engine != null) {
			engine.handleBackPressed();
		} else {
			postFinish(false);
		}
	}

	@Override
	public void onBackPressed() {

		// Without the manifest's opt-in to OnBackInvokedCallback, API 33 and later still deliver
		// back here; with it, the callback registered in onCreate gets it instead.
		handleBack();
	}

	/**
	 * The forced flag is stored as serviceRunning before finish, so the following onDestroy,
	 * through unbindEngine, asks the service to stop when it is true and releases it otherwise.
	 */
	public void postFinish(boolean forced) {
		handler.obtainMessage(MessageHandler.MSG_EXIT,
			new Runnable() {
				@Override
				public void run() {
					setServiceRunning(NeutronMPCore.this, forced);
					finish();
				}
			}).sendToTarget();
	}

	public static boolean setServiceRunning(NeutronMPCore core, boolean running) {
		core.serviceRunning = running;
		return running;
	}

	public void postClipboardRead() {

		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				readClipboard();
			}
		});
	}

	/**
	 * Uses the text-only clipboard API; a null clip is skipped and any failure is ignored.
	 */
	public void readClipboard() {

		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

			if (clipboard != null) {
				CharSequence clipData = clipboard.getText();

				if (clipData != null) {
					NeutronMP.COREClipboardResult(clipData.toString());
				}
			}
		} catch (Throwable __ignored__) {}
	}

	public void postSoftInput(final boolean show, final int mode, final String text) {

		handler.obtainMessage(MessageHandler.MSG_SOFT_INPUT,
			new Runnable() {
				@Override
				public void run() {

					if (show) {
						showSoftInputStatic(NeutronMPCore.this, mode, text);
					} else {
						hideSoftInputStatic(NeutronMPCore.this);
					}
				}
			}).sendToTarget();
	}

	public static void hideSoftInputStatic(NeutronMPCore core) {
		core.hideSoftInput();
	}

	public static void showSoftInputStatic(NeutronMPCore core, int mode, String text) {
		core.showSoftInput(mode, text);
	}

	/**
	 * errorDialogShown is static, so only one dialog is open at a time. The dialog cannot be
	 * cancelled; Exit stops the service, or finishes the activity when none is bound, and clears
	 * the flag.
	 */
	public final void showErrorDialog(String title, String message) {

		if (errorDialogShown) {
			return;
		}

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (service != null) {
					service.setStatus(4);
				} else {
					finish();
				}
				errorDialogShown = false;
			}
		});
		dialog.show();

		errorDialogShown = true;
	}

	public void postOpenDocumentTree(final Uri uri) {
		// Below API 21 the call does nothing, since the document-tree picker does not exist there.
		if (NeutronMP.isSdkAtLeast21()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					openDocumentTree(false, uri);
				}
			});
		}
	}

	public void postKeepScreenOn(boolean enabled) {

		handler.obtainMessage(MessageHandler.MSG_KEEP_SCREEN_ON,
			new Runnable() {
				@Override
				public void run() {
					setKeepScreenOnStatic(NeutronMPCore.this, enabled);
				}
			}).sendToTarget();
	}

	public static void setKeepScreenOnStatic(NeutronMPCore core, boolean enabled) {
		core.applyKeepScreenOn(enabled);
	}

	/**
	 * Turning keep-screen-on on is ignored while the activity is not resumed, but turning it off
	 * always applies. The flag is set on the GL view.
	 */
	public final void applyKeepScreenOn(boolean on) {

		if (on) {

			if (!isActivityResumed()) {
				return;
			}
		}

		if (engine != null && engine.getGlView() != null) {
			engine.getGlView().setKeepScreenOn(on);
		}
	}

	public void hideWallpaper() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	public void showWallpaper() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
	}

	/**
	 * Values above 100 are capped, and lower values never move the bar back. Example:
	 * postProgress(1), then 90, then 50 leaves the bar at 90%. The views may already be null after
	 * MSG_START has cleared them.
	 */
	public void postProgress(int value) {

		handler.obtainMessage(MessageHandler.MSG_PROGRESS_STATUS,
			new Runnable() {
				@Override
				public void run() {

					int localValue = value;

					if (localValue > 100) {
						localValue = 100;
					}

					if (localValue > getProgress(NeutronMPCore.this)) {

						if (getProgressBar(NeutronMPCore.this) != null) {
							getProgressBar(NeutronMPCore.this).setProgress(localValue);
						}
						if (getProgressText(NeutronMPCore.this) != null) {
							getProgressText(NeutronMPCore.this).setText(localValue + "%");
						}

						storeProgress(NeutronMPCore.this, localValue);
					}
				}
			}).sendToTarget();
	}

	public static int storeProgress(NeutronMPCore core, int value) {
		core.progress = value;
		return value;
	}

	public static int getProgress(NeutronMPCore core) {
		return core.progress;
	}

	public static ProgressBar getProgressBar(NeutronMPCore core) {
		return core.progressBar;
	}

	public static TextView getProgressText(NeutronMPCore core) {
		return core.progressText;
	}

	/**
	 * Below API 23 the bars are never tinted. On API 23 to 25 a brightness above 0.9 blocks
	 * tinting, so 0.95 fails, and from API 26 tinting is always allowed.
	 */
	public final boolean canTintBars(float brightness) {

		if (NeutronMP.isSdkAtLeast23()) {

			if (NeutronMP.isSdkAtLeast26()) {
				return true;
			}
			return !(brightness > 0.9f);
		}
		return false;
	}

	public final void applyBarColor(int color, float brightness) {

		Window window = getWindow();

		// Without tinting, the system-bar-background flag is cleared so the system draws its own
		// bar colours.
		if (!canTintBars(brightness)) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			return;
		}
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
		window.setNavigationBarColor(color);
	}

	public void postSystemBars(final boolean show, final boolean forced) {
		handler.obtainMessage(MessageHandler.MSG_SYSTEM_BARS,
			new Runnable() {
				@Override
				public void run() {
					applySystemUi(show, forced);
				}
			}).sendToTarget();
	}

	/**
	 * Below API 22 system bar state is left untouched.
	 */
	public void applySystemUi(boolean show, boolean forced) {
		if (NeutronMP.isSdkAtLeast22()) {
			applySystemBars(show, forced);
		}
	}

	/**
	 * Bar colours need a service that is both ready and started. WindowBGColor holds a colour and
	 * a brightness separated by |. The colour is parsed as a long and cast to int so values above
	 * Integer.MAX_VALUE still give ARGB: 4294967295|1.0 gives white (-1), and a brightness above
	 * 0.5 asks for light bars with dark icons. Malformed settings are logged and leave the
	 * previous colour.
	 */
	public final void applySystemBars(boolean show, boolean forced) {

		NeutronMPService service = this.service;
		boolean hasService = false;

		if (service != null) {
			hasService = service.isReady() && service.isStarted();
		}

		if (useEdgeToEdge()) {
			Window window = getWindow();
			WindowInsetsController controller = window.getDecorView().getWindowInsetsController();

			if (controller != null) {

				if (show) { // System bars
					controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
				} else {
					// Bars hidden this way come back for a moment when the user swipes from the
					// screen edge.
					controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
					// Swipe gesture
					controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				}
			}

			if (hasService && canUseRotationControl(false)) {

				try {
					final String[] colorBundle = NeutronMP.getSetting("WindowBGColor").split("\\|");

					if (colorBundle.length == 2) { // Parsing bar color
						backgroundColor = (int) Long.parseLong(colorBundle[0]);
						backgroundBrightness = Float.parseFloat(colorBundle[1]);

						window.setStatusBarColor(backgroundColor);
						window.setNavigationBarColor(backgroundColor);

						if (backgroundBrightness > 0.5f) {
							controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
							controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
						} else {
							controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
							controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
						}
					}
				} catch (Throwable error) {
					error.printStackTrace();
				}
			}
		} else {

			int newUiOptions;

			// Hiding uses sticky immersive flags with a stable, full-screen layout; showing clears
			// every flag.
			if (!show) {
				newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else {
				newUiOptions = 0;
			}

			if (hasService && canUseRotationControl(false)) {

				String[] colorBundle = null;

				try {
					colorBundle = NeutronMP.getSetting("WindowBGColor").split("\\|");

					if (colorBundle != null ? colorBundle.length == 2 : false) { // Parsing bar color
						backgroundColor = (int) Long.parseLong(colorBundle[0]);
						backgroundBrightness = Float.parseFloat(colorBundle[1]);
					}
				} catch (Throwable error) {
					error.printStackTrace();
				}

				// Light status bars are used only when the bars can be tinted at this brightness;
				// light navigation bars need API 26 as well.
				if (canTintBars(backgroundBrightness) ? backgroundBrightness > 0.5f : false) {
					newUiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

					if (NeutronMP.isSdkAtLeast26()) {
						newUiOptions |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
					}
				}
			}

			if (engine != null) {
				final View view = engine.getGlView();

				if (view != null) {
					view.setSystemUiVisibility(newUiOptions);

					// A non-forced hide installs a listener that hides the bars again when the
					// system shows them without the hide-navigation or sticky-immersive flags. A
					// non-forced show removes that listener, and forced calls leave it as it is.
					if (!forced) {

						if (!show) {
							view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
								@Override
								public void onSystemUiVisibilityChange(int visibility) {

									if (isShowingStatusBar(NeutronMPCore.this)) {

										if (visibility != 0) {

											if ((visibility & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)) == 0) {
												postSystemBars(false, true);
											}
										}
									}
								}
							});
						} else {
							view.setOnSystemUiVisibilityChangeListener(null);
						}
					}
				}
			}
		}
	}

	/**
	 * On connect, the service records this activity and message 3 is posted to start a session; a
	 * null service, a missing handler or a failed post finishes the activity. On disconnect, the
	 * activity drops its registration and finishes.
	 */
	public class EngineConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			service = ((NeutronMPService.LocalBinder) binder).getService();

			if (service == null) {
				finish();
				return;
			}
			service.setCoreActivity(NeutronMPCore.this);

			if (handler != null) {

				if (!handler.sendEmptyMessage(3)) {
					finish();
				}
			} else {
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

			if (service != null) {

				if (service.getCoreActivity() == NeutronMPCore.this) {
					service.setCoreActivity(null);
				}
			}
			service = null;
			finish();
		}
	}

	public final boolean canUseRotationControl(boolean forced) {

		if (!NeutronMP.isSdkAtLeast23()) {
			return false;
		}
		// A forced call ignores the wallpaper setting. Below API 23 this always returns false.
		return forced || !isAutoRotateEnabled();
	}

	/**
	 * Called once write-settings access is confirmed, from runtime request code 2 or from the
	 * settings screen result; apart from the pending ringtone it changes nothing.
	 */
	public final void releaseRotationListener() {

		if (service != null) {

			if (service.pendingRingtone != null) {
				// A ringtone held until write-settings access was granted is set now, and then
				// dropped so it is set only once.
				service.setRingtone(service.pendingRingtone, false);
				service.pendingRingtone = null;
			}
		}
	}

	public GLRenderController getEngine() {
		return engine;
	}

	/**
	 * Prefers the bound service and otherwise asks NeutronMP, so settings can be read before
	 * binding finishes.
	 */
	public NeutronMPService getService() {

		if (service != null) {
			return service;
		}
		return NeutronMP.getService();
	}

	public static void setLockScreenFlags(NeutronMPCore core, boolean enabled) {
		core.applyLockScreenFlags(enabled);
	}

	public boolean isActivityResumed() {
		return resumed;
	}

	public static boolean requestStoragePermissionStatic(NeutronMPCore core) {
		return core.requestStoragePermission();
	}

	@SuppressWarnings("deprecation")
	public final void applyLockScreenFlags(boolean enabled) {

		// From API 27 the activity-level lock-screen methods are used; older releases set or clear
		// the matching window flags.
		if (NeutronMP.isSdkAtLeast27()) {
			setShowOverLockScreen(enabled);
		} else {
			Window window = getWindow();

			if (window != null) {

				if (enabled) {
					window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				} else {
					window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				}
			}
		}
	}

	public final void setShowOverLockScreen(boolean enabled) {
		setShowWhenLocked(enabled);
		setTurnScreenOn(enabled);
	}

	public void scheduleAction(int action) {
		scheduleActionDelayed(action, false);
	}

	public void scheduleActionDelayed(int action, boolean required) {
		scheduleActionAt(action, required, 0);
	}

	/**
	 * While a permission request is pending, the action is re-posted with a delay of at least 1000
	 * ms until the answer comes. Example: action 4 scheduled while the storage dialog is open is
	 * retried every second. The required flag is passed inverted as the denied argument.
	 */
	public void scheduleActionAt(final int action, final boolean required, final int time) {

		handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.MSG_SCHEDULE_ACTION,
			new Runnable() {
				@Override
				public void run() {
					if (isPermissionPending(NeutronMPCore.this)) { // Retry once the pending permission request is answered
						scheduleActionAt(action, required, (time < 1000) ? 1000 : time);
					} else {
						switch (action) {
							case 1: {
								requestStoragePermissionStatic(NeutronMPCore.this);
								break;
							}
							case 2: {
								requestWriteSettings();
								break;
							}
							case 3: {
								isBackgroundAllowed();
								break;
							}
							case 4: {
								requestAudioPermission(!required);
								break;
							}
						}
					}
				}
		}), time);
	}

	public static boolean isPermissionPending(NeutronMPCore core) {
		return core.permissionPending;
	}

	public static boolean isLockScreenEnabled(NeutronMPCore core) {
		return core.isLockScreenEnabled();
	}

	public static boolean isShowingStatusBar(NeutronMPCore core) {
		return core.isShowingStatusBar();
	}

	public static void setFullScreenStatic(NeutronMPCore core, boolean statusBarVisible) {
		core.setFullScreen(statusBarVisible);
	}

	public static boolean isRotationEnabled(NeutronMPCore core) {
		return core.isPortraitLocked();
	}

	/**
	 * Edge-to-edge needs both a device on API 35 or later and a target SDK of at least 35.
	 */
	public static boolean useEdgeToEdge() {
		return NeutronMP.isSdkAtLeast35() && NeutronMP.targetSdkVersion >= 35;
	}

	/**
	 * true means full screen. On the edge-to-edge path the decor stops fitting system windows, so
	 * content draws behind the bars. Otherwise FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are
	 * swapped. The bars are then hidden or shown to match.
	 */
	public final void setFullScreen(boolean systemUIVisible) {

		Window window = getWindow();

		if (useEdgeToEdge()) {
			window.setDecorFitsSystemWindows(!systemUIVisible);
		} else {

			if (systemUIVisible) {
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		applySystemUi(!systemUIVisible, false);

		// Request layout after system window state changed
		if (rootLayout != null) {
			rootLayout.requestLayout();
		}
	}

	public static void stopEngineStatic(NeutronMPCore core) {
		core.stopEngine();
	}

	/**
	 * The engine settles its orientation first, then the DisplayMode setting, or unspecified, is
	 * applied as a forced lock.
	 */
	public final void stopEngine() {

		if (engine != null) {
			engine.ensureOrientation();
		}
		applyServiceOrientation(0);
	}

	// On TV the UI gives way while a media browser is connected.
	public void setUiActive(boolean active) {
		if (active) {
			refreshActivity();
		} else {
			shutdownActivity();
		}
	}

	public void requestFileChooser() {
		openFileChooser();
	}

	/**
	 * Only records the all-files preference; request code 5 ends here whatever the result code.
	 */
	public void requestAllFilesAccess() {
		AppUtil.Prefs.setAllFilesAccessPermission(this, true);
	}

	/**
	 * Asks for a single frame, unless the engine says to skip it or has no view.
	 */
	public void resumeRenderer() {

		if (engine != null) {

			if (!engine.shouldSkipFrame()) {

				GLSurfaceView view = engine.getGlView();

				if (view != null) {
					view.requestRender();
				}
			}
		}
	}

	/**
	 * dispatch receives the owning activity from AppUtil.WeakHandler and forwards each message to
	 * handleMessage. Some codes are also used as bare numbers (1, 3, 6, 8, 10, 20). MSG_END bounds
	 * the removal loop in onDestroy, so it must stay above every code in use.
	 */
	public static class MessageHandler extends AppUtil.WeakHandler {

		private static final int MSG_START = 0;
		private static final int MSG_EXIT = 2;
		private static final int MSG_PROGRESS_STATUS = 4;
		private static final int MSG_SOFT_INPUT = 5;
		private static final int MSG_SYSTEM_BARS = 7;
		private static final int MSG_RETRY_ON_ERROR = 9;
		private static final int MSG_KEEP_SCREEN_ON = 11;
		private static final int MSG_SERVICE_POST_ACTION = 12;
		private static final int MSG_SET_REQUESTED_ORIENTATION = 15;
		private static final int MSG_SET_ORIENTATION_LOCK = 16;
		public static final int MSG_REFRESH_UI = 17;
		private static final int MSG_RECREATE_ENGINE = 18;
		private static final int MSG_BACK_PRESSED = 19;
		public static final int MSG_SCHEDULE_ACTION = 21;

		public static final int MSG_END = 23;

		public MessageHandler(NeutronMPCore owner) {
			super(owner);
		}

		@Override
		public void dispatch(Object owner, Message msg) {
			dispatchMessage((NeutronMPCore) owner, msg);
		}

		public void dispatchMessage(NeutronMPCore owner, Message msg) {
			handleMessageStatic(owner, msg);
		}
	}

	public static void handleMessageStatic(NeutronMPCore core, Message msg) {
		core.handleMessage(msg);
	}

	// Handle handler messages
	public final void handleMessage(Message msg) {

		// Codes with fixed work are handled directly. Any other code that carries a Runnable runs
		// it, which is how MSG_EXIT, MSG_PROGRESS_STATUS, MSG_SOFT_INPUT, MSG_SYSTEM_BARS,
		// MSG_KEEP_SCREEN_ON, the orientation codes and MSG_SCHEDULE_ACTION do their work.
		switch (msg.what) {
			case MessageHandler.MSG_START: {
				// Drops the splash references only once an engine exists, so postProgress stops
				// writing to views that are no longer shown.
				if (engine != null && splashView != null) {
					splashView = null;
					progressBar = null;
					progressText = null;
					progress = 0;
				}
				break;
			}
			case 1:
			case 10: {
				finish();
				break;
			}
			case 3: { // Service connected
				if (service != null) {
					service.startSession(false, false, null);
				} else {
					finish();
				}
				break;
			}
			case 6: {
				sendForegroundBroadcast();
				bindEngineService();
				break;
			}
			case 8: {
				String text = (String) msg.obj;
				// Message 8 uses its String payload as the error text, or the generic service
				// failure text when the payload is null.
				String message = (text == null) ? getString(StringIds.fail_service) : text;
				showErrorDialog(ServiceConfig.serviceName, message);
				break;
			}
			case MessageHandler.MSG_RETRY_ON_ERROR: {

				if (splashShown) {
					retryStartup();
				} else {
					finish();
				}
				break;
			}
			case MessageHandler.MSG_REFRESH_UI: {
				refreshActivity();
				break;
			}
			case MessageHandler.MSG_RECREATE_ENGINE: {
				releaseEngine();
				scheduleUiRefresh();
				break;
			}
			case MessageHandler.MSG_BACK_PRESSED: {
				moveTaskToBack(true);
				break;
			}
			case 20: {
				startEngine();
				break;
			}
			default: {
				Object data = msg.obj;
				if (data != null && data instanceof Runnable) {
					((Runnable) data).run();
					break;
				}
				break;
			}
		}
	}
}
