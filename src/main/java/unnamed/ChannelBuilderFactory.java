package unnamed;

import android.app.Notification;
import android.content.Context;

public abstract class ChannelBuilderFactory
{
    /**
     * A builder for the given channel (API 26 and later).
     */
    public static Notification.Builder createBuilder( final Context context, final String channelId )
    {
        // The channel-id constructor exists only from API 26.
        return new Notification.Builder( context, channelId );
    }
}
