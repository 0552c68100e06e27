/*
 * Wraps the NotificationChannel constructor; that class exists only from API level 26, so callers
 * must check the version first.
 */
package unnamed;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory
{
    public static NotificationChannel createChannel( final String channelId, final CharSequence channelName,
        final int importance )
    {
        return new NotificationChannel( channelId, channelName, importance );
    }
}
