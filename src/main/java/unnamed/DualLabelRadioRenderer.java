/*
 * Draws a radio-style menu row: a square-framed dot marker followed by up to two stacked labels.
 * Each label is shortened with two dots when it is wider than the space beside the marker. Sizes
 * come from the GameScreen on every draw, and selected switches the label colour from white to
 * black. Both constructors set framed, and the boolean passed as the fourth argument is not
 * stored.
 */
package unnamed;

public final class DualLabelRadioRenderer implements MenuItem
{
	private GameScreen context;
	public char[] text;
	public char[] secondText;
	
	public boolean crossed;
	public boolean selected;
	
	private boolean framed;
	
	public DualLabelRadioRenderer(char[] text, char[] secondText, GameScreen context, boolean arg3)
	{
		this.context = context;
		this.text = text;
		this.secondText = secondText;
		this.framed = true;
	}
	
	public DualLabelRadioRenderer(char[] text, char[] secondText, GameScreen context, boolean arg3, boolean crossed)
	{
		this.context = context;
		this.text = text;
		this.secondText = secondText;
		this.framed = true;
		this.crossed = crossed;
	}
	
	public final void draw(int x, int y, int width, int height)
	{
		Graphics2 graphics = context.getRenderer();
		int contentX = context.getContentX();
		int rowHeight = context.getRowHeight();
		int lineSpacing;
		// The marker is a grey square, a black square one pixel inside it, and a white oval two
		// pixels inside. With a line spacing of 20, dotSize is 16 and dotOffset is 10-8=2, which
		// centres the marker vertically in the row.
		int dotSize = (lineSpacing = context.getLineSpacing()) - 4;
		int innerX = x;
		int innerY = y + 1;
		int innerWidth = width;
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
		
		int dotOffset = (lineSpacing >> 1) - (dotSize >> 1);
		graphics.textColor = 0x666666;
		graphics.fillRect(innerX + contentX, innerY + dotOffset, dotSize, dotSize);
		graphics.textColor = 0;
		graphics.fillRect(innerX + contentX + 1, innerY + 1 + dotOffset, dotSize - 2, dotSize - 2);
		graphics.textColor = 0xFFFFFF;
		graphics.fillOval(innerX + contentX + 2, innerY + 2 + dotOffset, dotSize - 4, dotSize - 4);
		
		// For a crossed row, a black circle is drawn over the white oval at the same origin and
		// size.
		if (this.crossed)
		{
			graphics.textColor = 0;
			graphics.drawCircle(innerX + contentX + 2, innerY + 2 + dotOffset, dotSize - 4);
		}
		
		// Text starts after the marker plus a content margin on each side. The width limit
		// subtracts the full line spacing instead of dotSize, which leaves 4 pixels more margin on
		// the right.
		int textX = innerX + (dotSize + contentX + contentX);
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
				graphics.drawText(this.text, 0, this.text.length - 1, textX, innerY + rowHeight + graphics.alphaLimit);
			}
			else
			{
				// The same shortening rule is used for both labels: step back one character at a
				// time until the prefix fits, then replace its last two cells with dots.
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
				graphics.drawText(truncated, 0, end, textX, innerY + rowHeight + graphics.alphaLimit);
			}
			
			// The second label moves down one line step only when a first label was drawn. Without
			// a first label, the second one takes the top line.
			innerY += lineSpacing - rowHeight;
		}
		
		if (this.secondText != null && this.secondText.length > 0)
		{
			int measured;
			if ((measured = graphics.measureText(this.secondText, 0, this.secondText.length - 1)) <= maxWidth)
			{
				graphics.drawText(this.secondText, 0, this.secondText.length - 1, textX, innerY + rowHeight + graphics.alphaLimit);
				// The return only skips the truncation path that follows; nothing else is drawn
				// after the second label.
				return;
			}
			
			int trimDone = 0;
			int trim = 1;
			while (trimDone == 0)
			{
				int measuredTrim;
				if ((measuredTrim = graphics.measureText(this.secondText, 0, this.secondText.length - 1 - trim)) > maxWidth)
				{
					trim++;
				}
				else
				{
					trimDone = 1;
				}
			}
			
			int end;
			char[] truncated = new char[(end = Math.max(1, this.secondText.length - 1 - trim)) + 1];
			System.arraycopy(this.secondText, 0, truncated, 0, end - 1);
			truncated[end] = '.';
			truncated[end - 1] = '.';
			graphics.drawText(truncated, 0, end, textX, innerY + rowHeight + graphics.alphaLimit);
		}
	}
}
