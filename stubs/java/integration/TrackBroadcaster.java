package integration;

import android.content.Intent;

import com.ralbenex.mp.NeutronMPService;

/**
 * Stand-in for the track-announcement integration, which can't be had here: it broadcasts the
 * current track to listening apps, and whether media buttons are taken by the player.
 */
public class TrackBroadcaster
{
	public static final String ACTION = "com.ralbenex.mp.TRACK_CHANGED";

	public static void publish(NeutronMPService svc, boolean mediaButtons)
	{
		Intent intent = new Intent(ACTION);
		intent.putExtra("track", svc.getStatusText());
		intent.putExtra("artist", svc.artist);
		intent.putExtra("album", svc.album);
		intent.putExtra("mediaButtons", mediaButtons);
		svc.sendBroadcast(intent);
	}
}
