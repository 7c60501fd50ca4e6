/*
 * Implements a vertically scrolling menu list that draws an array of differently typed item
 * objects, tracks one selected index and moves it in response to keypad, game-action and touch
 * input. Row heights come from getItemHeight, which paint, the two scroll-into-view helpers,
 * pointer hit testing and updateScrollable all walk in item order, so these methods agree only
 * while getItemHeight and paint handle each item type the same way. Scroll position lives in
 * pixelOffset, and scrollOffset is kept as its negation. Key navigation and prefix jumps change
 * the selection, notify the MenuListener, adjust the offset, repaint and push the whole view. In
 * editable mode, digit keys and, on pointer layouts, a footer of letter ranges jump to the first
 * item whose label starts with a chosen letter.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

public final class ListWidget extends Widget implements Refreshable {
    
    /** Backing items. */
    private MenuItem[] items;
    
    // Navigation state.
    private int selectedIndex;
    /**
     * Reassigned every time pixelOffset changes in this class; the scroll bar turns it into the
     * thumb's top position, so it grows as the content moves up.
     */
    private int scrollOffset; // -pixelOffset
    /**
     * Added to viewportTop to get the y of the first item's top. It is zero at the top of the
     * list, and the scroll code lowers it to move content upward.
     */
    private int pixelOffset; // total pixel offset from top
    /**
     * Sum of every item height, recomputed by updateScrollable on each paint. Drag scrolling uses
     * it to stop the last item from leaving the bottom of the viewport.
     */
    private int contentHeight; // full content height
    
    // Scrollable.
    private boolean scrollable;
    /**
     * viewportTop and viewportHeight are set only in setBounds. In editable t9Mode, viewportHeight
     * excludes the letter footer drawn under the list.
     */
    private int viewportTop; // content viewport y
    private int viewportHeight;
    
    // Pointer/drag.
    private int pointerX, pointerY;
    /**
     * Recorded when a press lands on an item. pressTop and pressBottom use the pixelOffset in
     * effect at that moment, and pointerReleased reads them to scroll that row fully into view.
     */
    private int pressedIndex;
    private int pressTop, pressBottom;
    /**
     * Set only in pointerPressed, so pointerDragged's 500 ms jitter window is measured from the
     * press, not from the last drag event.
     */
    private long lastPointerTime;
    /**
     * Set by a press on an item or on the footer, and cleared by any drag that scrolls, so
     * pointerReleased acts only on taps that did not scroll.
     */
    private boolean pointerDragging;
    
    /** The parent controller. */
    private MainController owner;
    
    // Listener.
    private MenuListener listener;
    
    // "a-d" label text.
    private char[] labelAD = "a-d".toCharArray();
    
    // "e-h" label text.
    private char[] labelEH = "e-h".toCharArray();
    
    // "i-l" label text.
    private char[] labelIL = "i-l".toCharArray();
    
    // "m-q" label text.
    private char[] labelMQ = "m-q".toCharArray();
    
    // "r-z" label text.
    private char[] labelRZ = "r-z".toCharArray();
    
    // Widths of the footer labels.
    private int widthAD, widthEH, widthIL, widthMQ, widthRZ;
    
    /**
     * Drawn by paintHints when the list is empty or visibleItemCount equals the item count;
     * leftHint is centred and rightHint is left-aligned below it.
     */
    public char[] leftHint, rightHint;
    /**
     * Compared with items.length in paint to decide whether the hints are drawn.
     */
    public int visibleItemCount;
    /**
     * Enables digit-key letter jumps and, together with t9Mode, the letter footer. setBounds reads
     * it, so it has to be set before setBounds for the footer height to be reserved.
     */
    public boolean editable;
    /**
     * True only when the canvas reported a pointer layout at construction; it is the only case in
     * which the footer label widths are measured.
     */
    private boolean t9Mode;
    
    // Key cycling state.
    private boolean keyCycleReady;
    /**
     * The letter picked by digit keys and not yet committed; 0 means no letter is pending.
     */
    private char pendingChar;
    
    // True while no typed letter is waiting to be committed.
    private boolean keyRepeatCheck;
    
    /**
     * Set by pointerPressed when the press fell inside the footer band, so pointerReleased treats
     * the release as a letter-range tap rather than an item activation.
     */
    private boolean inScrollZone;
    /**
     * Each range keeps its own position in its letter cycle; it is reset when another range is
     * tapped or when it has run past its last letter.
     */
    private int cycleIndexAD;
    private int cycleIndexEH;
    private int cycleIndexIL;
    private int cycleIndexMQ;
    private int cycleIndexRZ;
    /**
     * Range tapped last, 1 for a-d through 5 for r-z, and 0 before any tap; a tap on a different
     * range restarts that range's cycle.
     */
    private int lastRange;

    /**
     * Both flags start true so that the first digit key can pick a letter and the first typed
     * letter schedules a commit.
     */
    public ListWidget(MainController screen, GameScreen canvas) {
        super(canvas);
        
        keyCycleReady = true;
        keyRepeatCheck = true;
        
        owner = screen;
        
        if (canvas.isPointerLayout()) {
            t9Mode = true;
            
            // Calculate width of words.
            Graphics2 renderer = canvas.getRenderer();
            // The third measureText argument is the last index, as in every measureText call in
            // this class, so length - 1 spans the whole label. Widths are needed both to lay out
            // the footer in paint and to hit-test it in pointerReleased.
            widthAD = renderer.measureText(labelAD, 0, labelAD.length - 1);
            widthEH = renderer.measureText(labelEH, 0, labelEH.length - 1);
            widthIL = renderer.measureText(labelIL, 0, labelIL.length - 1);
            widthMQ = renderer.measureText(labelMQ, 0, labelMQ.length - 1);
            widthRZ = renderer.measureText(labelRZ, 0, labelRZ.length - 1);
        }
    }
    
    /** Set the items. */
    public final void setItems(MenuItem[] items) {
        this.items = null;
        // Neither selectedIndex nor pixelOffset is reset here, so a caller that installs a shorter
        // array has to move the selection into range itself, or getSelectedItem will index past
        // the end.
        this.items = items;
    }
    
    /** Set listener. */
    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }
    
    /** Set bounds. */
    public final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        
        // In editable t9Mode, the footer height is taken off the bottom of the list viewport so
        // rows never paint under the letter bar.
        if (editable && t9Mode) {
            this.viewportTop = y;
            this.viewportHeight = h - context.getFooterHeight();
        } else {
            viewportTop = y;
            viewportHeight = h;
        }
    }
    
    /** Get selected item index. */
    public final int getSelectedIndex() {
        return selectedIndex;
    }
    
    /** Set selected item index. */
    public final void setSelectedIndex(int index) {
        // The direction of the change picks which edge of the selected row to bring into view.
        // This method neither notifies the listener nor repaints; the caller has to paint.
        if (index < selectedIndex) {
            selectedIndex = index;
            scrollToSelectionAbove();
        } else if (index > selectedIndex) {
            selectedIndex = index;
            scrollToSelectionBelow();
        } else {
            selectedIndex = index;
        }
    }
    
    /** Get selected item. */
    public final MenuItem getSelectedItem() {
        return items[selectedIndex];
    }
    
    /** Get item by index. */
    public final MenuItem getItem(int index) {
        return items[index];
    }
    
    /** Get item count. */
    public final int getItemCount() {
        return items.length;
    }
    
    /** Count checked items. */
    public final int countCheckedItems() {
        // Only RadioRenderer and DualLabelRadioRenderer items can be counted; any other type never
        // adds to the total, so a list without them returns 0.
        int count = 0;
        int len = items.length;
        
        for (int i = 0; i < len; i++) {
            if (items[i] instanceof RadioRenderer) {
                RadioRenderer ri = (RadioRenderer) items[i];
                if (ri.crossed) count++;
            } else if (items[i] instanceof DualLabelRadioRenderer) {
                DualLabelRadioRenderer di = (DualLabelRadioRenderer) items[i];
                if (di.crossed) count++;
            }
        }
        
        return count;
    }
    
    /**
     * Process key pressed.
     */
    public final void keyPressed(int keyCode) {
        // Set key repeat.
        owner.setKeyRepeat(150, 300, 3000);
        
        // Process game action.
        int action = context.getGameAction(keyCode);
        // The digit checks stop keys '2', '8', '4' and '6' from navigating when the device maps
        // them to game actions, so in editable mode those digits only pick letters.
        switch (action) {
        case Canvas.UP: { // up
            if (keyCode != '2') {
                moveUp();
            }
            break;
        }
        case Canvas.DOWN: { // down
            if (keyCode != '8') {
                moveDown();
            }
            break;
        }
        case Canvas.LEFT: { // left
            if (keyCode != '4') {
                // LEFT turns the selected pager item to its previous page and RIGHT to its next
                // one; on any other item type both keys do nothing.
                activateSelected();
            }
            break;
        }
        case Canvas.RIGHT: { // right
            if (keyCode != '6') {
                decrementSelected();
            }
            break;
        }
        }
        
        // Each digit steps pendingChar through its keypad letters, for example pressing '2' three
        // times gives a, b, c, and a fourth press wraps back to a. keyCycleReady allows one step
        // per press until resetKeyCycle sets it again.
        if (editable) {
            switch (keyCode) {
            case '2': { // a-c
                // Clearing the flag here means that repeated keyPressed events for a held key do
                // not advance the letter; only a call to resetKeyCycle allows the next step.
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'a';
                    } else {
                        if (pendingChar == 'a') {
                            pendingChar = 'b';
                        } else if (pendingChar == 'b') {
                            pendingChar = 'c';
                        } else if (pendingChar == 'c') {
                            pendingChar = 'a';
                        }
                    }
                }
                
                break;
            }
            case '3': { // d-f
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'd';
                    } else {
                        if (pendingChar == 'd') {
                            pendingChar = 'e';
                        } else if (pendingChar == 'e') {
                            pendingChar = 'f';
                        } else if (pendingChar == 'f') {
                            pendingChar = 'd';
                        }
                    }
                }
                
                break;
            }
            case '4': { // g-i
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'g';
                    } else {
                        if (pendingChar == 'g') {
                            pendingChar = 'h';
                        } else if (pendingChar == 'h') {
                            pendingChar = 'i';
                        } else if (pendingChar == 'i') {
                            pendingChar = 'g';
                        }
                    }
                }
                
                break;
            }
            case '5': { // j-l
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'j';
                    } else {
                        if (pendingChar == 'j') {
                            pendingChar = 'k';
                        } else if (pendingChar == 'k') {
                            pendingChar = 'l';
                        } else if (pendingChar == 'l') {
                            pendingChar = 'j';
                        }
                    }
                }
                
                break;
            }
            case '6': { // m-o
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'm';
                    } else {
                        if (pendingChar == 'm') {
                            pendingChar = 'n';
                        } else if (pendingChar == 'n') {
                            pendingChar = 'o';
                        } else if (pendingChar == 'o') {
                            pendingChar = 'm';
                        }
                    }
                }
                
                break;
            }
            case '7': { // p-s
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'p';
                    } else {
                        if (pendingChar == 'p') {
                            pendingChar = 'q';
                        } else if (pendingChar == 'q') {
                            pendingChar = 'r';
                        } else if (pendingChar == 'r') {
                            pendingChar = 's';
                        } else if (pendingChar == 's') {
                            pendingChar = 'p';
                        }
                    }
                }
                
                break;
            }
            case '8': { // t-v
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 't';
                    } else {
                        if (pendingChar == 't') {
                            pendingChar = 'u';
                        } else if (pendingChar == 'u') {
                            pendingChar = 'v';
                        } else if (pendingChar == 'v') {
                            pendingChar = 't';
                        }
                    }
                }
                
                break;
            }
            case '9': { // w-z
                if (keyCycleReady) {
                    keyCycleReady = false;
                    if (pendingChar == 0) {
                        pendingChar = 'w';
                    } else {
                        if (pendingChar == 'w') {
                            pendingChar = 'x';
                        } else if (pendingChar == 'x') {
                            pendingChar = 'y';
                        } else if (pendingChar == 'y') {
                            pendingChar = 'z';
                        } else if (pendingChar == 'z') {
                            pendingChar = 'w';
                        }
                    }
                }
                
                break;
            }
            }
            
            // Only the first letter of a sequence schedules a poll through the owner with 1000.
            // notifyChanged commits the pending letter and sets keyRepeatCheck back to true, so
            // the next letter typed schedules a new poll.
            if (keyRepeatCheck) {
                keyRepeatCheck = false;
                
                owner.schedulePoll(this, 1000);
                
                System.currentTimeMillis();
            }
        }
    }
    
    /**
     * Reset key cycle.
     */
    public final void resetKeyCycle() {
        // Does nothing when the list is not editable, because only editable lists step through
        // letters.
        if (editable) {
            keyCycleReady = true;
        }
    }

    public final void notifyChanged() {
        // When a letter is pending, it is treated as a one-character prefix and passed to
        // selectByPrefix; afterwards both fields return to their idle values, ready for the next
        // sequence.
        if (!keyRepeatCheck) {
            char[] keys = new char[1];
            keys[0] = pendingChar;
            
            selectByPrefix(keys, 0);
            
            keyRepeatCheck = true;
            pendingChar = (char) 0;
        }
    }
    
    /** Handles key actions. */
    public final void handleKeyActions(int actions) {
        // actions is a bit mask, so UP and DOWN can both be set in one call; up is then handled
        // before down, and the selection ends where it started unless a header or the list edge
        // stops one of the moves.
        if ((actions & GameCanvas.UP_PRESSED) != 0) {
            moveUp();
        }
        
        if ((actions & GameCanvas.DOWN_PRESSED) != 0) {
            moveDown();
        }
    }
    
    /** Moves selection up. */
    private void moveUp() {
        // At index 0 nothing happens: no notification and no repaint.
        if (selectedIndex > 0) {
            selectedIndex--;
            
            if (items != null && items.length > 0) {
                // Section headers are not selectable, so the move steps one further up. When the
                // header is item 0, the list scrolls to its very top so the header shows, and the
                // selection returns to index 1.
                if (items[selectedIndex] instanceof SectionHeader) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        pixelOffset = 0;
                        scrollOffset = 0;
                        
                        selectedIndex++;
                    }
                }
            }
            
            if (listener != null) {
                listener.onSelectionChanged(selectedIndex);
            }
            
            // The selection can only have moved up here, so only its top edge needs to be brought
            // into view.
            scrollToSelectionAbove();
            
            // The widget paints into the renderer's buffer first; drawBuffer then pushes the whole
            // view, not just the list area.
            paint();
            
            // Flush changes.
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());            
            context.flushRegion(1);
        }
    }

    /** Moves selection down. */
    private void moveDown() {
        // items.length is read before the null check below, so this method expects items to be
        // set.
        if (selectedIndex < items.length - 1) {
            selectedIndex++;
            
            if (items != null && items.length > 0) {
                // A header is skipped downward unless it is the last item, in which case the
                // selection stays on the header.
                if (items[selectedIndex] instanceof SectionHeader) {
                    if (selectedIndex < items.length - 1) {
                        selectedIndex++;
                    }
                }
            }
            
            if (listener != null) {
                listener.onSelectionChanged(selectedIndex);
            }
            
            scrollToSelectionBelow();
            
            paint();
            
            // Flush changes.
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());            
            context.flushRegion(1);
        }
    }
    
    /** Shows the previous page of the selected pager item. */
    private void activateSelected() {
        // Only pager items react; the previous page is shown and the list is repainted, while
        // selection and scroll are unchanged.
        if (items[selectedIndex] instanceof PagerView) {
            PagerView pi = (PagerView) items[selectedIndex];
            
            pi.showPrevious();
            
            paint();
            
            // Flush changes.
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());            
            context.flushRegion(1);
        }
    }
    
    /** Shows the next page of the selected pager item. */
    private void decrementSelected() {
        // Same as activateSelected, but it moves the pager to its next page.
        if (items[selectedIndex] instanceof PagerView) {
            PagerView pi = (PagerView) items[selectedIndex];
            
            pi.showNext();
            
            paint();
            
            // Flush changes.
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());            
            context.flushRegion(1);
        }
    }
    
    /** Returns item height. */
    private int getItemHeight(int index) {
        // The three context values feed different item types: the line spacing is the text line
        // height, getListHeight is used only by place items, and getFooterOffset is the vertical
        // padding of single-line rows.
        int lineHeight = context.getLineSpacing();
        int thumbHeight = context.getListHeight();
        int itemHeight = context.getFooterOffset();
        
        int height;
        
        // An empty list yields 0 for any index, so callers that walk items never read an element
        // of an empty array.
        if (items.length == 0) {
            height = 0;
        } else {
            // Check type of item.
            MenuItem item = items[index];
            
            int extraHeight;
            
            // Single-line rows pad the line above and below. When the padding is 0 and the buffer
            // is wider than 176, headerBottom + 1 is used instead. Example: padding 3 and line
            // spacing 14 give 3 + 14 + 3 + 2 = 22.
            if (item instanceof TruncatedText) {
                extraHeight = itemHeight;
                
                if (itemHeight == 0 && context.getBufferWidth() > 176) {
                    extraHeight = context.getHeaderBottom() + 1;
                }
                
                height = extraHeight + lineHeight + extraHeight + 2;
            } else if (item instanceof SplitLabel) {
                extraHeight = itemHeight;
                
                if (itemHeight == 0 && context.getBufferWidth() > 176) {
                    extraHeight = context.getHeaderBottom() + 1;
                }
                
                height = extraHeight + lineHeight + extraHeight + 2;
            } else if (item instanceof LabelPair) {
                // Two stacked lines each with 2 pixels of spacing, overlapped by one row height;
                // for example a line spacing of 14 and a row height of 2 give 14 + 14 + 4 - 2 =
                // 30.
                height = lineHeight + lineHeight
                        + 2 + 2 - context.getRowHeight();
            } else if (item instanceof MultiLineLabel) {
                // The height depends on how many lines the text wraps to at the widget width minus
                // the left and right content insets, capped by maxLines. The renderer's shared
                // lineCount carries the result, so this must be read straight after wrapText.
                MultiLineLabel mi = (MultiLineLabel) item;
                
                int itemWidth = this.width;
                GameScreen riControl = this.context;
                int xOffset = itemWidth;
                
                int i = xOffset;
                Graphics2 riDevice;
                (riDevice = riControl.getRenderer()).wrapText(mi.firstLines, i - riControl.getContentX() - riControl.getContentX(), mi.maxLines);
                
                // Each wrapped line adds lineSpacing - rowHeight + 2; for example a line spacing
                // of 14, a row height of 2 and a lineCount of 2 give 14 * 3 + 2 = 44.
                extraHeight = riControl.getLineSpacing() - riControl.getRowHeight() + 2;
                height = extraHeight * (riDevice.lineCount + 1) + riControl.getRowHeight();
            } else if (item instanceof ThreeLineLabel) {
                height = lineHeight + lineHeight + lineHeight
                        + 2 + 2 + 2 - context.getRowHeight() - context.getRowHeight();
            } else if (item instanceof FourLineLabel) {
                // Four lines (shift by 2 multiplies by 4) plus 2 pixels each, with three
                // row-height overlaps between them.
                extraHeight = lineHeight << 2;
                
                height = extraHeight + 2 + 2 + 2 + 2 - (context.getRowHeight() * 3);
            } else if (item instanceof RadioRenderer) {
                extraHeight = itemHeight;
                
                if (itemHeight == 0 && context.getBufferWidth() > 176) {
                    extraHeight = context.getHeaderBottom() + 1;
                }
                
                height = extraHeight + lineHeight + extraHeight + 2;
            } else if (item instanceof DualLabelRadioRenderer) {
                height = lineHeight + lineHeight + 2 - context.getRowHeight();
            } else if (item instanceof PlaceItem) {
                // Twice the list height plus 4, less headerBottom. The first branch never changes
                // the value, and the second raises anything up to 34 to at least 26, so a place
                // row is never shorter than 26. Example: 14 * 2 + 4 - 2 = 30, which stays 30.
                height = (thumbHeight << 1) + 4 - context.getHeaderBottom();
                
                if (height > 34) {
                    if (height < 34) height = 34;
                } else {
                    if (height < 26) height = 26;
                }
            } else if (item instanceof BoxedLabelRenderer) {
                height = lineHeight + lineHeight + lineHeight
                        + 2 - context.getRowHeight() - context.getRowHeight();
            } else if (item instanceof PagerView) {
                // The pager text is wrapped to two lines at most, in the width left after
                // reserving space on each side for its arrows; this matches the arrow geometry
                // hit-tested in pointerReleased.
                Graphics2 localRenderer = context.getRenderer();
                
                int spaceAllocated = context.getFooterOffset() + context.getHeaderTop();
                int barHeight = localRenderer.alphaLimit >> 1;
                int itemX = spaceAllocated + barHeight + context.getHeaderTop() + context.getFooterOffset();
                
                localRenderer.wrapText(((PagerView) item).currentText, width - (itemX << 1), 2);
                
                // A two-line pager row is one line spacing taller, minus one row-height overlap;
                // otherwise it is sized like a plain single-line row.
                if (localRenderer.lineCount == 2) {
                    height = itemHeight + (lineHeight << 1) - context.getRowHeight() + itemHeight + 2;
                } else {
                    extraHeight = itemHeight;
                    
                    if (itemHeight == 0 && context.getBufferWidth() > 176) {
                        extraHeight = context.getHeaderBottom() + 1;
                    }
                    
                    height = extraHeight + lineHeight + extraHeight + 2;
                }
            } else if (item instanceof IndexedLabel) {
                extraHeight = itemHeight;
                
                if (itemHeight == 0 && context.getBufferWidth() > 176) {
                    extraHeight = context.getHeaderBottom() + 1;
                }
                
                height = extraHeight + lineHeight + extraHeight + 2;
            } else if (item instanceof SectionHeader) {
                height = lineHeight + 2;
            } else {
                // Unknown item types take no space, so they are neither drawn nor hit-testable.
                height = 0;
            }
        }
        
        return height;
    }
    
    /** Scrolls so that the selected item's top is visible. */
    private void scrollToSelectionAbove() {
        // Find selected item top.
        int itemTop = viewportTop;
        // Walks row tops from the first item; when the selected row's top is above the viewport,
        // the offset rises by exactly that gap so the row's top lands on viewportTop. Example:
        // viewportTop 20, offset -60, rows of 22, selection 1 gives a top of -18, so the offset
        // becomes -22.
        itemTop += pixelOffset;
        
        // Get content top.
        int contentTop = viewportTop;
        
        // Find difference.
        int len = items.length;
        for (int i = 0; i < len; i++) {
            if (i == selectedIndex) {
                if (itemTop < contentTop) {
                    pixelOffset += contentTop - itemTop;
                    scrollOffset = -pixelOffset;
                }
            }
            
            itemTop += getItemHeight(i);
        }
    }
    
    /** Scrolls so that the selected item's bottom is visible. */
    private void scrollToSelectionBelow() {
        // Find selected item bottom.
        int itemBottom = viewportTop;
        itemBottom += pixelOffset;
        // Starting one pixel higher makes itemBottom the last pixel row of each item rather than
        // the first row of the next.
        itemBottom -= 1;
        
        // Get viewport bottom.
        int displayBottom = viewportTop;
        displayBottom += viewportHeight;
        
        // Find difference.
        int len = items.length;
        // Adds heights up to and including the selected row, then pulls the content up just enough
        // to show its bottom. Example: viewportTop 20, height 100, offset 0, rows of 22, selection
        // 4 gives a bottom of 129 against 120, so the offset becomes -9.
        for (int i = 0; i < len; i++) {
            itemBottom += getItemHeight(i);
            
            if (i == selectedIndex) {
                if (itemBottom > displayBottom) {
                    pixelOffset -= itemBottom - displayBottom;
                    scrollOffset = -pixelOffset;
                }
                
                break;
            }
        }
    }
    
    /** Returns if selected text overflows. */
    public final boolean selectedTextOverflows() {
        // Picks the main text field of each item type; a four-line label has no single text and an
        // unknown type gets an empty array, so neither can report overflow.
        boolean overflow = false;
        
        // Check type of item.
        char[] selectedText = null;
        Graphics2 riDevice = context.getRenderer();
        
        if (items[selectedIndex] instanceof TruncatedText) {
                selectedText = ((TruncatedText) items[selectedIndex]).text;
        } else if (items[selectedIndex] instanceof SplitLabel) {
                selectedText = ((SplitLabel) items[selectedIndex]).leftText;
        } else if (items[selectedIndex] instanceof LabelPair) {
                selectedText = ((LabelPair) items[selectedIndex]).topText;
        } else if (items[selectedIndex] instanceof MultiLineLabel) {
                selectedText = ((MultiLineLabel) items[selectedIndex]).firstLines;
        } else if (items[selectedIndex] instanceof ThreeLineLabel) {
                selectedText = ((ThreeLineLabel) items[selectedIndex]).firstLine;
        } else if (items[selectedIndex] instanceof FourLineLabel) {
                selectedText = null;
        } else if (items[selectedIndex] instanceof RadioRenderer) {
                selectedText = ((RadioRenderer) items[selectedIndex]).text;
        } else if (items[selectedIndex] instanceof DualLabelRadioRenderer) {
                selectedText = ((DualLabelRadioRenderer) items[selectedIndex]).text;
        } else if (items[selectedIndex] instanceof PlaceItem) {
                selectedText = ((PlaceItem) items[selectedIndex]).title;
        } else if (items[selectedIndex] instanceof BoxedLabelRenderer) {
                selectedText = ((BoxedLabelRenderer) items[selectedIndex]).text;
        } else if (items[selectedIndex] instanceof PagerView) {
                selectedText = ((PagerView) items[selectedIndex]).currentText;
        } else if (items[selectedIndex] instanceof IndexedLabel) {
                selectedText = ((IndexedLabel) items[selectedIndex]).text;
        } else if (items[selectedIndex] instanceof SectionHeader) {
                selectedText = ((SectionHeader) items[selectedIndex]).title;
        } else {
                selectedText = "".toCharArray();
        }
        
        // The same width rule as paint: the 10-pixel scroll bar is subtracted when it is shown,
        // then the content inset is taken off both sides.
        int availableWidth = this.width;
        if (scrollable) {
            availableWidth -= 10;
        }
        
        int textWidth = availableWidth - context.getContentX() - context.getContentX();
        
        // Overflow is only reported when a listener is attached; with no listener this method
        // always returns false.
        if (selectedText != null && selectedText.length > 0) {
            if (listener != null) {
                int w2 = riDevice.measureText(selectedText, 0, selectedText.length - 1);
                if (w2 > textWidth) {
                    overflow = true;
                }
            }
        }
        
        return overflow;
    }
    
    /**
     * Handles a pointer press at the given position.
     */
    public final void pointerPressed(int x, int y) {
        // An empty list ignores presses entirely, so pointerDragging keeps its previous value.
        if (items.length == 0) {
            return;
        }
        
        // The press time and position are the reference points pointerDragged uses to filter out
        // jitter.
        lastPointerTime = System.currentTimeMillis();
        
        pointerX = x;
        pointerY = y;
        
        // A press in the band just below the list viewport is taken as a footer tap.
        // pointerDragging is set so that the release is processed, and item hit testing is
        // skipped.
        if (editable && t9Mode) {
            inScrollZone = false;
            
            int footerY = viewportTop + viewportHeight;
            
            if (y >= footerY && y <= footerY + context.getFooterHeight()) {
                inScrollZone = true;
                pointerDragging = true;
                return;
            }
        }
        
        // Row tops start at viewportTop plus the scroll offset, the same origin that paint uses.
        int itemY = viewportTop + pixelOffset;
        getItemHeight(0);
        int len = items.length;
        
        int x0 = this.x;
        int x1 = this.x + this.width - 1;
        
        int y1 = viewportTop + viewportHeight - 1;
        
        // Both bounds are inclusive, so a y on the boundary between two rows belongs to the upper
        // row. Presses on the viewport's last pixel row are ignored, and the loop stops at the
        // first hit.
        for (int index = 0; index < len; index++) {
            int itemHeight = getItemHeight(index);
            int y2 = itemY + itemHeight;
            
            // Item coordinates should be within viewport.
            if (x >= x0 && x <= x1 && y >= itemY && y <= y2
                    && y < y1) {
                pressedIndex = index;
                pressTop = itemY;
                pressBottom = y2;
                
                pointerDragging = true;
                
                // Change selected index?
                if (selectedIndex != pressedIndex) {
                    if (listener != null) {
                        listener.onSelectionChanged(pressedIndex);
                    }
                    
                    selectedIndex = index;
                }
                
                paint();
                
                // Flush changes.
                context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
                context.flushRegion(1);
                
                break;
            }
            
            itemY += itemHeight;
        }
    }
    
    /**
     * Handles a pointer drag to the given position.
     */
    public final void pointerDragged(int x, int y) {
        // Drags on empty or non-scrolling lists are ignored; the press state stays as it was, so
        // the release still acts as a tap.
        if (items.length == 0) {
            return;
        }
        
        // If not scrollable, ignore.
        if (!scrollable) {
            return;
        }
        
        // Calculate x, y diffs.
        int dx = x - this.pointerX;
        int dy = y - this.pointerY;
        
        // Check time.
        long pointerDiff = System.currentTimeMillis() - lastPointerTime;
        // In the first 500 ms after the press, moves that stay within 9 pixels of the last
        // accepted position are dropped. Because pointerX and pointerY only change when a move
        // passes this filter, small moves add up until they exceed the threshold.
        boolean pointerSlow = false;
        if (pointerDiff < 500) {
            // Ignore small moves shortly after the press.
            if (dx > -10 && dx < 10 && dy > -10 && dy < 10) {
                pointerSlow = true;
            }
        }
        
        if (pointerSlow) {
            return;
        }
        
        // Update pointer coordinates.
        pointerX = x;
        pointerY = y;
        
        // Scroll by the vertical difference.
        if (dy > 0) {
            // Scroll up.
            int vertOffset = pixelOffset + dy;
            
            // The condition reduces to vertOffset > 0, so dragging down can never move the first
            // item below viewportTop.
            if (viewportTop - vertOffset < viewportTop) {
                pixelOffset = 0;
            } else {
                pixelOffset = vertOffset;
            }
            
            scrollOffset = -pixelOffset;
            // Any drag that scrolls cancels the tap, so the following release neither activates an
            // item nor hits the footer.
            pointerDragging = false;
            
            paint();
            
            // Flush changes.
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
            context.flushRegion(2);

        } else if (dy < 0) {
            // Scroll down.
            int vertOffset = pixelOffset + dy;
            
            // Dragging up stops when the content bottom would rise above the viewport bottom; the
            // clamp is viewportHeight - contentHeight + 1. Example: a content height of 300 and a
            // viewport of 120 give a smallest offset of -179.
            if (viewportTop + contentHeight + vertOffset > viewportTop + viewportHeight) {
                pixelOffset = vertOffset;
            } else {
                pixelOffset = viewportTop + viewportHeight
                        - (viewportTop + contentHeight - 1);
            }
            
            scrollOffset = -pixelOffset;
            pointerDragging = false;
            
            paint();
            
            // Flush changes.
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
            context.flushRegion(2);
        }
    }
    
    /**
     * Handles a pointer release at the given x position.
     */
    public final void pointerReleased(int x) {
        // Only x is passed in, so every test below works on the horizontal position of the release
        // alone.
        if (items.length == 0) {
            return;
        }
        
        // pointerDragging is still set only if the press hit an item or the footer and no
        // scrolling drag followed.
        if (pointerDragging) {
            pointerDragging = false;
            
            MenuItem firstItem;
            // When the first item is a pager, the columns holding its arrows are tested before
            // anything else. Any release in those columns pages the selected item, which after the
            // press is the row that was tapped.
            if ((firstItem = items[0]) instanceof PagerView) {
                // Leave room for the scroll bar.
                int availableWidth;
                if (scrollable) {
                    availableWidth = this.width - 10;
                } else {
                    availableWidth = this.width;
                }
                
                // Example: footer offset 2, content inset 3, alphaLimit 10 give x0 7 and extra 19;
                // with x 0 and width 240, left is 199 and right 220. x 199..220 pages back and
                // 221..239 pages forward, since the first test includes 220.
                int midX = context.getFooterOffset() + context.getFooterOffset();
                int x0 = midX + context.getContentX();
                
                Graphics2 ctlDevice = context.getRenderer();
                int extra = x0 + (ctlDevice.alphaLimit >> 1) + x0;
                int left = (this.x + availableWidth) - 1 - (extra << 1) - context.getFooterOffset();
                int right = left + extra + context.getFooterOffset();
                
                // Previous-page arrow.
                if (x >= left && x <= right) {
                    activateSelected();
                    
                    return;
                }
                
                // Next-page arrow.
                if (x >= right && x < this.x + this.width) {
                    decrementSelected();
                    
                    return;
                }
            }
            
            // A footer tap selects by the letter range under x and never activates an item.
            if (inScrollZone) {
                // The spare width is shared among six equal gaps, one before each of the five
                // labels and one after the last. When the labels are wider than the widget, their
                // total width is used as the basis instead.
                int highlightViewportX0 = widthAD + widthEH + widthIL
                        + widthMQ + widthRZ;
                
                int items;
                if (highlightViewportX0 < this.width) {
                    items = this.width - highlightViewportX0;
                } else {
                    items = highlightViewportX0;
                }
                
                int itemWidth = items / 6;
                int gap = itemWidth;
                int spacing = itemWidth >> 1;
                
                // Each range's zone extends half a gap past its label on each side, so
                // neighbouring zones meet midway between labels. These positions are measured from
                // 0, not from this.x.
                gap += widthAD;
                gap += spacing;
                if (x < gap) {
                    // a-d
                    char[] cycle = { 'a', 'b', 'c', 'd' };
                    // Repeated taps on the same range narrow the set of allowed first letters. The
                    // first tap accepts a-d, the second b-d, the third c-d, the fourth d, and the
                    // fifth starts over at a-d.
                    if (lastRange != 1 || cycleIndexAD == cycle.length) {
                        cycleIndexAD = 0;
                    }
                    
                    selectByPrefix(cycle, cycleIndexAD);
                    cycleIndexAD++;
                    lastRange = 1;
                    
                    return;
                }
                
                int x0 = gap;
                gap += spacing;
                gap += widthEH;
                gap += spacing;
                if (x >= x0 && x <= gap) {
                    // e-h
                    char[] cycle = { 'e', 'f', 'g', 'h' };
                    if (lastRange != 2 || cycleIndexEH == cycle.length) {
                        cycleIndexEH = 0;
                    }
                    
                    selectByPrefix(cycle, cycleIndexEH);
                    cycleIndexEH++;
                    lastRange = 2;
                    
                    return;
                }
                
                x0 = gap;
                gap += spacing;
                gap += widthIL;
                gap += spacing;
                if (x >= x0 && x <= gap) {
                    // i-l
                    char[] cycle = { 'i', 'j', 'k', 'l' };
                    if (lastRange != 3 || cycleIndexIL == cycle.length) {
                        cycleIndexIL = 0;
                    }
                    
                    selectByPrefix(cycle, cycleIndexIL);
                    cycleIndexIL++;
                    lastRange = 3;
                    
                    return;
                }
                
                x0 = gap;
                gap += spacing;
                gap += widthMQ;
                gap += spacing;
                if (x >= x0 && x <= gap) {
                    // m-q
                    char[] cycle = { 'm', 'n', 'o', 'p', 'q' };
                    if (lastRange != 4 || cycleIndexMQ == cycle.length) {
                        cycleIndexMQ = 0;
                    }
                    
                    selectByPrefix(cycle, cycleIndexMQ);
                    cycleIndexMQ++;
                    lastRange = 4;
                    
                    return;
                }
                
                x0 = gap;
                gap += widthRZ;
                // The last zone has no right edge, so any x past the m-q zone selects in r-z.
                if (x >= x0) {
                    // r-z
                    char[] cycle = { 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z' };
                    if (lastRange != 5 || cycleIndexRZ == cycle.length) {
                        cycleIndexRZ = 0;
                    }
                    
                    selectByPrefix(cycle, cycleIndexRZ);
                    cycleIndexRZ++;
                    lastRange = 5;
                    
                    return;
                }
                
                return;
            }
            
            // Make the item visible.
            int y0 = 0 + viewportTop;
            // The pressed row's extents were recorded at press time. Here pixelOffset moves just
            // enough to show the whole row, without repainting, so the change appears on the next
            // paint.
            int y1 = 0 + viewportTop + viewportHeight;
            
            // Scroll up or down to make item visible.
            if (pressTop < y0) {
                pixelOffset += y0 - pressTop;
                scrollOffset = -pixelOffset;
            } else if (pressBottom > y1) {
                pixelOffset -= pressBottom - y1;
                scrollOffset = -pixelOffset;
            }
            
            int selectedIndex = this.selectedIndex;
            
            // Activation always refers to the current selection, which pointerPressed has already
            // moved to the tapped row.
            notifySelectionChanged();
        }
    }
    
    private void notifySelectionChanged() {
        // Activation is reported through onItemActivated, unlike the onSelectionChanged calls used
        // for highlight moves.
        if (listener != null) {
            listener.onItemActivated(selectedIndex);
        }
    }
    
    /**
     * Sums every item height into contentHeight and sets the scrollable flag when the content is
     * taller than the viewport. It runs on every paint, so the scroll bar appears or disappears as
     * items change.
     */
    private void updateScrollable(int availableWidth) {
        // Calculate content height.
        int len = items.length;
        contentHeight = 0;
        
        for (int index = 0; index < len; index++) {
            contentHeight += getItemHeight(index);
        }
        
        if (contentHeight > viewportHeight) {
            if (!scrollable) {
                // Only recalculate if the scrollable state has changed.
                scrollable = true;
                
                // Once scrollable is true, the nested call recomputes the same contentHeight and
                // falls through without another recursion, so it goes at most one level deep.
                updateScrollable(availableWidth - 10);
                
                return;
            }
        } else {
            scrollable = false;
        }
    }
    
    /**
     * Paint items.
     */
    public final void paint() {
        Graphics2 riDevice = context.getRenderer();
        
        int hInc = context.getHeaderTop();
        int y0 = context.getHeaderBottom();
        int x0 = context.getContentX();
        
        int iconHeight = context.getRowHeight();
        int itemHeight = context.getListHeight();
        int itemHeight1 = context.getFooterOffset();
        
        // The whole widget area is cleared before anything is drawn, so each paint redraws from
        // scratch.
        riDevice.fillClippedRegionFromBorder(this.x, this.y, this.x + this.width - 1, this.y + this.height - 1);
        
        // Empty list or all items visible: paint the hints.
        if (items == null || items.length == 0 || visibleItemCount == items.length) {
            // With several visible items or none, only the hints are painted and the method
            // returns early. With exactly one, the hints go below that item and painting
            // continues.
            if (visibleItemCount != 1) {
                paintHints(this.x + iconHeight, viewportTop + pixelOffset + itemHeight);
                return;
            }
            
            // Hints are drawn again at the end of paint for this case, so they end up on top of
            // the rows painted in between.
            paintHints(this.x + x0, viewportTop + pixelOffset + itemHeight + getItemHeight(0));
        }
        
        // Calculate content dimensions.
        updateScrollable(this.width);
        
        // Calculate content width.
        int fillX0 = this.x;
        // Background rows start at the scrolled first-item top; fillX1 stops before the scroll bar
        // when it is shown.
        int fillY0 = viewportTop + pixelOffset;
        int fillX1 = fillX0 + this.width;
        int availableWidth = this.width;
        if (scrollable) {
            availableWidth -= 10;
            fillX1 -= 10;
        }
        // The text width removes the left and right content insets, the same rule
        // selectedTextOverflows uses.
        int textWidth = availableWidth - x0 - x0;
        
        if (getItemHeight(0) == 0) {
            context.getLineSpacing();
            context.getLineSpacing();
            context.getRowHeight();
        }
        
        // Paint background.
        int len = this.items.length;
        // flipColor alternates per unselected row, but both branches set the same gray, so every
        // unselected row looks the same.
        boolean flipColor = false;
        int y = 0;
        
        int screenWidth = viewportTop + viewportHeight;
        int lineSpacing = context.getLineSpacing();
        
        int itemHeight4;
        // Rows are filled until the viewport bottom, even past the last item, so an empty area
        // under a short list is still striped with blank rows.
        while (fillY0 < screenWidth) {
            if (y < len) {
                itemHeight4 = getItemHeight(y);
            } else {
                // Height of an empty filler row.
                int padding = itemHeight1;
                // Filler rows past the last item use the plain single-line row height computed in
                // getItemHeight.
                if (itemHeight1 == 0 && context.getBufferWidth() > 176) {
                    padding = context.getHeaderBottom() + 1;
                }
                itemHeight4 = padding + lineSpacing + padding + 2;
            }
            
            int cy0 = viewportTop + viewportHeight;
            // A row is filled only if any part of it overlaps the viewport. The clip keeps partial
            // rows at the top and bottom from spilling outside the list.
            int y11 = fillY0 + itemHeight4 - 1;
            
            // Clip region to visible extents.
            int clipY1 = viewportTop + viewportHeight - 1;
            
            // Constrain clip bottom to canvas height.
            if (clipY1 > context.getViewHeight()) {
                clipY1 = context.getViewHeight() - 1;
            }
            
            // Resize clip region.
            riDevice.setBounds(fillX0, viewportTop, fillX1 - 1, clipY1);
            
            // Ensure fill is within clip region.
            if (fillY0 < cy0 && y11 > viewportTop) {
                riDevice.textColor = 16777215;
                
                // The separator at a row's top is drawn only when that top is inside the viewport,
                // so a partly scrolled-off row has no line at the viewport edge.
                if (fillY0 >= viewportTop) {
                    // Use separator line color.
                    riDevice.fillColor = 5592405;
                    
                    // Draw clipped separator line.
                    riDevice.drawHLineClipped(fillX0, fillX1, fillY0);                    
                }
                
                // The fill starts one pixel below the separator and is two pixels shorter than the
                // row, leaving the next row's separator pixel free.
                if (y == selectedIndex) {
                    // Use fill gradient.
                    riDevice.fillGradientV(16303248, 16291636, fillX0, fillY0 + 1, availableWidth, itemHeight4 - 2);
                    
                    riDevice.textColor = 0;
                } else {
                    // Toggle the row flag; both rows use the same gray.
                    if (flipColor == true) {
                        flipColor = false;
                        
                        riDevice.textColor = 4473924;
                    } else {
                        flipColor = true;
                        
                        riDevice.textColor = 4473924;
                    }
                    
                    // Fill background.
                    riDevice.fillRect(fillX0, fillY0 + 1, availableWidth, itemHeight4 - 2);
                    
                    // Activate white color.
                    riDevice.textColor = 16777215;
                }
            }
            
            // Stepping y past the item count keeps generating filler rows until fillY0 reaches the
            // viewport bottom.
            fillY0 += itemHeight4;
            
            // Increment index.
            y++;
        }
        
        int indexTop = viewportTop;
        indexTop += pixelOffset;
        
        for (int lineStartY = 0; lineStartY < len; lineStartY++) {
            // Calculate the extents of the current item.
            itemHeight4 = getItemHeight(lineStartY);
            
            // The second pass draws item contents over the backgrounds. The origin and the per-row
            // heights are the same as in the first pass, so text lines up with its row.
            int y4 = indexTop;
            int itemHeight3 = itemHeight4;
            
            y4 += itemHeight3 - 1;
            
            // Clip region to visible extents.
            itemHeight3 = viewportTop;
            itemHeight3 += viewportHeight - 1;
            
            // Constrain clip bottom to canvas height.
            if (itemHeight3 > context.getViewHeight()) {
                itemHeight3 = context.getViewHeight() - 1;
            }
            
            // Resize clip region.
            riDevice.setBounds(fillX0, viewportTop, fillX1 - 1, itemHeight3);
            
            // Constrain to clip region.
            if (indexTop < viewportTop + viewportHeight && y4 > viewportTop) {
                // Use highlight font?
                if (lineStartY == selectedIndex) {
                    riDevice.textColor = 0;
                } else {
                    // Activate white color.
                    riDevice.textColor = 16777215;
                }

                // Each item type draws itself using its own draw method; the boolean tells it
                // whether it is the highlighted row.
                if (items[lineStartY] instanceof TruncatedText) {
                    ((TruncatedText) items[lineStartY]).drawEntry(
                        fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context
                    );
                } else if (items[lineStartY] instanceof SplitLabel) {
                    ((SplitLabel) items[lineStartY]).drawEntry(fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof LabelPair) {
                    ((LabelPair) items[lineStartY]).drawEntry(fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof MultiLineLabel) {
                    ((MultiLineLabel) items[lineStartY]).drawEntry(fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof ThreeLineLabel) {
                    ((ThreeLineLabel) items[lineStartY]).drawEntry(fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof FourLineLabel) {
                    ((FourLineLabel) items[lineStartY]).drawLines(fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof RadioRenderer) {
                    // Radio items carry their own selected flag, which is rewritten on every paint
                    // before they draw.
                    RadioRenderer ri = (RadioRenderer) items[lineStartY];
                    if (lineStartY == selectedIndex) {
                        ri.selected = true;
                    } else {
                        ri.selected = false;
                    }
                    ri.draw(fillX0, indexTop, availableWidth, itemHeight4);
                } else if (items[lineStartY] instanceof DualLabelRadioRenderer) {
                    DualLabelRadioRenderer di = (DualLabelRadioRenderer) items[lineStartY];
                    if (lineStartY == selectedIndex) {
                        di.selected = true;
                    } else {
                        di.selected = false;
                    }
                    di.draw(fillX0, indexTop, availableWidth, itemHeight4);
                } else if (items[lineStartY] instanceof PlaceItem) {
                    PlaceItem pi = (PlaceItem) items[lineStartY];
                    
                    LocationMapView mapDisplay = owner.getMapScreen().getMapView();
                    
                    int itemHeight5;
                    boolean boldFont = false;
                    // A state of 2 draws the marker in bold; any state above 0 draws a marker.
                    if (pi.state == 2) {
                        boldFont = true;
                    }
                    
                    // Determine height of place item.
                    if (itemHeight4 > 34) {
                        // Paint large item.
                        if (itemHeight4 > 32) {
                            int barY = indexTop;
                            // A tall row centres the 32-pixel icon vertically; coordinates are
                            // shifted left by 16 because the symbol calls take 16.16 fixed-point
                            // positions.
                            int iconY = (itemHeight4 >> 1) - 16;
                            barY += iconY;
                            
                            int iconXFixed = fillX0;
                            iconXFixed += hInc;
                            
                            mapDisplay.drawLargeSymbolAt(iconXFixed << 16, barY << 16, pi.icon);
                            
                            // Draw the state marker.
                            if (pi.state > 0) {
                                riDevice.drawMarker(fillX0 + hInc, indexTop + ((itemHeight4 >> 1) - 16), 4473924, boldFont);
                            }
                        } else {
                            int barY = indexTop;
                            
                            int iconXFixed = fillX0;
                            iconXFixed += hInc;
                            
                            mapDisplay.drawLargeSymbolAt(iconXFixed << 16, barY << 16, pi.icon);
                            
                            // Draw the state marker.
                            if (pi.state > 0) {
                                riDevice.drawMarker(fillX0 + hInc, indexTop, 4473924, boldFont);
                            }
                        }
                        
                        // itemHeight5 is the text indent: the header inset plus the icon width, 32
                        // for large icons and 24 for small ones.
                        itemHeight5 = hInc + 32;
                    } else {
                        // Paint small item.
                        if (itemHeight4 > 24) {
                            int barY = indexTop;
                            // Because getItemHeight never returns less than 26, this branch always
                            // applies to small rows and the 24-pixel icon is centred.
                            int iconY = (itemHeight4 >> 1) - 12;
                            barY += iconY;
                            
                            int iconXFixed = fillX0;
                            iconXFixed += hInc;
                            
                            mapDisplay.drawSymbolAt(iconXFixed << 16, barY << 16, pi.icon);
                            
                            // Draw the state marker.
                            if (pi.state > 0) {
                                riDevice.drawMarker(fillX0 + hInc, indexTop + ((itemHeight4 >> 1) - 12), 4473924, boldFont);
                            }
                        } else {
                            int barY = indexTop;
                            
                            int iconXFixed = fillX0;
                            iconXFixed += hInc;
                            
                            mapDisplay.drawSymbolAt(iconXFixed << 16, barY << 16, pi.icon);
                            
                            // Draw the state marker.
                            if (pi.state > 0) {
                                riDevice.drawMarker(fillX0 + hInc, indexTop, 4473924, boldFont);
                            }
                        }
                        
                        itemHeight5 = hInc + 24;
                    }
                    
                    // Activate title color.
                    if (lineStartY == selectedIndex) {
                        riDevice.textColor = 0;
                    } else {
                        // Activate white color.
                        riDevice.textColor = 16777215;
                    }
                    
                    // Paint title.
                    if (pi.title != null && pi.title.length > 0) {
                        // Text goes right of the icon, so the width it may use is the content
                        // width minus the icon indent.
                        if (riDevice.measureText(pi.title, 0, pi.title.length - 1) <= textWidth - itemHeight5) {
                            riDevice.drawText(pi.title, 0, pi.title.length - 1, fillX0 + itemHeight5 + x0, indexTop + 1 + y0 + riDevice.alphaLimit);
                        } else {
                            // Shorten until the text fits.
                            int trimDec = 1;
                            // The loop drops one more trailing character per pass until the
                            // remaining prefix fits in the width.
                            int str = 0;
                            while (str == 0) {
                                if (riDevice.measureText(pi.title, 0, pi.title.length - 1 - trimDec) > textWidth - itemHeight5) {
                                    trimDec++;
                                } else {
                                    str = 1;
                                }
                            }
                            
                            // Generate truncated text.
                            trimDec = Math.max(1, pi.title.length - 1 - trimDec);
                            // Converts the count into a length with two dots at the end. Example:
                            // a 10-character title that fits with trimDec 3 gives trimDec 6,
                            // copies 5 characters, sets dots at 5 and 6, and draws indices 0..6.
                            char[] charArray = new char[trimDec + 1];
                            System.arraycopy(pi.title, 0, charArray, 0, trimDec - 1);
                            charArray[trimDec] = '.';
                            charArray[trimDec - 1] = '.';
                            
                            riDevice.drawText(charArray, 0, trimDec, fillX0 + itemHeight5 + x0, indexTop + 1 + y0 + riDevice.alphaLimit);
                        }
                    }
                    
                    // Paint subtitle.
                    if (pi.subtitle != null && pi.subtitle.length > 0) {
                        if (lineStartY == selectedIndex) {
                            // Activate dark gray color.
                            riDevice.textColor = 2236962;
                        } else {
                            // Activate light gray color.
                            riDevice.textColor = 14540253;
                        }
                        
                        // The subtitle is placed one list height below the title, in a gray that
                        // depends on whether the row is selected, and is shortened the same way.
                        if (riDevice.measureText(pi.subtitle, 0, pi.subtitle.length - 1) <= textWidth - itemHeight5) {
                            riDevice.drawText(pi.subtitle, 0, pi.subtitle.length - 1, fillX0 + itemHeight5 + x0, indexTop + 3 + itemHeight + riDevice.alphaLimit);
                        } else {
                            // Shorten until the text fits.
                            int trimDec = 1;
                            int str = 0;
                            while (str == 0) {
                                if (riDevice.measureText(pi.subtitle, 0, pi.subtitle.length - 1 - trimDec) > textWidth - itemHeight5) {
                                    trimDec++;
                                } else {
                                    str = 1;
                                }
                            }
                            
                            // Generate truncated text.
                            trimDec = Math.max(1, pi.subtitle.length - 1 - trimDec);
                            char[] charArray = new char[trimDec + 1];
                            System.arraycopy(pi.subtitle, 0, charArray, 0, trimDec - 1);
                            charArray[trimDec] = '.';
                            charArray[trimDec - 1] = '.';
                            
                            riDevice.drawText(charArray, 0, trimDec, fillX0 + itemHeight5 + x0, indexTop + 4 + itemHeight + riDevice.alphaLimit);
                        }
                    }
                } else if (items[lineStartY] instanceof BoxedLabelRenderer) {
                    ((BoxedLabelRenderer) items[lineStartY]).drawBoxed(fillX0, indexTop, availableWidth, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof PagerView) {
                    ((PagerView) items[lineStartY]).drawItem(fillX0, indexTop, availableWidth, itemHeight4, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof IndexedLabel) {
                    ((IndexedLabel) items[lineStartY]).drawItem(fillX0, indexTop, availableWidth, itemHeight4, (lineStartY == selectedIndex), context);
                } else if (items[lineStartY] instanceof SectionHeader) {
                    SectionHeader section;
                    (section = (SectionHeader) items[lineStartY]).drawSection(fillX0, indexTop, availableWidth, itemHeight4, context);
                }
            }
            
            indexTop += itemHeight4;
        }
        
        // Draw the scroll bar.
        int cy;
        // The scroll bar is a 10-pixel strip at the widget's right edge; paint has already
        // excluded this strip from row widths.
        if (scrollable) {
            // Clip region to visible extents.
            cy = viewportTop;
            cy += viewportHeight - 1;
            
            // Constrain clip bottom to canvas height.
            if (cy > context.getViewHeight()) {
                cy = context.getViewHeight() - 1;
            }
            
            // Resize clip region.
            riDevice.setBounds(this.x, viewportTop, this.x + this.width - 1, cy);
            
            // Thumb size and position in 16.16 fixed point.
            long t = (viewportHeight << 16);
            int thumbTop = 0;
            int thumbHeight;
            
            if (contentHeight < viewportHeight) {
                thumbHeight = viewportHeight;
            } else {
                // trackOverlap is viewportHeight / contentHeight in 16.16 fixed point. The thumb
                // height is viewportHeight times that ratio and its top is scrollOffset times it,
                // both rounded by adding 32768. Example: 120 over 300 gives a ratio of 26214, a
                // thumb of 48, and a top of 36 at scrollOffset 90.
                long trackOverlap = (t << 32) / (contentHeight << 16) >> 16;
                
                thumbHeight = (int) ((t * trackOverlap >> 16) + 32768L >> 16);
                thumbTop = (int) (((scrollOffset << 16) * trackOverlap >> 16) + 32768L >> 16);
            }
            
            riDevice.textColor = 3355443;
            // The track is filled, two centre lines are drawn at offsets 4 and 5, and an
            // 8-pixel-wide thumb with a gradient fills the inside.
            riDevice.fillRect(this.x + this.width - 10, viewportTop, 10, viewportHeight);
            riDevice.fillColor = 13421772;
            riDevice.drawVLineClipped(this.x + this.width - 10 + 4, viewportTop, viewportTop + viewportHeight);
            riDevice.fillColor = 13421772;
            riDevice.drawVLineClipped(this.x + this.width - 10 + 5, viewportTop, viewportTop + viewportHeight);
            riDevice.fillGradientH(13421772, 8947848,
                    this.x + this.width - 10 + 1,
                    viewportTop + thumbTop,
                    8, thumbHeight
            );
        }
        
        // The footer occupies the band that setBounds took off the viewport, so it is drawn
        // outside the list's clip area.
        if (editable && t9Mode) {
            // Draw footer.
            int footerHeaderY = viewportTop + viewportHeight;
            
            // Determine size of footer.
            itemHeight4 = footerHeaderY;
            itemHeight4 += context.getFooterHeight();
            
            // Constrain clip bottom to canvas height.
            if (itemHeight4 > context.getViewHeight()) {
                itemHeight4 = context.getViewHeight() - 1;
            }
            
            // Reset clip region.
            riDevice.setBounds(0, footerHeaderY, this.x + this.width - 1, itemHeight4);
            
            riDevice.fillColor = 0;
            // Two one-pixel top border lines; the post-increments move footerHeaderY past them, so
            // the gradient below starts under them.
            riDevice.drawHLineClipped(this.x, this.x + this.width - 1, footerHeaderY++);
            riDevice.fillColor = 8947848;
            riDevice.drawHLineClipped(this.x, this.x + this.width - 1, footerHeaderY++);
            
            // The same six-gap layout as pointerReleased, so the drawn labels line up with the tap
            // zones.
            int highlightViewportX0 = widthAD + widthEH + widthIL
                    + widthMQ + widthRZ;
            int gap;
            int itemWidth;
            if (highlightViewportX0 < this.width) {
                gap = this.width - highlightViewportX0;
                itemWidth = gap / 6;
            } else {
                gap = highlightViewportX0;
                itemWidth = gap / 6;
            }
            
            // Draw footer background.
            riDevice.fillGradientV(6710886, 4473924, this.x, footerHeaderY, this.width, context.getFooterHeight() - 2);
            riDevice.textColor = 16777215;
            
            // Labels are placed left to right, each after a gap of itemWidth.
            int labelX = this.x;
            labelX += itemWidth;
            itemHeight4 = footerHeaderY;
            itemHeight4 += context.getFooterOffset();
            itemHeight4 += context.getRowHeight();
            itemHeight4 += riDevice.alphaLimit;
            // The baseline goes below the footer's top border by the footer offset, one row height
            // and alphaLimit, less one pixel.
            int textY = itemHeight4 - 1;
            
            // Draw words.
            riDevice.drawText(labelAD, labelX, textY);
            
            labelX += widthAD + itemWidth;
            
            riDevice.drawText(labelEH, labelX, textY);
            
            labelX += widthEH + itemWidth;
            
            riDevice.drawText(labelIL, labelX, textY);
            
            labelX += widthIL + itemWidth;
            
            riDevice.drawText(labelMQ, labelX, textY);
            
            labelX += widthMQ + itemWidth;
            
            riDevice.drawText(labelRZ, labelX, textY);
        }

        // When exactly one item is visible, the hints are drawn again so they sit on top of the
        // rows painted since the first call.
        if (visibleItemCount == items.length) {
            if (visibleItemCount == 1) {
                paintHints(this.x + x0, viewportTop + pixelOffset + itemHeight + getItemHeight(0));
            }
        }

        // Constrain clip bottom to canvas height.
        cy = viewportTop;
        // The clip is set back to the list viewport, so anything drawn after paint is limited to
        // the list area.
        cy += viewportHeight - 1;
        
        if (cy > context.getViewHeight()) {
            cy = context.getViewHeight() - 1;
        }
        
        // Reset control clip region.
        riDevice.setBounds(this.x, viewportTop, this.x + this.width - 1, cy);
    }
    
    /**
     * Paints listener hints.
     */
    private void paintHints(int s, int y) {
        // s is the left x of the second hint; y is the top of the first hint line. The second hint
        // starts half a line below the last line of the first.
        Graphics2 riDevice = context.getRenderer();
        
        int x0 = context.getContentX();
        int iconHeight = context.getRowHeight();
        int itemHeight = context.getListHeight();
        
        riDevice.textColor = 16777215;
        
        // Calculate available width.
        int availableWidth = (this.width) - x0 - x0;
        
        // Draw the centered hint.
        if (leftHint != null) {
            // wordBuffer and yBuffer hold the first and last index of each wrapped line, and the
            // code that follows reads at most two of them.
            riDevice.wrapTextWithBreak(leftHint, availableWidth, 2, 0);
            
            // Calculate maximum line width.
            int maxLineWidth;
            // The wider of the lines sets one shared left x, so the centred lines share that left
            // edge.
            if (riDevice.lineCount == 1) {
                maxLineWidth = riDevice.measureText(leftHint, riDevice.wordBuffer[0], riDevice.yBuffer[0]);
            } else {
                int w2 = riDevice.measureText(leftHint, riDevice.wordBuffer[0], riDevice.yBuffer[0]);
                int w3 = riDevice.measureText(leftHint, riDevice.wordBuffer[1], riDevice.yBuffer[1]);
                
                // Determine max width.
                if (w2 > w3) {
                    maxLineWidth = w2;
                } else {
                    maxLineWidth = w3;
                }
            }
            
            // Draw each line in the label.
            for (int lineLabelY = 0; lineLabelY < riDevice.lineCount; lineLabelY++) {
                // Justify to center.
                riDevice.drawText(leftHint, riDevice.wordBuffer[lineLabelY], riDevice.yBuffer[lineLabelY],
                        (this.width >> 1) - (maxLineWidth >> 1),
                        y + riDevice.alphaLimit
                );
                
                // Loop to next line.
                y += itemHeight;
            }
        }
        
        // Position of the second hint.
        int rightY = y + (itemHeight >> 1);
        
        // Draw the second hint below.
        if (rightHint != null) {
            // The second hint is wrapped with a limit of 4 instead of 2 and drawn left-aligned at
            // s plus the content inset.
            riDevice.wrapTextWithBreak(rightHint, availableWidth, 4, 0);
            
            // Draw each line in the label.
            for (int rightHintLineIndex = 0; rightHintLineIndex < riDevice.lineCount; rightHintLineIndex++) {
                // Left-aligned.
                riDevice.drawText(rightHint, riDevice.wordBuffer[rightHintLineIndex], riDevice.yBuffer[rightHintLineIndex],
                        s + x0,
                        rightY + 1 + iconHeight + riDevice.alphaLimit
                );
                
                // Loop to next line.
                rightY += itemHeight;
            }
        }
    }

    /**
     * Selects item by prefix characters.
     */
    private void selectByPrefix(char[] chars, int offset) {
        // Looks for the first item whose label's first letter, lowercased, equals any character of
        // chars from offset to the end. Only DualLabelRadioRenderer and TruncatedText labels are
        // read.
        int length = 0;
        length = items.length;
        
        int prefixLength = 0;
        prefixLength = chars.length;
        
        char[] txt = null;
        
        // Items are scanned in order, so the first matching item wins even if a later one also
        // matches.
        for (int index = 0; index < length; index++) {
            // Get text label.
            if (items[index] instanceof DualLabelRadioRenderer) {
                txt = ((DualLabelRadioRenderer) items[index]).text;
            } else if (items[index] instanceof TruncatedText) {
                txt = ((TruncatedText) items[index]).text;
            }
            
            if (txt != null && txt.length > 0) {
                char itemPrefix = txt[0];
                
                // Compare with input characters.
                String prefixString = String.valueOf(itemPrefix);
                // Only the item's letter is lowercased; the input characters are compared
                // unchanged, so they should be lowercase.
                String inPrefixString = prefixString.toLowerCase();
                
                for (int inIndex = offset; inIndex < prefixLength; inIndex++) {
                    char testPrefix = chars[inIndex];
                    
                    if (inPrefixString.charAt(0) == testPrefix) {
                        // Moving to a match above or below the selection notifies the listener,
                        // scrolls the matching edge into view, and repaints.
                        if (index < selectedIndex) {
                            selectedIndex = index;
                            
                            // Notify changed.
                            if (listener != null) {
                                listener.onSelectionChanged(selectedIndex);
                            }
                            
                            scrollToSelectionAbove();
                            
                            paint();
                            
                            // Flush changes.
                            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());            
                            context.flushRegion(1);
                        } else if (index > selectedIndex) {
                            // If the first match is already selected, nothing changes, and the
                            // return below still ends the search.
                            selectedIndex = index;
                            
                            // Notify changed.
                            if (listener != null) {
                                listener.onSelectionChanged(selectedIndex);
                            }
                            
                            scrollToSelectionBelow();
                            
                            paint();
                            
                            // Flush changes.
                            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());            
                            context.flushRegion(1);
                        }
                        
                        // Stop at the first match.
                        return;
                    }
                }
            }
        }
    }
}
