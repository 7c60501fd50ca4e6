/*
 * Turns the markup into a list of positioned pieces, then draws them. layoutAt walks the
 * characters once, keeping a running line position, indent and style, and records each word, word
 * part or bullet in the parallel frag arrays. paint reads those arrays, draws only the pieces
 * inside the panel, and subtracts scrollOffset from each y. setBounds and setHtml both rerun the
 * layout. Key and pointer scrolling changes only scrollOffset and then repaints, so the layout is
 * not redone while scrolling.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A scrolling text panel for dialogs, help, terms and details. The text uses a small markup:
 * <p>..</p> paragraph, <br> line break, <s2> <s4> vertical gap, <ul>..</ul> block (a label
 * followed by its values or list items), <li>..</li> bulleted item, <ji>..</ji> indented value,
 * <b>..</b> bold. Words are wrapped to the panel width; the panel scrolls by keys and by
 * dragging, with a scroll bar when the text is taller than the panel.
 */
public final class AreaPanel extends Widget
{
	/**
	 * Bit tested in the style. BULLET is compared as a whole value and lacks this bit, so bullets
	 * are never drawn bold.
	 */
	private static final int BOLD = 1;
	private static final int BULLET = 2;
	/**
	 * Width of the scroll bar in pixels. The text is laid out BAR + 1 narrower when the bar is
	 * shown.
	 */
	private static final int BAR = 9;

	private MainController host;
	private char[] markup;
	private int colorTop = 0x777777;
	private int colorBottom = 0x666666;

	// laid-out pieces: text markup[start..end] (or a bullet) at (x, y), y = line top in content
	private int[] fragStart = new int[64];
	private int[] fragEnd = new int[64];
	private int[] fragX = new int[64];
	private int[] fragY = new int[64];
	private int[] fragStyle = new int[64];
	/**
	 * Number of valid entries. The arrays can be longer after grow.
	 */
	private int fragCount;

	private int contentHeight;
	private boolean scrollable;
	/**
	 * Pixels of content above the panel's top edge. clampScroll keeps it between 0 and
	 * contentHeight - height.
	 */
	private int scrollOffset;
	private int pointerY;
	private boolean dragging;

	// layout state
	private int lineX;
	private int lineY;
	private boolean lineEmpty;
	private int indent;
	/**
	 * Saves the indent at each opening li or ji tag, so the closing tag can restore it.
	 */
	private int[] indentStack = new int[8];
	private int depth;

	public AreaPanel(MainController host, GameScreen c)
	{
		super(c);
		this.host = host;
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		layout();
	}

	public final void setHtml(char[] markup)
	{
		this.markup = markup;
		this.scrollOffset = 0;
		layout();
	}

	/** Background gradient from the top colour to the bottom colour. */
	public final void setColors(int top, int bottom)
	{
		this.colorTop = top;
		this.colorBottom = bottom;
	}

	/** Height of the laid-out text. */
	public final int getContentHeight()
	{
		return this.contentHeight;
	}

	public final int getScrollOffset()
	{
		return this.scrollOffset;
	}

	public final void setScrollOffset(int offset)
	{
		this.scrollOffset = offset;
		clampScroll();
	}

	public final void keyPressed(int keyCode)
	{
		this.host.setKeyRepeat(150, 300, 3000);
		int action = this.context.getGameAction(keyCode);
		if (action == Canvas.UP) {
			scrollBy(-lineStep());
		} else if (action == Canvas.DOWN) {
			scrollBy(lineStep());
		}
	}

