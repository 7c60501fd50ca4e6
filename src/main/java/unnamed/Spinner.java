/*
 * Paints a spin control: a left button, a dark middle field with an optional centred label, and a
 * right button, each button with an arrow. The public leftActive and rightActive flags switch a
 * button to the orange highlight gradient. hitTest maps a horizontal touch position to 1 for the
 * left button, 2 for the right button, or 0 for neither.
 */
package unnamed;

public final class Spinner extends Widget {
    private char[] label;
    public boolean leftActive;
    public boolean rightActive;
    public Spinner(GameScreen context) {
        super(context);
    }

    public final void setLabel(char[] text) {
        this.label = text;
    }

    public final int hitTest(int x) {
        int result = 0;
        int baseline = context.getLineSpacing();
        // Each zone is half the line spacing plus 6 wide and is widened by the footer offset on
        // both sides. The left zone is tested first, so it wins where the two overlap. Example:
        // line spacing 20, offset 4 and a 100 pixel widget at 10 give 6..30 on the left and
        // 90..114 on the right.
        int arrowWidth = (baseline >> 1) + 6;
        int margin = context.getFooterOffset();
        if (x >= this.x + offsetX - margin && x <= this.x + offsetX + arrowWidth + margin) {
            result = 1;
        } else if (x >= this.x + width + offsetX - arrowWidth - margin && x <= this.x + width + offsetX + margin) {
            result = 2;
        }

        return result;
    }

    public final void paint() {
        Graphics2 renderer = context.getRenderer();

        int headerH = context.getRowHeight();

        int btnW = (height >> 1) + 4;

        int x1 = this.x + this.offsetX;
        int y1 = this.y + this.offsetY;
        int w = width;
        int h = height;

        renderer.setBounds(x1, y1, x1 + w - 1, y1 + h - 1);

        // The arrow size is the height minus the two top rows and a row-height margin above and
        // below.
        int arrowSize = h - 1 - 1 - (headerH << 1);

        // left button
        renderer.fillColor = 0;
        renderer.drawHLine(x1, x1 + w - 1, y1);
        renderer.fillColor = 0xFFE0C6;
        renderer.drawHLine(x1, x1 + btnW - 1, y1 + 1);
        if (this.leftActive) {
            renderer.fillGradientDiagonal(0xFFD5B0, 0xFF8D21, x1, y1 + 2, btnW, h);
        } else {
            renderer.fillGradientDiagonal(0xFFFFFF, 0, x1, y1 + 2, btnW, h);
        }
        renderer.textColor = 0;
        // The arrow is centred in the button by moving a quarter of its size left of the button's
        // middle.
        renderer.drawTriangle(x1 + (btnW >> 1) - (arrowSize >> 2) - 1, y1 + 2 + headerH, arrowSize);

        // middle field
        renderer.fillColor = 0;
        renderer.drawVLineClipped(x1 + btnW, y1 + 1, y1 + 2 + h);
        renderer.fillColor = 0x999999;
        renderer.drawHLine(x1 + btnW + 1, x1 + w - btnW - 2, y1 + 1);
        renderer.fillGradientV(0x777777, 0x333333, x1 + btnW + 1, y1 + 2, (w - (btnW << 1)) - 2, h);

        // right button
        renderer.fillColor = 0;
        renderer.drawVLineClipped(x1 + w - btnW - 1, y1 + 1, y1 + 2 + h);
        renderer.fillColor = 0xFFE0C6;
        renderer.drawHLine(x1 + w - btnW, x1 + w, y1 + 1);

        if (this.rightActive) {
            renderer.fillGradientDiagonal(0xFFD5B0, 0xFF8D21, x1 + w - btnW, y1 + 2, btnW, h);
        } else {
            renderer.fillGradientDiagonal(0xFFFFFF, 0, x1 + w - btnW, y1 + 2, btnW, h);
        }
        renderer.textColor = 0;
        renderer.fillDiamond(x1 + w - (btnW >> 1) - (arrowSize >> 2) - 1, y1 + 2 + headerH, arrowSize);

        if (label != null) {
            renderer.textColor = 0xFFFFFF;
            int width2 = renderer.measureText(this.label, 0, this.label.length - 1);
            // The label is centred horizontally on the widget and placed below the two top rows
            // plus the footer offset and row height.
            renderer.drawText(this.label, x + (width >> 1) - (width2 >> 1), this.y + 2 + this.context.getFooterOffset() + headerH + renderer.alphaLimit);
        }
    }
}
