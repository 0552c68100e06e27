package unnamed;

/**
 * The outcome of asynchronous work: a result or the exception that failed it, handed to the
 * callbacks once complete.
 */
public abstract class ResultTask
{
    public abstract boolean isComplete();

    public abstract Object getResult();

    public abstract Exception getException();

    /**
     * The callback runs at once if the task is already complete, otherwise when it completes.
     */
    public abstract ResultTask addOnCompleteListener( ResultCallback callback );

    /**
     * Gets only the exception of a failed task; a task completed with a result never calls it.
     */
    public abstract ResultTask addOnFailureListener( FailureCallback callback );
}
