package unnamed;

/**
 * A menu page: its entries (SoftKeys, sub-menus, separators), its label index and the entry
 * selected in it. A Menu may itself be an entry of another Menu.
 */
public final class Menu implements MenuItem
{
	public MenuItem[] items;

	/** Label index of the page (63 = "Options"). */
	public int id;

	/**
	 * Index into items of the entry selected on this page.
	 */
	public int selected;

	/** The page this one was opened from. */
	public Menu parent;

	public Menu()
	{
	}
}
