package unnamed;

/**
 * Called once with the outcome of a request.
 */
public interface BooleanCallback
{
    /**
     * Called once for each request; false means it did not succeed.
     */
    void onResult( boolean success );
}
