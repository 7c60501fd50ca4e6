/*
 * A menu entry of up to three stacked single-line texts. A text that is null or empty is skipped;
 * the others are cut to width with two trailing periods by drawWrapped. By default the first line
 * is white and the other two light grey. Selection turns the first line black and the others a
 * very dark grey.
 */
package unnamed;

public final class ThreeLineLabel implements MenuItem {
    public ThreeLineLabel(char[] first, char[] second, char[] third) {
        this.firstColor = 16777215;
        this.secondColor = 14540253;
        this.thirdColor = 14540253;
        this.firstLine = first;
        this.secondLine = second;
        this.thirdLine = third;
    }

    public final void drawEntry(int x, int y, int width, boolean selected, GameScreen context) { // 连续绘制三行文本分别应用各自颜色并自动省略
        Graphics2 ctx = context.getRenderer();
        int pad = context.getContentX();
        int lineHeight = context.getRowHeight();
        int spacing = context.getLineSpacing();
        int startY = y + 1;
        int maxWidth = width;
        int originX = x + pad;
        // The three baselines are each lineSpacing - lineHeight + 2 apart; for example, y 0,
        // lineHeight 2, spacing 14 and alphaLimit 10 give 13, 27 and 41.
        int originY = startY + lineHeight + ctx.alphaLimit;
        if (this.firstLine != null && this.firstLine.length > 0) {
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = this.firstColor;
            }

            drawWrapped(originX, originY, maxWidth, this.firstLine, ctx);
        }

        if (this.secondLine != null && this.secondLine.length > 0) {
            if (selected) {
                ctx.textColor = 2236962;
            } else {
                ctx.textColor = this.secondColor;
            }

            drawWrapped(originX, startY + 2 + spacing + ctx.alphaLimit, maxWidth, this.secondLine, ctx);
        }

        if (this.thirdLine != null && this.thirdLine.length > 0) {
            if (selected) {
                ctx.textColor = 2236962;
            } else {
                ctx.textColor = this.thirdColor;
            }

            drawWrapped(originX, startY - lineHeight + 4 + (spacing << 1) + ctx.alphaLimit, maxWidth, this.thirdLine, ctx);
        }

    }

    /**
     * Draws on one line only. When the text is too wide, trailing chars are dropped one at a time
     * until the prefix fits, and the kept length ends in two periods. For example, a 10-char text
     * whose first 8 chars fit becomes 6 chars plus two periods.
     */
    private static void drawWrapped(int x, int y, int maxWidth, char[] text, Graphics2 ctx) { // 单行绘制时若宽度不足则在尾部替换为省略号
        int width = ctx.measureText(text, 0, text.length - 1);
        if (width <= maxWidth) {
            ctx.drawText(text, 0, text.length - 1, x, y);
        } else {
            boolean fits = false;
            int trim = 1;

            while(!fits) {
                int candidate = ctx.measureText(text, 0, text.length - 1 - trim);
                if (candidate > maxWidth) {
                    ++trim;
                } else {
                    fits = true;
                }
            }

            char[] ellipsized = new char[Math.max(2, text.length - 1 - trim + 1)];
            System.arraycopy(text, 0, ellipsized, 0, ellipsized.length - 2);
            ellipsized[ellipsized.length - 1] = 46;
            ellipsized[ellipsized.length - 2] = 46;
            ctx.drawText(ellipsized, 0, ellipsized.length - 1, x, y);
        }

    }

    public char[] firstLine; // 三行文本及各自颜色, 可分别省略
    private char[] secondLine;
    private char[] thirdLine;
    private int firstColor;
    private int secondColor;
    private int thirdColor;
}
