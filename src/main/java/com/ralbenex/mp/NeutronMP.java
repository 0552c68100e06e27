/*
 * This Application subclass loads the native "neutronmp" library when the class is initialized. At
 * startup it records the effective SDK level, the app's target SDK and telephony support, then
 * runs a license check that ends the process if it fails. Many static methods are entry points
 * that forward to the running service, or to its core activity, which is reached through a weak
 * reference guarded by a shared lock. Native declarations carry UI, input and file events into the
 * engine and read or write its settings. The remaining helpers cover SDK checks, pending intents,
 * sharing files through a chooser, storage-access operations keyed by URI, and finding removable
 * storage volumes in /proc/mounts.
 */
package com.ralbenex.mp;

import android.app.Application;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.InputType;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.AssetInstaller;
import unnamed.ActivityResultDispatcher;
import unnamed.FallbackInterface;
import unnamed.LicenseChecker;
import unnamed.NeutronCallback;
import unnamed.ServiceConfig;
import unnamed.StorageUtil;

public class NeutronMP extends Application {

    /**
     * Starts as the platform SDK_INT and is replaced in onCreate by getEffectiveSdk(). Every
     * isSdkAtLeastN check reads this value, so checks made before onCreate do not include the
     * preview bump.
     */
    public static int sdkLevel = Build.VERSION.SDK_INT;
    /**
     * Holds the device SDK level until onCreate overwrites it with the targetSdkVersion the
     * package manager reports for this app.
     */
    public static int targetSdkVersion = Build.VERSION.SDK_INT;

    /**
     * Stays true until onSettingUpdate recomputes it by comparing ServiceConfig.packageName with
     * PACKAGE.
     */
    public static boolean isDefaultPackage = true;

    public static boolean hasTelephony = false;
    /**
     * A weak reference, so these statics do not keep the service alive. It is replaced and read
     * only while holding lock.
     */
    public static WeakReference<NeutronMPService> serviceRef = null;
    /**
     * Shared monitor for setServiceReference and getService, so swapping the reference and reading
     * its referent do not interleave.
     */
    public static Object lock = new Object();

    /**
     * Assigned by setCallback, or created by getCallback on the first call that finds it null.
     */
    public static NeutronCallback callback = null;

    /**
     * On load native library
     */
    static {
        // Runs once during class initialization, before any native method below can be called.
        // Rethrowing the link error makes class initialization fail instead of leaving the natives
        // unbound.
        try {
            /* Load native libraries */
            System.loadLibrary("neutronmp");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            throw e;
        }
    }

    public static void setServiceReference(NeutronMPService nms) {
        synchronized (lock) {
            // Clearing the old WeakReference means any code still holding that object also sees
            // null from now on, not the previous service.
            if (serviceRef != null) {
                serviceRef.clear();
                serviceRef = null;
            }
            serviceRef = new WeakReference<NeutronMPService>(nms);
        }
    }

    /**
     * Returns null in two cases: no service has been registered, or the registered service has
     * already been garbage-collected.
     */
    public static NeutronMPService getService() {
        synchronized (lock) {
            if (serviceRef != null) {
                return serviceRef.get();
            }
        }

        return null;
    }

    /**
     * The core is reached only through the service, so it is null whenever the service is missing
     * or has been collected.
     */
    public static NeutronMPCore getCore() {
        NeutronMPService nms = getService();

        if (nms != null) {
            return nms.getCore();
        }

        return null;
    }

    /**
     * Holds ServiceConfig.packageName as it was when this class was initialized. onSettingUpdate
     * compares the current ServiceConfig.packageName against this value.
     */
    public static String PACKAGE = ServiceConfig.packageName;

