/*
 * Builds and runs a feedback screen: a scroll box holding two multi-line text fields, a
 * five-option rating list and a send button, under a banner and a top strip. init lays out the
 * widgets, and show and hide push and pop soft-key state on the app's script stack as a pair. Key
 * and pointer events go to the scroll box, whose selection callbacks update currentPage and the
 * soft keys. Sending writes both texts and the chosen rating label into the app's shared output
 * buffer and hands the bytes to the app's sendRequest. The failure callbacks resend, counted by
 * retries, before an error is shown.
 */
package unnamed;

import java.io.DataOutputStream;

public final class FeedbackForm extends EventAdapter implements ActionListener, TickListener, SelectionListener {
    private MainController app;
    private GameScreen canvas;
    /**
     * Painted in index order by layoutItems: the top strip, then the banner, then the scroll box,
     * so later entries draw over earlier ones.
     */
    private Widget[] items = new Widget[3];
    private int pageIndex;
    private int topOffset;
    private int width;
    private int height;
    /**
     * Index of the selected row inside the scroll box, not a page number. Rows are added as
     * spacer, problem field (1), spacer, rating (3), spacer, why field (5), spacer, send button
     * (7), spacer, so the odd values 1, 3, 5 and 7 are the interactive rows and the default 1
     * starts on the problem field.
     */
    private int currentPage = 1;
    private ScrollBox mainForm;
    private TextBox2 problemField;
    private TextBox2 whyField;
    private ButtonWidget sendButton;
    private ListItem ratingChoice;
    private OptionsScreen popup;
    private MenuItem[] ratingOptions;
    /**
     * Index into ratingOptions; 2 selects the middle option of the five. It survives init, which
     * reads it rather than resetting it.
     */
    private int ratingIndex = 2;
    private Menu root;
    /**
     * Counts resend attempts after a failure; it is set back to 0 when a send starts and after an
     * error is reported.
     */
    private int retries;

    public FeedbackForm(MainController app, GameScreen canvas) {
        this.app = app;
        this.canvas = canvas;
    }

