/*
 * Builds a compose form, then turns its text into an outgoing message, event or comment. init lays
 * out a background strip, a title banner and a scrolling form whose rows depend on type. show and
 * onItemSelected keep a touch-layout frame on the app's script stack that tracks the focused row,
 * and onCommand handles command numbers 8, 56 and 57, the same values as those frames. A send
 * checks the input, starts a progress session, resets retryCount and hands this object to
 * app.abortAndNotify; dispatchSend, reached from onRefresh and the retry path, sends through the
 * data loader or, for types 3 and 4, writes a binary request into the app's shared output buffer.
 * addEvent and addComment prepend the built record to the store's lists.
 */
package unnamed;

/**
 * Compose screen for five form types: 1 and 2 send a message to a recipient list, 3 adds an event,
 * 4 adds a comment, 5 sends a message tied to eventId. The type must be set before init and
 * stays fixed while the form is shown.
 */
public final class MessageComposer extends EventAdapter implements SelectionListener, TickListener, ActionListener {
    
    private MainController app;
    
    private GameScreen display;
    
    /**
     * Top-level widgets in paint order: index 0 is the background strip, 1 the banner and 2 the
     * scrolling form; layoutItems skips null slots.
     */
    private Widget[] items = new Widget[3];
    
    private int scrollOffset;
    
    /**
     * Y at which the banner starts, set by init: the space left above a 360-pixel area on tall
     * views, otherwise the font size.
     */
    private int offsetX;
    
    /**
     * View width capped at 640 by init.
     */
    private int width;
    
    /**
     * Height available below offsetX, at most 360.
     */
    private int height;
    
    /**
     * Index of the focused form row; it starts at 1 and init reapplies it to each new form. Rows
     * follow the order init adds them, spacers included, so for types 3 to 5 row 1 is the message
     * field and row 3 the button, and for types 1 and 2 rows 1, 3 and 5 are the To list, the
     * message field and the button.
     */
    private int action = 1;
    
    /**
     * Recipient list built only for types 1 and 2; it stays null for the other types, which
     * invalidate checks before using it.
     */
    private ItemList toField;
    
    private ScrollBox form;
    
    private TextBox2 messageField;
    
    private ButtonWidget sendButton;
    
    private Menu menu;
    
    /**
     * Rows from the last buildRecipients call made by init; refreshRecipients passes its new rows
     * straight to toField instead.
     */
    private MenuItem[] recipients;
    
    /**
     * Count of failed attempts for the current send, shared by onRefreshAt and onSelectIndex; each
     * new send and each final failure set it back to 0.
     */
    private int retryCount;
    
    /**
     * Target passed to sendDirectMessage for type 5; callers set it before a type 5 send.
     */
    public int eventId;
    
    private int type = 1;
    
    /**
     * Per-record recipient flags for type 2. It is read index for index against the settings
     * store's items, so it needs at least that many entries.
     */
    private boolean[] selected;
    
    /**
     * Built when command 56 runs. dispatchSend reads its id for types 3 and 4, and addEvent or
     * addComment store it, so it must exist before any of these.
     */
    private ItemRecord record;
    
    /**
     * Holds the event and comment lists and the total written into type 3 and 4 requests; it must
     * be set before those types send or add.
     */
    public ProjectData store;

    /**
     * Only stores the collaborators. No widget exists until init runs, and until then the input
     * handlers do nothing because form is null.
     */
    public MessageComposer(MainController app, GameScreen display) {
        super();
        this.app = app;
        this.display = display;
    }

    /**
     * Only sets the field. Widgets built by an earlier init keep the old layout, while the command
     * handlers branch on the new value.
     */
    public final void setType(int type) {
        this.type = type;
        return;
    }

    /**
     * Needed before init or a send when type is 2. The array is kept as given and also passed
     * to the share screen and the loader.
     */
    public final void setSelected(boolean[] selected) {
        this.selected = selected;
        return;
    }

