/*
 * Closes the given resource and lets any exception from close reach the caller.
 */
package unnamed;

public abstract class CloseHelper
{
    public static void close( final AutoCloseable closeable ) throws Exception
    {
        closeable.close();
    }
}
