package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * A multi-line text field with a caption line above it. The text is shown wrapped over a fixed
 * number of rows and is edited in the phone's own TextBox, as MultitapEditor.handleKeyMode does;
 * the result comes back through notifyChanged on the controller's thread.
 */
public final class TextBox2 extends Widget implements Refreshable, CommandListener
{
	private MainController host;
	private boolean focused;
	private char[] label;
	private char[] hint;
	/**
	 * Starts empty rather than null so getText and getTextChars work before any setText.
	 */
	private char[] text = new char[0];
	private int rows = 1;
	private TextBox textBox;
	private Command okCommand;
	private Command cancelCommand;
	private Command lastCommand;
	/**
	 * Guards lastCommand and commandPending, written on the LCDUI thread and read on the
	 * controller's.
	 */
	private final Object commandLock = new Object();
	private boolean commandPending;

	public TextBox2(GameScreen c, MainController host)
	{
		super(c);
		this.host = host;
	}

	/** Number of visible text rows. */
	public final void setRows(int n)
	{
		this.rows = n;
	}

	public final void setLabel(char[] label)
	{
		this.label = label;
	}

	/** Caption shown when the field has no label. */
	public final void setHint(char[] hint)
	{
		this.hint = hint;
	}

	public final void setText(char[] t)
	{
		this.text = t;
	}

	public final String getText()
	{
		return String.valueOf(this.text);
	}

	public final char[] getTextChars()
	{
		// A copy, so callers cannot change the shown text through it.
		char[] copy = new char[this.text.length];
		System.arraycopy(this.text, 0, copy, 0, copy.length);
		return copy;
	}

	/** Opens the phone's editor with the given TextField constraints and maximum size. */
	public final void openEditor(int constraints, int maxSize)
	{
		// Clears the focus highlight before the phone's editor takes the screen.
		release();
		char[] title = this.label != null ? this.label : this.hint;
		String current = getText();
		// The LCDUI TextBox rejects initial text longer than maxSize, so it is cut first.
		if (current.length() > maxSize) {
			current = current.substring(0, maxSize);
		}
		this.textBox = new TextBox(title != null ? String.valueOf(title) : "", current, maxSize, constraints);
		// Types 4 and 3 are Command.OK and Command.CANCEL.
		this.okCommand = new Command("OK", 4, 0);
		this.cancelCommand = new Command("Cancel", 3, 0);
		this.textBox.addCommand(this.cancelCommand);
		this.textBox.addCommand(this.okCommand);
		this.textBox.setCommandListener(this);
		// Set before the TextBox is shown so the display change is not taken for a resize;
		// notifyChanged clears it.
		synchronized (this.host.renderLock) {
			this.context.setSizeChanging(true);
		}
		this.context.showDisplayable(this.textBox);
	}

	public final void commandAction(Command c, Displayable d)
	{
		// LCDUI thread: only record the command; the work is done in notifyChanged.
		synchronized (this.commandLock) {
			this.lastCommand = c;
			this.commandPending = true;
		}
		this.host.queueRefresh(this);
	}

	public final void notifyChanged()
	{
		Command command;
		synchronized (this.commandLock) {
			// Nothing to do unless a command arrived; a later command replaces one not yet
			// handled.
			if (!this.commandPending) {
				return;
			}
			command = this.lastCommand;
			this.commandPending = false;
		}
		synchronized (this.host.renderLock) {
			this.context.setSizeChanging(false);
		}
		// Any command but OK leaves the text unchanged.
		if (command == this.okCommand) {
			// The font only has glyphs up to U+00FF.
			char[] chars = this.textBox.getString().toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] > '\u00ff') {
					chars[i] = '?';
				}
			}
			setText(chars);
		}
		// Repaint the screen, bring the canvas back, then drop the editor.
		this.host.getTopScreen().invalidate(true);
		this.context.showDisplayable(this.context);
		this.textBox = null;
		this.context.flushRegion(1);
	}

	public final void press()
	{
		if (!this.focused) {
			this.focused = true;
			repaint();
		}
	}

	public final void release()
	{
		if (this.focused) {
			this.focused = false;
			repaint();
		}
	}

	private void repaint()
	{
		paint();
		// A field only partly inside the scrolled view refreshes the whole view box.
		if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
			this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
		} else {
			this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
		}
	}

	public final void paint()
	{
		Graphics2 g = this.context.getRenderer();
		int pad = this.context.getContentX();
		int rowHeight = this.context.getRowHeight();
		int lineSpacing = this.context.getLineSpacing();
		int left = this.x + this.offsetX;
		int top = this.y + this.offsetY;
		int w = this.width;
		int h = this.height;
		// The box's clip, as a row before this one (a ListItem) may leave the clip on itself.
		g.setBounds(this.gap, this.spacing, this.borderWidth, this.padding);
		if (this.focused) {
			g.textColor = 0xFFA24A;
			g.fillRect(left, top, w, h);
		}
		// 3-pixel inset on each side: a width of 100 leaves 94.
		left += 3;
		top += 3;
		w -= 6;
		h -= 6;
		char[] caption = this.label != null ? this.label : this.hint;
		if (caption != null && caption.length > 0) {
			g.textColor = this.disabled ? 0x666666 : 0xFFFFFF;
			g.drawText(caption, 0, caption.length - 1, left + pad, top + rowHeight + g.alphaLimit);
		}
		// The caption takes the first line; the frame fills the rest.
		top += lineSpacing;
		h -= lineSpacing;
		// grey and black frame, then the white text area
		g.textColor = 0x888888;
		g.fillRect(left, top, w, h);
		g.textColor = 0;
		g.fillRect(left + 1, top + 1, w - 2, h - 2);
		g.textColor = this.disabled ? 0x666666 : 0xFFFFFF;
		g.fillRect(left + 2, top + 2, w - 4, h - 4);
		if (this.text.length > 0) {
			// Wrap to the white area less the padding on both sides, at most rows lines.
			g.wrapText(this.text, w - 4 - pad - pad, this.rows);
			g.textColor = 0;
			int baseline = top + 2 + rowHeight + g.alphaLimit;
			for (int i = 0; i < g.lineCount; i++) {
				// wrapText leaves each line's first and last index in wordBuffer and yBuffer.
				g.drawText(this.text, g.wordBuffer[i], g.yBuffer[i], left + 2 + pad, baseline);
				baseline += lineSpacing;
			}
		}
	}
}