    /**
     * Rebuilds every widget from scratch, so field text and list selection are lost. invalidate
     * saves and restores them around this call.
     */
    public final void init() {
        // The soft-key menu is rebuilt on every call and holds a single entry.
        this.menu = null;
        this.menu = new Menu();
        this.menu.id = 63;
        this.menu.items = new MenuItem[1];
        this.menu.items[0] = new SoftKey(85);
        this.display.getRenderer();
        int listHeight = this.display.getListHeight();
        int lineSpacing = this.display.getLineSpacing();
        int contentX = this.display.getContentX();
        int rowHeight = this.display.getRowHeight();
        int headerBottom = this.display.getHeaderBottom();
        this.scrollOffset = 0;
        // Clamp the working area: width to 640, and height to 360 with the excess kept above as
        // offsetX; otherwise a strip one font size high is reserved on top. For a 480-high view
        // offsetX becomes 120 and height 360; for a 320-high view with font size 20 they become 20
        // and 300.
        this.width = this.display.getViewWidth();
        if(this.width > 640) {
            this.width = 640;
        }
        this.height = this.display.getViewHeight();
        if(this.height > 360) {
            this.offsetX = this.height - 360;
            this.height = 360;
        }
        else {
            this.offsetX = this.display.getFontSize();
            this.height -= this.offsetX;
        }
        int top = this.offsetX;
        int viewWidth = this.width;
        int formHeight = this.height;
        // A colour 0 strip across the full view width, one font size high, at the very top of the
        // screen.
        Background background = new Background(this.display);
        background.color = 0;
        background.setBounds(0, 0, this.display.getViewWidth(), this.display.getFontSize());
        this.items[0] = background;
        Spacer spacer;
        Banner banner;
        int y;
        int buttonWidth;
        // Types other than 1 and 2 get a banner and a form holding only a message field and a
        // button; type picks the banner text and the button label.
        if(this.type != 1 && this.type != 2) {
            if(this.type == 3 || this.type == 4) {
                banner = new Banner(this.display);
                // Banner height is two headerBottoms plus listHeight plus 2, and the form gets the
                // rest of height below it.
                banner.setBounds(0, top, viewWidth, headerBottom + listHeight + headerBottom + 2);
                if(this.type == 3) {
                    banner.setText("Add event".toCharArray());
                }
                else {
                    if(this.type == 4) {
                        banner.setText("Add comment".toCharArray());
                    }
                }
                this.items[1] = banner;
                top = this.offsetX + banner.height;
                formHeight = this.height - banner.height;
                this.form = null;
                // A new form replaces the old one on every init; selectItem is called here and
                // again after the rows are added, so the saved row is focused in the rebuilt form.
                this.form = new ScrollBox(this.display, this.app);
                this.form.selectItem(this.action);
                this.form.setListener(this);
                this.form.setBounds(0, top, viewWidth, formHeight);
                this.items[2] = this.form;
                spacer = new Spacer(this.display);
                spacer.setBounds(0, 0, viewWidth, rowHeight);
                this.form.addItem(spacer);
                y = spacer.height;
                this.messageField = null;
                this.messageField = new TextBox2(this.display, this.app);
                this.messageField.setRows(4);
                // The field is inset by contentX on both sides and is five line spacings plus 10
                // high, since the shift by 2 multiplies by 4; with lineSpacing 16 that is 90.
                this.messageField.setBounds(contentX, y, viewWidth - contentX - contentX, lineSpacing + (lineSpacing << 2) + 10);
                this.messageField.setLabel("Message:".toCharArray());
                this.messageField.setText("".toCharArray());
                this.form.addItem(this.messageField);
                y += this.messageField.height;
                spacer = new Spacer(this.display);
                spacer.setBounds(0, y, viewWidth, rowHeight);
                this.form.addItem(spacer);
                y += spacer.height;
                this.sendButton = null;
                this.sendButton = new ButtonWidget(this.display);
                this.sendButton.setLabel("Add".toCharArray());
                // Button width is the label width plus contentX on each side plus 10, and x puts
                // its right edge contentX in from the form's right edge.
                buttonWidth = this.sendButton.getLabelWidth() + contentX + contentX + 10;
                this.sendButton.setBounds(viewWidth + 0 - buttonWidth - contentX, y, buttonWidth, lineSpacing + 10);
                this.form.addItem(this.sendButton);
                // A trailing spacer ends the row list. The order of addItem calls fixes the row
                // numbers that action refers to.
                spacer = new Spacer(this.display);
                spacer.setBounds(0, 0, viewWidth, rowHeight);
                this.form.addItem(spacer);
                this.form.selectItem(this.action);
                this.form.layout();
            }
            else if(this.type == 5) {
                banner = new Banner(this.display);
                banner.setBounds(0, top, viewWidth, headerBottom + listHeight + headerBottom + 2);
                banner.setText("Message".toCharArray());
                this.items[1] = banner;
                top = this.offsetX + banner.height;
                formHeight = this.height - banner.height;
                this.form = null;
                this.form = new ScrollBox(this.display, this.app);
                this.form.selectItem(this.action);
                this.form.setListener(this);
                this.form.setBounds(0, top, viewWidth, formHeight);
                this.items[2] = this.form;
                spacer = new Spacer(this.display);
                spacer.setBounds(0, 0, viewWidth, rowHeight);
                this.form.addItem(spacer);
                y = spacer.height;
                this.messageField = null;
                this.messageField = new TextBox2(this.display, this.app);
                this.messageField.setRows(4);
                this.messageField.setBounds(contentX, y, viewWidth - contentX - contentX, lineSpacing + (lineSpacing << 2) + 10);
                this.messageField.setLabel("Message:".toCharArray());
                this.messageField.setText("".toCharArray());
                this.form.addItem(this.messageField);
                y += this.messageField.height;
                spacer = new Spacer(this.display);
                spacer.setBounds(0, y, viewWidth, rowHeight);
                this.form.addItem(spacer);
                y += spacer.height;
                this.sendButton = null;
                this.sendButton = new ButtonWidget(this.display);
                this.sendButton.setLabel("Send".toCharArray());
                buttonWidth = this.sendButton.getLabelWidth() + contentX + contentX + 10;
                this.sendButton.setBounds(viewWidth + 0 - buttonWidth - contentX, y, buttonWidth, lineSpacing + 10);
                this.form.addItem(this.sendButton);
                spacer = new Spacer(this.display);
                spacer.setBounds(0, 0, viewWidth, rowHeight);
                this.form.addItem(spacer);
                this.form.selectItem(this.action);
                this.form.layout();
            }
        }
        else {
            // Types 1 and 2 add the To list above the message field, which pushes the field to row
            // 3 and the button to row 5.
            banner = new Banner(this.display);
            banner.setBounds(0, top, viewWidth, headerBottom + listHeight + headerBottom + 2);
            banner.setText("Message".toCharArray());
            this.items[1] = banner;
            top = this.offsetX + banner.height;
            formHeight = this.height - banner.height;
            this.form = null;
            this.form = new ScrollBox(this.display, this.app);
            this.form.selectItem(this.action);
            this.form.setListener(this);
            this.form.setBounds(0, top, viewWidth, formHeight);
            this.items[2] = this.form;
            spacer = new Spacer(this.display);
            spacer.setBounds(0, 0, viewWidth, rowHeight);
            this.form.addItem(spacer);
            y = spacer.height;
            this.toField = null;
            this.toField = new ItemList(this.display);
            // Two line spacings plus 10 high; with lineSpacing 16 that is 42.
            this.toField.setBounds(contentX, y, viewWidth - contentX - contentX, (lineSpacing << 1) + 10);
            this.toField.setTitle("To:".toCharArray());
            // Rows are the names chosen by buildRecipients for the current type.
            this.recipients = this.buildRecipients();
            this.toField.setItems(this.recipients);
            this.form.addItem(this.toField);
            y += this.toField.height;
            spacer = new Spacer(this.display);
            spacer.setBounds(0, y, viewWidth, rowHeight);
            this.form.addItem(spacer);
            y += spacer.height;
            this.messageField = null;
            this.messageField = new TextBox2(this.display, this.app);
            this.messageField.setRows(4);
            this.messageField.setBounds(contentX, y, viewWidth - contentX - contentX, lineSpacing + (lineSpacing << 2) + 10);
            this.messageField.setLabel("Message:".toCharArray());
            this.messageField.setText("".toCharArray());
            this.form.addItem(this.messageField);
            y += this.messageField.height;
            spacer = new Spacer(this.display);
            spacer.setBounds(0, y, viewWidth, rowHeight);
            this.form.addItem(spacer);
            y += spacer.height;
            this.sendButton = null;
            this.sendButton = new ButtonWidget(this.display);
            this.sendButton.setLabel("Send".toCharArray());
            buttonWidth = this.sendButton.getLabelWidth() + contentX + contentX + 10;
            this.sendButton.setBounds(viewWidth + 0 - buttonWidth - contentX, y, buttonWidth, lineSpacing + 10);
            this.form.addItem(this.sendButton);
            spacer = new Spacer(this.display);
            spacer.setBounds(0, 0, viewWidth, rowHeight);
            this.form.addItem(spacer);
            this.form.selectItem(this.action);
            this.form.layout();
        }
    }

