/*
 * Paints a titled selector field that only ever shows the first item's text, with a "+/-" button
 * area at its right end. Below the title row, a grey frame and a black frame surround a filled
 * field. When there is more than one item, the first wrapped line of the first item is followed by
 * " (+N)", which counts the rest. press and release toggle a two-pixel orange outline and push the
 * whole view to the screen at once. setTitle and setItems must both run before paint, which reads
 * both arrays without null checks.
 */
package unnamed;

public final class ItemList extends Widget {

    private char[] title;
    private MenuItem[] items;
    private int selectedIndex;

    public ItemList(GameScreen context) {
        super(context);
    }

    public final void setTitle(char[] text) {
        this.title = text;
    }

    public final void setItems(MenuItem[] items) {
        this.items = null;
        this.items = items;
    }

    /**
     * Values at or past items.length are ignored, and items.length is read here, so setItems must
     * have been called first.
     */
    public final void setSelected(int selected) {
        if (selected < items.length) {
            selectedIndex = selected;
        }
    }

    public final int getSelected() {
        return selectedIndex;
    }

    public final void press() {
        pressed = true;
        paint();
        context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
    }

    public final void release() {
        pressed = false;
        paint();
        context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
    }

    public final void paint() {
        Graphics2 renderer = context.getRenderer();
        int footerOffset = context.getContentX();
        int titleTop = context.getHeaderTop();
        int rowHeight = context.getRowHeight();
        context.getHeaderBottom();
        int totalHeight = context.getLineSpacing();
        int left = x + offsetX;
        int top = y + offsetY;
        int width = this.width;
        int height = this.height;
        renderer.fillClippedRegionFromBorder(left, top, left + width - 1, top + height - 1);
        if (pressed) {
            renderer.fillColor = 0xFFA24A;
            renderer.drawClippedRect(left, top, width, height);
            renderer.drawClippedRect(left + 1, top + 1, width - 2, height - 2);
        }

         // border thickness
        left += 3;
        top += 3;
        width -= 6;
        height -= 6;

        if (!disabled) {
            renderer.textColor = 0xFFFFFF;
        } else {
            renderer.textColor = 0x888888;
        }

        // Text starts at left plus the rounded-up half of footerOffset; for example, 5 gives 5 - 2
        // = 3 pixels.
        renderer.drawText(this.title, 0, this.title.length - 1, left + footerOffset - (footerOffset >> 1), top + rowHeight + 1 + renderer.alphaLimit);
        // Everything below the title row belongs to the value field, which starts one line spacing
        // lower.
        top += totalHeight;
        height -= totalHeight;

        renderer.fillColor = 0x888888; // border
        renderer.drawClippedRect(left, top, width, height);
        left++;
        top++;
        width -= 2;
        height -= 2;
        
        renderer.fillColor = 0x000000;
        renderer.drawClippedRect(left, top, width, height);

        left++;
        top++;
        width -= 2;
        height -= 2;

        // A disabled field gets a solid dark grey fill instead of the region fill.
        if (!disabled) {
            renderer.fillClippedRegion(left, top, left + width - 1, top + height - 1);
        } else {
            renderer.textColor = 0x666666;
            renderer.fillRect(left, top, width, height);
        }

        // The current clip is saved so the item text can be clipped to the field interior, one
        // pixel in from each side and never outside the old vertical clip. The saved clip is
        // restored once the text is drawn.
        int clipX1 = renderer.clipLeft;
        int clipY1 = renderer.clipTop;
        int clipX2 = renderer.clipRight;
        int clipY2 = renderer.clipBottom;

        renderer.setBounds(left + 1, (top < clipY1 ? clipY1 : top), left + width - 1 - 1, (top + height - 1 > clipY2 ? clipY2 : (top + height - 1)));
        if (items.length > 0 && items[0] instanceof TruncatedText) {
            if (items.length > 0) {
                if (!disabled) {
                    renderer.textColor = 0x000000;
                } else {
                    renderer.textColor = 0x333333;
                }
                char[] itemText = ((TruncatedText) items[0]).text;
                if (items.length > 1) {
                    // N is the number of items after the first; for example, 4 items give " (+3)".
                    // Its width is taken off the wrap width so the first line leaves room for the
                    // suffix.
                    char[] moreString = ((Integer) (items.length - 1)).toString().toCharArray();
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < moreString.length; i++) {
                        sb.append(moreString[i]);
                    }
                    moreString = (" (+" + sb + ")").toCharArray();
                    int moreStringWidth = renderer.measureText(moreString, 0, moreString.length - 1);
                    renderer.wrapTextWithBreak(itemText, width - footerOffset - footerOffset - moreStringWidth, 2, 2);
                    
                    // add to item text
                    sb = new StringBuffer();
                    // After wrapping, wordBuffer[0] and yBuffer[0] hold the first line's start and
                    // inclusive end index. Only that range is copied ahead of the suffix.
                    for (int i = renderer.wordBuffer[0]; i <= renderer.yBuffer[0]; i++) {
                        sb.append(itemText[i]);
                    }
                    sb.append(moreString);
                    itemText = sb.toString().toCharArray();
                    // The first fitted line is followed by the appended " (+N)" and drawn whole.
                    renderer.drawText(itemText, 0, itemText.length - 1, left + footerOffset - (footerOffset >> 1), top + rowHeight + renderer.alphaLimit);
                } else {
                    // With a single item, the first wrapped line is drawn straight from the
                    // original array using the same start and end indices.
                    renderer.wrapTextWithBreak(itemText, width - footerOffset - footerOffset, 2, 2);
                    renderer.drawText(itemText, renderer.wordBuffer[0], renderer.yBuffer[0], left + footerOffset - (footerOffset >> 1), top + rowHeight + renderer.alphaLimit);
                }
            }
        }

        renderer.setBounds(clipX1, clipY1, clipX2, clipY2);

        // The button is at least as wide as the "+/-" text plus titleTop on both sides, and at
        // least as wide as the field is tall, so it is never narrower than square.
        char[] arrowsString = "+/-".toCharArray();
        int arrowsWidth = renderer.measureText(arrowsString, 0, arrowsString.length - 1) + titleTop + titleTop;
        int arrowW = (height > arrowsWidth ? height : arrowsWidth);
        renderer.fillColor = 0x000000;
        renderer.drawVLineClipped(left + width - arrowW - 1, top, top + height);
        renderer.fillGradientDiagonal(0xCCCCCC, 0x333333, left + width - arrowW, top, arrowW, height);
        renderer.textColor = 0x000000;
        // The text is centred by offsetting half the button width minus half the bare text width.
        // End index 2 is the last of the three characters.
        renderer.drawText(arrowsString, 0, 2, left + width - arrowW + ((arrowW >> 1) - ((arrowsWidth - titleTop - titleTop) >> 1)), top + rowHeight + renderer.alphaLimit);
    }
}
