package unnamed;

/**
 * A paragraph of text wrapped to the item width, shown inside a ScrollBox. It cannot be
 * selected.
 */
public final class TextItem extends Widget
{
	private char[] text;

	public TextItem(GameScreen c)
	{
		super(c);
		this.disabled = true;
	}

	public final void setText(char[] t)
	{
		this.text = t;
	}

	/** Height of the text wrapped at the given item width. */
	public final int measureHeight(int width)
	{
		Graphics2 g = this.context.getRenderer();
		int pad = this.context.getContentX();
		int rowHeight = this.context.getRowHeight();
		// At most 20 lines are wrapped, the same as paint, so the measured height matches what is
		// drawn.
		g.wrapText(this.text, width - pad - pad, 20);
		// Lines times the paint step plus one rowHeight: 3 lines, spacing 20, rowHeight 12 give 3
		// × 10 + 12 = 42.
		return g.lineCount * (this.context.getLineSpacing() - rowHeight + 2) + rowHeight;
	}

	public final void paint()
	{
		if (this.text == null || this.text.length == 0) {
			return;
		}
		Graphics2 g = this.context.getRenderer();
		int pad = this.context.getContentX();
		int rowHeight = this.context.getRowHeight();
		int step = this.context.getLineSpacing() - rowHeight + 2;
		int left = this.x + this.offsetX + pad;
		int baseline = this.y + this.offsetY + rowHeight + g.alphaLimit;
		// Clipped to the visible box of the form it scrolls in (the widget painted before may have left its own clip).
		g.setBounds(this.gap, this.spacing, this.borderWidth, this.padding);
		g.wrapText(this.text, this.width - pad - pad, 20);
		g.textColor = 0xFFFFFF;
		for (int i = 0; i < g.lineCount; i++) {
			g.drawText(this.text, g.wordBuffer[i], g.yBuffer[i], left, baseline);
			baseline += step;
		}
	}
}
