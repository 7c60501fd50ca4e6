package unnamed;

/**
 * A group heading inside a list: one line of text on a dark strip. It cannot be selected
 * (ListWidget's moveUp/moveDown step over it).
 */
public final class SectionHeader implements MenuItem
{
	public char[] title;

	public SectionHeader(char[] title)
	{
		this.title = title;
	}

	/** Draws the strip and the title, cut with two dots when it is wider than the row. */
	public final void drawSection(int x, int y, int width, int height, GameScreen ctx)
	{
		Graphics2 g = ctx.getRenderer();
		g.fillGradientV(0x555555, 0x333333, x, y, width, height);
		if (this.title == null || this.title.length == 0) {
			return;
		}
		int pad = ctx.getContentX();
		int available = width - pad - pad;
		int baseline = y + 1 + g.alphaLimit + (height - 2 - g.alphaLimit >> 1);
		g.textColor = 0xCCCCCC;
		// measureText and drawText take an inclusive last index, hence length - 1.
		int end = this.title.length - 1;
		if (g.measureText(this.title, 0, end) <= available) {
			g.drawText(this.title, 0, end, x + pad, baseline);
			return;
		}
		int dots = g.measureText(new char[] {'.', '.'}, 0, 1);
		// Drop characters until text and dots fit; the first character stays, even if still too
		// wide.
		while (end > 0 && g.measureText(this.title, 0, end) + dots > available) {
			end--;
		}
		// Characters 0..end plus two dots: end 4 gives 5 + 2 = 7.
		char[] cut = new char[end + 3];
		System.arraycopy(this.title, 0, cut, 0, end + 1);
		cut[end + 1] = '.';
		cut[end + 2] = '.';
		g.drawText(cut, 0, cut.length - 1, x + pad, baseline);
	}
}
