/*
 * Reacts to USB attach and detach broadcasts for devices that UsbDeviceManager reports as audio
 * outputs. A running player service is told about either change. Otherwise only an attach starts
 * the service, and that broadcast is aborted when it is ordered.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import unnamed.UsbDeviceManager;

@TargetApi(12)
public class NeutronMPUsbEnumerator extends BroadcastReceiver {
    @Override
	public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
		String action = intent.getAction();
        if (action == null)
            return;
        UsbDevice dev = (UsbDevice)intent.getParcelableExtra("device");
        if (dev == null)
            return;
        // Non-audio devices are ignored in every case, including for starting the service.
        if (!UsbDeviceManager.isAudioOutputDevice(dev))
            return;
        NeutronMPService svc = NeutronMP.getService();
        if (svc != null) { 
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED))
                svc.onUsbDeviceChanged(dev, true);
            else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED))
                svc.onUsbDeviceChanged(dev, false);
        } else {
            // A detach with no running service is ignored, since there is nothing to update.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                NeutronMPService.startFromReceiver(context, false);
                if (isOrderedBroadcast())
                    abortBroadcast();
            }
        }
    }
}
