/*
 * Declares four callbacks: one taking an int and three taking nothing.
 */
package unnamed;

public interface SelectionListener
{
	void onSelectIndex(int command);

	void onSelect();

	void onCancel();

	void onClose();
}
