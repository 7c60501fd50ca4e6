package unnamed;

/**
 * The plain area of a form screen around its buttons, in the closing colour of the text panel
 * gradient (0x777777 to 0x666666) so the two join.
 */
public final class Panel2 extends Widget
{
	public Panel2(GameScreen c)
	{
		super(c);
	}

	public final void paint()
	{
		Graphics2 g = this.context.getRenderer();
		// fillRect paints in textColor, so this sets the fill colour.
		g.textColor = 0x666666;
		g.fillRect(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	}
}
