/*
 * A check box widget that paints a framed square box beside a label wrapped to at most two lines.
 * setLabel wraps the label once to decide whether the widget needs an extra line of height, and
 * paint wraps it again at a width taken from its own inset and margins. press pushes a frame onto
 * the controller's script stack, chosen by the checked state, and release pops it, so each press
 * needs a matching release. Both render the stack and redraw the whole view.
 */
package unnamed;

/**
 * A check box that can be set or unset (checked or unchecked).
 *
 */
public final class CheckBoxWidget extends Widget {
    private MainController context3;
    private char[] label;
    public boolean checked;

    public CheckBoxWidget(GameScreen settings, MainController ctx) {
        super(settings);
        context3 = ctx;
    }

    public final void setLabel(char[] text) {
        label = text;
        Graphics2 g = context.getRenderer();
        int contentX = context.getContentX();
        int lineSpacing = context.getLineSpacing();
        context.getFooterOffset();
        // The wrap width subtracts the 6-pixel inset, the box column, four content margins and the
        // 9 px a scrolling ScrollBox takes later for its bar; the label is wrapped to at most 2 lines.
        g.wrapTextWithBreak(text, (((width - 6) - (lineSpacing + contentX + contentX)) - contentX) - contentX - 9, 2, 0);
        if (g.lineCount > 1) {
            // A two-line label makes the widget one line spacing taller, and a one-line label
            // leaves the height unchanged.
            height += lineSpacing;
        }
    }

    public final void press() {
        pressed = true;
        ScriptStack stack = context3.getScriptStack();
        if (checked) {
            stack.pushFrame(76);
        } else {
            stack.pushFrame(50);
        }
        stack.render();
        paint();
        context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
    }

    public final void release() {
        pressed = false;
        ScriptStack stack;
        (stack = context3.getScriptStack()).popFrame();
        stack.render();
        paint();
        context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
    }

    public final void paint() {
        Graphics2 g = context.getRenderer();
        int contentX = context.getContentX();
        int rowHeight = context.getRowHeight();
        int lineSpacing = context.getLineSpacing();
        int footerOffset = context.getFooterOffset();
        int boxSize = lineSpacing - 4;
        int left = x + offsetX;
        int top = y + offsetY;
        int w = width;
        int h = height;
        if (pressed) {
            g.textColor = 0xFFA24A;
            g.fillRect(left, top, w, h);
            g.fillRect(left + 1, top + 1, w - 2, h - 2);
        }
        left += 3;
        top += 3;
        w -= 6;
        int boxTop = top + footerOffset;
        // Centres the box in the first text line: a line spacing of 20 gives a 16 px box offset by
        // 10 - 8 = 2.
        int boxOffset = (lineSpacing >> 1) - (boxSize >> 1);
        g.textColor = 0x666666;
        // Draws three nested squares, each 1 px further in: a grey frame, a black frame and a
        // white face. A 16 px box leaves a 12 px face, which holds the circle when checked.
        g.fillRect(left + contentX, boxTop + boxOffset, boxSize, boxSize);
        g.textColor = 0;
        g.fillRect(left + contentX + 1, (boxTop + 1 + boxOffset), boxSize - 2, boxSize - 2);
        g.textColor = 0xFFFFFF;
        g.fillRect(left + contentX + 2, (boxTop + 2 + boxOffset), boxSize - 4, boxSize - 4);
        if (checked) {
            g.textColor = 0;
            g.drawCircle(left + contentX + 2, (boxTop + 2 + boxOffset), boxSize - 4);
        }
        int textX = left + (boxSize + contentX + contentX);
        int textRight = w - (lineSpacing + contentX + contentX);
        if (pressed) {
            g.textColor = 0;
        } else {
            g.textColor = 0xFFFFFF;
        }
        int textY = boxTop + rowHeight + g.alphaLimit;
        g.wrapTextWithBreak(label, (textRight - contentX) - contentX, 2, 0);
        if (!disabled) {
            int color = 0xFFFFFF;
			g.textColor = color;
        } else {
            int color = 0x666666;
			g.textColor = color;
        }
        if (g.lineCount > 0) {
            // wordBuffer and yBuffer give the start and end index of each wrapped line, passed as
            // the range drawText draws. The second line sits one line spacing lower.
            g.drawText(label, g.wordBuffer[0], g.yBuffer[0], textX, textY);
        }
        if (g.lineCount > 1) {
            g.drawText(label, g.wordBuffer[1], g.yBuffer[1], textX, textY + lineSpacing);
        }
    }
}
