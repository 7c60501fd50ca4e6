/*
 * Keeps up to 20 child widgets in a vertical list, scrolls them together by one shared offset, and
 * tracks which one is selected. Each scroll change passes the box top plus scrollOffset to every
 * child through setOffset, and stores the negated value in scrollPos for the scrollbar thumb.
 * Selection moves by keys, by selectItem, or by touch: pressAt picks the item under the point,
 * dragTo scrolls once movement passes a threshold and cancels the tap, and release then selects
 * the item or reports an action. layout must run after the children are added, because it sets the
 * visible edges and the scrollable flag.
 */
package unnamed;

public final class ScrollBox extends Widget {

    private MainController host;
    /**
     * Holds the negated scrollOffset and is used only to place the scrollbar thumb.
     */
    private int scrollPos;
    /**
     * This vertical shift applies to all children. Zero shows the top of the content, and more
     * negative values show content further down.
     */
    private int scrollOffset;
    private boolean scrollable;
    /**
     * Sum of the child heights, recomputed only in updateScrollable.
     */
    private int contentHeight;
    private int touchX;
    private int touchY;
    /**
     * Set when a press hits an item and cleared by release or by a drag that scrolls; release only
     * acts while it is set.
     */
    private boolean dragging;
    /**
     * These hold the pressed item's extents, widened to a neighbour the same way keyboard
     * selection does. release uses them to scroll the item fully into view.
     */
    private int itemTop;
    private int itemBottom;
    private int pressedIndex;
    private long lastTouchTime;
    /**
     * Fixed capacity; addItem drops any item beyond 20.
     */
    private Widget[] items = new Widget[20];
    private int itemCount;
    private int selectedIndex;
    private ActionListener listener;
    /**
     * A negative value means no solid colour, and paint then uses the region fill.
     */
    private int barColor = -1;

    public ScrollBox(GameScreen context, MainController host) {
        super(context);
        this.host = host;
    }

    /**
     * Each child gets the box's left, top, right and bottom edges in its gap, spacing, borderWidth
     * and padding fields. The box's position and size must therefore be set before adding.
     */
    public final void addItem(Widget item) {
        if (itemCount < this.items.length) {
            items[itemCount++] = item;
            item.setOffset(0, y);
            item.gap = x;
            item.spacing = y;
            item.borderWidth = x + width - 1;
            item.padding = y + height - 1;
        }
    }