    /**
     * Rebuilds every widget from scratch, so any typed text is lost unless the caller saves and
     * restores it, as invalidate does.
     */
    public final void init() {
        this.root = null;
        this.root = new Menu();
        this.root.id = 63;
        this.root.items = new MenuItem[1];
        this.root.items[0] = new SoftKey(85);
        this.canvas.getRenderer();
        int listHeight = this.canvas.getListHeight();
        int lineSpacing = this.canvas.getLineSpacing();
        int contentX = this.canvas.getContentX();
        int rowHeight = this.canvas.getRowHeight();
        int headerBottom = this.canvas.getHeaderBottom();
        this.pageIndex = 0;
        this.width = this.canvas.getViewWidth();
        // The form is capped at 640 wide and 360 high. For a 480x800 view the width stays 480,
        // topOffset becomes 440 and height 360, so the form sits at the bottom. For a 480x300 view
        // topOffset is the font size and the height shrinks by the same amount.
        if (this.width > 640) {
            this.width = 640;
        }

        this.height = this.canvas.getViewHeight();
        if (this.height > 360) {
            this.topOffset = this.height - 360;
            this.height = 360;
        } else {
            this.topOffset = this.canvas.getFontSize();
            this.height -= this.topOffset;
        }

        int y = this.topOffset;
        int w = this.width;
        int h = this.height;
        Background background;
        (background = new Background(this.canvas)).color = 0;
        // The top strip always spans the full view width and one font-size high at y 0, even when
        // the form width was capped.
        background.setBounds(0, 0, this.canvas.getViewWidth(), this.canvas.getFontSize());
        this.items[0] = background;
        Banner banner;
        (banner = new Banner(this.canvas)).setBounds(0, y, w, headerBottom + listHeight + headerBottom + 2);
        banner.setText("Send us your feedback".toCharArray());
        this.items[1] = banner;
        // The scroll box takes whatever height is left below the banner.
        y += banner.height;
        h -= banner.height;
        this.mainForm = null;
        this.mainForm = new ScrollBox(this.canvas, this.app);
        // The scroll box is given the current selection before its rows exist; the same call is
        // repeated after the rows are added.
        this.mainForm.selectItem(this.currentPage);
        this.mainForm.setListener(this);
        this.mainForm.setBounds(0, y, w, h);
        this.items[2] = this.mainForm;
        y = this.mainForm.height;
        h = this.mainForm.height;
        // Rows inside the scroll box are placed relative to its own top
        Spacer spacer;
        (spacer = new Spacer(this.canvas)).setBounds(0, 0, w, rowHeight);
        this.mainForm.addItem(spacer);
        int rowY = 0 + spacer.height;
        this.problemField = null;
        this.problemField = new TextBox2(this.canvas, this.app);
        this.problemField.setRows(2);
        // Height is three line spacings plus 10, for example 70 when lineSpacing is 20. Both text
        // fields use contentX as a margin on each side.
        this.problemField.setBounds(contentX, rowY, w - contentX - contentX, lineSpacing + (lineSpacing << 1) + 10);
        this.problemField.setHint("Report a problem:".toCharArray());
        this.problemField.setText("".toCharArray());
        this.mainForm.addItem(this.problemField);
        rowY += this.problemField.height;
        (spacer = new Spacer(this.canvas)).setBounds(0, rowY, w, rowHeight);
        this.mainForm.addItem(spacer);
        rowY += spacer.height;
        this.ratingChoice = null;
        this.ratingChoice = new ListItem(this.canvas, this.app);
        // The rating row is two line spacings plus 10 high, for example 50 when lineSpacing is 20.
        this.ratingChoice.setBounds(contentX, rowY, w - contentX - contentX, (lineSpacing << 1) + 10);
        this.ratingChoice.setText("Do you like META?".toCharArray());
        // The same five items feed both the inline list and the options popup, and sendFeedback
        // writes the text of the entry at ratingIndex.
        this.ratingOptions = new MenuItem[5];
        this.ratingOptions[0] = new TruncatedText("No, very bad".toCharArray());
        this.ratingOptions[1] = new TruncatedText("No, not good".toCharArray());
        this.ratingOptions[2] = new TruncatedText("I don't know".toCharArray());
        this.ratingOptions[3] = new TruncatedText("Yes, good".toCharArray());
        this.ratingOptions[4] = new TruncatedText("Yes, very good".toCharArray());
        this.ratingChoice.setRenderers(this.ratingOptions);
        this.ratingChoice.setIndex(this.ratingIndex);
        this.mainForm.addItem(this.ratingChoice);
        rowY += this.ratingChoice.height;
        (spacer = new Spacer(this.canvas)).setBounds(0, rowY, w, rowHeight);
        this.mainForm.addItem(spacer);
        rowY += spacer.height;
        this.whyField = null;
        this.whyField = new TextBox2(this.canvas, this.app);
        this.whyField.setRows(2);
        this.whyField.setBounds(contentX, rowY, w - contentX - contentX, lineSpacing + (lineSpacing << 1) + 10);
        this.whyField.setHint("Why?".toCharArray());
        this.whyField.setText("".toCharArray());
        this.mainForm.addItem(this.whyField);
        rowY += this.whyField.height;
        (spacer = new Spacer(this.canvas)).setBounds(0, rowY, w, rowHeight);
        this.mainForm.addItem(spacer);
        rowY += spacer.height;
        this.sendButton = null;
        this.sendButton = new ButtonWidget(this.canvas);
        this.sendButton.setLabel("Send".toCharArray());
        // The button is sized to its label plus contentX padding on each side and 10 more, then
        // right-aligned with a contentX gap from the right edge.
        int buttonWidth = this.sendButton.getLabelWidth() + contentX + contentX + 10;
        this.sendButton.setBounds(w + 0 - buttonWidth - contentX, rowY, buttonWidth, lineSpacing + 10);
        this.mainForm.addItem(this.sendButton);
        rowY += this.sendButton.height;
        (spacer = new Spacer(this.canvas)).setBounds(0, 0, w, rowHeight);
        this.mainForm.addItem(spacer);
        rowY += spacer.height;
        this.mainForm.selectItem(this.currentPage);
        this.mainForm.layout();
    }

