/*
 * Drives an interactive tile map screen. It turns key presses, polled key-state bits and pointer
 * input into pans, zooms and object selection on a LocationMapView. Each tick runs a small state
 * machine whose main step, updateMap, also handles GPS status, tile requests and a background sync
 * session. Cache misses become placeholder TileData kept in a bounded queue that is later sorted,
 * written out and sent to the loader. Settings, a version byte, favourites and a ring of nearby
 * tiles are serialised into named records of the RecordStoreHelper. The controller must call init
 * after construction and before show, and show and hide push and pop matching script-stack
 * entries.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.belrera.Config;
import com.belrera.util.GeoUtil;

/**
 *
 * This class provides an interface for map viewing.
 * 
 */
public final class MapScreen extends EventAdapter implements SelectionListener, TickListener
{
    private MainController game;
    private GameScreen canvas;
    private RecordStoreHelper store;
    private TileCache tileCache;
    private LocationMapView mapView;
    private TileLoader2 mapObjects;
    /**
     * Script stack taken from the controller in init. show pushes one value, one jump and one
     * frame onto it, and hide pops the same three.
     */
    private ScriptStack menu;
    /**
     * Indicator controller taken from the controller in init. Its background, dirty and state
     * flags are driven by the GPS status handling in updateMap, centerOnGps and stopGps, and it
     * also supplies the bottom strip height that layoutButtons reserves.
     */
    private AdPlayer gpsState;
    private LoadController networkStatus;
    /**
     * Set by findObjectsAtCursor and cleared by every pan, jump and pan key. While it is true,
     * updateMap does not probe the cursor again, so each resting cursor position is examined once.
     */
    public boolean scrolling;
    /**
     * True while showInfo has an info panel on screen. Any pan hides the panel first through
     * hideInfo, which also empties the hit list.
     */
    public boolean hasHighlight;
    /**
     * Tick state read by update: 1 before the first tick, 3 for normal updates, and 4 while a zoom
     * started in map mode 1 waits for 1.5 s without input before applyZoom runs.
     */
    private int state;
    private long lastTickTime;
    private long lastInputTime;
    /**
     * Map type set by setMapType: 1 pairs with 64-unit tiles and 2 with 512-unit tiles. Only mode
     * 1 delays zooms through state 4, and only mode 2 sends tile requests from updateMap.
     */
    public int mapMode;
    private int pointCount;
    /**
     * pointX, pointY and pointType are parallel arrays of column, row and level for placeholder
     * tiles made by getTileObject that still wait for data. They are kept oldest first, hold at
     * most 100 entries, and pointCount says how many are valid.
     */
    private int[] pointX;
    private int[] pointY;
    private int[] pointType;
    public int recentCount;
    /**
     * Packed keys of the tiles last taken off the pending queue by saveRecentKeys, stored in
     * reverse order. recentCount entries are valid, and a non-zero count makes the idle check in
     * updateMap wait an extra 30 s once.
     */
    public long[] recentKeys;
    private int navMode;
    /**
     * Filled by game.getGpsPosition. Index 0 is the horizontal and index 1 the vertical coordinate
     * that centerOnGps converts to view pixels. Long.MAX_VALUE in either slot means no position is
     * known, and centerOnGps then does nothing.
     */
    public long[] targetPos;
    /**
     * Milliseconds, 600000 by default. It is stored in and restored from the map-settings record.
     */
    public long autoSaveInterval;
    public long sessionLimit;
    private int infoLevel;
    private int lastKey;
    public long lastActivityTime;
    /**
     * Static, so every instance shares it. It is true while a zoom key or zoom button is held;
     * onKeyHeld and updateMap then repeat zoom steps, and the single-press zoom keys are ignored.
     */
    public static boolean navigating;
    /**
     * Marks a hold zoom started from the polled key-state bits in updateMap. onKeyRelease leaves
     * such a zoom alone, and updateMap ends it once both zoom bits are clear.
     */
    private boolean holdSelect;
    public boolean active;
    public int requestType;
    private int lastX;
    private int lastY;
    private int pressX;
    private int pressY;
    private boolean hasPointer;
    /**
     * Touch rectangles computed by layoutButtons, all 44 px squares in the right-hand column.
     * buttonLeft..buttonRight by panelTop..panelBottom recentres on GPS, the zoomIn rectangle
     * zooms in, and the layer rectangle zooms out.
     */
    public int buttonLeft;
    public int panelTop;
    private int buttonRight;
    private int panelBottom;
    public int zoomInX;
    public int zoomInY;
    private int zoomInRight;
    private int zoomInBottom;
    public int layerX;
    public int layerY;
    private int layerRight;
    private int layerBottom;
    /**
     * Rectangle at the left edge, 33 px wide and 56 px high. A press there steps to the next hit,
     * but only while mapView.showOrder is set.
     */
    private int cycleLeft;
    public int favouriteY;
    private int cycleRight;
    private int cycleBottom;
    private long pressTime;
    /**
     * Set when a press lands on a button or the info icon so that onPointerDragged does not pan
     * the map. The matching release clears it.
     */
    private boolean dragPending;
    public boolean dragLeftButton;
    public boolean dragZoomIn;
    public boolean dragZoomOut;
    private boolean menuOpen;
    /**
     * Set by a press on open map, away from the button column. On release it lets
     * onPointerReleased test whether the press was a short tap that moves the map to the tapped
     * point.
     */
    private boolean longPress;
    private boolean pointerDown;
    private int zoomLimit;
    /**
     * Size limit passed to tileCache.initialize. init raises it on larger screens, and
     * loadSettings may replace it with the stored value.
     */
    private int loadLimit = 150000;
    /**
     * Byte budget for tile chunks written by writeNearbyTiles into the settings record. The sum is
     * checked after each tile, so the last tile may push the total past it.
     */
    private int saveLimit = 100000;
    private boolean lowPower = false;
    public boolean pendingNav = false;
    /**
     * Keys already handled during the current writeNearbyTiles run, with savedKeyCount entries
     * valid. The array grows by 100 when full.
     */
    private long[] savedKeys;
    private int savedKeyCount;
    /**
     * Milliseconds without activity before updateMap starts a sync session, 120000 by default.
     */
    private int idleDelay;
    /**
     * Set when the idle check postponed a sync by 30 s because recent keys were pending. The next
     * expiry then syncs instead of postponing again.
     */
    private boolean extendedWait;
    /**
     * Sync session phase: 0 idle, 1 after startSync, 2 when onClose saw a non-zero requestId so a
     * search follows, and 3 after a search started.
     */
    private int sessionPhase;
    public int requestId;
    public int retries;
    public boolean requestHandled;
    /**
     * pendingObject is the hit under the cursor or the one chosen with the cycle keys. onCommand
     * 33 copies it into selectedObject when the info panel is opened.
     */
    public Object selectedObject;
    public Object pendingObject;
    /**
     * Index into mapObjects.hits. The '7' and '9' keys and the cycle button move it, and
     * findObjectsAtCursor resets it to 0 when it lies past the hit count.
     */
    public int selectedIndex;

    private StringBuffer labelBuffer;
    /**
     * Secondary label text. showInfo hands the map view this same array, so later writes show up
     * in the view. Only the first labelLength chars count, and the buffer holds 100 chars.
     */
    private char labelChars[] = new char[100];
    public int labelLength;

    /**
     * Start of the 60 s period for the periodic location send in updateMap. The retry callbacks
     * also reset it.
     */
    private long lastCheckTime = System.currentTimeMillis();


    /**
     * Builds the tile cache, map view and object loader in that order, because each later object
     * takes the earlier ones. Everything that needs the controller's script stack, indicator or
     * screen size waits for init. targetPos starts at Long.MAX_VALUE so no GPS position is
     * assumed.
     */
    public MapScreen( MainController game, GameScreen canvas, RecordStoreHelper store, LoadController networkStatus )
    {
        this.state = 1;
        this.zoomLimit = 100;
        this.navMode = 1;
        this.targetPos = new long[]{Long.MAX_VALUE, Long.MAX_VALUE, 0, 0};
        this.autoSaveInterval = 600000;
        this.sessionLimit = 7200000;
        this.idleDelay = 120000;
        this.selectedIndex = 0;
        this.game = game;
        this.canvas = canvas;
        this.store = store;
        tileCache = new TileCache(this);
        mapView = new LocationMapView(game, canvas, this, tileCache);
        mapObjects = new TileLoader2(this, mapView, tileCache, game, canvas, networkStatus);
        this.networkStatus = networkStatus;
    }

    /**
     * Completes setup that depends on screen size and controller helpers, so it has to run before
     * show, getTileObject or any pointer event. It sizes the limits, initialises the cache with
     * them, allocates the 100-entry queues, and picks map type 2 at zoom level 32.
     */
    public final void init()
    {   
        menu = game.getScriptStack();
        gpsState = game.getAdPlayer();
        // Limits by screen: a buffer taller than 320 px gets 500000 to load and 200000 to save.
        // Otherwise a buffer wider than 176 px gets 150000 + 50000 = 200000 and 200000, and
        // smaller screens keep 150000 and 100000.
        if(canvas.getBufferHeight() > 320)
        {
        	loadLimit = 500000;
        	saveLimit = 200000;
        }
        else 
        	if(canvas.getBufferWidth() > 176)
        	{
        		loadLimit += 50000;
        		saveLimit = 200000;
        	}

        tileCache.initialize(zoomLimit, loadLimit);
        mapView.init();
        pointX = new int[100];
        pointY = new int[100];
        pointType = new int[100];
        recentKeys = new long[100];
        // Map type 2 selects 512-unit tiles and also empties the pending tile queue through
        // flushPoints.
        setMapType((byte) 2);
        mapView.zoomToLevel(32);
        hasPointer = canvas.hasPointerEvents();
        layoutButtons();
        savedKeys = new long[100];
        labelBuffer = new StringBuffer( 100 );
    }
    

    public final int getLoadLimit()
    {
        return loadLimit;
    }

    public final void setLoadLimit(int value)
    {
        loadLimit = value;
    }

    public final int getSaveLimit()
    {
        return saveLimit;
    }

    public final void setSaveLimit(int value)
    {
        saveLimit = value;
    }

    public final int getIdleDelay()
    {
        return idleDelay;
    }

    public final void setIdleDelay(int delay)
    {
        idleDelay = delay;
    }

    /**
     * Places the touch rectangles from the current view size. Example with viewW 240, viewH 300,
     * strip height 20 and a canvas no taller than 320: buttonLeft 196, panel 85..129, zoom in
     * 140..184, layer 195..239. Taller canvases use 225 and 65 px spacing instead of 195 and 55.
     * Without pointer support only the cycle rectangle is set.
     */
    private void layoutButtons()
    {
        // Height of the bottom strip drawn by the indicator's animator. Every rectangle is placed
        // above it.
        int i = game.getAdPlayer().getAnimator().gridHeight;
        
        if (hasPointer)
        {
            int viewW = canvas.getViewWidth();
            int viewH = canvas.getViewHeight();
            if(canvas.getHeight() > 320)
            {
                buttonLeft = viewW - 44;
                buttonRight = buttonLeft + 44;
                panelTop = viewH - i - 225;
                panelBottom = panelTop + 44;
                zoomInX = viewW - 44;
                zoomInRight = buttonLeft + 44;
                zoomInY = panelTop + 65;
                zoomInBottom = zoomInY + 44;
                layerX = viewW - 44;
                layerRight = buttonLeft + 44;
                layerY = zoomInY + 65;
                layerBottom = layerY + 44;
            } else
            {
                buttonLeft = viewW - 44;
                buttonRight = buttonLeft + 44;
                panelTop = viewH - i - 195;
                panelBottom = panelTop + 44;
                zoomInX = viewW - 44;
                zoomInRight = buttonLeft + 44;
                zoomInY = panelTop + 55;
                zoomInBottom = zoomInY + 44;
                layerX = viewW - 44;
                layerRight = buttonLeft + 44;
                layerY = zoomInY + 55;
                layerBottom = layerY + 44;
            }
        }
        cycleLeft = 0;
        cycleRight = 33;
        // Example: viewH 300 and strip 20 give favouriteY = 300 - 20 - 18 - 56 = 206 and
        // cycleBottom 262, so the cycle rectangle ends 18 px above the strip.
        favouriteY = (canvas.getViewHeight() - i - 18) - 56;
        cycleBottom = favouriteY + 56;
    }

