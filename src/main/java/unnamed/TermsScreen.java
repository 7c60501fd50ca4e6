/*
 * Shows the terms and conditions page: init builds a black strip, a titled banner and an AreaPanel
 * holding a long markup text, and redrawWidgets paints them in that order over the view. show and
 * hide push and pop the same three script-stack values, so each show needs a matching hide. Input
 * events go to the text panel and commands to the host, and invalidate(true) rebuilds the page
 * while keeping the panel's scroll offset.
 */
package unnamed;

public final class TermsScreen extends EventAdapter {
    
    private MainController host;
    private GameScreen canvas;
    /**
     * Index 0 holds the strip, 1 the banner and 2 the text panel; they stay null until init, and
     * redrawWidgets skips null slots.
     */
    private Widget[] widgets = new Widget[3];
    private int scrollPos;

    private int top;
    private int width;
    private int height;

    private AreaPanel textWidget;
    
    public TermsScreen(MainController host, GameScreen canvas) {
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
        // Width is capped at 640 and height at 360, with spare height going above the page: a
        // 480-high view gives top 120, and a 300-high view with font size 16 gives top 16 and
        // height 284.
        width = canvas.getViewWidth();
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
        // The strip is font-size high across the full view width, at the very top of the view.
        background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        widgets[0] = background;

        // banner
        final Banner banner = new Banner(canvas);
        // Banner height is two headerBottom plus listHeight plus 2; the panel below gets the rest
        // of the page height.
        banner.setBounds(0, y2, width2, headerBottom + listHeight + headerBottom + 2);
        banner.setText("Terms & conditions".toCharArray());
        widgets[1] = banner;
        final int y3 = y2 + banner.height;
        final int height3 = height2 - banner.height;

        // create a new scrollview for the text
        textWidget = null;
        // Every init replaces the panel with a new one, which is why invalidate saves the scroll
        // offset first.
        textWidget = new AreaPanel(host, canvas);
        // Unlike on the About page, this panel is given two grey colour values before its bounds
        // and text are set.
        textWidget.setColors(0x777777, 0x666666);
        textWidget.setBounds(0, y3, width2, height3);
        // The text is built afresh on each init as one char array, each section a paragraph with a
        // heading.
        final char[] tnc = new StringBuffer()
            .append("<p><s2><b>").append("Terms and conditions").append("</b><s2><br>").append("Your use of Brightpath Software's (Brightpath) application, META will be subject to the following terms and conditions (the T&C). Brightpath reserves the right to update the T&C at any time and without notice to you. You can always find the current version of the T&C at www.brightpath.example.").append("</p><p>")
            .append("<s2><b>").append("Services").append("</b><s2><br>").append("When accepting the T&C you will gain access to download the META, which is a location-based application for your cell phone containing different services (the Application), including the META Friend locator service. The Application may include services from third parties not being Brightpath.").append("</p><p>")
            .append("META Friend locator is a map based service which enables you to mark your position on a map. META Friend locator will share you location with the contacts and groups that you have accepted.").append("</p><p>")
            .append("When using third party s services included in the Application you accept that the services may be subject to third party s terms and conditions. Brightpath does not accept any liability in relation to such third parties services.").append("</p><p>")
            .append("<s2><b>").append("Payment").append("</b><s2><br>").append("The ad-supported version of META is free of charge for you to download and use the Application. However, you will pay for data traffic to your service provider.").append("</p><p>")
            .append("<s2><b>").append("Copyright").append("</b><s2><br>").append("The Application made available to download is based on OpenStreetMap the Wikipedea-like map community, which is a free editable map of the whole world. You will find the license terms for OpenStreetMap at www.openstreetmap.org.").append("</p><p>")
            .append("The Application is protected by copyright and is intended for your personal and non-commercial use. If you wish to reuse, distribute or otherwise exploit the Application or parts thereof you need to obtain the prior written permission of Brightpath. Please do not hesitate contact us in this relation.").append("</p><p>")
            .append("<s2><b>").append("Privacy and protection of personal information").append("</b><s2><br>").append("When using the Application you will register and share certain personal information. Brightpath will only collect and use the said personal information in connection with the services provided in the Application.").append("</p><p>")
            .append("When using META Friend locator you mark your position on a map. Your cell phone will store the position in the cell phone memory. If you wish to share your position with one or more other users or groups of META Friend locator (your Friends) or to use other any of the other META Friend locator services you will need to register your screen name, user name, password and telephone number. The information will be stored at Brightpath's server. At Meta Friend locator your Friends will be able to see your screen name and position. When you change your position your Friends will be able to see it.").append("</p><p>")
            .append("When you accept the T&C you permit Brightpath to collect and use the personal information you provide in accordance with the above.").append("</p><p>")
            .append("<s2><b>").append("Exclusion and limitation of liability").append("</b><s2><br>").append("Brightpath does not accept any liability as to the accuracy or completeness of the information contained in the Application, including for the accuracy and completeness of the OpenStreetMap.").append("</p><p>")
            .append("Brightpath does not accept any liability for errors, failures, breakdowns or inconsistencies in the Application, server and data transmission.").append("</p><p>")
            .append("To the extent the Application includes links or references to other web sites or third parties  applications, Brightpath does not accept any liability in relation to the contents of such web sites or applications.").append("</p><p>")
            .append("Further, Brightpath does not in any way, directly or indirectly, warrant or otherwise guarantee that the Application is compatible with your hardware or software or fit for a particular purpose.").append("</p><p>")
            .append("Your use of the Application is at your own risk. META Friend locator shall not be liable for any economic loss of whatever nature (whether or not such loss or damage was known, foreseen, foreseeable, direct or indirect) you may suffer as a consequence of your download and/or use of the Application. Economic loss includes but is not limited to loss of anticipated profits, loss of actual profits (direct or indirect), special and consequential loss.").append("</p><p>")
            .append("<s2><b>").append("Assignment").append("</b><s2><br>").append("Brightpath is entitled to assign and transfer its rights and obligations in connection with the Application to any third party.").append("</p><p>")
            .append("<s2><b>").append("Choice of law").append("</b><s2><br>").append("Your use of the Application and any claim arising out of or in connection with your use shall be governed by Danish law.").append("</p>")
            .toString().toCharArray();
        textWidget.setHtml(tnc);
        widgets[2] = textWidget;
    }