    /**
     * Only a null result from LicenseChecker.check() counts as invalid and terminates the process
     * with status 1. Any non-null result passes.
     */
    public final void checkLicenseOrExit() {
        LicenseChecker lc = new LicenseChecker();
        boolean isValid = lc.check() != null;

        if (!isValid) {
            System.exit(1);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* Detect effective SDK */
        int effectiveSdk = getEffectiveSdk();

        /* Set effective SDK */
        sdkLevel = effectiveSdk;

        // Looks up the app's own package; a missing package is treated as fatal and rethrown as an
        // unchecked exception.
        try {
            targetSdkVersion = getPackageManager().
                    getApplicationInfo(getPackageName(), 0).targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        ServiceConfig.loadResourceNames(this);

        final PackageManager pm = this.getPackageManager();

        if (pm != null) {
            // When getPackageManager() returns null, hasTelephony keeps its false default.
            hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }

        // sdkLevel has already been set two steps above, so this check uses the effective level,
        // including any preview bump.
        if (isSdkAtLeast11()) {
            initLegacyCompat();
        }

        // Runs last, after all static state has been filled in. A failed check ends the process
        // during application startup.
        checkLicenseOrExit();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static void initLegacyCompat() {
    }

    /**
     * These checks compare against sdkLevel, which can be one higher than SDK_INT on preview
     * builds. For example, a preview on SDK_INT 34 gives 35, so isSdkAtLeast35 returns true on
     * that build.
     */
    public static boolean isSdkAtLeast8() {
        return (sdkLevel >= 8);
    }

    public static boolean isSdkAtLeast9() {
        return (sdkLevel >= 9);
    }

    public static boolean isSdkAtLeast11() {
        return (sdkLevel >= 11);
    }

    public static boolean isSdkAtLeast12() {
        return (sdkLevel >= 12);
    }

    public static boolean isSdkAtLeast14() {
        return (sdkLevel >= 14);
    }

    public static boolean isSdkAtLeast16() {
        return (sdkLevel >= 16);
    }

    public static boolean isSdkAtLeast17() {
        return (sdkLevel >= 17);
    }

    public static boolean isSdkAtLeast18() {
        return (sdkLevel >= 18);
    }

    public static boolean isSdkAtLeast19() {
        return (sdkLevel >= 19);
    }

    public static boolean isSdkAtLeast20() {
        return (sdkLevel >= 20);
    }

    public static boolean isSdkAtLeast22() {
        return (sdkLevel >= 22);
    }

    public static boolean isSdkAtLeast23() {
        return (sdkLevel >= 23);
    }

    public static boolean isSdkAtLeast24() {
        return (sdkLevel >= 24);
    }

    public static boolean isSdkAtLeast26() {
        return (sdkLevel >= 26);
    }

    public static boolean isSdkAtLeast27() {
        return (sdkLevel >= 27);
    }

    public static boolean isSdkAtLeast30() {
        return (sdkLevel >= 30);
    }

    public static boolean isSdkAtLeast31() {
        return (sdkLevel >= 31);
    }

    public static boolean isSdkAtLeast33() {
        return (sdkLevel >= 33);
    }

    public static boolean isSdkAtLeast35() {
        return (sdkLevel >= 35);
    }

    /**
     * Both conditions must hold: the effective platform level is 26 or higher, and the target SDK,
     * read fresh from the context rather than from the cached field, is 26 or higher.
     */
    public static boolean isTargetSdkAtLeast26(Context context) {
        return isSdkAtLeast26() && (context.getApplicationInfo().targetSdkVersion >= 26);
    }

    /**
     * Display.getState exists from API 20, which is why isScreenOnCompat sends only 20+ here. A
     * missing window manager or display, or any state other than STATE_ON (dozing, off), gives
     * false.
     */
    public static boolean isDisplayOn(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            Display d = wm.getDefaultDisplay();

            return (d != null) && (d.getState() == Display.STATE_ON);
        }

        return false;
    }

    /**
     * PREVIEW_SDK_INT exists only from API 23, hence the guard. For example, SDK_INT 34 with a
     * nonzero preview value yields 35.
     */
    public static int getEffectiveSdk() {
        return Build.VERSION.SDK_INT +
                ((Build.VERSION.SDK_INT >= 23) ? getPreviewSdkInt() : 0);
    }

    /**
     * The key is prefixed before the native lookup, so "foo" reads "SystemProperty:foo". Only null
     * or empty falls back to def; any other text goes through parseBoolean, so "0" or "no" gives
     * false, not def.
     */
    public static boolean getSystemPropertyBool(String key, boolean def) {
        String getSetting = getSetting("SystemProperty:" + key);

        if ((getSetting == null) || (getSetting.length() == 0)) {
            return def;
        }

        return parseBoolean(getSetting);
    }

    /**
     * Only the first character is checked for '1', so "1" and "10" are true. Apart from that, only
     * a case-insensitive "true" counts; "yes" and "0" are false.
     */
    public static boolean parseBoolean(String value) {
        if ((value == null) || (value.length() == 0)) {
            return false;
        }

        if (value.charAt(0) == '1') {
            return true;
        } else if (value.equalsIgnoreCase("true")) {
            return true;
        }

        return false;
    }

    /**
     * Calls getService() without a null check, so it requires a registered, live service.
     */
    public static void onActivatePurchase(int purpose) {
        getService().activatePurchase(purpose);
    }

    public static void onButtonPressFeedback(int mode) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.buttonPressFeedback(mode);
    }

    /**
     * The index is passed on to the core activity to be posted there. Nothing happens when there
     * is no core.
     */
    public static void onForceDisplayMode(int index) {
        NeutronMPCore nmc = getCore();

        if (nmc == null) {
            return;
        }

        nmc.postRequestedOrientation(index);
    }

    /**
     * Both paths return null. This method only starts the read and does not return its result.
     */
    public static String onGetClipboardData() {
        NeutronMPCore nmc = getCore();

        if (nmc == null) {
            return null;
        }

        // The clipboard content is delivered later through COREClipboardResult
        nmc.postClipboardRead();

        return null;
    }

    public static void onHibernate(boolean enable) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.setHibernate(enable);
    }