    /**
     * Asks the map view for a full refresh in mode 1.
     */
    public final void invalidate(boolean flag)
    {
        mapView.refresh(1);
    }

    /**
     * The touch rectangles are derived from the view size, so they are laid out again after the
     * view is rebuilt.
     */
    public final void onResize()
    {
    	mapView.reinit();
    	layoutButtons();
    }

    /**
     * Makes the screen current. It resets the cursor probe and the activity timers so the idle
     * sync and the 60 s location send both count from now, then pushes menu state and draws.
     */
    public final void show()
    {
        scrolling = false;
        pendingObject = null;
        lastActivityTime = System.currentTimeMillis();
        lastCheckTime = System.currentTimeMillis();
        active = true;
        game.updateViewMenus();
        // These three pushes are undone by the three pops in hide, so show and hide must
        // alternate.
        menu.pushValue(1);
        menu.pushJump(33);
        // A pending controller action selects frame 108, otherwise frame 0 is pushed.
        if (game.pendingAction > 0)
        {
            menu.pushFrame(108);
        } else
        {
            menu.pushFrame(0);
        }
        menu.render();
        mapView.refresh(1);
        canvas.flushRegion(1);
    }

    public final void hide()
    {
        active = false;
        menu.popValue();
        menu.popJump();
        menu.popFrame();
        // A non-idle indicator is marked dirty so it redraws on whatever screen comes next.
        if(gpsState.state != 0)
        {
            gpsState.dirty = true;
        }
    }

    /**
     * Key codes are characters. '1' and '3' zoom one step unless a hold zoom is running. '7' and
     * '9' move through the current hits without wrapping. '0' recentres on GPS.
     */
    public final void onKeyPressed(int i)
    {
        switch(i)
        {
	        case 49: // '1'
		        if (!navigating)
		        {
			        lastInputTime = System.currentTimeMillis();
			        zoomIn(1);
		        }
		        break;
	        case 51: // '3'
		        if (!navigating)
		        {
			        lastInputTime = System.currentTimeMillis();
			        zoomOut(1);
		        }
		        break;
	        case 55: // '7'
		        if(selectedIndex > 0)
		        {
		            selectedIndex--;
		            showSelectedObject();
		        }
		        break;
	        case 57: // '9'
		        // With no hits, hitCount - 1 is -1, so '9' does nothing.
		        if(selectedIndex < (mapObjects.hitCount - 1))
		        {
		            selectedIndex++;
		            showSelectedObject();
		        }
		        break;
	        case 48: // '0'
		        centerOnGps();
		        break;
        }
        // Remembered so that onKeyHeld knows which zoom direction to repeat. Release resets it to
        // -1.
        lastKey = i;
    }

    /**
     * Auto-repeat zooms two steps per event. Both zoom keys are ignored while a key-state hold
     * zoom (holdSelect) is in progress.
     */
    public final void onKeyRepeated(int i)
    {
        switch(i)
        {
	        case 49: // '1'
		        if (!navigating && !holdSelect)
		        {
			        lastInputTime = System.currentTimeMillis();
			        zoomIn(2);
		        }
		        break;
	        case 51: // '3'
		        if (!navigating && !holdSelect)
		        {
			        lastInputTime = System.currentTimeMillis();
			        zoomOut(2);
		        }
		        break;
	        case 48: // '0'
		        centerOnGps();
		        break;
        }
        lastKey = i;
    }

    /**
     * Ends a key-driven hold zoom. A hold started from the polled key bits is left for updateMap
     * to end.
     */
    public final void onKeyReleased(int i)
    {
        if (navigating && !holdSelect)
        {
            navigating = false;
        }
        lastKey = -1;
    }

    /**
     * The checks run in a fixed order: GPS button, zoom in, layer (zoom out), cycle, info icon,
     * then open map. The first match returns, so an overlap goes to the earlier check. Button
     * presses only arm a flag and redraw, and the action happens in onPointerReleased.
     */
    public final void onPointerPressed(int x, int y)
    {
        pressTime = System.currentTimeMillis();
        lastX = x;
        lastY = y;
        pressX = x;
        pressY = y;
        pointerDown = true;
        // Each right-column rectangle accepts presses 16 px further left and 8 px above and below.
        // With buttonLeft 196 and the panel at 85..129, x 180..240 and y 77..137 count.
        if (x >= buttonLeft - 16 && x <= buttonRight && y >= panelTop - 8 && y <= panelBottom + 8)
        {
            dragPending = true;
            dragLeftButton = true;
            mapView.drawButtons();
            canvas.flushRegion(2);
            return;
        }
        if (x >= zoomInX - 16 && x <= zoomInRight && y >= zoomInY - 8 && y <= zoomInBottom + 8)
        {
            lastInputTime = System.currentTimeMillis();
            // Holding the zoom-in button sets navigating, so updateMap keeps zooming every 100 ms
            // until release.
            navigating = true;
            dragPending = true;
            dragZoomIn = true;
            mapView.refresh(3);
            canvas.flushRegion(2);
            return;
        }
        if (x >= layerX - 16 && x <= layerRight && y >= layerY - 8 && y <= layerBottom + 8)
        {
            lastInputTime = System.currentTimeMillis();
            navigating = true;
            dragPending = true;
            dragZoomOut = true;
            mapView.refresh(3);
            canvas.flushRegion(2);
            return;
        }
        // Unlike the '9' key, the cycle button wraps from the last hit back to the first.
        if (mapView.showOrder && x >= cycleLeft && x <= cycleRight + 16 && y >= favouriteY - 8 && y <= cycleBottom + 8)
        {
            if (selectedIndex < mapObjects.hitCount - 1)
            {
                selectedIndex++;
            } else
            {
                selectedIndex = 0;
            }
            showSelectedObject();
            return;
        }
        // The info icon area runs from the icon's width plus 10 px left of boundRight up to
        // boundRight, and from boundTop to boundInfo. A press there opens the selected object on
        // release.
        if (mapView.infoIcon != null && x >= mapView.boundRight - mapView.infoIcon.getWidth() - 10 && x <= mapView.boundRight
                && y >= mapView.boundTop && y <= mapView.boundInfo)
        {
            dragPending = true;
            menuOpen = true;
            return;
        }
        // Only presses clearly away from the button column arm tap handling. With buttonLeft 196,
        // panelTop 85 and layerBottom 239, a press at (180, 250) misses every rectangle and sets
        // nothing, so its release does nothing.
        if (x < buttonLeft - 24 || y < panelTop - 24 || y > layerBottom + 24)
        {
            longPress = true;
        }
    }

    /**
     * Moves the map against the finger: a drag of 10 px to the right pans by -10, so the content
     * follows. The last position is updated each event, so each pan is incremental.
     */
    public final void onPointerDragged(int x, int y)
    {
        if (dragPending)
        {
            return;
        }
        int dx = x - lastX;
        int dy = y - lastY;
        lastX = x;
        lastY = y;
        if (dx != 0 || dy != 0)
        {
            pan(-dx, -dy);
        }
    }

