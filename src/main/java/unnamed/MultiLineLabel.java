/*
 * A menu entry whose main text wraps over up to maxLines lines, followed by one secondary line. If
 * main text remains after the last allowed line, that line ends in two periods; the secondary line
 * is cut to width the same way. Colours come from the per-instance fields unless the entry is
 * selected, which makes the main text black and the secondary text dark grey. maxLines is public,
 * so a caller can change the line limit before drawing.
 */
package unnamed;

public final class MultiLineLabel implements MenuItem {
    public MultiLineLabel(char[] primary, char[] subtitle) {
        this.firstColor = 16777215;
        this.secondColor = 12303291;
        this.maxLines = 3;
        this.firstLines = primary;
        this.secondText = subtitle;
    }

    public final void drawEntry(int colX, int rowY, int availableWidth, boolean selected, GameScreen context) { // 先绘制首段可能多行的文字再绘制次段提示文本
        Graphics2 ctx = context.getRenderer();
        int pad = context.getContentX();
        int lineHeight = context.getRowHeight();
        int lineSpacing = context.getLineSpacing();
        int startY = rowY + 1;
        int maxWidth = availableWidth;
        int originX = colX + pad;
        int baseline = startY + lineHeight + ctx.alphaLimit;
        if (this.firstLines != null && this.firstLines.length > 0) {
            // Wrapping uses the width less the padding on both sides, with the current maxLines as
            // the limit; the start and end indices of the wrapped lines land in wordBuffer and
            // yBuffer.
            ctx.wrapText(this.firstLines, availableWidth - pad - pad, this.maxLines);
            ctx.measureText(this.firstLines, 0, this.firstLines.length - 1);
            if (selected) {
                ctx.textColor = 0;
            } else {
                ctx.textColor = this.firstColor;
            }

            for(int line = 0; line < ctx.lineCount; ++line) {
                int width;
                // A line at or past the last allowed one whose end index falls before the final
                // char means text was cut off, so its last two chars become periods. Example:
                // maxLines 3 on a 40-char text whose third line spans 24..35 gives a 12-char copy
                // of chars 24..33 plus two periods.
                if (line >= this.maxLines - 1 && ctx.yBuffer[line] < this.firstLines.length - 1) {
                    width = (ctx.yBuffer[line] - ctx.wordBuffer[line] + 1);
                    char[] ellipsized = new char[width];
                    System.arraycopy(this.firstLines, ctx.wordBuffer[line], ellipsized, 0, width - 2);
                    ellipsized[ellipsized.length - 1] = 46;
                    ellipsized[ellipsized.length - 2] = 46;
                    ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX, baseline);
                } else {
                    ctx.drawText(this.firstLines, ctx.wordBuffer[line], ctx.yBuffer[line], originX, baseline);
                }

                // Each line steps the baseline by lineSpacing - lineHeight + 2. The secondary text
                // uses the baseline left after the loop, so it sits right under the last drawn
                // line, or on the first row when there is no main text.
                baseline += lineSpacing - lineHeight + 2;
            }
        }

        if (this.secondText != null && this.secondText.length > 0) {
            if (selected) {
                ctx.textColor = 4473924;
            } else {
                ctx.textColor = this.secondColor;
            }

            int width = ctx.measureText(this.secondText, 0, this.secondText.length - 1);
            // The secondary text is measured against the full available width rather than the
            // padded wrap width.
            if (width <= maxWidth) {
                ctx.drawText(this.secondText, 0, this.secondText.length - 1, originX, baseline);
            } else {
                boolean fits = false;
                int trim = 1;

                while(!fits) {
                    int candidate = ctx.measureText(this.secondText, 0, this.secondText.length - 1 - trim);
                    if (candidate > maxWidth) {
                        ++trim;
                    } else {
                        fits = true;
                    }
                }

                char[] ellipsized = new char[Math.max(2, this.secondText.length - 1 - trim + 1)];
                System.arraycopy(this.secondText, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX, baseline);
            }
        }

    }

    public char[] firstLines; // 上半区主文本, 可换行显示
    private char[] secondText; // 下半区提示或说明文本
    private int firstColor; // 主文本颜色
    public int secondColor; // 辅文本颜色
    public int maxLines; // 主文本可绘制的最大行数
}
