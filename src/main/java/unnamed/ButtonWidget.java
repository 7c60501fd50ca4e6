/*
 * Draws a labelled button as nested filled frames over a vertical gradient, and redraws the whole
 * view each time it is pressed or released. setLabel measures the label once and caches the width
 * that getLabelWidth reports.
 */
package unnamed;

public final class ButtonWidget extends Widget {
    private int labelWidth;
    private boolean pressed2;
    private char[] label;

    public ButtonWidget(GameScreen settings) {
        super(settings);
    }

    public final void setLabel(char[] text) {
        label = text;
        // Measures from index 0 to the last index, length - 1, the same range paint draws.
        labelWidth = context.getRenderer().measureText(label, 0, label.length - 1);
    }

    public final int getLabelWidth() {
        return labelWidth;
    }

    public final void press() {
        pressed2 = true;
        paint();
        context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
    }

    public final void release() {
        pressed2 = false;
        paint();
        context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
    }

    public final void paint() {
        Graphics2 g = context.getRenderer();
        int contentX = context.getContentX();
        int rowHeight = context.getRowHeight();
        int left = x + offsetX;
        int top = y + offsetY;
        int w = width;
        int h = height;
        // Clips to the widget with inclusive right and bottom edges, so a 100 px wide button at
        // left 10 clips to 10..109.
        g.setBounds(left, top, left + (w - 1), top + (h - 1));
        if (pressed2) {
            g.textColor = 0xFFA24A;
            g.fillRect(left, top, w, h);
            g.fillRect(left + 1, top + 1, w - 2, h - 2);
        }
        // Each inset shrinks the size by twice its step: a width of 100 gives a grey frame of 94
        // at +3, a black frame of 92 at +4 and a gradient of 90 at +5.
        left += 3;
        top += 3;
        w -= 6;
        h -= 6;
        g.textColor = 0x666666;
        g.fillRect(left, top, w, h);
        left++;
        top++;
        w -= 2;
        h -= 2;
        g.textColor = 0;
        g.fillRect(left, top, w, h);
        left++;
        top++;
        w -= 2;
        h -= 2;
        g.fillGradientV(0x198CFF, 0x004B9A, left, top, w, h);
        int white = 0xFFFFFF;
		g.textColor = white;
		g.drawText(label, 0, label.length - 1, left + contentX, top + rowHeight + g.alphaLimit);
    }
}
