package com.ralbenex.mp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import unnamed.FocusRequestFactory;

public class NeutronMPService
extends Service {
    public static Method reflectedMethod;
    public MediaPlayer mediaPlayer;
    public String playerSource;
    public HandlerThread handlerThread;
    public ServiceHandler serviceHandler;
    public final IBinder binder = new LocalBinder();
    public boolean hasMedia = false;
    public String currentTrack2 = null;
    public int pendingRoute = 0;
    public long duration = 0L;
    public long position = 0L;
    public int bufferedCount = 0;
    public int audioFocusState = 0;
    public boolean bound = false;
    public boolean isDucked = false;
    public boolean shuffle = false;
    public boolean auxMode = false;
    public int loopMode = 0;
    public String lastSongKey = null;
    public boolean isForeground = false;
    public long lastPauseTime = 0L;
    public long lastEffectTime = 0L;
    public AudioModeMonitor audioModeMonitor = null;
    public A2DPHeadsetBroadcastsHandler a2dpReceiver = null;
    public NeutronMPMediaButtonHandler mediaButtonHandler = null;
    public MediaServiceBroadcastHandler mediaServiceReceiver = null;
    public ComponentName mediaButtonComponent = null;
    public RemoteControlController legacyController = null;
    public PowerBroadcastHandler powerReceiver = null;
    public AudioFocusController statusTracker = null;
    public int bitrate = 1000000;
    public String artKey = null;
    public long artKeyTime = 0L;
    public int artKeyHash = 0;
    public int delayCounter = 0;
    /**
     * Built from code points one at a time. applySetting matches incoming keys against it and
     * stores that setting's string in lastSongKey.
     */
    public String encodedTag = new String(new int[]{85}, 0, 1) + new String(new int[]{73}, 0, 1)
            + new String(new int[]{86}, 0, 1) + new String(new int[]{101}, 0, 1) + new String(new int[]{114}, 0, 1);
    public int accentColor2 = -2433293;
    public final List listeners = new ArrayList<>();
    public int activeMode = 0;

    /**
     * Every message is passed to doHandleMessage2 on this handler's looper. The modern focus
     * helper registers this handler for its callbacks, so those callbacks also run on this looper.
     */
    public class ServiceHandler
    extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            NeutronMPService.doHandleMessage2(NeutronMPService.this, message);
        }
    }

    public class ReadyCallback
    implements unnamed.ReadyListener {
        @Override
        public void onResult(boolean ready) {
            // A false result sends status false and skips sendReady.
            if (!ready) {
                NeutronMPService.this.sendStatus(false);
                return;
            }
            NeutronMPService.this.sendReady();
        }
    }

    /**
     * The fields are volatile so a value written by loadSettings or applySetting is seen by other
     * threads without locking. Each field is written on its own, so a reader can see some fields
     * updated and others not yet.
     */
    public class PlaybackController {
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
        /**
         * Stays -1 until loadSettings runs.
         */
        public volatile int displayMode = -1;
        public volatile int pbTimer = 0;
        public volatile int clockMode = 0;

        public int getDisplayMode() {
            return displayMode;
        }

        public int getPbTimer() {
            return pbTimer;
        }

        /**
         * Reads every setting in one pass, without the side effects applySetting triggers, such as
         * enabling the proximity sensor or audio focus.
         */
        public void loadSettings() {
            avrcpEnabled = NeutronMP.getBooleanSetting("AVRCP");
            efxHardware = NeutronMP.getBooleanSetting("EfxHW");
            lockScreen = NeutronMP.getBooleanSetting("LockScreen");
            lockScreenArt = NeutronMP.getBooleanSetting("LockScreenAArt");
            mediaButton = NeutronMP.getBooleanSetting("MediaButton");
            mediaButtonLongPress = NeutronMP.getBooleanSetting("MediaButtonLPress");
            audioFocus = NeutronMP.getBooleanSetting("AudioFocus");
            proximityCtrl = NeutronMP.getBooleanSetting("ProximityCtrl");
            sfxDirectUsb = NeutronMP.getBooleanSetting("SfxDirectUSB");
            fullScreen = NeutronMP.getBooleanSetting("FullScreen");
            rotateDockLandscape = NeutronMP.getBooleanSetting("RotateDockLandscape");
            autoRotate = NeutronMP.getBooleanSetting("AutoRotate");
            wallpaper = NeutronMP.getBooleanSetting("Wallpaper");
            trackNr = NeutronMP.getBooleanSetting("TrackNr");
            groupSwitch = NeutronMP.getBooleanSetting("GroupSwitch");
            displayMode = NeutronMP.getForcedDisplayMode();
            pbTimer = NeutronMP.getIntSetting("PbTimer");
            clockMode = NeutronMP.getIntSetting("ClockMode");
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

        /**
         * Applies one changed setting by key, and a null key is ignored. Keys with side effects
         * return as soon as those are done. For the rest, the code below either broadcasts a
         * play-mode or state update or forwards the key to the core.
         */
        public void applySetting(String key) {
            if (key != null) {
                if (key.equals("ProximityCtrl")) {
                    proximityCtrl = NeutronMP.getBooleanSetting(key);
                    if (NeutronMP.getBooleanSetting(key)) {
                        NeutronMPService.enableProximitySensor(NeutronMPService.this);
                        return;
                    }
                    NeutronMPService.disableProximitySensor(NeutronMPService.this);
                    return;
                }
                if (key.equals("AudioFocus")) {
                    audioFocus = NeutronMP.getBooleanSetting(key);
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
                    mediaButton = NeutronMP.getBooleanSetting(key);
                    if (mediaButton) {
                        NeutronMPService.this.startSilencePlayer();
                    } else {
                        NeutronMPService.this.updateReceivers(false);
                    }
                    NeutronMPService.this.refreshMediaButtonState();
                    return;
                }
                if (key.equals("MediaButtonLPress")) {
                    mediaButtonLongPress = NeutronMP.getBooleanSetting(key);
                    return;
                }
                boolean isAvrcpKey = key.equals("AVRCP");
                // This is cleared only on paths the service does not act on. If playModeChanged is
                // also still zero, the key goes to the core instead of being broadcast.
                int stateChanged = 1;
                if (isAvrcpKey) {
                    avrcpEnabled = NeutronMP.getBooleanSetting(key);
                    NeutronMPService.this.updateAvrcp(true);
                    return;
                }
                if (key.equals("ScrobbleLastFM")) {
                    NeutronMPService.this.updateScrobbling();
                    return;
                }
                if (key.equals(NeutronMPService.this.encodedTag)) {
                    NeutronMPService.this.lastSongKey = NeutronMP.getStringSetting(key);
                    return;
                }
                if (key.equals("SfxDirectUSB")) {
                    sfxDirectUsb = NeutronMP.getBooleanSetting(key);
                    // When direct USB is forced, only the flag is stored. No enable or disable
                    // call follows. The broadcasts and core forwarding below sit in the other
                    // branch, so nothing else happens for this key.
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
                        efxHardware = NeutronMP.getBooleanSetting(key);
                        NeutronMPService.this.updateHardwareEffects();
                        return;
                    }
                    if (key.equals("AudioSession")) {
                        NeutronMPService.updateAudioSession(NeutronMPService.this);
                        return;
                    }
                    // LockScreen and the display keys below only store their value here and then
                    // fall through. None of the play-mode tests below match them, so both counters
                    // end at zero and the key is also forwarded to the core.
                    if (key.equals("LockScreen")) {
                        lockScreen = NeutronMP.getBooleanSetting(key);
                    } else {
                        if (key.equals("LockScreenAArt")) {
                            lockScreenArt = NeutronMP.getBooleanSetting(key);
                            return;
                        }
                        if (key.equals("FullScreen")) {
                            fullScreen = NeutronMP.getBooleanSetting(key);
                        } else if (key.equals("RotateDockLandscape")) {
                            rotateDockLandscape = NeutronMP.getBooleanSetting(key);
                        } else if (key.equals("AutoRotate")) {
                            autoRotate = NeutronMP.getBooleanSetting(key);
                            displayMode = NeutronMP.getForcedDisplayMode();
                        } else if (key.equals("Wallpaper")) {
                            wallpaper = NeutronMP.getBooleanSetting(key);
                        } else if (key.equals("ForceDisplayMode")) {
                            displayMode = NeutronMP.getForcedDisplayMode();
                        } else if (key.equals("TrackNr")) {
                            trackNr = NeutronMP.getBooleanSetting(key);
                        } else if (key.equals("GroupSwitch")) {
                            groupSwitch = NeutronMP.getBooleanSetting(key);
                        } else if (key.equals("ClockMode")) {
                            clockMode = NeutronMP.getIntSetting(key);
                            NeutronMPService.this.updateClockMode();
                            return;
                        }
                    }
                    if (key.equals("Shuffle")) {
                        NeutronMPService.this.shuffle = NeutronMP.getBooleanSetting(key);
                        playModeChanged = 1;
                    } else if (!key.equals("Loop")) {
                        if (key.equals("LoopMode")) {
                            String loopModeName = NeutronMP.getStringSetting(key);
                            if (loopModeName != null) {
                                // Names not listed, "List" included, leave 0. Example:
                                // "SingleNext" puts 6 into loopMode, then the variable is reset to
                                // 1 so the broadcasts below are sent.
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
                                // A null LoopMode value keeps the current loopMode and clears
                                // stateChanged, so the key goes to the core instead of being
                                // broadcast.
                                stateChanged = 0;
                            }
                        } else if (key.equals("PbTimer")) {
                            pbTimer = NeutronMP.getIntSetting(key);
                            playModeChanged = 1;
                        } else {
                            stateChanged = 0;
                        }
                    } else {
                        NeutronMPService.this.auxMode = NeutronMP.getBooleanSetting(key);
                        playModeChanged = 1;
                    }
                    if (playModeChanged == 0 && stateChanged == 0) {
                        // settings not handled by the service go to the core
                        NeutronMPCore core = NeutronMPService.this.getCore();
                        // With no core available the setting is dropped here.
                        if (core != null) {
                            core.onSettingChanged(key);
                            return;
                        }
                    } else {
                        if (playModeChanged != 0) {
                            // Action 27 goes out on every play-mode change, and 51 is added only
                            // when extended state broadcasts are needed. Shuffle, Loop, a non-null
                            // LoopMode and PbTimer keep stateChanged at 1, so 28 follows as well.
                            NeutronMPService.sendAction(NeutronMPService.this, 27);
                            if (NeutronMP.needsExtendedStateBroadcast()) {
                                NeutronMPService.sendAction(NeutronMPService.this, 51);
                            }
                        }
                        if (stateChanged != 0) {
                            NeutronMPService.sendAction(NeutronMPService.this, 28);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the AudioFocusRequest helper when that API exists, otherwise the older listener helper.
     * With no focus API neither is created, every call does nothing and initFocus returns false. A
     * focusState of -1 means focus is not held or was never requested.
     */
    public class AudioFocusController {
        public ModernFocusHelper audioFocusApi;
        public LegacyFocusHelper legacyFocusApi;
        public int focusState;

        public AudioFocusController() {
            if (NeutronMP.hasAudioFocusRequestApi()) {
                audioFocusApi = new ModernFocusHelper();
            } else if (NeutronMP.hasAudioFocusApi()) {
                legacyFocusApi = new LegacyFocusHelper();
            }
            focusState = -1;
        }

        public static void dispatchFocusChange(AudioFocusController controller, int focusChange) {
            controller.handleFocusResult(focusChange);
        }

        public void releaseFocus(NeutronMPService service) {
            ModernFocusHelper modernFocusHelper;
            if (NeutronMP.hasAudioFocusRequestApi() && (modernFocusHelper = audioFocusApi) != null) {
                modernFocusHelper.abandonFocus(service);
            } else if (NeutronMP.hasAudioFocusApi()) {
                LegacyFocusHelper legacyFocusHelper = legacyFocusApi;
                if (legacyFocusHelper != null) {
                    legacyFocusHelper.abandonFocus(service);
                }
            }
            // Reset even when no helper exists, so a later requestFocus always makes a fresh
            // request.
            focusState = -1;
        }

        public boolean initFocus(NeutronMPService service) {
            if (NeutronMP.hasAudioFocusRequestApi()) {
                ModernFocusHelper modernFocusHelper = audioFocusApi;
                if (modernFocusHelper != null) {
                    return modernFocusHelper.buildFocusRequest(service);
                }
            }
            if (NeutronMP.hasAudioFocusApi()) {
                LegacyFocusHelper legacyFocusHelper = legacyFocusApi;
                if (legacyFocusHelper != null) {
                    return legacyFocusHelper.supportsFocusRequest(service);
                }
            }
            return false;
        }

        /**
         * The codes follow the AudioManager focus constants. -3 is a transient loss where ducking
         * is allowed, -2 and -1 are transient and permanent loss, and 1 is a gain. Loss goes
         * through postMessage, while gain and duck go through dispatchCoreAction; all use code 22
         * with first argument 2. Any other code is only recorded.
         */
        public final void handleFocusResult(int focusChange) {
            if (focusChange != -3) {
                if (focusChange != -2 && focusChange != -1) {
                    if (focusChange == 1) {
                        NeutronMPService.this.startSilencePlayer();
                        NeutronMPService.dispatchCoreAction(NeutronMPService.this, 22, 2, 1, 0L);
                    }
                } else {
                    NeutronMPService.this.postMessage(22, 2, 0, 0L);
                    NeutronMPService.this.updateReceivers(false);
                }
            } else {
                NeutronMPService.dispatchCoreAction(NeutronMPService.this, 22, 2, 2, 0L);
            }
            // The raw code is kept, so after a duck or a loss focusState is not 1 and the next
            // requestFocus asks again.
            focusState = focusChange;
        }

        /**
         * Asks only when focus is not already held. Only a granted result (1) counts as a gain.
         * Any other result, including 0 when there is no AudioManager, is handled as a permanent
         * loss (-1). With neither helper available, focusState stays unchanged.
         */
        public void requestFocus(NeutronMPService service) {
            int currentState = focusState;
            int granted = 1;
            if (currentState != 1) {
                ModernFocusHelper modernFocusHelper;
                int result;
                if (NeutronMP.hasAudioFocusRequestApi() && (modernFocusHelper = audioFocusApi) != null) {
                    result = modernFocusHelper.requestFocus(service);
                } else {
                    if (!NeutronMP.hasAudioFocusApi()) {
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
                AudioManager audioManager = (AudioManager) service.getSystemService("audio");
                if (audioManager != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                }
            }

            public boolean buildFocusRequest(NeutronMPService service) {
                // Usage 1 and content type 2 are the media usage and music content constants, and
                // the builder is given focus gain type 1. Focus changes are delivered on the
                // looper of the service handler.
                audioAttributes = new AudioAttributes.Builder().setUsage(1).setContentType(2).build();
                AudioFocusRequest request = focusRequest = FocusRequestFactory.newBuilder(1).setAudioAttributes(audioAttributes).setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(false).setOnAudioFocusChangeListener(this, service.serviceHandler).build();
                return audioAttributes != null && request != null;
            }

            /**
             * buildFocusRequest must have run first, because the stored request is passed on as
             * is.
             */
            public int requestFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService("audio");
                if (audioManager == null) {
                    return 0;
                }
                return audioManager.requestAudioFocus(focusRequest);
            }

            /**
             * Changes are not handled inside the callback; they are posted through
             * postWidgetMessage.
             */
            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.postWidgetMessage(focusChange);
            }
        }

        public class LegacyFocusHelper
        implements AudioManager.OnAudioFocusChangeListener {
            public void abandonFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService("audio");
                if (audioManager != null) {
                    // The legacy API matches the listener by identity, so this must be the same
                    // instance that requested focus.
                    audioManager.abandonAudioFocus(this);
                }
            }

            /**
             * The legacy API has nothing to build, so initialisation always succeeds.
             */
            public boolean supportsFocusRequest(NeutronMPService service) {
                return true;
            }

            public int requestFocus(NeutronMPService service) {
                AudioManager audioManager = (AudioManager) service.getSystemService("audio");
                if (audioManager == null) {
                    return 0;
                }
                // Stream 3 is the music stream, and 1 asks for a full focus gain.
                return audioManager.requestAudioFocus(this, 3, 1);
            }

            @Override
            public void onAudioFocusChange(int focusChange) {
                NeutronMPService.this.postWidgetMessage(focusChange);
            }
        }
    }

    public static class ActionIntent {
        public Intent intent;
        public String action;

        public ActionIntent(Intent intent, String action) {
            this.intent = intent;
            this.action = action;
        }
    }

    public class LocalBinder
    extends Binder {
        /**
         * Gives in-process clients the running service instance.
         */
        public NeutronMPService getService() {
            return NeutronMPService.this;
        }
    }

    public class ConnectivityReceiver
    extends BroadcastReceiver {
        /**
         * Reports true when any interface that is up has "tun", "ppp" or "pptp" in its name. Any
         * failure while listing interfaces is logged and reported as no VPN.
         */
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
                        // Types 0, 2, 3, 4 and 5 are the mobile connection types. Type -1, where
                        // neither the extra nor a NetworkInfo supplies a type, counts as not
                        // mobile.
                        if (networkType != 0 && networkType != 2 && networkType != 3 && networkType != 4 && networkType != 5) {
                            notMobile = true;
                        } else {
                            notMobile = false;
                        }
                        // a mobile connection only counts while a VPN interface is up
                        boolean usable = !notMobile ? isVpnActive() : notMobile;
                        // An explicit noConnectivity extra wins. Otherwise the NetworkInfo
                        // decides, and with neither the network is taken as connected. Example: a
                        // mobile network with no VPN up ends as not connected, so state 0 is
                        // posted.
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
                        // Only the last decimal digit is tested, so 3 and 13 both count as enabled
                        // while 11 does not.
                        apEnabled = intent.getIntExtra("wifi_state", 0) % 10 == 3 ? 1 : 0;
                        connected = false;
                    }
                    // Command 36 gets 1 when connected or when the hotspot is on, otherwise 0.
                    int state = !connected && apEnabled == 0 ? 0 : connectedState;
                    NeutronMPService.this.postCommand(36, state);
                }
            }
        }
    }

    public class ExternalStorageBroadcastHandler
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast schedules a tick; neither the intent nor its action is inspected.
            NeutronMPService.this.scheduleTick2();
        }
    }

    public class AudioModeMonitor {
        public int lastMode = -1;

        /**
         * The first reading is forced, so the current mode is always posted once.
         */
        public AudioModeMonitor(Context context) {
            updateNetworkType(context, true);
        }

        /**
         * Posts only when forced or when the mode changed. Modes 0, 1 and 2 each post the volume
         * adjust with the same number. Any other mode is stored in lastMode but posts nothing.
         */
        public void updateNetworkType(Context context, boolean force) {
            int mode = NeutronMP.getDeviceMode(context);
            if (force || mode != lastMode) {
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

    public class HeadsetBroadcastsHandler
    extends BroadcastReceiver {
        /**
         * Expects a non-null action; onReceive only posts intents that have one.
         */
        public void handleHeadsetIntent(Intent intent) {
            String action = intent.getAction();
            boolean isHeadsetPlug = action.equals("android.intent.action.HEADSET_PLUG");
            int hasMicrophone;
            int plugged;
            int unplugged;
            // Plug events carry state and microphone extras. AUDIO_BECOMING_NOISY has neither and
            // is treated as an unplug without a microphone. Any other action is ignored.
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
                // Example: with flags already 1, plugging a headset with a microphone gives
                // newFlags 2, so only the microphone bit is added and reported. A repeated plug
                // event with both bits set gives 0 and sends nothing.
                if (newFlags != 0) {
                    NeutronMPService.addServiceFlags(NeutronMPService.this, newFlags);
                    NeutronMPService service = NeutronMPService.this;
                    // The last argument is 3 while a position update is pending, otherwise 1.
                    NeutronMPService.dispatchCoreAction(service, 21, 1, newFlags, service.hasPendingPositionUpdate() ? 3L : 1L);
                    return;
                }
            } else {
                boolean recent;
                // An unplug counts as recent when the core is ready or when less than 1500 ms have
                // passed since the value returned by getPlaybackPosition.
                if (!NeutronMPService.isCoreReady(NeutronMPService.this)
                        && NeutronMP.now() - NeutronMPService.getPlaybackPosition(NeutronMPService.this) > 1500L) {
                    recent = false;
                } else {
                    recent = true;
                }
                int removedFlags;
                // A recent unplug with no audio output active clears and reports only 8, whether
                // or not that bit was set. Otherwise whichever of 1 and 2 are currently set are
                // cleared. Example: flags 3, not recent, gives 3, and the flags are masked with
                // ~3.
                if (recent ? !NeutronMPService.this.isAudioOutputActive() : recent) {
                    removedFlags = 8;
                } else {
                    removedFlags = ((NeutronMPService.getServiceFlags(NeutronMPService.this) & 1) == 0 ? 0 : 1)
                            | ((NeutronMPService.getServiceFlags(NeutronMPService.this) & 2) != 0 ? 2 : 0);
                }
                if (removedFlags != 0) {
                    NeutronMPService.maskServiceFlags(NeutronMPService.this, ~removedFlags);
                    NeutronMPService.dispatchCoreAction(NeutronMPService.this, 21, 1, removedFlags, -1L);
                    // Action 41 is sent only when no track is playing after the flags are cleared.
                    if (!NeutronMPService.isTrackPlaying(NeutronMPService.this)) {
                        NeutronMPService.sendAction(NeutronMPService.this, 41);
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The work is deferred through postHeadsetIntent instead of being done inside the
            // receiver.
            if (intent != null && intent.getAction() != null) {
                NeutronMPService.this.postHeadsetIntent(intent);
            }
        }
    }

    public class A2DPHeadsetBroadcastsHandler
    extends BroadcastReceiver {
        /**
         * Three spellings of the sink state action are accepted, each with its own state extra. A
         * missing extra posts -1, and any other action posts 0.
         */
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
                // A null action is compared as an empty string, so it never matches.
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
                    // Each value is applied only when it differs from the current one. repeat is
                    // compared with auxMode, the same field the Loop setting writes.
                    if (newShuffle != currentShuffle) {
                        NeutronMPService.setShuffleState(NeutronMPService.this, newShuffle);
                    }
                    if (repeat != currentRepeat) {
                        NeutronMPService.setRepeatState(NeutronMPService.this, repeat);
                    }
                }
                // Every ordered broadcast that reaches here is aborted whatever its action, so
                // lower-priority receivers never see it. Broadcasts marked with the neutron extra
                // return above and are not aborted.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
        }
    }
}