	/** Held keys, as a key-state mask: UP and DOWN keep scrolling. */
	public final void keyReleased(int keyStates)
	{
		if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
			scrollBy(-lineStep());
		}
		if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
			scrollBy(lineStep());
		}
	}

	public final void pointerPressed(int px, int py)
	{
		// A drag scrolls only when the press lands inside the panel.
		this.dragging = px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
		this.pointerY = py;
	}

	public final void pointerDragged(int px, int py)
	{
		if (this.dragging) {
			int dy = py - this.pointerY;
			this.pointerY = py;
			// Content follows the finger. Moving down by 10 px lowers scrollOffset by 10.
			scrollBy(-dy);
		}
	}

	public final void pointerReleased()
	{
		this.dragging = false;
	}

	private int lineStep()
	{
		// Height of one text line. For example, spacing 20 and row height 6 give 16.
		return this.context.getLineSpacing() - this.context.getRowHeight() + 2;
	}

	private void clampScroll()
	{
		// The upper bound is applied first. For content of 100 in a panel 150 tall, max is -50,
		// and the second test then sets the offset to 0.
		int max = this.contentHeight - this.height;
		if (this.scrollOffset > max) {
			this.scrollOffset = max;
		}
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}

	private void scrollBy(int dy)
	{
		int old = this.scrollOffset;
		this.scrollOffset += dy;
		clampScroll();
		// Scrolling past either end changes nothing, so nothing is repainted.
		if (this.scrollOffset != old) {
			paint();
			this.context.drawBuffer(this.x, this.y, this.width, this.height);
			this.context.flushRegion(1);
		}
	}

	/** Lays the text out at the panel width, and again narrower if a scroll bar is needed. */
	private void layout()
	{
		if (this.markup == null || this.width <= 0) {
			return;
		}
		this.scrollable = false;
		layoutAt(this.width);
		if (this.contentHeight > this.height) {
			this.scrollable = true;
			// A second pass makes room for the bar. The contentHeight from this narrower pass is
			// the one kept.
			layoutAt(this.width - BAR - 1);
		}
		clampScroll();
	}

	private void layoutAt(int panelWidth)
	{
		Graphics2 g = this.context.getRenderer();
		int pad = this.context.getContentX();
		int right = panelWidth - pad;
		int step = lineStep();
		// measureText takes an inclusive end index, so (0, 0) measures the single space.
		int space = g.measureText(new char[] {' '}, 0, 0);
		int indentStep = pad << 1;
		char[] m = this.markup;
		int n = m.length;
		this.fragCount = 0;
		this.lineX = pad;
		this.lineY = 0;
		this.lineEmpty = true;
		this.indent = pad;
		this.depth = 0;
		int style = 0;
		boolean gap = false;
		int i = 0;
		while (i < n) {
			char c = m[i];
			if (c == '<') {
				int close = i + 1;
				while (close < n && m[close] != '>') {
					close++;
				}
				// With no closing '>', the '<' is not a tag and is read as the first letter of a
				// word.
				if (close < n) {
					boolean end = m[i + 1] == '/';
					int nameStart = end ? i + 2 : i + 1;
					String tag = new String(m, nameStart, close - nameStart);
					i = close + 1;
					// Tag names are matched exactly. Any other tag is consumed and ignored.
					if (tag.equals("b")) {
						style = end ? 0 : BOLD;
					} else if (tag.equals("br")) {
						newLine(step);
					} else if (tag.equals("p") || tag.equals("ul")) {
						// newLine advances only past a line that has text, so several tags in a
						// row add no blank lines.
						newLine(step);
						if (end && tag.equals("p")) {
							// A closing </p> adds one extra row height below the paragraph.
							this.lineY += this.context.getRowHeight();
						}
					} else if (tag.equals("li") || tag.equals("ji")) {
						newLine(step);
						if (!end) {
							if (this.depth < this.indentStack.length) {
								this.indentStack[this.depth++] = this.indent;
							}
							if (tag.equals("li")) {
								// Square bullet centred in the letter height. With alphaLimit 10,
								// size is 6 and it sits 2 px down.
								int size = (g.alphaLimit >> 1) + 1;
								addFragment(-1, -1, this.indent, this.lineY + (g.alphaLimit - size >> 1), BULLET);
								// Marks the line as used, so the next newLine moves below the
								// bullet.
								this.lineEmpty = false;
							}
							this.indent += indentStep;
							this.lineX = this.indent;
						} else if (this.depth > 0) {
							this.indent = this.indentStack[--this.depth];
							this.lineX = this.indent;
						}
					} else if (tag.length() == 2 && tag.charAt(0) == 's' && tag.charAt(1) >= '0' && tag.charAt(1) <= '9') {
						newLine(step);
						// <sN> adds N half rows. With row height 6, <s4> adds 12 px.
						this.lineY += (tag.charAt(1) - '0') * this.context.getRowHeight() >> 1;
					}
					continue;
				}
			}
			if (c == ' ' || c == '\n' || c == '\t') {
				gap = true;
				i++;
				continue;
			}
			// a word: up to the next space or tag (a '<' that opens no tag is a letter)
			int start = i++;
			while (i < n && m[i] != ' ' && m[i] != '<' && m[i] != '\n' && m[i] != '\t') {
				i++;
			}
			int end = i - 1;
			// Bold text is drawn twice, 1 px apart, so it is one pixel wider.
			int extra = (style & BOLD) != 0 ? 1 : 0;
			int x = this.lineX;
			if (gap && !this.lineEmpty) {
				x += space;
			}
			gap = false;
			int w = g.measureText(m, start, end) + extra;
			// A word wraps only when the line already holds something. A word on an empty line
			// stays there and is split below if needed.
			if (x + w > right && !this.lineEmpty) {
				newLine(step);
				x = this.lineX;
			}
			// a word wider than a whole line is split where it stops fitting
			while (x + w > right && end > start) {
				int cut = end;
				// Shrinks the piece from its end until it fits. If even one character does not
				// fit, that character is placed alone, so start always advances and the loop ends.
				while (cut > start && x + g.measureText(m, start, cut) + extra > right) {
					cut--;
				}
				addFragment(start, cut, x, this.lineY, style);
				this.lineEmpty = false;
				newLine(step);
				x = this.lineX;
				start = cut + 1;
				w = g.measureText(m, start, end) + extra;
			}
			addFragment(start, end, x, this.lineY, style);
			this.lineX = x + w;
			this.lineEmpty = false;
		}
		newLine(step);
		// The final newLine counts the last line's height, so contentHeight covers all the text.
		this.contentHeight = this.lineY;
	}

	private void newLine(int step)
	{
		if (!this.lineEmpty) {
			this.lineY += step;
		}
		this.lineX = this.indent;
		this.lineEmpty = true;
	}

	private void addFragment(int start, int end, int x, int y, int style)
	{
		if (this.fragCount == this.fragStart.length) {
			// Doubles the capacity, for example 64 to 128, and keeps the five arrays the same
			// length.
			int size = this.fragCount << 1;
			this.fragStart = grow(this.fragStart, size);
			this.fragEnd = grow(this.fragEnd, size);
			this.fragX = grow(this.fragX, size);
			this.fragY = grow(this.fragY, size);
			this.fragStyle = grow(this.fragStyle, size);
		}
		this.fragStart[this.fragCount] = start;
		this.fragEnd[this.fragCount] = end;
		this.fragX[this.fragCount] = x;
		this.fragY[this.fragCount] = y;
		this.fragStyle[this.fragCount] = style;
		this.fragCount++;
	}

	private static int[] grow(int[] a, int size)
	{
		int[] b = new int[size];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	public final void paint()
	{
		Graphics2 g = this.context.getRenderer();
		int left = this.x + this.offsetX;
		int top = this.y + this.offsetY;
		int bottom = top + this.height - 1;
		g.setBounds(left, top, left + this.width - 1, bottom);
		g.fillGradientV(this.colorTop, this.colorBottom, left, top, this.width, this.height);
		int cap = g.alphaLimit;
		g.textColor = 0xFFFFFF;
		for (int i = 0; i < this.fragCount; i++) {
			int lineTop = top + this.fragY[i] - this.scrollOffset;
			// Treats a piece as up to two letter heights tall, so pieces partly visible at the
			// edges are still drawn.
			if (lineTop > bottom || lineTop + (cap << 1) < top) {
				continue;
			}
			int fx = left + this.fragX[i];
			if (this.fragStyle[i] == BULLET) {
				int size = (cap >> 1) + 1;
				g.fillRect(fx, lineTop, size, size);
				continue;
			}
			// Text is drawn on its baseline, one letter height below the line top.
			g.drawText(this.markup, this.fragStart[i], this.fragEnd[i], fx, lineTop + cap);
			if ((this.fragStyle[i] & BOLD) != 0) {
				g.drawText(this.markup, this.fragStart[i], this.fragEnd[i], fx + 1, lineTop + cap);
			}
		}
		if (this.scrollable) {
			// bar and thumb as in ScrollBox
			int barX = left + this.width - BAR - 1;
			// The thumb is sized and placed in proportion to the content. With height 100 and
			// content 400, the thumb is 25 px, and offset 150 puts its top at 37. The long
			// arithmetic keeps the products from overflowing.
			int thumbHeight = (int) (((long) this.height * this.height) / this.contentHeight);
			int thumbTop = (int) (((long) this.scrollOffset * this.height) / this.contentHeight);
			g.textColor = 0x333333;
			g.fillRect(barX, top, BAR + 1, this.height);
			g.fillColor = 0xCCCCCC;
			// Two adjacent one-pixel lines form the track in the middle of the bar.
			g.drawVLineClipped(barX + 4, top, bottom);
			g.drawVLineClipped(barX + 5, top, bottom);
			g.fillGradientH(0xCCCCCC, 0x888888, barX + 1, top + thumbTop, BAR - 1, thumbHeight);
		}
		g.setBounds(0, 0, this.context.getViewWidth() - 1, this.context.getViewHeight() - 1);
	}
}
