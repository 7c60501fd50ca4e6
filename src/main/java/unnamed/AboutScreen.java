/*
 * Shows a fixed information page: init lays out a black strip, a banner and a scrollable AreaPanel
 * of markup text, and redrawWidgets paints them in that order. show and hide push and pop the same
 * three script-stack values, so they must come in pairs. Key and pointer input goes to the text
 * panel, while onKeyPressed also watches for a key sequence that opens a MapView.
 */
package unnamed;

import com.belrera.Config;

public final class AboutScreen extends EventAdapter {

    private MainController host;
    private GameScreen canvas;
    /**
     * Paint order: index 0 is the strip, 1 the banner, 2 the text panel; the slots stay null until
     * init runs.
     */
    private Widget[] widgets = new Widget[3];
    private int scrollPos;

    private int top;
    private int width;
    private int height;

    private AreaPanel textWidget;
    /**
     * lastKeyTime is when the sequence's first key was pressed, keyStage how far the sequence has
     * got, and lastKey the previous key, which each step checks.
     */
    private long lastKeyTime;
    private int keyStage;
    private int lastKey;

    public AboutScreen(MainController host, GameScreen canvas) {
        this.host = host;
        this.canvas = canvas;
    }

    // the init method
    public final void init() {
        // some convenience variables
        final int listHeight = canvas.getListHeight();
        final int headerBottom = canvas.getHeaderBottom();

        // layout variables
        scrollPos = 0;
        width = canvas.getViewWidth();
        // Width is capped at 640 and height at 360, with any spare height placed above the page: a
        // view height of 480 gives top 120 and height 360, while 300 with font size 16 gives top
        // 16 and height 284.
        if ( width > 640 ) {
            width = 640;
        }
        height = canvas.getViewHeight();
        if ( height > 360 ) {
            top = height - 360;
            height = 360;
        } else {
            top = canvas.getFontSize();
            height -= top;
        }
        int y2 = top;
        int width2 = width;
        int height2 = height;

        // black background
        final Background background = new Background(canvas);
        background.color = 0;
        // The strip spans the full view width, not the capped width, and is only font-size high at
        // the very top.
        background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        widgets[0] = background;

        // banner
        final Banner banner = new Banner(canvas);
        // Banner height is two headerBottom plus listHeight plus 2, and the text panel gets
        // whatever height is left below it.
        banner.setBounds(0, y2, width2, headerBottom + listHeight + headerBottom + 2);
        banner.setText("About".toCharArray());
        widgets[1] = banner;
        final int y3 = y2 + banner.height;
        final int height3 = height2 - banner.height;

        // create a new scrollview for the text
        textWidget = null;
        textWidget = new AreaPanel(host, canvas);
        textWidget.setBounds(0, y3, width2, height3);
        // The traffic counters are read only here, so they are current only as of the last init or
        // invalidate(true).
        final char[] text = new StringBuffer()
            .append("<s2><ul>").append("Application").append(":<s4><ji>").append("Meta").append("</ji></ul><br>")
            .append("<s2><ul>").append("Version").append(":<s4><ji>").append("2.2.2").append("</ji><s4><ji>").append("Sponsored (ads)").append("</ji></ul><br>")
            .append("<s2><ul>").append("Company").append(":<s4><ji>").append("Brightpath Software").append("</ji></ul><br>")
            .append("<s2><ul>").append("Webside").append(":<s4><ji>").append("http://brightpath.example").append("</ji></ul><br>")
            .append("<s2><ul>").append("Data sent").append(":<s4><ji>").append(String.valueOf(Config.bytesSent/1024)).append(" KB").append("</ji></ul><br>")
            .append("<s2><ul>").append("Data received").append(":<s4><ji>").append(String.valueOf(Config.bytesReceived/1024)).append(" KB").append("</ji></ul><br>")
            .append("<s2><ul>").append("Concept").append(":<s4><ji>").append("Peter K. Lund").append("</ji><ji>").append("Anders M. Holm").append("</ji></ul><br>")
            .append("<s2><ul>").append("Programming").append(":<s4><ji>").append("Peter K. Lund").append("</ji></ul><br>")
            .append("<s2><ul>").append("Data source").append(":<s4><ji>").append("OpenStreetMap (CC-BY-SA)").append("</ji></ul>")
            .append("<s2>")
            .toString().toCharArray();
        // The counters are divided by 1024 with integer division, so 1500 bytes show as 1 KB and
        // anything under 1024 as 0 KB.
        textWidget.setHtml(text);
        widgets[2] = textWidget;
    }

    // the show screen method
    public final void show() {
        ScriptStack touchLayout = host.getScriptStack();
        touchLayout.pushValue(0);
        touchLayout.pushFrame(0);
        touchLayout.pushJump(24);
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
    }

    public final void onKeyPressed(int k) {
        // the key sequence 7, 9, 3, 1 within four seconds opens the map view
        switch ( k ) {
            // Pressing 55 always restarts the sequence and its clock; 57 and 51 advance it only
            // when they directly follow the previous step's key.
            case 55 :
                keyStage = 1;
                lastKeyTime = System.currentTimeMillis();
            break;

            case 57 :
                if ( lastKey == 55 ) {
                    keyStage = 2;
                }
            break;

            case 51 :
                if ( lastKey == 57 ) {
                    keyStage = 3;
                }
            break;

            case 49 :
                // The limit counts from the 55 press, so all four keys must fall within 4000 ms;
                // the new MapView is initialised before it is pushed.
                if ( lastKey == 51 && keyStage == 3 && (System.currentTimeMillis() - lastKeyTime) < 4000 ) {
                    final MapView mapView = new MapView(host, canvas);
                    mapView.init();
                    host.pushScreen(mapView);
                }
        }

        // Every key, sequence keys included, still reaches the text panel.
        if ( textWidget != null ) {
            textWidget.keyPressed(k);
        }

        // Stored after the switch, so during the next call lastKey holds the key before it.
        lastKey = k;
    }

    public final void onKeyHeld(int k) {
        if ( textWidget != null ) {
            textWidget.keyReleased(k);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if ( textWidget != null ) {
            textWidget.pointerPressed(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if ( textWidget != null ) {
            textWidget.pointerDragged(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if ( textWidget != null ) {
            // The release coordinates are not passed on.
            textWidget.pointerReleased();
        }
    }

    public final void onCommand(int n) {
        host.handleCommand(n);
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

        // After all widgets are painted, the whole view is copied out in one drawBuffer call.
        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    /**
     * true rebuilds every widget through init, which replaces the text panel with a new one, so
     * its scroll position is not carried over; false only repaints.
     */
    public final void invalidate(boolean flag) {
        if ( flag ) {
            init();
        }

        redrawWidgets();
    }
}
