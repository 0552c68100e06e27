package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage locations of the device and the app.
 */
public abstract class StorageUtil
{
	public static File getExternalStorageRoot( Context context )
	{
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * May be null when no external storage is mounted.
	 */
	public static File getExternalFilesDir( Context context )
	{
		return context.getExternalFilesDir( null );
	}

	public static File getCacheDir( Context context )
	{
		return context.getCacheDir();
	}

	/**
	 * The root of each storage volume that holds an app files directory, e.g. /storage/1234-ABCD
	 * for /storage/1234-ABCD/Android/data/com.ralbenex.mp/files.
	 */
	public static List<String> getStorageDirectories( Context context )
	{
		List<String> roots = new ArrayList<String>();
		// An entry is null for a volume that is not currently available, so it is skipped.
		for ( File dir : context.getExternalFilesDirs( null ) )
		{
			if ( dir == null )
			{
				continue;
			}
			String path = dir.getAbsolutePath();
			// Cuts at the first "/Android/". A path where it is missing, or at index 0, is kept
			// whole.
			int android = path.indexOf( "/Android/" );
			if ( android > 0 )
			{
				path = path.substring( 0, android );
			}
			// Duplicates are dropped in first-seen order, so the primary volume stays first.
			if ( !roots.contains( path ) )
			{
				roots.add( path );
			}
		}
		return roots;
	}

	public static boolean isAccessible( File dir ) throws SecurityException
	{
		// Returns false for a missing path or a plain file. A security manager may throw instead.
		return dir.isDirectory() && dir.canRead();
	}

	/**
	 * The file path of a file: or path-only URI in the intent's data, else null.
	 */
	public static String getPathFromIntent( Intent intent )
	{
		Uri uri = intent.getData();
		if ( uri == null )
		{
			return null;
		}
		String scheme = uri.getScheme();
		// A URI without a scheme is taken as a plain path; content: and other schemes give null.
		if ( scheme == null || scheme.equals( "file" ) )
		{
			return uri.getPath();
		}
		return null;
	}
}
