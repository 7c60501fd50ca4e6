package unnamed;

/**
 * A command entry of a Menu. The id is the command number, which is also the index of its label
 * and of its help text.
 */
public final class SoftKey implements MenuItem
{
	/** Command number = label index. */
	public int id;

	/** Icon or badge index drawn at the right of the entry; negative for none. */
	public int icon = -1;

	/** Written by the service templates; no reader. */
	public int span;

	/**
	 * icon stays -1 (no badge) unless set after construction.
	 */
	public SoftKey(int id)
	{
		this.id = id;
	}
}
