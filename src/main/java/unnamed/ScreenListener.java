package unnamed;

/**
 * Told when a screen has finished its job.
 */
public interface ScreenListener
{
	/**
	 * Only signals completion; no result is passed with it.
	 */
	void onComplete();
}
