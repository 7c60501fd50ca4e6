package unnamed;

/**
 * The backdrop above a dialog: it darkens whatever is already in the buffer inside its bounds.
 * Painting it twice darkens twice, so screens repaint from the widget after it.
 */
public final class BackgroundWidget extends Widget
{
	public BackgroundWidget(GameScreen c)
	{
		super(c);
	}

	public final void paint()
	{
		// An empty or negative size dims nothing; dimRegion takes inclusive corners, hence the
		// minus one.
		if (this.width > 0 && this.height > 0) {
			int left = this.x + this.offsetX;
			int top = this.y + this.offsetY;
			this.context.getRenderer().dimRegion(left, top, left + this.width - 1, top + this.height - 1);
		}
	}
}
