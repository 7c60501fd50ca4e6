package unnamed;

/**
 * Told by a ScrollBox when the focus moves to another item and when an item is tapped
 * (action 1: the tap changed the selection, 2: tap on the already selected item).
 */
public interface ActionListener
{
	void onItemSelected(int index);

	/**
	 * index is the tapped item; action is 1 or 2 as described above.
	 */
	void onItemAction(int index, int x, int y, int action);
}
