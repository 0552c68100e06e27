package unnamed;

/**
 * Marker type of the task callbacks; AbstractCallbackBase implements it.
 */
public interface Callback
{
}
