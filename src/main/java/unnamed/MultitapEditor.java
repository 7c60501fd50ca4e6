/*
 * Implements a single-line text field for phone keypads: digit, '*' and '#' presses cycle through
 * a per-key character table (multitap), printable key codes from a full keyboard are inserted
 * directly, and negative left/right keys move the caret. Text lives in a fixed 256-char buffer
 * with a size and a caret index, and windowStart scrolls the drawn text so the caret stays
 * visible. handleKey starts or advances a multitap cycle, and commitChar ends it when a different
 * key arrives, on release, or when notifyChanged sees a second without keys. handleKeyMode swaps
 * in a native TextBox whose commands commandAction only records, and notifyChanged, run when the
 * host polls or refreshes this widget, applies them and blinks the caret.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Keeps buffer[0..size) as the text with 0 <= caret <= size, and treats currentKey >= 0 as a
 * multitap cycle in progress whose character already sits just before the caret.
 */
public final class MultitapEditor
extends Widget implements Refreshable, CommandListener {

    private MainController host;
    private boolean focused;
    /**
     * Time of the latest handleKey call, compared in notifyChanged to end a multitap cycle after
     * 1000 ms of silence.
     */
    private long lastKeyTime;
    /**
     * Insertion index into buffer, from 0 to size; new characters go in front of buffer[caret].
     */
    private int caret;
    /**
     * Toggled by notifyChanged to blink the caret, forced on during a multitap cycle and off on
     * release.
     */
    private boolean caretVisible;
    private char[] hint;
    private char[] buffer;
    private char[] label;
    private int size;
    /**
     * Row of the character tables for the key in progress: 0-9 for the digits, 10 for '*', 11 for
     * '#', or -1 when no cycle is open.
     */
    private int currentKey;
    /**
     * Key code of the latest multitap press, so that a different key first commits the pending
     * character.
     */
    private int lastKeyCode;
    private char[][] lowerChars;
    private char[][] upperChars;
    /**
     * Points at lowerChars or upperChars; swapped by commitChar and enableUpperCase, and its row
     * lengths bound charIndex.
     */
    private char[][] activeChars;
    /**
     * Position within the current row, -1 before the first press of a cycle; index 3 of rows 10
     * and 11 means the case toggle is selected.
     */
    private int charIndex;
    private char pendingChar;
    private boolean upperCase;
    /**
     * Index of the first buffer character drawn; only adjustWindow moves it right and only the
     * left-arrow branch of handleKey moves it left.
     */
    private int windowStart;
    private TextBox textBox;
    private Command cancelCommand;
    private Command okCommand;
    private Command lastCommand;
    /**
     * Guards lastCommand and commandPending, which commandAction writes and notifyChanged reads.
     */
    private final Object commandLock;
    private boolean commandPending;
    private boolean autoCapitalize;
    /** Shows every character as '*' (password fields). */
    public boolean masked;

    public MultitapEditor(final GameScreen screen, final MainController host) {
	super(screen);
	// Both cycle markers start at -1 so the first key press inserts rather than replaces.
	this.currentKey = -1;
	this.charIndex = -1;
	// one row per key 0-9, then '*' and '#'; the fourth entry of the last two rows toggles case
	this.lowerChars = new char[][] { { ' ', '+', '0', '/' }, { '.', ',', '-', '1', '?', '!', '@', ':', ';', '/', '(', ')' }, { 'a', 'b', 'c', '2', '\u00e5', '\u00e6', '\u00e4', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e7' }, { 'd', 'e', 'f', '3', '\u00e9', '\u00e8', '\u00eb', '\u00ea' }, { 'g', 'h', 'i', '4', '\u00ee', '\u00ef', '\u00ec', '\u00ed' }, { 'j', 'k', 'l', '5' }, { 'm', 'n', 'o', '6', '\u00f8', '\u00f6', '\u00f4', '\u00f2', '\u00f3', '\u00f5', '\u00f1' }, { 'p', 'q', 'r', 's', '7', '\u00df' }, { 't', 'u', 'v', '8', '\u00fc', '\u00f9', '\u00fb', '\u00fa' }, { 'w', 'x', 'y', 'z', '9', '\u00fd' }, { ' ', '+', '*', 'a' }, { ' ', '+', '#', 'a' } };
	this.upperChars = new char[][] { { ' ', '+', '0', '/' }, { '.', ',', '-', '1', '?', '!', '@', ':', ';', '/', '(', ')' }, { 'A', 'B', 'C', '2', '\u00c5', '\u00c6', '\u00c4', '\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c7' }, { 'D', 'E', 'F', '3', '\u00c9', '\u00c8', '\u00cb', '\u00ca' }, { 'G', 'H', 'I', '4', '\u00ce', '\u00cf', '\u00cd', '\u00cc' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6', '\u00d8', '\u00d6', '\u00d4', '\u00d2', '\u00d3', '\u00d5', '\u00d1' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8', '\u00dc', '\u00d9', '\u00db', '\u00da' }, { 'W', 'X', 'Y', 'Z', '9', '\u00dd' }, { ' ', '+', '*', 'a' }, { ' ', '+', '#', 'a' } };
	// Fields start in lower case unless enableUpperCase is called.
	this.activeChars = this.lowerChars;
	this.lastKeyCode = -1;
	this.commandLock = new Object();
	this.host = host;
	// 256 slots; inserts stop once size reaches 255, which matches the TextBox limit used in
	// handleKeyMode.
	this.buffer = new char[256];
    }

    /**
     * Only stores the geometry; height may later grow in setLabel.
     */
    public final void setBounds(final int x, final int y, final int width, final int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    /**
     * Starts in upper case and arms commitChar to drop back to lower case after the first
     * character, giving a capitalised first letter.
     */
    public final void enableUpperCase() {
	this.autoCapitalize = true;
	this.upperCase = true;
	this.activeChars = this.upperChars;
    }

    public final String getText() {
	return String.valueOf(this.buffer, 0, this.size);
    }

    /**
     * Returns a copy of exactly size characters, so changing it does not alter the field.
     */
    public final char[] getTextChars() {
	final char[] array = new char[this.size];
	System.arraycopy(this.buffer, 0, array, 0, this.size);
	return array;
    }

    /**
     * The array must fit the 256-char buffer; the caret goes to the end and the view back to the
     * start. An auto-capitalised field that receives non-empty text switches to lower case,
     * because its first letter already exists.
     */
    public final void setText(final char[] array) {
	System.arraycopy(array, 0, this.buffer, 0, array.length);
	this.size = array.length;
	this.caret = this.size;
	this.windowStart = 0;
	if (this.size > 0 && this.autoCapitalize) {
	    this.upperCase = false;
	    this.activeChars = this.lowerChars;
	}
    }

    public final void setHint(final char[] hint) {
	this.hint = hint;
    }

    /**
     * Measures the label at the width paint gives it (6 px of insets, a content margin on each
     * side, and 9 px more) and makes the field one line taller when the label wraps.
     */
    public final void setLabel(final char[] label) {
	this.label = label;
	final Graphics2 renderer = this.context.getRenderer();
	final int sm = this.context.getContentX();
	renderer.wrapTextWithBreak(label, this.width - 6 - sm - sm - 9, 2, 0);
	// a label that wraps takes one more line
	if (renderer.lineCount > 1) {
	    this.height += this.context.getLineSpacing();
	}
    }

    /**
     * Gains focus, repaints and asks the host to poll this widget, which drives the caret blink
     * and multitap timeout in notifyChanged.
     */
    public final void press() {
	if (this.focused) {
	    return;
	}
	this.focused = true;
	this.paint();
	// When the field sticks out of the visible box of its form (left, top, right and bottom edges
	// gap, spacing, borderWidth, padding), the whole box is pushed to the screen, because paint
	// clips to it; otherwise only the field's own rectangle is.
	if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
	    this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	}
	else {
	    this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	}
	this.host.schedulePoll(this, 500);
    }

    /**
     * Stops polling and hides the caret; an open multitap cycle is committed, which repaints by
     * itself, so the method returns early in that case.
     */
    public final void release() {
	if (!this.focused) {
	    return;
	}
	this.host.cancelPoll();
	this.focused = false;
	this.caretVisible = false;
	if (this.currentKey >= 0) {
	    this.commitChar();
	    return;
	}
	this.paint();
	if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
	    this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	}
	else {
	    this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	}
    }

    /**
     * Two jobs run in order: first a TextBox command recorded by commandAction is applied, then,
     * if focused, the caret blinks or a stale multitap character is committed.
     */
    public final void notifyChanged() {
	boolean pending = false;
	synchronized (this.commandLock) {
	    // The flag is read under the lock first so the command handling runs only when one
	    // arrived.
	    pending = this.commandPending;
	}
	if (pending) {
	    final Command lastCommand;
	    synchronized (this.commandLock) {
		lastCommand = this.lastCommand;
		// Clearing the flag while taking the command means each command is handled once, even if
		// notifyChanged runs again before the next one.
		this.commandPending = false;
	    }
	    synchronized (this.host.renderLock) {
		this.context.setSizeChanging(false);
	    }
	    // Cancel discards the TextBox edits and returns to the canvas with the old text unchanged.
	    if (lastCommand == this.cancelCommand) {
		this.host.getTopScreen().invalidate(true);
		this.context.showDisplayable(this.context);
		this.textBox = null;
	    }
	    else if (lastCommand == this.okCommand) {
		final char[] chars = this.textBox.getString().toCharArray();
		for (int i = 0; i < chars.length; ++i) {
		    final char c;
		    if ((c = chars[i]) > '\u00ff') {
			chars[i] = '?';
		    }
		}
		this.setText(chars);
		this.adjustWindow();
		this.host.getTopScreen().invalidate(true);
		this.context.showDisplayable(this.context);
		this.textBox = null;
	    }
	    this.context.flushRegion(1);
	}
	if (this.focused) {
	    // While no multitap key is pending, each call flips the caret, so it blinks at the rate of
	    // the host's polling.
	    if (this.currentKey == -1) {
		// blink the caret
		this.caretVisible = !this.caretVisible;
		this.paint();
		if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
		    this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
		}
		else {
		    this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
		}
		this.context.flushRegion(1);
	    }
	    else if (System.currentTimeMillis() - this.lastKeyTime > 1000L) {
		this.commitChar();
	    }
	}
    }

    /**
     * Dispatches one key code: multitap keys set currentKey, back deletes, printable codes insert
     * directly, then LEFT/RIGHT game actions move the caret, and finally an open cycle is advanced
     * and repainted.
     */
    public final void handleKey(final int keyCode) {
	this.lastKeyTime = System.currentTimeMillis();
	// A different key closes the current cycle first, so pressing 2 then 3 yields two characters
	// instead of replacing the 'a'.
	if (this.charIndex >= 0 && keyCode != this.lastKeyCode) {
	    this.commitChar();
	}
	switch (keyCode) {
	// Codes 48-57 are the characters '0'-'9', 42 is '*' and 35 is '#'; each selects a row of the
	// tables.
	case 48: {
	    this.currentKey = 0;
	    break;
	}
	case 49: {
	    this.currentKey = 1;
	    break;
	}
	case 50: {
	    this.currentKey = 2;
	    break;
	}
	case 51: {
	    this.currentKey = 3;
	    break;
	}
	case 52: {
	    this.currentKey = 4;
	    break;
	}
	case 53: {
	    this.currentKey = 5;
	    break;
	}
	case 54: {
	    this.currentKey = 6;
	    break;
	}
	case 55: {
	    this.currentKey = 7;
	    break;
	}
	case 56: {
	    this.currentKey = 8;
	    break;
	}
	case 57: {
	    this.currentKey = 9;
	    break;
	}
	case 42: {
	    this.currentKey = 10;
	    break;
	}
	case 35: {
	    this.currentKey = 11;
	    break;
	}
	default: {
	    if (keyCode == MainController.backKey) {
		this.deleteChar();
		break;
	    }
	    // a printable character from a full keyboard is inserted directly
	    if (keyCode > 31 && keyCode < 256) {
		this.currentKey = -1;
		if (this.size + 1 < this.buffer.length) {
		    if (this.caret < this.size) {
			System.arraycopy(this.buffer, this.caret, this.buffer, this.caret + 1, this.size - this.caret);
		    }
		    this.buffer[this.caret] = (char)keyCode;
		    ++this.size;
		    ++this.caret;
		    this.adjustWindow();
		    this.commitChar();
		    break;
		}
		break;
	    }
	    break;
	}
	}
	int gameAction;
	// Key code 8 with no game action is handled as backspace, in addition to the controller's back
	// key.
	if ((gameAction = this.context.getGameAction(keyCode)) == 0 && keyCode == 8) {
	    this.deleteChar();
	}
	switch (gameAction) {
	case 2: {
	    // Only negative key codes, the device's own navigation keys, move the caret; the '4' and
	    // '6' digits, which can also map to LEFT and RIGHT, stay multitap keys.
	    if (keyCode >= 0 || keyCode == 52) {
		break;
	    }
	    this.currentKey = -1;
	    if (this.caret > 0) {
		--this.caret;
	    }
	    this.context.getRenderer();
	    // Pulls the view back far enough that the caret is not left of the first drawn character.
	    while (this.caret < this.windowStart) {
		--this.windowStart;
	    }
	    this.paint();
	    if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
		this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	    }
	    else {
		this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	    }
	    this.context.flushRegion(1);
	    break;
	}
	case 5: {
	    if (keyCode >= 0 || keyCode == 54) {
		break;
	    }
	    this.currentKey = -1;
	    // The caret never passes size, and adjustWindow scrolls the view to keep it in the field.
	    if (this.caret < this.size) {
		++this.caret;
	    }
	    this.adjustWindow();
	    this.paint();
	    if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
		this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	    }
	    else {
		this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	    }
	    this.context.flushRegion(1);
	    break;
	}
	}
	// Advances the open cycle: charIndex moves on and wraps at the row length, and the chosen
	// character is inserted on the first press or replaces the one before the caret on later
	// presses.
	if (this.currentKey >= 0) {
	    this.caretVisible = true;
	    // the first press inserts a character, repeated presses replace it
	    boolean insert = true;
	    // A cycle whose last step was the case toggle has already deleted its character, so the
	    // next step must insert again. Example with '*': presses give ' ', '+', '*', then the
	    // toggle deletes the '*', and a fifth press wraps charIndex 4 to 0 and inserts ' '.
	    if (this.charIndex >= 0 && !((this.currentKey == 10 || this.currentKey == 11) && this.charIndex == 3)) {
		insert = false;
	    }
	    ++this.charIndex;
	    // Row lengths differ, for example 4 on key 5 and 12 on key 2, so the wrap point depends on
	    // the key and the current case.
	    if (this.charIndex == this.activeChars[this.currentKey].length) {
		this.charIndex = 0;
	    }
	    if ((this.currentKey != 10 && this.currentKey != 11) || this.charIndex != 3) {
		this.pendingChar = this.activeChars[this.currentKey][this.charIndex];
		// With the buffer full, the selection still advances but the text is left as it is.
		if (this.size + 1 < this.buffer.length) {
		    if (insert) {
			if (this.caret < this.size) {
			    System.arraycopy(this.buffer, this.caret, this.buffer, this.caret + 1, this.size - this.caret);
			    this.buffer[this.caret] = this.pendingChar;
			    ++this.size;
			    ++this.caret;
			    this.adjustWindow();
			}
			else {
			    this.buffer[this.caret] = this.pendingChar;
			    ++this.size;
			    ++this.caret;
			    this.adjustWindow();
			}
		    }
		    else if (this.caret - 1 >= 0) {
			this.buffer[this.caret - 1] = this.pendingChar;
		    }
		}
	    }
	    // Selecting the toggle removes the character shown so far; commitChar later flips the case
	    // when the cycle ends there.
	    if ((this.currentKey == 10 || this.currentKey == 11) && this.charIndex == 3) {
		this.deleteChar();
	    }
	    this.paint();
	    if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
		this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	    }
	    else {
		this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	    }
	    this.context.flushRegion(1);
	    this.lastKeyCode = keyCode;
	}
    }

    /**
     * Ends a multitap cycle, leaving the last character in place. Ending on the toggle entry
     * switches between the tables; otherwise an auto-capitalised field drops to lower case once
     * its text is exactly one character long.
     */
    private void commitChar() {
	if ((this.currentKey == 10 || this.currentKey == 11) && this.charIndex == 3) {
	    this.upperCase = !this.upperCase;
	    if (this.upperCase) {
		this.activeChars = this.upperChars;
	    }
	    else {
		this.activeChars = this.lowerChars;
	    }
	}
	else if (this.autoCapitalize && this.size == 1) {
	    this.upperCase = false;
	    this.activeChars = this.lowerChars;
	}
	this.charIndex = -1;
	this.currentKey = -1;
	this.paint();
	if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
	    this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	}
	else {
	    this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	}
	this.context.flushRegion(1);
    }

    /**
     * Removes the character before the caret by shifting the tail left by one; it does nothing at
     * the start of the text or when it is empty.
     */
    public final void deleteChar() {
	if (this.size > 0 && this.caret > 0) {
	    System.arraycopy(this.buffer, this.caret, this.buffer, this.caret - 1, this.size - this.caret + 1);
	    --this.caret;
	    --this.size;
	    this.paint();
	    if (this.y + this.offsetY < this.spacing || this.y + this.offsetY + this.height - 1 > this.padding) {
		this.context.drawBuffer(this.gap, this.spacing, this.borderWidth - this.gap + 1, this.padding - this.spacing + 1);
	    }
	    else {
		this.context.drawBuffer(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
	    }
	    this.context.flushRegion(1);
	}
    }

    // scrolls the visible part of the text so that the caret stays inside the field
    private void adjustWindow() {
	final Graphics2 renderer = this.context.getRenderer();
	while (this.x + 4 + this.context.getContentX() + renderer.measureText(this.shownChars(), this.windowStart, this.caret - 1) >= this.x + this.width - 5) {
	    ++this.windowStart;
	}
    }

    // the text as drawn: the buffer, or as many '*' when masked
    private char[] shownChars() {
	if (!this.masked) {
	    return this.buffer;
	}
	final char[] stars = new char[this.size];
	for (int i = 0; i < stars.length; ++i) {
	    stars[i] = '*';
	}
	return stars;
    }

    /**
     * Draws focus frame, label, text box, visible text, caret, hint, and while a key cycle is open
     * the popup of that key's characters; it leaves the renderer's clip as it found it.
     */
    public final void paint() {
	final Graphics2 renderer = this.context.getRenderer();
	final int sm = this.context.getContentX();
	final int rh = this.context.getRowHeight();
	final int ls = this.context.getLineSpacing();
	int x = this.x + this.offsetX;
	int y = this.y + this.offsetY;
	int w = this.width;
	int h = this.height;
	// Everything drawn for the field is confined to the visible box of the form it scrolls in.
	renderer.setBounds(this.gap, this.spacing, this.borderWidth, this.padding);
	if (this.focused) {
	    renderer.fillColor = 16753226;
	    renderer.drawClippedRect(x, y, w, h);
	    renderer.drawClippedRect(x + 1, y + 1, w - 2, h - 2);
	}
	// A 3 px inset leaves room for the two-pixel focus frame.
	x += 3;
	y += 3;
	w -= 6;
	h -= 6;
	final int labelX = x + sm;
	final int labelY = y + rh + renderer.alphaLimit;
	final int labelWidth = w - sm - sm;
	if (this.label != null) {
	    renderer.wrapTextWithBreak(this.label, labelWidth, 2, 0);
	    if (!this.disabled) {
		renderer.textColor = 16777215;
	    }
	    else {
		renderer.textColor = 6710886;
	    }
	    // One label line takes one line spacing from the box and two lines take two, matching the
	    // height added in setLabel.
	    if (renderer.lineCount == 1) {
		renderer.drawText(this.label, renderer.wordBuffer[0], renderer.yBuffer[0], labelX, labelY);
		y += ls;
		h -= ls;
	    }
	    else {
		renderer.drawText(this.label, renderer.wordBuffer[0], renderer.yBuffer[0], labelX, labelY);
		renderer.drawText(this.label, renderer.wordBuffer[1], renderer.yBuffer[1], labelX, labelY + ls);
		y += ls << 1;
		h -= ls << 1;
	    }
	}
	renderer.fillColor = 8947848;
	renderer.drawClippedRect(x, y, w, h);
	++x;
	++y;
	w -= 2;
	h -= 2;
	renderer.fillColor = 0;
	renderer.drawClippedRect(x, y, w, h);
	++x;
	++y;
	w -= 2;
	h -= 2;
	// fillClippedRegion takes inclusive corner coordinates, hence the -1 on the far corner.
	if (!this.disabled) {
	    renderer.fillClippedRegion(x, y, x + w - 1, y + h - 1);
	}
	else {
	    renderer.textColor = 6710886;
	    renderer.fillRect(x, y, w, h);
	}
	final int clipLeft = renderer.clipLeft;
	final int clipTop = renderer.clipTop;
	final int clipRight = renderer.clipRight;
	final int clipBottom = renderer.clipBottom;
	int top;
	// The text clip is the inner box intersected with the form's visible box vertically, so text
	// never draws outside the form.
	if (y < clipTop) {
	    top = clipTop;
	}
	else {
	    top = y;
	}
	int bottom;
	if (y + h - 1 > clipBottom) {
	    bottom = clipBottom;
	}
	else {
	    bottom = y + h - 1;
	}
	renderer.setBounds(x + 1, top, x + w - 1 - 1, bottom);
	final char[] shown = this.shownChars();
	renderer.measureText(shown, this.windowStart, this.size - 1);
	if (!this.disabled) {
	    renderer.textColor = 0;
	}
	else {
	    renderer.textColor = 3355443;
	}
	// Text is drawn from windowStart to the last character; the caret below uses the same x origin
	// plus the width up to caret-1.
	renderer.drawText(shown, this.windowStart, this.size - 1, x + sm - (sm >> 1), y + rh + renderer.alphaLimit);
	final int caretOffset = renderer.measureText(shown, this.windowStart, this.caret - 1);
	renderer.fillColor = 0;
	if (this.caretVisible) {
	    renderer.drawVLineClipped(x + sm + caretOffset - (sm >> 1), y + 2, y + h - 4);
	}
	// The hint appears only for empty text, centred by subtracting half its width from half the
	// box width.
	if (this.size == 0 && this.hint != null) {
	    if (!this.disabled) {
		renderer.textColor = 11184810;
	    }
	    else {
		renderer.textColor = 3355443;
	    }
	    final int hintOffset = (w >> 1) - (renderer.measureText(this.hint, 0, this.hint.length - 1) >> 1);
	    renderer.drawText(this.hint, 0, this.hint.length - 1, x + hintOffset, y + rh + renderer.alphaLimit);
	}
	renderer.setBounds(clipLeft, clipTop, clipRight, clipBottom);
	// popup listing the characters of the key being pressed
	if (this.currentKey >= 0) {
	    // Each cell is as wide as 'W'. Example: key 2 in lower case has 12 entries, so with an 8
	    // px 'W' the popup is 98 px wide; in a 90 px view it is clamped to 90 and marked clipped.
	    final int cellWidth = renderer.measureText(new char[] { 'W' }, 0, 0);
	    int length = this.activeChars[this.currentKey].length;
	    boolean clipped = false;
	    int popupWidth = cellWidth * length + 2;
	    // For '*' and '#' the fourth entry is shown as the "abc/ABC" label instead of a cell, so
	    // the width is three cells plus that label.
	    if (this.currentKey == 10 || this.currentKey == 11) {
		final int cellsWidth = cellWidth * (length - 1) + 2;
		final char[] chars = "abc/ABC".toCharArray();
		popupWidth = cellsWidth + (renderer.measureText(chars, 0, chars.length - 1) + 2);
	    }
	    if (popupWidth > this.context.getViewWidth()) {
		clipped = true;
		popupWidth = this.context.getViewWidth();
	    }
	    final int popupHeight = ls + 2;
	    final int popupX = (this.context.getViewWidth() >> 1) - (popupWidth >> 1);
	    final int popupY = this.y + this.offsetY + 2;
	    renderer.fillColor = 0;
	    renderer.drawClippedRect(popupX, popupY, popupWidth, popupHeight);
	    renderer.fillClippedRegion(popupX + 1, popupY + 1, popupX + popupWidth - 2, popupY + popupHeight - 2);
	    renderer.textColor = 0;
	    int halfCell;
	    int cellX;
	    char[] array;
	    // A clipped popup with the selection in the right half is drawn from the right edge
	    // leftwards, so the selected cell stays visible; e.g. charIndex 6 of 12 takes this path.
	    // This path returns without drawing the toggle label.
	    if (clipped && this.charIndex >= length >> 1) {
		// too wide and the selection is in the right half: draw right-aligned from the end
		cellX = popupX + 1 + popupWidth - 1 - cellWidth;
		halfCell = cellWidth >> 1;
		array = new char[1];
		for (int i = length - 1; i >= 0; --i) {
		    if (i == this.charIndex) {
			renderer.textColor = 13421772;
			renderer.fillRect(cellX, popupY + 1, cellWidth, popupHeight - 2);
			renderer.textColor = 0;
		    }
		    array[0] = this.activeChars[this.currentKey][i];
		    renderer.drawText(array, cellX + (halfCell - (renderer.measureText(array, 0, 0) >> 1)), popupY + 1 + rh + renderer.alphaLimit);
		    cellX -= cellWidth;
		}
		return;
	    }
	    // The last entry of the '*' and '#' rows is replaced by the label drawn below, so it is
	    // left out of the cells.
	    if (this.currentKey == 10 || this.currentKey == 11) {
		--length;
	    }
	    cellX = popupX + 1;
	    halfCell = cellWidth >> 1;
	    array = new char[1];
	    for (int j = 0; j < length; ++j) {
		if (j == this.charIndex) {
		    renderer.textColor = 13421772;
		    renderer.fillRect(cellX, popupY + 1, cellWidth, popupHeight - 2);
		    renderer.textColor = 0;
		}
		array[0] = this.activeChars[this.currentKey][j];
		renderer.drawText(array, cellX + (halfCell - (renderer.measureText(array, 0, 0) >> 1)), popupY + 1 + rh + renderer.alphaLimit);
		cellX += cellWidth;
	    }
	    if (this.currentKey == 10 || this.currentKey == 11) {
		final char[] chars2 = "abc/ABC".toCharArray();
		if (this.charIndex == 3) {
		    final int toggleWidth = renderer.measureText(chars2, 0, chars2.length - 1);
		    renderer.textColor = 13421772;
		    renderer.fillRect(cellX, popupY + 1, toggleWidth + 2, popupHeight - 2);
		}
		renderer.textColor = 0;
		renderer.drawText(chars2, cellX + 1, popupY + 1 + rh + renderer.alphaLimit);
	    }
	}
    }

    /**
     * Commits any open cycle, then hands editing to a native TextBox holding the current text with
     * a 255-character limit and the given constraints; Command types 4 and 3 are the MIDP OK and
     * CANCEL types.
     */
    public final void handleKeyMode(final int inputMode, final boolean lowerCaseLatin) {
	this.release();
	if (this.label != null) {
	    this.textBox = new TextBox(String.valueOf(this.label), this.getText(), 255, inputMode);
	}
	else {
	    this.textBox = new TextBox("", this.getText(), 255, inputMode);
	}
	this.okCommand = new Command("OK", 4, 0);
	this.cancelCommand = new Command("Cancel", 3, 0);
	if (lowerCaseLatin) {
	    this.textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
	}
	this.textBox.addCommand(this.cancelCommand);
	this.textBox.addCommand(this.okCommand);
	this.textBox.setCommandListener(this);
	// The size-changing flag set here is cleared in notifyChanged once either command is handled.
	synchronized (this.host.renderLock) {
	    this.context.setSizeChanging(true);
	}
	this.context.showDisplayable(this.textBox);
    }

    /**
     * Only records the command and asks the host to refresh this widget; the text and display
     * switch happen later in notifyChanged.
     */
    public final void commandAction(final Command lastCommand, final Displayable displayable) {
	synchronized (this.commandLock) {
	    this.lastCommand = lastCommand;
	    this.commandPending = true;
	}
	this.host.queueRefresh(this);
    }
}
