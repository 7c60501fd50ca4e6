/*
 * Shows a titled, scrollable list of choices and hands the chosen index back to the screen that
 * opened it. Callers set the items and the starting selection, then init builds a top strip, a
 * banner and the list, and stores them in paint order. Key and pointer events go straight to the
 * list, which reports selection changes back here. The center command then routes the tracked
 * index to the previous screen according to its type. show and hide push and pop matching entries
 * on the host's script stack.
 */
package unnamed;

public final class OptionsScreen extends EventAdapter implements MenuListener {
    private MainController host;
    private GameScreen display;
    /**
     * Three slots painted in index order: background, banner, list. All three stay null until init
     * fills them.
     */
    private Widget[] parts;
    private int scrollPos;
    /**
     * Despite its name, this is the vertical offset of the banner, which init takes from the spare
     * view height.
     */
    private int leftWidth;
    private int width;
    private int height;
    /**
     * Index last reported by the list. init restores it into a rebuilt list, and onCommand hands
     * it on.
     */
    private int selected;
    private ListWidget list;
    private char[] title;
    private MenuItem[] listItems;
    /**
     * Copied into the list's editable flag only when init runs, so a later change needs another
     * init to take effect.
     */
    public boolean ready;

    public OptionsScreen(MainController host, GameScreen display) {
        parts = new Widget[3];
        title = "Options".toCharArray();
        this.host = host;
        this.display = display;
    }

    /**
     * Must run after setItems and setSelection, since it passes both into the new list. Each call
     * throws away the old list and builds a fresh one.
     */
    public final void init() {
        int listHeight = display.getListHeight();
        int headerBottom = display.getHeaderBottom();
        list = null;
        scrollPos = 0;
        width = display.getViewWidth();
        if (width > 640) width = 640;
        this.height = display.getViewHeight();
        // Height is capped at 360 and the excess becomes the top offset; a shorter view gives up
        // one font height instead. A 400-pixel view gives offset 40 and height 360. A 320-pixel
        // view with a 16-pixel font gives offset 16 and height 304.
        if (this.height > 360) {
            leftWidth = this.height - 360;
            this.height = 360;
        } else {
            leftWidth = display.getFontSize();
            this.height -= leftWidth;
        }
        int left = leftWidth;
        int w = width;
        int h = this.height;
        Background background = new Background(display);
        int style = 0;
        background.color = style;
        // A strip one font height tall that spans the full view width, not the capped width.
        background.setBounds(0, 0, display.getViewWidth(), display.getFontSize());
        parts[0] = background;
        Banner banner;
        (banner = new Banner(display)).setBounds(0, left, w, headerBottom + listHeight + headerBottom + 2);
        banner.setText(title);
        parts[1] = banner;
        // The list starts right under the banner and takes the rest of the capped height.
        int listY = left + banner.height;
        int listH = h - banner.height;
        list = new ListWidget(host, display);
        list.editable = ready;
        list.setListener(this);
        list.setBounds(0, listY, w, listH);
        list.setItems(listItems);
        list.setSelectedIndex(selected);
        parts[2] = list;
    }

    public final void setItems(MenuItem[] listItems) {
        this.listItems = null;
        this.listItems = listItems;
    }

    public final void setSelection(int selected) {
        this.selected = selected;
    }

    /**
     * hide undoes these three pushes in the same order, so each show needs exactly one hide to
     * keep the script stack balanced.
     */
    public final void show() {
        ScriptStack stack;
        (stack = host.getScriptStack()).pushValue(0);
        stack.pushFrame(2);
        stack.pushJump(3);
        redraw();
        display.flushRegion(1);
    }

    public final void hide() {
        ScriptStack stack;
        (stack = host.getScriptStack()).popValue();
        stack.popFrame();
        stack.popJump();
    }

    /**
     * Activating a row is handled as a press of the host's center soft key rather than here.
     */
    public final void onItemActivated(int index) {
        host.pressCenterSoftKey();
    }

    public final void onSelectionChanged(int selected) {
        this.selected = selected;
    }

    /**
     * Before init there is no list, so key and pointer events are dropped.
     */
    public final void onKeyPressed(int index) {
        if (list != null) list.keyPressed(index);
    }

    public final void onKeyReleased(int index) {
        if (list != null) list.resetKeyCycle();
    }

    public final void onKeyHeld(int index) {
        if (list != null) list.handleKeyActions(index);
    }

    public final void onPointerPressed(int x, int y) {
        if (list != null) list.pointerPressed(x, y);
    }

    public final void onPointerDragged(int x, int y) {
        if (list != null) list.pointerDragged(x, y);
    }

    /**
     * Only the x coordinate reaches the list on release.
     */
    public final void onPointerReleased(int x, int y) {
        if (list != null) list.pointerReleased(x);
    }

    /**
     * Command 2 hands the selected index to the screen beneath this one, and the first matching
     * type wins and returns. A SaveAsScreen only gets this screen popped, and any other screen
     * type makes command 2 do nothing. Every other code goes to the host.
     */
    public final void onCommand(int keyCode) {
        switch (keyCode) {
            case 2:
                EventAdapter screen;
                if ((screen = host.getPreviousScreen()) instanceof CountryCodeScreen) {
                    ((CountryCodeScreen) screen).setColor(selected);
                    return;
                }
                if (screen instanceof GeoSearchScreen) {
                    ((GeoSearchScreen) screen).onOptionSelected(selected);
                    return;
                }
                if (screen instanceof PoiEditor) {
                    ((PoiEditor) screen).choiceSelected(selected);
                    return;
                }
                if (screen instanceof AccountFormScreen) {
                    ((AccountFormScreen) screen).setCountry(selected);
                    return;
                }
                if (screen instanceof NearbyPlacesScreen) {
                    ((NearbyPlacesScreen) screen).optionSelected(selected);
                    return;
                }
                if (screen instanceof ProfileScreen) {
                    ((ProfileScreen) screen).onOptionSelected(selected);
                    return;
                }
                if (screen instanceof FeedbackForm) {
                    ((FeedbackForm) screen).setRatingIndex(selected);
                    return;
                }
                if (screen instanceof NearbyScreen) {
                    ((NearbyScreen) screen).setLanguage(selected);
                    return;
                }
                if (screen instanceof SaveAsScreen) {
                    host.popScreen();
                    return;
                }
                break;
            default:
                host.handleCommand(keyCode);
        }
    }

    /**
     * Bounds the renderer to the whole view and paints each built part in slot order, so later
     * parts cover earlier ones. It then copies the full view to the display.
     */
    private void redraw() {
        Graphics2 graphics;
        (graphics = display.getRenderer()).setBounds(0, 0, display.getViewWidth() - 1, display.getViewHeight() - 1);
        for (int index = 0; index < parts.length; ++index) {
            if (parts[index] != null) {
                parts[index].paint();
            }
        }
        display.drawBuffer(0, 0, display.getViewWidth(), display.getViewHeight());
    }

    /**
     * Passing true first rebuilds the layout and a new list, which picks up a changed view size,
     * item set or ready flag. The selection survives through the tracked index.
     */
    public final void invalidate(boolean relayout) {
        if (relayout) {
            init();
        }
        redraw();
    }
}
