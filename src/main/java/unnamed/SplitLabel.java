/*
 * A one-row menu entry with a left text and a right text aligned to the row's right edge. The left
 * text is shortened with two periods when wider than the row. Both texts are white, or black when
 * selected, and share one baseline. That baseline drops lower on screens wider than 176 px that
 * report no footer offset.
 */
package unnamed;

public final class SplitLabel implements MenuItem {
    public SplitLabel(char[] left, char[] right) {
        this.leftText = left;
        this.rightText = right;
    }

    public final void drawEntry(int x, int y, int maxWidth, boolean selected, GameScreen context) { // 绘制左右两侧文本并在选中状态下切换前景色
        Graphics2 ctx = context.getRenderer();
        int pad = context.getContentX();
        int lineHeight = context.getRowHeight();
        int lineSpacing = context.getFooterOffset();
        // lineSpacing here holds the footer offset, or the header bottom plus one as a fallback,
        // and only affects the baseline.
        if (lineSpacing == 0 && context.getBufferWidth() > 176) {
            lineSpacing = context.getHeaderBottom() + 1;
        }

        int baseline = y + 1 + lineSpacing + lineHeight;
        int maxWidthLimit = maxWidth;
        if (this.leftText != null && this.leftText.length > 0) {
            int width = ctx.measureText(this.leftText, 0, this.leftText.length - 1);
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = 16777215;
            }

            if (width <= maxWidthLimit) {
                ctx.drawText(this.leftText, 0, this.leftText.length - 1, x + pad, baseline + ctx.alphaLimit);
            } else {
                boolean fits = false;
                int trim = 1;

                // The loop drops one trailing char per pass until the prefix fits maxWidth; the
                // kept length then ends in two periods.
                while(!fits) {
                    int candidate = ctx.measureText(this.leftText, 0, this.leftText.length - 1 - trim);
                    if (candidate > maxWidthLimit) {
                        ++trim;
                    } else {
                        fits = true;
                    }
                }

                char[] ellipsized = new char[Math.max(2, this.leftText.length - 1 - trim + 1)];
                System.arraycopy(this.leftText, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, x + pad, baseline + ctx.alphaLimit);
            }
        }

        if (this.rightText != null && this.rightText.length > 0) {
            int width = ctx.measureText(this.rightText, 0, this.rightText.length - 1);
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = 16777215;
            }

            // The right text is never shortened; it ends pad pixels from the right edge whatever
            // the left text covers. For example, x 0, width 170, pad 3 and a 40-px text start it
            // at 127.
            int startX = x + maxWidth - pad - width;
            ctx.drawText(this.rightText, 0, this.rightText.length - 1, startX, baseline + ctx.alphaLimit);
        }

    }

    public char[] leftText; // 左右两段文本, 允许单独显示
    private char[] rightText;
}
