/*
 * Shows a framed message box with a title banner and scrollable body text, anchored to the bottom
 * of the view. The caller sets title, body and optionally highlight and autoHeight, then calls
 * init, which measures the body to size the box. show pushes either the highlight or default
 * values on the script stack, and hide pops them and clears the highlight. invalidate(true)
 * rebuilds the layout while keeping the body's scroll offset.
 */
package unnamed;

public final class MessageScreen extends EventAdapter {
    
    private MainController host;
    private GameScreen canvas;
    /**
     * Paint order: background, top and bottom frame lines, left and right frames, banner,
     * separator, text panel, closing line.
     */
    private Widget[] widgets = new Widget[9];
    private int scrollPos;

    private int top;
    private int width;
    private int height;
    
    private AreaPanel textWidget;

    private char[] title;
    private char[] body;
    private int highlightRed;
    private int highlightGreen;
    private int highlightBlue;

    /**
     * When true, a body shorter than the available space shrinks the box and moves it down to the
     * bottom; when false, the box fills everything below top.
     */
    public boolean autoHeight = true;

    public MessageScreen(MainController host, GameScreen canvas) {
        this.host = host;
        this.canvas = canvas;
    }

    // the init method
    public final void init() {
        // some convenience variables
        final int lineSpacing = canvas.getLineSpacing();
        final int listHeight = canvas.getListHeight();
        final int headerBottom = canvas.getHeaderBottom();

        // layout variables
        scrollPos = 0;
        top = canvas.getFontSize();
        width = canvas.getViewWidth();
        height = canvas.getViewHeight() - top;
        if ( width > 640 ) {
            width = 640;
        }
        // For measuring, the panel first gets its tallest possible bounds: it starts one line
        // spacing plus 3 below top, and its height is 4 plus lineSpacing less than the box height.
        int y2 = top + canvas.getLineSpacing() + 3;
        int width2 = width;
        int height2 = height - 4 - canvas.getLineSpacing();

        textWidget = null;
        textWidget = new AreaPanel(host, canvas);
        textWidget.setBounds(1, y2, width2 - 2, height2);
        textWidget.setHtml(body);

        // shrink the box to the text if it is shorter than the available space
        int totalHeight = textWidget.getContentHeight();
        // Example: view height 240, font 16, lineSpacing 18 and headerBottom 4 give height2 202; a
        // content height of 100 shrinks height to 100+4+18+4+7 = 133 and moves top to 107.
        if ( autoHeight && totalHeight < height2 ) {
            height = totalHeight + headerBottom + lineSpacing + headerBottom + 7;
            top = canvas.getViewHeight() - height;
        }
        y2 = top;
        height2 = height;

        // background above the message box
        final BackgroundWidget background = new BackgroundWidget(canvas);
        // The background covers everything above the box, from 0 down to the view height minus the
        // box height.
        background.setBounds(0, 0, canvas.getViewWidth(), canvas.getViewHeight() - height2);
        widgets[0] = background;

        // top upper frame line
        final Line top = new Line(canvas);
        top.color = 0;
        top.setPosition(0, y2, width2);
        widgets[1] = top;
        // Each frame line takes one row or column from the remaining area, so the content sits
        // inside all four edges.
        y2++;
        height2--;

        // second black frame line
        final Line top2 = new Line(canvas);
        top2.color = 0;
        top2.setPosition(0, y2 + height2 - 1, width2);
        widgets[2] = top2;
        height2--;

        // left frame line
        final FrameWidget left = new FrameWidget(canvas);
        left.color = 0xAAAAAA;
        left.setPosition(0, y2, height2);
        widgets[3] = left;
        width2--;

        // right frame line
        final FrameWidget right = new FrameWidget(canvas);
        right.color = 0xAAAAAA;
        // Drawn at x = width - 1, the last column of the box, before width2 shrinks again to width
        // - 2 for the inner content.
        right.setPosition(width2-1+1, y2, height2);
        widgets[4] = right;
        width2--;

        // banner
        final Banner banner = new Banner(canvas);
        banner.setBounds(1, y2, width2, headerBottom + listHeight + headerBottom + 2);
        banner.setText(title);
        widgets[5] = banner;
        int y3 = y2 + banner.height;
        int height3 = height2 - banner.height;

        Line top3 = new Line(canvas);
        top3.color = 0xAAAAAA;
        top3.setPosition(1, y3, width2);
        widgets[6] = top3;
        y3++;
        height3--;

        // the text widget
        textWidget.setBounds(1, y3, width2, height3);
        widgets[7] = textWidget;
        y3 += textWidget.height;
        height3 = textWidget.height;

        final Line bottom = new Line(canvas);
        bottom.color = 0xAAAAAA;
        // The closing line sits directly under the text panel and is one pixel narrower than the
        // content.
        bottom.setPosition(1, y3, width2-1);
        widgets[8] = bottom;
    }

