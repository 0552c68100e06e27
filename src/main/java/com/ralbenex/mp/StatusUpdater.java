package com.ralbenex.mp;

/**
 * Refreshed with the service whenever its status changes while it runs.
 */
public interface StatusUpdater
{
	/**
	 * Gets the whole service, so the updater reads its current state itself.
	 */
	void update(NeutronMPService svc);
}
