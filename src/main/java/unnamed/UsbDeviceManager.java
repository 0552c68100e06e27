/*
 * Finds USB audio output devices, requests access to them and opens permitted ones, passing each
 * connection's file descriptor and a vendor/product key to native code through
 * NeutronMP.COREAction. start must run first: it keeps a weak reference to the service, registers
 * a receiver for the permission broadcast and reports attached audio output devices to the
 * service. connectMatchingDevice either opens a device at once or records its key in
 * pendingDevices and requests permission. The receiver then drops the key and either opens the
 * device or tells native code the key is closed. Connections and pending keys are shared with the
 * receiver and guarded by locking the collections themselves.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.ralbenex.mp.MediaIntents;
import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class UsbDeviceManager
{
    private final static String ACTION_USB_PERMISSION = "com.ralbenex.mp.USB_PERMISSION";

    /**
     * Connections opened by openDevice, kept for closeAllConnections and closeConnectionByFd; each
     * access locks the list.
     */
    public final ArrayList<UsbDeviceConnection> openConnections;

    /**
     * Keys with a permission request outstanding: connectMatchingDevice adds them, the receiver
     * removes them, and each access locks the set.
     */
    public final HashSet<Long> pendingDevices;

    public boolean started = false;

    /**
     * Set by registerPermissionReceiver and nulled by unregisterPermissionReceiver; while it is
     * set, registering again does nothing.
     */
    public BroadcastReceiver usbReceiver = null;

    /**
     * Weak, so the service can still be collected; start sets it, stop clears it, and methods
     * needing the service give up when it is empty.
     */
    public WeakReference<NeutronMPService> serviceRef = null;

    public BroadcastReceiver attachReceiver = null;

    // Vendor id in the upper bits, product id in the lower 16 bits.
    public static long makeDeviceKey( final UsbDevice usbDevice )
    {
        // E.g. vendor 0x1234 and product 0x5678 give 0x12345678. Devices sharing both ids share a
        // key, so keys tell models apart, not units.
        return ( ( (long)usbDevice.getVendorId() ) << 16 ) |
            ( (long)usbDevice.getProductId() );
    }

    public final PendingIntent createPermissionIntent( final Context context )
    {
        // When the user answers, the system broadcasts this action with the device attached as an
        // extra, which usbReceiver reads.
        return MediaIntents.createBroadcast( context.getApplicationContext(),
            new Intent( ACTION_USB_PERMISSION ) );
    }

    // Accepts devices with an audio streaming interface that has an OUT endpoint and no video interface.
    public static boolean isAudioOutputDevice( final UsbDevice usbDevice )
    {
        if( usbDevice == null ) {
            return false;
        }

        boolean hasAudioOut = false;
        boolean hasVideoClass = false;

        try
        {
            final int interfaceCount = usbDevice.getInterfaceCount();

            for( int interfaceIndex = 0; interfaceIndex < interfaceCount; ++interfaceIndex )
            {
                final UsbInterface usbInterface = usbDevice.getInterface( interfaceIndex );

                if( usbInterface == null ) {
                    continue;
                }

                final int interfaceClass = usbInterface.getInterfaceClass();

                // Any video interface rejects the device wherever it appears, since the loop scans
                // every interface and the two flags meet only at the end.
                if( interfaceClass == UsbConstants.USB_CLASS_VIDEO ) {
                    hasVideoClass = true;
                    continue;
                }

                if( interfaceClass == UsbConstants.USB_CLASS_AUDIO )
                {
                    final int interfaceSubclass = usbInterface.getInterfaceSubclass();

                    // E.g. a headset whose streaming interface has an OUT endpoint passes; a
                    // camera whose streaming interface has only an IN endpoint and which also has
                    // a video interface fails on both counts.
                    if( interfaceSubclass == 2 )
                    {
                        final int endpointCount = usbInterface.getEndpointCount();

                        for( int endpointIndex = 0; endpointIndex < endpointCount; ++endpointIndex )
                        {
                            final UsbEndpoint ep = usbInterface.getEndpoint( endpointIndex );

                            if( ep == null ) {
                                continue;
                            }

                            if( ep.getDirection() == UsbConstants.USB_DIR_OUT ) {
                                hasAudioOut = true;
                            }
                        }
                    }
                }
            }
        }
        catch( Throwable e )
        {
            e.printStackTrace();
            return false;
        }

        return hasAudioOut && !hasVideoClass;
    }

    public static String getProductName( final UsbDevice usbDevice )
    {
        // UsbDevice.getProductName exists from API level 21 and may return null; this method has
        // no version check of its own, and getDisplayName supplies one.
        return usbDevice.getProductName();
    }

    public static String getDisplayName( final UsbDevice usbDevice )
    {
        if( !NeutronMP.isSdkAtLeast21() ) {
            return null;
        }

        return getProductName( usbDevice );
    }

    public static void onPermissionGranted( final UsbDeviceManager self, final Context context, final UsbDevice usbDevice, final boolean hasPermission )
    {
        self.openDevice( context, usbDevice, hasPermission );
    }

    public static void onPermissionDenied( final UsbDeviceManager self, final UsbDevice usbDevice )
    {
        self.releaseDevice( usbDevice );
    }

    public static void closeNativeDevice( final long deviceKey )
    {
        // Same action that openDevice sends, but with -1 in place of a file descriptor.
        NeutronMP.COREAction( 37, 1, -1, deviceKey );
    }

    public final UsbDeviceConnection openConnection( final Context context, final UsbDevice usbDevice, final boolean hasPermission )
    {
        // Returns null for a null device, a missing UsbManager, a just-issued permission request
        // or a failed open.
        if( usbDevice == null ) {
            return null;
        }

        final UsbManager usbManager = (UsbManager)context.getSystemService( Context.USB_SERVICE );

        if( usbManager == null ) {
            return null;
        }

        if( !hasPermission )
        {
            // Without the grant it is requested and null returned; with it the device is opened
            // directly.
            if( !usbManager.hasPermission( usbDevice ) )
            {
                final PendingIntent permissionIntent = createPermissionIntent( context );
                usbManager.requestPermission( usbDevice, permissionIntent );
                return null;
            }
        }

        final UsbDeviceConnection usbConnection = usbManager.openDevice( usbDevice );

        if( usbConnection == null ) {
            return null;
        }

        return usbConnection;
    }

    public final void openDevice( final Context context, final UsbDevice usbDevice, final boolean hasPermission )
    {
        if( usbDevice == null ) {
            return;
        }

        // openConnection gets true, so this path never requests permission; onPermissionGranted
        // and connectMatchingDevice reach it only after UsbManager.hasPermission returned true.
        final UsbDeviceConnection usbConnection = openConnection( context, usbDevice, true );

        if( usbConnection == null ) {
            return;
        }

        final int fileDescriptor = usbConnection.getFileDescriptor();

        // With a descriptor of -1, the connection is neither listed nor sent to native code.
        if( fileDescriptor == -1 ) {
            return;
        }

        synchronized( openConnections )
        {
            // Listed before the descriptor is handed on, so from then on closeConnectionByFd can
            // find it by that descriptor.
            openConnections.add( usbConnection );
        }

        final long deviceKey = makeDeviceKey( usbDevice );
        NeutronMP.COREAction( 37, 1, fileDescriptor, deviceKey );
    }

    /**
     * Reports each audio output device to the service with true; nothing is opened or requested
     * here.
     */
    public final void scanAttachedDevices( final NeutronMPService neutronService )
    {
        final UsbManager usbManager = (UsbManager)neutronService.getSystemService( Context.USB_SERVICE );

        if( usbManager == null ) {
            return;
        }

        final HashMap<String, UsbDevice> usbDeviceMap = usbManager.getDeviceList();

        if( usbDeviceMap == null ) {
            return;
        }

        for( final UsbDevice usbDevice : usbDeviceMap.values() )
        {
            if( !isAudioOutputDevice( usbDevice ) ) {
                continue;
            }

            neutronService.onUsbDeviceChanged( usbDevice, true );
        }
    }

    public final void closeAllConnections()
    {
        synchronized( openConnections )
        {
            // Each close is guarded separately, so a failure is logged and the remaining
            // connections still close before the list is emptied.
            for( final UsbDeviceConnection usbConnection : openConnections )
            {
                try
                {
                    usbConnection.close();
                }
                catch( Throwable e )
                {
                    e.printStackTrace();
                }
            }

            openConnections.clear();
        }
    }

    public final void releaseDevice( final UsbDevice usbDevice )
    {
        if( usbDevice == null ) {
            return;
        }

        // Native code is told the key is closed whether or not a connection for it is listed;
        // openConnections is left untouched.
        final long deviceKey = makeDeviceKey( usbDevice );
        closeNativeDevice( deviceKey );
    }

    public final void clearPending()
    {
        // Forgets outstanding requests, so a later connectMatchingDevice for those keys asks for
        // permission again.
        synchronized( pendingDevices )
        {
            if( pendingDevices.isEmpty() ) {
                return;
            }

            pendingDevices.clear();
        }
    }

    public UsbDeviceManager()
    {
        // The android.hardware.usb host classes used here arrived in API level 12; when
        // isSdkAtLeast12 reports false, construction throws.
        if( !NeutronMP.isSdkAtLeast12() ) {
            throw new UnsupportedOperationException();
        }

        openConnections = new ArrayList<UsbDeviceConnection>();
        pendingDevices = new HashSet<Long>();
    }

    public boolean start( NeutronMPService neutronService )
    {
        if( neutronService == null )
        {
            return false;
        }

        serviceRef = new WeakReference<NeutronMPService>( neutronService );

        try
        {
            // Only a throw aborts start and triggers stop; the boolean from
            // registerPermissionReceiver is not used, so the scan still runs.
            registerPermissionReceiver( neutronService );
        }
        catch( Throwable e )
        {
            e.printStackTrace();

            stop();
            return false;
        }

        scanAttachedDevices( neutronService );

        return true;
    }

    /**
     * Receivers are unregistered while serviceRef still holds the service, since both unregister
     * methods fetch it from there and return early without it; only then is the reference cleared.
     */
    public void stop()
    {
        clearPending();
        unregisterPermissionReceiver();
        unregisterDetachReceiver();
        closeAllConnections();

        if( serviceRef != null )
        {
            serviceRef.clear();
            serviceRef = null;
        }
    }

    // Opens the device with the given key, or the first suitable device when the key is 0,
    // requesting permission first where needed.
    public final boolean connectMatchingDevice( final long deviceKey )
    {
        synchronized( pendingDevices )
        {
            // A request for this key is outstanding, so true is returned without asking again.
            if( pendingDevices.contains( deviceKey ) )
            {
                return true;
            }
        }

        final NeutronMPService neutronService = serviceRef.get();

        if( neutronService == null ) {
            return false;
        }

        final UsbManager usbManager = (UsbManager)neutronService.getSystemService( Context.USB_SERVICE );

        if( usbManager == null ) {
            return false;
        }

        final HashMap<String, UsbDevice> usbDeviceMap = usbManager.getDeviceList();

        if( ( usbDeviceMap == null ) || usbDeviceMap.isEmpty() ) {
            return false;
        }

        for( final UsbDevice usbDevice : usbDeviceMap.values() )
        {

            if( usbDevice == null ) {
                continue;
            }

            final long usbDeviceKey = makeDeviceKey( usbDevice );

            // Key 0 takes the first audio output device in the map's iteration order, which
            // HashMap does not define; any other key must match exactly and skips the audio check.
            // E.g. key 0x12345678 selects only vendor 0x1234, product 0x5678.
            if( ( ( deviceKey != 0 ) && ( deviceKey != usbDeviceKey ) ) ||
                ( ( deviceKey == 0 ) && !isAudioOutputDevice( usbDevice ) ) )
            {
                continue;
            }

            if( !usbManager.hasPermission( usbDevice ) )
            {
                // The key is listed before the request goes out, so the receiver always finds it
                // to remove; true here means a request was started, not that the device is open.
                synchronized( pendingDevices )
                {
                    pendingDevices.add( usbDeviceKey );
                }

                final PendingIntent permissionIntent = createPermissionIntent( neutronService );
                usbManager.requestPermission( usbDevice, permissionIntent );
            }
            else
            {
                openDevice( neutronService, usbDevice, true );
            }

            return true;
        }

        return false;
    }

    public boolean registerPermissionReceiver( final NeutronMPService neutronService )
    {
        if( usbReceiver != null ) {
            return true;
        }

        final UsbManager usbManager = (UsbManager)neutronService.getSystemService( Context.USB_SERVICE );

        if( usbManager == null )
        {
            return false;
        }

        usbReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive( final Context context, final Intent intent )
            {
                if( intent == null ) {
                    return;
                }

                final String action = intent.getAction();

                if( ( action == null ) || !ACTION_USB_PERMISSION.equals( action ) ) {
                    return;
                }

                final UsbDevice permissionDevice = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE );

                if( permissionDevice == null ) {
                    return;
                }

                final long usbDeviceKey = makeDeviceKey( permissionDevice );

                // Removed on every answer, granted or not, so a later connectMatchingDevice may
                // request again.
                synchronized( pendingDevices )
                {
                    pendingDevices.remove( usbDeviceKey );
                }

                // The grant is confirmed by asking UsbManager again rather than by reading a flag
                // from the intent.
                final boolean usbDevicePermitted = usbManager.hasPermission( permissionDevice );

                if( usbDevicePermitted )
                {
                    onPermissionGranted( UsbDeviceManager.this, context, permissionDevice, true );
                }
                else
                {
                    onPermissionDenied( UsbDeviceManager.this, permissionDevice );
                }
            }
        };

        final IntentFilter intentFilter = new IntentFilter( ACTION_USB_PERMISSION );
        // From API level 33 the receiver is registered as not exported, so other apps cannot send
        // to it; older levels go through MediaIntents.registerExportedReceiver.
        if( Build.VERSION.SDK_INT >= 33 ) {
            neutronService.registerReceiver( usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
        }
        else {
            MediaIntents.registerExportedReceiver( neutronService, usbReceiver, intentFilter );
        }

        return true;
    }

    public void unregisterPermissionReceiver()
    {
        if( usbReceiver == null ) {
            return;
        }

        // Nothing happens when the service has been collected; the field is nulled only after
        // unregistering, so a later register builds a fresh receiver.
        final NeutronMPService neutronService = serviceRef.get();

        if( neutronService == null ) {
            return;
        }

        neutronService.unregisterReceiver( usbReceiver );
        usbReceiver = null;
    }

    public void unregisterDetachReceiver()
    {
        if( attachReceiver == null ) {
            return;
        }

        final NeutronMPService neutronService = serviceRef.get();

        if( neutronService == null ) {
            return;
        }

        neutronService.unregisterReceiver( attachReceiver );
        attachReceiver = null;
    }

    public void closeConnectionByFd( final int fileDescriptor )
    {
        // Closes and removes only the first connection with this descriptor, going through the
        // iterator so the list can change mid-loop; an unknown descriptor changes nothing.
        synchronized( openConnections )
        {
            final Iterator<UsbDeviceConnection> it = openConnections.iterator();

            while( it.hasNext() )
            {
                final UsbDeviceConnection usbConnection = it.next();

                if( usbConnection.getFileDescriptor() != fileDescriptor ) {
                    continue;
                }

                try
                {
                    usbConnection.close();
                }
                catch( Throwable e )
                {
                    e.printStackTrace();
                }

                it.remove();
                return;
            }
        }
    }

    public void reportDevice( final Object deviceObject, final boolean externalDevice )
    {
        if( !( deviceObject instanceof UsbDevice ) ) {
            return;
        }

        final UsbDevice usbDevice = (UsbDevice)deviceObject;

        // The name is null when getDisplayName's version check fails or the device reports none;
        // it is passed on unchanged with the key and the externalDevice flag.
        final String usbDeviceName = getDisplayName( usbDevice );
        final long deviceKey = makeDeviceKey( usbDevice );

        NeutronMP.COREUsbDevice( usbDeviceName, deviceKey, externalDevice );
    }

    public void handleDeviceRemoved( final long deviceKey )
    {
        // Tries to open or request the device with this key, or any audio output device for key 0;
        // only when nothing matches is native code told the key is closed. E.g. a pending key
        // returns true at once, so nothing is closed.
        final boolean found = connectMatchingDevice( deviceKey );

        if( !found )
        {
            closeNativeDevice( deviceKey );
        }
    }
}