    /**
     * Input type of the soft keyboard field: 1 numbers, 2 a password, otherwise plain text.
     */
    public static int getInputType(int mode) {
        if (mode == 1) {
            return InputType.TYPE_CLASS_NUMBER;
        }
        if (mode == 2) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        }
        // Any mode other than 1 or 2, including 0 and negatives, ends up here.
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    public static int getImeOptions() {
        return EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Like onActivatePurchase, this requires a live service because the result of getService() is
     * used directly.
     */
    public static void onOpenURL(String url) {
        getService().openUrl(url);
    }

    public static void onSetRingtone(String format, String type, String soundName) {
        NeutronMPService service = getService();
        if (service == null) {
            return;
        }
        service.setRingtone(format, type, soundName);
    }

    public static void onSettingChanged(String key) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.handleSettingChanged(key);
    }

    public static void onSettingUpdate(int quirks) {
        // isDefaultPackage is refreshed before the quirks are forwarded. getService() must be
        // non-null here.
        isDefaultPackage = ServiceConfig.packageName.equals(PACKAGE);

        getService().updateSettings(quirks);
    }

    public static void onSelectFile() {
        NeutronMPCore core = getCore();

        if (core == null) {
            return;
        }

        core.requestFileChooser();
    }

    public static void onShowSoftKeyboard(boolean visible, int mode, String text) {
        NeutronMPCore nmc = getCore();

        if (nmc == null) {
            return;
        }

        nmc.postSoftInput(visible, mode, text);
    }

    public static void onSleepInterrupt() {
        NeutronMPCore nmc = getCore();

        if (nmc == null) {
            return;
        }

        nmc.resumeRenderer();
    }