    /**
     * Acts on whatever onPointerPressed armed, in the same priority order, and then clears
     * pointerDown so updateMap resumes its work.
     */
    public final void onPointerReleased(int x, int y)
    {
        if (dragLeftButton)
        {
            dragPending = false;
            dragLeftButton = false;
            mapView.refresh(3);
            canvas.flushRegion(2);
            centerOnGps();
        } else
        if (dragZoomIn)
        {
            // navigating is cleared before onKeyPressed(49) because that method zooms only when no
            // hold is running. The release thus adds one final zoom step.
            navigating = false;
            dragPending = false;
            dragZoomIn = false;
            mapView.refresh(3);
            canvas.flushRegion(2);
            onKeyPressed(49);
        } else
        if (dragZoomOut)
        {
            navigating = false;
            dragPending = false;
            dragZoomOut = false;
            mapView.refresh(3);
            canvas.flushRegion(2);
            onKeyPressed(51);
        } else
        if (menuOpen)
        {
            dragPending = false;
            menuOpen = false;
            // The press hit the info icon, so the controller opens the selected object.
            game.openSelectedObject();
        } else
        if (longPress)
        {
            longPress = false;
            int distX = pressX - x;
            int distY = pressY - y;
            // a short tap without movement scrolls the map to the tapped point
            if (System.currentTimeMillis() - pressTime < 500L && distX > -8 && distX < 8 && distY > -8 && distY < 8)
            {
                // Offset of the tap from the view centre. With a 240x300 view, a tap at (173, 150)
                // gives dx 53 and dy 0.
                int dx = x - (canvas.getViewWidth() >> 1);
                int dy = y - (canvas.getViewHeight() >> 1);
                if (hasHighlight)
                {
                    hideInfo();
                }
                int tx = mapView.originX + dx;
                int ty = mapView.originY + dy;
                int mx = tx;
                mapView.panOffsetX = 0;
                mapView.panOffsetY = 0;
                // The move is split into five roughly 100 ms steps. With dx 53, dxs is 10, steps 0
                // to 3 pan 10 each, and the last step pans by whatever still separates the origin
                // from the target, 13 if each earlier step moved the origin by 10.
                int dxs = (mx - mapView.originX) / 5;
                int dys = (ty - mapView.originY) / 5;
                for (int step = 0; step < 5; step++)
                {
                    long t0 = System.currentTimeMillis();
                    if (step == 4)
                    {
                        if (mapView.originX != mx || mapView.originY != ty)
                        {
                            pan(mx - mapView.originX, ty - mapView.originY);
                        }
                    } else
                    {
                        pan(dxs, dys);
                    }
                    long elapsed = System.currentTimeMillis() - t0;
                    // Each step sleeps for the rest of its 100 ms on the calling thread, so the
                    // whole animation blocks for about half a second.
                    if (100L - elapsed > 0L)
                    {
                        try
                        {
                            Thread.sleep(100L - elapsed);
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }
                // After the move, the distance label shows for 2 s in label mode 1 and the new
                // centre is probed for objects.
                mapView.showDistanceLabel = true;
                mapView.labelMode = 1;
                mapView.timeoutMillis = 2000L;
                mapView.lastUpdate = System.currentTimeMillis();
                boolean found = findObjectsAtCursor();
                if (found)
                {
                    mapView.refresh(1);
                    canvas.flushRegion(2);
                }
            }
        }
        pointerDown = false;
    }

    /**
     * Repeats zoom steps while a hold is active, at most one per 100 ms. lastInputTime is not
     * reset here, so the rate follows how often this method is called. Only '1' and '3' in lastKey
     * act.
     */
    public final void onKeyHeld(int keyStates)
    {
        if (System.currentTimeMillis() - lastInputTime > 100L && navigating)
        {
            switch(lastKey)
            {
            case 49:
                zoomIn(1);
                break;

            case 51:
                zoomOut(1);
                break;
            }
        }
    }

    /**
     * Command 33 opens the option list for the current view. Other commands go to the controller.
     */
    public final void onCommand(int i)
    {
        switch( i )
        {

        case 33:
            mapView.showDistanceLabel = false;

            OptionListForm infoPanel = game.getOptionListForm();
            // The object under the cursor becomes the selection. When it is null, the branch below
            // opens the list without the extended entries.
            selectedObject = pendingObject;

            if( selectedObject != null )
            {
                ServiceTemplate serviceTemplate = game.getCurrentView();
                
                // Two template types carry an extended flag that adds object entries to their
                // submenu. It is set for a selection here and cleared in the else branch, and the
                // submenu is rebuilt before the list reads it.
                if( serviceTemplate instanceof SocialServiceTemplate )
                {
                    ( (SocialServiceTemplate) serviceTemplate).extended = true;
                    ( (SocialServiceTemplate) serviceTemplate).refreshSubMenu();
                }
                
                else if( serviceTemplate instanceof TrackerHelpPage )
                {
                    ( (TrackerHelpPage) serviceTemplate).showExtended = true;
                    ( (TrackerHelpPage) serviceTemplate).refreshSubMenu();
                }
                else if( serviceTemplate instanceof MapOnlyServiceTemplate )
                {
                    ( (MapOnlyServiceTemplate) serviceTemplate).refreshSubMenu();
                }
                
                infoPanel.setOptionList(serviceTemplate.getSubMenu());
                infoPanel.init();
            }
            
            else
            {
                ServiceTemplate serviceTemplate = game.getCurrentView();
                
                if( serviceTemplate instanceof SocialServiceTemplate )
                {
                    ( (SocialServiceTemplate) serviceTemplate).extended = false;
                    ( (SocialServiceTemplate) serviceTemplate).refreshSubMenu();
                }
                
                else if( serviceTemplate instanceof TrackerHelpPage )
                {
                    ( (TrackerHelpPage) serviceTemplate).showExtended = false;
                    ( (TrackerHelpPage) serviceTemplate).refreshSubMenu();
                }
                else if( serviceTemplate instanceof MapOnlyServiceTemplate )
                {
                    ( (MapOnlyServiceTemplate) serviceTemplate).refreshSubMenu();
                }

                infoPanel.setOptionList(serviceTemplate.getSubMenu());
                infoPanel.init();
            }

            // The option list is pushed above this screen, and hide runs through the controller's
            // screen handling.
            game.pushScreen( infoPanel );

            break;

        default:
            game.handleCommand(i);
            break;
        }
    }

    /**
     * Reads the map-settings record in this order: three ints for origin and zoom, three ints for
     * loadLimit, saveLimit and idleDelay, a long interval, a boolean low-power flag, then the tile
     * list. Fields read before an exception stay applied. The result is true only when the record
     * exists and the fields before the tile list were read.
     */
    public final boolean loadSettings()
    {
        boolean flag;
        byte arrData[];

        flag = false;
        try {
            arrData = store.readRecord("map-settings");
            
            if(arrData != null) {
                ByteArrayInputStream inputstream = new ByteArrayInputStream(arrData);
                DataInputStream datainputstream = new DataInputStream(inputstream);
                
                mapView.originX = datainputstream.readInt();
                mapView.originY = datainputstream.readInt();
                // The zoom goes through setZoomLevel rather than a plain field write, unlike the
                // origin.
                mapView.setZoomLevel( datainputstream.readInt() );
                loadLimit = datainputstream.readInt();
                
                saveLimit = datainputstream.readInt();
                idleDelay = datainputstream.readInt();
                autoSaveInterval = datainputstream.readLong();
                // Applied through setLowPower so that navMode follows the stored flag.
                setLowPower(datainputstream.readBoolean());
                // The cache is rebuilt with the loaded loadLimit before the tiles are read, so the
                // stored tiles land in the resized cache.
                tileCache.initialize(zoomLimit, loadLimit);
                readMapObjects(datainputstream);
                
                // readMapObjects catches its own errors, so a truncated tile list still leads to
                // true.
                flag = true;
            }
        } catch (Exception e)
        {
        }

        return flag;
    }

    /**
     * Writes the record loadSettings reads, in the same field order. The origin goes through
     * getOriginMapX and getOriginMapY, the zoom is the current zoomIndex, and the nearby tiles
     * follow. Errors are swallowed, so a failed save leaves the previous record untouched.
     */
    public final void saveSettings()
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        byte arrData[];

        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeInt(getOriginMapX());
            dataoutputstream.writeInt(getOriginMapY());
            dataoutputstream.writeInt(mapView.zoomIndex);
            dataoutputstream.writeInt(loadLimit);
            dataoutputstream.writeInt(saveLimit);
            dataoutputstream.writeInt(idleDelay);
            dataoutputstream.writeLong(autoSaveInterval);
            dataoutputstream.writeBoolean(lowPower);
            writeNearbyTiles(dataoutputstream);
            dataoutputstream.flush();
            arrData = bytearrayoutputstream.toByteArray();
            // The record is written only after the whole buffer is built, so an exception part way
            // through writes nothing.
            store.writeRecord(arrData, 0, arrData.length, "map-settings");
        } catch (Exception e)
        {
        }
        finally {
	        try {
		        if (dataoutputstream != null) {
			        dataoutputstream.close();
		        }
		        if (bytearrayoutputstream != null) {
			        bytearrayoutputstream.close();
		        }
	        } catch (Exception e) {
	        }
        }
    }

