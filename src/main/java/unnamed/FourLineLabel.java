package unnamed;

/**
 * Four stacked single-line texts (ListWidget gives the row four line heights). Nothing builds one
 * yet; ListWidget already measures and draws it.
 */
public final class FourLineLabel implements MenuItem
{
	public char[][] lines = new char[4][];

	public final void drawLines(int x, int y, int width, boolean selected, GameScreen context)
	{
		Graphics2 g = context.getRenderer();
		int rowHeight = context.getRowHeight();
		// line tops as in ThreeLineLabel: one line spacing less a row height plus 2 apart
		int baseline = y + 1 + rowHeight + g.alphaLimit;
		for (int i = 0; i < 4; i++) {
			if (this.lines[i] != null && this.lines[i].length > 0) {
				g.textColor = selected ? (i == 0 ? 0 : 0x222222) : (i == 0 ? 0xFFFFFF : 0xDDDDDD);
				// drawText takes an inclusive end, hence length - 1; empty lines still take their
				// space.
				g.drawText(this.lines[i], 0, this.lines[i].length - 1, x + context.getContentX(), baseline);
			}
			baseline += context.getLineSpacing() - rowHeight + 2;
		}
	}
}
