package unnamed;

/**
 * Empty space between the items of a ScrollBox; it draws nothing and cannot be selected.
 */
public final class Spacer extends Widget
{
	public Spacer(GameScreen c)
	{
		super(c);
		// Disabled so moving the selection passes over it.
		this.disabled = true;
	}
}
