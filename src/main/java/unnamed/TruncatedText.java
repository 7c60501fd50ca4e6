/*
 * A single-line menu entry that draws its text white, or black when selected, and cuts it to the
 * row width with two trailing periods when it doesn't fit.
 */
package unnamed;

public final class TruncatedText implements MenuItem {
    public TruncatedText(char[] value) {
        this.text = value;
    }

    public final void drawEntry(int originX, int originY, int maxWidth, boolean selected, GameScreen context) {
        Graphics2 ctx = context.getRenderer();
        int pad = context.getContentX();
        int lineHeight = context.getRowHeight();
        int extraHeight = context.getFooterOffset();
        // On screens wider than 176 px that report no footer offset, the header bottom plus one
        // lowers the baseline, as in the other one-line rows.
        if (extraHeight == 0 && context.getBufferWidth() > 176) {
            extraHeight = context.getHeaderBottom() + 1;
        }

        int baseline = originY + 1 + extraHeight + lineHeight;
        int available = maxWidth;
        if (this.text != null && this.text.length > 0) {
            int width = ctx.measureText(this.text, 0, this.text.length - 1);
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = 16777215;
            }

            if (width <= available) {
                ctx.drawText(this.text, 0, this.text.length - 1, originX + pad, baseline + ctx.alphaLimit);
            } else {
                boolean fits = false;
                int trim = 1;

                // Example: for a 6-char text whose widest fitting prefix is 4 chars, the loop ends
                // with trim 2 and a 4-char result of two original chars and two periods.
                while(!fits) {
                    int candidate = ctx.measureText(this.text, 0, this.text.length - 1 - trim);
                    if (candidate > available) {
                        ++trim;
                    } else {
                        fits = true;
                    }
                }

                char[] ellipsized = new char[Math.max(2, this.text.length - 1 - trim + 1)];
                System.arraycopy(this.text, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX + pad, baseline + ctx.alphaLimit);
            }
        }

    }

    public char[] text; // 原始文本, 未截断
}
