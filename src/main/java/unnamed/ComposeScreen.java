/*
 * Builds a form for writing a text message: a title banner picked by messageType, a To list, a
 * message box and a Send button. Counting form items in the order they are added, indices 1, 3 and
 * 5 are the To list, the message box and Send, with spacers in between. state holds the selected
 * index and decides which command the script stack offers. Code 8 opens the recipient picker or
 * the text editor. Code 57 queues the message for every stored alias and starts sending, and
 * onComplete then reports success. invalidate(true) rebuilds the layout but keeps the typed text
 * and the To selection.
 */
package unnamed;

public final class ComposeScreen extends EventAdapter
        implements ScreenListener, ActionListener
{
    private MainController app;
    private GameScreen canvas;
    private Widget[] items;
    private int scrollOffset;
    private int startY;
    private int width;
    private int height;
    private int state;
    private ItemList toField;
    private ScrollBox form;
    private TextBox2 messageField;
    private ButtonWidget sendButton;
    private MenuItem[] recipients;
    private Menu style;
    /**
     * Must be set before init(), since the banner and default message text are chosen from it
     * there.
     */
    public int messageType;

    public ComposeScreen(MainController app, GameScreen canvas)
    {
        // Slots for the top background strip, the banner and the form, painted in that order by
        // refresh.
        this.items = new Widget[3];
        // Starts on index 1, the To list.
        this.state = 1;
        this.app = app;
        this.canvas = canvas;
    }

    /**
     * Rebuilds every widget from scratch, so typed text and the To selection are lost unless the
     * caller saves them, as invalidate(true) does.
     */
    public final void init()
    {
        this.style = null;
        this.style = new Menu();
        this.style.id = 63;
        this.style.items = new MenuItem[1];
        this.style.items[0] = new SoftKey(85);
        int listHeight = this.canvas.getListHeight();
        int lineSpacing = this.canvas.getLineSpacing();
        int contentX = this.canvas.getContentX();
        int rowHeight = this.canvas.getRowHeight();
        int headerBottom = this.canvas.getHeaderBottom();
        this.scrollOffset = 0;
        this.width = this.canvas.getViewWidth();
        if (this.width > 640) {
            this.width = 640;
        }
        this.height = this.canvas.getViewHeight();
        // In a view taller than 360 the panel is capped and pushed down: a view height of 480
        // gives startY 120 and height 360. Otherwise it starts one font height down, so a 320 view
        // with font size 16 gives startY 16 and height 304.
        if (this.height > 360) {
            this.startY = this.height - 360;
            this.height = 360;
        } else {
            this.startY = this.canvas.getFontSize();
            this.height -= this.startY;
        }
        Background background1;
        items[0] = background1 = new Background(this.canvas);
        int originY;
        background1.color = (originY = 0);
        // The background covers only the strip above the panel, one font height tall, with colour
        // 0.
        background1.setBounds(0, 0, this.canvas.getViewWidth(), this.canvas.getFontSize());
        Banner banner;
        (banner = new Banner(canvas)).setBounds(0, startY, width, headerBottom + listHeight + headerBottom + 2);
        if (messageType == 1) {
            banner.setText("Tip a friend".toCharArray());
        } else if (messageType == 2) {
            banner.setText("Where are you?".toCharArray());
        }
        items[1] = banner;
        int i2 = startY + banner.height;
        int i3 = height - banner.height;
        this.form = null;
        this.form = new ScrollBox(this.canvas, this.app);
        this.form.setListener(this);
        this.form.setBounds(0, i2, width, i3);
        items[2] = this.form;
        Spacer spacer1;
        (spacer1 = new Spacer(canvas)).setBounds(0, 0, width, rowHeight);
        form.addItem(spacer1);
        int i4 = 0 + spacer1.height;
        this.toField = null;
        this.toField = new ItemList(this.canvas);
        // The To list is two lines high plus 10: at lineSpacing 12 that is 34.
        this.toField.setBounds(contentX, i4, width - contentX - contentX, (lineSpacing << 1) + 10);
        this.toField.setTitle("To:".toCharArray());
        // recipients survives a rebuild, so a list filled by loadRecipients is kept; only a fresh
        // screen gets the single empty entry.
        if (recipients == null) {
            recipients = new MenuItem[1];
            recipients[0] = new TruncatedText("".toCharArray());
        }
        toField.setItems(recipients);
        form.addItem(toField);
        int i5 = i4 + toField.height;
        Spacer spacer2;
        (spacer2 = new Spacer(canvas)).setBounds(0, i5, width, rowHeight);
        form.addItem(spacer2);
        int i6 = i5 + spacer2.height;
        messageField = null;
        messageField = new TextBox2(canvas, app);
        messageField.setRows(4);
        // Five lines high plus 10, for the four text rows plus the label: at lineSpacing 12 that
        // is 70.
        messageField.setBounds(contentX, i6, width - contentX - contentX, lineSpacing + (lineSpacing << 2) + 10);
        messageField.setLabel("Message:".toCharArray());
        if (messageType == 1) {
            messageField.setText("I would like to recommend meta friend locator to you - free maps, share location, POI and more, click on: http://download.example/pro/dl".toCharArray());
        } else if (messageType == 2) {
            messageField.setText("Where are you? please update your location in meta friend locator.".toCharArray());
        }
        form.addItem(messageField);
        int i7 = i6 + messageField.height;
        Spacer spacer3;
        (spacer3 = new Spacer(canvas)).setBounds(0, i7, width, rowHeight);
        form.addItem(spacer3);
        int i8 = i7 + spacer3.height;
        sendButton = null;
        sendButton = new ButtonWidget(canvas);
        sendButton.setLabel("Send".toCharArray());
        // The button is as wide as its label plus both margins plus 10, and it is right-aligned
        // inside the margin. A label of 30 with contentX 5 gives a width of 50 and x = 240-50-5 =
        // 185 when the width is 240.
        int i9 = sendButton.getLabelWidth() + contentX + contentX + 10;
        sendButton.setBounds(width + 0 - i9 - contentX, i8, i9, lineSpacing + 10);
        form.addItem(sendButton);
        Spacer spacer4;
        (spacer4 = new Spacer(canvas)).setBounds(0, 0, width, rowHeight);
        form.addItem(spacer4);
        form.selectItem(state);
        form.layout();
    }

    public final void show()
    {
        ScriptStack stack;
        (stack = app.getScriptStack()).pushValue(0);
        stack.pushFrame(0);
        stack.pushJump(3);
        stack.render();
        // Swaps the frame pushed above for the command that fits the current selection; any state
        // other than 1, 3 or 5 leaves frame 0 in place.
        onItemSelected(state);
        refresh();
        // The selected item is pressed here and released in hide, so the two calls have to stay
        // paired.
        form.getItem(state).press();
        canvas.flushRegion(1);
    }

    public final void hide()
    {
        form.getItem(state).release();
        ScriptStack stack;
        (stack = app.getScriptStack()).popValue();
        stack.popFrame();
        stack.popJump();
    }

    public final void onKeyPressed(int i)
    {
        if (form != null) {
            form.handleKey(i);
        }
    }

    public final void onKeyHeld(int i)
    {
        if (form != null) {
            form.handleKeys(i);
        }
    }

    public final void onPointerPressed(int i, int i1)
    {
        if (form != null) {
            form.pressAt(i, i1);
        }
    }

    public final void onPointerDragged(int i, int i1)
    {
        if (form != null) {
            form.dragTo(i, i1);
        }
    }

    public final void onPointerReleased(int i, int i1)
    {
        if (form != null) {
            form.release(i, i1);
        }
    }

    public final void onCommand(int i)
    {
        switch (i) {
        case 8:
            // One command code serves two items: on the To list it opens the picker, on the
            // message box it opens the editor.
            if (state == 1) {
                RecipientPicker picker;
                (picker = new RecipientPicker(app, canvas)).init();
                app.pushScreen(picker);
            } else if (state == 3) {
                messageField.openEditor(0, 512);
            }
            return;

        case 57:
            try {
                SettingsStore store;
                String[] aliases;
                int length;
                // Sending goes to every alias in the settings store, not to the To list selection;
                // an empty store shows a warning instead.
                if ((length = (aliases = (store = this.app.getSettingsStore()).aliases).length) <= 0) {
                    MessageScreen msg;
                    (msg = this.app.getMessageScreen()).autoHeight = true;
                    msg.setTitle("Warning".toCharArray());
                    msg.setBody("<s2><p>No recipients!</p><s2>".toCharArray());
                    msg.init();
                    this.app.pushScreen(msg);
                } else {
                    SmsController sms;
                    (sms = this.app.getSmsController()).setListener(this);
                    for (int i1 = 0;i1 < length; ++i1) {
                        // aliases is the store's own array, so the normalized numbers are written
                        // back into the settings store.
                        aliases[i1] = SmsController.normalizeNumber(aliases[i1]);
                    }
                    String text = this.messageField.getText();
                    for (int i1 = 0;i1 < length; ++i1) {
                        sms.queueMessage(aliases[i1], text);
                    }
                    AdPlayer player;
                    (player = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                    if (this.messageType == 1) {
                        player.setHint("<s2><p>Sending tip...</p><s2>".toCharArray());
                    } else if (this.messageType == 2) {
                        player.setHint("<s2><p>Sending text message...</p><s2>".toCharArray());
                    }
                    // Queueing finishes before the progress session starts and the send begins;
                    // onComplete later reports success through the same player.
                    player.startSession();
                    sms.send();
                }
            } catch (Exception e) {
                MessageScreen msg;
                (msg = this.app.getMessageScreen()).autoHeight = true;
                msg.setTitle("Error".toCharArray());
                msg.setBody("<s2><p>An error occurred, check your input!</p><s2>".toCharArray());
                msg.init();
                this.app.pushScreen(msg);
            }
            return;

        case 63:
            app.handleCommand(i);
            return;

        default:
            app.handleCommand(i);
            break;
        }
    }

    public final void onItemAction(int i, int i1, int i2, int i3)
    {
        // Action kind 2 activates: the To list and Send go through the centre soft key, and the
        // message box opens its editor directly.
        if (i3 == 2) {
            if (state == 1) {
                app.pressCenterSoftKey();
            } else if (state == 3) {
                messageField.openEditor(0, 512);
            } else if (state == 5) {
                app.pressCenterSoftKey();
            }
        }
    }

    public final void onItemSelected(int i)
    {
        this.state = i;
        ScriptStack stack = this.app.getScriptStack();
        // States 1 and 3 both offer command 8 and state 5 offers 57. Each branch pops the current
        // frame before pushing, which keeps the stack depth that hide expects.
        if (state == 1) {
        	stack.popFrame();
        	stack.pushFrame(8);
            stack.render();
        } else if (state == 3) {
        	stack.popFrame();
        	stack.pushFrame(8);
            stack.render();
        } else if (state == 5) {
        	stack.popFrame();
        	stack.pushFrame(57);
            stack.render();
        }
    }

    private void refresh()
    {
        Graphics2 graphics;
        (graphics = this.canvas.getRenderer()).setBounds(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                this.items[i].paint();
            }
        }
        // The copy covers the whole view, not just the panel.
        this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
    }

    public final void invalidate(boolean rebuild)
    {
        if (rebuild) {
            // init replaces both widgets, so the text and selection are read out first and put
            // back afterwards.
            char[] text = null;
            if (messageField != null) {
                text = messageField.getTextChars();
            }
            int savedSelection = 0;
            if (toField != null) {
                savedSelection = toField.getSelected();
            }
            init();
            if (messageField != null && text != null) {
                messageField.setText(text);
            }
            if (toField != null) {
                toField.setSelected(savedSelection);
            }
        }
        refresh();
    }

    public final void loadRecipients()
    {
        SettingsStore store;
        // tags is read at the same indices as aliases, so it needs at least as many entries.
        int length = (store = app.getSettingsStore()).aliases.length;
        recipients = null;
        recipients = new MenuItem[length];
        for (int i = 0; i < length; ++i) {
            String s;
            // An empty tag shows the bare alias; the tag "No name" becomes, for example, "No name
            // (5551234)"; any other tag is shown on its own.
            if ((s = store.tags[i]).equals("")) {
                s = store.aliases[i];
            } else if (s.equals("No name")) {
                s = new StringBuffer().append(s).append(" (").append(store.aliases[i]).append(")").toString();
            }
            this.recipients[i] = new TruncatedText(s.toCharArray());
        }
        this.toField.setItems(this.recipients);
        // Pops the top screen after refreshing the list.
        this.app.popScreen();
    }

    public final void onComplete()
    {
        // text stays null for a messageType other than 1 or 2.
        app.exitOnBack = true;
        char[] text = null;
        if (messageType == 1) {
        	text = "<s2><p>Tip sent.</p><s2>".toCharArray();
        } else if (messageType == 2) {
        	text = "<s2><p>Text message sent.</p><s2>".toCharArray();
        }
        AdPlayer player;
        (player = app.getAdPlayer()).showSuccess("Info".toCharArray(), text);
    }
}