    // the show screen method
    public final void show() {
        ScriptStack touchLayout = host.getScriptStack();
        // These defaults 0, 0 and 24 are the same ones MessageScreen pushes when no highlight is
        // set, and hide pops exactly these three.
        touchLayout.pushValue(0);
        touchLayout.pushFrame(0);
        touchLayout.pushJump(24);
        touchLayout.render();

        redrawWidgets();
        canvas.flushRegion(1);
    }

    // the hide screen method
    public final void hide() {
        // Pops in the same order that show pushed: value, frame, jump.
        ScriptStack touchLayout = host.getScriptStack();
        touchLayout.popValue();
        touchLayout.popFrame();
        touchLayout.popJump();
    }

    public final void onKeyPressed( int n ) {
        // Keys go only to the text panel; this page has no key sequence of its own.
        if ( textWidget != null ) {
            textWidget.keyPressed( n );
        }
    }

    public final void onKeyHeld( int n ) {
        if ( textWidget != null ) {
            // A held key is forwarded to the panel's keyReleased, as on the other screens.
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
        // The panel's pointerReleased takes no coordinates, so x and y are dropped.
        if ( textWidget != null ) {
            textWidget.pointerReleased();
        }
    }

    public final void onCommand( int n ) {
        // No command is handled here; every one goes to the host.
        host.handleCommand( n );
    }

    private void redrawWidgets() {
        Graphics2 renderer = canvas.getRenderer();

        // set the clip
        renderer.setBounds(0, 0, canvas.getViewWidth()-1, canvas.getViewHeight()-1);

        // Painting follows array order, so where widgets overlap, a later one is drawn over an
        // earlier one.
        for ( int i = 0; i < widgets.length; ++i ) {
            if ( widgets[i] != null ) {
                widgets[i].paint();
            }
        }

        // The full view is copied out in one call after all widgets are painted.
        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    public final void invalidate(boolean flag) {
        if ( flag ) {
            // The offset is taken from the old panel before init replaces it, so rebuilding keeps
            // the reading position; false only repaints.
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
