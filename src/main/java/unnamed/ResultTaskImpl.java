/*
 * Guards the outcome with one lock. The first setResult or setException sets the complete flag,
 * the result and the exception together. Listeners added before then are queued and run afterwards
 * on the completing thread; later ones run at once on the adding thread.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A task completed once, by setResult or setException; later completions are ignored.
 */
public class ResultTaskImpl extends ResultTask
{
    private final Object lock = new Object();
    private boolean complete;
    private Object result;
    private Exception exception;
    private final ArrayList<ResultCallback> callbacks = new ArrayList<ResultCallback>();
    private final ArrayList<FailureCallback> failureCallbacks = new ArrayList<FailureCallback>();

    @Override
    public boolean isComplete()
    {
        synchronized ( lock )
        {
            return complete;
        }
    }

    @Override
    public Object getResult()
    {
        synchronized ( lock )
        {
            return result;
        }
    }

    @Override
    public Exception getException()
    {
        synchronized ( lock )
        {
            return exception;
        }
    }

    public void setResult( final Object value )
    {
        complete( value, null );
    }

    public void setException( final Exception value )
    {
        complete( null, value );
    }

    private void complete( final Object value, final Exception error )
    {
        synchronized ( lock )
        {
            // A second completion returns here, so the queued callbacks run only once.
            if ( complete )
            {
                return;
            }
            complete = true;
            result = value;
            exception = error;
            lock.notifyAll();
        }
        // These run outside the lock. No listener can join these lists any more, because the
        // adders check complete under the same lock.
        for ( ResultCallback callback : callbacks )
        {
            callback.onResult( this );
        }
        // setException(null) takes this path as a success: failure listeners run only for a
        // non-null exception.
        if ( error != null )
        {
            for ( FailureCallback callback : failureCallbacks )
            {
                callback.onFailure( error );
            }
        }
    }

    @Override
    public ResultTask addOnCompleteListener( final ResultCallback callback )
    {
        synchronized ( lock )
        {
            if ( !complete )
            {
                callbacks.add( callback );
                return this;
            }
        }
        callback.onResult( this );
        return this;
    }

    @Override
    public ResultTask addOnFailureListener( final FailureCallback callback )
    {
        synchronized ( lock )
        {
            if ( !complete )
            {
                failureCallbacks.add( callback );
                return this;
            }
        }
        // This read is outside the lock, but once complete is set the exception never changes.
        if ( exception != null )
        {
            callback.onFailure( exception );
        }
        return this;
    }
}