    public final void show() {
        ScriptStack layout;
        (layout = this.app.getScriptStack()).pushValue(0);
        layout.pushFrame(0);
        layout.pushJump(3);
        // Re-applies the soft-key frame for the remembered row before painting, so the keys match
        // the selection on re-entry.
        this.onItemSelected(this.currentPage);
        this.layoutItems();
        this.mainForm.getItem(this.currentPage).press();
        this.canvas.flushRegion(1);
    }

    public final void hide() {
        this.mainForm.getItem(this.currentPage).release();
        ScriptStack layout;
        (layout = this.app.getScriptStack()).popValue();
        layout.popFrame();
        layout.popJump();
    }

    public final void onKeyPressed(int keyCode) {
        // Each input handler forwards only after init has created the scroll box; before that,
        // events are ignored.
        if (this.mainForm != null) {
            this.mainForm.handleKey(keyCode);
        }

    }

    public final void onKeyHeld(int keyCode) {
        if (this.mainForm != null) {
            this.mainForm.handleKeys(keyCode);
        }

    }

    public final void onPointerPressed(int x, int y) {
        if (this.mainForm != null) {
            this.mainForm.pressAt(x, y);
        }

    }

    public final void onPointerDragged(int x, int y) {
        if (this.mainForm != null) {
            this.mainForm.dragTo(x, y);
        }

    }

    public final void onPointerReleased(int x, int y) {
        if (this.mainForm != null) {
            this.mainForm.release(x, y);
        }

    }

    public final void onCommand(int command) {
        switch (command) {
            // Reuses the popup if one exists; setRatingIndex clears it after a choice so the next
            // open builds a fresh one. The popup starts on the current rating.
            case 2:
                if (this.popup == null) {
                    this.popup = new OptionsScreen(this.app, this.canvas);
                }

                this.popup.setItems(this.ratingOptions);
                this.popup.setSelection(this.ratingIndex);
                this.popup.init();
                this.app.pushScreen(this.popup);
                return;
            case 8:
                // Opens the editor of the text field on the selected row. On any other row this
                // command does nothing.
                if (this.currentPage == 1) {
                    this.problemField.openEditor(0, 2048);
                    return;
                }

                if (this.currentPage == 5) {
                    this.whyField.openEditor(0, 2048);
                    return;
                }
                break;
            case 57: {
                AdPlayer messageBox;
                (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                messageBox.setHint("<s2><p>Sending feedback....</p><s2>".toCharArray());
                // Shows a progress message and resets the retry count before the app is asked to
                // start the exchange.
                messageBox.startSession();
                this.retries = 0;
                this.app.abortAndNotify(this);
                return;
            }
            case 63:
                this.app.handleCommand(command);
                return;
            default:
                this.app.handleCommand(command);
                break;
        }
    }

    public final void onItemAction(int item, int x, int y, int eventType) {
        // Only event type 2 acts: text rows open their editor, and the rating and send rows
        // trigger the center soft key.
        if (eventType == 2) {
            if (this.currentPage == 1) {
                this.problemField.openEditor(0, 2048);
            } else if (this.currentPage == 3) {
                this.app.pressCenterSoftKey();
            } else if (this.currentPage == 5) {
                this.whyField.openEditor(0, 2048);
            } else if (this.currentPage == 7) {
                this.app.pressCenterSoftKey();
            }
        }

    }

    /**
     * Swaps the top script-stack value and frame to match the new row. The problem and why rows
     * push 8, the rating row 2 and the send button 57, the same values onCommand handles. Spacer
     * rows leave the soft keys as they were.
     */
    public final void onItemSelected(int page) {
        this.currentPage = page;
        ScriptStack layout = this.app.getScriptStack();
        if (this.currentPage == 1) {
            layout.popValue();
            layout.pushValue(0);
            layout.popFrame();
            layout.pushFrame(8);
            layout.render();
        } else if (this.currentPage == 3) {
            layout.popValue();
            layout.pushValue(0);
            layout.popFrame();
            layout.pushFrame(2);
            layout.render();
        }

        if (this.currentPage == 5) {
            layout.popValue();
            layout.pushValue(0);
            layout.popFrame();
            layout.pushFrame(8);
            layout.render();
        } else if (this.currentPage == 7) {
            layout.popValue();
            layout.pushValue(0);
            layout.popFrame();
            layout.pushFrame(57);
            layout.render();
        }
    }

    private void layoutItems() {
        Graphics2 renderer = this.canvas.getRenderer();
        // The renderer bounds are one pixel smaller than the view on each axis, while the final
        // buffer copy covers the full view.
        renderer.setBounds(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);

        for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                this.items[i].paint();
            }
        }

