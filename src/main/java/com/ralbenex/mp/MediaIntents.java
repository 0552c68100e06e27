/*
 * Static helpers that choose, by platform level, the right call for media directory names, pending
 * intents, receiver registration and starting a foreground service. Services get
 * foreground-service pending intents from API 26 on, and mutable intents are pinned to this
 * package.
 */
package com.ralbenex.mp;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Environment;

public abstract class MediaIntents
{
	public enum DirectoryType
	{
		MUSIC,
		RECORDINGS;
		
		public static DirectoryType[] getAll()
		{
			return new DirectoryType[]{ MUSIC, RECORDINGS };
		}
	}

	public static String getDirectoryName( DirectoryType directorytype )
	{
		switch( directorytype )
		{
		case MUSIC:
			return Environment.DIRECTORY_MUSIC;
		case RECORDINGS:
			// Uses the platform constant from API 31; older levels use a literal folder name.
			if( Build.VERSION.SDK_INT >= 31 )
				return Environment.DIRECTORY_RECORDINGS;
			return "Recordings";
		}
		
		return null;
	}
	
	public static PendingIntent createBroadcast( Context context, Intent intent )
	{
		// A mutable broadcast with no package or component is limited to this app's package.
		if( intent.getPackage() == null && intent.getComponent() == null )
			intent.setPackage( context.getPackageName() );
		
		return PendingIntent.getBroadcast( context, 0, intent, PendingIntent.FLAG_MUTABLE );
	}
	
	public static PendingIntent createServiceIntent( Context context, Intent intent, int flags )
	{
		// FLAG_MUTABLE is added unless the caller asked for immutable.
		if( ( flags & PendingIntent.FLAG_IMMUTABLE ) == 0 )
		{
			flags |= PendingIntent.FLAG_MUTABLE;
			if( intent.getPackage() == null && intent.getPackage() == null )
				intent.setPackage( context.getPackageName() );
		}
		
		// From API 26 the pending intent starts a foreground service.
		if( NeutronMP.isSdkAtLeast26() )
			return createForegroundIntent( context, intent, flags );

		return PendingIntent.getService( context, 0, intent, flags );
	}
	
	public static PendingIntent createForegroundIntent( Context context, Intent intent, int flags )
	{
		return PendingIntent.getForegroundService( context, 0, intent, flags );
	}
	
	public static Intent registerExportedReceiver( Context context, BroadcastReceiver receiver, IntentFilter filter )
	{
		// From API 26 the receiver is registered as exported; older levels take no export flag.
		if( Build.VERSION.SDK_INT >= 26 )
			return context.registerReceiver( receiver, filter, Context.RECEIVER_EXPORTED );
		else
			return context.registerReceiver( receiver, filter );
	}
	
	public static Intent registerPrivateReceiver( Context context, BroadcastReceiver receiver, IntentFilter filter )
	{
		// Same as the exported variant, but not exported from API 26 on.
		if( Build.VERSION.SDK_INT >= 26 )
			return context.registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		else
			return context.registerReceiver( receiver, filter );
	}
	
	public static void startForegroundCompat( Service service, int id, Notification notification )
	{
		// From API 29 the media-playback foreground type is declared.
		if( Build.VERSION.SDK_INT >= 29 )
			service.startForeground( id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK );
		else
			service.startForeground( id, notification );
	}
}
