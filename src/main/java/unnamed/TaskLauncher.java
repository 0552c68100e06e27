package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Runs a callable on an executor and completes a task with its result or its exception.
 */
public class TaskLauncher
{
    public ResultTask launch( final Executor executor, final Callable callable )
    {
        final TaskHolder holder = new TaskHolder();
        executor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null from call still completes the task, with a null result.
                    holder.setResult( callable.call() );
                }
                catch ( Exception e )
                {
                    holder.setException( e );
                }
            }
        } );
        // Returned at once, maybe before the work has run; completion arrives through the task's
        // listeners.
        return holder.getTask();
    }
}