    /**
     * Pushes a touch-layout frame that onItemSelected pops right away and replaces with the one for the
     * current row. hide pops the three pushes, so the order here must match.
     */
    public final void show() {
        ScriptStack layout = this.app.getScriptStack();
        layout.pushValue(0);
        layout.pushFrame(0);
        layout.pushJump(3);
        this.onItemSelected(this.action);
        this.layoutItems();
        // The focused row must be pressed after layoutItems. hide releases the same row, so
        // action must not change between show and hide without a matching release.
        this.form.getItem(this.action).press();
        this.display.flushRegion(1);
    }

    /**
     * Must undo show's pushes one for one, or the shared touch layout stack drifts.
     */
    public final void hide() {
        // Releases the row that show pressed. form must exist, so hide is valid only after init.
        this.form.getItem(this.action).release();
        ScriptStack layout = this.app.getScriptStack();
        layout.popValue();
        layout.popFrame();
        layout.popJump();
    }

    /**
     * The input handlers forward to the form and ignore input until init has built it.
     */
    public final void onKeyPressed(int keyCode) {
        if(this.form != null) {
            this.form.handleKey(keyCode);
        }
    }

    /**
     * Held keys go to handleKeys, not handleKey.
     */
    public final void onKeyHeld(int keyCode) {
        if(this.form != null) {
            this.form.handleKeys(keyCode);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if(this.form != null) {
            this.form.pressAt(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if(this.form != null) {
            this.form.dragTo(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if(this.form != null) {
            this.form.release(x, y);
        }
    }

    /**
     * Handles command numbers 8, 56 and 57, which are also the frame numbers that onItemSelected
     * pushes; 63 and every other number go to the app.
     */
    public final void onCommand(int command) {
        switch(command) {
            // Command 8 depends on type and focused row. Types 3 to 5 call openEditor(0, 1024)
            // whatever the row. Types 1 and 2 open the recipient picker from row 1 and call
            // openEditor(0, 512) from row 3.
            case 8: {
                if(this.type != 1 && this.type != 2) {
                    if(this.type != 3 && this.type != 4) {
                        if(this.type == 5) {
                            this.messageField.openEditor(0, 1024);
                        }
                    }
                    else {
                        this.messageField.openEditor(0, 1024);
                    }
                }
                else if(this.action == 1) {
                    // The picker is pushed on top of this screen; type 1 uses mode 4, and type 2
                    // uses mode 5 with the selected array.
                    ShareScreen shareScreen = new ShareScreen(this.app, this.display);
                    if(this.type == 1) {
                        shareScreen.setMode(4);
                    }
                    else if(this.type == 2) {
                        shareScreen.setMode(5);
                        shareScreen.setChecked(this.selected);
                    }

                    shareScreen.init();
                    this.app.pushScreen(shareScreen);
                }
                else if(this.action == 3) {
                    this.messageField.openEditor(0, 512);
                }

                return;
            }
            // Add path for types 3 and 4: empty text shows a warning and stops. Otherwise record
            // captures the text, the stored user id, the first and last names joined by a space
            // and the current time before the progress session starts.
            case 56: {
                String text = this.messageField.getText();
                MessageScreen alert;
                if(text.length() == 0) {
                    alert = this.app.getMessageScreen();
                    alert.autoHeight = true;
                    alert.setTitle("Warning".toCharArray());
                    alert.setBody("<s2><p>No text!</p><s2>".toCharArray());
                    alert.init();
                    this.app.pushScreen(alert);
                    return;
                }

                this.record = null;
                this.record = new ItemRecord();
                this.record.text = text.toCharArray();
                this.record.id = this.app.getRecordStoreHelper().records.userId;
                StringBuffer nameBuffer = new StringBuffer();
                this.record.name = nameBuffer.append(String.valueOf(this.app.getRecordStoreHelper().records.firstName)).append(" ").append(
                        String.valueOf(this.app.getRecordStoreHelper().records.lastName)).toString().toCharArray();
                this.record.time = System.currentTimeMillis();
                AdPlayer messageBox = this.app.getAdPlayer();
                messageBox.setLabel("Info".toCharArray());
                // The progress hint is set only for types 3 and 4.
                if(this.type == 3) {
                    messageBox.setHint("<s2><p>Adding event....</p><s2>".toCharArray());
                }
                else if(this.type == 4) {
                    messageBox.setHint("<s2><p>Adding commment....</p><s2>".toCharArray());
                }

                messageBox.startSession();
                // Each new send starts from zero retries before this object is handed to
                // abortAndNotify.
                this.retryCount = 0;
                this.app.abortAndNotify(this);
                return;
            }
            // Command 57 sends for types 1, 2 and 5; types 3 and 4 ignore it.
            case 57: {
                if(this.type != 1 && this.type != 2) {
                    // Type 5 checks only for text, since its target comes from eventId.
                    if(this.type == 5) {
                        String text = this.messageField.getText();
                        MessageScreen alert;
                        if(text.length() == 0) {
                            alert = this.app.getMessageScreen();
                            alert.autoHeight = true;
                            alert.setTitle("Warning".toCharArray());
                            alert.setBody("<s2><p>No text!</p><s2>".toCharArray());
                            alert.init();
                            this.app.pushScreen(alert);
                            return;
                        }

                        AdPlayer messageBox = this.app.getAdPlayer();
                        messageBox.setLabel("Info".toCharArray());
                        messageBox.setHint("<s2><p>Sending message....</p><s2>".toCharArray());
                        messageBox.startSession();
                        this.retryCount = 0;
                        this.app.abortAndNotify(this);
                    }
                }
                else {
                    // Types 1 and 2 check recipients before text, counting them by the same rule
                    // as buildRecipients: stored flags for type 1 and the selected array for type
                    // 2.
                    SettingsStore settings = this.app.getSettingsStore();
                    MapRecord[] records = settings.items;
                    int length = records.length;
                    int recipientCount = 0;
                    MessageScreen alert;
                    if(this.type == 1) {
                        for(int index = 0; index < length; ++index) {
                            // selection flags are stored under the record id tagged with 0x50000000
                            int key = 0x50000000 | settings.items[index].userId;
                            Boolean checked = (Boolean) settings.valueMap.get(key);
                            if(checked != null && checked.booleanValue()) {
                                ++recipientCount;
                            }
                        }
                    }
                    else if(this.type == 2) {
                        for(int index = 0; index < length; ++index) {
                            if(this.selected[index]) {
                                ++recipientCount;
                            }
                        }
                    }
                    // With no recipients, the No recipients warning shows even when the text is
                    // empty as well.
                    if(recipientCount == 0) {
                        alert = this.app.getMessageScreen();
                        alert.autoHeight = true;
                        alert.setTitle("Warning".toCharArray());
                        alert.setBody("<s2><p>No recipients!</p><s2>".toCharArray());
                        alert.init();
                        this.app.pushScreen(alert);
                        return;
                    }

                    String text = this.messageField.getText();
                    if(text.length() == 0) {
                        alert = this.app.getMessageScreen();
                        alert.autoHeight = true;
                        alert.setTitle("Warning".toCharArray());
                        alert.setBody("<s2><p>No text!</p><s2>".toCharArray());
                        alert.init();
                        this.app.pushScreen(alert);
                        return;
                    }

                    AdPlayer messageBox = this.app.getAdPlayer();
                    messageBox.setLabel("Info".toCharArray());
                    messageBox.setHint("<s2><p>Sending message....</p><s2>".toCharArray());
                    messageBox.startSession();
                    this.retryCount = 0;
                    this.app.abortAndNotify(this);
                }

                break;
            }
            case 63: {
                this.app.handleCommand(command);
                break;
            }
            default: {
                this.app.handleCommand(command);
                break;
            }
        }

        return;
    }

    /**
     * Only kind 2 does anything, and the response depends on type and focused row. Types 3 to 5
     * open the editor on row 1 and press the centre soft key on row 3. Types 1 and 2 press it on
     * rows 1 and 5 and open the editor on row 3. Every editor opened here is called with 512.
     */
    public final void onItemAction(int x, int y, int code, int kind) {
        if(kind == 2) {
            if(this.type != 1 && this.type != 2) {
                if(this.type != 3 && this.type != 4) {
                    if(this.type != 5) {
                        return;
                    }

                    if(this.action == 1) {
                        this.messageField.openEditor(0, 512);
                        return;
                    }

                    if(this.action != 3) {
                        return;
                    }

                    this.app.pressCenterSoftKey();
                    return;
                }

                if(this.action == 1) {
                    this.messageField.openEditor(0, 512);
                    return;
                }

                if(this.action != 3) {
                    return;
                }

                this.app.pressCenterSoftKey();
                return;
            }

            if(this.action == 1) {
                this.app.pressCenterSoftKey();
                return;
            }

            if(this.action == 3) {
                this.messageField.openEditor(0, 512);
                return;
            }

            if(this.action != 5) {
                return;
            }

            this.app.pressCenterSoftKey();
        }

        return;
    }

    /**
     * Stores the new row, swaps the top frame on the script stack for that row's frame, then
     * renders. Frame 8 goes with the editor and picker rows, 56 with the type 3 and 4 button, and
     * 57 with the send buttons of types 1, 2 and 5. Rows without a frame, such as spacers, keep
     * the previous frame. Pop-then-push leaves the stack depth set by show unchanged.
     */
    public final void onItemSelected(int action) {
        this.action = action;
        ScriptStack layout = this.app.getScriptStack();
        if(this.type != 1 && this.type != 2) {
            if(this.type == 3 || this.type == 4) {
                if(this.action == 1) {
                    layout.popFrame();
                    layout.pushFrame(8);
                    layout.render();
                }
                else if(this.action == 3) {
                    layout.popFrame();
                    layout.pushFrame(56);
                    layout.render();
                }

                return;
            }

            if(this.type == 5) {
                if(this.action == 1) {
                    layout.popFrame();
                    layout.pushFrame(8);
                    layout.render();
                    return;
                }

                if(this.action == 3) {
                    layout.popFrame();
                    layout.pushFrame(57);
                    layout.render();
                    return;
                }
            }

            return;
        }

        if(this.action == 1) {
            layout.popFrame();
            layout.pushFrame(8);
            layout.render();
            return;
        }

        if(this.action == 3) {
            layout.popFrame();
            layout.pushFrame(8);
            layout.render();
            return;
        }

        if(this.action != 5) {
            return;
        }

        layout.popFrame();
        layout.pushFrame(57);
        layout.render();
    }

    /**
     * Repaints the top-level widgets in index order, so later slots are drawn over earlier ones,
     * then copies the whole view to the screen. The renderer bounds are the view size minus one in
     * each direction.
     */
    private void layoutItems() {
        Graphics2 renderer = this.display.getRenderer();
        renderer.setBounds(0, 0, this.display.getViewWidth() - 1, this.display.getViewHeight() - 1);
        int index;
        for(index = 0; index < this.items.length; ++index) {
            if(this.items[index] != null) {
                this.items[index].paint();
            }
        }

        this.display.drawBuffer(0, 0, this.display.getViewWidth(), this.display.getViewHeight());
    }

    /**
     * With rebuild, saves the message text and the To list selection, rebuilds through init and
     * puts both back; the focused row also survives, because init reselects action. Saved text is
     * restored only when getTextChars returned non-null. Either way everything is repainted.
     */
    public final void invalidate(boolean rebuild) {
        if(rebuild) {
            char[] message = null;
            if(this.messageField != null) {
                message = this.messageField.getTextChars();
            }

            int selectedIndex = 0;
            if(this.toField != null) {
                selectedIndex = this.toField.getSelected();
            }

            this.init();
            if(this.messageField != null) {
                if(message != null) {
                    this.messageField.setText(message);
                }
            }

            if(this.toField != null) {
                this.toField.setSelected(selectedIndex);
            }
        }

        this.layoutItems();
    }

    /**
     * Starts dispatchSend with a fresh retry count.
     */
    public final void onRefresh() {
        this.retryCount = 0;
        this.dispatchSend();
    }

    /**
     * On the first failure it repeats the abortAndNotify step once. On a second failure it closes
     * the progress session, offers offline mode for status 501 or shows the app's last error
     * otherwise, then resets the count.
     */
    public final void onRefreshAt(int status) {
        this.app.removeTickListener(null);
        if(this.retryCount <= 0) {
            ++this.retryCount;
            this.app.abortAndNotify(this);
            return;
        }

        AdPlayer messageBox = this.app.getAdPlayer();
        messageBox.finishSession();
        if(status == 501) {
            this.app.askOfflineMode();
        }
        else {
            this.app.showLastError();
        }

        this.retryCount = 0;
    }

    /**
     * Unless status is 501, it resends while retryCount is below 2: a count of 0 or 1 resends and
     * 2 gives up, for three attempts in all. Status 501 ends at once with the offline-mode prompt;
     * other final failures show the last error.
     */
    public final void onSelectIndex(int status) {
        this.app.removeSelectionListener(null);
        if(this.retryCount < 2 && status != 501) {
            ++this.retryCount;
            this.dispatchSend();
            return;
        }

        AdPlayer messageBox = this.app.getAdPlayer();
        messageBox.finishSession();
        if(status == 501) {
            this.app.askOfflineMode();
        }
        else {
            this.app.showLastError();
        }

        this.retryCount = 0;
    }

    public final void onSelect() {
    }

    /**
     * Closes the progress session as well as removing the listener, whereas onClose only removes
     * the listener.
     */
    public final void onCancel() {
        this.app.removeSelectionListener(null);
        AdPlayer messageBox = this.app.getAdPlayer();
        messageBox.finishSession();
    }

    public final void onClose() {
        this.app.removeSelectionListener(null);
    }

    /**
     * Returns null for types 3 to 5. Only types 1 and 2 call this, through init and
     * refreshRecipients.
     */
    private MenuItem[] buildRecipients() {
        SettingsStore settings = this.app.getSettingsStore();
        MapRecord[] records = settings.items;
        int length = records.length;
        MenuItem[] result = null;
        if(this.type == 1) {
            // Two passes: the first counts flagged records to size the array, and the second fills
            // it with first and last names joined by a space. With five records of which two are
            // flagged, the result holds two names in store order.
            int count = 0;
            for(int index = 0; index < length; ++index) {
                // selection flags are stored under the record id tagged with 0x50000000
                int key = 0x50000000 | settings.items[index].userId;
                Boolean checked = (Boolean) settings.valueMap.get(key);
                if(checked != null && checked.booleanValue()) {
                    ++count;
                }
            }

            result = new MenuItem[count];
            int position = 0;
            // Must use the same key and test as the counting pass, so that position ends exactly
            // at count.
            for(int index = 0; index < length; ++index) {
                int key = 0x50000000 | settings.items[index].userId;
                Boolean checked = (Boolean) settings.valueMap.get(key);
                if(checked != null && checked.booleanValue()) {
                    result[position++] = new TruncatedText(new StringBuffer().append(String.valueOf(records[index].firstName)).append(" ").append(
                            String.valueOf(records[index].lastName)).toString().toCharArray());
                }
            }
        }
        else if(this.type == 2) {
            int count = 0;
            for(int index = 0; index < length; ++index) {
                if(this.selected[index]) {
                    ++count;
                }
            }

            result = new MenuItem[count];
            int position = 0;
            for(int index = 0; index < length; ++index) {
                if(this.selected[index]) {
                    result[position++] = new TruncatedText(new StringBuffer().append(String.valueOf(records[index].firstName)).append(" ").append(
                            String.valueOf(records[index].lastName)).toString().toCharArray());
                }
            }
        }

        return result;
    }

    /**
     * Rebuilds the To rows from the current flags or selected array, then pops the top screen.
     * toField must exist, so this works only for types 1 and 2 after init.
     */
    public final void refreshRecipients() {
        MenuItem[] updated = this.buildRecipients();
        this.toField.setItems(updated);
        this.app.popScreen();
    }

    /**
     * Prepends record to store.items and increments store.left. Below 10 entries a one-longer
     * array is built. At 10 entries the copy shifts entries 0 to 8 into 1 to 9, so the old last
     * entry is lost and record takes index 0. It then reloads events when getThirdScreen returns a
     * PlaceScreen, sets exitOnBack and shows a success message.
     */
    public final void addEvent() {
        ItemRecord[] events = this.store.items;
        ++this.store.left;
        // newest entry goes first; the list grows up to 10 entries, then the oldest drops off
        if(events == null) {
            this.store.items = new ItemRecord[1];
            this.store.items[0] = this.record;
        }
        else if(events.length < 10) {
            int length = this.store.items.length;
            ItemRecord[] grown = new ItemRecord[length + 1];
            System.arraycopy(this.store.items, 0, grown, 1, length);
            grown[0] = this.record;
            this.store.items = null;
            this.store.items = grown;
        }
        else {
            int length = this.store.items.length;
            System.arraycopy(this.store.items, 0, this.store.items, 1, length - 1);
            this.store.items[0] = this.record;
        }

        EventAdapter screen = this.app.getThirdScreen();
        if(screen instanceof PlaceScreen) {
            ((PlaceScreen)screen).reloadEvents();
        }

        this.app.exitOnBack = true;
        char[] body = "<s2><p>Event added.</p><s2>".toCharArray();
        AdPlayer messageBox = this.app.getAdPlayer();
        messageBox.showSuccess("Info".toCharArray(), body);
    }

    /**
     * Works like addEvent, but on store.extraItems and store.top, and it reloads comments instead
     * of events.
     */
    public final void addComment() {
        ItemRecord[] comments = this.store.extraItems;
        ++this.store.top;
        // newest entry goes first; the list grows up to 10 entries, then the oldest drops off
        if(comments == null) {
            this.store.extraItems = new ItemRecord[1];
            this.store.extraItems[0] = this.record;
        }
        else if(comments.length < 10) {
            int length = this.store.extraItems.length;
            ItemRecord[] grown = new ItemRecord[length + 1];
            System.arraycopy(this.store.extraItems, 0, grown, 1, length);
            grown[0] = this.record;
            this.store.extraItems = null;
            this.store.extraItems = grown;
        }
        else {
            int length = this.store.extraItems.length;
            System.arraycopy(this.store.extraItems, 0, this.store.extraItems, 1, length - 1);
            this.store.extraItems[0] = this.record;
        }

        EventAdapter screen = this.app.getThirdScreen();
        if(screen instanceof PlaceScreen) {
            ((PlaceScreen)screen).reloadComments();
        }

        this.app.exitOnBack = true;
        char[] body = "<s2><p>Comment added.</p><s2>".toCharArray();
        AdPlayer messageBox = this.app.getAdPlayer();
        messageBox.showSuccess("Info".toCharArray(), body);
    }

    /**
     * Sends the message text according to type. Types 1, 2 and 5 go through the data loader, with
     * the selected array or eventId where needed. Types 3 and 4 write a request into the app's
     * shared output buffer and send it. Any other type sends nothing. In every case this object
     * receives the result.
     */
    private void dispatchSend() {
        DataLoader loader = this.app.getDataLoader();
        if(this.type == 1) {
            loader.sendMessage(this.messageField.getText(), this);
        }
        else if(this.type == 2) {
            loader.sendMessageToSelected(this.messageField.getText(), this.selected, this);
        }
        else if(this.type == 3) {
            String text = this.messageField.getText();
            try {
                // The shared buffer is reset first so bytes from an earlier request are not sent
                // again; the header for types 3 and 4 differs only in its first byte.
                this.app.outBuffer.reset();
                this.app.outStream.writeByte(48);
                this.app.outStream.writeByte(2);
                this.app.outStream.writeByte(2);
                this.app.outStream.writeByte(2);
                this.app.outStream.writeByte(26);
                // The body is the client id, the user id stored in record, the store's total and
                // the text written as UTF.
                this.app.outStream.writeInt(Clock.getClientId());
                this.app.outStream.writeInt(this.record.id);
                this.app.outStream.writeInt(this.store.total);
                this.app.outStream.writeUTF(text);
                this.app.outStream.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
            }
            catch(Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        }
        else if(this.type == 4) {
            String text = this.messageField.getText();
            try {
                this.app.outBuffer.reset();
                this.app.outStream.writeByte(46);
                this.app.outStream.writeByte(2);
                this.app.outStream.writeByte(2);
                this.app.outStream.writeByte(2);
                this.app.outStream.writeByte(26);
                this.app.outStream.writeInt(Clock.getClientId());
                this.app.outStream.writeInt(this.record.id);
                this.app.outStream.writeInt(this.store.total);
                this.app.outStream.writeUTF(text);
                this.app.outStream.flush();
                this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
            }
            catch(Exception e) {
                this.app.reportError(600, "Client application error.", "MSG: 600");
                return;
            }
        }
        else if(this.type == 5) {
            loader.sendDirectMessage(this.eventId, this.messageField.getText(), this);
        }

        return;
    }
}
