/*
 * Draws a drop-down style field: a caption line, and beneath it a framed box showing the label of
 * the currently chosen entry, with an arrow button at the right edge. press and release toggle the
 * pressed highlight, repaint, and push the whole view with drawBuffer. paint first clips to the
 * widget's stored clip values. It then narrows the clip to the box while drawing the entry label,
 * and restores the clip before drawing the arrow.
 */
package unnamed;

public final class ListItem extends Widget
{
	private MainController listener;
	private char[] text;
	/**
	 * Entries whose type is TruncatedText, LabelPair or PlaceItem show a label in the box. Any
	 * other type leaves the box empty.
	 */
	private MenuItem[] renderers;
	private int index;
	public ListItem(GameScreen screen, MainController listener)
	{
		super(screen);
		this.listener = listener;
	}

	public final void setText(char[] text)
	{
		this.text = text;
	}

	public final void setRenderers(MenuItem[] renderers)
	{
		this.renderers = null;
		this.renderers = renderers;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}

	public final int getIndex()
	{
		return this.index;
	}

	/**
	 * The whole view is redrawn, not just this widget's rectangle, so the highlight appears at
	 * once.
	 */
	public final void press()
	{
		this.pressed = true;
		this.paint();
		this.context.drawBuffer(0, 0, this.context.getViewWidth(), this.context.getViewHeight());
	}

	public final void release()
	{
		this.pressed = false;
		this.paint();
		this.context.drawBuffer(0, 0, this.context.getViewWidth(), this.context.getViewHeight());
	}

