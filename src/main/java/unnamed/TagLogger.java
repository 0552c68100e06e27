/*
 * Writes info and error messages to the Android log, under the caller's tag with a fixed prefix
 * added by prefixTag; debugStub accepts the same arguments and discards them.
 */
package unnamed;

import android.util.Log;

public abstract class TagLogger
{
    public static String prefixTag( final String tag ) {

        return "SecurityComp10105306: " + tag;
    }

    public static void logInfo( final String tag, final String message )
    {
        Log.i( prefixTag( tag ), message );
    }

    public static void logError( final String tag, final String message )
    {
        Log.e( prefixTag( tag ), message );
    }

    public static void debugStub( final String tag, final String message ) {}
}
