/*
 * Timer task that calls host.onTimer with the id given at construction each time it fires, on the
 * timer's thread.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask
{
	private int targetId;

	private final MainController host;

	public RefreshTask(MainController host, MainController host2, int targetId)
	{
		this.host = host;
		this.targetId = targetId;
	}

	public final void run()
	{
		host.onTimer(targetId);
	}
}
