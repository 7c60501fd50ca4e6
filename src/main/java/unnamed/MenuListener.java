package unnamed;

/**
 * Told by a ListWidget when its highlighted row changes and when a row is tapped.
 */
public interface MenuListener
{
	void onSelectionChanged(int index);

	/**
	 * Called for a tap, separately from a change of highlight.
	 */
	void onItemActivated(int index);
}
