package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Reports the device orientation in degrees (-1 when unknown) through onOrientation while enabled.
 */
public abstract class OrientationWatcher
{
	public OrientationEventListener listener;

	public OrientationWatcher(Context context, int rate)
	{
		// rate is a SensorManager delay constant and is passed to the platform unchanged.
		listener = new OrientationEventListener(context, rate)
		{
			@Override
			public void onOrientationChanged(int orientation)
			{
				onOrientation(orientation);
			}
		};
	}

	public abstract void onOrientation(int degrees);

	public boolean canDetect()
	{
		return listener != null && listener.canDetectOrientation();
	}

	/**
	 * Returns false, and stays off, when no sensor can report the orientation.
	 */
	public boolean enable()
	{
		if (!canDetect())
		{
			return false;
		}
		listener.enable();
		return true;
	}

	public void disable()
	{
		if (listener != null)
		{
			listener.disable();
		}
	}

	public void release()
	{
		disable();
		// Nulled after disable, so enable then returns false and disable does nothing; a released
		// watcher cannot be restarted.
		listener = null;
	}
}
