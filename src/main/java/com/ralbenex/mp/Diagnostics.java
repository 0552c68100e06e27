package com.ralbenex.mp;

public abstract class Diagnostics
{
	/**
	 * A diagnostics session, closed with the service.
	 */
	public interface Session
	{
		void close(NeutronMPService svc);
	}

	/**
	 * Measures from the given start time.
	 */
	public static class Timer
	{
		public final long start;

		/**
		 * The start is fixed at construction and never changes afterwards.
		 */
		public Timer(long start)
		{
			this.start = start;
		}
	}
}
