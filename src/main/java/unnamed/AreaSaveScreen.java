/*
 * Shows a save-area screen whose save command downloads map tiles and points of interest around
 * the current map centre into local files. Downloads run in stages held in level: stages 1 to 4
 * request squares of tiles at zooms 0, 2, 4 and 6, and stage 5 requests points of interest.
 * onMapData stores each tile under a key from tileKeys and, after a stage's last tile, advances
 * level and sends the next request. Point data is written on a separate thread by savePois.
 * notifyChanged then reports the total and resets level.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.belrera.Config;
import java.io.ByteArrayInputStream;

public final class AreaSaveScreen extends EventAdapter implements 
        SelectionListener, TickListener, Refreshable {

    private MainController app;

    private GameScreen canvas;

    private Widget[] components;

    private int focusIndex;

    private int topOffset;

    private int areaWidth;

    private int areaHeight;

    private AreaPanel areaPanel;

    private ButtonWidget saveButton;

    /**
     * Failures counted in the current request cycle; onRefresh and both give-up paths reset it to
     * 0.
     */
    private int retryCount;

    /**
     * Current download stage, 1 to 5. Only onMapData advances it, and only notifyChanged resets it
     * to 1.
     */
    private int level = 1;

    /**
     * Tiles of the current stage not yet stored; counts down as onMapData takes keys from
     * tileKeys.
     */
    private int tileCount;

    /**
     * Holds one storage key per requested tile. Its 170 slots fit the largest stage, 13 by 13 =
     * 169 tiles at radius 6.
     */
    private long tileKeys[];

    /**
     * Path of the file being written; it is set under lock by both the tile writer and the
     * point-saving thread.
     */
    private String tilePath;

    private final Object lock = new Object();

    /**
     * Running total in bytes of the tile and point data received, shown to the user in KB.
     */
    private int bytesSaved;
    
    
    public AreaSaveScreen(MainController app, GameScreen canvas) {
        this.app = app;
        this.canvas = canvas;
    }

    
    /**
     * Recreates all five widgets with the same capped 640 by 360 layout as the account screen.
     * invalidate() restores the panel's scroll offset afterwards.
     */
    public final void init() {
        components = null;
        components = new Widget[5];
        
        int contentX = canvas.getContentX();
        int headerBottom = canvas.getHeaderBottom();
        int listHeight = canvas.getListHeight();
        int lineSpacing = canvas.getLineSpacing();

        focusIndex = 0;

        areaWidth = canvas.getViewWidth();

        if (areaWidth > 640) {
            areaWidth = 640;
        }

        areaHeight = canvas.getViewHeight();

        if (areaHeight > 360) {
            topOffset = areaHeight - 360;
            areaHeight = 360;
        } else {
            topOffset = canvas.getFontSize();
            areaHeight -= topOffset;
        }

        int top = topOffset;
        int width = areaWidth;
        int height = areaHeight;

        Background background = new Background(canvas);
        background.color = 0;
        background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        components[0] = background;

        Banner infoBanner = new Banner(canvas);
        infoBanner.setBounds(0, top, width, (headerBottom + listHeight) + 
                headerBottom + 2);
        infoBanner.setText("Save area".toCharArray());
        components[1] = infoBanner;

        int formTop = top + infoBanner.height;
        int formHeight = height - infoBanner.height;

        areaPanel = null;
        areaPanel = new AreaPanel(app, canvas);
        areaPanel.setColors(0x777777, 0x666666);

        Graphics2 graphics = canvas.getRenderer();
        char[] bodyText = "Save area for offline viewing.".toCharArray();
        // The text is wrapped only to count its lines. More than two lines make the panel four
        // list heights high instead of three, e.g. 80 rather than 60 for a 20-pixel list height.
        graphics.wrapTextWithBreak(bodyText, (width + 0) - 11, 10, 0);

        int panelHeight;

        if (graphics.lineCount > 2) {
            panelHeight = (listHeight >> 1) + (listHeight * 3) + (listHeight >> 1);
        } else {
            panelHeight = (listHeight >> 1) + (listHeight << 1) + (listHeight >> 1);
        }

        areaPanel.setBounds(0, formTop, width, panelHeight);

        char[] html = "<s2><p>Save area for offline viewing.</p><s2>".toCharArray();
        areaPanel.setHtml(html);
        components[2] = areaPanel;

        int y1 = formTop + areaPanel.height;
        int remaining = formHeight - areaPanel.height;
        
        Panel2 panel = new Panel2(canvas);
        panel.setBounds(0, y1, width, remaining);
        components[3] = panel;
        
        saveButton = null;
        saveButton = new ButtonWidget(canvas);
        
        saveButton.setLabel("Save".toCharArray());
        int saveWidth = (contentX + contentX) + 10 + saveButton.getLabelWidth();
        // Right-aligned with a contentX margin, headerBottom below the top of the lower panel.
        saveButton.setBounds(((width + 0) - saveWidth) - contentX, y1 + headerBottom, 
                saveWidth, lineSpacing + 10);
        
        components[4] = saveButton;
        // Drawn pressed from the start, as it is the screen's only control.
        saveButton.press();
    }
    
    
    /**
     * Pushes a value, frame and jump that hide() pops in matching number.
     */
    public final void show() {
        ScriptStack script = app.getScriptStack();
        script.pushValue(0);
        script.pushFrame(105);
        script.pushJump(3);
        script.render();
        paintAll();
        canvas.flushRegion(1);
    }
    
    
    public final void hide() {
        ScriptStack script = app.getScriptStack();
        script.popValue();
        script.popFrame();
        script.popJump();
    }

    
    public final void onKeyPressed(int key) {
    }

    
    public final void onKeyRepeated(int key) {
    }

    
    public final void onKeyReleased(int key) {
    }

    
    public final void onPointerPressed(int x, int y) {
    }

    
    public final void onPointerDragged(int x, int y) {
    }

    
    /**
     * A release inside the button rectangle, edges included, acts as the centre soft key. All
     * other key and pointer input is ignored.
     */
    public final void onPointerReleased(int x, int y) {
        if (x >= saveButton.x && x <= (saveButton.x + saveButton.width) &&
                (y >= saveButton.y) && (y <= (saveButton.y + saveButton.height))) {
            app.pressCenterSoftKey();
        }
    }

    
    /**
     * Command 3 leaves the screen, command 105 starts a download, and other commands go to the
     * application.
     */
    public final void onCommand(int key) {
        switch (key) {
        case 3:
            app.popScreen();
            return;
        case 105:
            TileCache tileCache = app.getMapScreen().getTileCache();
            // Clears the tile cache's place visibility flags before downloading.
            tileCache.placeVisible = null;
            tileCache.placeVisible = new boolean[0];
            
            char[] message = "Info".toCharArray();
            AdPlayer player = app.getAdPlayer();
            player.setLabel(message);
            char[] body = "<s2><p>Getting area content...</p><s2>".toCharArray();
            player.setHint(body);
            player.startSession();

            // Without a storage root, storage is initialised first. Otherwise abortAndNotify is
            // called with this screen directly, as onStorageChecked also does once a root exists.
            if (Config.storageRoot == null) {
                app.initStorage(true);
            } else {
                app.abortAndNotify(this);
            }

            return;
        default:
            app.handleCommand(key);
        }
    }

    
    private void paintAll() {
        Graphics2 graphics = canvas.getRenderer();
        graphics.setBounds(0, 0, canvas.getViewWidth() - 1, 
                canvas.getViewHeight() - 1);
        
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) {
                components[i].paint();
            }
        }
        
        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    
    /**
     * Keeps the panel's scroll offset across a rebuild, then repaints in every case.
     */
    public final void invalidate(boolean bool) {
        if (bool) {
            int scrollOffset = 0;
            
            if (areaPanel != null) {
                scrollOffset = areaPanel.getScrollOffset();
            }
            
            init();
            
            if (areaPanel != null) {
                areaPanel.setScrollOffset(scrollOffset);
            }
        }
        
        paintAll();
    }

    
    /**
     * If there is still no storage root after the check, the progress session is ended and the
     * pending error is shown.
     */
    public final void onStorageChecked() {
        if (Config.storageRoot == null) {
            AdPlayer player = app.getAdPlayer();
            player.finishSession();
            app.showPendingError();
        } else {
            app.abortAndNotify(this);
        }
    }

    
    /**
     * Clears retries, the key buffer and the byte total, then sends the request for the current
     * level. level is not reset here, only in notifyChanged.
     */
    public final void onRefresh() {
        retryCount = 0;
        tileKeys = null;
        tileKeys = new long[170];
        bytesSaved = 0;
        sendNextRequest();
    }

    
    /**
     * The first failure retries through abortAndNotify. A second ends the session and offers
     * offline mode for code 501, or shows the last error for any other code.
     */
    public final void onRefreshAt(int code) {
        app.removeTickListener(null);

        if (retryCount > 0) {
            AdPlayer player = app.getAdPlayer();
            player.finishSession();

            if (code == 501) {
                app.askOfflineMode();
            } else {
                app.showLastError();
            }
            
            retryCount = 0;
        } else {
            retryCount++;
            app.abortAndNotify(this);
        }
    }

    
    /**
     * Resends the current stage's request while retryCount is 0 or 1. A third failure, or code 501
     * at any point, ends the session instead.
     */
    public final void onSelectIndex(int code) {
        app.removeSelectionListener(null);

        if ((retryCount < 2) && (code != 501)) {
            retryCount++;
            sendNextRequest();
        } else {
            AdPlayer player = app.getAdPlayer();
            player.finishSession();

            if (code == 501) {
                app.askOfflineMode();
            } else {
                app.showLastError();
            }
            
            retryCount = 0;
        }
    }

    
    public final void onSelect() {
    }

    
    /**
     * Ends the progress session and redraws this screen.
     */
    public final void onCancel() {
        app.removeSelectionListener(null);
        AdPlayer player = app.getAdPlayer();
        player.finishSession();
        paintAll();
        canvas.flushRegion(1);
    }

    
    public final void onClose() {
        app.removeSelectionListener(null);
    }

    
    /**
     * Sends the request for the current stage. Stage 5 asks for points of interest within 2500
     * around the map centre. The Y coordinate is sent negated, as getMapYCoord() returns it.
     */
    private void sendNextRequest() {
        switch (level) {
        // Stages 1 to 4 request tiles at zooms 0, 2, 4 and 6.
        case 1:
            requestTiles(0);
            return;
        case 2:
            requestTiles(2);
            return;
        case 3:
            requestTiles(4);
            return;
        case 4:
            requestTiles(6);
            return;
        case 5:
            try {
                app.outBuffer.reset();
                DataOutputStream out = app.outStream;
                out.writeByte(69);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(2);
                out.writeByte(26);
                out.writeInt(Clock.getClientId());
                out.writeInt(app.getMapScreen().getMapXCoord());
                out.writeInt(-app.getMapScreen().getMapYCoord());
                out.writeInt(2500);
                out.flush();
                app.sendRequest(this, app.outBuffer.toByteArray(),
                        "http://maps.example/GeoServer/GeoServlet");
            } catch (Exception e) {
                // Any failure while building or sending a request is reported as error 600, and no
                // further request is sent from here.
                app.reportError(600, "Client application error.", "MSG: 600");
            }
        }
    }

    
    /**
     * Writes a request for a square of tiles centred on the map position, and stores one storage
     * key per tile in tileKeys.
     */
    private void requestTiles(int zoom) {
        try {
            app.outBuffer.reset();
            DataOutputStream out = app.outStream;
            out.writeByte(68);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(26);
            out.writeInt(Clock.getClientId());
            out.writeByte(Clock.getMapVersion());
            out.writeByte(3);
            out.writeByte(zoom);
            // Map coordinates are divided by 512 shifted left by the zoom to get tile indices; at
            // zoom 2 the step is 2048, so x 10240 is tile 5.
            int zoomStep = 512 << zoom;
            long centerX = app.getMapScreen().getMapXCoord() / zoomStep;
            long centerY = app.getMapScreen().getMapYCoord() / zoomStep;
            // The radius shrinks as zoom grows: 6, 4, 2 and 1 for zooms 0, 2, 4 and 6, giving 169,
            // 81, 25 and 9 tiles.
            int radius = 6;

            if (zoom == 2) {
                radius = 4;
            } else if (zoom == 4) {
                radius = 2;
            } else if (zoom == 6) {
                radius = 1;
            }

            int tileCount = ((1 + radius) + radius) * ((1 + radius) + radius);
            // tileCount serves as a descending fill index while keys are written and is reset to
            // the full count afterwards.
            this.tileCount = tileCount;
            out.writeByte(tileCount);
            int minX = (int) centerX - radius;
            int maxX = (int) centerX + radius;
            int minY = (int) centerY - radius;
            int maxY = (int) centerY + radius;

            // Tiles are written row by row from the lowest y, and their keys fill tileKeys from
            // the top index down. onMapData reads downward from that same index, so it pairs each
            // stored tile with keys in the order they were requested.
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    out.writeInt(x);
                    out.writeInt(y);
                    // Key layout: zoom in the top byte, then 28 bits of x and 28 bits of y.
                    tileKeys[--this.tileCount] = (((long) x << 28) & 0xfffffff0000000L) |
                            (((long) y & 0xfffffffL) | ((long) zoom << 56));
                }
            }

            this.tileCount = tileCount;
            out.flush();
            app.sendRequest(this, app.outBuffer.toByteArray(),
                    "http://maps.example/MobileMapServer/MobileMapServer");
        } catch (Exception e) {
            app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    
    /**
     * Writes one tile to its own file as an int length followed by the bytes. When the stage's
     * count reaches zero, it advances level and requests the next stage.
     */
    public final void onMapData(byte[] mapData) {
        FileConnection fc = null;
        DataOutputStream out = null;

        try {
            long key = tileKeys[--tileCount];

            synchronized (lock) {
                // The file name is the decimal tile key under meta/map/ in the storage root.
                tilePath = new StringBuffer().append(Config.storageRoot)
                        .append("meta/map/").append(key).toString();
                bytesSaved += mapData.length;
            }

            fc = (FileConnection) Connector.open(tilePath);

            if(!fc.exists()) {
                fc.create();
            }

            out = fc.openDataOutputStream();
            out.writeInt(mapData.length);
            out.write(mapData);
            out.flush();

            // The last tile of a stage updates the shown byte total.
            if (tileCount == 0) {
                AdPlayer player = app.getAdPlayer();
                StringBuffer textBuilder = new StringBuffer();
                char[] msgText = textBuilder.append("<s2><p>").append(bytesSaved / 1024)
                        .append(" KB saved.</p><s2>").toString().toCharArray();
                player.setHint(msgText);
                player.dirty = true;
            }
        } catch (Exception e) {
            app.reportError(600, "Client application error.",
                    new StringBuffer().append("MSG: 600").
                    append(e.getMessage()).toString());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e) {
            }

            // This is in finally, so a failed write still counts toward finishing the stage. Each
            // tile stage moves to the next, and stage 4 moves on to the points request.
            if (tileCount == 0) {
                if(level == 1) {
                    level = 2;
                } else if(level == 2) {
                    level = 3;
                } else if(level == 3) {
                    level = 4;
                } else if(level == 4) {
                    level = 5;
                }

                sendNextRequest();
            }
        }
    }

    
    /**
     * Point data is written on a new thread through PoiSaveTask, which passes this screen to
     * savePois as the owner.
     */
    public final void onPoiData(byte[] mapData) {
        Thread poiSaver = new Thread(new PoiSaveTask(this, mapData));
        poiSaver.start();
    }

    
    /**
     * Shows the final KB total and sets the application's exitOnBack flag. It resets level to 1 so
     * the next download starts from the first stage, and drops tileKeys until onRefresh allocates
     * it again.
     */
    public final void notifyChanged() {
        synchronized (lock) {
            AdPlayer player = app.getAdPlayer();
            app.exitOnBack = true;
            StringBuffer textBuilder = new StringBuffer();
            char[] msgText = textBuilder.append("<s2><p>").append(bytesSaved / 1024)
                    .append(" KB saved.</p><s2>").toString().toCharArray();
            player.showSuccess("Info".toCharArray(), msgText);
            tileKeys = null;
            level = 1;
        }
    }
    
    
    /**
     * Reads an unsigned 16-bit count, then for each point two ints, a category byte, a UTF name
     * and one more int. Each point is copied unchanged to a file named after its position, 0.poi,
     * 1.poi and so on. A failed point is reported, and the loop goes on to the next one.
     */
    static void savePois(AreaSaveScreen obj, byte[] poiData) {
        DataInputStream in = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(poiData);
            in = new DataInputStream(bais);
            obj.bytesSaved += poiData.length;
            // Masking reads the count as unsigned, so it ranges from 0 to 65535.
            int poiCount = in.readShort() & 0xffff;

            for (int i1 = 0; i1 < poiCount; i1++) {
                FileConnection fc = null;
                DataOutputStream stream = null;

                try {
                    synchronized (obj.lock) {
                        obj.tilePath = new StringBuffer().append(Config.storageRoot)
                                .append("meta/poi/").append(i1).append(".poi").toString();
                    }
                    
                    fc = (FileConnection) Connector.open(obj.tilePath);
                    
                    if (!fc.exists()) {
                        fc.create();
                    }

                    stream = fc.openDataOutputStream();
                    int x = in.readInt();
                    stream.writeInt(x);
                    x = in.readInt();
                    stream.writeInt(x);
                    byte category = in.readByte();
                    stream.writeByte(category);
                    String name = in.readUTF();
                    stream.writeUTF(name);
                    x = in.readInt();
                    stream.writeInt(x);
                    stream.flush();
                } catch (Exception e) {
                    obj.app.reportError(600, "Client application error.",
                            new StringBuffer().append("MSG: 600")
                            .append(e.getMessage()).toString());
                } finally {
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                        
                        if (fc != null) {
                            fc.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // Runs only after the whole count has been processed: it marks points as loaded and
            // queues this screen with the application.
            Config.poiLoaded = true;
            obj.app.queueRefresh(obj);
        } catch (Exception e) {
            obj.app.reportError(600, "Client application error.",
                    new StringBuffer().append("MSG: 600")
                    .append(e.getMessage()).toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
