/*
 * Builds a form for entering a user name and password, pre-filled from the application's stored
 * record and written back to it on save. init() lays out a top strip, a banner and a scrolling
 * form. show() and hide() push and pop matching script-stack entries and press and release the
 * selected item. The mode field tracks the selected form item and routes keys, commands and item
 * actions to the user name editor, the password editor or the Save button. onItemSelected rewrites
 * the top script-stack entries to match that item, so init() must run before show().
 */
package unnamed;

/**
 * A screen which allows editing an account data.
 */
public final class AccountScreen extends EventAdapter implements ActionListener {

    private MainController app;

    private GameScreen canvas;

    /**
     * Painted by paintAll in index order: background strip, banner, then form, so later entries
     * draw over earlier ones.
     */
    private Widget components[] = new Widget[3];

    private int focusIndex;

    /**
     * Space left above the banner: the view height's excess over 360, or one font height when the
     * view is 360 or less.
     */
    private int topOffset;

    private int areaWidth;
    
    private int areaHeight;

    /**
     * Position of the selected form item. The key, command and action handlers act only on 1 (user
     * name editor), 3 (password editor) and 5 (Save button).
     */
    private int mode = 1;

    private ScrollBox form;

    private MultitapEditor userNameField;

    private MultitapEditor passwordField;

    private ButtonWidget saveButton;

