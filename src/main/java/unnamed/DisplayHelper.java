package unnamed;

import android.view.Display;

public abstract class DisplayHelper
{
	/**
	 * One of the Surface.ROTATION_* values.
	 */
	public static int getRotation(Display display)
	{
		// The rotation is measured from the display's natural orientation.
		return display.getRotation();
	}
}