    /**
     * An index past the last item is stored without scrolling. Otherwise the list scrolls just far
     * enough to fit the item between spacing (the top edge set in layout) and the bottom row. The
     * item is not pressed and nothing is repainted.
     */
    public final void selectItem(int index) {
        if (index >= itemCount) {
            selectedIndex = index;
            return;
        }
        selectedIndex = index;
        int top = items[selectedIndex].y + items[selectedIndex].offsetY;
        // Selecting index 1 also brings item 0 into view, and selecting the second-to-last item
        // also brings the last one, so the list never stops one item short of an end.
        if (selectedIndex == 1) {
            top -= items[selectedIndex - 1].height;
        }
        if (top < spacing) {
            int diff = spacing - top;
            scrollOffset += diff;
            scrollPos = -scrollOffset;
            for (int i = 0; i < itemCount; i++) {
                items[i].setOffset(0, y + scrollOffset);
            }
        }
        int bot = items[selectedIndex].y + items[selectedIndex].offsetY + items[selectedIndex].height - 1;
        if (selectedIndex == itemCount - 2) {
            bot += items[selectedIndex + 1].height;
        }
        // Example: a box at y 20 with height 100 and an item ending at 130 gives diff 11.
        // scrollOffset drops by 11 and every child moves up 11 pixels.
        if (bot > y + height - 1) {
            int diff = bot - (y + height - 1);
            scrollOffset -= diff;
            scrollPos = -scrollOffset;
            for (int i = 0; i < itemCount; i++) {
                items[i].setOffset(0, y + scrollOffset);
            }
        }
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * There is no clamping and no repaint, so the caller keeps the offset in range and paints.
     */
    public final void setScrollOffset(int offset) {
        scrollOffset = offset;
        scrollPos = -scrollOffset;
        for (int i = 0; i < itemCount; i++) {
            items[i].setOffset(0, y + scrollOffset);
        }
    }

    public final void setBarColor(int x) {
        barColor = x;
    }

    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public final void layout() {
        // The box's spacing and padding hold its own top and bottom rows. Selection and release
        // use them as the visible limits.
        spacing = y;
        padding = y + height - 1;
        updateScrollable(width);
        if (itemCount > 0) {
            // A Spacer at the selected index moves the selection on by one, and only once, before
            // the item is pressed.
            if (items[selectedIndex] instanceof Spacer) {
                selectedIndex++;
            }
            items[selectedIndex].press();
        }
        // A scrollable box gives up 9 pixels on the right for the scrollbar: ButtonWidget children
        // shift left and all other children narrow. Each call of layout repeats this adjustment.
        if (scrollable) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i] instanceof ButtonWidget) {
                    items[i].x -= 9;
                } else {
                    items[i].width -= 9;
                }
            }
        }
    }

    public final Widget getItem(int index) {
        return items[index];
    }

    public final void handleKey(int key) {
        host.setKeyRepeat(150, 300, 3000);
        switch (context.getGameAction(key)) {
            case GameScreen.UP:
                // Only negative key codes move the selection, so digit keys that map to the UP or
                // DOWN game actions do nothing here.
                if (key < 0 && key != '2') {
                    moveUp();
                }
                break;
            case GameScreen.DOWN:
                if (key < 0 && key != '8') {
                    moveDown();
                    break;
                }
                
            default:
                break;
        }
    }

    public final void handleKeys(int keys) {
        // Bit 2 moves up and bit 0x40 moves down. Neither moves anything while the selected item
        // is a MultitapEditor or TextBox2.
        if ((keys & 2) != 0 && !(items[selectedIndex] instanceof MultitapEditor) && !(items[selectedIndex] instanceof MultitapEditor) && !(items[selectedIndex] instanceof TextBox2)) {
            moveUp();
        }
        if ((keys & 0x40) != 0 && !(items[selectedIndex] instanceof MultitapEditor) && !(items[selectedIndex] instanceof MultitapEditor) && !(items[selectedIndex] instanceof TextBox2)) {
            moveDown();
        }
    }

    /**
     * Steps to the nearest enabled item above; if every item above is disabled, nothing changes.
     * The old item is released before the new one is pressed and the listener is told. The list
     * scrolls only when the new top lies above the visible area, and then the whole view is
     * redrawn.
     */
    private void moveUp() {
        if (selectedIndex > 0) {
            int last = selectedIndex;
            int next = selectedIndex - 1;
            while (items[next].disabled) {
                if (next == 0) {
                    return;
                }
                next--;
            }
            selectedIndex = next;
            items[last].release();
            items[selectedIndex].press();
            if (listener != null){
                listener.onItemSelected(selectedIndex);}
            int top = items[selectedIndex].y + items[selectedIndex].offsetY;
            if (selectedIndex == 1) {
                top -= items[selectedIndex - 1].height;
            }
            if (top < spacing) {
                int diff = spacing - top;
                scrollOffset += diff;
                scrollPos = -scrollOffset;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOffset(0, y + scrollOffset);
                }
            }
            paint();
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
            context.flushRegion(1);
        }
    }

    /**
     * Mirrors moveUp toward the end of the list and checks only the bottom edge against padding.
     */
    private void moveDown() {
        if (selectedIndex < itemCount - 1) {
            int last = selectedIndex;
            int next = selectedIndex + 1;
            while (items[next].disabled) {
                if (next == itemCount - 1) {
                    return;
                }
                next++;
            }
            selectedIndex = next;
            items[last].release();
            items[selectedIndex].press();
            if (listener != null) {
                listener.onItemSelected(selectedIndex);
            }
            int bot = items[selectedIndex].y + items[selectedIndex].offsetY + items[selectedIndex].height - 1;
            if (selectedIndex == itemCount - 2) {
                bot += items[selectedIndex + 1].height;
            }

            if (bot > padding) {
                int diff = bot - padding;
                scrollOffset -= diff;
                scrollPos = -scrollOffset;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOffset(0, y + scrollOffset);
                }
            }
            paint();
            context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
            context.flushRegion(1);
        }
    }

    /**
     * Records the time and point of the touch and takes the first non-Spacer item that contains
     * the point. The right bound x + width is inclusive. On a miss, dragging is not set.
     */
    public final void pressAt(int x, int y) {
        lastTouchTime = System.currentTimeMillis();
        touchX = x;
        touchY = y;
        for (int i = 0; i < itemCount; i++) {
            if (!(items[i] instanceof Spacer)) {
                int left, right, top, bottom, realTop, realBottom;
                left = items[i].x;
                right = items[i].x + items[i].width;
                top = items[i].y + items[i].offsetY;
                bottom = (items[i].y + items[i].offsetY + items[i].height - 1);
                realTop = items[i].y + items[i].offsetY;
                // This uses the same neighbour widening as selectItem: item 1 reaches up over item
                // 0, and the second-to-last item reaches down over the last.
                if (i == 1) {
                    realTop -= items[i-1].height;
                }
                realBottom = items[i].y + items[i].offsetY + items[i].height - 1;
                if (i == itemCount - 2) {
                    realBottom += items[i+1].height;
                }
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    pressedIndex = i;
                    itemTop = realTop;
                    itemBottom = realBottom;
                    dragging = true;
                    return;
                }
            }
        }
    }

    public final void dragTo(int x, int y) {
        if (!scrollable) {
            return;
        }
        int diffX = x - touchX;
        int diffY = y - touchY;
        // short, small movements right after the press are not treated as a drag
        if (System.currentTimeMillis() - lastTouchTime >= 500L
                || (diffX <= -10 || diffX >= 10)
                || (diffY <= -10 || diffY >= 10)) {

            // touchX and touchY only move once the threshold is passed, so small steps add up from
            // the press point until they reach 10 pixels.
            touchX = x;
            touchY = y;
            if (diffY > 0) {
                int scroll = scrollOffset + diffY;
                // This test just means scroll is positive: pulling down past the top clamps the
                // offset to 0.
                if (this.y - scroll < this.y) {
                    scrollOffset = 0;
                } else {
                    scrollOffset = scroll;
                }
                scrollPos = -scrollOffset;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOffset(0, this.y + scrollOffset);
                }
                // Clearing dragging turns the press into a scroll, so the release that follows
                // selects nothing.
                dragging = false;
                paint();
                context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
                context.flushRegion(2);

            } else if (diffY < 0) {
                int scroll = scrollOffset + diffY;
                // Pushing up is clamped so the content bottom never rises above the box bottom.
                // For example, height 100 and contentHeight 160 give a lowest offset of -60.
                if (this.y + contentHeight + scroll >= this.y + height) {
                    scrollOffset = scroll;
                } else {
                    scrollOffset = this.y + height - (this.y + contentHeight);
                }
                scrollPos = -scrollOffset;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOffset(0, this.y + scrollOffset);
                }
                dragging = false;
                paint();
                context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
                context.flushRegion(2);
            }
        }
    }

    /**
     * First the pressed item is scrolled fully into view from the extents stored at press time. A
     * tap on a different enabled item selects it and reports action 1. A repeat tap on the current
     * item reports action 2, unless an EditItem's switchBuffer returns true.
     */
    public final void release(int x, int y) {
        if (dragging) {
            dragging = false;
            if (itemTop < spacing) {
                int diff = spacing - itemTop;
                scrollOffset += diff;
                scrollPos = -scrollOffset;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOffset(0, this.y + scrollOffset);
                }
            } else if (itemBottom > padding) {
                int diff = itemBottom - padding;
                scrollOffset -= diff;
                scrollPos = -scrollOffset;
                for (int i = 0; i < itemCount; i++) {
                    items[i].setOffset(0, this.y + scrollOffset);
                }
            }

            if (!items[pressedIndex].disabled) {
                if (selectedIndex != pressedIndex) {
                    items[selectedIndex].release();
                    selectedIndex = pressedIndex;
                    items[selectedIndex].press();
                    if (listener != null) {
                        listener.onItemSelected(selectedIndex);
                    }
                    if (items[selectedIndex] instanceof EditItem) {
                        EditItem editField = (EditItem) items[selectedIndex];
                        editField.switchBuffer(this.itemBottom, y);
                    }
                    notifyListener(x, y, 1);
                    paint();
                    context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
                    context.flushRegion(1);
                    return;
                }
                boolean editCall = false;
                if (items[selectedIndex] instanceof EditItem) {
                    EditItem editField = (EditItem) items[selectedIndex];
                    editCall = editField.switchBuffer(this.itemBottom, y);
                }
                if (!editCall) {
                    notifyListener(x, y, 2);
                }
            }
        }
    }

    /**
     * The listener gets the selected index, the touch point and the action code: 1 for a new
     * selection, 2 for a repeat tap.
     */
    private void notifyListener(int x, int y, int action) {
        if (listener != null) {
            listener.onItemAction(selectedIndex, x, y, action);
        }
    }

    /**
     * The box scrolls only when the summed heights exceed the box height; equal heights do not
     * scroll. The recursive call sums the same heights, finds the flag already true and returns,
     * so it goes one level deep. With no items, the flag keeps its previous value.
     */
    private void updateScrollable(int fullWidth) {
        if (itemCount > 0) {
            contentHeight = 0;
            for (int i1 = 0; i1 < itemCount; i1++) {
                contentHeight += (items[i1]).height;
            }
            if (contentHeight > height) {
                if (scrollable) {
                    return;
                }
                scrollable = true;
                updateScrollable(fullWidth - 9);
            } else {
                scrollable = false;
            }
        }
    }

    /**
     * Clips to the box, fills the background with barColor when one is set, and lets each child
     * paint. The scrollbar is drawn last, on top.
     */
    public final void paint() {
        Graphics2 renderer = context.getRenderer();
        renderer.setBounds(x, y, x + width - 1, y + height - 1);
        if (barColor >= 0) {
            renderer.textColor = barColor;
            renderer.fillRect(x, y, width, height);
        } else {
            renderer.fillClippedRegionFromBorder(x, y, x + width - 1, y + height - 1);
        }
        for (int i = 0; i < itemCount; i++) {
            items[i].paint();
        }

        if (scrollable) {
            renderer.setBounds(x, y, x + width - 1, y + height - 1);
            // thumb size and position in 16.16 fixed point
            long scrollPortion = height << 16;
            int offsetY = 0;
            int scrollPortionHeight;
            if (contentHeight < height) {
                scrollPortionHeight = height;
            } else {
                // contentPortion is height / contentHeight in 16.16 fixed point. height·2^48
                // divided by contentHeight·2^16 gives the ratio times 2^32, which the shift brings
                // down by 16.
                long contentPortion = ((scrollPortion << 32) / (contentHeight << 16)) >> 16;
                // Adding 0x8000 before the last shift rounds to the nearest pixel. Example: height
                // 100 and contentHeight 200 give ratio 0x8000 (one half) and a 50 pixel thumb, and
                // scrollPos 60 puts the thumb 30 pixels down.
                scrollPortionHeight = (int) (((scrollPortion * contentPortion) >> 16) + 0x8000L >> 16);
                offsetY = (int) ((((long) (scrollPos << 16) * contentPortion) >> 16) + 0x8000L >> 16);
            }
            renderer.textColor = 0x333333;
            // This draws a 10 pixel dark track on the right edge, with two light lines down its
            // middle columns and an 8 pixel thumb starting one pixel in.
            renderer.fillRect(x + width - 9 - 1, y, 9 + 1, height);
            renderer.fillColor = 0xCCCCCC;
            renderer.drawVLineClipped(x + width - 9 - 1 + 4, y, y + height);
            renderer.fillColor = 0xCCCCCC;
            renderer.drawVLineClipped(x + width - 9 - 1 + 5, y, y + height);
            renderer.fillGradientH(0xCCCCCC, 0x888888, x + width - 9 - 1 + 1, y + offsetY, 9 - 1, scrollPortionHeight);
        }
    }
}
