package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Whether the device's Bluetooth adapter is on.
 */
public abstract class BluetoothState
{
	public static boolean isEnabled(Context context)
	{
		// Null on devices without Bluetooth, and these count as disabled.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}
}
