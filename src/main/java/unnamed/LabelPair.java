/*
 * A two-line menu entry: a top text on the first row and a bottom text one line spacing lower,
 * each cut to the given width with two trailing periods. Selection switches the top text to black
 * and the bottom text to a dark grey. Unselected rows use the per-instance colours, which start as
 * white and light grey.
 */
package unnamed;

public final class LabelPair implements MenuItem {
    public LabelPair(char[] first, char[] second) { // 负责按行绘制两段文本并在选中时切换颜色
        this.topText = first;
        this.bottomText = second;
    }

    /**
     * Both lines start one pixel below the row top. The top baseline lies a further rowHeight plus
     * the renderer's alphaLimit down, and the bottom one a further 2 + line spacing + alphaLimit.
     */
    public final void drawEntry(int originX, int originY, int maxWidth, boolean selected, GameScreen screen) {
        Graphics2 ctx = screen.getRenderer();
        int padding = screen.getContentX();
        int rowHeight = screen.getRowHeight();
        int footer = screen.getLineSpacing();
        int startY = originY + 1;
        int available = maxWidth;
        if (this.topText != null && this.topText.length > 0) {
            int width = ctx.measureText(this.topText, 0, this.topText.length - 1);
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = this.topColor;
            }

            if (width <= available) {
                ctx.drawText(this.topText, 0, this.topText.length - 1, originX + padding, startY + rowHeight + ctx.alphaLimit);
            } else {
                boolean fits = false;
                int trim = 1;

                // Example: for a 20-char text whose longest fitting prefix is 15 chars, the loop
                // ends with trim 5, giving a 15-char copy of 13 original chars and two periods.
                while(!fits) {
                    int candidate = ctx.measureText(this.topText, 0, this.topText.length - 1 - trim);
                    if (candidate > available) {
                        ++trim;
                    } else {
                        fits = true;
                    }
                }

                char[] ellipsized = new char[Math.max(2, this.topText.length - 1 - trim + 1)];
                System.arraycopy(this.topText, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX + padding, startY + rowHeight + ctx.alphaLimit);
            }
        }

        // The bottom text is positioned independently of the top one, so it keeps its row even
        // when the top text is null or empty.
        if (this.bottomText != null && this.bottomText.length > 0) {
            if (selected) {
                ctx.textColor = 4473924;
            } else {
                ctx.textColor = this.bottomColor;
            }

            int width = ctx.measureText(this.bottomText, 0, this.bottomText.length - 1);
            if (width <= available) {
                ctx.drawText(this.bottomText, 0, this.bottomText.length - 1, originX + padding, startY + 2 + footer + ctx.alphaLimit);
            } else {
                boolean fits = false;
                int trim = 1;

                while(!fits) {
                    int candidate = ctx.measureText(this.bottomText, 0, this.bottomText.length - 1 - trim);
                    if (candidate > available) {
                        ++trim;
                    } else {
                        fits = true;
                    }
                }

                char[] ellipsized = new char[Math.max(2, this.bottomText.length - 1 - trim + 1)];
                System.arraycopy(this.bottomText, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX + padding, startY + 2 + footer + ctx.alphaLimit);
            }
        }

    }

    public char[] topText; // 上下两段文本, 允许缺省
    private char[] bottomText;
    private int topColor = 16777215; // 默认的上下行颜色
    private int bottomColor = 12303291;
}
