package unnamed;

import com.ralbenex.mp.NeutronMPService;

/**
 * Work running on its own thread for the service; it can only be destroyed once it has stopped.
 */
public class PendingTask
{
	public final Thread thread;

	public PendingTask(Runnable work)
	{
		// Started in the constructor, so creating a task also runs it.
		thread = new Thread(work, "NeutronPendingTask");
		thread.start();
	}

	public boolean isRunning()
	{
		return thread.isAlive();
	}

	public void destroy()
	{
		// Interrupting only asks the work to stop; isRunning shows when it has stopped.
		thread.interrupt();
	}

	public void release(NeutronMPService svc)
	{
		svc.releasePendingTask();
	}
}
