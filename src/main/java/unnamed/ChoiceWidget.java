/*
 * Renders a boxed selector widget with a title of one or two lines, a bar holding a left button
 * and a right button around a darker middle, and an optional centred hint below. It also maps a
 * tap's X coordinate to one of the two buttons. setTitle wraps the title and grows the inherited
 * height when the title takes two lines. paint repeats the wrap to lay out the rows, and hitTest
 * works from the inherited x, offsetX and width. The selected and focused flags are set from
 * outside and choose the highlight gradient for the left and right button; the inherited pressed
 * flag adds a two-pixel outline.
 */
package unnamed;

public final class ChoiceWidget extends Widget {                                                                                                                 // This widget renders a centered horizontal selector
    public ChoiceWidget(GameScreen screenContext) { // 内部持有标题、提示文本, 以及左右按钮按压或聚焦状态
        super(screenContext);
    }

    /**
     * Height is raised in place, so each call whose title wraps adds one more line spacing to
     * whatever height the widget already had.
     */
    public final void setTitle(char[] text) { // 设置标题文本并按当前宽度自动进行行数评估
        title = text;
        Graphics2 ctx = this.context.getRenderer();
        int spaceX = this.context.getContentX();
        // Width left for the title after the 3-pixel border on each side and the content inset on
        // both sides, less the 9 px a scrolling ScrollBox takes later for its bar, so a title that
        // wraps when drawn always has its second line counted here.
        int maxWidth = width - 6 - 2 * spaceX - 9;
        ctx.wrapTextWithBreak(text, maxWidth, 2, 0);
        if (ctx.lineCount > 1) { // 当文本换行时增加额外行距以免溢出
            height += this.context.getLineSpacing();
        }
    }

    public final void setHint(char[] text) { // 设置底部提示行内容
        this.hint = text;
    }

    public final int hitTest(int pointX) { // 判断传入 X 坐标位于左按钮还是右按钮区域
        // Each button zone is half the footer height plus 6 wide, widened by the content inset on
        // both sides. Example: footer height 16, inset 2, x + offsetX = 10 and width 100 give
        // 14-px buttons, a left zone of 8..26 and a right zone of 94..112. An X inside both zones
        // returns 1, because the left test runs first.
        int arrowWidth = (this.context.getFooterHeight() >> 1) + 6;
        int margin = this.context.getContentX();
        int leftStart = this.x + this.offsetX - margin;
        int leftEnd = this.x + this.offsetX + arrowWidth + margin;
        if (pointX >= leftStart && pointX <= leftEnd) { // 第一按钮命中测试, 返回 1
            return 1;
        }
        int rightStart = this.x + this.width + this.offsetX - arrowWidth - margin;
        int rightEnd = this.x + this.width + this.offsetX + margin;
        return pointX >= rightStart && pointX <= rightEnd ? 2 : 0; // 第二按钮命中测试, 返回 2; 其他情况返回 0
    }

