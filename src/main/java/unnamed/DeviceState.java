package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Whether the device's Bluetooth audio route is on.
 */
public abstract class DeviceState
{
	public static boolean isEnabled(Context context)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
