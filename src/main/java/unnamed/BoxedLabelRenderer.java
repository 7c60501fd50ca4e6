/*
 * Draws one menu row: a round marker, a one-line label, and up to two wrapped lines of secondary
 * glyph text under the label, all through the screen's renderer. drawBoxed reads its sizes from
 * the GameScreen on every call, so the row follows layout changes. Each part sets the renderer's
 * textColor before drawing, because the marker, label and glyph lines each need a different
 * colour. A label that does not fit the width left beside the marker is shortened and ends in two
 * dots.
 */
package unnamed;

public final class BoxedLabelRenderer implements MenuItem
{
	public char[] text;
	private char[] glyphs;
	private boolean crossed;
	public BoxedLabelRenderer(char[] text, char[] glyphs, boolean crossed)
	{
		this.text = text;
		this.glyphs = glyphs;
		this.crossed = crossed;
	}
	
	public final void drawBoxed(int x, int y, int width, boolean active, GameScreen screen)
	{
		Graphics2 graphics = screen.getRenderer();
		int contentX = screen.getContentX();
		int rowHeight = screen.getRowHeight();
		int lineSpacing = screen.getLineSpacing();
		int innerY = y + 1;
		// The marker radius is half the line spacing minus one. With a spacing of 20 the radius is
		// 9, and the centre sits radius+1 pixels past the content margin. All three applyBlur
		// arguments are shifted left 16 bits.
		int radius = (lineSpacing >> 1) - 1;
		int inset = contentX + lineSpacing + contentX;
		
		graphics.textColor = 0;
		graphics.applyBlur(x + contentX + radius + 1 << 16, innerY + radius + 1 << 16, radius << 16);
		graphics.textColor = 0xFFFFFF;
		graphics.applyBlur(x + contentX + radius + 1 << 16, innerY + radius + 1 << 16, radius - 1 << 16);
		
		// A crossed row adds a third black call at radius-3, inside the white one drawn at
		// radius-1.
		if (this.crossed)
		{
			graphics.textColor = 0;
			graphics.applyBlur(x + contentX + radius + 1 << 16, innerY + radius + 1 << 16, radius - 3 << 16);
		}
		
		int textX = x + inset;
		int textWidth = width - (inset);
		int textY = innerY + rowHeight + graphics.alphaLimit;
		if (this.text != null && this.text.length > 0)
		{
			if (active)
			{
				graphics.textColor = 0;
			}
			else
			{
				graphics.textColor = 0xFFFFFF;
			}
			final char[] label = this.text;
			final char[] chars = label;
			int maxWidth = textWidth;
			int drawY = textY;
			int drawX = textX;
			int measured;
			if ((measured = graphics.measureText(chars, 0, label.length - 1)) <= maxWidth)
			{
				graphics.drawText(chars, 0, chars.length - 1, drawX, drawY);
			}
			else
			{
				// Trim grows by one until the prefix ending at index length-1-trim fits. The copy
				// then keeps end-1 characters and puts dots at end-1 and end. For example, with
				// length 10 and trim 3 fitting: end=6, five characters are kept and two dots are
				// added, so seven cells are drawn, as wide as the prefix that fit. Math.max keeps
				// end at least 1, so the dot slots stay in range.
				int trimDone = 0;
				int trim = 1;
				while (trimDone == 0)
				{
					int measuredTrim;
					if ((measuredTrim = graphics.measureText(chars, 0, chars.length - 1 - trim)) > maxWidth)
					{
						trim++;
					}
					else
					{
						trimDone = 1;
					}
				}
				int end;
				char[] truncated = new char[(end = Math.max(1, chars.length - 1 - trim)) + 1];
				System.arraycopy(chars, 0, truncated, 0, end - 1);
				truncated[end] = '.';
				truncated[end - 1] = '.';
				graphics.drawText(truncated, 0, end, drawX, drawY);
			}
		}
		final int glyphY = textY + (lineSpacing - rowHeight);
		if (this.glyphs != null && this.glyphs.length > 0)
		{
			if (active)
			{
				graphics.textColor = 0x222222;
			}
			else
			{
				graphics.textColor = 0xDDDDDD;
			}
			// Only the first two line spans that wrapping reports are drawn. The second line is
			// placed one further line step down.
			graphics.wrapTextWithBreak(this.glyphs, textWidth, 2, 0);
			if (graphics.lineCount > 0)
			{
				graphics.drawText(this.glyphs, graphics.wordBuffer[0], graphics.yBuffer[0], textX, glyphY);
			}
			if (graphics.lineCount > 1)
			{
				graphics.drawText(this.glyphs, graphics.wordBuffer[1], graphics.yBuffer[1], textX, glyphY + (lineSpacing - rowHeight));
			}
		}
	}
}
