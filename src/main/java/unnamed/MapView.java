/*
 * Builds a three-layer status screen that shows measured network latencies and device details, and
 * drives a short chain of timed requests that fill those values in. init sizes a background strip,
 * a banner and a scrollable HTML panel from the surface metrics, capped at 640 by 360. show draws
 * the screen and starts the first request; each notifyChanged call redraws with the latest values
 * and starts the next request type until phase 2. The request writes its timings back through the
 * static accessors at the bottom, and notifyChanged relies on the requester created by show.
 */
package unnamed;

public final class MapView extends EventAdapter implements Refreshable {
    private MainController host;
    private GameScreen surface;
    /**
     * Painted in index order, so the background strip comes first, then the banner, then the panel
     * on top; init fills all three slots.
     */
    private Widget[] layers = new Widget[3];
    private int tick;
    private int offsetX;
    private int width;
    private int height;
    private AreaPanel mapLayer;
    private char[] statusText;
    private long mapTime;
    private long mapLatency;
    private long metaServerLatency;
    private long metaLatency;
    /**
     * Counts refresh callbacks handled, from 0 up to 2, and doubles as the type of the next
     * request started.
     */
    private int phase;
    private MetaRequest requester;

    public MapView(MainController host, GameScreen surface) {
        this.host = host;
        this.surface = surface;
    }

    /**
     * Rebuilds every layer from the current surface metrics and may run more than once through
     * invalidate; each run makes a new panel, so the scroll position is lost unless the caller
     * restores it.
     */
    public final void init() {
        this.surface.getRenderer();
        int listHeight = this.surface.getListHeight();
        int headerBottom = this.surface.getHeaderBottom();
        this.tick = 0;
        this.width = this.surface.getViewWidth();
        if(this.width > 640) {
            this.width = 640;
        }

        this.height = this.surface.getViewHeight();
        // Taller views keep a 360-pixel area and put the excess above it, e.g. height 800 gives
        // offsetX 440; shorter views give up one font line, e.g. height 300 with font size 20
        // gives offsetX 20 and height 280.
        if(this.height > 360) {
            this.offsetX = this.height - 360;
            this.height = 360;
        } else {
            this.offsetX = this.surface.getFontSize();
            this.height -= this.offsetX;
        }

        int top = this.offsetX;
        int panelWidth = this.width;
        int panelHeight = this.height;
        Background background = new Background(this.surface);
        background.color = 0;
        background.setBounds(0, 0, this.surface.getViewWidth(), this.surface.getFontSize());
        this.layers[0] = background;
        Banner banner = new Banner(this.surface);
        // Two header gaps around one list row plus 2 pixels, e.g. headerBottom 4 and listHeight 16
        // give 26.
        int bannerHeight = headerBottom + listHeight + headerBottom + 2;
        banner.setBounds(0, top, panelWidth, bannerHeight);
        banner.setText("Stat".toCharArray());
        this.layers[1] = banner;
        // The panel starts below the banner and takes the remaining height, using the height the
        // banner reports after setBounds.
        top += banner.height;
        panelHeight -= banner.height;
        this.mapLayer = null;
        this.mapLayer = new AreaPanel(this.host, this.surface);
        this.mapLayer.setColors(7829367, 6710886);
        this.mapLayer.setBounds(0, top, panelWidth, panelHeight);
        // Runs after mapLayer is assigned so the new panel receives the text straight away.
        this.updateStatusText();
        this.layers[2] = this.mapLayer;
    }

    /**
     * Latency fields read 0 until measured and -1 after a failed measurement; a null vendor or
     * model becomes an empty string, since StringBuffer.append would otherwise write the word
     * null.
     */
    private void updateStatusText() {
        String brand;
        if((brand = Clock.getVendor()) == null) {
            brand = "";
        }

        String model;
        if((model = Clock.getModel()) == null) {
            model = "";
        }

        StringBuffer text = new StringBuffer();
        text.append("<s2>");
        text.append("<ul>Map service (ms):<ji>");
        text.append(this.mapLatency);
        text.append("</ji></ul><br>");
        text.append("<ul>Meta server (ms):<ji>");
        text.append(this.metaServerLatency);
        text.append("</ji></ul><br>");
        text.append("<ul>Meta service (ms):<ji>");
        text.append(this.metaLatency);
        text.append("</ji></ul><br>");
        text.append("<ul>Package:<ji>");
        text.append("MetaNokiaS60Free");
        text.append("</ji></ul><br>");
        text.append("<ul>Brand+model:<ji>");
        text.append(brand);
        text.append(" ");
        text.append(model);
        text.append("</ji></ul><br>");
        text.append("<ul>Platform:<ji>");
        text.append(Clock.getPlatform());
        text.append("</ji></ul><br>");
        text.append("<ul>Client-id:<ji>");
        text.append(Clock.getClientId());
        text.append("</ji></ul><br>");
        text.append("<ul>Server:<ji>");
        text.append("http://mapserver.example/MobileMapServer/MobileMapServer");
        text.append("</ji></ul>");
        text.append("<s2>");
        this.statusText = text.toString().toCharArray();
        // Before the first init there is no panel; the text is still kept in statusText.
        if(this.mapLayer != null) {
            this.mapLayer.setHtml(this.statusText);
        }

    }

