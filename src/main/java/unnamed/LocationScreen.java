/*
 * Shows a three-row picker and, on command 2, writes the chosen row into the shared SettingsStore
 * mode as 1, 2 or 3, but only once locationChosen is 1. init() lays out a background strip, a
 * banner and a list in the widgets array. show() pushes soft-key entries onto the host's
 * ScriptStack and paints, and hide() pops the same three entries. Key and pointer input goes to
 * the list, which reports row changes back through the MenuListener callbacks.
 */
package unnamed;

public final class LocationScreen extends EventAdapter implements MenuListener {
    private MainController host;
    private GameScreen canvas;
    /**
     * Paint order for redrawWidgets(): slot 0 is the background strip, 1 the banner and 2 the
     * list, so later slots draw over earlier ones. Slots stay null until init() runs.
     */
    private Widget[] widgets = new Widget[3];
    private int lastState;
    private int offsetY;
    private int width;
    private int height;
    /**
     * Last row reported by onSelectionChanged(); init() reapplies it, so a rebuilt list opens on
     * the same row.
     */
    private int locationState;
    private ListWidget optionList;
    /**
     * init() builds the items, and onCommand(2) changes the mode, only while this equals 1.
     */
    private int locationChosen;
    /**
     * Built once and reused by every later init(). It stays null while locationChosen is not 1, so
     * a later init() can still build it.
     */
    private MenuItem[] locationItems;

    public LocationScreen(MainController localapp, GameScreen localcanvas) {
        host = localapp;
        canvas = localcanvas;
    }

    /**
     * Rebuilds every widget from the current view size and may run again through invalidate(true).
     * Width is capped at 640. On views over 360 pixels tall, offsetY takes the surplus so content
     * keeps the bottom 360 pixels: 480 gives offsetY 120 and height 360. Otherwise the font-size
     * strip is taken off the top: 320 with font 16 gives offsetY 16 and height 304.
     */
    public final void init() {
        int listHeight = canvas.getListHeight();
        int footerHeight = canvas.getFooterHeight();
        optionList = null;
        lastState = 0;
        width = canvas.getViewWidth();
        if (width > 640) {
            width = 640;
        }
        height = canvas.getViewHeight();
        if (height > 360) {
            offsetY = height - 360;
            height = 360;
        } else {
            offsetY = canvas.getFontSize();
            height -= offsetY;
        }

        int y = offsetY;
        int i = width;
        int screenWidth = height;
        
        // The strip spans the full view width and is one font size tall; it sits at the very top
        // whatever offsetY is.
        Background field;
        (field = new Background(canvas)).color = 0;
        field.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        widgets[0] = field;

        // Banner height is twice the footer height plus the list height plus 2; the list gets what
        // remains of height below it.
        Banner bannerField;
        (bannerField = new Banner(canvas)).setBounds(0, y, i, footerHeight + listHeight + footerHeight + 2);
        bannerField.setText("Options".toCharArray());
        widgets[1] = bannerField;
        y += bannerField.height;
        screenWidth -= bannerField.height;
        
        ListWidget listField = new ListWidget(host, canvas);
        optionList = listField;
        listField.setListener(this);
        optionList.setBounds(0, y, i, screenWidth);
        // Items are built lazily and cached. Each item's third argument is true when the stored
        // mode equals its row plus one, so mode 2 flags "Detect location".
        if (locationItems == null) {
            MenuItem[] actionItems = null;
            SettingsStore cacheStore = host.getSettingsStore();
            if (this.locationChosen == 1) {
                (actionItems = new MenuItem[3])[0] = new BoxedLabelRenderer("Set location".toCharArray(), "Manually select a location on the map.".toCharArray(), cacheStore.mode == 1);
                actionItems[1] = new BoxedLabelRenderer("Detect location".toCharArray(), "Update your location automatically.".toCharArray(), cacheStore.mode == 2);
                actionItems[2] = new BoxedLabelRenderer("Hide location".toCharArray(), "Location not visible to anybody.".toCharArray(), cacheStore.mode == 3);
            }
            this.locationItems = actionItems;
        }
        optionList.setItems(locationItems);
        // Restores the row recorded by onSelectionChanged().
        optionList.setSelectedIndex(locationState);
        widgets[2] = optionList;
    }

    /**
     * Call before init(), because init() only builds the items while this flag is set.
     */
    public final void markLocationChosen(int index) {
        locationChosen = 1;
    }

    /**
     * Pushes value 0, frame 2 and jump 3 onto the shared ScriptStack and renders it, then repaints
     * and flushes. hide() pops exactly these three, which keeps the stack balanced across screens.
     */
    public final void show() {
        ScriptStack stack;
        (stack = host.getScriptStack()).pushValue(0);
        stack.pushFrame(2);
        stack.pushJump(3);
        stack.render();
        redrawWidgets();
        canvas.flushRegion(1);
    }

