package com.ralbenex.mp;

/**
 * A client that follows the service's state and hears its events.
 */
public interface ClientLink
{
	void update(NeutronMPService svc);

	void onEvent(int event);

	/**
	 * Calls onEvent directly, on the caller's thread; a null link throws.
	 */
	static void sendEvent(ClientLink link, int event)
	{
		link.onEvent(event);
	}
}
