/*
 * Keeps the source URI in a static between the two calls. exportFile stores it and launches
 * ACTION_CREATE_DOCUMENT; dispatch takes and clears it, then copies through the content resolver.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.ralbenex.mp.NeutronMPCore;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exports a file through the system's document picker: exportFile asks for a target document
 * (request code 8) and dispatch copies the remembered source into the one chosen.
 */
public abstract class ActivityResultDispatcher
{
	public static final int REQUEST_EXPORT = 8;

	public static Uri pendingSource;

	public static void exportFile( NeutronMPCore core, Uri source, String suggestedName, String mimeType )
	{
		Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT );
		intent.addCategory( Intent.CATEGORY_OPENABLE );
		intent.setType( mimeType );
		intent.putExtra( Intent.EXTRA_TITLE, suggestedName );
		pendingSource = source;
		core.startActivityForResult( intent, REQUEST_EXPORT );
	}

	public static void dispatch( NeutronMPCore core, int requestCode, int resultCode, Intent data )
	{
		// The source is taken and cleared on every call, whatever the result, so it is copied at
		// most once.
		Uri source = pendingSource;
		pendingSource = null;
		if ( requestCode != REQUEST_EXPORT || resultCode != Activity.RESULT_OK || source == null || data == null
			|| data.getData() == null )
		{
			return;
		}
		ContentResolver resolver = core.getContentResolver();
		try ( InputStream in = resolver.openInputStream( source );
			OutputStream out = resolver.openOutputStream( data.getData() ) )
		{
			byte[] buffer = new byte[ 65536 ];
			int n;
			// read returns -1 at the end of the stream, so the loop copies up to 64 KiB at a time
			// until then.
			while ( ( n = in.read( buffer ) ) > 0 )
			{
				out.write( buffer, 0, n );
			}
		}
		catch ( Exception e )
		{
			// Any failure ends the copy where it stands. Both streams are still closed by the try.
			e.printStackTrace();
		}
	}
}