    /**
     * Title and body are read only by init, so set them before init or invalidate(true) for them
     * to show.
     */
    public final void setTitle(char[] chars) {
        title = chars;
    }

    public final void setBody(char[] chars) {
        body = chars;
    }

    /**
     * If any component is nonzero, show pushes r, g and b in place of the defaults 0, 0 and 24;
     * hide resets all three, so the highlight must be set again before each show.
     */
    public final void setHighlight(int r, int g, int b) {
        highlightRed = r;
        highlightGreen = g;
        highlightBlue = b;
    }

    // the show screen method
    public final void show() {
        ScriptStack touchLayout = host.getScriptStack();
        if ( highlightRed == 0 && highlightGreen == 0 && highlightBlue == 0 ) {
            touchLayout.pushValue(0);
            touchLayout.pushFrame(0);
            touchLayout.pushJump(24);
        } else {
            touchLayout.pushValue(highlightRed);
            touchLayout.pushFrame(highlightGreen);
            touchLayout.pushJump(highlightBlue);
        }
        touchLayout.render();

        redrawWidgets();
        canvas.flushRegion(1);
    }

    // the hide screen method
    public final void hide() {
        ScriptStack touchLayout = host.getScriptStack();
        touchLayout.popValue();
        touchLayout.popFrame();
        touchLayout.popJump();

        highlightRed = 0;
        highlightGreen = 0;
        highlightBlue = 0;
    }

    public final void onKeyPressed( int n ) {
        if ( textWidget != null ) {
            textWidget.keyPressed( n );
        }
    }

    public final void onKeyHeld( int n ) {
        if ( textWidget != null ) {
            textWidget.keyReleased( n );
        }
    }

    public final void onPointerPressed( int i, int j ) {
        if ( textWidget != null ) {
            textWidget.pointerPressed( i, j );
        }
    }

    public final void onPointerDragged( int i, int j ) {
        if ( textWidget != null ) {
            textWidget.pointerDragged( i, j );
        }
    }

    public final void onPointerReleased( int i, int j ) {
        if ( textWidget != null ) {
            textWidget.pointerReleased();
        }
    }

    public final void onCommand( int n ) {
        host.handleCommand( n );
    }

    private void redrawWidgets() {
        Graphics2 renderer = canvas.getRenderer();

        // set the clip
        renderer.setBounds(0, 0, canvas.getViewWidth()-1, canvas.getViewHeight()-1);

        for ( int i = 0; i < widgets.length; ++i ) {
            if ( widgets[i] != null ) {
                widgets[i].paint();
            }
        }

        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    public final void invalidate(boolean flag) {
        if ( flag ) {
            // The offset is read from the old panel, because init replaces it with a new one, and
            // is applied to the new panel afterwards.
            int scrollPos2 = 0;
            if ( textWidget != null ) {
                scrollPos2 = textWidget.getScrollOffset();
            }

            init();

            if ( textWidget != null ) {
                textWidget.setScrollOffset(scrollPos2);
            }
        }

        redrawWidgets();
    }
}
