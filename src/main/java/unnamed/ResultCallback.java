/*
 * Single-method callback that is passed a ResultTask.
 */
package unnamed;

public interface ResultCallback
{
    void onResult( ResultTask task );
}
