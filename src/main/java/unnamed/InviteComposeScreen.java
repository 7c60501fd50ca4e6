/*
 * Builds and sends SMS invitations to the numbers in the settings store's aliases array. A
 * scrolling form holds a "To:" list, a message field and a Send button, and stage records the
 * selected form item (1, 3 and 5; the even indexes are spacers). The Send command normalizes the
 * numbers and queues one message per recipient on the SmsController. It then opens a progress
 * session, sets phase 4 and registers through abortAndNotify, so onRefresh sends a handshake. When
 * the server accepts, onRequestSucceeded sets phase 2 and sends the queued messages, and
 * onComplete reports success.
 */
package unnamed;

public final class InviteComposeScreen extends EventAdapter
    implements ScreenListener, SelectionListener, TickListener, ActionListener {

    private static final int CMD_EDIT_RECIPIENTS = 8;
    private static final int CMD_SEND_INVITES = 57;

    private int sendState;

    private MainController app;
    private GameScreen canvas;
    private Widget[] components;
    private int scrollOffset;
    private int width;
    private int height;

    /**
     * Index of the selected form item: 1 is the To list, 3 the message field and 5 the Send
     * button.
     */
    private int stage;
    private ItemList toField;
    private ScrollBox form;
    private TextBox2 messageField;
    private ButtonWidget sendButton;
    private Menu menu;
    /**
     * Text placed in the message field at init; configure sets it, and invalidate carries any
     * edits across a re-init.
     */
    private String messageText;
    /**
     * The message followed by a link prefix; the Send command appends the sender and recipient
     * parts to it.
     */
    private String inviteUrl;
    private int templateId;
    /**
     * 1 at start, 4 while the handshake is pending, 2 after the server accepted and the SMS
     * messages were sent.
     */
    private int phase;
    private int retryCount;
    private SmsController inviteSender;
    /**
     * Cached To list items, kept across re-init and rebuilt by onDataUpdated; starts as one empty
     * entry.
     */
    private MenuItem[] recipientItems;

    public InviteComposeScreen(MainController app, GameScreen canvas2) {
        components = new Widget[3];
        stage = 1;
        messageText = "";
        inviteUrl = "";
        phase = 1;
        this.app = app;
        canvas = canvas2;
    }

    /**
     * Lays out the form with items added in order spacer, To list, spacer, message, spacer,
     * button, spacer, which fixes the stage numbers 1, 3 and 5.
     */
    public final void init() {
        menu = null;
        menu = new Menu();
        menu.id = 63;
        menu.items = new MenuItem[1];
        menu.items[0] = new SoftKey(85);
        canvas.getRenderer();
        int rowPadding = canvas.getListHeight();
        int canvasWidth = canvas.getLineSpacing();
        int canvasHeight = canvas.getContentX();
        int j = canvas.getRowHeight();
        int remainingHeight = canvas.getHeaderBottom();
        sendState = 0;
        width = canvas.getViewWidth();
        if (width > 640) width = 640;
        height = canvas.getViewHeight();
        // Same size cap as the other screens: at most 640 by 360, with any extra height or the
        // font size used as the top offset.
        if (height > 360) { scrollOffset = height - 360; height = 360; }
        else { scrollOffset = canvas.getFontSize(); height -= scrollOffset; }
        int k = scrollOffset; int l = width; int i1 = height;
        // Background filler
        Background background = new Background(canvas);
        background.color = 0;
        background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        components[0] = background;
        // Title: "Invitation"
        Banner banner;
        (banner = new Banner(canvas)).setBounds(0, k, l, remainingHeight + rowPadding + remainingHeight + 2);
        banner.setText("Invitation".toCharArray());
        components[1] = banner;
        k += banner.height; i1 -= banner.height;
        // Content area: scrollable form with editable fields
        form = null;
        form = new ScrollBox(canvas, app);
        form.selectItem(stage);
        form.setListener(this);
        form.setBounds(0, k, l, i1);
        components[2] = form;
        // Top spacer; items below are placed relative to the form
        Spacer spacer;
        (spacer = new Spacer(canvas)).setBounds(0, 0, l, j);
        form.addItem(spacer);
        k = 0 + spacer.height;
        // Recipient list ("To:" field)
        toField = new ItemList(canvas);
        // Fields are inset by the content x on both sides; the To list is twice the line spacing
        // plus 10 high, so 42 for a spacing of 16.
        toField.setBounds(canvasHeight, k, (l - canvasHeight) - canvasHeight, (canvasWidth << 1) + 10);
        toField.setTitle("To:".toCharArray());
        if (recipientItems == null) { recipientItems = new MenuItem[1]; recipientItems[0] = new TruncatedText("".toCharArray()); }
        toField.setItems(recipientItems);
        form.addItem(toField);
        k += toField.height;
        // Middle spacer
        Spacer spacer2;
        (spacer2 = new Spacer(canvas)).setBounds(0, k, l, j);
        form.addItem(spacer2);
        k += spacer2.height;
        // Message text field
        messageField = null;
        messageField = new TextBox2(canvas, app);
        messageField.setRows(4);
        // The message field is five line spacings plus 10 high, so 90 for a spacing of 16.
        messageField.setBounds(canvasHeight, k, (l - canvasHeight) - canvasHeight, canvasWidth + (canvasWidth << 2) + 10);
        messageField.setLabel("Message:".toCharArray());
        messageField.setText(messageText.toCharArray());
        form.addItem(messageField);
        k += messageField.height;
        // Middle spacer
        Spacer spacer3;
        (spacer3 = new Spacer(canvas)).setBounds(0, k, l, j);
        form.addItem(spacer3);
        k += spacer3.height;
        // "Send" button
        sendButton = null;
        sendButton = new ButtonWidget(canvas);
        sendButton.setLabel("Send".toCharArray());
        // The button is label width plus both insets plus 10 wide and right-aligned: view 240,
        // label 30 and inset 5 give width 50 at x 185.
        int k2 = (sendButton.getLabelWidth() + canvasHeight + canvasHeight) + 10;
        sendButton.setBounds((l + 0 - k2) - canvasHeight, k, k2, canvasWidth + 10);
        form.addItem(sendButton);
        k += sendButton.height;
        // Bottom spacer
        Spacer spacer4;
        (spacer4 = new Spacer(canvas)).setBounds(0, 0, l, j);
        form.addItem(spacer4);
        k += spacer4.height;
        // Select the current stage and lay out the form
        form.selectItem(stage);
        form.layout();
    }

    /**
     * Sets template 1 and the default message text and link prefix; the parameters are not used.
     */
    public final void configure(int size, char[] listHint) {
        templateId = 1;
        MapRecord mapRecord = app.getRecordStoreHelper().records;
        StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append(String.valueOf(mapRecord.firstName)).append(" ").append(String.valueOf(mapRecord.lastName));
        messageText = "I would like to add you as a connection in META friend locator.";
        inviteUrl = (new StringBuffer()).append(messageText).append(" To accept, go to: ").append("http://friendlocator.example/MetaServer/Invite").toString();
    }

    /**
     * Pushes this screen's script stack entries, sets the soft key for the current stage, paints,
     * then presses the current form item.
     */
    public final void show() {
        ScriptStack scriptstack;
        scriptstack = app.getScriptStack();
        scriptstack.pushValue(0);
        scriptstack.pushFrame(0);
        scriptstack.pushJump(3);
        onItemSelected(stage);
        updateDisplay();
        form.getItem(stage).press();
        canvas.flushRegion(1);
    }

    /**
     * Releases the item show pressed and pops the same three script stack entries.
     */
    public final void hide() {
        ScriptStack scriptstack;
        form.getItem(stage).release();
        scriptstack = app.getScriptStack();
        scriptstack.popValue();
        scriptstack.popFrame();
        scriptstack.popJump();
    }

    public final void onKeyPressed(int key) {
        if (form != null) form.handleKey(key);
    }
    public final void onKeyHeld(int key) {
        if (form != null) form.handleKeys(key);
    }
    public final void onPointerPressed(int x, int y) {
        if (form != null) form.pressAt(x, y);
    }
    public final void onPointerDragged(int x, int y) {
        if (form != null) form.dragTo(x, y);
    }
    public final void onPointerReleased(int x, int y) {
        if (form != null) form.release(x, y);
    }

    /**
     * Commands other than 8 and 57 go to the controller.
     */
    public final void onCommand(int selectedIndex) {
        switch (selectedIndex) {
            default:
                app.handleCommand(selectedIndex);
                return;

            // On the To list this opens the recipient picker; on the message field it opens the
            // text editor; other stages do nothing.
            case CMD_EDIT_RECIPIENTS: // recipient picker or message field, depending on stage
                if (stage == 1) {
                    RecipientPicker recipientScreen = new RecipientPicker(app, canvas);
                    recipientScreen.init();
                    app.pushScreen(recipientScreen);
                    return;
                }
                if (stage == 3)
                    messageField.openEditor(0, 512);
                return;

            case CMD_SEND_INVITES: // send invite SMS to all recipients
                try {
                    SettingsStore updateManager;
                    String recipients[];
                    int j;
                    // The recipient array is the store's own aliases array, so normalizing its
                    // elements below also changes the store.
                    if ((j = (recipients = (updateManager = this.app.getSettingsStore()).aliases).length) <= 0) {
                        MessageScreen form;
                        (form = this.app.getMessageScreen()).autoHeight = true;
                        form.setTitle("Warning".toCharArray());
                        form.setBody("<s2><p>No recipients!</p><s2>".toCharArray());
                        form.init();
                        this.app.pushScreen(form);
                        return;
                    }
                    this.inviteSender = this.app.getSmsController();
                    this.inviteSender.setListener(this);
                    // Each number is normalized in place before any message is built.
                    for (int j1 = 0; j1 < j; j1++)
                    {
                            recipients[j1] = SmsController.normalizeNumber(recipients[j1]);
                    }
                    MapRecord mapRecord1;
                    String s1 = String.valueOf((mapRecord1 = this.app.getRecordStoreHelper().records).userId);
                    String s2 = String.valueOf(mapRecord1.phone);
                    // Sender part: inviteUrl, then x, template id, x, user id, x, %2B (an encoded
                    // plus) and the phone without its first character, then x; user 42 with phone
                    // +15551234 gives "x1x42x%2B15551234x".
                    String s2b = new StringBuffer().append(this.inviteUrl).append("x").append(this.templateId).append("x").append(s1).append("x").append("%2B").append(String.valueOf(s2.substring(1, s2.length()))).append("x").toString();
                    for (int i1 = 0; i1 < j; i1++) {
                            String raw = recipients[i1];
                            // Each recipient adds %2B, its number without the first character, and
                            // ".html", so +15559876 ends the text with "%2B15559876.html".
                            String suffix = new StringBuffer().append("%2B").append(String.valueOf(raw.substring(1, raw.length()))).toString();
                            this.inviteSender.queueMessage(raw, new StringBuffer().append(s2b).append(suffix).append(".html").toString());
                    }
                    AdPlayer messageBox;
                    (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                    messageBox.setHint("<s2><p>Sending invites...</p><s2>".toCharArray());
                    messageBox.startSession();
                    // Phase 4 makes onRefresh send the handshake; the queued messages are only
                    // sent after it succeeds.
                    this.phase = 4;
                    this.retryCount = 0;
                    this.app.abortAndNotify(this);
                } catch (Exception e) {
                    MessageScreen alert;
                    (alert = this.app.getMessageScreen()).autoHeight = true;
                    alert.setTitle("Error".toCharArray());
                    alert.setBody("<s2><p>An error occurred, check your input!</p><s2>".toCharArray());
                    alert.init();
                    this.app.pushScreen(alert);
                    return;
                }
                return;
        }
    }

    /**
     * Only action 2 does anything: on the To list or Send button it presses the middle soft key,
     * which runs the command onItemSelected set; on the message field it opens the editor.
     */
    public final void onItemAction(int j, int k, int l, int stageChoice)
    {
        if(stageChoice != 1) {
            if(stageChoice == 2) {
                if(stage != 1) {
                    if(stage != 3) {
                        if(stage == 5) app.pressCenterSoftKey();
                    } else messageField.openEditor(0, 512);
                } else app.pressCenterSoftKey();
            } 
        }
    }

    /**
     * Records the selected item and sets the middle soft key: command 8 for the To list and
     * message field, 57 for Send; spacers leave it unchanged.
     */
    public final void onItemSelected(int animFrame) {
        ScriptStack reporter;
        stage = animFrame;
        reporter = app.getScriptStack();
        if (stage == 1) {
            reporter.popFrame();
            reporter.pushFrame(8);
            reporter.render();
        } else if (stage == 3) {
            reporter.popFrame();
            reporter.pushFrame(8);
            reporter.render();
        } else if (stage == 5) {
            reporter.popFrame();
            reporter.pushFrame(57);
            reporter.render();
        }
    }

    private void updateDisplay() {
        Graphics2 graphics2;
        (graphics2 = canvas.getRenderer()).setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
        for (int i = 0; i < components.length; i++) {
            if (components[i] != null) components[i].paint();
        }
        canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
    }

    /**
     * init resets the message field to messageText, so the typed text is read first and restored
     * after the rebuild.
     */
    public final void invalidate(boolean flag) {
        if (flag) {
            char[] chars = null;
            if (messageField != null) chars = messageField.getTextChars();
            init();
            if (messageField != null && chars != null) messageField.setText(chars);
        }
        updateDisplay();
    }

    /**
     * Runs only after onRequestSucceeded set phase 2; it sets the controller's exitOnBack, shows a
     * success message and drops the sender.
     */
    public final void onComplete() {
        if (phase == 2) {
            app.exitOnBack = true;
            char[] messages = "<s2><p>Invites sent.</p><s2>".toCharArray();
            AdPlayer messageBox;
            (messageBox = app.getAdPlayer()).showSuccess("Info".toCharArray(), messages);
            inviteSender = null;
        }
    }

    /**
     * Rebuilds the To list with one label per alias, then pops the top screen.
     */
    public final void onDataUpdated() {
        SettingsStore store;
        int nameIndex = (store = this.app.getSettingsStore()).aliases.length;
        this.recipientItems = null;
        this.recipientItems = new MenuItem[nameIndex];
        for (int j = 0; j < nameIndex; j++) {
            String name;
            // Labels come from the matching tag: an empty tag shows the number, "No name" becomes
            // "No name (number)", and any other tag is shown as is.
            if ((name = store.tags[j]).equals("")) {
                name = store.aliases[j];
            } else if (name.equals("No name")) {
                name = (new StringBuffer()).append(name).append(" (").append(store.aliases[j]).append(")").toString();
            }
            this.recipientItems[j] = new TruncatedText(name.toCharArray());
        }
        this.toField.setItems(this.recipientItems);
        this.app.popScreen();
    }

    public final void onRefresh() {
        retryCount = 0;
        notifyPhase();
    }

    /**
     * Only phase 4 sends anything, a handshake; in other phases the callbacks send nothing.
     */
    private void notifyPhase() {
        if (phase == 4) app.getDataLoader().sendHandshake(this);
    }

    /**
     * Failure before sending: one retry by registering again, then the session closes and 501
     * leads to the offline prompt, anything else to the last error.
     */
    public final void onRefreshAt(int error) {
        AdPlayer messageBox;
        app.removeTickListener(null);
        if (retryCount <= 0) {
            retryCount++;
            app.abortAndNotify(this);
            return;
        }
        (messageBox = app.getAdPlayer()).finishSession();
        if (error == 501) {
            app.askOfflineMode();
        } else {
            app.showLastError();
        }
        retryCount = 0;
    }

    /**
     * Failure of the sent handshake: resent while retryCount is below 2 unless the code is 501,
     * then the session closes and an error is shown.
     */
    public final void onSelectIndex(int error) {
        app.removeSelectionListener(null);
        if (retryCount < 2 && error != 501) {
            retryCount++;
            notifyPhase();
            return;
        }
        AdPlayer messageBox;
        (messageBox = app.getAdPlayer()).finishSession();
        if (error == 501) {
            app.askOfflineMode();
        } else {
            app.showLastError();
        }
        retryCount = 0;
    }

    public final void onSelect() {
    }

    /**
     * The user cancelled the progress session, so it is closed and this screen stops listening.
     */
    public final void onCancel() {
        app.removeSelectionListener(null);
        AdPlayer messageBox;
        (messageBox = app.getAdPlayer()).finishSession();
    }

    public final void onClose() {
        app.removeSelectionListener(null);
    }

    /**
     * The server accepted the invites; queued SMS messages are now sent and phase 2 makes
     * onComplete report success.
     */
    public final void onRequestSucceeded() {
        phase = 2;
        // inviteSender was set and filled by the Send command before the handshake, so it is not
        // null here.
        inviteSender.send();
    }
}
