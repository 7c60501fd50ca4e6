/*
 * Declares two refresh callbacks, one without arguments and one taking an int index.
 */
package unnamed;

public interface TickListener
{
	void onRefresh();

	void onRefreshAt(int index);
}
