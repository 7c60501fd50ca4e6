/*
 * Edits four map-screen limits and one on/off option in a scrolling list, then writes them to the
 * MapScreen on command 105. Each numeric setting is held as an index into a label array. init()
 * reads the MapScreen values into these indices once, key and pointer handlers step them, and
 * onCommand(105) turns them back into values and saves. The mode field holds the list position of
 * the focused row and decides which setting keys and help act on. show(), hide() and
 * onItemSelected() keep the ScriptStack soft-key entries in step with that row.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class SettingsScreen extends EventAdapter implements ActionListener {
    private MainController host;
    private GameScreen canvas;
    /**
     * Paint order: background strip, banner, then the scroll box holding all setting rows.
     */
    private Widget[] widgets = new Widget[3];
    private int scroll;
    private ScrollBox settingsList;
    private CheckBoxWidget cacheToggle;
    private ChoiceWidget mapCacheItem;
    /**
     * The position of each label in these arrays must match the value tables in init() and
     * in commandAction(105).
     */
    private String[] mapCacheOptions = new String[] { "150 KB", "500 KB", "1000 KB" };
    private String[] savedOptions = new String[] { "100 KB", "200 KB", "500 KB" };
    private String[] refreshOptions = new String[] { "Manual", "1 min", "2 min", "5 min", "30 min" };
    private String[] pauseOptions = new String[] { "0 min", "5 min", "10 min", "20 min", "30 min", "Never" };
    /**
     * Current choice for each setting, as indices into the label arrays. The defaults stay when
     * init() finds no matching stored value.
     */
    private int mapCacheIndex = 0;
    private int savedIndex = 0;
    private int refreshIndex = 2;
    private int pauseIndex = 2;
    /**
     * Makes init() read MapScreen values only on its first run, so later rebuilds keep indices
     * changed by the user but not yet saved.
     */
    private boolean initialized;
    private int offsetY;
    private ChoiceWidget cacheSavedItem;
    private int width;
    private ChoiceWidget refreshItem;
    private int height;
    private ChoiceWidget gpsPauseItem;
    /**
     * List position of the focused row, starting at 1 (map cache). Values 1, 3, 5 and 7 pick a
     * choice row and 10 the checkbox; any other value matches no setting.
     */
    private int mode;

    public SettingsScreen(MainController localapp, GameScreen localcanvas) {
        mode = 1;
        host = localapp;
        canvas = localcanvas;
    }

    /**
     * Width is capped at 640. Tall views keep content in the bottom 360 pixels: view height 400
     * gives offsetY 40 and height 360. Shorter views lose a font-size strip at the top.
     */
    public final void init() {
        int listGap = canvas.getListHeight();
        int lineHeight = canvas.getRowHeight();
        int x = canvas.getHeaderBottom();
        int y = canvas.getLineSpacing();
        int i = canvas.getContentX();
        scroll = 0;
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

        int screenY = offsetY;
        int screenWidth = width;
        int screenHeight = height;
        Background field;
        (field = new Background(canvas)).color = 0;
        field.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        widgets[0] = field;

        Banner bannerField;
        (bannerField = new Banner(canvas)).setBounds(0, screenY, screenWidth, x + listGap + x + 2);
        bannerField.setText("App settings".toCharArray());
        widgets[1] = bannerField;
        screenY += bannerField.height;
        screenHeight -= bannerField.height;

        settingsList = null;
        (settingsList = new ScrollBox(canvas, host))
                .setListener(this);
        settingsList.setBounds(0, screenY, screenWidth, screenHeight);
        widgets[2] = settingsList;
            int unused = settingsList.height;
            unused = settingsList.height;

        cacheToggle = null;
        cacheToggle = new CheckBoxWidget(canvas, host);
        if (!initialized) {
            initialized = true;
            MapScreen mapScreen;
            int loadLimit;
            // Map cache is read by range, so any stored limit lands on a row. 750000 is at least
            // 500000 but under 1000000 and gives index 1 ("500 KB"). Anything under 500000,
            // including 150000, gives index 0.
            if ((loadLimit = (mapScreen = host.getMapScreen()).getLoadLimit()) < 500000) {
                this.mapCacheIndex = 0;
            } else if (loadLimit < 1000000) {
                this.mapCacheIndex = 1;
            } else {
                this.mapCacheIndex = 2;
            }
            int saveLimit;
            // Save limit, refresh interval and pause time need an exact match. An unmatched value
            // leaves the index as it was: 0 for the save limit, 2 for the other two.
            switch (saveLimit = mapScreen.getSaveLimit()) {
                case 100000:
                    this.savedIndex = 0;
                    break;
                case 200000:
                    this.savedIndex = 1;
                    break;
                case 500000:
                    this.savedIndex = 2;
                    break;
                default:
                    break;
            }
            int idleDelay;
            switch (idleDelay = mapScreen.getIdleDelay()) {
                case 60000:
                    this.refreshIndex = 1;
                    break;
                case 120000:
                    this.refreshIndex = 2;
                    break;
                case 300000:
                    this.refreshIndex = 3;
                    break;
                case 1800000:
                    this.refreshIndex = 4;
                    break;
                // This is the exact value onCommand(105) stores for "Manual", so it reads back as
                // index 0.
                case 2147483647:
                    this.refreshIndex = 0;
                default:
                    break;
            }
            // The long interval is cast to int before matching. -1 is what "Never" stores, giving
            // index 5.
            switch ((int)mapScreen.autoSaveInterval) {
                case -1:
                    this.pauseIndex = 5;
                    break;
                case 0:
                    this.pauseIndex = 0;
                    break;
                case 300000:
                    this.pauseIndex = 1;
                    break;
                case 600000:
                    this.pauseIndex = 2;
                    break;
                case 1200000:
                    this.pauseIndex = 3;
                    break;
                case 1800000:
                    this.pauseIndex = 4;
                default:
                    break;
            }
            // The checkbox state is loaded only here; invalidate() carries it over when the layout is
            // rebuilt.
            this.cacheToggle.checked = mapScreen.isLowPower();
        }
        // Rows are added in this order: spacer 0, map cache 1, spacer 2, saved 3, spacer 4,
        // refresh 5, spacer 6, pause 7, spacers 8 and 9, checkbox 10, spacer 11. These positions
        // are the values that mode, onItemAction() and onItemSelected() test, so inserting a row
        // shifts all of them.
        Spacer spacerField;
        (spacerField = new Spacer(canvas)).setBounds(0, 0, screenWidth, lineHeight);
            settingsList.addItem(spacerField);
        int screenHeight2 = 0 + spacerField.height;
        mapCacheItem = null;
        mapCacheItem = new ChoiceWidget(canvas);
        // Choice rows are inset by contentX on both sides and are footerOffset plus footerHeight
        // plus 9 tall. The hint shows the label for the current index.
        mapCacheItem.setBounds(i, screenHeight2, screenWidth - i - i, canvas.getFooterOffset() + canvas.getFooterHeight() + 9);
        mapCacheItem.setTitle("Memory used for map cache:".toCharArray());
        mapCacheItem.setHint(mapCacheOptions[mapCacheIndex].toCharArray());
        settingsList.addItem(mapCacheItem);
        screenHeight2 += mapCacheItem.height;
        Spacer component2;
        (component2 = new Spacer(canvas)).setBounds(0, screenHeight2, screenWidth, lineHeight);
        settingsList.addItem(component2);
        screenHeight2 += component2.height;
        cacheSavedItem = null;
        cacheSavedItem = new ChoiceWidget(canvas);
        cacheSavedItem.setBounds(i, screenHeight2, screenWidth - i - i, canvas.getFooterOffset() + canvas.getFooterHeight() + 9);
        cacheSavedItem.setTitle("Map cache saved on exit:".toCharArray());
        cacheSavedItem.setHint(savedOptions[savedIndex].toCharArray());
        settingsList.addItem(cacheSavedItem);
        screenHeight2 += cacheSavedItem.height;
        Spacer component3;
        (component3 = new Spacer(canvas)).setBounds(0, screenHeight2, screenWidth, lineHeight);
        settingsList.addItem(component3);
        screenHeight2 += component3.height;
        refreshItem = null;
        refreshItem = new ChoiceWidget(canvas);
        refreshItem.setBounds(i, screenHeight2, screenWidth - i - i, canvas.getFooterOffset() + canvas.getFooterHeight() + 9);
        refreshItem.setTitle("Friend locator refresh interval:".toCharArray());
        refreshItem.setHint(refreshOptions[refreshIndex].toCharArray());
        settingsList.addItem(refreshItem);
        screenHeight2 += refreshItem.height;
        Spacer component4;
        (component4 = new Spacer(canvas)).setBounds(0, screenHeight2, screenWidth, lineHeight);
        settingsList.addItem(component4);
        screenHeight2 += component4.height;
        gpsPauseItem = null;
        gpsPauseItem = new ChoiceWidget(canvas);
        gpsPauseItem.setBounds(i, screenHeight2, screenWidth - i - i, canvas.getFooterOffset() + canvas.getFooterHeight() + 9);
        gpsPauseItem.setTitle("When paused, stop GPS after:".toCharArray());
        gpsPauseItem.setHint(pauseOptions[pauseIndex].toCharArray());
        settingsList.addItem(gpsPauseItem);
        screenHeight2 += gpsPauseItem.height;
        Spacer component5;
        (component5 = new Spacer(canvas)).setBounds(0, 0, screenWidth, lineHeight);
        settingsList.addItem(component5);
        screenHeight2 += component5.height;
        (component5 = new Spacer(canvas)).setBounds(0, screenHeight2, screenWidth, lineHeight);
        settingsList.addItem(component5);
        screenHeight2 += component5.height;
        // Checkbox height is y (the line spacing) plus 8 plus twice the item padding.
        cacheToggle.setBounds(i, screenHeight2, screenWidth - i - i, y + 8 + canvas.getFooterOffset() + canvas.getFooterOffset());
        cacheToggle.setLabel("Map follows GPS position.".toCharArray());
        settingsList.addItem(cacheToggle);
        screenHeight2 += cacheToggle.height;
        (component5 = new Spacer(canvas)).setBounds(0, screenHeight2, screenWidth, lineHeight);
        settingsList.addItem(component5);
        screenHeight2 += component5.height;
        // Refocuses the row held in mode, so a rebuild keeps the same setting focused.
        settingsList.selectItem(mode);
        settingsList.layout();
    }

    /**
     * Pushes value 20, frame 105 and jump 24; 20 and 105 are among the numbers onCommand()
     * handles. hide() pops the same three entries.
     */
    public final void show() {
        ScriptStack stack;
        (stack = host.getScriptStack()).pushValue(20);
        stack.pushFrame(105);
        stack.pushJump(24);
        // a focused checkbox keeps its own key on top, as its press() pushed it
        if (cacheToggle.pressed) {
            cacheToggle.press();
        }
        stack.render();
        redraw();
        canvas.flushRegion(1);
    }

    /**
     * Undoes the three pushes made by show().
     */
    public final void hide() {
        ScriptStack stack;
        (stack = host.getScriptStack()).popValue();
        stack.popFrame();
        stack.popJump();
        // and the focused checkbox's key, which release() would pop
        if (cacheToggle.pressed) {
            stack.popFrame();
        }
    }

    /**
     * Left and right on a choice row only set a highlight flag and repaint: selected for left,
     * focused for right. The flag is set only if the value can still move that way, so left with
     * mapCacheIndex 0 sets nothing. The value itself changes on release. Keys 52 and 54
     * (Canvas.KEY_NUM4 and KEY_NUM6) skip this and, like all other keys, go to the list.
     */
    public final void onKeyPressed(int key) {
        int action;
        switch (action = canvas.getGameAction(key)) {
            case Canvas.LEFT: {
                if (key != 52) {
                    if (mode == 1) {
                        if (mapCacheIndex > 0) {
                            mapCacheItem.selected = true;
                        }
                    } else if (mode == 3) {
                        if (savedIndex > 0) {
                            cacheSavedItem.selected = true;
                        }
                    } else if (mode == 5) {
                        if (refreshIndex > 0) {
                            refreshItem.selected = true;
                        }
                    } else if (mode == 7) {
                        if (pauseIndex > 0) {
                            gpsPauseItem.selected = true;
                        }
                    }
                    redraw();
                    canvas.flushRegion(1);
                    return;
                }
                break;
            }

            case Canvas.RIGHT: {
                if (key != 54) {
                    if (mode == 1) {
                        if (mapCacheIndex < mapCacheOptions.length - 1) {
                            mapCacheItem.focused = true;
                        }
                    } else if (mode == 3) {
                        if (savedIndex < savedOptions.length - 1) {
                            cacheSavedItem.focused = true;
                        }
                    } else if (mode == 5) {
                        if (refreshIndex < refreshOptions.length - 1) {
                            refreshItem.focused = true;
                        }
                    } else if (mode == 7) {
                        if (pauseIndex < pauseOptions.length - 1) {
                            gpsPauseItem.focused = true;
                        }
                    }
                    redraw();
                    canvas.flushRegion(1);
                    return;
                }
            }
        }
        if (settingsList != null) {
            settingsList.handleKey(key);
        }
    }

    /**
     * Clears the flag set on press, then steps the value. decreaseValue() and increaseValue() stop
     * at the ends but always repaint, so releasing at an end, or on a row that is not a choice
     * row, only redraws.
     */
    public final void onKeyReleased(int key) {
        int action;
        switch (action = canvas.getGameAction(key)) {
            case Canvas.LEFT: {
                if (key != 52) {
                    if (mode == 1) {
                        mapCacheItem.selected = false;
                    } else if (mode == 3) {
                        cacheSavedItem.selected = false;
                    } else if (mode == 5) {
                        refreshItem.selected = false;
                    } else if (mode == 7) {
                        gpsPauseItem.selected = false;
                    }
                    decreaseValue();
                }
                break;
            }
            case Canvas.RIGHT: {
                if (key != 54) {
                    if (mode == 1) {
                        mapCacheItem.focused = false;
                    } else if (mode == 3) {
                        cacheSavedItem.focused = false;
                    } else if (mode == 5) {
                        refreshItem.focused = false;
                    } else if (mode == 7) {
                        gpsPauseItem.focused = false;
                    }
                    increaseValue();
                }
                break;
            }
        }
    }

    /**
     * Held keys and pointer events go straight to the list, skipping any that arrive before
     * init().
     */
    public final void onKeyHeld(int key) {
        if (settingsList != null) {
            settingsList.handleKeys(key);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if (settingsList != null) {
            settingsList.pressAt(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if (settingsList != null) {
            settingsList.dragTo(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (settingsList != null) {
            settingsList.release(x, y);
        }
    }

    /**
     * Moves the index of the row in mode down by one, stopping at 0, and shows the new label as
     * the hint; nothing is stored until command 105. For example, refreshIndex 2 ("2 min") becomes
     * 1 ("1 min").
     */
    private void decreaseValue() {
        if (mode == 1) {
            if (mapCacheIndex > 0) {
                --mapCacheIndex;
                mapCacheItem.setHint(mapCacheOptions[mapCacheIndex].toCharArray());
            }
        } else if (mode == 3) {
            if (savedIndex > 0) {
                --savedIndex;
                cacheSavedItem.setHint(savedOptions[savedIndex].toCharArray());
            }
        } else if (mode == 5) {
            if (refreshIndex > 0) {
                --refreshIndex;
                refreshItem.setHint(refreshOptions[refreshIndex].toCharArray());
            }
        } else if (mode == 7) {
            if (pauseIndex > 0) {
                --pauseIndex;
                gpsPauseItem.setHint(pauseOptions[pauseIndex].toCharArray());
            }
        }
        redraw();
        canvas.flushRegion(1);
    }

    /**
     * Mirror of decreaseValue() that stops at the last label: pauseIndex 4 ("30 min") becomes 5
     * ("Never") and then stays there.
     */
    private void increaseValue() {
        if (mode == 1) {
            if (mapCacheIndex < mapCacheOptions.length - 1) {
                ++mapCacheIndex;
                mapCacheItem.setHint(mapCacheOptions[mapCacheIndex].toCharArray());
            }
        } else if (mode == 3) {
            if (savedIndex < savedOptions.length - 1) {
                ++savedIndex;
                cacheSavedItem.setHint(savedOptions[savedIndex].toCharArray());
            }
        } else if (mode == 5) {
            if (refreshIndex < refreshOptions.length - 1) {
                ++refreshIndex;
                refreshItem.setHint(refreshOptions[refreshIndex].toCharArray());
            }
        } else if (mode == 7) {
            if (pauseIndex < pauseOptions.length - 1) {
                ++pauseIndex;
                gpsPauseItem.setHint(pauseOptions[pauseIndex].toCharArray());
            }
        }
        redraw();
        canvas.flushRegion(1);
    }

    /**
     * Commands 76 and 50 turn the checkbox off and on and swap the top frame to the other number,
     * so the next press reverses it: checked with frame 76 becomes unchecked with frame 50.
     * Command 105 saves, 20 shows help for the focused row, and anything else goes to the host.
     */
    public final void onCommand(int action) {
        switch (action) {
            case 76: {
                cacheToggle.checked = false;
                ScriptStack stack;
                (stack = host.getScriptStack()).popFrame();
                stack.pushFrame(50);
                stack.render();
                redraw();
                canvas.flushRegion(1);
                return;
            }
            case 50: {
                cacheToggle.checked = true;
                ScriptStack stack;
                (stack = host.getScriptStack()).popFrame();
                stack.pushFrame(76);
                stack.render();
                redraw();
                canvas.flushRegion(1);
                return;
            }
            case 105: {
                MapScreen mapScreen = host.getMapScreen();
                int loadLimit = 0;
                // These values must mirror the ranges read in init(). For example, index 1
                // stores 500000, which reads back as index 1 again.
                switch (mapCacheIndex) {
                    case 0:
                        loadLimit = 150000;
                        break;
                    case 1:
                        loadLimit = 500000;
                        break;
                    case 2:
                        loadLimit = 1000000;
                }
                mapScreen.setLoadLimit(loadLimit);
                int saveLimit = 0;
                switch (savedIndex) {
                    case 0:
                        saveLimit = 100000;
                        break;
                    case 1:
                        saveLimit = 200000;
                        break;
                    case 2:
                        saveLimit = 500000;
                }
                mapScreen.setSaveLimit(saveLimit);
                int idleDelay = 0;
                switch (refreshIndex) {
                    case 0:
                        idleDelay = 2147483647;
                        break;
                    case 1:
                        idleDelay = 60000;
                        break;
                    case 2:
                        idleDelay = 120000;
                        break;
                    case 3:
                        idleDelay = 300000;
                        break;
                    case 4:
                        idleDelay = 1800000;
                }
                mapScreen.setIdleDelay(idleDelay);
                // Unlike the other three settings, the pause choice is written straight to the
                // public autoSaveInterval field.
                switch (pauseIndex) {
                    case 0:
                        mapScreen.autoSaveInterval = 0L;
                        break;
                    case 1:
                        mapScreen.autoSaveInterval = 300000L;
                        break;
                    case 2:
                        mapScreen.autoSaveInterval = 600000L;
                        break;
                    case 3:
                        mapScreen.autoSaveInterval = 1200000L;
                        break;
                    case 4:
                        mapScreen.autoSaveInterval = 1800000L;
                        break;
                    case 5:
                        mapScreen.autoSaveInterval = -1L;
                }
                mapScreen.setIdleDelay(idleDelay);
                mapScreen.setLowPower(this.cacheToggle.checked);
                mapScreen.saveSettings();
                // Confirms the save with an info screen sized by autoHeight; init() runs only
                // after the title and body are set.
                MessageScreen form;
                (form = host.getMessageScreen()).autoHeight = true;
                form.setTitle("Info".toCharArray());
                form.setBody("<s2><p>Settings saved.</p><s2>".toCharArray());
                form.init();
                host.pushScreen(form);
                return;
            }
            // Help text depends on mode. Positions with no setting, such as the checkbox at 10,
            // get an empty body.
            case 20: {
                char[] message;
                if (mode == 1) {
                    message = "<s2><p>To limit the use of the network as much as possible, downloaded map areas will be cached/saved in the phone-memory for later reuse. When the cache is full the map area furthest away will be replaced with new downloaded areas.</p><br><p>Choosing a larger number will store more map areas in memory, but if a too large number is choosen the phone may run out of memory depending on specific phone model.</p><br>"
                            .toCharArray();
                } else if (mode == 3) {
                    message = "<s2><p>When quiting Meta, part of the cached/saved map areas stored in the phone-memory for later reuse is saved to the file system of phone. The next time Meta is started these map areas will be reused rather than getting them over the network.</p><br><p>Choosing a larger number will save more map areas, but may increase the start-up and close-down time depending on specific phone model.</p><br>"
                            .toCharArray();
                } else if (mode == 5) {
                    message = "<s2><p>The server is requested for changes at the specified interval.</p><s2>"
                            .toCharArray();
                } else if (mode == 7) {
                    message = "<s2><p>Specify when to pause the gps to save battery.</p><s2>".toCharArray();
                } else {
                    message = "".toCharArray();
                }
                MessageScreen infoForm;
                (infoForm = host.getMessageScreen()).setTitle("Info".toCharArray());
                infoForm.setBody(message);
                infoForm.init();
                host.pushScreen(infoForm);
                return;
            }
            default: {
                host.handleCommand(action);
                break;
            }
        }
    }

    /**
     * Only type 2 events are handled. On a choice row, hitTest(x) returning 1 sets selected and
     * calls decreaseValue(), 2 sets focused and calls increaseValue(), and any other result does
     * nothing. The flag is drawn before the change and cleared and redrawn after, giving the same
     * flash as a key press. Position 10, the checkbox, presses the centre soft key.
     */
    public final void onItemAction(int index, int x, int y, int type) {
        if (type == 2) {
            if (index == 1) {
                int hitTest;
                if ((hitTest = mapCacheItem.hitTest(x)) == 1) {
                    mapCacheItem.selected = true;
                    redraw();
                    canvas.flushRegion(1);
                    decreaseValue();
                    mapCacheItem.selected = false;
                    redraw();
                    canvas.flushRegion(1);
                } else {
                    if (hitTest != 2) {
                        return;
                    }
                    mapCacheItem.focused = true;
                    redraw();
                    canvas.flushRegion(1);
                    increaseValue();
                    mapCacheItem.focused = false;
                    redraw();
                    canvas.flushRegion(1);
                }
            } else if (index == 3) {
                int hitTest;
                if ((hitTest = cacheSavedItem.hitTest(x)) == 1) {
                    cacheSavedItem.selected = true;
                    redraw();
                    canvas.flushRegion(1);
                    decreaseValue();
                    cacheSavedItem.selected = false;
                    redraw();
                    canvas.flushRegion(1);
                } else {
                    if (hitTest != 2) {
                        return;
                    }
                    cacheSavedItem.focused = true;
                    redraw();
                    canvas.flushRegion(1);
                    increaseValue();
                    cacheSavedItem.focused = false;
                    redraw();
                    canvas.flushRegion(1);
                }
            } else if (index == 5) {
                int hitTest;
                if ((hitTest = refreshItem.hitTest(x)) == 1) {
                    refreshItem.selected = true;
                    redraw();
                    canvas.flushRegion(1);
                    decreaseValue();
                    refreshItem.selected = false;
                    redraw();
                    canvas.flushRegion(1);
                } else {
                    if (hitTest != 2) {
                        return;
                    }
                    refreshItem.focused = true;
                    redraw();
                    canvas.flushRegion(1);
                    increaseValue();
                    refreshItem.focused = false;
                    redraw();
                    canvas.flushRegion(1);
                }
            } else if (index == 7) {
                int hitTest;
                if ((hitTest = gpsPauseItem.hitTest(x)) == 1) {
                    gpsPauseItem.selected = true;
                    redraw();
                    canvas.flushRegion(1);
                    decreaseValue();
                    gpsPauseItem.selected = false;
                    redraw();
                    canvas.flushRegion(1);
                } else if (hitTest == 2) {
                    gpsPauseItem.focused = true;
                    redraw();
                    canvas.flushRegion(1);
                    increaseValue();
                    gpsPauseItem.focused = false;
                    redraw();
                    canvas.flushRegion(1);
                }
            } else if (index == 10) {
                host.pressCenterSoftKey();
            }
        }
    }

    /**
     * Stores the new position in mode and swaps the soft-key entries. It pops one value and one
     * frame and pushes one of each, so hide() still balances. The checkbox at 10 gets value 105
     * and frame 76 when checked or 50 when not, matching onCommand(). Any other row gets value 20
     * and frame 105.
     */
    public final void onItemSelected(int index) {
        mode = index;
        ScriptStack stack = host.getScriptStack();
        if (mode == 10) {
            stack.popValue();
            stack.pushValue(105);
            stack.popFrame();
            if (cacheToggle.checked) {
                stack.pushFrame(76);
            } else {
                stack.pushFrame(50);
            }
            stack.render();
        } else {
            stack.popValue();
            stack.pushValue(20);
            stack.popFrame();
            stack.pushFrame(105);
            stack.render();
        }
    }

    /**
     * Sets renderer bounds to the view minus one on each far edge and paints the non-null widgets
     * in array order. It then copies the full view out of the buffer.
     */
    private void redraw() {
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
     * With flag true, init() rebuilds every widget. Because initialized is already set, the four
     * indices and mode carry over. With false it only repaints.
     */
    public final void invalidate(boolean flag) {
        if (flag) {
            boolean isChecked = false;
            if (cacheToggle != null) {
                isChecked = cacheToggle.checked;
            }
            init();
            if (cacheToggle != null) {
                cacheToggle.checked = isChecked;
            }
        }
        redraw();
    }
}