    private Menu commandBar;


    
    public AccountScreen(MainController app, GameScreen canvas) {
        this.app = app;
        this.canvas = canvas;
    }

    
    /**
     * Recreates every widget, so typed text is lost unless the caller restores it, as invalidate()
     * does. Selection is reset to the user name editor.
     */
    public final void init() {
        commandBar = null;
        commandBar = new Menu();
        // While an editor is selected, the menu screen shows this bar; its one soft key sends
        // command 85 to onCommand.
        commandBar.id = 63;
        commandBar.items = new MenuItem[1];
        commandBar.items[0] = new SoftKey(85);

        int listHeight = canvas.getListHeight();
        int lineSpacing = canvas.getLineSpacing();
        int contentX = canvas.getContentX();
        int rowHeight = canvas.getRowHeight();
        int headerBottom = canvas.getHeaderBottom();
        
        focusIndex = 0;
        
        // The layout area is capped at 640 by 360. A 400-high view gives topOffset 40 and
        // areaHeight 360; a 300-high view with a 16-pixel font gives topOffset 16 and areaHeight
        // 284.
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
        
        Background background1 = new Background(canvas);
        background1.color = 0;
        // The background spans the full view width but is only one font height tall, regardless of
        // the capped area.
        background1.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        components[0] = background1;

        Banner banner = new Banner(canvas);
        // The banner is twice headerBottom plus listHeight plus 2 high, and the form fills the
        // rest of the capped area below it.
        banner.setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
        banner.setText("OSM account".toCharArray());
        components[1] = banner;
        
        int formTop = top + banner.height;
        int formHeight = height - banner.height;
        
        form = null;
        form = new ScrollBox(canvas, app);

        mode = 1;
        // Selection is set before any items exist and set again once they have been added.
        form.selectItem(mode);
        form.setListener(this);
        form.setBounds(0, formTop, width, formHeight);
        components[2] = form;
        

        // Items are added as spacer, user name, spacer, password, spacer, Save, spacer, so in add
        // order the editors and button fall at positions 1, 3 and 5, the mode values used
        // throughout.
        Spacer spacer1 = new Spacer(canvas);
        spacer1.setBounds(0, 0, width, rowHeight);
        form.addItem(spacer1);
        int y1 = 0 + spacer1.height;

        userNameField = new MultitapEditor(canvas, app);
        // Editors are inset by contentX on both sides and are two line spacings plus 10 high, e.g.
        // 38 for a 14-pixel spacing.
        userNameField.setBounds(contentX, y1, width - contentX - contentX, (lineSpacing << 1) + 10);
        userNameField.setLabel("User name:".toCharArray());

        MapRecord record = app.getRecordStoreHelper().records;
        
        // The stored user name is shown only when the record also has an email; otherwise the
        // field shows a hint.
        if ((record != null) && (record.email != null) && (record.osmUser != null)) {
            userNameField.setText(record.osmUser);
        } else {
            userNameField.setHint("(e.g. user@mail.example)".toCharArray());
        }

        form.addItem(userNameField);
        int y2 = y1 + userNameField.height;

        Spacer spacer2 = new Spacer(canvas);
        spacer2.setBounds(0, y2, width, rowHeight);
        form.addItem(spacer2);
        int y3 = y2 + spacer2.height;

        passwordField = null;
        passwordField = new MultitapEditor(canvas, app);
        passwordField.setBounds(contentX + 0, y3, width - contentX - contentX, (lineSpacing << 1) + 10);

        
        // The password is pre-filled under the same conditions, plus a stored password.
        if ((record != null) && (record.email != null) && 
                (record.osmUser != null) && (record.osmPassword != null)) {
            passwordField.setText(record.osmPassword);
        }
        
        passwordField.setLabel("Password:".toCharArray());
        form.addItem(passwordField);

        int y4 = y3 + passwordField.height;

        Spacer spacer3 = new Spacer(canvas);
        spacer3.setBounds(0, y4, width, rowHeight);
        form.addItem(spacer3);
        
        int y5 = y4 + spacer3.height;

        saveButton = null;
        saveButton = new ButtonWidget(canvas);
        char[] saveLabel = "Save".toCharArray();
        saveButton.setLabel(saveLabel);
        
        // The button is sized to its label plus padding and right-aligned with a contentX margin.
        // For example, width 240, contentX 8 and a 30-pixel label give a width of 56 at x 176.
        int saveWidth = (contentX + contentX) + 10 + saveButton.getLabelWidth();
        saveButton.setBounds((width + 0) - saveWidth - contentX, y5, saveWidth, 
                lineSpacing + 10);
        form.addItem(saveButton);

        Spacer spacer5 = new Spacer(canvas);
        spacer5.setBounds(0, 0, width, rowHeight);
        form.addItem(spacer5);

        // Re-applies the user name selection now that the item exists, then lays the items out.
        form.selectItem(mode);
        form.layout();
    }
    
    
    /**
     * The three pushes here are balanced by the three pops in hide(). The selected item is then
     * synced, painted and drawn pressed.
     */
    public final void show() {
        ScriptStack script = app.getScriptStack();
        script.pushValue(0);
        script.pushFrame(105);
        script.pushJump(3);
        script.render();
        // onItemSelected pops the value and frame just pushed and pushes replacements, so the
        // stack depth stays what hide() expects.
        onItemSelected(mode);
        paintAll();
        form.getItem(mode).press();
        canvas.flushRegion(1);
    }
    
    
    public final void hide() {
        form.getItem(mode).release();
        ScriptStack script = app.getScriptStack();
        script.popValue();
        script.popFrame();
        script.popJump();
    }

    
    /**
     * A key goes to the selected editor first and then to the form as well, so the form still
     * receives every key.
     */
    public final void onKeyPressed(int key) {
        if((userNameField != null) && (mode == 1)) {
            userNameField.handleKey(key);
        } else if((passwordField != null) && (mode == 3)) {
            passwordField.handleKey(key);
        }

        if(form != null) {
            form.handleKey(key);
        }
    }

