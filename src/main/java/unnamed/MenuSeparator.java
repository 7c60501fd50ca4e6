package unnamed;

/**
 * A divider between groups of menu entries; it cannot be selected.
 */
public final class MenuSeparator implements MenuItem
{
	/**
	 * Holds no state; an instance only marks where a divider goes.
	 */
	public MenuSeparator()
	{
	}
}
