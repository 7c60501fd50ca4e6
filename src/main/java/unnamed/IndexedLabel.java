/*
 * A menu row that draws one line of text, plus an optional label image right-aligned in the row.
 * The text is white, or black when selected, and is shortened with two periods when too wide. The
 * text baseline drops lower when the screen reports no footer offset but the buffer is wider than
 * 176 px.
 */
package unnamed;

public final class IndexedLabel implements MenuItem {
    public IndexedLabel(char[] displayText) {
        this.iconIndex = -1;
        this.text = displayText;
    }

    public IndexedLabel(char[] displayText, int icon) {
        this.iconIndex = -1;
        this.text = displayText;
        this.iconIndex = icon;
    }

    public final void drawItem(int rowX, int rowY, int totalWidth, int rowHeight, boolean selected, GameScreen context) { // 渲染关联文本与可选图标并根据焦点调整颜色
        Graphics2 ctx = context.getRenderer();
        int pad = context.getContentX();
        int lineHeight = context.getRowHeight();
        int extraHeight = context.getFooterOffset();
        // With no footer offset on screens wider than 176 px, the header bottom plus one is used
        // instead, which pushes the baseline down.
        if (extraHeight == 0 && context.getBufferWidth() > 176) {
            extraHeight = context.getHeaderBottom() + 1;
        }

        int baseline = rowY + 1 + extraHeight + lineHeight;
        int available = totalWidth;
        if (this.text != null && this.text.length > 0) {
            int width = ctx.measureText(this.text, 0, this.text.length - 1);
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = 16777215;
            }

            if (width <= available) {
                ctx.drawText(this.text, 0, this.text.length - 1, rowX + pad, baseline + ctx.alphaLimit);
            } else {
                boolean fits = false;
                int trim = 1;

                // Each pass drops one more trailing character from the measured prefix until it
                // fits the row width; the kept length then has its last two slots replaced by
                // periods.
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
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, rowX + pad, baseline + ctx.alphaLimit);
            }
        }

        if (this.iconIndex >= 0) {
            // The icon box is alphaLimit + 6 on a side. It ends contentX from the right edge and
            // is centred vertically; for example, alphaLimit 10 and row height 30 put it at rowY +
            // 15 - 8 = rowY + 7.
            ctx.drawLabel(rowX + totalWidth - context.getContentX() - (ctx.alphaLimit + 6), rowY + (rowHeight >> 1) - (ctx.alphaLimit + 6 >> 1), this.iconIndex);
        }

    }

    public char[] text; // 文本内容及可选图标索引
    private int iconIndex; // 若为-1则不绘制图标
}
