package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.drawable.Icon;

public abstract class ActionBuilderFactory
{
    /**
     * An action builder from an Icon (API 23 and later).
     */
    public static Notification.Action.Builder createActionBuilder( final Icon icon, final CharSequence title,
        final PendingIntent intent )
    {
        // This constructor exists only from API 23, so callers on older releases must not reach
        // it.
        return new Notification.Action.Builder( icon, title, intent );
    }
}
