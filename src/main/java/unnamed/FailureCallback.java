/*
 * Single-method callback that is handed an Exception when something fails.
 */
package unnamed;

public interface FailureCallback
{
    void onFailure( final Exception exception );
}
