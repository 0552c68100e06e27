/*
 * Drives the service's device jobs through AppRunner. It follows a hand-built USB DAC from attach
 * to engine report, permission, open and close. It also covers an RPC broadcast, the choice
 * between store and web purchase pages, and an in-app purchase answer.
 */
package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import unnamed.UsbDeviceManager;

/** USB audio devices, the RPC receiver and the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest
{
    /** A USB DAC: one audio streaming interface with an OUT endpoint. */
    static UsbDevice usbDac()
    {
        // The interface is audio class with subclass 2, and its one endpoint has the OUT direction
        // bit set.
        UsbInterface streaming = new UsbInterface(1, 0, "Streaming", UsbConstants.USB_CLASS_AUDIO, 2, 0);
        streaming.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(UsbConstants.USB_DIR_OUT | 1, 1, 64, 1) });
        UsbConfiguration configuration = new UsbConfiguration(1, "Audio", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] { streaming });
        // The builder needs a serial reader; this one returns the same serial passed to the
        // builder.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Maker", "DAC", "1.0",
            new UsbConfiguration[] { configuration }, "SN1", true, false, false, false, false)
            .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                @Override
                public String getSerial(String packageName) {
                    return "SN1";
                }
            });
    }

    @Test
    public void attachedUsbDacIsReportedOpenedForTheEngineAndClosedByDescriptor()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // Sets SfxDirectUSB and announces it, as the engine would, before the device appears.
        runner.setting("SfxDirectUSB", "1");
        UsbDevice dac = usbDac();
        UsbManager usb = (UsbManager) runner.app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(dac, false);

        // The attach broadcast goes straight to the receiver. The engine's COREUsbDevice record
        // must end with the device's key and 1.
        new NeutronMPUsbEnumerator().onReceive(runner.app,
            new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dac));
        long key = UsbDeviceManager.makeDeviceKey(dac);
        assertTrue(AppRunner.engine("COREUsbDevice"), AppRunner.engine("COREUsbDevice").endsWith("," + key + ",1"));

        // An open request made before permission is granted must leave no connection open.
        NeutronMP.onMiscEvent("HW_OPEN_USB_DEVICE", Long.toString(key));
        runner.idle();
        assertTrue(runner.service().usbDeviceManager.openConnections.isEmpty());
        // Permission is granted, then its result is broadcast as the system sends it, with the
        // app's package and the granted flag.
        shadowOf(usb).addOrUpdateUsbDevice(dac, true);
        runner.app.sendBroadcast(new Intent("com.ralbenex.mp.USB_PERMISSION").setPackage(runner.app.getPackageName())
            .putExtra(UsbManager.EXTRA_DEVICE, dac).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        runner.idle();
        String opened = AppRunner.engine("COREAction");
        // The COREAction record begins with 37,1, and ends with the key. Its third field is the
        // descriptor, and closing by it empties the open connections again.
        assertTrue(opened, opened.startsWith("37,1,") && opened.endsWith("," + key));
        String fd = opened.split(",")[2];
        NeutronMP.onMiscEvent("HW_CLOSE_USB_FD", fd);
        runner.idle();
        assertTrue(runner.service().usbDeviceManager.openConnections.isEmpty());
    }

    @Test
    public void rpcCallRunsTheCommandInTheService()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        // The RPC receiver runs DB_FOLDER_ADD, after which the activity asks for a document tree
        // for result.
        new NeutronMPRpc().onReceive(runner.app,
            new Intent("com.ralbenex.mp.action.RPC_CALL").putExtra("command", "DB_FOLDER_ADD"));
        runner.idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(core).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void purchaseOpensTheStorePageOrTheWebPage()
    {
        AppRunner runner = new AppRunner();
        runner.launch();
        // With no store package installed, the purchase action opens an http page.
        NeutronMP.onActivatePurchase(1);
        runner.idle();
        assertEquals("http", shadowOf(runner.app).getNextStartedActivity().getData().getScheme());

        // Installing the store's package switches the same action to the market details page of
        // the app.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(runner.app.getPackageManager()).installPackage(store);
        NeutronMP.onActivatePurchase(1);
        runner.idle();
        assertEquals("market://details?id=com.ralbenex.mp", shadowOf(runner.app).getNextStartedActivity().getDataString());
    }

    /** Asks for the in-app purchase and returns the store's answer to the activity, as the system does. */
    static void purchaseInApp(AppRunner runner, NeutronMPCore core)
    {
        // Empties the engine's call log so the checks that follow see only this purchase.
        NeutronMP.setSetting("log", "", false);
        NeutronMP.onActivatePurchase(0);
        runner.idle();
        // onActivityResult is protected, so it is called by reflection with request code 6,
        // RESULT_OK and an empty intent.
        ReflectionHelpers.callInstanceMethod(core, "onActivityResult",
            ReflectionHelpers.ClassParameter.from(int.class, 6),
            ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
            ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
        runner.idle();
    }

    @Test
    public void inAppPurchaseReachesTheAppsBillingClientAndItsAnswerARunningEngine()
    {
        AppRunner runner = new AppRunner();
        NeutronMPCore core = runner.launch();
        try {
            purchaseInApp(runner, core);
            // The unpaid answer reaches the engine as an APPNotify starting with 1,0,0. No APPStop
            // follows, and a frame still runs.
            assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("APPNotify(1,0,0,"));
            assertFalse(AppRunner.engineLog(), AppRunner.engineLog().contains("APPStop"));
            assertTrue(NeutronMP.APPRunOneFrame() >= 0);

            // Once the callback is marked paid, the second answer's APPNotify starts with 0,1,0.
            NeutronMP.getCallback().setPaid(true);
            purchaseInApp(runner, core);
            assertTrue(AppRunner.engineLog(), AppRunner.engineLog().contains("APPNotify(0,1,0,"));
        } finally {
            // Clears the callback so later tests start without it.
            NeutronMP.setCallback(null);
        }
    }
}
