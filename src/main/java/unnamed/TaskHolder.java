/*
 * Owns one ResultTaskImpl created with the holder, hands it out typed as ResultTask, and forwards
 * setResult and setException to it.
 */
package unnamed;

public class TaskHolder
{
    public final ResultTaskImpl task = new ResultTaskImpl();

    public ResultTask getTask()
    {
        return task;
    }

    public void setException( final Exception exception )
    {
        task.setException( exception );
    }

    public void setResult( final Object result )
    {
        task.setResult( result );
    }
}
