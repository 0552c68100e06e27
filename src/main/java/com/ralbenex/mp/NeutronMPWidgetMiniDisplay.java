/*
 * Home-screen widget provider that shows artwork, track text and progress. Its lifecycle reports
 * widget slot 1 to the running service, or starts the service. applyContent fills parts chosen by
 * mode bits: 2 for artwork, 1 for text, 4 for progress. applyColors needs bit 8, and without a
 * service fixed placeholders are used. onUpdate sends one view set to every id and logs failures
 * instead of throwing.
 */
package com.ralbenex.mp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import unnamed.DrawableIds;
import unnamed.ViewIds;
import unnamed.LayoutIds;
import unnamed.StringIds;

public class NeutronMPWidgetMiniDisplay extends AppWidgetProvider
{
	@Override
	public void onEnabled( Context context )
	{
		super.onEnabled( context );
		final NeutronMPService service = NeutronMP.getService();
		if( service != null )
			service.setWidgetEnabled( 1, true );
		else
			NeutronMPService.startFromReceiver( context, false );
	}
	
	@Override
	public void onDisabled( Context context )
	{
		final NeutronMPService service = NeutronMP.getService();
		if( service != null )
			service.setWidgetEnabled( 1, false );
		
		super.onDisabled( context );
	}
	
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		try
		{
			// Update  app widgets
			final RemoteViews views = createViews( context, 0xf );
			if( views != null )
				appWidgetManager.updateAppWidget( appWidgetIds, views );
		}
		catch( final Throwable e )
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAppWidgetOptionsChanged( Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions )
	{
		super.onAppWidgetOptionsChanged( context, appWidgetManager, appWidgetId, newOptions );
	}
	
	@Override
	public void onDeleted( Context context, int[] appWidgetIds )
	{
		super.onDeleted( context, appWidgetIds );
	}
	
	@Override
	public void onReceive( Context context, Intent intent )
	{
		super.onReceive( context, intent );
	}
	
	/**
	 * Logs any build error and returns null, which onUpdate skips.
	 */
	public static RemoteViews createViews( Context context, int modes )
	{
		try
		{
			return buildViews( context, modes );
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		
		return null;
	}
	
	public static RemoteViews buildViews( Context context, int modes )
	{
		final RemoteViews views = new RemoteViews( context.getPackageName(), LayoutIds.widget_mini_display );
		
		final NeutronMPService service = NeutronMP.getService();
		applyContent( views, context, modes, service );
		applyColors( views, modes, service );
		
		return views;
	}
	
	public static void applyContent( RemoteViews views, Context context, int modes, NeutronMPService service )
	{
		if( service != null )
		{
			// Bit 2: artwork, or the logo when no cover is loaded; tapping it launches the app.
			if( ( modes & 2 ) == 2 )
			{
				final Bitmap cover = service.artwork;
				if( cover == null )
					views.setImageViewResource( ViewIds.widget__icon, DrawableIds.logo );
				else
					views.setImageViewBitmap( ViewIds.widget__icon, cover );
				views.setOnClickPendingIntent( ViewIds.widget__icon, NeutronMP.createLaunchPendingIntent( context, null, 0 ) );
			}
			
			// Bit 1: status text plus artist and album lines.
			if( ( modes & 1 ) == 1 )
			{
				views.setTextViewText( ViewIds.widget__text_title, service.getStatusText() );
				views.setTextViewText( ViewIds.widget__text_sub_0, service.artist );
				views.setTextViewText( ViewIds.widget__text_sub_1, service.album );
			}
			
			// Bit 4: progress is scaled to a 0..10000 bar, and the bar is hidden when the service
			// says so.
			if( ( modes & 4 ) == 4 )
			{
				views.setTextViewText( ViewIds.widget_mini_dspl__progress_time, service.timeText );
				views.setProgressBar( ViewIds.widget_mini_dspl__progress_bar, 10000, service.getProgress( 10000.0f ), false );
				views.setViewVisibility( ViewIds.widget_mini_dspl__progress_bar, service.isProgressHidden() ? View.GONE : View.VISIBLE );
			}
		}
		else
		{
			// Without a service, every field gets a placeholder whatever the mode bits; the bar's
			// visibility is left as the layout sets it.
			final String none = context.getString( StringIds.none );
			
			views.setImageViewResource( ViewIds.widget__icon, DrawableIds.logo_100x100 );
			views.setTextViewText( ViewIds.widget__text_title, none );
			views.setTextViewText( ViewIds.widget__text_sub_0, none );
			views.setTextViewText( ViewIds.widget__text_sub_1, none );
			views.setTextViewText( ViewIds.widget_mini_dspl__progress_time, context.getString( StringIds.time_zero_pl ) );
			views.setProgressBar( ViewIds.widget_mini_dspl__progress_bar, 10000, 0, false );
		}
	}
	
	public static void applyColors( RemoteViews views, int modes, NeutronMPService service )
	{
		// Colors need a service and mode bit 8. The frames behind the text get the dim color and
		// the text gets the metadata color.
		if( service == null || ( modes & 8 ) != 8 )
			return;
		
		views.setInt( ViewIds.widget__layout_top, "setBackgroundColor", service.accentColor );
		views.setTextColor( ViewIds.widget__text_title, service.metadataColor );
		views.setTextColor( ViewIds.widget__text_sub_0, service.metadataColor );
		views.setTextColor( ViewIds.widget__text_sub_1, service.metadataColor );
		views.setTextColor( ViewIds.widget_mini_dspl__progress_time, service.metadataColor );
		
		views.setInt( ViewIds.widget__text_title_frame, "setBackgroundColor", service.dimColor );
		views.setInt( ViewIds.widget__text_sub_0_frame, "setBackgroundColor", service.dimColor );
		views.setInt( ViewIds.widget__text_sub_1_frame, "setBackgroundColor", service.dimColor );
	}
}
