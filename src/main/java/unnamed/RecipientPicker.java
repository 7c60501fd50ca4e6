package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class RecipientPicker extends EventAdapter implements ScreenListener, MenuListener, CommandListener {
    private MainController midlet;
    private GameScreen display;
    private ListWidget list;
    private Widget[] items = new Widget[3];
    private int width;
    private int height;
    private int offsetY;
    private int placement;
    private int selectedIndex;
    private boolean editingNumber;
    private String pendingNumber;  // checked number that lacks a country code
    private int pendingIndex;
    private ContactPickerForm picker;  // contact picker opened from the list
    private Menu menu;
    private TextBox phoneBox;
    private Command cancelCommand;
    private Command okCommand;

    public RecipientPicker(MainController m, GameScreen cnv) {
        this.midlet = m;
        this.display = cnv;
    }

    // lay out background, title label and recipient list
    public final void init() {
        int listY = display.getListHeight();
        int rowH = listY;
        int topY = display.getHeaderBottom();
        selectedIndex = 0;
        width = display.getViewWidth();
        height = display.getViewHeight();
        
        // The layout is capped at 640 by 360; extra height becomes top offset.
        if (width > 640) {
        	width = 640;
        }
        
        if (height > 360) {
        	offsetY = height - 360;
        	height = 360;
        } else {
        	// On smaller screens the top offset is one font height, reserved for the background
        	// strip.
        	offsetY = display.getFontSize();
        	height -= offsetY;
        }
        
        int y = offsetY;

        // background
        Background bg = new Background(display);
        bg.color = 0;
        bg.setBounds(0, 0, display.getViewWidth(), display.getFontSize());
        items[0] = bg;

        // title label
        Banner lbl = new Banner(display);
        // Label height is two header gaps, one list row and 2 extra pixels.
        lbl.setBounds(0, y, width, topY + rowH + topY + 2);
        lbl.setText("Select recipients".toCharArray());
        items[1] = lbl;
        y += lbl.height;
        
        // The list fills what remains of the capped height below the label.
        int h = height - lbl.height;

        // the recipient list: two action rows, then one row per stored recipient
        list = null;
        list = new ListWidget(midlet, display);
        list.setListener(this);
        list.setBounds(0, y, width, h);
        rebuildItems();
        // Restoring placement keeps the previous selection after a relayout.
        list.setSelectedIndex(placement);
        items[2] = list;

        // lazily create the options menu once
        if (menu == null) {
            menu = new Menu();
            menu.id = 63;
            // The menu holds two options whose ids, 138 and 8, match the command cases handled in
            // onCommand(int).
            menu.items = new MenuItem[2];
            menu.items[0] = new SoftKey(138);
            menu.items[1] = new SoftKey(8);
        }
    }

    // Called when returning to this screen: push this screen's softkey values
    // onto the command-bar stack
    public final void show() {
        ScriptStack tl = midlet.getScriptStack();
        tl.pushValue(123);
        tl.pushFrame(0);
        // These three pushes are undone by the three pops in hide(), so the pairs must stay balanced.
        tl.pushJump(3);
        onSelectionChanged(placement);
        refreshDisplay();
        display.flushRegion(1);
    }

    public final void hide() {
        ScriptStack tl = midlet.getScriptStack();
        tl.popValue();
        tl.popFrame();
        tl.popJump();
    }

    public final void onItemActivated(int type) {
        midlet.pressCenterSoftKey();
    }

    // updateMenu: set placement index + update command-bar softkey frames
    public final void onSelectionChanged(int idx) {
        placement = idx;
        ScriptStack tl;
        
        // Both action rows show the same softkeys; only a recipient row gets the options menu.
        if (placement == 0) {
        	tl = midlet.getScriptStack();
            tl.popValue();
            tl.pushValue(123);
            tl.popFrame();
            tl.pushFrame(2);
        } else if (placement == 1) {
            tl = midlet.getScriptStack();
            tl.popValue();
            tl.pushValue(123);
            tl.popFrame();
            tl.pushFrame(2);
        } else {
        	// With no recipient rows, the command bar is left untouched and not re-rendered.
        	if (list.getItemCount() <= 2) {
        		return;
        	}
        	
            tl = midlet.getScriptStack();
            midlet.getMenuScreen().setMenu(menu);
            midlet.getMenuScreen().requestRepaint(true);
            tl.popValue();
            tl.pushValue(63);
            
            // Rows from index 2 on are always DualLabelRadioRenderer as built by rebuildItems.
            DualLabelRadioRenderer dvr = (DualLabelRadioRenderer)list.getItem(idx);
            tl.popFrame();
            // A checked row offers command 76 to uncheck, an unchecked row offers 50 to check.
            if (dvr.crossed) {
            	tl.pushFrame(76);
            } else {
            	tl.pushFrame(50);
            }
        }
        
        tl.render();
    }

    public final void onKeyPressed(int key) {
        if (list != null) {
        	list.keyPressed(key);
        }
    }

    public final void onKeyReleased(int key) {
        if (list != null) {
        	list.resetKeyCycle();
        }
    }

    public final void onKeyHeld(int key) {
        if (list != null) {
        	list.handleKeyActions(key);
        }
    }

    public final void onPointerPressed(int sx, int sy) {
        if (list != null) {
        	list.pointerPressed(sx, sy);
        }
    }

    public final void onPointerDragged(int sx, int sy) {
        if (list != null) {
        	list.pointerDragged(sx, sy);
        }
    }

    public final void onPointerReleased(int sx, int sy) {
        if (list != null) {
        	list.pointerReleased(sx);
        }
    }

    public final void onCommand(int cmd) {
    	switch (cmd) {
		case 2:
	        // select on one of the two action rows
	        if (placement == 0) {
	            // open the contact picker as a new screen on the stack
	            picker = new ContactPickerForm(midlet, display);
	            picker.setListener(this);
	            picker.init();
	            midlet.pushScreen(picker);
	        } else if (placement == 1) {
	            // enter a new phone number in a text box
	            editingNumber = false;
	            // Clearing editingNumber makes OK append a new recipient instead of editing the
	            // selected row.
	            showPhoneInput("", 3);
	        }	
			break;
		case 3:
			midlet.popScreen();
			break;
		case 8:
	        // edit the phone number of the currently selected row
	        midlet.popScreen();
	        editingNumber = true;
	        DualLabelRadioRenderer editing = (DualLabelRadioRenderer)list.getSelectedItem();
	        showPhoneInput(String.valueOf(editing.secondText), 3);
			break;
        case 50: {
        	DualLabelRadioRenderer dvr = (DualLabelRadioRenderer)list.getSelectedItem();
            dvr.crossed = true;
            // Row index minus the two action rows gives the index in the store arrays.
            midlet.getSettingsStore().checks[placement - 2] = true;
            ScriptStack tl = midlet.getScriptStack();
            tl.popFrame();
            tl.pushFrame(76);
            tl.render();
            refreshDisplay();
            display.flushRegion(1);
        	break;
        }
		case 63:
			midlet.handleCommand(cmd);	
			break;
		case 76: {
			DualLabelRadioRenderer dvr = (DualLabelRadioRenderer)list.getSelectedItem();
			dvr.crossed = false;
			midlet.getSettingsStore().checks[placement - 2] = false;
			ScriptStack tl = midlet.getScriptStack();
			tl.popFrame();
			tl.pushFrame(50);
			tl.render();
			refreshDisplay();
			display.flushRegion(1);
			break;
		}
		case 123:
			validateNumbers();
			break;
		case 138:
			midlet.popScreen();
			// The menu screen is popped before validation so an alert pushes on top of this
			// screen.
			validateNumbers();
			break;
		default:
			break;
		}
    }
    
    private void showPhoneInput(String initialDigits, int inputMode) {
        phoneBox = new TextBox("Phone number", initialDigits, 50, 3);
        okCommand = new Command("OK", Command.OK, 0);
        cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        phoneBox.addCommand(cancelCommand);
        phoneBox.addCommand(okCommand);
        phoneBox.setCommandListener(this);
        display.showDisplayable(phoneBox);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == cancelCommand) {
            display.showDisplayable(display);
            phoneBox = null;
        } else if (cmd == okCommand) {
            // read entered digits, replacing characters above U+00FF with '?'
            char[] digitBuf = phoneBox.getString().toCharArray();
            for (int k = 0; k < digitBuf.length; k++) {
                char ch = digitBuf[k];
                // Example: a character above U+00FF becomes '?', so the stored number holds only
                // Latin-1 text.
                if (ch > 0xFF) digitBuf[k] = '?';
            }
            if (!editingNumber) {
                // append the entered phone number as a fresh recipient.
                // If the number already exists in the recipient list, nothing is added.
                String added = String.valueOf(digitBuf);
                SettingsStore rs = midlet.getSettingsStore();
                String[] rTags = rs.labels;
                String[] rAliases = rs.notes;
                boolean[] rChecks = rs.checks;
                int rn = rTags.length;
                int rdup = 0;
                // A number equal to an existing one leaves the arrays at their old length and adds
                // nothing.
                for (int i = 0; i < rn; i++) {
                    if (added != null && added.equals(rAliases[i])) { rdup = 1; break; }
                }
                int rgrow = rdup == 0 ? 1 : 0;
                String[] rNt = new String[rn + rgrow];
                String[] rNa = new String[rn + rgrow];
                boolean[] rNck = new boolean[rn + rgrow];
                System.arraycopy(rTags, 0, rNt, 0, rn);
                System.arraycopy(rAliases, 0, rNa, 0, rn);
                System.arraycopy(rChecks, 0, rNck, 0, rn);
                int rdup2 = 0;
                for (int i = 0; i < rn; i++) {
                    if (added != null && added.equals(rAliases[i])) { rdup2 = 1; break; }
                }
                if (rdup2 == 0) {
                    rNt[rn] = "No name";
                    rNa[rn] = added;
                    // New recipients are always checked and labelled "No name".
                    rNck[rn] = true;
                }
                rs.labels = null;
                rs.notes = null;
                rs.checks = null;
                rs.labels = rNt;
                rs.notes = rNa;
                rs.checks = rNck;
                this.rebuildItems();
            } else {
                // in-place edit -- overwrite the number of the currently selected row
                DualLabelRadioRenderer dvr = (DualLabelRadioRenderer)list.getSelectedItem();
                // The row and the store's notes both take the new number.
                dvr.secondText = digitBuf;
                midlet.getSettingsStore().notes[placement - 2] = String.valueOf(digitBuf);
            }
            display.showDisplayable(display);
            phoneBox = null;
        }
        // Repaint runs for both OK and Cancel.
        refreshDisplay();
        display.flushRegion(1);
    }

    // clear the frame then render each visible form item
    private void refreshDisplay() {
        Graphics2 gx = display.getRenderer();
        gx.setBounds(0, 0, display.getViewWidth() - 1, display.getViewHeight() - 1);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) items[i].paint();
        }
        display.drawBuffer(0, 0, display.getViewWidth(), display.getViewHeight());
    }

    // rebuild the layout when requested, then repaint
    public final void invalidate(boolean changed) {
        if (changed) {
        	init();
        }
        refreshDisplay();
    }

    // contact picker completed -- merge selected names/phones into the recipient list
    public final void onComplete() {
        String[] nw = picker.selectedNames;
        String[] tel = picker.selectedValues;
        int tc = 0;
        if (tel != null) {
            tc = tel.length;
        }
        SettingsStore rs = this.midlet.getSettingsStore();
        String[] rTags = rs.labels;
        String[] rAliases = rs.notes;
        boolean[] rChecks = rs.checks;
        int rn = rTags.length;
        int rdup = 0;
        // The first pass counts non-duplicates so the new arrays are sized exactly. Numbers are
        // checked only against existing entries, so a number picked twice is added twice; the
        // unfilled (null) slots of the picker's arrays are skipped.
        for (int k = 0; k < tc; k++) {
            String v = tel[k];
            int dup = 0;
            for (int i = 0; i < rn; i++) {
                if (v != null && v.equals(rAliases[i])) { dup = 1; break; }
            }
            if (dup == 0 && v != null) rdup++;
        }
        String[] rNt = new String[rn + rdup];
        String[] rNa = new String[rn + rdup];
        boolean[] rNck = new boolean[rn + rdup];
        System.arraycopy(rTags, 0, rNt, 0, rn);
        System.arraycopy(rAliases, 0, rNa, 0, rn);
        System.arraycopy(rChecks, 0, rNck, 0, rn);
        int ndx = rn;
        for (int k = 0; k < tc; k++) {
            String v = tel[k];
            int dup = 0;
            for (int i = 0; i < rn; i++) {
                if (v != null && v.equals(rAliases[i])) { dup = 1; break; }
            }
            if (dup == 0 && v != null) {
                // nw is indexed by the same k as tel, so both arrays must have matching length.
                rNt[ndx] = nw[k];
                rNa[ndx] = v;
                rNck[ndx] = true;
                ndx++;
            }
        }
        rs.labels = null;
        rs.notes = null;
        rs.checks = null;
        rs.labels = rNt;
        rs.notes = rNa;
        rs.checks = rNck;
        this.rebuildItems();
        
        // The picker is popped only after the store and list are rebuilt.
        midlet.popScreen();
    }

    // rebuild list choices from the current recipient store
    private void rebuildItems() {
        SettingsStore rs = midlet.getSettingsStore();
        String[] labels = rs.labels;
        String[] aliases = rs.notes;
        boolean[] chk = rs.checks;
        int rn = 0;
        if (aliases != null) {
        	rn = aliases.length;
        }
        // Two fixed action rows come first, so recipient i is at list index i + 2.
        MenuItem[] opts = new MenuItem[rn + 2];
        opts[0] = new TruncatedText("Look-up contacts".toCharArray());
        opts[1] = new TruncatedText("Enter phone number".toCharArray());
        for (int i = 0; i < rn; i++) {
            // labels, notes and checks are assumed to have the same length as notes.
            opts[i + 2] = new DualLabelRadioRenderer(labels[i].toCharArray(), aliases[i].toCharArray(), display, true, chk[i]);
        }
        list.setItems(opts);
    }

    // store the checked flags; if a checked number lacks a '+' country code show an
    // alert, otherwise copy the checked names and numbers and notify the previous screen
    private void validateNumbers() {
        SettingsStore eo = midlet.getSettingsStore();
        int n = list.getItemCount();
        int startIdx = 2;
        if (n - startIdx > 0) {
            SettingsStore checkStore = this.midlet.getSettingsStore();
            int rowCount = this.list.getItemCount();
            this.midlet.getSmsController();
            boolean ok = true;
            // Only checked numbers are tested; the first one without '+' after normalisation stops
            // the scan.
            for (int i = startIdx; i < rowCount; i++) {
                MenuItem cit = this.list.getItem(i);
                if (cit instanceof DualLabelRadioRenderer) {
                    DualLabelRadioRenderer dvr = (DualLabelRadioRenderer) cit;
                    checkStore.checks[i - startIdx] = dvr.crossed;
                    if (dvr.crossed) {
                        this.pendingNumber = String.valueOf(dvr.secondText);
                        this.pendingNumber = SmsController.normalizeNumber(this.pendingNumber);
                        // An empty normalised number counts as lacking a country code.
                        if (this.pendingNumber.length() == 0 || this.pendingNumber.charAt(0) != '+') {
                            ok = false;
                            // pendingIndex and pendingNumber are kept for setPrefixedNumber when the user
                            // picks a country code.
                            this.pendingIndex = i - startIdx;
                            break;
                        }
                    }
                }
            }
            if (!ok) {
                MessageScreen alert = this.midlet.alertForm;
                alert.autoHeight = true;
				alert.setTitle("Info".toCharArray());
				alert
						.setBody(new StringBuffer()
								.append(
										"<s2><p>All phone numbers must include country code. ")
								.append(this.pendingNumber).append(
										" does not include country code.</p><s2>")
								.toString().toCharArray());
                alert.setHighlight(139, 0, 3);
                alert.init();
                this.midlet.pushScreen(alert);
                // On failure the checked recipients are not copied and the previous screen is not
                // notified.
                return;
            }
            // The copy arrays are sized by the list's checked count, which must match the crossed
            // rows counted below.
            int cnt = list.countCheckedItems();
            eo.tags = null;
            eo.aliases = null;
            eo.tags = new String[cnt];
            eo.aliases = new String[cnt];
            int ix = 0;
            for (int i = 2; i < n; i++) {
                MenuItem cit = this.list.getItem(i);
                if (cit instanceof DualLabelRadioRenderer) {
                    DualLabelRadioRenderer dvr = (DualLabelRadioRenderer) cit;
                    eo.checks[i - 2] = dvr.crossed;
                    if (dvr.crossed) {
                        eo.tags[ix] = String.valueOf(dvr.text);
                        eo.aliases[ix] = String.valueOf(dvr.secondText);
                        ix++;
                    }
                }
            }
        }
        // The previous screen is notified even when there are no recipient rows.
        EventAdapter scr = midlet.getPreviousScreen();
        if (scr instanceof InviteComposeScreen) {
            ((InviteComposeScreen) scr).onDataUpdated();
        } else if (scr instanceof ComposeScreen) {
            ((ComposeScreen) scr).loadRecipients();
        }
    }

    // open the country code screen
    public final void proceed() {
        CountryCodeScreen ccs = new CountryCodeScreen(midlet, display);
        ccs.init();
        midlet.replaceScreen(ccs);
    }

    // country list returned a dial code -> prepend it to the number that lacked one
    // and update the stored number and its list row
    public final void setPrefixedNumber(String code) {
        // The dial code is put before the normalised number stored in pendingNumber, not the text
        // as typed.
        String full = new StringBuffer().append(code).append(this.pendingNumber).toString();
        this.midlet.getSettingsStore().notes[this.pendingIndex] = full;
        // pendingIndex is a store index; adding 2 gives the list row.
        MenuItem cit = this.list.getItem(this.pendingIndex + 2);
        if (cit instanceof DualLabelRadioRenderer) {
            DualLabelRadioRenderer dvr = (DualLabelRadioRenderer) cit;
            dvr.secondText = full.toCharArray();
        }
        this.midlet.popScreen();
    }
}
