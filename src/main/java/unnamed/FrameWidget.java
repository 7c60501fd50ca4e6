package unnamed;

/**
 * A one-pixel vertical line, used for the left and right edges of frames.
 */
public final class FrameWidget extends Widget
{
	public int color;

	public FrameWidget(GameScreen c)
	{
		super(c);
	}

	/** The line starts at (x, y) and runs length pixels down. */
	public final void setPosition(int x, int y, int length)
	{
		setBounds(x, y, 1, length);
	}

	public final void paint()
	{
		Graphics2 g = this.context.getRenderer();
		int top = this.y + this.offsetY;
		g.fillColor = this.color;
		// Inclusive ends: the line covers height pixels, from top to top + height - 1, in
		// fillColor.
		g.drawVLineClipped(this.x + this.offsetX, top, top + this.height - 1);
	}
}
