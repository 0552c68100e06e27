/*
 * Home-screen widget provider for loop and shuffle controls. Enabling or disabling the widget
 * tells the running service about widget slot 2, or starts the service if none is running.
 * onUpdate builds one RemoteViews with mode bits 0xf and pushes it to every id. Building fails
 * soft: errors are logged and null is returned, so no update is sent.
 */
package com.ralbenex.mp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import unnamed.ViewIds;
import unnamed.LayoutIds;

public class NeutronMPWidgetMiniCtrl extends AppWidgetProvider
{
	@Override
	public void onEnabled( Context context )
	{
		super.onEnabled( context );
		final NeutronMPService service = NeutronMP.getService();
		if( service != null )
			service.setWidgetEnabled( 2, true );
		else
			NeutronMPService.startFromReceiver( context, false );
	}
	
	@Override
	public void onDisabled( Context context )
	{
		final NeutronMPService service = NeutronMP.getService();
		if( service != null )
			service.setWidgetEnabled( 2, false );
		
		super.onDisabled( context );
	}
	
	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds )
	{
		try
		{
			// Update  app widgets
			final RemoteViews views = createViews( context, 0xf, false );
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
	
	/**
	 * Returns null after logging any error so widget callbacks never throw.
	 */
	public static RemoteViews createViews( Context context, int modes, boolean load_library )
	{
		try
		{
			return buildViews( context, modes, load_library );
		}
		catch( Throwable t )
		{
			t.printStackTrace();
		}
		
		return null;
	}
	
	public static RemoteViews buildViews( Context context, int modes, boolean load_library )
	{
		final RemoteViews views = new RemoteViews( context.getPackageName(), LayoutIds.widget_mini_ctrl );
		
		final NeutronMPService service = NeutronMP.getService();
		applyCommonState( views, context, modes, load_library, service );
		applyColors( views, modes, service );
		
		return views;
	}
	
	public static void applyCommonState( RemoteViews views, Context context, int modes, boolean load_library, NeutronMPService service )
	{
		WidgetBinder.bindControls( views, context, load_library, service, false, false, true );
		bindControlButtons( context, views, service );
	}
	
	public static void bindControlButtons( Context context, RemoteViews views, NeutronMPService service )
	{
		// Without a service both modes count as off, so a click asks to turn them on.
		final boolean loopEnabled = service != null ? service.auxMode : false;
		final boolean shuffleEnabled = service != null ? service.shuffle : false;
		
		Intent intent = new Intent( context, NeutronMPService.class );
		intent.setAction( "com.ralbenex.mp.ACTION_PLAYER_MODE.LOOP" );
		// The extra holds the target state, the inverse of the current one, so each click toggles.
		intent.putExtra( "v", !loopEnabled );
		// createServiceIntent adds FLAG_MUTABLE and this package, since the flags are not
		// immutable.
		PendingIntent pi = MediaIntents.createServiceIntent( context, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		if( pi != null )
		{
			views.setOnClickPendingIntent( ViewIds.widget__button_pbmode, pi );
			// Without a service the layout's icon (off) stays.
			if( service != null )
				views.setImageViewResource( ViewIds.widget__button_pbmode, service.getLoopModeIcon() );
		}
		
		intent = new Intent( context, NeutronMPService.class );
		intent.setAction( "com.ralbenex.mp.ACTION_PLAYER_MODE.SHUFFLE" );
		intent.putExtra( "v", !shuffleEnabled );
		pi = MediaIntents.createServiceIntent( context, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		if( pi != null )
		{
			views.setOnClickPendingIntent( ViewIds.widget__button_shuffle, pi );
			if( service != null )
				views.setImageViewResource( ViewIds.widget__button_shuffle, service.getShuffleIcon() );
		}
	}
	
	public static void applyColors( RemoteViews views, int modes, NeutronMPService service )
	{
		// Colors need both a service and mode bit 8; otherwise the layout's colors stay.
		if( service == null || ( modes & 8 ) != 8 )
			return;
		
		views.setInt( ViewIds.widget__layout_top, "setBackgroundColor", service.accentColor );
		WidgetBinder.applyButtonColors( views, service, true );
	}
}
