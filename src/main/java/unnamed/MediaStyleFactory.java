package unnamed;

import android.app.Notification;

public abstract class MediaStyleFactory
{
    /**
     * The media style that keeps the custom content view inside the system's decoration (API 24
     * and later).
     */
    public static Notification.MediaStyle createMediaStyle()
    {
        // Returned as its superclass MediaStyle, so callers see only the base type.
        return new Notification.DecoratedMediaCustomViewStyle();
    }
}
