package unnamed;

/**
 * A place row of a list: title, a second line (usually the distance), a map symbol and a marker
 * state (0 none, 1 marker, 2 bold marker). ListWidget draws it.
 */
public final class PlaceItem implements MenuItem
{
	public char[] title;

	public char[] subtitle;

	/** Map symbol index. */
	public byte icon;

	public byte state;

	public PlaceItem(char[] title, char[] subtitle, byte icon)
	{
		// Without a state argument the row shows no marker (state 0).
		this(title, subtitle, icon, (byte) 0);
	}

	public PlaceItem(char[] title, char[] subtitle, byte icon, byte state)
	{
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.state = state;
	}
}
