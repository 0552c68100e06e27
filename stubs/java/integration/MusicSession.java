package integration;

import android.content.Intent;

import com.ralbenex.mp.NeutronMPService;

/**
 * Stand-in for the scrobbling client (setting ScrobbleLastFM), which can't be had here: it tells a
 * scrobbler app through the public music-status broadcast what plays, pauses and completes.
 */
public class MusicSession
{
	public static final String ACTION = "net.jjc1138.android.scrobbler.action.MUSIC_STATUS";

	public void trackCompleted(NeutronMPService svc)
	{
		send(svc, false);
	}

	public void playStateChanged(NeutronMPService svc, boolean playing)
	{
		send(svc, playing);
	}

	public void playbackStopped(NeutronMPService svc)
	{
		send(svc, false);
	}

	private void send(NeutronMPService svc, boolean playing)
	{
		Intent intent = new Intent(ACTION);
		intent.putExtra("playing", playing);
		intent.putExtra("artist", svc.artist);
		intent.putExtra("album", svc.album);
		intent.putExtra("track", svc.getStatusText());
		intent.putExtra("secs", (int) (svc.duration / 1000));
		svc.sendBroadcast(intent);
	}
}
