/*
 * Handles media button broadcasts. While the player service is not running, a play or headset key
 * press starts it, provided media buttons are enabled and no restricted state holds. Otherwise the
 * key goes to the service. The instance fields carry the previous action and long-press state
 * between broadcasts: they are used to drop repeated long-press downs and to turn a lone UP into a
 * DOWN-then-UP pair on one manufacturer's devices. Handled keys abort an ordered broadcast.
 */
package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

public class NeutronMPMediaButtonHandler extends BroadcastReceiver {
    /**
     * Long-press flag of the latest DOWN; any other action resets it.
     */
    public boolean lastLongPress = false;
    public int lastAction = -1;

    public boolean handleMediaButton(Context context, Intent intent, boolean globalService) {
        if (intent == null)
            return false;
        String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action))
            return false;
        KeyEvent ke = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ke == null)
            return false;
        NeutronMPService svc = NeutronMP.getService();
        int act = ke.getAction();
        int key = ke.getKeyCode();
        boolean longPress = ke.isLongPress();

        if (act == KeyEvent.ACTION_DOWN) {
            // A DOWN that follows a long-press DOWN is reported as handled without acting, so a
            // held key fires only once.
            if (lastLongPress && act == lastAction)
                return true;
            lastLongPress = longPress;
        } else 
            lastLongPress = false;

        // hack to work correctly with Cayin
        boolean lastForceUp = false;
        // Applies only to an UP with no DOWN before it, while the service is absent or not using a
        // media session.
        if (act == KeyEvent.ACTION_UP &&
            lastAction != KeyEvent.ACTION_DOWN &&
            (svc == null || !svc.usesMediaSession())) {
            String manufacturer = Build.MANUFACTURER;
            if (manufacturer != null && 
                manufacturer.contentEquals("Cayin")) {
                lastForceUp = true;
            }
        }
        lastAction = act;
        if (lastForceUp)
            act = KeyEvent.ACTION_DOWN;

        // In a restricted state a headset hook press is left unhandled, so the broadcast continues
        // to other receivers.
        if (key == KeyEvent.KEYCODE_HEADSETHOOK &&
            act == KeyEvent.ACTION_DOWN && 
            NeutronMP.hasRestrictedState(context)) {
            return false;
        }

        // service is not running ...
        if (svc == null) {
            if (act != KeyEvent.ACTION_DOWN)
                return false;
            switch (key) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Only play-type keys can start the service; every other key, and every key when
                // the preference is off, returns false.
                if (AppUtil.Prefs.isMediaButtonEnabled(context)) {
                    if (NeutronMP.hasRestrictedState(context))
                        return false;
                    NeutronMPService.startFromReceiver(context, true);
                    if (isOrderedBroadcast())
                        abortBroadcast();
                    return true;
                }
            }
            return false;
        }

        // service is running
        if (svc.handleMediaKey(act, key, lastLongPress)) {
            if (isOrderedBroadcast())
                abortBroadcast();
            // The converted DOWN has already been handled; sending a real UP with long-press off
            // completes the press for the service.
            if (lastForceUp)
                // trick switch to fake 'DOWN' action 
                // to create UP and DOWN events
                svc.handleMediaKey(KeyEvent.ACTION_UP, key, false);
            return true;
        }
        return false;
	}

    @Override
	public void onReceive(Context context, Intent intent) {
        // runs in UI thread
        handleMediaButton(context, intent, false);
    }
}