    public final void paint() { // 绘制标题、选项栏以及提示文本
        Graphics2 ctx = this.context.getRenderer();
        int spaceX = this.context.getContentX();
        int rowH = this.context.getRowHeight();
        int footerH = this.context.getFooterOffset();
        int barHeight = this.context.getFooterHeight();
        int lineGap = this.context.getLineSpacing();
        int halfBar = barHeight >> 1;
        int innerPad = halfBar + 4;
        int originX = this.x + this.offsetX;
        int originY = this.y + this.offsetY;
        int maxWidth = this.width;
        int totalHeight = this.height;
        ctx.setBounds(this.gap, this.spacing, this.borderWidth, this.padding);
        // The two nested one-pixel rectangles form a two-pixel outline in the border area, which
        // lies outside the 3-pixel inset applied below.
        if (this.pressed) { // 当控件按下时加深描边颜色
            ctx.fillColor = 16753226;
            ctx.drawClippedRect(originX, originY, maxWidth, totalHeight);
            ctx.drawClippedRect(originX + 1, originY + 1, maxWidth - 2, totalHeight - 2);
        }
        // From here on, drawing happens inside the box, 3 px in from each side, matching the 6 px
        // taken off the width in setTitle.
        originX += 3;
        originY += 3;
        maxWidth -= 6;
        int textX = originX + spaceX;
        int textY = originY + rowH + ctx.alphaLimit;
        // After this call, wrapped line i spans title chars wordBuffer[i] to yBuffer[i] inclusive,
        // and both buffers are read straight away.
        ctx.wrapTextWithBreak(this.title, maxWidth - spaceX - spaceX, 2, 0);
        ctx.textColor = 16777215;
        // originY moves down one line spacing per title line, so the bar starts just below the
        // title.
        if (ctx.lineCount == 1) { // 标题只占一行时直接绘制
            ctx.drawText(this.title, ctx.wordBuffer[0], ctx.yBuffer[0], textX, textY);
            originY += lineGap;
        } else { // 文本两行时自上而下依次绘制
            ctx.drawText(this.title, ctx.wordBuffer[0], ctx.yBuffer[0], textX, textY);
            ctx.drawText(this.title, ctx.wordBuffer[1], ctx.yBuffer[1], textX, textY + lineGap);
            originY += lineGap << 1;
        }
        // glyphSize is the bar height less 2 and less twice the row height; for example, bar 20
        // and row height 2 give 14.
        int glyphSize = barHeight - 2 - (rowH << 1);
        ctx.fillColor = 0;
        // The bar row is tiled exactly. With maxWidth 94 and innerPad 12, the left button fill
        // covers x+1..x+12, a black divider sits at x+13, the middle at x+14..x+79, a divider at
        // x+80, the right button at x+81..x+92 and the black edge at x+93. All of this lies under
        // the black top line and the light/dark highlight row drawn first.
        ctx.drawHLineClipped(originX, originX + maxWidth - 1, originY);
        originY++;
        ctx.fillColor = 13421772;
        ctx.drawHLineClipped(originX + 1, originX + innerPad, originY);
        ctx.fillColor = 10066329;
        ctx.drawHLineClipped(originX + 1 + innerPad, originX + maxWidth - innerPad - 3, originY);
        ctx.fillColor = 13421772;
        ctx.drawHLineClipped(originX + maxWidth - innerPad - 1, originX + maxWidth - 2, originY);
        ctx.fillColor = 0;
        ctx.drawVLineClipped(originX, originY, originY + lineGap);
        if (this.selected) { // 当左侧按钮被选中时应用橙色渐变背景
            ctx.fillGradientV(16766384, 16747809, originX + 1, originY + 1, innerPad, barHeight);
        } else {
            ctx.fillGradientV(16777215, 0, originX + 1, originY + 1, innerPad, barHeight);
        }
        ctx.textColor = 0;
        // The left glyph is centred in its button: half of innerPad in, less a quarter of the
        // glyph size, and rowH below the bar top.
        ctx.drawTriangle(originX + 1 + (innerPad >> 1) - (glyphSize >> 2) - 1, originY + 1 + rowH, glyphSize);
        ctx.fillColor = 0;
        ctx.drawVLineClipped(originX + 1 + innerPad, originY, originY + lineGap);
        ctx.fillGradientV(7829367, 3355443, originX + innerPad + 2, originY + 1, maxWidth - (innerPad << 1) - 4, barHeight);
        ctx.fillColor = 0;
        ctx.drawVLineClipped(originX + maxWidth - innerPad - 2, originY, originY + lineGap);
        if (this.focused) { // 当右侧按钮被聚焦时同样使用渐变填充
            ctx.fillGradientV(16766384, 16747809, originX + maxWidth - innerPad - 1, originY + 1, innerPad, barHeight);
        } else {
            ctx.fillGradientV(16777215, 0, originX + maxWidth - innerPad - 1, originY + 1, innerPad, barHeight);
        }
        ctx.textColor = 0;
        ctx.fillDiamond(originX + maxWidth - (innerPad >> 1) - (glyphSize >> 2) - 1, originY + 1 + rowH, glyphSize);
        ctx.fillColor = 0;
        ctx.drawVLineClipped(originX + maxWidth - 1, originY, originY + lineGap);
        ctx.fillColor = 0;
        ctx.drawHLineClipped(originX, originX + maxWidth - 1, originY + 1 + barHeight);
        ctx.setBounds(this.gap, this.spacing, this.borderWidth, this.padding);
        if (this.hint != null) { // 最后在底部居中绘制提示文本
            ctx.textColor = 16777215;
            // The hint is centred by subtracting half its measured width from the box centre;
            // passing length - 1 as the end index makes the measurement cover the whole array.
            int hintWidth = ctx.measureText(this.hint, 0, this.hint.length - 1);
            ctx.drawText(this.hint, originX + (maxWidth >> 1) - (hintWidth >> 1), originY + 1 + footerH + rowH + ctx.alphaLimit);
        }
    }

    private char[] title; // 当前显示的标题文本
    private char[] hint; // 底部提示信息
    public boolean selected; // 左按钮是否处于高亮状态
    public boolean focused; // 右按钮是否处于高亮状态
}
