package unnamed;

/**
 * Owns one task and completes it through setResult or setException.
 */
public class TaskHolder
{
    /**
     * getTask hands out this same instance, so callers see its completion.
     */
    public final ResultTaskImpl taskSource = new ResultTaskImpl();

    public ResultTask getTask()
    {
        return taskSource;
    }

    public void setException( final Exception exception )
    {
        taskSource.setException( exception );
    }

    public void setResult( final Object result )
    {
        taskSource.setResult( result );
    }
}
