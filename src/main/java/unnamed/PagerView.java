/*
 * A menu row that shows the name of the current page from an array of page templates, with arrow
 * marks at its right, and steps to the previous or next page on request. The page index is shared
 * with the controller: the constructor starts from its viewIndex, and each step writes the new
 * index back. Each step also clears the page being left, prepares the new page's menus and hands
 * its main menu to the screen. drawItem only renders currentText and the arrows.
 */
package unnamed;

public final class PagerView implements MenuItem { // 分页视图负责左右键切换当前页
    /**
     * controller.viewIndex is used directly as an index, so it must be valid for a non-empty pages
     * array.
     */
    public PagerView(ServiceTemplate[] pages, MainController controller, ServiceScreen screen) { // 初始化页面数据和起始索引
        this.state = controller;
        this.listener = screen;
        this.pages = pages;
        this.pageIndex = controller.viewIndex;
        this.currentText = pages[this.pageIndex].getName();
    }

    public final void showPrevious() { // 切换到上一页并写回控制器
        // Nothing happens on the first page; there is no wrap-around to the end.
        int prev = this.pageIndex;
        if (this.pageIndex > 0) {
            this.pageIndex--;
            this.currentText = this.pages[this.pageIndex].getName();
            // The page being left is cleared through its saved index, and ensureMenus runs on the
            // new page before its main menu is passed to setPage.
            this.pages[prev].clear();
            this.state.viewIndex = this.pageIndex;
            this.pages[this.pageIndex].ensureMenus();
            this.listener.setPage(this.pages[this.pageIndex].getMainMenu());
        }

    }

    public final void showNext() { // 切换到下一页并同步视图
        int prev = this.pageIndex;
        // On the last page this does nothing, mirroring showPrevious.
        if (this.pageIndex < this.pages.length - 1) {
            this.pageIndex++;
            this.currentText = this.pages[this.pageIndex].getName();
            this.pages[prev].clear();
            this.state.viewIndex = this.pageIndex;
            this.pages[this.pageIndex].ensureMenus();
            this.listener.setPage(this.pages[this.pageIndex].getMainMenu());
        }

    }

    public final void drawItem(int x, int y, int viewWidth, int viewHeight, boolean selected, GameScreen screen) { // 在指定矩形内绘制当前页标题并绘制箭头按钮
        Graphics2 ctx = screen.getRenderer();
        int lineHeight = screen.getRowHeight();
        int footerOffset = screen.getFooterOffset();
        int margin = screen.getContentX();
        int arrowSpace = margin + footerOffset + margin;
        // The + binds before <<, so the whole arrow area is doubled. Example: contentX 2, footer
        // offset 3 and alphaLimit 10 give arrowSpace 7 and (7 + 5 + 7) << 1 = 38. A 176-px row
        // then leaves 176 - 38 - 2 = 136 px for the name, which is wrapped to at most two lines.
        int maxWidth = viewWidth - (arrowSpace + (ctx.alphaLimit >> 1) + arrowSpace << 1) - 2;
        ctx.wrapText(this.currentText, maxWidth, 2);
        boolean twoLines = ctx.lineCount == 2;
        int offset = footerOffset;
        // Only a one-line name gets the lower baseline on wide screens; a two-line name keeps the
        // footer offset and starts higher.
        if (footerOffset == 0 && screen.getBufferWidth() > 176 && !twoLines) {
            offset = screen.getHeaderBottom() + 1;
        }

        int textY = y + 1 + offset + lineHeight;
        if (selected) { // 选中时文字与箭头改用黑色
            ctx.textColor = 0;
            ctx.fillColor = 0;
        } else {
            ctx.textColor = 16777215;
            ctx.fillColor = 16777215;
        }

        if (footerOffset == 0 && screen.getBufferWidth() > 176) {
            screen.getHeaderBottom();
        }

        int halfHeight = ctx.alphaLimit >> 1;
        // With the same numbers, x 0 and width 176, the left arrow's tip is at 176 - 1 - 38 - 3 +
        // 7 = 141. The right arrow's left end is at 176 - 1 - (5 + 7) = 163, with its tip at 168.
        // Each arrow is two lines from the tip, half alphaLimit long along each axis.
        int leftArrowX = x + viewWidth - 1 - (arrowSpace + halfHeight + arrowSpace << 1) - 3 + arrowSpace;
        int arrowMidY = textY + halfHeight;
        // 131072 is 2 << 16 and 196608 is 3 << 16, the same 16-bit shift the line endpoints use;
        // the larger value applies once alphaLimit reaches 12.
        if (ctx.alphaLimit < 12) {
            ctx.setScale(131072);
        } else {
            ctx.setScale(196608);
        }

        ctx.drawLine((long)(leftArrowX << 16), (long)(arrowMidY << 16), (long)(leftArrowX + halfHeight << 16), (long)(arrowMidY - halfHeight << 16));
        ctx.drawLine((long)(leftArrowX << 16), (long)(arrowMidY << 16), (long)(leftArrowX + halfHeight << 16), (long)(arrowMidY + halfHeight << 16));
        int rightArrowX = x + viewWidth - 1 - (halfHeight + arrowSpace);
        ctx.drawLine((long)(rightArrowX + halfHeight << 16), (long)(arrowMidY << 16), (long)(rightArrowX << 16), (long)(arrowMidY - halfHeight << 16));
        ctx.drawLine((long)(rightArrowX + halfHeight << 16), (long)(arrowMidY << 16), (long)(rightArrowX << 16), (long)(arrowMidY + halfHeight << 16));
        if (selected) {
            ctx.fillColor = 4473924;
        } else {
            ctx.fillColor = 6710886;
        }

        // Each divider sits arrowSpace + 2 px left of its arrow, at 154 and 132 in the example.
        // They run from 3 px below the row top to 4 px above its bottom.
        ctx.drawVLineClipped(rightArrowX - arrowSpace - 2, y + 3, y + viewHeight - 4);
        ctx.drawVLineClipped(leftArrowX - arrowSpace - 2, y + 3, y + viewHeight - 4);
        if (this.currentText != null && this.currentText.length > 0) {
            int contentX = x + screen.getContentX();
            if (!twoLines) {
                ctx.drawText(this.currentText, 0, this.currentText.length - 1, contentX, textY + ctx.alphaLimit);
            } else {
                // The second line is lowered from the first by line spacing minus row height.
                ctx.drawText(this.currentText, ctx.wordBuffer[0], ctx.yBuffer[0], contentX, textY + ctx.alphaLimit);
                ctx.drawText(this.currentText, ctx.wordBuffer[1], ctx.yBuffer[1], contentX, textY + ctx.alphaLimit + (screen.getLineSpacing() - lineHeight));
            }
        }

    }

    private MainController state; // 主状态管理器
    private ServiceScreen listener; // 用于更新当前菜单的界面
    public char[] currentText; // 当前渲染的页面标题
    private ServiceTemplate[] pages; // 页面数据源
    private int pageIndex; // 当前页面索引
}
