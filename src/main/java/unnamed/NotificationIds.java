package unnamed;

/**
 * A static field, so the offset lasts as long as the process and resets when the process restarts.
 */
public abstract class NotificationIds
{
	/**
	 * Added to the notification id for each new session, so a session's notification replaces
	 * none of the previous one's.
	 */
	public static int offset = 1;
}