	public final void paint()
	{
		Graphics2 graphics = this.context.getRenderer();
		int contentX = this.context.getContentX();
		int rowHeight = this.context.getRowHeight();
		int headerBottom = this.context.getHeaderBottom();
		int lineSpacing = this.context.getLineSpacing();
		int innerX = this.x + this.offsetX;
		int innerY = this.y + this.offsetY;
		int w = this.width;
		int h = this.height;
		// Clips drawing to the visible box of the form the item scrolls in.
		graphics.setBounds(this.gap, this.spacing, this.borderWidth, this.padding);
		
		// A pressed item gets a two-pixel orange outline, and all later drawing moves 3 pixels
		// inward.
		if (this.pressed)
		{
			graphics.fillColor = 0xFFA24A;
			graphics.drawClippedRect(innerX, innerY, w, h);
			graphics.drawClippedRect(innerX + 1, innerY + 1, w - 2, h - 2);
		}
		
		innerX += 3;
		innerY += 3;
		w -= 6;
		h -= 6;
		
		int color;
		if (!this.disabled)
		{
			color = 0xFFFFFF;
			graphics.textColor = color;
		}
		else
		{
			color = 0x888888;
			graphics.textColor = color;
		}
		
		// text must be set before paint, because its length is read without a null check.
		graphics.drawText(this.text, 0, this.text.length - 1, innerX + contentX - (contentX >> 1), innerY + rowHeight + graphics.alphaLimit);
		
		innerY += lineSpacing;
		h -= lineSpacing;
		graphics.fillColor = 0x888888;
		graphics.drawClippedRect(innerX, innerY, w, h);
		++innerX;
		++innerY;
		w -= 2;
		h -= 2;
		graphics.fillColor = 0;
		graphics.drawClippedRect(innerX, innerY, w, h);
		++innerX;
		++innerY;
		w -= 2;
		h -= 2;
		// An enabled box is filled by fillClippedRegion over its inner corners, while a disabled
		// box gets a flat grey fill.
		if (!this.disabled)
		{
			graphics.fillClippedRegion(innerX, innerY, innerX + w - 1, innerY + h - 1);
		}
		else
		{
			graphics.textColor = 0x666666;
			graphics.fillRect(innerX, innerY, w, h);
		}
		// The current clip is saved so that it can be restored once the entry label is drawn
		// inside the box.
		final int left = graphics.clipLeft;
		final int top = graphics.clipTop;
		final int right = graphics.clipRight;
		final int bottom = graphics.clipBottom;
		int t;
		if (innerY < top)
		{
			t = top;
		}
		else
		{
			t = innerY;
		}
		int b;
		if (innerY + h - 1 > bottom)
		{
			b = bottom;
		}
		else
		{
			b = innerY + h - 1;
		}
		// The new clip is the box interior one pixel in on each side horizontally. Vertically it
		// is intersected with the saved clip, so a box that is scrolled partly out of view does
		// not draw outside it.
		graphics.setBounds(innerX + 1, t, innerX + w - 1 - 1, b);
		// renderers must be non-null, and index must lie in range whenever the array has entries.
		if (this.renderers.length > 0)
		{
			char[] label;
			if (this.renderers[this.index] instanceof TruncatedText && this.renderers.length > 0)
			{
				label = ((TruncatedText)this.renderers[this.index]).text;
				if (!this.disabled)
				{
					color = 0;
					graphics.textColor = color;
				}
				else
				{
					color = 0x333333;
					graphics.textColor = color;
				}
				graphics.drawText(label, 0, label.length - 1, innerX + contentX - (contentX >> 1), innerY + rowHeight + graphics.alphaLimit);
			}
			else if (this.renderers[this.index] instanceof LabelPair && this.renderers.length > 0)
			{
				label = ((LabelPair)this.renderers[this.index]).topText;
				if (!this.disabled)
				{
					color = 0;
					graphics.textColor = color;
				}
				else
				{
					color = 0x333333;
					graphics.textColor = color;
				}
				if (label != null)
				{
					graphics.drawText(label, 0, label.length - 1, innerX + contentX - (contentX >> 1), innerY + rowHeight + graphics.alphaLimit);
				}
			}
			else if (this.renderers[this.index] instanceof PlaceItem && this.renderers.length > 0)
			{
				label = ((PlaceItem)this.renderers[this.index]).title;
				if (!this.disabled)
				{
					color = 0;
					graphics.textColor = color;
				}
				else
				{
					color = 0x333333;
					graphics.textColor = color;
				}
				graphics.drawText(label, 0, label.length - 1, innerX + contentX - (contentX >> 1), innerY + rowHeight + graphics.alphaLimit);
			}
		}
		
		graphics.setBounds(left, top, right, bottom);
		// The arrow's width is the button height minus twice the header bottom value.
		int arrowSize = h - (headerBottom << 1);
		graphics.fillColor = 0;
		// The button is a square of side h at the right end of the box, with a black divider line
		// at its left.
		graphics.drawVLineClipped(innerX + w - h - 1, innerY, innerY + h);
		graphics.fillGradientDiagonal(0xCCCCCC, 0x333333, innerX + w - h, innerY, h, h);
		graphics.textColor = 0;
		// Fill a downward-pointing triangle (the drop-down arrow) pixel by pixel
		int diameter = arrowSize;
		int y = innerY + 2 + rowHeight;
		int x = innerX + w - h + (h >> 1) - (arrowSize >> 1);
		int stride = graphics.stride;
		int[] pixels = graphics.pixels;
		// Rows are drawn for half the diameter, rounded up, and each drawn row is one pixel
		// narrower on both sides. With a diameter of 7 there are 4 rows, of widths 7, 5, 3 and 1.
		// Each pixel is written straight into the pixel array only if it lies inside the clip.
		int halfRows = diameter >> 1;
		if (diameter % 2 != 0)
		{
			++halfRows;
		}
		t = x;
		b = x + diameter;
		for (int row = 0; row < halfRows; ++row)
		{
			int py;
			if ((py = y + row) >= graphics.clipTop && py <= graphics.clipBottom)
			{
				for (int px = t; px < b; ++px)
				{
					if (px >= graphics.clipLeft && px <= graphics.clipRight)
					{
						pixels[px + stride * py] = graphics.textColor;
					}
				}
				++t;
				--b;
			}
		}
	}
}