        this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
    }

    public final void invalidate(boolean rebuild) {
        // Keeps both fields' text across init, which clears them, so a rebuild, for example after
        // a size change, does not lose typed input.
        if (rebuild) {
            char[] problemText = null;
            if (this.problemField != null) {
                problemText = this.problemField.getTextChars();
            }

            char[] whyText = null;
            if (this.whyField != null) {
                whyText = this.whyField.getTextChars();
            }

            this.init();
            if (this.problemField != null && problemText != null) {
                this.problemField.setText(problemText);
            }

            if (this.whyField != null && whyText != null) {
                this.whyField.setText(whyText);
            }

            if (this.ratingChoice != null) {
                this.ratingChoice.setIndex(this.ratingIndex);
            }
        }

        this.layoutItems();
    }

    public final void onRefresh() {
        this.retries = 0;
        this.sendFeedback();
    }

    private void sendFeedback() {
        try {
            // The buffer and stream belong to the app and are shared, so the buffer is reset first
            // to drop bytes left by an earlier request.
            this.app.outBuffer.reset();
            DataOutputStream out;
            // Request header followed by the feedback fields
            (out = this.app.outStream).writeByte(39);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(26);
            // The client id comes right after the header bytes. It is followed by the user id, or
            // 0 when no one is signed in, so the field layout stays the same either way.
            out.writeInt(Clock.getClientId());
            if (this.app.getRecordStoreHelper().records != null) {
                out.writeInt(this.app.getRecordStoreHelper().records.userId);
            } else {
                out.writeInt(0);
            }

            // writeUTF puts a two-byte length before each string's bytes, and the order here is
            // problem text, rating label, then why text.
            out.writeUTF(this.problemField.getText());
            out.writeUTF(String.valueOf(((TruncatedText)this.ratingOptions[this.ratingIndex]).text));
            out.writeUTF(this.whyField.getText());
            out.flush();
            this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://feedback.example/MetaServer/MetaServlet");
        } catch (Exception e) {
            this.app.reportError(600, "Client application error.", "MSG: 600");
        }
    }

    /**
     * Allows one extra attempt: with retries at 0 it becomes 1 and the exchange restarts. A second
     * failure ends the session and shows the offline prompt for code 501 or the last error
     * otherwise.
     */
    public final void onRefreshAt(int code) {
        this.app.removeTickListener(null);
        if (this.retries <= 0) {
            ++this.retries;
            this.app.abortAndNotify(this);
            return;
        }

        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).finishSession();
        if (code == 501) {
            this.app.askOfflineMode();
        } else {
            this.app.showLastError();
        }

        this.retries = 0;
    }

    public final void onSelectIndex(int code) {
        this.app.removeSelectionListener(null);
        // Resends up to twice: the first failure raises retries from 0 to 1, the second to 2, and
        // the third reports the error, for three sends in total. Code 501 skips the resends and
        // goes straight to the offline prompt.
        if (this.retries < 2 && code != 501) {
            ++this.retries;
            this.sendFeedback();
            return;
        }

        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).finishSession();
        if (code == 501) {
            this.app.askOfflineMode();
        } else {
            this.app.showLastError();
        }

        this.retries = 0;
    }

    public final void onSelect() {
    }

    /**
     * Unlike onClose, cancelling also closes the progress message.
     */
    public final void onCancel() {
        this.app.removeSelectionListener(null);
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).finishSession();
    }

    public final void onClose() {
        this.app.removeSelectionListener(null);
    }

    public final void proceed() {
        // Sets the app flag first, then replaces the progress message with the success message.
        this.app.exitOnBack = true;
        char[] message = "<s2><p>Feedback sent.</p><s2>".toCharArray();
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).showSuccess("Info".toCharArray(), message);
    }

    public final void setRatingIndex(int index) {
        this.ratingIndex = index;
        this.ratingChoice.setIndex(index);
        // Closes the options popup and drops the reference, so the next rating command creates a
        // new popup.
        this.app.popScreen();
        this.popup = null;
    }
}