    public final void show() {
        // Pushes three entries onto the host's script stack; hide pops the same three, so show and
        // hide must be called in pairs.
        ScriptStack touchLayout;
        (touchLayout = this.host.getScriptStack()).pushValue(0);
        touchLayout.pushFrame(0);
        touchLayout.pushJump(24);
        touchLayout.render();
        // The screen is drawn and flushed before the request starts, so the current values show
        // while the first request, type 0 by default, runs on its own thread.
        this.repaint();
        this.surface.flushRegion(1);
        (this.requester = new MetaRequest(this, this)).startRequest();
    }

    public final void hide() {
        ScriptStack touchLayout;
        (touchLayout = this.host.getScriptStack()).popValue();
        touchLayout.popFrame();
        touchLayout.popJump();
    }

    /**
     * Input is ignored until init() has created the panel.
     */
    public final void onKeyPressed(int keyCode) {
        if(this.mapLayer != null) {
            this.mapLayer.keyPressed(keyCode);
        }

    }

    public final void onKeyHeld(int keyCode) {
        if(this.mapLayer != null) {
            this.mapLayer.keyReleased(keyCode);
        }

    }

    public final void onPointerPressed(int x, int y) {
        if(this.mapLayer != null) {
            this.mapLayer.pointerPressed(x, y);
        }

    }

    public final void onPointerDragged(int x, int y) {
        if(this.mapLayer != null) {
            this.mapLayer.pointerDragged(x, y);
        }

    }

    /**
     * The panel's release handler takes no coordinates, so x and y are dropped here.
     */
    public final void onPointerReleased(int x, int y) {
        if(this.mapLayer != null) {
            this.mapLayer.pointerReleased();
        }

    }

    /**
     * Commands are passed to the host unchanged.
     */
    public final void onCommand(int command) {
        this.host.handleCommand(command);
    }

    private void repaint() {
        Graphics2 renderer;
        (renderer = this.surface.getRenderer()).setBounds(0, 0, this.surface.getViewWidth() - 1, this.surface.getViewHeight() - 1);

        // Empty slots are skipped, so repaint is harmless before init has filled the array.
        for(int i = 0; i < this.layers.length; ++i) {
            if(this.layers[i] != null) {
                this.layers[i].paint();
            }
        }

        this.surface.drawBuffer(0, 0, this.surface.getViewWidth(), this.surface.getViewHeight());
    }

    /**
     * A relayout re-runs init, which replaces the panel, so the scroll offset is saved first and
     * restored on the new panel.
     */
    public final void invalidate(boolean relayout) {
        if(relayout) {
            int scrollOffset = 0;
            if(this.mapLayer != null) {
                scrollOffset = this.mapLayer.getScrollOffset();
            }

            this.init();
            if(this.mapLayer != null) {
                this.mapLayer.setScrollOffset(scrollOffset);
            }
        }

        this.repaint();
    }

    public final void notifyChanged() {
        // Example: show sends type 0; the first call moves to phase 1 and sends type 1, which sets
        // mapLatency; the second moves to phase 2 and sends type 2, which sets metaServerLatency;
        // later calls only redraw.
        if(this.phase == 0) {
            this.updateStatusText();
            this.repaint();
            this.surface.flushRegion(1);
            ++this.phase;
            this.requester.setRequestType(this.phase);
            this.requester.startRequest();
        } else if(this.phase == 1) {
            this.updateStatusText();
            this.repaint();
            this.surface.flushRegion(1);
            ++this.phase;
            this.requester.setRequestType(this.phase);
            this.requester.startRequest();
        } else if(this.phase == 2) {
            this.updateStatusText();
            this.repaint();
            this.surface.flushRegion(1);
        }

    }

    /**
     * These static accessors let MetaRequest read and write the private timing fields; each setter
     * returns the value it stored.
     */
    static long setMapTime(MapView view, long value) {
        return view.mapTime = value;
    }

    static long getMapTime(MapView view) {
        return view.mapTime;
    }

    static long setMapLatency(MapView view, long value) {
        return view.mapLatency = value;
    }

    static long setMetaServerLatency(MapView view, long value) {
        return view.metaServerLatency = value;
    }

    static long setMetaLatency(MapView view, long value) {
        return view.metaLatency = value;
    }

    static MainController getHost(MapView view) {
        return view.host;
    }
}