    public final void hide() {
        ScriptStack stack;
        (stack = host.getScriptStack()).popValue();
        stack.popFrame();
        stack.popJump();
    }

    /**
     * Activating a row goes through the host's centre soft key instead of acting here directly.
     */
    public final void onItemActivated(int index) {
        host.pressCenterSoftKey();
    }

    public final void onSelectionChanged(int index) {
        locationState = index;
    }

    /**
     * Each input forwarder drops events that arrive before init() has created the list.
     */
    public final void onKeyPressed(int character) {
        if (optionList != null) {
            optionList.keyPressed(character);
        }
    }

    public final void onKeyReleased(int i) {
        if (optionList != null) {
            optionList.resetKeyCycle();
        }
    }

    public final void onKeyHeld(int i) {
        if (optionList != null) {
            optionList.handleKeyActions(i);
        }
    }

    public final void onPointerPressed(int index, int value) {
        if (optionList != null) {
            optionList.pointerPressed(index, value);
        }
    }

    public final void onPointerDragged(int index, int value) {
        if (optionList != null) {
            optionList.pointerDragged(index, value);
        }
    }

    /**
     * Only the first coordinate is passed on to the list.
     */
    public final void onPointerReleased(int index, int value) {
        if (optionList != null) {
            optionList.pointerReleased(index);
        }
    }

    /**
     * Command 2 applies the selected row, and every other command goes to the host. Row 0 sets
     * mode 1 and closes this screen. Row 1 sets mode 2, starts GPS on the map screen and closes.
     * Any other row sets mode 3 and calls setUnknownLocation with 2147483647 for both arguments.
     * Nothing changes unless locationChosen is 1.
     */
    public final void onCommand(int action) {
        switch (action) {
            case 2: {
                int index;
                switch (index = optionList.getSelectedIndex()) {
                    case 0: {
                        EventAdapter menuDef;
                        LocationScreen screen;
                        SettingsStore settingsStore = (screen = this).host.getSettingsStore();
                        menuDef = screen.host.getPreviousScreen();
                        // The mode is stored before reloadItems() runs, so the previous screen
                        // rebuilds with the new value already in place.
                        if (screen.locationChosen == 1) {
                            settingsStore.mode = 1;
                            if (menuDef instanceof LocationSettingsScreen) {
                                ((LocationSettingsScreen)menuDef).reloadItems();
                            }
                            screen.host.popScreen();
                        }
                        break;
                    }
                    case 1: {
                        EventAdapter menuDef;
                        LocationScreen screen;
                        SettingsStore settingsStore = (screen = this).host.getSettingsStore();
                        menuDef = screen.host.getPreviousScreen();
                        if (screen.locationChosen == 1) {
                            settingsStore.mode = 2;
                            if (menuDef instanceof LocationSettingsScreen) {
                                ((LocationSettingsScreen)menuDef).reloadItems();
                            }
                            screen.host.getMapScreen().startGps();
                            screen.host.popScreen();
                        }
                        break;
                    }
                    default: {
                        // Any other selection hides the location.
                        EventAdapter menuDef;
                        LocationScreen screen;
                        SettingsStore settingsStore = (screen = this).host.getSettingsStore();
                        menuDef = screen.host.getPreviousScreen();
                        if (screen.locationChosen == 1) {
                            settingsStore.mode = 3;
                            if (menuDef instanceof LocationSettingsScreen) {
                                ((LocationSettingsScreen)menuDef).reloadItems();
                            }
                            screen.host.getDataLoader().setUnknownLocation(2147483647, 2147483647);
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                host.handleCommand(action);
                break;
            }
        }
    }

    /**
     * Sets renderer bounds from 0,0 to view width minus 1 and height minus 1. It then paints the
     * non-null widgets in array order and copies the whole view out of the buffer.
     */
    private void redrawWidgets() {
        Graphics2 g;
        (g = canvas.getRenderer()).setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
        for (int i = 0; i < widgets.length; i++) {
            if (widgets[i] != null) {
                widgets[i].paint();
            }
        }
        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    /**
     * With flag true it rebuilds the layout but keeps the list's current row: init() first applies
     * locationState, then the saved index is set last and wins. With false it only repaints.
     */
    public final void invalidate(boolean flag) {
        if (flag) {
            int index = 0;
            if (optionList != null) {
                index = optionList.getSelectedIndex();
            }
            init();
            if (optionList != null) {
                optionList.setSelectedIndex(index);
            }
        }
        redrawWidgets();
    }
}
