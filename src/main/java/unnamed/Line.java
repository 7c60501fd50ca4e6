package unnamed;

/**
 * A one-pixel horizontal line, used for the top and bottom edges of frames and as a separator.
 */
public final class Line extends Widget
{
	public int color;

	public Line(GameScreen c)
	{
		super(c);
	}

	/** The line starts at (x, y) and is length pixels long. */
	public final void setPosition(int x, int y, int length)
	{
		setBounds(x, y, length, 1);
	}

	public final void paint()
	{
		Graphics2 g = this.context.getRenderer();
		int left = this.x + this.offsetX;
		g.fillColor = this.color;
		// Inclusive ends, so exactly width pixels; lines take fillColor, not textColor.
		g.drawHLineClipped(left, left + this.width - 1, this.y + this.offsetY);
	}
}
