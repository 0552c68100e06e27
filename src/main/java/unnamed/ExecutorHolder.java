/*
 * Builds one shared set of executors when the class loads: a thread pool and a main executor, both
 * obtained from AsyncExecutors, plus one that runs tasks inline. Static getters expose the pool
 * and main executors of the shared instance; the inline executor is reached only through its
 * field.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class ExecutorHolder
{
    public final static ExecutorHolder instance = new ExecutorHolder();

    public final ExecutorService poolExecutor;

    public final Executor inlineExecutor;

    public final Executor mainExecutor;

    public static ExecutorService getPoolExecutor()
    {
        return instance.poolExecutor;
    }

    public static Executor getMainExecutor()
    {
        return instance.mainExecutor;
    }

    public ExecutorHolder()
    {
        this.poolExecutor = AsyncExecutors.createThreadPool();
        this.inlineExecutor = new DirectExecutor();
        this.mainExecutor = AsyncExecutors.getMainExecutor();
    }

    // Runs each task on the calling thread.
    public static final class DirectExecutor implements Executor
    {
        @Override
        public final void execute( final Runnable runnable )
        {
            // Exceptions from the task reach the caller of execute directly.
            runnable.run();
        }
    }
}
