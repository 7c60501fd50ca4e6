/*
 * Draws a single-line radio-style menu row: a square-framed dot marker, then a label that is
 * shortened with two dots when it is too wide. The vertical start depends on the screen's footer
 * offset and buffer width, both read on every draw. level is stored by one constructor but not
 * read here.
 */
package unnamed;

public final class RadioRenderer implements MenuItem
{
	private GameScreen context;
	
	public char[] text;
	public boolean crossed;
	public boolean selected;
	
	public byte level;
	private boolean framed;
	
	public RadioRenderer(char[] text, byte level, GameScreen context, boolean arg3)
	{
		this.text = text;
		this.level = level;
		this.context = context;
		this.framed = true;
	}
	
	public RadioRenderer(char[] text, GameScreen context, boolean arg2, boolean crossed)
	{
		this.text = text;
		this.context = context;
		this.framed = true;
		this.crossed = crossed;
	}
	
	public final void draw(int x, int y, int width, int height)
	{
		Graphics2 graphics = context.getRenderer();
		int contentX = context.getContentX();
		int rowHeight = context.getRowHeight();
		int lineSpacing = context.getLineSpacing();
		int footerOffset = context.getFooterOffset();
		
		int topPad;
		// With a zero footer offset and a buffer wider than 176, the top pad becomes the header
		// bottom plus one. Otherwise the pad is the footer offset itself.
		if ((topPad = context.getFooterOffset()) == 0 && context.getBufferWidth() > 176)
		{
			topPad = context.getHeaderBottom() + 1;
		}
		
		int innerX = x;
		int innerY = y + 1 + topPad;
		int innerWidth = width;
		int dotSize = lineSpacing - 4;
		int innerHeight = height - 2;
		
		if (!this.framed)
		{
			if (this.selected)
			{
				graphics.textColor = 0xFFA24A;
				graphics.fillRect(x, innerY, width, innerHeight);
				graphics.fillRect(x + 1, innerY + 1, width - 2, innerHeight - 2);
			}
			innerX += 3;
			innerY += 3;
			innerWidth -= 6;
		}
		
		// The footer offset is added again here. With an offset of 4, the row therefore starts
		// 1+4+4 pixels below y.
		int rowY = innerY + footerOffset;
		int dotOffset = (lineSpacing >> 1) - (dotSize >> 1);
		graphics.textColor = 0x666666;
		graphics.fillRect(innerX + contentX, rowY + dotOffset, dotSize, dotSize);
		graphics.textColor = 0;
		graphics.fillRect(innerX + contentX + 1, rowY + 1 + dotOffset, dotSize - 2, dotSize - 2);
		graphics.textColor = 0xFFFFFF;
		graphics.fillOval(innerX + contentX + 2, rowY + 2 + dotOffset, dotSize - 4, dotSize - 4);
		
		if (this.crossed)
		{
			graphics.textColor = 0;
			graphics.drawCircle(innerX + contentX + 2, rowY + 2 + dotOffset, dotSize - 4);
		}
		int textX = innerX + (dotSize + contentX + contentX);
		// The width limit subtracts the full line spacing instead of dotSize, so the label keeps 4
		// extra pixels clear on the right.
		int maxWidth = innerWidth - (lineSpacing + contentX + contentX);
		
		if (this.selected)
		{
			graphics.textColor = 0;
		}
		else
		{
			graphics.textColor = 0xFFFFFF;
		}
		
		if (this.text != null && this.text.length > 0)
		{
			int measured;
			if ((measured = graphics.measureText(this.text, 0, this.text.length - 1)) <= maxWidth)
			{
				// A label that fits is drawn whole, and the method returns before reaching the
				// truncation path.
				graphics.drawText(this.text, 0, this.text.length - 1, textX, rowY + rowHeight + graphics.alphaLimit);
				return;
			}
			
			// Back off one character at a time until the prefix fits. The last two kept cells
			// become dots, and Math.max stops the result from being shorter than two cells.
			int trimDone = 0;
			int trim = 1;
			while (trimDone == 0)
			{
				int measuredTrim;
				if ((measuredTrim = graphics.measureText(this.text, 0, this.text.length - 1 - trim)) > maxWidth)
				{
					trim++;
				}
				else
				{
					trimDone = 1;
				}
			}
			
			int end;
			char[] truncated = new char[(end = Math.max(1, this.text.length - 1 - trim)) + 1];
			System.arraycopy(this.text, 0, truncated, 0, end - 1);
			truncated[end] = '.';
			truncated[end - 1] = '.';
			graphics.drawText(truncated, 0, end, textX, rowY + rowHeight + graphics.alphaLimit);
		}
	}
}
