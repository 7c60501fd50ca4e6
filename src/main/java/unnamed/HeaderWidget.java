/*
 * Draws a header row: a symbol from the map view at the left, then a white title line and a white
 * detail line beside it. Each line is shortened with two trailing periods when it is wider than
 * the space left. The symbol size and the text indent follow the back-buffer width. Positions come
 * from the inherited x, y, offsets and width, plus screen metrics read on every paint. Callers set
 * the three public fields before paint.
 */
package unnamed;

public final class HeaderWidget extends Widget {
    public HeaderWidget(GameScreen screenContext, LocationMapView iconRenderer) { // 初始化上下文并保存图标绘制器
        super(screenContext);
        this.iconRenderer = iconRenderer;
    }

    public final void paint() { // 根据可用空间绘制图标、标题以及副文本
        Graphics2 ctx = this.context.getRenderer();
        int spaceX = this.context.getContentX();
        int headerTop = this.context.getHeaderTop();
        int headerBottom = this.context.getHeaderBottom();
        int rowHeight = this.context.getRowHeight();
        int lineGap = this.context.getLineSpacing();
        int originX = this.x + this.offsetX;
        int originY = this.y + this.offsetY;
        int maxWidth = this.width;
        int textOffset;
        if (this.context.getBufferWidth() > 176) { // 宽屏模式下使用大图标资源
            // The + binds before <<, so the whole sum is shifted 16 bits. Buffers wider than 176
            // px get the large symbol and a 32 px indent; others get the small symbol and a 24 px
            // indent.
            this.iconRenderer.drawLargeSymbolAt(originX + headerTop << 16, originY + rowHeight << 16, this.iconId);
            textOffset = headerTop + 32;
        } else {
            this.iconRenderer.drawSymbolAt(originX + headerTop << 16, originY + rowHeight << 16, this.iconId);
            textOffset = headerTop + 24;
        }

        // Text gets the width left after the symbol indent.
        int maxTextWidth = maxWidth - textOffset;
        if (this.titleText != null && this.titleText.length > 0) { // 单行标题超过宽度量时需要自行截断
            int width = ctx.measureText(this.titleText, 0, this.titleText.length - 1);
            ctx.textColor = 16777215;
            if (width <= maxTextWidth) {
                ctx.drawText(this.titleText, 0, this.titleText.length - 1, originX + spaceX + textOffset, originY + 2 + rowHeight + ctx.alphaLimit);
            } else {
                // Each step drops one more last character until the prefix fits or fewer than two
                // characters would remain. Example: for a 12-char title whose first 9 chars fit
                // but longer prefixes do not, the loop ends with shrink 3 and builds a 9-char
                // array of 7 title chars plus two periods (char 46).
                boolean done = false;
                int shrink = 1;
                while (!done && this.titleText.length - shrink >= 2) {
                    int fit = ctx.measureText(this.titleText, 0, this.titleText.length - 1 - shrink);
                    if (fit > maxTextWidth) {
                        ++shrink;
                    } else {
                        done = true;
                    }
                }

                // If the loop stops on its length bound, shrink is length - 1 and the array holds
                // only the two periods.
                char[] ellipsized = new char[Math.max(2, this.titleText.length - 1 - shrink + 1)];
                System.arraycopy(this.titleText, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX + spaceX + textOffset, originY + 2 + rowHeight + ctx.alphaLimit);
            }
        }

        // The detail line uses the same indent and trimming as the title, but its baseline comes
        // from the header bottom and line spacing rather than from the row height.
        if (this.detailText != null && this.detailText.length > 0) { // 第二行描述信息, 过宽时同样截断
            ctx.textColor = 16777215;
            int width = ctx.measureText(this.detailText, 0, this.detailText.length - 1);
            if (width <= maxTextWidth) {
                ctx.drawText(this.detailText, 0, this.detailText.length - 1, originX + spaceX + textOffset, originY + headerBottom + lineGap + ctx.alphaLimit);
            } else {
                boolean done = false;
                int shrink = 1;
                while (!done && this.detailText.length - shrink >= 2) {
                    int fit = ctx.measureText(this.detailText, 0, this.detailText.length - 1 - shrink);
                    if (fit > maxTextWidth) {
                        ++shrink;
                    } else {
                        done = true;
                    }
                }

                char[] ellipsized = new char[Math.max(2, this.detailText.length - 1 - shrink + 1)];
                System.arraycopy(this.detailText, 0, ellipsized, 0, ellipsized.length - 2);
                ellipsized[ellipsized.length - 1] = 46;
                ellipsized[ellipsized.length - 2] = 46;
                ctx.drawText(ellipsized, 0, ellipsized.length - 1, originX + spaceX + textOffset, originY + headerBottom + lineGap + ctx.alphaLimit);
            }
        }

    }

    private LocationMapView iconRenderer; // 图标绘制器
    public char[] titleText; // 标题行与详情行
    public char[] detailText;
    public int iconId; // 当前展示的图标索引
}
