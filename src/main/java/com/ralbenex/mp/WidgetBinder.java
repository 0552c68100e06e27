/*
 * Fills a RemoteViews widget layout from the player service. It sets placeholders for an empty
 * widget, colours taken from the service, click intents and button visibility, and partial updates
 * of text, progress and artwork chosen by a bit mask. The progress bar uses a fixed maximum of
 * 10000 in both setDefaultContent and applyChanges.
 */
package com.ralbenex.mp;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.RemoteViews;

import unnamed.DrawableIds;
import unnamed.ViewIds;
import unnamed.StringIds;

public abstract class WidgetBinder
{
	public static void setDefaultContent(RemoteViews rc, Context ctx)
	{
		String none=ctx.getString(StringIds.none);
		rc.setImageViewResource(ViewIds.widget__icon, DrawableIds.logo);
		rc.setTextViewText(ViewIds.widget__large_artist, none);
		rc.setTextViewText(ViewIds.widget__large_album, none);
		rc.setTextViewText(ViewIds.widget__large_title, none);
		rc.setTextViewText(ViewIds.widget__large_progress_time,
			ctx.getString(StringIds.time_zero_pl));
		rc.setProgressBar(ViewIds.widget__large_progress_bar,10000,0,false);
	}

	public static void applyButtonColors(RemoteViews rc, NeutronMPService svc, boolean shuffle)
	{
		rc.setInt(ViewIds.widget__button_prev, "setColorFilter", svc.defaultColor);
		rc.setInt(ViewIds.widget__button_next, "setColorFilter", svc.defaultColor);
		rc.setInt(ViewIds.widget__button_play, "setColorFilter", svc.defaultColor);
		rc.setInt(ViewIds.widget__button_stop, "setColorFilter", svc.defaultColor);
		// The playback-mode and shuffle buttons are tinted only when shuffle is set.
		if (shuffle)
		{
			rc.setInt(ViewIds.widget__button_pbmode, "setColorFilter", svc.defaultColor);
			rc.setInt(ViewIds.widget__button_shuffle, "setColorFilter", svc.defaultColor);
		}
	}

	public static void applyColors(RemoteViews rc, NeutronMPService svc)
	{
		rc.setInt(ViewIds.widget__layout_top, "setBackgroundColor",
			svc.backgroundColor);
		rc.setTextColor(ViewIds.widget__large_artist, svc.metadataColor);
		rc.setTextColor(ViewIds.widget__large_album, svc.metadataColor);
		rc.setTextColor(ViewIds.widget__large_title, svc.metadataColor);
		rc.setTextColor(ViewIds.widget__large_progress_time, svc.metadataColor);
		rc.setInt(ViewIds.widget__large_artist, "setBackgroundColor",
			svc.dimColor);
		rc.setInt(ViewIds.widget__large_album, "setBackgroundColor",
			svc.dimColor);
		rc.setInt(ViewIds.widget__large_title, "setBackgroundColor",
			svc.dimColor);
		rc.setInt(ViewIds.widget__large_progress, "setBackgroundColor",
			svc.dimColor);
	}

