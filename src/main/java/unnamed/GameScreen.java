/*
 * Full-screen MIDP game canvas that keeps an int pixel array, copies regions of it onto the
 * GameCanvas off-screen graphics with drawRGB, and pushes them to the display with flushGraphics.
 * Call order matters: initialize sets the size and shows the canvas, updateLayout derives row,
 * header and footer metrics from the renderer before allocating the array and view size, and
 * refresh applies a size that sizeChanged recorded earlier. The first paints draw a splash and the
 * third starts UpdateThread, which runs the controller's preInit; later paints show a wait notice
 * while waiting is set and ask the controller to redraw. Key and pointer events are queued on
 * MainController unless it is suspended, in which case a release resumes it. State is split across
 * paintLock, bufferLock, stateLock and the instance monitor.
 */
package unnamed;

import com.belrera.LbsClientMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that renders the application through an off-screen
 * pixel buffer and forwards input events to the controller.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Used only to look up the Display in showDisplayable.
     */
    private LbsClientMidlet        midlet;
    private MainController controller;
    /**
     * Created in the constructor with this canvas; allocateBuffers writes its clip and bounds
     * fields, and drawPauseScreen uses its text and fill routines.
     */
    private Graphics2       renderer;
    /**
     * The GameCanvas off-screen Graphics taken in initialize; drawBuffer copies pixels onto it and
     * flushRegion makes them visible.
     */
    private Graphics        bufferGraphics;
    private int             bufferWidth;
    private int             bufferHeight;
    /**
     * Drawable view size set by allocateBuffers: in landscape a third of the height is taken off
     * the width, in portrait menuHeight is taken off the height.
     */
    private int             viewWidth;
    private int             viewHeight;
    /**
     * Height of the bottom strip, two pixels more than footerHeight; flushRegion region 3 flushes
     * exactly this strip.
     */
    private int             menuHeight;
    /**
     * Row-major, bufferWidth entries per row; guarded by bufferLock together with pixelCount, and
     * allocateBuffers reallocates it only when the pixel count changes.
     */
    private int[]           pixelBuffer;
    private int             pixelCount;
    /**
     * Drawn on the splash paints; stays null if loading fails, and releaseTitleImage drops it.
     */
    private Image           titleImage;
    /**
     * Layout metrics computed by updateLayout from the renderer's spacing and alphaLimit; the
     * worked numbers are there.
     */
    private int             headerTop;
    private int             headerBottom;
    private int             listHeight;
    private int             contentX;
    private int             rowHeight;
    private int             lineSpacing;
    private int             footerOffset;
    private int             footerHeight;
    /**
     * Starts at 20 and becomes 12 when updateLayout finds a buffer height under 220.
     */
    private int             fontSize = 20;
    
    private int             scrollOffset;
    /**
     * Counts paint calls: the first two draw the splash, the third starts UpdateThread, later ones
     * draw the off-screen buffer.
     */
    private int             paintCount = 0;
    private boolean         landscapeMode;
    private boolean         pointerLayout;
    /**
     * Size passed to the last accepted sizeChanged call, copied into the buffer fields later by
     * refresh.
     */
    private int             savedWidth;
    private int             savedHeight;
    /**
     * While set, each paint after the third paints a wait notice over the whole canvas.
     */
    private boolean         waiting;
    
    /**
     * Guards repaintPending, waiting and the late-paint block; sizeChanged takes it inside
     * controller.renderLock.
     */
    public final Object paintLock = new Object();
    private boolean         repaintPending;
    // Set while flushRegion flushes, so the paint that a host runs for the flush does not ask the
    // controller for another repaint.
    private volatile boolean flushing;
    

    /**
     * The pause fade runs only while this is zero; each drawPauseScreen call increments it and
     * resetPauseCounter sets it back to zero.
     */
    private int     pauseCounter;
    /**
     * While set, sizeChanged ignores resize events.
     */
    private boolean sizeChanging;
    /**
     * Static, so shared by every instance; set once either buffer dimension exceeds 320.
     */
    private static boolean largeScreen;

    /**
     * Guards pixelBuffer and pixelCount.
     */
    private final Object    bufferLock = new Object();
    /**
     * Guards the size, orientation, font and layout values behind the accessors below.
     */
    private final Object    stateLock = new Object();


    /**
     * Creates a new instance of this class.
     *
     * @param midlet  the <code>MIDlet</code> instance
     * @param controller  the <code>MainController</code> instance
     */

    public GameScreen(LbsClientMidlet midlet, MainController controller) {
        // Passing false keeps key events flowing to keyPressed and the other key handlers instead
        // of only to getKeyStates.
        super(false);

        this.midlet = midlet;
        this.controller = controller;
        this.renderer = new Graphics2(this);
    }


    /**
     * Initializes the <code>Display</code> instance.
     */

    public final void initialize() {
        // A missing or unreadable title image is ignored, and the splash is then drawn without it.
        try {
            titleImage = Image.createImage("/res/title.png");
        } catch (IOException e) {
            // continue ...
        }
        
        // Full-screen mode is requested before the canvas size is copied into the buffer fields.
        setFullScreenMode(true);
        setBufferWidth(getWidth());
        setBufferHeight(getHeight());
        // For a GameCanvas, getGraphics returns the off-screen buffer, which flushGraphics later
        // copies to the screen.
        setBufferGraphics(getGraphics());
        showDisplayable(this);
        // Starts the paint sequence whose first calls draw the splash.
        repaint();
    }

    /**
     * Updates display layout.
     */

    public final void updateLayout() {
        int pixels;
        
        // Either side over 320 marks the screen as large; the flag is static and is not cleared
        // here.
        if (getBufferWidth() > 320 || getBufferHeight() > 320) {
            pixels = 1;
            synchronized (stateLock) {
                largeScreen = true;
            }
        }

        // Buffers shorter than 220 pixels use font size 12.
        if (getBufferHeight() < 220) {
            pixels = 12;
            synchronized (stateLock) {
                fontSize = 12;
            }
        }

        // Orientation is taken from the aspect ratio, then inverted when Clock reports the device
        // as rotated.
        if (getBufferWidth() <= getBufferHeight()) {
            setLandscapeMode(false);

            if (Clock.isRotated()) {
                setLandscapeMode(true);
            }
        } else {
            setLandscapeMode(true);

            if (Clock.isRotated()) {
                setLandscapeMode(false);
            }
        }

        Graphics2 renderer = this.renderer;
        // Called before the metrics block, which reads renderer.spacing and renderer.alphaLimit.
        renderer.updateFontSize();

        synchronized (this) {
            // The pointer layout needs both press and motion support. With spacing 2 and
            // alphaLimit 12: headerTop 3, headerBottom 4, listHeight 21, contentX 4, rowHeight 5,
            // lineSpacing 22, footerOffset 7, footerHeight 36, so menuHeight is 38.
            if (hasPointerEvents() && hasPointerMotionEvents()) {
                pointerLayout = true;
                headerTop = renderer.spacing + 1;
                headerBottom = headerTop + 1;
                listHeight = headerBottom + renderer.alphaLimit + headerBottom + 1;
                contentX = headerTop + 1;
                rowHeight = headerBottom + 1;
                lineSpacing = rowHeight + renderer.alphaLimit + rowHeight;
                footerOffset = headerBottom + 2 + 1;
                footerHeight = footerOffset + rowHeight + renderer.alphaLimit + rowHeight + footerOffset;
            } else {
                // Key layout with the same spacing 2 and alphaLimit 12: headerTop and headerBottom
                // 3, listHeight 18, contentX 4, rowHeight 7 (alphaLimit above 10 adds 4 rather
                // than 2), lineSpacing 26, footerOffset 0, footerHeight 26, so menuHeight is 28.
                pointerLayout = false;
                headerTop = renderer.spacing + 1;
                headerBottom = renderer.spacing + 1;
                listHeight = headerBottom + renderer.alphaLimit + headerBottom;
                contentX = headerTop + 1;

                if (renderer.alphaLimit > 10) {
                    rowHeight = headerBottom + 4;
                } else {
                    rowHeight = headerBottom + 2;
                }
                lineSpacing = rowHeight + renderer.alphaLimit + rowHeight;               
                footerOffset = 0;
                footerHeight = footerOffset + rowHeight + renderer.alphaLimit + rowHeight + footerOffset;
            }

            menuHeight = 2 + footerHeight;
        }

        // Runs after menuHeight is set, because allocateBuffers uses it for the portrait view
        // height.
        allocateBuffers();

        renderer.reloadFromSurface();
        // Bounds match the view size with inclusive right and bottom edges, hence the minus one.
        renderer.setBounds(
            0, 0, getViewWidth() - 1, getViewHeight() - 1);
    }

    /**
     * Refreshes display by updating cached width and height values 
     * due to screen resize.
     */

    public final void refresh() {
        // Applies the size recorded by sizeChanged; the clip is widened to the new size before
        // anything is drawn.
        setBufferWidth(getSavedWidth());
        setBufferHeight(getSavedHeight());
        bufferGraphics.setClip(0, 0, getBufferWidth(), getBufferHeight());

        // update landscape mode if needed
        if (getBufferWidth() <= getBufferHeight()) {

            if (!Clock.isRotated()) {
                setLandscapeMode(false);
            } else {
                setLandscapeMode(true);
            }
        } else {
            if (Clock.isRotated()) {
                setLandscapeMode(false);
            } else {
                setLandscapeMode(true);
            }
        }
        
        // Runs after the orientation is settled, since allocateBuffers picks the view size from
        // landscapeMode; menuHeight keeps the value from the last updateLayout.
        allocateBuffers();
        renderer.resetBuffers();
    }


    /**
     * Shows the given <code>Displayable</code> instance on the display.
     *
     * @param d a <code>Displayable</code> instance
     */

    public final void showDisplayable(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);

        if (getBufferHeight() != getBufferHeight()) {
            setFullScreenMode(true);
        }
    }


    /**
     * Allocates the pixel buffer and updates the renderer clip
     * and the view size.
     */

    private void allocateBuffers() {
        // The existing array is kept when the pixel count is unchanged, so rotating 240x320 to
        // 320x240 reuses the same 76800-entry array.
        synchronized (bufferLock) {
            pixelCount = bufferWidth * bufferHeight;

            if (pixelBuffer == null) {
                pixelBuffer = new int[pixelCount];
            } else {
                if (pixelCount != pixelBuffer.length) {
                    // The old array is dropped before the new one is created, so both need not be
                    // reachable at once.
                    pixelBuffer = null;
                    
                    // gc, new pixel buffer
                    pixelBuffer = new int[pixelCount];
                }
            }            
        }

        // Clip edges are inclusive, so a 240-wide buffer clips at 0..239; the bounds are the same
        // edges shifted left 16 bits.
        synchronized (this) {
            renderer.clipLeft = 0;
            renderer.clipTop = 0;
            renderer.clipRight = bufferWidth - 1;
            renderer.clipBottom = bufferHeight - 1;
            renderer.boundsLeft = renderer.clipLeft << 0x10;
            renderer.boundsMinY = renderer.clipTop << 0x10;
            renderer.boundsMaxX = renderer.clipRight << 0x10;
            renderer.boundsBottom = renderer.clipBottom << 0x10;

            // Example: a 320x240 landscape buffer gives a 240x240 view; a 240x320 portrait buffer
            // with menuHeight 28 gives 240x292.
            if (landscapeMode) {
                viewWidth = bufferWidth - (bufferHeight / 3);
                viewHeight = bufferHeight;
            } else {
                viewWidth = bufferWidth;
                viewHeight = bufferHeight - menuHeight;
            }
        }
    }


    // Rendering methods
    //-------------------

    public final synchronized int getViewWidth() {
        return viewWidth;
    }

    public final synchronized int getViewHeight() {
        return viewHeight;
    }

    public final synchronized void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public final synchronized Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    public final synchronized Graphics2 getRenderer() {
        return renderer;
    }

    public final int[] getPixelBuffer() {
        synchronized (bufferLock) {
            return pixelBuffer;
        }
    }

    public final void setPixelBuffer(int[] buffer) {
        synchronized (bufferLock) {
            pixelBuffer = buffer;
        }
    }

    // Input methods
    //---------------

    public final int readKeyStates() {
        // Returns the GameCanvas latched game-key bitmask.
        return getKeyStates();
    }
    
    /**
     * Key codes without a valid mapping make the platform throw IllegalArgumentException; those
     * are reported as 0, the no-action value.
     */
    public final int getGameAction(int ka) {
        int ga = 0;

        try {
            ga = super.getGameAction(ka);
        } catch (IllegalArgumentException iae) {
            // continue
        }
        return ga;
    }


    public final void releaseTitleImage() {
        titleImage = null;
    }


    /**
     * Drops any pending repaint flag and asks the controller for a fresh repaint each time the
     * canvas becomes visible.
     */
    public final void showNotify() {
        synchronized (paintLock) {
            setRepaintPending(false);
        }

        controller.queueRepaint();
    }

    public final void hideNotify() {
    }


    /**
     * Handles painting of the <code>Canvas</code> instance from OS.
     *
     * @param g <code>Graphics</code> instance
     */

    public final void paint(Graphics g) {
        // Any exception during painting is swallowed so the platform paint call does not fail.
        try {
            paintCount ++;
            
            // The first two paints only show the splash and call repaint to move on to the next
            // stage; the buffer size follows the canvas size meanwhile.
            if (paintCount < 3) {

                setBufferWidth(getWidth());
                setBufferHeight(getHeight());

                if (g != null) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, bufferWidth, bufferHeight);
                    g.setColor(paintCount, paintCount, paintCount);
                    g.drawLine(0, 0, paintCount, 0);

                    // Centered horizontally and placed twice its own height from the top: a 100x40
                    // image on a 240-wide buffer lands at x 70, y 80.
                    if (titleImage != null) {
                        int w = titleImage.getWidth();
                        int h = titleImage.getHeight();
                        g.drawImage(titleImage,
                            (getBufferWidth() >> 1) - (w >> 1),
                            (h << 1),
                            Graphics.TOP | Graphics.LEFT);
                    }
                }

                repaint();

                // updating controller
            } else if (paintCount == 3) {
                // The third paint starts UpdateThread, whose run calls the controller's preInit
                // off the paint thread.
                UpdateThread updateThread = new UpdateThread(this);

                updateThread.start();

                // redrawing buffer and rendering
            } else {
                // The off-screen buffer is drawn here too, for hosts whose flushGraphics repaints
                // through paint (MicroEmulator's GameCanvas does); such a paint is not a redraw
                // request.
                super.paint(g);

                synchronized (paintLock) {
                    int width;

                    // The wait notice is painted on g and flushed straight away while waiting is
                    // set.
                    if (isWaiting()) {
                        width = getWidth();
                        int height = getHeight();

                        // clear/fill entire buffer
                        g.setColor(0, 0, 0);
                        g.setClip(0, 0, width, height);
                        g.fillRect(0, 0, width, height);
                        g.setColor(0xffffff);
                        g.drawString(
                            "Please wait...",
                            width >> 1, height >> 1,
                            Graphics.TOP | Graphics.HCENTER);
                        flushGraphics(0, 0, width, height);
                    }

                    if (isRepaintPending() && !flushing) {
                        
                        if (controller != null) {
                            controller.queueRepaint();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }


    /**
     * Repaints given <code>Canvas</code> subsection
     * using <code>Graphics</code> instance.
     *
     * @param x1  region x corner
     * @param y1  region y corner
     * @param x2  region width
     * @param y2  region height
     */

    public final void drawBuffer(int x1, int y1, int x2, int y2) {
        try {
            synchronized (bufferLock) {                

                if (pixelBuffer != null) {
                    // x2 and y2 are the region's width and height. The source offset starts the
                    // copy at the same pixel in the array, for x1 10, y1 20 and width 240 it is
                    // 4810, and each row advances bufferWidth entries; nothing is drawn while the
                    // array is null, and drawRGB exceptions are ignored.
                    bufferGraphics.drawRGB(
                        pixelBuffer,
                        x1 + getBufferWidth() * y1,
                        getBufferWidth(),
                        x1,
                        y1,
                        x2,
                        y2,
                        false);
                }
            }
        } catch (Exception e) {
            // continue ...
        }
    }


    /**
     * Flushes the given <code>Canvas</code> region to the display.
     *
     * @param region region type to be flushed
     */

    public final void flushRegion(int region) {

        flushing = true;
        // Region 2 is the view area at the top left, region 3 the menu strip along the bottom (for
        // a 240x320 buffer with menuHeight 28: y 292, height 28), and anything else the whole
        // canvas.
        if (region == 2) {
            flushGraphics(0, 0, getViewWidth(), getViewHeight());
        } else if (region == 3) {
            flushGraphics(0,
                getBufferHeight() - getMenuHeight(),
                getBufferWidth(),
                getMenuHeight());
        } else {
            flushGraphics();
        }
        flushing = false;
    }


    /**
     * Handles keypress events from the OS.
     *
     * @param key the key code for the pressed key
     */

    protected final void keyPressed(int key) {

        // Key presses and repeats are dropped while the controller is suspended.
        if (!controller.isSuspended()) {
            controller.queueKeyPressed(key);
        }
    }


    /**
     * Handles key repeat events from the OS.
     *
     * @param key the key code for the key pressed
     */

    protected final void keyRepeated(int key) {

        if (!controller.isSuspended()) {
            controller.queueKeyRepeated(key);
        }
    }


    /**
     * Handles key release events from the OS.
     *
     * @param key the key code for the released key
     */

    protected final void keyReleased(int key) {

        // A key release while suspended resumes the controller, under its renderLock, instead of
        // being queued.
        if (controller.isSuspended()) {
            synchronized (controller.renderLock) {
                controller.resume();
            }
        } else {
            controller.queueKeyReleased(key);
        }
    }


    /**
     * Handles pointer pressed events from the OS.
     *
     * @param x the pointer x coordinate
     * @param y the pointer y coordinate
     */

    protected final void pointerPressed(int x, int y) {
        
        // Pointer handlers follow the key rules: presses and drags are dropped while suspended,
        // and a release resumes.
        if (controller.isSuspended()) {
            return;
        }

        controller.queuePointerPressed(x, y);
    }


    /**
     * Handles pointer drag events from the OS.
     *
     * @param x the pointer x coordinate
     * @param y the pointer y coordinate
     */

    protected final void pointerDragged(int x, int y) {

        if (controller.isSuspended()) {
            return;
        }

        controller.queuePointerDragged(x, y);
    }


    /**
     * Handles pointer release events from the OS.
     *
     * @param x the pointer x coordinate
     * @param y the pointer y coordinate
     */

    protected final void pointerReleased(int x, int y) {

        if (controller.isSuspended()) {
            synchronized (controller.renderLock) {
                controller.resume();
            }
        } else {
            controller.queuePointerReleased(x, y);
        }
    }

    /**
     * Returns <code>true</code> if the device (phone, handset)
     * supports at least one pointing input device
     * and false otherwise.
     *
     * @return <code>true</code> if the device supports at
     *         least one pointing input device
     *         and false otherwise.
     */
    public final boolean hasPointerEvents() {
        // Only delegates; updateLayout uses the pointer layout when this and
        // hasPointerMotionEvents are both true.
        boolean result = false;

        result = super.hasPointerEvents();

        return result;
    }


    /**
     * Returns <code>true</code> if the phone
     * supports motion of at least one pointing input device
     * and false otherwise.
     *
     * @return <code>true</code> if the phone supports motion
     *         of at least one pointing input device
     *         and false otherwise.
     */
    public final boolean hasPointerMotionEvents() {
        boolean result = false;

        result = super.hasPointerMotionEvents();

        return result;
    }


    /**
     * Handles on pause screen drawing.
     */

    public final synchronized void drawPauseScreen() {
        // fade existing buffer:
        int viewW = getViewWidth();
        int viewH = getViewHeight();
        
        // The fade is applied once per pause, while pauseCounter is still zero, so repeated calls
        // do not darken the picture further.
        if (pauseCounter == 0) {
            Graphics2 renderer = this.renderer;

            for (int y = 0, y2 = viewH - 1; y <= y2; y ++) {

                for (int x = 0, x2 = viewW - 1; x <= x2; x ++) {
                    // Pixels are addressed with the renderer's stride, over the view area only.
                    int idx = x + renderer.stride * y;
                    int c = 0x00000000;

                    // Each channel is scaled by 36/256 (0x24 is 36) and alpha is cleared: red 255
                    // gives 255*36 = 9180, and shifting down 8 gives 35. The masks keep each
                    // product's high byte in its own channel, so the red bits already in c do not
                    // spill into green.
                    c|= (((c + (((renderer.pixels[idx] & 0x00ff0000) >> 8) * 0x24)) &
                          0x00ff0000));
                    c|= (((c + (((renderer.pixels[idx] & 0x0000ff00) >> 8) * 0x24)) &
                          0x0000ff00));
                    c|= ((renderer.pixels[idx] & 0x000000ff) * 0x24) >> 8;
                    renderer.pixels[idx] = c;
                }
            }
        }

        pauseCounter ++;

        char[] s0 = "- PAUSED -".toCharArray();
        char[] s1 = "Press any key or tap on the screen to resume".toCharArray();
        char[] s2 = controller.getAdPlayer().imageBuffer.readClock();
        int a;
        int x1 = contentX;
        EventAdapter screen = controller.getTopScreen();
        
        // Panel top: with an AdScreen on top it is viewHeight minus controller.dialogId; otherwise
        // 360 pixels above the bottom on views taller than 360 (480 gives 120), else 50.
        if (screen instanceof AdScreen) {
            a = getViewHeight() - controller.dialogId;
        } else {
            if (getViewHeight() > 360) {
                a = getViewHeight() - 360;
            } else {
                a = 50;
            }
        }
        // x2 is the panel width and width the text wrap width; with viewW 240 and contentX 4 the
        // panel is 232 wide, text wraps at 224, and x0 120 is the center used for every line.
        int x2 = viewW - contentX - contentX;
        int width = x2 - contentX - contentX;
        int x0 = viewW / 2;
        int y1 = a;

        // wrap message for multiple line text
        renderer.wrapText(s1, width, 5);
        // Panel height grows with the wrapped line count; with rowHeight 7, lineSpacing 26 and two
        // lines it is 21 + 19*4 = 97.
        int h = (3 * rowHeight) + ((lineSpacing - rowHeight) * (renderer.lineCount + 2));

        // fillRect follows the textColor assignment and drawClippedRect the fillColor one; the
        // outline is inset one pixel on each side.
        renderer.dimRegion(x1, y1, x1 + x2, y1 + h);
        renderer.textColor = 0xF77D00;
        renderer.fillRect(x1, y1, x2, h);
        renderer.fillColor = 0xFFAE63;
        renderer.drawClippedRect(x1 + 1, y1 + 1, x2 - 2, h - 2);

        renderer.textColor = 0;
        int y = y1 + rowHeight + renderer.alphaLimit;
        // measureText takes an inclusive end index, hence length - 1; each line is centered by
        // subtracting half its width from x0.
        int strw = renderer.measureText(s0, 0, s0.length - 1);
        renderer.drawText(s0, x0 - (strw >> 1), y);
        y += lineSpacing;

        // draw wrapped message
        for (int i = 0; i < renderer.lineCount; i ++) {
            // wordBuffer and yBuffer give the start and end index of each line that wrapText
            // produced.
            strw = renderer.measureText(s1, renderer.wordBuffer[i], renderer.yBuffer[i]);
            renderer.drawText(
                s1, renderer.wordBuffer[i], renderer.yBuffer[i], x0 - (strw >> 1), y);
            y+= (lineSpacing - rowHeight);
        }
        strw = renderer.measureText(s2, 0, s2.length - 1);
        renderer.drawText(s2, x0 - (strw >> 1), y + rowHeight);
        // Copies only the view area into the off-screen graphics; this method does not flush it.
        drawBuffer(0, 0, viewW, viewH);
        controller.getAdPlayer().closeOrUpdate();
    }


    /**
     * Sets up buffer size after canvas resize.
     *
     * @param width the new canvas width
     * @param height the new canvas height
     */

    protected final void sizeChanged(int width, int height) {
        // Lock order is controller.renderLock then paintLock. Resizes are ignored while
        // sizeChanging is set, when the size equals the current buffer size, or while the canvas
        // is hidden.
        synchronized (controller.renderLock) {

            if (isSizeChanging()) {
                return;
            }
            
            synchronized (paintLock) {

                try {

                    if (getBufferWidth() == width
                            && getBufferHeight() == height) {
                        return;
                    }

                    if (!isShown()) {
                        return;
                    }

                    // clear/fill entire buffer
                    Graphics g = getBufferGraphicsLocked();
                    int w = getWidth();
                    int h = getHeight();
                    g.setColor(0, 0, 0);
                    g.setClip(0, 0, w, h);
                    g.fillRect(0, 0, w, h);
                    g.setColor(0xffffff);
                    g.drawString(
                        "Please wait...",
                        w >> 1,
                        h >> 1,
                        Graphics.TOP | Graphics.HCENTER);
                    flushGraphics(0, 0, w, h);

                    // reseting rendering pixels
                    int[] pixels = getPixelBuffer();
                    int k = pixels.length;

                    for (int i = 0; i < k; i ++) {
                        pixels[i] = 0;
                    }

                    // waiting keeps the notice on later paints; the new size is only recorded
                    // here, and refresh applies it.
                    setRepaintPending(false);
                    setWaiting(true);
                    setSavedWidth(width);
                    setSavedHeight(height);

                    // A running controller gets the change queued; a suspended one applies it
                    // directly.
                    if (!controller.isSuspended()) {
                        controller.queueOrientationChange();
                    } else {
                        controller.applyOrientation();
                    }
                } catch (Exception ex) {
                    // continue ...
                }
            }
        }
    }

    // accessors

    public final boolean isLandscapeMode() {
        synchronized (stateLock) {
            return landscapeMode;
        }
    }

    private void setLandscapeMode(boolean landscapeMode) {
        synchronized (stateLock) {
            this.landscapeMode = landscapeMode;
        }
    }

    public final int getFontSize() {
        synchronized (stateLock) {
            return fontSize;
        }
    }

    public final int getScrollOffset() {
        synchronized (stateLock) {
            return scrollOffset;
        }
    }

    public final void setScrollOffset(int scrollOffset) {
        synchronized (stateLock) {
            this.scrollOffset = scrollOffset;
        }
    }

    private Graphics getBufferGraphicsLocked() {
        synchronized (stateLock) {
            return bufferGraphics;
        }
    }

    private void setBufferGraphics(Graphics bufferGraphics) {
        synchronized (stateLock) {
            this.bufferGraphics = bufferGraphics;
        }
    }

    public final boolean isSizeChanging() {
        synchronized (stateLock) {
            return sizeChanging;
        }
    }

    public final void setSizeChanging(boolean sizeChanging) {
        synchronized (stateLock) {
            this.sizeChanging = sizeChanging;
        }
    }

    public final int getContentX() {
        synchronized (stateLock) {
            return contentX;
        }
    }

    public final int getRowHeight() {
        synchronized (stateLock) {
            return rowHeight;
        }
    }

    public final int getHeaderTop() {
        synchronized (stateLock) {
            return headerTop;
        }
    }

    public final int getHeaderBottom() {
        synchronized (stateLock) {
            return headerBottom;
        }
    }

    public final void resetPauseCounter(int pauseCounter) {
        synchronized (stateLock) {
            this.pauseCounter = 0;
        }
    }

    private boolean isRepaintPending() {
        synchronized (paintLock) {
            return repaintPending;
        }
    }

    public final void setRepaintPending(boolean repaintPending) {
        synchronized (paintLock) {
            this.repaintPending = repaintPending;
        }
    }

    public final int getBufferHeight() {
        synchronized (stateLock) {
            return bufferHeight;
        }
    }

    private void setBufferHeight(int bufferHeight) {
        synchronized (stateLock) {
            this.bufferHeight = bufferHeight;
        }
    }

    public final boolean isWaiting() {
        synchronized (paintLock) {
            return waiting;
        }
    }

    public final void setWaiting(boolean waiting) {
        synchronized (paintLock) {
            this.waiting = waiting;
        }
    }

    public final int getBufferWidth() {
        synchronized (stateLock) {
            return bufferWidth;
        }
    }

    private void setBufferWidth(int bufferWidth) {
        synchronized (stateLock) {
            this.bufferWidth = bufferWidth;
        }
    }

    public final int getSavedHeight() {
        synchronized (stateLock) {
            return savedHeight;
        }
    }

    private void setSavedHeight(int savedHeight) {
        synchronized (stateLock) {
            this.savedHeight = savedHeight;
        }
    }

    public final int getSavedWidth() {
        synchronized (stateLock) {
            return savedWidth;
        }
    }

    private void setSavedWidth(int savedWidth) {
        synchronized (stateLock) {
            this.savedWidth = savedWidth;
        }
    }

    public final int getMenuHeight() {
        synchronized (stateLock) {
            return menuHeight;
        }
    }

    public final int getLineSpacing() {
        synchronized (stateLock) {
            return lineSpacing;
        }
    }

    public final int getListHeight() {
        synchronized (stateLock) {
            return listHeight;
        }
    }

    public final int getFooterOffset() {
        synchronized (stateLock) {
            return footerOffset;
        }
    }

    public final boolean isPointerLayout() {
        synchronized (stateLock) {
            return pointerLayout;
        }
    }

    public final int getFooterHeight() {
        synchronized (stateLock) {
            return footerHeight;
        }
    }

    public final boolean isLargeScreen() {
        synchronized (stateLock) {
            return largeScreen;
        }
    }

    /**
     * Package-level access for UpdateThread, which holds only the screen.
     */
    static MainController getController(GameScreen screen) {
        return screen.controller;
    }
}