    /**
     * Held keys reach only the form, not the editors.
     */
    public final void onKeyHeld(int key) {
        if(form != null) {
            form.handleKeys(key);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if(form != null) {
            form.pressAt(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if(form != null) {
            form.dragTo(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if(form != null) {
            form.release(x, y);
        }
    }

    
    /**
     * Command 13 deletes a character in the selected editor. Command 3 pops two screens. Command
     * 85 applies the same editor key-mode call as item action 2. Command 105 saves. Any other
     * command goes to the application.
     */
    public final void onCommand(int key) {
        switch (key) {
        case 13:
            if (mode == 1) {
                userNameField.deleteChar();
            } else if (mode == 3) {
                passwordField.deleteChar();
            }
            return;
        case 3:
            app.popTwoScreens();
            return;
        case 85:
            if (mode == 1) {
                userNameField.handleKeyMode(524288, true);
            } else if(mode == 3) {
                passwordField.handleKeyMode(524288, false);
            }
            return;
        case 105:
            String user = userNameField.getText();
            String pass = passwordField.getText();
            
            // Both fields must be non-empty; otherwise a warning dialog is shown and the record is
            // left unchanged.
            if ((user.length() != 0) && (pass.length() != 0)){
                MapRecord record = app.getRecordStoreHelper().records;
                
                // The record is updated and the settings saved only when a record exists.
                if(record != null) {
                    record.osmUser = user.toCharArray();
                    record.osmPassword = pass.toCharArray();
                    
                    app.getAccountClient().saveSettings();
                }
                
                char[] body = "<s2><p>Account data saved.</p><s2>".toCharArray();
                MessageScreen dialog = app.getMessageScreen();
                dialog.autoHeight = true;
                dialog.setTitle("Info".toCharArray());
                dialog.setHighlight(0, 0, 0x99);
                dialog.setBody(body);
                dialog.init();
                
                app.pushScreen(dialog);
            } else {
                char[] body = ("<s2><p>The user name or password is not valid!</p>"
                        + "<s2>").toCharArray();
                MessageScreen dialog = app.getMessageScreen();
                dialog.autoHeight = true;
                dialog.setTitle("Warning".toCharArray());
                dialog.setBody(body);
                dialog.init();
                
                app.pushScreen(dialog);
            }
            
            break;
        default:
            app.handleCommand(key);
        }
    }

    
    /**
     * Action 2 repeats the soft-key behaviour for the two editors and presses the centre soft key
     * when the Save button is selected.
     */
    public final void onItemAction(int x, int y, int w, int action) {
        if (action == 2) {
            if (mode == 1) {
                userNameField.handleKeyMode(524288, true);
            } else if (mode == 3) {
                passwordField.handleKeyMode(524288, false);
            } else if (mode == 5) {
                app.pressCenterSoftKey();
            }
        }
    }


    /**
     * The parameter shadows the field, so the field is assigned first; after that, both hold the
     * same value.
     */
    public final void onItemSelected(int mode) {
        this.mode = mode;

        ScriptStack layout = app.getScriptStack();

        // With an editor selected, the menu screen gets the one-key command bar and the top value
        // and frame become 63 and 13. Popping before pushing leaves the stack depth unchanged.
        if((this.mode == 1) || (this.mode == 3)) {
            app.getMenuScreen().requestRepaint(true);
            app.getMenuScreen().setMenu(commandBar);
            layout.popValue();
            layout.pushValue(63);
            layout.popFrame();
            layout.pushFrame(13);
            layout.render();
        } else if(mode == 5) {
            layout.popValue();
            layout.pushValue(0);
            layout.popFrame();
            layout.pushFrame(105);
            layout.render();
        }
    }

    
    /**
     * Clips to the full view, paints each non-null widget in array order, then copies the whole
     * view to the screen.
     */
    private void paintAll() {
        Graphics2 graphics = canvas.getRenderer();
        graphics.setBounds(0, 0, canvas.getViewWidth() - 1,
                canvas.getViewHeight() - 1);
        int length = components.length;

        for (int i=0; i<length; i++) {
            if (components[i] != null) {
                components[i].paint();
            }
        }

        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    
    /**
     * When rebuilding, the typed text is captured first and restored after init(), because
     * init() recreates both editors from the stored record.
     */
    public final void invalidate(boolean bool) {
        if(bool) {
            char[] userName = null;

            if(userNameField != null) {
                userName = userNameField.getTextChars();
            }

            char[] password = null;

            if(passwordField != null) {
                password = passwordField.getTextChars();
            }

            init();

            if ((userNameField != null) && (userName != null)) {
                userNameField.setText(userName);
            }

            if ((passwordField != null) && (password != null)) {
                passwordField.setText(password);
            }
        }
        
        // Repaints whether or not the form was rebuilt.
        paintAll();
    }
}
