package unnamed;

/**
 * A plain opaque rectangle in one colour, such as the status strip at the top of a screen.
 */
public final class Background extends Widget
{
	public int color;

	public Background(GameScreen c)
	{
		super(c);
	}

	public final void paint()
	{
		Graphics2 g = this.context.getRenderer();
		// fillRect takes its colour from textColor, as in the other widgets.
		g.textColor = this.color;
		g.fillRect(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	}
}
