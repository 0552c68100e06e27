package unnamed;

/**
 * Something the service started and stops when it releases the engine.
 */
public interface ServiceListener
{
	void stop();
}