	/**
	 * svc may be null; playback then counts as stopped and the group buttons are hidden. With
	 * allowExit set, svc.getActionIntent is called, so svc must be non-null in that case.
	 */
	public static void bindControls(RemoteViews rc, Context ctx, boolean activityForPlay,
		NeutronMPService svc, boolean singleStop, boolean allowExit, boolean shuffle)
	{
		boolean playing=false;
		if (svc!=null)
		{
			playing=svc.isPlaying();
		}

		// Group prev/next buttons are shown and given intents only when the service's settings
		// enable group switching.
		if ((svc!=null)&&(svc.getSettings().isGroupSwitch()))
		{
			rc.setViewVisibility(ViewIds.widget__button_pprev, AdapterView.VISIBLE);
			rc.setOnClickPendingIntent(ViewIds.widget__button_pprev,
				NeutronMP.createMutableServiceIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PPREV"));
			rc.setViewVisibility(ViewIds.widget__button_pnext, AdapterView.VISIBLE);
			rc.setOnClickPendingIntent(ViewIds.widget__button_pnext,
				NeutronMP.createMutableServiceIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PNEXT"));

		}
		else
		{
			rc.setViewVisibility(ViewIds.widget__button_pprev, AdapterView.GONE);
			rc.setViewVisibility(ViewIds.widget__button_pnext, AdapterView.GONE);
		}
		rc.setOnClickPendingIntent(ViewIds.widget__button_prev,
			NeutronMP.createMutableServiceIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PREV"));
		rc.setOnClickPendingIntent(ViewIds.widget__button_next,
			NeutronMP.createMutableServiceIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_NEXT"));
		// activityForPlay makes the play button open the app through a launch intent instead of
		// sending the play action to the service.
		if (!activityForPlay)
		{
			rc.setOnClickPendingIntent(ViewIds.widget__button_play,
				NeutronMP.createMutableServiceIntent(ctx, "com.ralbenex.mp.ACTION_PLAYER_PLAY"));
		}
		else
		{
			rc.setOnClickPendingIntent(ViewIds.widget__button_play,
				NeutronMP.createLaunchPendingIntent(ctx,null,0));
		}

		// Play and stop never show together: play is visible only when not playing, stop only
		// while playing.
		if (playing)
		{
			rc.setViewVisibility(ViewIds.widget__button_play, AdapterView.GONE);
		}
		else
		{
			rc.setViewVisibility(ViewIds.widget__button_play, AdapterView.VISIBLE);
		}

		// singleStop selects the STOP_NF action instead of STOP.
		rc.setOnClickPendingIntent(ViewIds.widget__button_stop,
			NeutronMP.createMutableServiceIntent(ctx,
			singleStop ? "com.ralbenex.mp.ACTION_PLAYER_STOP_NF" : "com.ralbenex.mp.ACTION_PLAYER_STOP"));
		if (playing)
		{
			rc.setViewVisibility(ViewIds.widget__button_stop, AdapterView.VISIBLE);
		}
		else
		{
			rc.setViewVisibility(ViewIds.widget__button_stop, AdapterView.GONE);
		}

		if (allowExit)
		{
			rc.setOnClickPendingIntent(ViewIds.notification_large__button_cancel,
				svc.getActionIntent("com.ralbenex.mp.ACTION_CLOSE"));
		}
	}

	/**
	 * what is a bit mask: 1 updates title, artist and album, 4 the time text and progress bar, and
	 * 2 the artwork and its click intent. For example, what=5 refreshes text and progress and
	 * leaves the artwork. svc must be non-null whenever any of these bits is set.
	 */
	public static void applyChanges(RemoteViews rc, Context ctx, int what, NeutronMPService svc)
	{
		if ((what&1)==1)
		{
			rc.setTextViewText(ViewIds.widget__large_title,
				svc.getStatusText());
			rc.setTextViewText(ViewIds.widget__large_artist,
				svc.artist);
			rc.setTextViewText(ViewIds.widget__large_album,
				svc.album);

		}
		if ((what&4)==4)
		{
			rc.setTextViewText(ViewIds.widget__large_progress_time,
				svc.timeText);
			// getProgress is asked for a value on the same 10000 scale as the bar's maximum. The
			// bar is hidden when isProgressHidden is true.
			rc.setProgressBar(ViewIds.widget__large_progress_bar,
				10000,svc.getProgress(10000.0F),false);
			rc.setViewVisibility(ViewIds.widget__large_progress_bar,
				svc.isProgressHidden() ? AdapterView.GONE : AdapterView.VISIBLE);
		}
		if ((what&2)==2)
		{
			Bitmap sz=svc.artwork;
			// A null artwork falls back to the logo drawable.
			if (sz==null)
			{
				rc.setImageViewResource(ViewIds.widget__icon,
					DrawableIds.logo);
			}
			else
			{
				rc.setImageViewBitmap(ViewIds.widget__icon,
					sz);
			}
			rc.setOnClickPendingIntent(ViewIds.widget__icon,
				NeutronMP.createLaunchPendingIntent(ctx,null,0));
		}
	}
}