    /**
     * Reads one unsigned byte from the map-version record into Clock. A missing record or a read
     * error leaves the Clock value unchanged.
     */
    public final void loadVersion()
    {
        byte versionData[];
        
        try
        {
            versionData = store.readRecord( "map-version" );

            if( versionData != null )
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(versionData);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                // The mask turns the signed byte back into 0..255, the range saveVersion writes.
                Clock.setMapVersion(datainputstream.readByte() & 255);
            }

            return;

        } catch(Exception exception)
        {
            return;
        }
    }

    /**
     * Stores Clock's map version as a single byte. Only its low eight bits survive the round trip
     * through loadVersion.
     */
    public final void saveVersion()
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        byte versionData[];
        
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(Clock.getMapVersion());
            dataoutputstream.flush();
            versionData = bytearrayoutputstream.toByteArray();
            store.writeRecord(versionData, 0, versionData.length, "map-version");

        } catch(Exception exception)
        {
        }
        finally {
	        try {
		        if (dataoutputstream != null) {
			        dataoutputstream.close();
		        }
		        if (bytearrayoutputstream != null) {
			        bytearrayoutputstream.close();
		        }
	        } catch (Exception e) {
	        }
        }
    }

    /**
     * Reads tile entries until a Long.MAX_VALUE key. Each entry is a long key, an unsigned byte
     * chunk count, and then for each chunk a short length followed by that many bytes. New keys
     * get a fresh TileData, while existing entries have their chunks replaced. The result is false
     * on every path.
     */
    private boolean readMapObjects(DataInputStream datainputstream)
    {
        try
        {
            long key;
            // the list of cached tiles ends with Long.MAX_VALUE
            while((key = datainputstream.readLong()) != Long.MAX_VALUE)
            {
                // Read unsigned to match the writeByte of a count below 256. An entry with zero
                // chunks is skipped without touching the cache.
                int chunkCount = datainputstream.readByte() & 255;
                if(chunkCount > 0)
                {
                    byte chunks[][] = new byte[chunkCount][];
                    for(int j = 0; j < chunkCount; j++)
                    {
                        chunks[j] = new byte[datainputstream.readShort()];
                        datainputstream.read(chunks[j]);
                    }

                    TileData tile;
                    if((tile = (TileData) tileCache.getByKey(key)) == null)
                    {
                        tile = new TileData(chunks);
                        // Each new TileData is charged 16 bytes of bookkeeping in the cache's
                        // usage count, as getTileObject does.
                        tileCache.usedBytes += 16;
                        tileCache.putByKey(key, tile);
                    } else
                    {
                        tileCache.setTileData(tile, chunks);
                    }
                    
                    // Load state 3 counts as loaded; writeTile and writeTileByKey save only states
                    // 3 and 4. currentData and ready make the next updateMap render the last tile
                    // read.
                    tile.loadState = 3;
                    tileCache.currentData = tile;
                    tileCache.ready = true;
                }
            }
        }
        catch(Exception exception)
        {
        }

        return false;
    }

    /**
     * Writes one tile at column, row and level if the cache holds it loaded with at least one
     * chunk, using the entry layout readMapObjects expects. Every requested key is recorded in
     * savedKeys whether or not it was written, so the later cache walk skips it. The result is the
     * number of chunk bytes written, without headers.
     */
    private int writeTile(int column, int row, int level, DataOutputStream dataoutputstream)
    {
        int written = 0;
        try
        {
            // Packs the tile key: row in bits 0 to 27, column in bits 28 to 55, level from bit 56.
            // Example: column 3, row 5, level 2 gives 0x0200000030000005. Negative columns and
            // rows keep only their low 28 bits.
            long key = (long)column << 28 & 0xfffffff0000000L | row & 0xfffffff | (long)level << 56;
            
            // Grows by 100 slots before adding, so there is always room for this key.
            if(savedKeyCount == savedKeys.length)
            {
                long grown[] = new long[savedKeyCount + 100];
                System.arraycopy(savedKeys, 0, grown, 0, savedKeyCount);
                savedKeys = null;
                savedKeys = grown;
            }
            
            savedKeys[savedKeyCount++] = key;
            TileData tile;
            // Only load states 3 and 4 with chunks are written, so placeholders and failed tiles
            // add nothing.
            if((tile = (TileData)tileCache.getByKey(key)) != null && (tile.loadState == 3 || tile.loadState == 4) && tile.chunks.length > 0)
            {
                dataoutputstream.writeLong(key);
                
                int chunkCount = tile.chunks.length;
                dataoutputstream.writeByte(chunkCount);
                
                for(int i = 0; i < chunkCount; i++)
                {
                    int length = tile.chunks[i].length;
                    written += length;
                    dataoutputstream.writeShort(length);
                    dataoutputstream.write(tile.chunks[i]);
                }
            }
        } catch(IOException e)
        {
        }
        
        return written;
    }

    /**
     * Same as writeTile for a key taken from the cache walk. It checks the type of the cached
     * object because the walk can return entries other than TileData.
     */
    private int writeTileByKey(long key, DataOutputStream dataoutputstream)
    {
        int written = 0;

        try
        {
            if(savedKeyCount == savedKeys.length)
            {
                long grown[] = new long[savedKeyCount + 100];
                System.arraycopy(savedKeys, 0, grown, 0, savedKeyCount);
                savedKeys = null;
                savedKeys = grown;
            }
            savedKeys[savedKeyCount++] = key;
            Object found = tileCache.getByKey(key);
            TileData tile = null;
            
            if(found instanceof TileData)
            {
                tile = (TileData)found;
            }
            
            if(tile != null && (tile.loadState == 3 || tile.loadState == 4) && tile.chunks.length > 0)
            {
                dataoutputstream.writeLong(key);
                
                int chunkCount = tile.chunks.length;
                dataoutputstream.writeByte(chunkCount);
                
                for(int i = 0; i < chunkCount; i++)
                {
                    int length = tile.chunks[i].length;
                    written += length;
                    dataoutputstream.writeShort(length);
                    dataoutputstream.write(tile.chunks[i]);
                }
            }
        }
        catch(IOException e)
        {
        }
        return written;
    }

    /**
     * Writes the tiles around the current map centre in priority order until saveLimit is reached,
     * then ends the list with Long.MAX_VALUE. The order is the centre tile at six levels, then
     * rings, then other cached tiles.
     */
    private void writeNearbyTiles(DataOutputStream out)
    {
        try
        {
            int mapX = getMapXCoord();
            int mapY = getMapYCoord();
            // Centre tile in 512-unit tiles at level 0. Example: mapX 3000 and mapY 1100 give tile
            // (5, 2). Each two levels up divides the indices by four, so level 2 uses (1, 0).
            int tileX = mapX / 512;
            int tileY = mapY / 512;
            int written = 0;
            savedKeyCount = 0;
            // One centre tile per level from 0 to 10 is written first, before the budget is
            // checked.
            written += writeTile(tileX, tileY, 0, out);
            written += writeTile(tileX >> 2, tileY >> 2, 2, out);
            written += writeTile(tileX >> 4, tileY >> 4, 4, out);
            written += writeTile(tileX >> 6, tileY >> 6, 6, out);
            written += writeTile(tileX >> 8, tileY >> 8, 8, out);
            written += writeTile(tileX >> 10, tileY >> 10, 10, out);

            // rings around the center, two detailed rings per coarse ring, until the size limit is reached
            int ring = 1;
            // Three passes write level-0 rings at distances 1 and 2, then 3 and 4, then 5 and 6,
            // because ring is raised inside each pass and again by the loop. Level 2, 4 and 6
            // rings use outerRing 1, 2 and 3. Each ring is eight tiles: the four corners and the
            // four edge midpoints.
            int outerRing = 1;
            for(int pass = 0; pass < 3; pass++, ring++)
            {
                if((written += writeTile(tileX - ring, tileY - ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX, tileY - ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX + ring, tileY - ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX - ring, tileY, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX + ring, tileY, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX - ring, tileY + ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX, tileY + ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX + ring, tileY + ring, 0, out)) >= saveLimit) break;
                ring++;

                if((written += writeTile(tileX - ring, tileY - ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX, tileY - ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX + ring, tileY - ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX - ring, tileY, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX + ring, tileY, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX - ring, tileY + ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX, tileY + ring, 0, out)) >= saveLimit) break;
                if((written += writeTile(tileX + ring, tileY + ring, 0, out)) >= saveLimit) break;

                if((written += writeTile((tileX >> 2) - outerRing, (tileY >> 2) - outerRing, 2, out)) >= saveLimit) break;
                if((written += writeTile(tileX >> 2, (tileY >> 2) - outerRing, 2, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 2) + outerRing, (tileY >> 2) - outerRing, 2, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 2) - outerRing, tileY >> 2, 2, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 2) + outerRing, tileY >> 2, 2, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 2) - outerRing, (tileY >> 2) + outerRing, 2, out)) >= saveLimit) break;
                if((written += writeTile(tileX >> 2, (tileY >> 2) + outerRing, 2, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 2) + outerRing, (tileY >> 2) + outerRing, 2, out)) >= saveLimit) break;

                if((written += writeTile((tileX >> 4) - outerRing, (tileY >> 4) - outerRing, 4, out)) >= saveLimit) break;
                if((written += writeTile(tileX >> 4, (tileY >> 4) - outerRing, 4, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 4) + outerRing, (tileY >> 4) - outerRing, 4, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 4) - outerRing, tileY >> 4, 4, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 4) + outerRing, tileY >> 4, 4, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 4) - outerRing, (tileY >> 4) + outerRing, 4, out)) >= saveLimit) break;
                if((written += writeTile(tileX >> 4, (tileY >> 4) + outerRing, 4, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 4) + outerRing, (tileY >> 4) + outerRing, 4, out)) >= saveLimit) break;

                if((written += writeTile((tileX >> 6) - outerRing, (tileY >> 6) - outerRing, 6, out)) >= saveLimit) break;
                if((written += writeTile(tileX >> 6, (tileY >> 6) - outerRing, 6, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 6) + outerRing, (tileY >> 6) - outerRing, 6, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 6) - outerRing, tileY >> 6, 6, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 6) + outerRing, tileY >> 6, 6, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 6) - outerRing, (tileY >> 6) + outerRing, 6, out)) >= saveLimit) break;
                if((written += writeTile(tileX >> 6, (tileY >> 6) + outerRing, 6, out)) >= saveLimit) break;
                if((written += writeTile((tileX >> 6) + outerRing, (tileY >> 6) + outerRing, 6, out)) >= saveLimit) break;

                outerRing++;
            }

            // With budget left, every other cached tile is appended in the order nextKey returns,
            // skipping keys already handled. The walk ends when nextKey returns -1 or the budget
            // is reached.
            if(written < saveLimit)
            {
                tileCache.clearAll();

                long key;
                boolean alreadySaved;
                do
                {
                    key = tileCache.nextKey();
                    alreadySaved = false;
                    
                    for(int i = 0; i < savedKeyCount; i++)
                    {
                        if(key == savedKeys[i])
                        {
                            alreadySaved = true;
                            break;
                        }
                    }

                    if(alreadySaved)
                    {
                        continue;
                    }
                    
                    written += writeTileByKey(key, out);
                    if(written >= saveLimit)
                    {
                        break;
                    }
                }

                while(key != -1L); 
            }

            // The end marker is written even after a break, so readMapObjects can stop cleanly.
            out.writeLong(Long.MAX_VALUE);

        } catch(Exception e)
        {
        }
    }

    /**
     * Returns the TileData for a cache miss at column, row and level. When local tile files are
     * enabled it parses the file. Otherwise it makes an empty placeholder in load state 1, stores
     * it in the cache, and queues its coordinates so updateMap requests it and flushPoints can
     * remove it.
     */
    public final Object getTileObject(int column, int row, int level)
    {
        TileData tile;
        // Local tile files are consulted only when Config.poiLoaded is set (an area was saved).
        // Otherwise every miss becomes a placeholder.
        if(Config.poiLoaded)
        {
            tile = loadTileFromFile(column, row, level);
        } else
        {
            tile = null;
        }
        
        if(tile == null)
        {
            tile = new TileData(null);
            tileCache.usedBytes += 16;
            tileCache.putTile(column, row, level, tile);
            // at most 100 pending tiles are kept, the oldest is dropped
            if(pointCount == 100)
            {
                // The dropped entry is also removed from the cache, so its placeholder does not
                // stay there without a queue entry.
                tileCache.removeTile(pointX[0], pointY[0], pointType[0]);
                System.arraycopy(pointX, 1, pointX, 0, pointCount - 1);
                System.arraycopy(pointY, 1, pointY, 0, pointCount - 1);
                System.arraycopy(pointType, 1, pointType, 0, pointCount - 1);
                pointCount--;
            }
            pointX[pointCount] = column;
            pointY[pointCount] = row;
            pointType[pointCount] = level;
            pointCount++;
            tile.loadState = 1;
        }
        
        return tile;
    }

    /**
     * Tells the cache to evict tiles far from the tile under the buffer centre, at the current
     * zoom's shift.
     */
    public final void evictDistantTiles()
    {
        int size = mapView.scaleDenom;
        int centerX = mapView.originX + (canvas.getBufferWidth() >> 1);
        int column = centerX / size;
        // Rounds the column down for negative positions. With size 512, centerX -1 gives -1/512 =
        // 0 and a remainder of -1, so column becomes -1. For -512 the remainder is 0 and the
        // division already gives -1.
        if(centerX < 0 && centerX % size != 0)
        {
            column--;
        }
        
        int centerY = mapView.originY + (canvas.getBufferHeight() >> 1);
        int row = centerY / size;
        if(centerY < 0 && centerY % size != 0)
        {
            row--;
        }
        
        tileCache.evictTiles(column, row, mapView.zoomLevels[mapView.zoomIndex][1]);
    }

    /**
     * Opens the tile file named by the packed key and reads an int length followed by that many
     * bytes. The bytes are then parsed by mapObjects. A missing file gives null, and an error is
     * reported to the controller as code 600 before null is returned.
     */
    private TileData loadTileFromFile(int column, int row, int level)
    {
        long l = (long)column << 28 & 0xfffffff0000000L | row & 0xfffffff | (long)level << 56;
        // The file name is the decimal value of the packed tile key under Config.storageRoot.
        String s = new StringBuffer().append(Config.storageRoot).append("meta/map/").append(l).toString();
        
        DataInputStream datainputstream = null;
        FileConnection fileconnection = null;
        byte data[] = null;

        try {
            // Mode 1 is Connector.READ, so the file is only read.
            fileconnection = (FileConnection)Connector.open(s, 1);

            if(fileconnection.exists()) {
                int length;
                datainputstream = fileconnection.openDataInputStream();
                // The length prefix sets the buffer size, and one read call fills it.
                data = new byte[length = datainputstream.readInt()];
                datainputstream.read(data, 0, length);
            }

        } catch (Exception exception) {
            game.reportError(600, "Client application error.", "MSG: 600");
        } 
        finally {
            try {
                if (datainputstream != null) {
                    datainputstream.close();
                }

                if (fileconnection != null) {
                    fileconnection.close();
                }

            } catch (Exception exception) {
            }

        }
        
        if(data != null)
        {
            return mapObjects.parseTile(data, l);
        } else
        {
            return null;
        }
    }

    /**
     * Called once per tick. The first tick only moves from state 1 to 3, so updateMap first runs
     * on the second tick.
     */
    public final void update()
    {
        switch(state)
        {

        case 1: // '\001'
            state = 3;
            return;

        case 3: // '\003'
            updateMap();
            return;

        case 4: // '\004'
            // A zoom in map mode 1 is applied 1.5 s after the last zoom input. Each further zoom
            // input pushes this back.
            if(System.currentTimeMillis() - lastInputTime > 1500L)
            {
                mapView.applyZoom();
                state = 3;
            }
            return;
        }
    }

    /**
     * One tick of map work in this order: draw a newly loaded tile, continue hold zoom, stop early
     * while the pointer is down, send location and request tiles, run the idle sync, apply GPS
     * status bits, expire the label, animate the indicator, then handle the polled keys. changed
     * collects whether region 2 needs flushing.
     */
    private void updateMap()
    {
        long elapsed = System.currentTimeMillis() - lastTickTime;
        boolean changed = false;
        int keys = canvas.readKeyStates();
        
        // Set by readMapObjects and consumed here once, so each load is drawn a single time.
        if(tileCache.ready)
        {
            tileCache.ready = false;
            mapView.render(tileCache.currentData);
            canvas.flushRegion(2);
        }
        
        if(navigating)
        {
            // A key-state hold zoom ends once neither zoom bit is set. The tick returns right
            // after the redraw.
            if(holdSelect && (keys & 0x800) == 0 && (keys & 0x1000) == 0)
            {
                navigating = false;
                holdSelect = false;
                mapView.refresh(1);
                canvas.flushRegion(2);
                return;
            }

            // Touch hold zoom repeats every 100 ms while the button is held.
            if(dragZoomIn)
            {
                if (System.currentTimeMillis() - lastInputTime > 100L) {
                    lastInputTime = System.currentTimeMillis();
                    zoomIn(1);
                }
            } else
            {
                if(dragZoomOut && System.currentTimeMillis() - lastInputTime > 100L)
                {
                    lastInputTime = System.currentTimeMillis();
                    zoomOut(1);
                }
            }
        }
        
        // While a finger is down, the rest of the tick is skipped, including GPS handling, sync
        // and key panning.
        if(pointerDown)
        {
            return;
        }
        
        boolean online;
        SettingsStore account;
        // The location is sent at most once a minute, and only when signed in with settings mode
        // 2. lastCheckTime is reset even when the conditions below prevent sending, so the next
        // try is a minute later.
        if((online = game.getAccountClient().isSignedIn()) && (account = game.getSettingsStore()) != null && account.mode == 2
                && System.currentTimeMillis() - lastCheckTime > 60000L) {

            boolean gpsReady = game.hasGpsFix();
                
            if(networkStatus.getState() == 1 && !pendingNav && game.isOfflineAllowed() && gpsReady && !game.isSuspended())
                game.getDataLoader().sendCurrentLocation(this);
                
            lastCheckTime = System.currentTimeMillis();
        }
        
        if(networkStatus.getState() == 1 && !pendingNav && game.isOfflineAllowed())
        {
            // Pending placeholder tiles are requested only for map mode 2. With none pending, a
            // foreground indicator is moved back and marked for redraw.
            if(pointCount > 0)
            {
                if(mapMode == 2)
                {
                    mapObjects.sendRequest(5);
                }
            } else
            if(gpsState.isForeground())
            {
                gpsState.setForeground(false);
                gpsState.setDirty(true);
            }
        }

        if(online)
        {
            if(sessionPhase == 0)
            {
                if(System.currentTimeMillis() - lastActivityTime > idleDelay)
                {
                    // Example with idleDelay 120000 and activity at 0: at 120001 ms with recent
                    // keys, lastActivityTime moves to 30000, so the next expiry is at 150001 ms.
                    // Then extendedWait is cleared and the sync starts.
                    if(recentCount > 0 && !extendedWait)
                    {
                        extendedWait = true;
                        lastActivityTime += 30000L;
                    } else
                    {
                        extendedWait = false;
                        
                        if(networkStatus.getState() == 1 && !pendingNav && game.isOfflineAllowed())
                        {
                            startSync();
                        }
                    }
                }
            } else
            if(sessionPhase == 2 && networkStatus.getState() == 1 && !pendingNav && game.isOfflineAllowed())
            {
                // Phase 2 is set by onClose after a status reply that left a non-zero requestId.
                // The search starts on the next tick that passes the network checks.
                startSearch();
            }
        }
        
        int status;
        // Three status bits are read at once. Bit 1 reports a change in fix availability, bit 2 a
        // new position, and bit 4 a change of the controller's GPS state.
        if(((status = game.takeGpsStatus()) & 1) != 0)
        {
            boolean gpsReady = game.hasGpsFix();

            // Getting a fix sets GPS mode 2 and shows the distance label for 5 s. Losing it sets
            // mode 1 and moves the indicator to the background.
            if(gpsReady)
            {
                game.setGpsMode(2);
                gpsState.setBackground(false);
                gpsState.setDirty(true);
                mapView.showDistanceLabel = true;
                mapView.labelMode = 0;
                mapView.timeoutMillis = 5000L;
                mapView.lastUpdate = System.currentTimeMillis();
                mapView.drawScaleBar();
                changed = true;
            } else
            {
                game.setGpsMode(1);
                gpsState.setBackground(true);
                gpsState.setDirty(true);
                mapView.drawScaleBar();
                changed = true;
            }
        }
        
        if((status & 2) != 0)
        {
            // navMode 2, set by low power, follows the position by recentring. navMode 1 only
            // stores the position and redraws the marker.
            if(navMode == 2)
            {
                game.getGpsPosition(targetPos);
                centerOnGps();
            } else
            if(navMode == 1)
            {
                game.getGpsPosition(targetPos);
                mapView.refresh(3);
                changed = true;
            }
        }
        
        if((status & 4) != 0)
        {
            int satellites;
            
            // Controller states 0 and 2 put the indicator in the foreground and state 1 in the
            // background. Other values only trigger the redraw.
            if((satellites = game.getGpsState()) == 0)
                gpsState.setBackground(false);
            else if (satellites == 1)
                gpsState.setBackground(true);
            else if (satellites == 2)
                gpsState.setBackground(false);
            
            gpsState.setDirty(true);
            mapView.drawScaleBar();
            changed = true;
        }
        
        // Expires the distance label set by taps, GPS fixes and centring after its timeoutMillis.
        if(mapView.showDistanceLabel && System.currentTimeMillis() - mapView.lastUpdate > mapView.timeoutMillis)
        {
            mapView.showDistanceLabel = false;
            changed = true;
        }
        
        if(gpsState.updateFlag == 1)
        {
            int action;
            if((action = gpsState.getState()) != 0)
            {
                // Action 5 is cleared at once. Other actions advance one frame at most every 500
                // ms. Redraws wait while keys are held so they do not compete with panning.
                if(action == 5)
                {
                    gpsState.clearState(0);
                    if(keys == 0)
                    {
                        mapView.refresh(3);
                        changed = true;
                    }
                } else
                if(System.currentTimeMillis() - gpsState.getLastChangeTime() > 500L)
                {
                    gpsState.advanceFrame();
                    if(keys == 0)
                    {
                        gpsState.closeOrUpdate();
                        changed = true;
                    }
                    gpsState.setDirty(false);
                }
            }
            
            if(gpsState.isDirty())
            {
                gpsState.setDirty(false);
                gpsState.closeOrUpdate();
                changed = true;
            }
        }
        
        // With no keys held, a redraw asked for through requestRedraw is done, and a resting
        // cursor is probed once for objects.
        if(keys == 0)
        {
            if(tileCache.isActive)
            {
                tileCache.isActive = false;
                mapView.refresh(1);
                changed = true;
            }
            
            if(!scrolling && !pointerDown)
                changed = findObjectsAtCursor();
        } else
        if((keys & 4) != 0 && (keys & 2) != 0)
        {
            // Each pan branch moves the cursor offset 2 px per accepted tick within ±20 px of the
            // centre. Beyond that the offset is clamped and the whole map pans, at most once per
            // 100 ms. This branch handles left and up together.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }

            mapView.panOffsetX -= 2;
            mapView.panOffsetY -= 2;
            
            // When only one axis passes its limit, that axis is clamped and the other axis's step
            // is undone, so the cursor slides along the edge. When both pass, both are clamped.
            if(mapView.panOffsetX < -20 || mapView.panOffsetY < -20)
            {
                if(mapView.panOffsetX < -20 && mapView.panOffsetY >= -20)
                {
                    mapView.panOffsetX = -20;
                    mapView.panOffsetY += 2;
                } else
                if(mapView.panOffsetX >= -20 && mapView.panOffsetY < -20)
                {
                    mapView.panOffsetX += 2;
                    mapView.panOffsetY = -20;
                } else
                {
                    mapView.panOffsetX = -20;
                    mapView.panOffsetY = -20;
                }
                
                // The map moves only if 100 ms passed since the last accepted step. Otherwise a
                // panel hidden this tick still gets its area redrawn.
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panLeftUp();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                // Less than 20 ms since the last accepted step, so this step is undone. The cursor
                // moves at most 2 px per 20 ms.
                mapView.panOffsetX += 2;
                mapView.panOffsetY += 2;
            }
        } else
        if((keys & 4) != 0 && (keys & 0x40) != 0)
        {
            // Left and down together; same scheme as above with the vertical sign flipped.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }
            mapView.panOffsetX -= 2;
            mapView.panOffsetY += 2;
            if(mapView.panOffsetX < -20 || mapView.panOffsetY > 20)
            {
                if(mapView.panOffsetX < -20 && mapView.panOffsetY <= 20)
                {
                    mapView.panOffsetX = -20;
                    mapView.panOffsetY -= 2;
                } else
                if(mapView.panOffsetX >= -20 && mapView.panOffsetY > 20)
                {
                    mapView.panOffsetX += 2;
                    mapView.panOffsetY = 20;
                } else
                {
                    mapView.panOffsetX = -20;
                    mapView.panOffsetY = 20;
                }
                
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panLeftDown();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetX += 2;
                mapView.panOffsetY -= 2;
            }
        } else
        if((keys & 0x20) != 0 && (keys & 2) != 0)
        {
            // Right and up together; same scheme with the horizontal sign flipped.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }

            mapView.panOffsetX += 2;
            mapView.panOffsetY -= 2;
            
            if(mapView.panOffsetX > 20 || mapView.panOffsetY < -20)
            {
                if(mapView.panOffsetX > 20 && mapView.panOffsetY >= -20)
                {
                    mapView.panOffsetX = 20;
                    mapView.panOffsetY += 2;
                } else
                if(mapView.panOffsetX <= 20 && mapView.panOffsetY < -20)
                {
                    mapView.panOffsetX -= 2;
                    mapView.panOffsetY = -20;
                } else
                {
                    mapView.panOffsetX = 20;
                    mapView.panOffsetY = -20;
                }
                
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panRightUp();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetX -= 2;
                mapView.panOffsetY += 2;
            }
        } else
        if((keys & 0x20) != 0 && (keys & 0x40) != 0)
        {
            // Right and down together; both offsets grow toward +20.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }
            
            mapView.panOffsetX += 2;
            mapView.panOffsetY += 2;
            
            if(mapView.panOffsetX > 20 || mapView.panOffsetY > 20)
            {
                if(mapView.panOffsetX > 20 && mapView.panOffsetY <= 20)
                {
                    mapView.panOffsetX = 20;
                    mapView.panOffsetY -= 2;
                } else
                if(mapView.panOffsetX <= 20 && mapView.panOffsetY > 20)
                {
                    mapView.panOffsetX -= 2;
                    mapView.panOffsetY = 20;
                } else
                {
                    mapView.panOffsetX = 20;
                    mapView.panOffsetY = 20;
                }
                
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panRightDown();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetX -= 2;
                mapView.panOffsetY -= 2;
            }
        } else
        if((keys & 4) != 0)
        {
            // Left only. Example: ten accepted ticks take panOffsetX from 0 to -20. The next tick
            // gives -22, which is clamped to -20, and then panLeft runs if 100 ms have passed.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }

            mapView.panOffsetX -= 2;
            if(mapView.panOffsetX < -20)
            {
                mapView.panOffsetX = -20;
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panLeft();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetX += 2;
            }
        } else
        if((keys & 0x20) != 0)
        {
            // Right only; mirror of the left branch.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }
            
            mapView.panOffsetX += 2;
            
            if(mapView.panOffsetX > 20)
            {
                mapView.panOffsetX = 20;
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panRight();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetX -= 2;
            }
        } else
        if((keys & 2) != 0)
        {
            // Up only; works on panOffsetY toward -20.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }
            
            mapView.panOffsetY -= 2;
            if(mapView.panOffsetY < -20)
            {
                mapView.panOffsetY = -20;
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panUp();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetY += 2;
            }
        } else
        if((keys & 0x40) != 0)
        {
            // Down only; works on panOffsetY toward +20.
            scrolling = false;
            pendingNav = false;
            
            boolean hadHighlight;
            if(hasHighlight)
            {
                hadHighlight = true;
                hideInfo();
            } else
            {
                hadHighlight = false;
            }
            
            mapView.panOffsetY += 2;
            if(mapView.panOffsetY > 20)
            {
                mapView.panOffsetY = 20;
                if(elapsed > 100L)
                {
                    lastTickTime = System.currentTimeMillis();
                    mapView.panDown();
                    changed = true;
                } else
                if(hadHighlight)
                {
                    mapView.refresh(3);
                    changed = true;
                }
            } else
            if(elapsed > 20L)
            {
                lastTickTime = System.currentTimeMillis();
                mapView.refresh(3);
                changed = true;
            } else
            {
                mapView.panOffsetY -= 2;
            }
        } else
        if((keys & 0x800) != 0)
        {
            // A held zoom bit starts a hold zoom. It zooms once per 100 ms, and the navigating
            // block at the top of the next tick ends it when the bit is released.
            pendingNav = false;
            if (System.currentTimeMillis() - lastInputTime > 100L)
            {
                navigating = true;
                holdSelect = true;
                lastInputTime = System.currentTimeMillis();
                zoomIn(1);
                changed = true;
            }
        } else
        if((keys & 0x1000) != 0)
        {
            pendingNav = false;
            if (System.currentTimeMillis() - lastInputTime > 100L)
            {
                navigating = true;
                holdSelect = true;
                lastInputTime = System.currentTimeMillis();
                zoomOut(1);
                changed = true;
            }
        }
        
        // Region 2 is flushed once per tick at most, after all changes are collected.
        if(changed)
            canvas.flushRegion(2);
    }

    /**
     * Probes the map at the cursor, the view centre plus the pan offset. Duplicates are removed
     * and the label for the selected hit is built. The info panel opens only if none is showing,
     * or text under the cursor is shown when there are no hits. The result is true when a panel
     * was opened, and scrolling is set so the probe runs once per position.
     */
    private boolean findObjectsAtCursor()
    {
        scrolling = true;
        int i = (canvas.getViewWidth() >> 1) + mapView.panOffsetX;
        int j = (canvas.getViewHeight() >> 1) + mapView.panOffsetY;
        // Cursor coordinates are passed as 16.16 fixed point, so 120 becomes 7864320.
        mapObjects.collectHits(i << 16, j << 16);
        
        int count;
        if((count = mapObjects.hitCount) > 0) {
            if (count > 1) {
	            // A session with a group above 0 is dropped when another hit shows the same group
	            // as a project total or as another session. Two sessions of group 4 and no
	            // project: hits[0] is dropped, and hits[1] then finds no match and stays.
	            int remaining = count;
	            // drop sessions that are already represented by another hit of the same group
	            for(int a = 0; a < count; a++) {
		            Object hit;
		            int group;
		            if( (hit = mapObjects.hits[a]) instanceof SessionInfo && (group = ((SessionInfo) hit).extra) > 0 )
		            {
		                for(int b = 0; b < count; b++)
		                {
		                    if(a == b)
		                    {
		                        continue;
		                    }
		                    Object other;
		                    if((other = mapObjects.hits[b]) instanceof ProjectData)
		                    {
		                        if(group == ((ProjectData) other).total)
		                        {
		                            mapObjects.hits[a] = null;
		                            remaining--;
		                            break;
		                        }
		                        
		                    } else if (other instanceof SessionInfo && group == ((SessionInfo) other).extra) {
			                    mapObjects.hits[a] = null;
			                    remaining--;
			                    break;
		                    }
		                }

		            }
	            }
	            
	            if(remaining < count) {
		            // The first ten hit slots are compacted into a new array of ten, and hitCount
		            // becomes the number kept.
		            Object compacted[] = new Object[10];
		            int n = 0;
		            for(int k = 0; k < 10; k++) {
			            if(mapObjects.hits[k] != null) {
				            compacted[n++] = mapObjects.hits[k];
			            }
		            }
		            
		            mapObjects.hitCount = remaining;
		            mapObjects.hits = null;
		            mapObjects.hits = compacted;
	            }

	            if(mapObjects.hitCount > 1) {
		            // More than one hit turns on the cycle control used by onPointerPressed.
		            mapView.showOrder = true;
	            }

            }
            
            // selectedIndex is kept for a new set of hits while it still points at one of them,
            // and otherwise starts again at the first hit.
            if(selectedIndex >= mapObjects.hitCount) {
                selectedIndex = 0;
            }
            Object selected = mapObjects.hits[selectedIndex];
            pendingObject = selected;
            
            // With a panel already open only pendingObject changes, and false is returned.
            if(!hasHighlight) {
	            if(selected instanceof PoiItem) {
		            PoiItem label;
		            mapObjects.text = (label = (PoiItem)selected).name;
		            labelBuffer.setLength(0);
		            // The category label is looked up by index in Config.itemLabels. When it is
		            // empty, the item's description chars are copied instead if they fit in 100
		            // chars.
		            labelBuffer.append(Config.itemLabels[label.category]);
		            labelLength = labelBuffer.length();
		            
		            if(labelLength > 0) {
			            labelBuffer.getChars(0, labelLength, labelChars, 0);
		            }
		            
		            if(labelLength == 0 && label.description != null && label.description.length < 100) {
			            System.arraycopy(label.description, 0, labelChars, 0, label.description.length);
		            }

	            } else if (selected instanceof ProjectData) {
		            ProjectData projectdata;
		            mapObjects.text = (projectdata = (ProjectData)selected).title;
		            // Projects get their mode label plus "(++)" when right is above 0, otherwise
		            // "(+)".
		            if (projectdata.right > 0) {
			            labelBuffer.setLength(0);
			            labelBuffer.append(Config.itemLabels[projectdata.mode]);
			            labelBuffer.append( " (++)" );
			            labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
			            labelLength = labelBuffer.length();
		            } else {
			            labelBuffer.setLength(0);
			            labelBuffer.append(Config.itemLabels[projectdata.mode]);
			            labelBuffer.append( " (+)" );
			            labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
			            labelLength = labelBuffer.length();
		            }
	            } else if (selected instanceof SessionInfo) {
		            SessionInfo session;
		            // A session with extra 0 shows its name and how long ago its stamp was. A
		            // grouped session shows its label and level label with "(++)".
		            if((session = (SessionInfo)selected).extra == 0)
		            {
		                mapObjects.text = session.name;
		                labelBuffer.setLength(0);
		                labelBuffer.append(GeoUtil.timeAgo(session.stamp));
		                labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
		                labelLength = labelBuffer.length();
	                } else {
		                mapObjects.text = session.label;
		                labelBuffer.setLength(0);
		                labelBuffer.append(Config.itemLabels[session.level]);
		                labelBuffer.append(" (++)");
		                labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
		                labelLength = labelBuffer.length();
	                }
	            } else if(selected instanceof Favourite) {
		            Favourite fav;
		            mapObjects.text = (fav = (Favourite)selected).name;
		            labelBuffer.setLength(0);
		            labelBuffer.append("Favourite");
		            labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
		            labelLength = labelBuffer.length();
	            }
	            
	            // infoLevel 2 makes showInfo also repaint the list area below the panel for the
	            // second line.
	            if(labelLength == 0) {
		            infoLevel = 1;
	            } else {
		            infoLevel = 2;
	            }
	            
	            showInfo();
	            return true;
	        }
        } else {
            // No hits: the selection is cleared and any text under the cursor is shown on a single
            // line.
            pendingObject = null;
            if(mapObjects.findText(i << 16, j << 16) && !hasHighlight) {
	            infoLevel = 1;
	            showInfo();
	            return true;
            }
        }
        
        return false;
    }

    /**
     * Shows the hit at selectedIndex after the cycle keys or button moved it, and redraws. Unlike
     * findObjectsAtCursor, it replaces an open panel, gives favourites no second line, and uses no
     * description fallback for items.
     */
    private void showSelectedObject()
    {
    	pendingObject = mapObjects.hits[selectedIndex];
    	
    	if(pendingObject instanceof PoiItem)
    	{
    		PoiItem label;
    		mapObjects.text = (label = (PoiItem)pendingObject).name;
    		labelBuffer.setLength(0);
    		labelBuffer.append(Config.itemLabels[label.category]);
    		labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
    		labelLength = labelBuffer.length();
    	} else
    	if(pendingObject instanceof ProjectData)
    	{
    		ProjectData project;
    		mapObjects.text = (project = (ProjectData)pendingObject).title;
    		if(project.right > 0)
    		{
	    		labelBuffer.setLength(0);
	    		labelBuffer.append(Config.itemLabels[project.mode]);
	    		labelBuffer.append(" (++)");
	    		labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
	    		labelLength = labelBuffer.length();
			}
    		else
    		{
	    		labelBuffer.setLength(0);
	    		labelBuffer.append(Config.itemLabels[project.mode]);
	    		labelBuffer.append(" (+)");
	    		labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
	    		labelLength = labelBuffer.length();
			}
    	} else
    	if(pendingObject instanceof SessionInfo)
    	{
    		SessionInfo session;
    		if((session = (SessionInfo)pendingObject).extra == 0)
    		{
	     		mapObjects.text = session.name;
	     		labelBuffer.setLength(0);
	     		labelBuffer.append(GeoUtil.timeAgo(session.stamp));
	     		labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
	     		labelLength = labelBuffer.length();
				} else
				{
	     		mapObjects.text = session.label;
	     		labelBuffer.setLength(0);
	     		labelBuffer.append(Config.itemLabels[session.level]);
	     		labelBuffer.append(" (++)");
	     		labelBuffer.getChars(0, labelBuffer.length(), labelChars, 0);
	     		labelLength = labelBuffer.length();
				}
    	}
    	else if(pendingObject instanceof Favourite) {
    		Favourite fav;
    		mapObjects.text = (fav = (Favourite)pendingObject).name;
    		labelLength = 0;
    	}
		if(labelLength == 0) {
		    infoLevel = 1;
		} else {
		    infoLevel = 2;
		}
		showInfo();
		
		mapView.refresh(1);
		canvas.flushRegion(1);
    }
    

    /**
     * All programmatic pans go through here. Clearing scrolling makes updateMap probe the cursor
     * again, and an open panel is hidden before the view moves.
     */
    private void pan(int dx, int dy)
    {
        scrolling = false;
        pendingNav = false;
        
        if(hasHighlight)
        {
            hideInfo();
        }
        
        mapView.pan(dx, dy);
    }

    /**
     * In map mode 1, the first zoom step enters state 4 and records the current zoom as the
     * target, so update applies it after 1.5 s without input. Further steps only change the view's
     * zoom.
     */
    public final void zoomIn(int i)
    {
        if(mapMode == 1 && state != 4)
        {
            lastInputTime = System.currentTimeMillis();
            state = 4;
            mapView.targetZoom = mapView.zoomIndex;
        }
        
        mapView.zoomIn(i);
    }

    public final void zoomOut(int i)
    {
        if(mapMode == 1 && state != 4)
        {
            lastInputTime = System.currentTimeMillis();
            state = 4;
            mapView.targetZoom = mapView.zoomIndex;
        }
        
        mapView.zoomOut(i);
    }

    /**
     * The first call with tracking stopped only starts tracking and returns, and a denied
     * permission also returns. With a known position, the map either jumps there or scrolls there
     * in five 100 ms steps, and the distance label shows for 5 s.
     */
    public final void centerOnGps()
    {
        GpsSource locationprovider;
        if (Clock.isGpsSupported() && (locationprovider = game.getLocationService()) != null) {
            if(locationprovider.getState() == 0 ) {
	            try {
		            locationprovider.startTracking();
		            gpsState.setBackground(true);
		            return;
	            } catch(SecurityException ex) {
		            return;
	            }
            }
            if(targetPos[0] != Long.MAX_VALUE && targetPos[1] != Long.MAX_VALUE) {
	            mapView.showDistanceLabel = true;
	            mapView.labelMode = 0;
	            mapView.timeoutMillis = 5000L;
	            mapView.lastUpdate = System.currentTimeMillis();
	            
	            // The second coordinate is negated into screen y. Both coordinates are then
	            // shifted down by the current level's shift and scaled so they match view pixels.
	            int k = (int)-targetPos[1];
	            int i = (int)targetPos[0];
	            mapView.panOffsetX = 0;
	            mapView.panOffsetY = 0;
	            
	            if(mapView.zoomLevels[mapView.zoomIndex][1] > 0) {
		            i >>= mapView.zoomLevels[mapView.zoomIndex][1];
		            k >>= mapView.zoomLevels[mapView.zoomIndex][1];
	            }
	            
	            // Rounded 16.16 scaling: round(p * scale / 65536). Example: p 100 with scale 131072
	            // gives 200. This is the inverse of getMapXCoord.
	            long scale = mapView.zoomLevels[mapView.zoomIndex][0];
	            int centreX = (int)((((long)i << 16) * scale >> 16) + 0x8000L >> 16);
	            int centreY = (int)((((long)k << 16) * scale >> 16) + 0x8000L >> 16);
	            int destX = centreX - (canvas.getViewWidth() >> 1);
	            int destY = centreY - (canvas.getViewHeight() >> 1);
	            // Each of the five steps is a fifth of the distance. More than 100 px per step,
	            // that is a target more than about 500 px away, jumps instead. Example: 600 px
	            // away gives 120 per step and a jump, while 300 px scrolls in steps of 60.
	            int stepX = (destX - mapView.originX) / 5;
	            int stepY = (destY - mapView.originY) / 5;

	            // far targets are jumped to directly instead of being scrolled to
	            if(stepX < -100 || stepX > 100 || stepY < -100 || stepY > 100) {
		            // less half the view so the point is centred
		            mapView.originX = centreX - (mapView.viewWidth >> 1);
		            mapView.originY = centreY - (mapView.viewHeight >> 1);
		            mapView.refresh(1);
		            canvas.flushRegion(2);
		            return;
	            }

	            for(int step = 0; step < 5; step++) {
		            long start = System.currentTimeMillis();
		            // The last step pans by what is left, making up the pixels lost by dividing by
		            // five.
		            if(step == 4) {
			            if(mapView.originX != destX || mapView.originY != destY) {
				            pan(destX - mapView.originX, destY - mapView.originY);
			            }
		            } else {
			            pan(stepX, stepY);
		            }
		            long spent = System.currentTimeMillis() - start;
		            if(100L - spent > 0L) {
			            try {
				            Thread.sleep(100L - spent);
			            } catch(Exception exception) {
			            }
		            }
	            }
            }
        }
    }

    /**
     * Starts tracking if the provider is idle and GPS is supported, then copies the current
     * position into targetPos even when tracking could not start.
     */
    public final void startGps()
    {
        GpsSource locationprovider;
        if(Clock.isGpsSupported() && (locationprovider = game.getLocationService()) != null)
        {
            if(locationprovider.getState() == 0)
            {
                try
                {
                    locationprovider.startTracking();
                    gpsState.setBackground(true);
                }
                catch(SecurityException securityexception) { }
            }
        }
        
        game.getGpsPosition(targetPos);
    }

    /**
     * Stops tracking if it is running. flag chooses whether the user sees a message and the
     * indicator is reset. A SecurityException always shows a warning screen about missing
     * permission, whatever flag is.
     */
    public final void stopGps(boolean flag)
    {
        if (Clock.isGpsSupported()) {
            GpsSource locationprovider;
            try {
	            if ((locationprovider = game.getLocationService()) != null) {
		            if (locationprovider.getState() != 0) {
			            locationprovider.stopTracking();
			            // With flag set, the indicator goes back to the background, state 0 and a
			            // redraw, and an info screen replaces this one.
			            if (flag) {
				            gpsState.setBackground(false);
				            mapView.drawScaleBar();
				            gpsState.dirty = true;
				            gpsState.state = 0;
				            MessageScreen alert;
				            (alert = game.getMessageScreen()).autoHeight = true;
				            alert.setTitle("Info".toCharArray());
				            alert.setBody("<s2><p>GPS turned off.</p><s2>".toCharArray());
				            alert.init();
				            game.replaceScreen(alert);
				            return;
			            }
		            } else if(flag) {
			            MessageScreen alert;
			            (alert = game.getMessageScreen()).autoHeight = true;
			            alert.setTitle("Info".toCharArray());
			            alert.setBody("<s2><p>GPS already turned off.</p><s2>".toCharArray());
			            alert.init();
			            game.replaceScreen(alert);
		            }
	            }
	            return;
            } catch(SecurityException securityexception) {
	            MessageScreen alert;
	            (alert = game.getMessageScreen()).autoHeight = true;
	            alert.setTitle("Warning".toCharArray());
	            alert.setBody("<s2><p>GPS not turned off. You did not allow Meta to access the GPS!</p><s2>".toCharArray());
	            alert.init();
	            game.replaceScreen(alert);
	            return;
            }
        }
    }

    /**
     * Moves the view to the given point at the current zoom through jumpToZoom. It first resets
     * the cursor offset and hides any panel so the probe runs again at the new centre.
     */
    public final void jumpTo(int i, int j)
    {
        mapView.panOffsetX = 0;
        mapView.panOffsetY = 0;
        scrolling = false;
        pendingNav = false;
        
        if(hasHighlight)
        {
            hideInfo();
        }
        
        mapView.jumpToZoom(i, j, mapView.zoomIndex);
        mapView.refresh(1);
        canvas.flushRegion(2);
    }

    public final TileCache getTileCache()
    {
        return tileCache;
    }

    public final LocationMapView getMapView()
    {
        return mapView;
    }

    /**
     * These three methods hand tile data straight to mapObjects: store a whole tile, queue a byte
     * range, or load the queued tile.
     */
    public final void loadTiles(byte data[])
    {
        mapObjects.storeTile(data);
    }

    public final void loadTilesRange(byte data[], int i, int j)
    {
        mapObjects.queueTileData(data, i, j);
    }

    public final void clearTiles()
    {
        mapObjects.loadQueuedTile();
    }

    /**
     * Switches between the two map types and puts the view at a fixed origin for the new type.
     * Type 1 also gets zoom index 12, while type 2 keeps the current zoom.
     */
    public final void resetPosition()
    {
        if( mapMode == 1 )
        {
            setMapType( (byte) 2 );
            mapView.originX = 1397248;
            mapView.originY = -7491584;
        } else
        {
            setMapType( (byte) 1 );
            mapView.originX = 17408;
            mapView.originY = 10112;
            mapView.zoomIndex = 12;
        }

        mapView.refresh(1);
        canvas.flushRegion(2);
    }

    /**
     * Pending placeholders are flushed first because they were made for the old grid. A type other
     * than 1 or 2 keeps the old scaleDenom but still sets mapMode.
     */
    private void setMapType(byte i)
    {
        flushPoints();
        if(i == 1)
        {
            mapView.scaleDenom = 64;
        } else
            if(i == 2)
            {
                mapView.scaleDenom = 512;
            }

        mapMode = i;
    }

    /**
     * Reorders the pending tile queue so tiles nearest the tile under the view centre come first,
     * with the centre tile found by floor division as in evictDistantTiles. saveRecentKeys then
     * takes the nearest ones first.
     */
    public final void sortObjectsByDistance()
    {
        int centerX = mapView.originX + (canvas.getViewWidth() >> 1);
        int i = centerX / mapView.scaleDenom;
        if(centerX < 0 && centerX % mapView.scaleDenom != 0)
            i--;
        
        int centerY = mapView.originY + (canvas.getViewHeight() >> 1);
        int j = centerY / mapView.scaleDenom;
        if(centerY < 0 && centerY % mapView.scaleDenom != 0)
            j--;
        
        // insertion sort by squared distance to the view center
        for(int k = 1; k < pointCount; k++)
        {
            // Squared distance in tile units. Example with centre tile (10, 10): (12, 9) gives 5
            // and (10, 13) gives 9, so (12, 9) comes first. Equal distances keep their order,
            // since shifting happens only on strictly greater.
            int distance = (pointX[k] - i) * (pointX[k] - i) + (pointY[k] - j) * (pointY[k] - j);
            int x = pointX[k];
            int y = pointY[k];
            int type = pointType[k];
            int pos = k;
            
            for(; (pos > 0) && ((pointX[pos - 1] - i) * (pointX[pos - 1] - i) + (pointY[pos - 1] - j) * (pointY[pos - 1] - j)) > distance; pos--)
            {
                pointX[pos] = pointX[pos - 1];
                pointY[pos] = pointY[pos - 1];
                pointType[pos] = pointType[pos - 1];
            }
            
            pointX[pos] = x;
            pointY[pos] = y;
            pointType[pos] = type;
        }
    }

    /**
     * Writes up to amount pending tiles as a count byte followed by int column and row pairs, and
     * moves them from the queue into recentKeys. Example: amount 3 with five pending writes 3
     * entries, stores their keys at recentKeys[2], [1] and [0], sets recentCount 3, and leaves 2
     * entries at the front of the queue.
     */
    public final void saveRecentKeys( int amount, DataOutputStream dataoutputstream)
        throws IOException
    {
        if(pointCount < amount)
        {
            amount = pointCount;
        }
        
        dataoutputstream.writeByte(amount);
        recentCount = amount - 1;
        
        for(int i = 0; i < amount; i++)
        {
            dataoutputstream.writeInt(pointX[i]);
            dataoutputstream.writeInt(pointY[i]);
            long key = (long)pointX[i] << 28 & 0xfffffff0000000L | pointY[i] & 0xfffffff | (long)pointType[i] << 56;
            recentKeys[recentCount--] = key;
        }
        
        recentCount = amount;
        System.arraycopy(pointX, amount, pointX, 0, pointCount - amount);
        System.arraycopy(pointY, amount, pointY, 0, pointCount - amount);
        System.arraycopy(pointType, amount, pointType, 0, pointCount - amount);
        pointCount -= amount;
    }

    /**
     * Removes every queued placeholder from the cache, so no empty tile outlives its queue entry,
     * then empties the queue.
     */
    public final void flushPoints()
    {
        for(int i = 0; i < pointCount; i++)
        {
            tileCache.removeTile(pointX[i], pointY[i], pointType[i]);
        }

        pointCount = 0;
    }

    /**
     * Hands the current text, the shared label buffer and the line count to the view and repaints
     * the panel. With two lines the area grows by the list height. hideInfo repaints the same area
     * using the infoLevel left here.
     */
    private void showInfo()
    {
        mapView.locationName = mapObjects.text;
        mapView.locationText = labelChars;
        mapView.locationTextLength = labelLength;
        mapView.infoMode = infoLevel;
        
        if(infoLevel == 2)
        {
            mapView.repaintRegion(1, mapView.boundLeft, mapView.boundTop, mapView.boundRight, mapView.boundBottom + canvas.getListHeight());
        }
	else
        {
            mapView.repaintRegion(1, mapView.boundLeft, mapView.boundTop, mapView.boundRight, mapView.boundBottom);
        }
        
        hasHighlight = true;
    }

    /**
     * Clears the panel with repaint mode 5 over the area showInfo used, then drops all hits and
     * turns off the cycle control. This is why panning resets the selection list.
     */
    public final void hideInfo()
    {
        hasHighlight = false;
        mapView.infoMode = 0;
        
        if(infoLevel == 2)
        {
            mapView.repaintRegion(5, mapView.boundLeft, mapView.boundTop, mapView.boundRight, mapView.boundBottom + canvas.getListHeight());
        } else
        {
            mapView.repaintRegion(5, mapView.boundLeft, mapView.boundTop, mapView.boundRight, mapView.boundBottom);
        }
        
        for(int i = 0; i < mapObjects.hitCount; i++)
        {
            mapObjects.hits[i] = null;
        }
        
        mapObjects.hitCount = 0;
        mapView.showOrder = false;
    }

    public final void updateScaleBar()
    {
        mapView.drawScaleBar();
    }

    /**
     * Probes the cursor again and returns the name of the hit at selectedIndex, or text under the
     * cursor when nothing matches. null means neither was found.
     */
    public final char[] getSelectedName()
    {
    	int i = (canvas.getViewWidth() >> 1) + mapView.panOffsetX;
    	int j = (canvas.getViewHeight() >> 1) + mapView.panOffsetY;
    	mapObjects.collectHits(i << 16, j << 16);

    	if(mapObjects.hitCount > 0) {
    		Object hit;
    		if((hit = mapObjects.hits[selectedIndex]) instanceof PoiItem)
    		{
    			return ((PoiItem)hit).name;
    		}
    		if(hit instanceof ProjectData)
    		{
    			return ((ProjectData)hit).title;
    		}
    		if(hit instanceof SessionInfo)
    		{
    			SessionInfo session;
    			if((session = (SessionInfo)hit).extra == 0)
    			{
    				return session.name;
    			}
    			return session.label;
    		}
    		if(hit instanceof Favourite)
    		{
    			return ((Favourite)hit).name;
    		}
    	}
    	if(mapObjects.findText(i << 16, j << 16))
    	{
    		return mapObjects.text;
    	}
    	return null;
    }

    /**
     * Converts the cursor position to map units: round(x * 65536 / scale), then shifts left by the
     * level's shift. Example: x 200 and scale 131072 give 100, and a shift of 2 makes it 400. The
     * division by scale >> 8 keeps the intermediate value within a long.
     */
    public final int getMapXCoord()
    {
        long x = mapView.originX + (canvas.getViewWidth() >> 1) + mapView.panOffsetX;
        long mapX = ((x << 24) / (mapView.zoomLevels[mapView.zoomIndex][0] >> 8) >> 8) + 128L >> 8;

        if(mapView.zoomLevels[mapView.zoomIndex][1] > 0)
        {
			mapX <<= mapView.zoomLevels[mapView.zoomIndex][1];
		}
        
        return (int) mapX;
    }

    public final int getMapYCoord()
    {
        long y = mapView.originY + (canvas.getViewHeight() >> 1) + mapView.panOffsetY;
        long mapY = ((y << 24) / (mapView.zoomLevels[mapView.zoomIndex][0] >> 8) >> 8) + 128L >> 8;

	    if(mapView.zoomLevels[mapView.zoomIndex][1] > 0)
	    {
		    mapY <<= mapView.zoomLevels[mapView.zoomIndex][1];
	    }

        return (int) mapY;
    }

    /**
     * Same conversion as getMapXCoord applied to the view's top-left origin, without the centre
     * and cursor offsets. saveSettings stores this value.
     */
    public final int getOriginMapX()
    {
        long x = mapView.originX;
        long mapX = ((x << 24) / (mapView.zoomLevels[mapView.zoomIndex][0] >> 8) >> 8) + 128L >> 8;

	    if(mapView.zoomLevels[mapView.zoomIndex][1] > 0)
	    {
		    mapX <<= mapView.zoomLevels[mapView.zoomIndex][1];
	    }

        return (int) mapX;
    }

    public final int getOriginMapY()
    {
        long y = mapView.originY;
        long mapY = ((y << 24) / (mapView.zoomLevels[mapView.zoomIndex][0] >> 8) >> 8) + 128L >> 8;

	    if(mapView.zoomLevels[mapView.zoomIndex][1] > 0)
	    {
		    mapY <<= mapView.zoomLevels[mapView.zoomIndex][1];
	    }

        return (int) mapY;
    }

    /**
     * Called from updateMap after the idle delay. requestId is reset so that onClose moves on to a
     * search only if something sets a non-zero id during the status request.
     */
    private void startSync()
    {
        // Phase 1 is an update request (type 1). The data layer calls onRefresh once this object
        // is set as the listener.
        requestHandled = false;
        sessionPhase = 1;
        requestId = 0;
        requestType = 1;
        game.abortAndNotify(this);
    }

    /**
     * Keeps the requestId left by the status step and starts the search request with a fresh retry
     * count.
     */
    private void startSearch()
    {
        retries = 0;
        requestHandled = false;
        sessionPhase = 3;
        requestType = 2;
        game.abortAndNotify(this);
    }

    /**
     * Starts a search for the given id directly, without the status step.
     */
    public final void startSearchAt(int i)
    {
        retries = 0;
        requestId = i;
        requestHandled = false;
        sessionPhase = 3;
        requestType = 2;
        game.abortAndNotify(this);
    }

    /**
     * Runs once the data layer is ready for this listener. Type 1 asks for status and type 2 sends
     * an update for requestId.
     */
    public final void onRefresh()
    {
        if(requestType == 1)
        {
            game.getDataLoader().requestStatus( this );
        } else if(requestType == 2)
        {
            game.getDataLoader().sendUpdate( requestId, this );
        }
    }

    /**
     * Failure path for type 1 and 2 requests. Up to two retries go through abortAndNotify, and
     * after that the session drops to phase 0 with fresh timers, so the next sync waits a full
     * idle delay.
     */
    public final void onRefreshAt(int i)
    {
        game.removeSelectionListener(null);
        if(requestType != 3)
        {
            if(retries < 2)
            {
                retries++;
                game.abortAndNotify(this);
            } else
            {
                retries = 0;
                sessionPhase = 0;
                lastActivityTime = System.currentTimeMillis();
                lastCheckTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * For requestType 3 the location send is retried up to two times before giving up. Other types
     * retry by calling onRefresh directly, and after two retries drop to phase 0. Each path first
     * removes the listener.
     */
    public final void onSelectIndex(int i)
    {
        game.removeSelectionListener(null);
        if(requestType == 3)
        {
            if(retries < 2)
            {
                retries++;
                lastCheckTime = System.currentTimeMillis();
                game.getDataLoader().sendCurrentLocation(this);
            } else
            {
                retries = 0;
                lastCheckTime = System.currentTimeMillis();
            }
        } else
        if(retries < 2)
        {
            retries++;
            lastActivityTime = System.currentTimeMillis();
            lastCheckTime = System.currentTimeMillis();
            onRefresh();
        } else
        {
            retries = 0;
            sessionPhase = 0;
            lastActivityTime = System.currentTimeMillis();
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Abandons the session: phase 0, no retries, and both timers restarted.
     */
    public final void onCancel()
    {
        game.removeSelectionListener(null);
        retries = 0;
        sessionPhase = 0;
        lastActivityTime = System.currentTimeMillis();
        lastCheckTime = System.currentTimeMillis();
    }

    /**
     * Success resets retries. A type 3 request returns the session to idle, and other types only
     * restart the location period.
     */
    public final void onSelect()
    {
        game.removeSelectionListener(null);
        retries = 0;
        if(requestType == 3)
        {
            sessionPhase = 0;
            lastActivityTime = System.currentTimeMillis();
        } else
        {
            lastCheckTime = System.currentTimeMillis();
        }
    }

    /**
     * Decides the next phase when a request finishes. A status request that left a requestId above
     * 0 moves to phase 2, so updateMap starts the search. Anything else returns to idle.
     */
    public final void onClose() {
        if (requestType == 3) {
            lastCheckTime = System.currentTimeMillis();
        } else {
            if (sessionPhase > 0) {
                lastActivityTime = System.currentTimeMillis();
            }
            if (sessionPhase == 1 && requestId > 0) {
                sessionPhase = 2;
            } else {
                sessionPhase = 0;
            }

        }
        game.removeSelectionListener(null);
    }

    /**
     * Marks the cache active so that updateMap does a full refresh on the next tick with no keys
     * held.
     */
    public final void requestRedraw()
    {
        tileCache.isActive = true;
    }

    /**
     * Repaints from the top of the view down to the bottom of the info area plus the list height,
     * only while this screen is shown.
     */
    public final void repaintInfoArea()
    {
        if(active)
        {
            int i = mapView.boundBottom + canvas.getListHeight();
            mapView.repaintRegion(1, 0, 0, mapView.maxX, i);
            canvas.flushRegion(2);
        }
    }

    /**
     * Hides the route and redraws the whole view.
     */
    public final void clearRoute()
    {
        mapView.routeActive = false;
        mapView.refresh(1);
        canvas.flushRegion(2);
    }

    /**
     * Stores the given point in the view's saved position, turns the route on, and redraws.
     */
    public final void setViewOffset(int x, int y)
    {
        mapView.savedX = x;
        mapView.savedY = y;
        mapView.routeActive = true;
        mapView.refresh(1);
        canvas.flushRegion(2);
    }

    /**
     * Empties the cache and sets it up again with the current limits, then redraws.
     */
    public final void resetCache()
    {
        tileCache.clear();
        tileCache.initialize(zoomLimit, loadLimit);
        mapView.refresh(1);
        canvas.flushRegion(2);
    }

    public final void clearOverlay()
    {
        tileCache.overlayItems = null;
    }

    /**
     * Reads the favourite record: a short count, then per entry a UTF name and int x and y. The
     * places array is replaced before the entries are read, so a failure part way leaves the
     * remaining slots null and returns false.
     */
    public final boolean loadFavourites()
    {
        boolean flag;
        byte data[];
        flag = false;
        
        try {
            if ((data = store.readRecord("favourite")) != null) {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
                DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
                
                short count = datainputstream.readShort();
                tileCache.places = new Favourite[count];
                for(int i = 0; i < count; i++)
                {
                    Favourite favourite;
                    ( favourite = new Favourite()).name = datainputstream.readUTF().toCharArray();
                    favourite.x = datainputstream.readInt();
                    favourite.y = datainputstream.readInt();
                    tileCache.places[i] = favourite;
                }
                
                flag = true;
            }
        } catch (Exception exception)
        {
        }
        
        return flag;
    }

    /**
     * Writes the favourite record in the layout loadFavourites reads. The count is written as a
     * short.
     */
    public final void saveFavourites()
    {
        ByteArrayOutputStream bytearrayoutputstream = null;
        DataOutputStream dataoutputstream = null;
        byte data[];
        
        try
        {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            int count = tileCache.places.length;
            dataoutputstream.writeShort(count);
            
            for(int j = 0; j < count; j++)
            {
                Favourite favourite;
                String s;
                if((s = String.valueOf(( favourite = tileCache.places[j] ).name)) != null)
                {
                    dataoutputstream.writeUTF(s);
                } else
                {
                    dataoutputstream.writeUTF("");

                }
                
                dataoutputstream.writeInt(favourite.x);
                dataoutputstream.writeInt(favourite.y);
            }

            dataoutputstream.flush();
            data = bytearrayoutputstream.toByteArray();
            store.writeRecord(data, 0, data.length, "favourite");
        } catch (Exception exception)
        {
        }
        finally
        {
            try {

                if (dataoutputstream != null) {
                    dataoutputstream.close();
                }
                if (bytearrayoutputstream != null) {
                    bytearrayoutputstream.close();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Low power sets navMode 2, which makes each new GPS position recentre the map in updateMap.
     * Otherwise navMode 1 only moves the marker.
     */
    public final void setLowPower(boolean flag)
    {
         lowPower = flag;
         
         if(lowPower)
         {
          navMode = 2;
         } else
         {
          navMode = 1;
         }
    }

    public final boolean isLowPower()
    {
         return lowPower;
    }
}