    public static void onTrackAlbumArtUpdated(String path, byte[] data) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.handleAlbumArtUpdated(path, data);
    }

    /**
     * The track, rating, progress, album-art and wake-timer callbacks all follow the same pattern:
     * look up the service and pass every argument through unchanged, doing nothing when no service
     * is registered.
     */
    public static void onTrackStateUpdated(int state, long id, String artist, String albumArtist, String album, String title, long position, long remaining, int index, int count) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.handleTrackStateUpdated(state, id, artist, albumArtist, album, title, position, remaining, index, count);
    }

    public static void onWakeTimerSet(boolean isSet, int hours, int minutes) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.handleWakeTimerSet(isSet, hours, minutes);
    }

    public static String getStringValue(String key) {
        return APPStringGet(key);
    }

    /**
     * Native functions
     */
    public native static int APPStart(NeutronMPService nms, int width, int height, int maxSize, int dpi, String jsonConfig, String xmlFilter, String applicationFile, String dataPath, String cachePath, String filesPath, String externalPath, String path, String libraryPath, String locale, String apkPath);

    public native static void APPStop();

    public native static boolean APPIsReadyToTerminate(int request);

    public native static int APPRunOneFrame();

    /**
     * The layout of the returned array is defined by the native side. browseTreeLeaf passes it
     * through, and playTreeLeaf discards it.
     */
    public native static Object[] APPMlibTreeLeaf(String id, String action);

    /**
     * getSetting, setSetting, isSettingTrue, getSettingInt and getSystemPropertyBool are thin
     * wrappers over these two natives.
     */
    public native static String APPSettingGet(String key);

    public native static String APPStringGet(String key);

    public native static void APPSettingSet(String key, String value, boolean apply);

    public native static void APPUserFolder(String path, boolean dataOnly, boolean cleanFolder);

    public native static boolean APPNotify(boolean allowNotification, boolean isAuthOperation, boolean isForwarding, boolean isLockTypePrivate, String title, String bodyHtml, String actionUrl, String appName);

    public native static boolean EXTAssetsNeedUpdate(String baseDir);

    public native static void COREOnFileSelected(String path);

    public native static void COREOnPlayFile(String path, int startPos);

    public native static void COREAction(int mode, int touch0X, int touch0Position, long touch0ItemPos);

    public native static void COREUsbDevice(String deviceName, long address, boolean connected);

    public native static void COREClipboardResult(String data);

    public native static void UIOnDisplaySize(int viewWidth, int viewHeight, int surfaceWidth, int surfaceHeight);

    public native static boolean UIOnBackButton();

    public native static boolean UIOnVisible(boolean fullAppView, boolean hasContent, boolean contentHasChanged);

    public native static void UIOnOrientationReverse(boolean reversedOrientation);

    public native static boolean UIRestart();

    public native static void INPOnTouchDown(int touchIndex, float x, float y, float force);

    public native static void INPOnTouchMove(int touchIndex, float x, float y, float force);

    public native static void INPOnTouchUp(int touchIndex, float x, float y, float force);

    public native static void INPOnMouseWheel(int delta);

    public static void onSetGlobalAudioGain(float gain) {
        NeutronMPService nms = NeutronMP.getService();
        if (nms == null) {
            return;
        }

        nms.setGlobalAudioGain(gain);
    }

    /**
     * Returns 0 when there is no service, which callers cannot tell apart from a real gain of
     * zero.
     */
    public static float onGetGlobalAudioGain() {
        NeutronMPService nms = NeutronMP.getService();
        if (nms == null) {
            return 0.f;
        }

        return nms.getGlobalAudioGain();
    }

    /**
     * The choice between the two constants depends only on the SDK 11 check, so it reflects the
     * effective level only after onCreate has set sdkLevel.
     */
    public static int getVersionCode() {
        if (isSdkAtLeast11()) {
            return 0x12000006;
        }

        return 0x10000006;
    }

    public static void onMiscEvent(String session, String message) {
        NeutronMPService nms = NeutronMP.getService();
        if (nms == null) {
            return;
        }

        nms.handleMiscEvent(session, message);
    }

    public static void playTreeLeaf(String path) {
        APPMlibTreeLeaf(path, "play");
    }

    public static Object[] browseTreeLeaf(String id) {
        return APPMlibTreeLeaf(id, "browse");
    }

    public static int getDeviceMode(Context context) {
        // Returns 0 for every context, so hasRestrictedState, which needs 1 or 2, is always false.
        return 0;
    }

    public static int getPreviewSdkInt() {
        // Turns any positive preview number into a bump of exactly 1.
        return (Build.VERSION.PREVIEW_SDK_INT >= 1)
                ? 1
                : 0;
    }

    public static boolean hasRestrictedState(Context context) {
        int mode = NeutronMP.getDeviceMode(context);

        return (mode == 1) ||
                (mode == 2);
    }

    /**
     * API 20+ uses the display state; older levels fall back to PowerManager.isScreenOn.
     */
    public static boolean isScreenOnCompat(Context context) {
        if (NeutronMP.isSdkAtLeast20()) {
            return NeutronMP.isDisplayOn(context);
        } else {
            return NeutronMP.isScreenOn(context);
        }
    }

    public static boolean isScreenOn(Context context) {
        boolean result = false;
        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);

        if (pm != null) {
            result = pm.isScreenOn();
        }

        return result;
    }

    public static boolean isTelevision(Context context) {
        // Devices below API 8 are never reported as televisions; otherwise the current UI mode
        // type decides.
        if (!isSdkAtLeast8()) {
            return false;
        }

        return isTelevisionUiMode(context);
    }

    public static boolean isTelevisionUiMode(Context context) {
        UiModeManager uim = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

        return (uim != null) && (uim.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    /**
     * Only a stored value of exactly 1 counts as enabled. If reading the setting throws, the value
     * stays 0 and the result is false.
     */
    public static boolean isHapticFeedbackEnabled(Context context) {
        boolean result = false;
        int soundEffectsEnabled = 0;

        try {
            soundEffectsEnabled = Settings.System.getInt(context.getContentResolver(),
                    "haptic_feedback_enabled", 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (soundEffectsEnabled == 1) {
            result = true;
        }

        return result;
    }

    public static FallbackInterface getFallbackHandler() {
        // Always returns null.
        return null;
    }

    /**
     * The intent targets the service class explicitly and is limited to this package. Building the
     * PendingIntent is left to MediaIntents.createServiceIntent, which receives the caller's flags
     * unchanged.
     */
    public static PendingIntent createServicePendingIntent(Context context, String intentAction, int flags) {
        PendingIntent result = null;
        Intent intent = new Intent(context, NeutronMPService.class);

        intent.setPackage(context.getPackageName());

        intent.setAction(intentAction);

        result = MediaIntents.createServiceIntent(context, intent, flags);

        return result;
    }

    public static PendingIntent createMutableServiceIntent(Context context, String intentAction) {
        return createServicePendingIntent(context, intentAction, PendingIntent.FLAG_MUTABLE);
    }

    /**
     * A non-null action goes to the service path with the caller's flags as given. A null action
     * opens the core activity with request code 0.
     */
    public static PendingIntent createLaunchPendingIntent(Context context, String intentAction, int flags) {
        if (intentAction != null) {
            return createServicePendingIntent(context, intentAction, flags);
        }

        Intent intent = new Intent(context, NeutronMPCore.class);

        intent.setPackage(context.getPackageName());

        /* Unless asked to be immutable, the intent is created mutable */
        return PendingIntent.getActivity(context, 0, intent,
                ((flags & PendingIntent.FLAG_IMMUTABLE) == 0) ? (flags | PendingIntent.FLAG_MUTABLE) : flags);
    }

    /**
     * A PendingIntent with its own request code: the service for an action, else the activity.
     */
    public static PendingIntent createRequestIntent(Context context, String intentAction, int requestCode) {
        // The flags are fixed as immutable and update-current. The request code keeps
        // PendingIntents for the same component apart, because Android treats PendingIntents as
        // equal when their intents match, regardless of extras, and the request code is the same.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (intentAction != null) {
            Intent intent = new Intent(context, NeutronMPService.class).setAction(intentAction);
            return PendingIntent.getService(context, requestCode, intent.setPackage(context.getPackageName()), flags);
        }
        Intent intent = new Intent(context, NeutronMPCore.class).setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, requestCode, intent, flags);
    }

    // USB audio devices need the host API of Android 5.
    public static boolean isUsbAudioAvailable() {
        return isSdkAtLeast21();
    }

    public static boolean isUsbOutputEnabled() {
        return isSettingTrue("UsbOutput");
    }

    public static boolean isUsbDirectForced() {
        return isSettingTrue("SfxDirectUSBForced");
    }

    /**
     * All three tests must pass. Because of the surrounding ".*", the optional underscores in the
     * PRODUCT pattern match nothing extra, so it accepts any product containing "sdk".
     */
    public static boolean isEmulator() {
        boolean result = false;

        if ((Build.MODEL != null) && (Build.MODEL.equals("sdk"))) {
            if ((Build.PRODUCT != null) && (Build.PRODUCT.matches(".*_?sdk_?.*"))) {
                if ((Build.FINGERPRINT != null) && (Build.FINGERPRINT.contains("generic"))) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static boolean isLowRam(Context context) {
        // Returns false for every context.
        return false;
    }

    public static void setSetting(String settingName, String v, boolean apply) {
        NeutronMP.APPSettingSet(settingName, v, apply);
    }

    public static String getSetting(String settingName) {
        return NeutronMP.APPSettingGet(settingName);
    }

    public static boolean isSettingTrue(String settingName) {
        // A missing or empty setting reads as false.
        return parseBoolean(getSetting(settingName));
    }

    /**
     * Hashes content together with a salt made by XOR-ing the current time with a random long, so
     * each call yields a different value. The digest algorithm comes from
     * AssetInstaller.digestAlgorithm(). If anything throws, or the digest is null, the bare salt
     * string is returned instead.
     */
    public static String hashWithTimestamp(String content) {
        String timestamp = String.valueOf(now() ^ new AppUtil.XorShiftRandom().nextLong());
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance(AssetInstaller.digestAlgorithm());

            digest.update(content.getBytes());
            digest.update(timestamp.getBytes());

            byte[] hashBytes = digest.digest();
            final StringBuilder sb = new StringBuilder();

            if (hashBytes != null) {
                for (byte hashByte : hashBytes) {
                    // Masking turns the signed byte into 0..255; for example (byte) 0xF3, which is
                    // -13, becomes 243. Values up to 15 get a leading '0', so 0x0A is written as
                    // "0a" and later uppercased to "0A".
                    int b = hashByte & 0xff;
                    if (b <= 0xf) {
                        sb.append('0');
                    }
                    sb.append(Integer.toHexString(b));
                }

                return sb.toString().toUpperCase(Locale.US);
            }
        } catch (Throwable t) {
        }

        return timestamp;
    }

    public static void showToast(Context context, String message) {
        // Toast.makeText needs a thread with a Looper, so callers must be on the main thread or
        // another looper thread.
        final Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.show();
        }
    }

    public static void setCallback(NeutronCallback callback) {
        NeutronMP.callback = callback;
    }

    // The app's billing client, created on first use.
    public static NeutronCallback getCallback() {
        if (callback == null) {
            callback = new NeutronCallback();
        }
        return callback;
    }

    public static void sendMultipleAudio(String targetId, String chooserTitle, String content) {
        NeutronMPCore core = getCore();

        String[] uris = content.substring("multiple_uri://".length()).split("\\|");
        ArrayList<Uri> fileList = new ArrayList<Uri>();

        for (String uri : uris) {
            Uri uriObject = FileUtil.toUri(core, Uri.decode(uri));

            if (uriObject != null) {
                fileList.add(uriObject);
            }
        }

        // Paths that FileUtil.toUri cannot convert are dropped. If none are left, no chooser is
        // shown.
        if (fileList.size() == 0) {
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        intent.setType("audio/*");

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList);

        final Intent finalIntent = Intent.createChooser(intent, chooserTitle);

        // The chooser is started from the core activity, so it is launched only when a core
        // exists.
        if ((finalIntent != null) && (core != null)) {
            core.startActivity(finalIntent);
        }
    }

    public static void sendSingleFile(String targetId, String chooserTitle, final String filePath) {
        final NeutronMPCore core = getCore();

        if (core == null) {
            return;
        }

        String fileExtension = FileUtil.getExtension(filePath);
        String mimeType = (fileExtension != null)
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
                : "audio/*";

        if (mimeType == null) {
            mimeType = "audio/" + ((fileExtension != null)
                    ? fileExtension
                    : "*");
        }

        final Uri shareUri = FileUtil.toUri(core, filePath);

        if (shareUri == null) {
            return;
        }

        // The target id "export" hands the URI and a suggested file name to
        // ActivityResultDispatcher.exportFile. Any other target id opens the generic share
        // chooser.
        if ("export".equals(targetId)) {
            String baseName = FileUtil.getBaseName(filePath);

            if (baseName != null) {
                // With no extension the suggested name is the base name alone.
                ActivityResultDispatcher.exportFile(core, shareUri, fileExtension != null ? baseName + "." + fileExtension : baseName, mimeType);
            }
        } else {
            final Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType(mimeType);

            // The read grant lets the receiving app open the content URI through this intent.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);

            final Intent finalIntent = Intent.createChooser(intent, chooserTitle);

            if (finalIntent != null) {
                core.startActivity(finalIntent);
            }
        }
    }

    public static void disableFileUriDeathCheck() {
        if (!isSdkAtLeast24()) {
            return;
        }

        try {
            // The StrictMode method is looked up and invoked reflectively because it is not part
            // of the public SDK. Failures are printed and ignored, so the share still goes ahead.
            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void enableFileUriDeathCheck() {
        if (!isSdkAtLeast24()) {
            return;
        }

        try {
            Method m = StrictMode.class.getMethod("enableDeathOnFileUriExposure");
            m.invoke(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * startActivity only queues the relaunch, and System.exit(0) then ends the current process.
     */
    public static void restartApplication(Context context) {
        launchMainActivity(context);
        System.exit(0);
    }

    public static void onSendTo(String targetId, String chooserTitle, final String filePath) {
        if (isSdkAtLeast24()) {
            disableFileUriDeathCheck();
        }

        // The multiple-file path is wrapped so that its exceptions are printed and the flow
        // continues to the re-enable step.
        if (filePath.startsWith("multiple_uri://")) {
            try {
                sendMultipleAudio(targetId, chooserTitle, filePath);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            sendSingleFile(targetId, chooserTitle, filePath);
        }

        if (isSdkAtLeast24()) {
            enableFileUriDeathCheck();
        }
    }

    /**
     * Each storage-access entry point wraps the URI in a PathKey with false and delegates to
     * FileUtil, using the service as the context. Without a service they return null, false, -1 or
     * 0.
     */
    public static FileUtil.FileItem[] onSafGetFileList(String uri) {
        NeutronMPService nms = getService();

        if (nms != null) {
            return FileUtil.listFiles(nms, new FileUtil.PathKey(uri, false));
        }

        return null;
    }

    public static void onSafDeleteFileObject(String uri) {
        NeutronMPService nms = getService();

        if (nms != null) {
            FileUtil.deleteFile(nms, new FileUtil.PathKey(uri, false));
        }
    }

    public static boolean onSafRenameFileObject(String uri, String newName) {
        NeutronMPService nms = getService();

        if (nms != null) {
            return FileUtil.renameFile(nms, new FileUtil.PathKey(uri, false), newName);
        }

        return false;
    }

    public static int onSafOpenFileObject(String uri, boolean createIfNeeded, int flags) {
        NeutronMPService nms = getService();
        String fileNameString = "r";

        if (nms != null) {
            // Flag 3 maps to "rw" and 2 to "w". Flags 0, 1 and any other value keep the default
            // "r".
            switch (flags) {
                case 3:
                    fileNameString = "rw";
                    break;
                case 2:
                    fileNameString = "w";
                    break;
                case 1:
                    fileNameString = "r";
                    break;
                case 0:
                    fileNameString = "r";
                    break;
            }

            // The descriptor from FileUtil.getDetachedFd is returned as a plain int, and -1 is
            // reserved for the no-service case.
            int getFileDescriptor = FileUtil.getDetachedFd(nms, new FileUtil.PathKey(uri, false), createIfNeeded, fileNameString);

            return getFileDescriptor;
        }

        return -1;
    }

    public static int onSafGetFileType(String uri) {
        NeutronMPService nms = getService();

        if (nms != null) {
            return FileUtil.getFileType(nms, new FileUtil.PathKey(uri, false));
        }

        return 0;
    }

    public static void launchMainActivity(Context context) {
        String packageName = context.getPackageName();

        Intent defaultIntent = null;
        try {
            defaultIntent = context.getPackageManager().
                    getLaunchIntentForPackage(packageName);

            // If the package has no launch intent, this dereference throws. The catch below
            // swallows the error and nothing is started.
            ComponentName cn = defaultIntent.getComponent();

            Intent inIntent = new Intent(Intent.ACTION_MAIN);
            inIntent.setComponent(cn);
            inIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK together with CLEAR_TASK starts the launcher activity in a fresh task,
            // replacing the activities already in it.
            inIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(inIntent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Class for representing 12 hour cycles
     */
    public static class HourCycle {
        /**
         * After construction, hour is in 1..12 and isAm is set from the original 24-hour value.
         */
        public int hour = 0, minute = 0;
        public boolean isAm = false;

        public HourCycle(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
            // adjustHour returns true for PM. Examples: 0 becomes 12 AM, 9 stays 9 AM, 12 becomes
            // 12 PM, 15 becomes 3 PM and 24 becomes 12 AM. Hours below 0 or above 24 are not
            // range-checked.
            this.isAm = !adjustHour();
        }

        /**
         * This changes hour in place, so a second call treats the already converted value as
         * input; after 15 became 3, calling it again reports AM.
         */
        public final boolean adjustHour() {
            if ((hour == 0) || (hour == 24)) {
                hour = 12;
                return false;
            } else if (hour == 12) {
                hour = 12;
                return true;
            } else if (hour > 12) {
                hour -= 12;
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Start service in the foreground if possible.
     */
    public static void startNeutronService(Context context, String action, boolean isForeground) {
        final Intent intent = new Intent(context, NeutronMPService.class);

        if (action != null) {
            intent.setAction(action);
        }

        // On API 26+, a foreground start goes through startForegroundService, which requires the
        // service to call startForeground soon after it starts. Older levels use a plain
        // startService.
        if (isForeground) {
            if (isSdkAtLeast26()) {
                startForegroundServiceCompat(context, intent);
            } else {
                context.startService(intent);
            }
        } else {
            context.startService(intent);
        }
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // Context.startForegroundService exists only from API 26, so callers must check the level
        // first, as startNeutronService does.
        context.startForegroundService(intent);
    }

    public static void onTrackProgressUpdated(int status, int index, int count, int position, int duration, int buffer, int flags, long start, long end) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.handleTrackProgressUpdated(status, index, count, position, duration, buffer, flags, start, end);
    }

    /**
     * The value is parsed as a long and then narrowed, so values outside the int range wrap. For
     * example, "4294967297" becomes 1. A null or non-numeric setting prints the exception and
     * returns 0.
     */
    public static int getSettingInt(String settingName) {
        String value = getSetting(settingName);

        int result = 0;

        try {
            result = (int) Long.parseLong(value);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return result;
    }

    public static void onTrackRatingUpdated(long id, int rating) {
        NeutronMPService nms = getService();

        if (nms == null) {
            return;
        }

        nms.handleTrackRatingUpdated(id, rating);
    }

    /**
     * Returns null for a null or empty list. A single element is returned as it is, and ["a","b"]
     * gives "a;b". A null element appended by string concatenation appears as the text "null".
     */
    public static String joinWithSemicolon(List<String> stringsList) {
        String semicolonSeparatedString = null;

        if (stringsList != null) {
            boolean firstString = true;

            for (String currentString : stringsList) {
                if (!firstString) {
                    semicolonSeparatedString += ";";
                }

                if (firstString) {
                    firstString = false;
                    semicolonSeparatedString = currentString;
                } else {
                    semicolonSeparatedString += currentString;
                }
            }
        }

        return semicolonSeparatedString;
    }

    public static int mapChannelMode(int channelMode) {
        // Channel modes 1, 2 and 3 map to their own constants, and every other input maps to 1.
        int value = 1;

        switch (channelMode) {
            case 1:
                value = 12290;
                break;
            case 2:
                value = 209;
                break;
            case 3:
                value = 129;
                break;
        }

        return value;
    }

    public static boolean isSdkAtLeast21() {
        // Returns true regardless of sdkLevel, so isUsbAudioAvailable is always true.
        return true;
    }

    /**
     * Finds removable volumes from /proc/mounts. Lines mentioning asec or secure are skipped.
     * Read-write vold mounts of FAT, NTFS, exFAT or ext filesystems and read-write fuse mounts
     * each supply their absolute path tokens. A fuse path is kept when its last segment appears in
     * some vold path; otherwise sdcardfs mounts under /storage are used as a fallback. Entries
     * from StorageUtil are then merged in. Excluded, app-owned, inaccessible and duplicated paths
     * are filtered out at the end.
     */
    public static List listStorageVolumes(Context context, String uriExclude) {
        List<String> result = new ArrayList<String>();

        List<String> volds = new ArrayList<String>();
        List<String> fuses = new ArrayList<String>();
        List<String> storages = new ArrayList<String>();

        Reader fr = null;
        BufferedReader br = null;

        try {
            // If reading fails partway, the lines read so far are kept and the parsing below still
            // runs on them.
            fr = new FileReader("/proc/mounts");
            br = new BufferedReader(fr);
            String mount = null;

            while ((mount = br.readLine()) != null) {
                storages.add(mount);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (br != null) {
            try {
                br.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (fr != null) {
            try {
                fr.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        try {

            for (String storage : storages) {
                String getString = storage.toLowerCase(Locale.US);

                if ((getString.contains("asec")) || (getString.contains("secure"))) {
                    continue;
                }

                // For example, "/dev/block/vold/public:179,1 /mnt/media_rw/ABCD-1234 vfat rw,..."
                // adds only "/mnt/media_rw/ABCD-1234", because the device token contains "vold".
                if ((storage.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|sdfat).*rw.*"))) {
                    String elements[] = storage.split(" ");

                    for (String element : elements) {
                        if (element.startsWith("/") && !element.toLowerCase(Locale.US).contains("vold")) {
                            volds.add(element);
                        }
                    }
                } else if (storage.matches("(?i).*fuse.*(fuse).*rw.*")) {

                    String elements[] = storage.split(" ");

                    for (String element : elements) {
                        if (element.startsWith("/") && !element.toLowerCase(Locale.US).contains("fuse")) {
                            fuses.add(element);
                        }
                    }
                }
            }

            // For example, the fuse path "/storage/ABCD-1234" has last segment "ABCD-1234", which
            // appears in the vold path "/mnt/media_rw/ABCD-1234", so it is kept once.
            for (String element1 : fuses) {
                String subElements[] = element1.split("/");

                // A path of just "/" splits into an empty array, because split drops trailing
                // empty strings, so it is skipped.
                if (subElements.length == 0) {
                    continue;
                }
                for (String element2 : volds) {

                    if (element2.toLowerCase(Locale.US).contains(subElements[subElements.length - 1].toLowerCase(Locale.US))) {
                        if (!result.contains(element1)) {
                            result.add(element1);
                        }
                    }
                }

            }

            // This fallback runs only when no fuse mount was found. In /proc/mounts field order
            // (device, mount point, type, options), elements[1] is the mount point of a matching
            // sdcardfs line.
            if (fuses.size() == 0) {
                for (String storage : storages) {
                    String getString = storage.toLowerCase(Locale.US);

                    if ((getString.contains("sdcardfs")) && (getString.contains("/storage")) && (!getString.contains("/enc_emulated"))) {
                        for (String getPath : volds) {
                            if (storage.contains(getPath)) {
                                String elements[] = storage.split(" ");

                                if ((elements.length >= 3) && (!result.contains(elements[1]))) {
                                    result.add(elements[1]);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }

        for (String v : StorageUtil.getStorageDirectories(context)) {
            if (!result.contains(v)) {
                result.add(v);
            }
        }

        // These are the /storage/ entries that the duplicate check below compares against.
        List<String> resultFilter = new ArrayList<String>();

        for (String v : result) {
            if (v.startsWith("/storage/")) {
                resultFilter.add(v);
            }
        }

        List<String> volumes = new ArrayList<String>();

        for (String p : result) {
            if (uriExclude != null) {
                if (uriExclude.equals(p)) {
                    continue;
                }
            }

            // Paths ending in the app's own package name are never offered as volumes.
            if (p.endsWith("com.ralbenex.mp")) {
                continue;
            }

            try {
                // A path is skipped if it is inaccessible or if the check throws.
                if (!StorageUtil.isAccessible(new File(p))) {
                    continue;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                continue;
            }

            boolean found = false;

            /* Skip paths whose last segment is already covered by a /storage/ entry */
            if (!resultFilter.contains(p)) {
                String elements[] = p.split("/");

                if (elements.length == 0) {
                    continue;
                }

                String last = elements[elements.length - 1];

                for (String v : resultFilter) {
                    // This compares string suffixes, not whole segments. "/mnt/media_rw/ABCD-1234"
                    // is dropped when "/storage/ABCD-1234" is present, and so is any path whose
                    // last segment merely ends a /storage/ entry.
                    if (v.endsWith(last)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                volumes.add(p);
            }
        }

        return volumes;
    }

    /**
     * Joins eight Build fields with '|' in a fixed order. Null fields appear as the text "null".
     */
    public static String buildDeviceFingerprint() {
        String fingerprint = new String();

        fingerprint += Build.DEVICE;
        fingerprint += "|";
        fingerprint += Build.BOARD;
        fingerprint += "|";
        fingerprint += Build.BRAND;
        fingerprint += "|";
        fingerprint += Build.MANUFACTURER;
        fingerprint += "|";
        fingerprint += Build.CPU_ABI;
        fingerprint += "|";
        fingerprint += Build.DISPLAY;
        fingerprint += "|";
        fingerprint += Build.MODEL;
        fingerprint += "|";
        fingerprint += Build.PRODUCT;

        return fingerprint;
    }

    public static int getForcedDisplayMode() {
        String getSetting = NeutronMP.getSetting("ForceDisplayMode");

        if ((getSetting == null) || (getSetting.length() == 0)) {
            // Returns -1 when the setting is unset or empty, and also, below, when it is not an
            // integer.
            return -1;
        }

        try {
            return Integer.parseInt(getSetting);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return -1;
    }
}
