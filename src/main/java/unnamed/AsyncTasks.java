/*
 * Runs a Callable asynchronously by passing it, with the shared pool executor, to a static
 * TaskLauncher that any code may replace.
 */
package unnamed;

import java.util.concurrent.Callable;

public abstract class AsyncTasks
{
    public static TaskLauncher launcher = new TaskLauncher();

    public static ResultTask submit( final Callable callable )
    {
        return launcher.launch( ExecutorHolder.getPoolExecutor(), callable );
    }
}
