/*
 * Runs one account form in five modes: create, edit, delete, sign-in and sign-out. setMode must
 * come before init, because init reads the mode to build a header, a scroll box of editors, an
 * optional country picker and one action button. Key, pointer, command and item callbacks send
 * input to the focused row, and onItemSelected sets the menu and the script-stack values for that
 * row. Those values lead to the commands that onCommand maps to startCreate, startUpdate,
 * startDelete, startSignIn and startSignOut. These check the input and hand this object to the
 * controller, and onRefresh then calls sendRequest, which picks the account-client call from mode
 * and requestType. The failure callbacks share retryCount to choose between resending and
 * reporting, and onClose acts on the signed-in state.
 */
package unnamed;

import com.belrera.Config;

/**
 * One instance serves every mode, since setMode followed by init rebuilds its widgets. The same
 * object is passed to the controller and to the account client as the listener for each request it
 * starts.
 */
public final class AccountFormScreen extends EventAdapter implements SelectionListener, TickListener, ActionListener {

    private MainController controller;
    private GameScreen screen;
    // 1 create account, 2 edit account, 3 delete account, 4 sign-in, 5 sign-out
    private int mode = 1;
    /**
     * Painted in array order by repaintAll: the background strip, then the title banner, then the
     * scroll box.
     */
    private Widget[] widgets = new Widget[3];
    private int viewLeft;
    private int viewTop;
    private int viewWidth;
    private int viewHeight;
    /**
     * Index of the focused scroll-box row, counted in the order init adds items. Spacers take the
     * even slots, so in modes 1 and 2 the editors sit at 1, 3, 5, 7 and 11, the country list at 9
     * and the button at 13. In modes 3 to 5 the button is at 5. Zero means no row has been chosen
     * yet, which lets init pick a default.
     */
    private int selectedIndex = 0;
    private ScrollBox scrollBox;
    private MultitapEditor emailEditor;
    private MultitapEditor passwordEditor;
    private MultitapEditor firstNameEditor;
    private MultitapEditor lastNameEditor;
    private MultitapEditor phoneField;
    private ButtonWidget submitButton;
    /**
     * Index into Config.countryCodes and Config.countryNames. init overwrites it with the stored
     * record's country when one matches, and setCountry changes it from the picker.
     */
    private int countryIndex = 65;
    /**
     * Inline row showing the chosen country. init builds it only in modes 1 and 2, so setCountry
     * relies on one of those modes.
     */
    private ListItem countryList;
    private OptionsScreen countryScreen;
    /**
     * Shared with the country OptionsScreen, so the picker and the inline list show the same
     * entries in the same order.
     */
    private MenuItem[] countryItems;
    private Menu editMenu;
    /**
     * Used only when the phone row is focused in mode 2. In mode 1 its items match editMenu.
     */
    private Menu phoneMenu;
    // Kind of request to send next; 3 asks for a follow-up request after the response
    private int requestType;
    private boolean cancelled;
    /**
     * Counts resends of the current request. Both failure callbacks read and raise it, and each
     * method that starts a request resets it to zero, as does onRefresh.
     */
    private int retryCount;
    /**
     * Client type and version go out with every create, update, delete, sign-in, account-info and
     * registration-confirm call.
     */
    private byte clientType = (byte) 2;
    private byte clientVersion = (byte) 1;

    public AccountFormScreen(MainController controller, GameScreen screen) {
        this.controller = controller;
        this.screen = screen;
    }

    /**
     * Rebuilds every widget and both menus from scratch for the current mode. Calling it again
     * discards typed text unless invalidate saves and restores it.
     */
    public final void init() {
        this.editMenu = null;
        this.editMenu = new Menu();
        this.editMenu.id = 63;
        this.phoneMenu = null;
        this.phoneMenu = new Menu();
        this.phoneMenu.id = 63;
        // The second soft key of editMenu carries this mode's action command, 126 to 130.
        // onCommand pops the screen on that command and then runs the matching start method.
        if (this.mode == 1) {
            this.editMenu.items = new MenuItem[2];
            this.editMenu.items[0] = new SoftKey(85);
            this.editMenu.items[1] = new SoftKey(126);
            this.phoneMenu.items = new MenuItem[2];
            this.phoneMenu.items[0] = new SoftKey(85);
            this.phoneMenu.items[1] = new SoftKey(126);
        } else if (this.mode == 2) {
            this.editMenu.items = new MenuItem[2];
            this.editMenu.items[0] = new SoftKey(85);
            this.editMenu.items[1] = new SoftKey(127);
            this.phoneMenu.items = new MenuItem[2];
            this.phoneMenu.items[0] = new SoftKey(85);
            this.phoneMenu.items[1] = new SoftKey(126);
        } else if (this.mode == 3) {
            this.editMenu.items = new MenuItem[2];
            this.editMenu.items[0] = new SoftKey(85);
            this.editMenu.items[1] = new SoftKey(128);
        } else if (this.mode == 4) {
            this.editMenu.items = new MenuItem[2];
            this.editMenu.items[0] = new SoftKey(85);
            this.editMenu.items[1] = new SoftKey(129);
        } else if (this.mode == 5) {
            this.editMenu.items = new MenuItem[2];
            this.editMenu.items[0] = new SoftKey(85);
            this.editMenu.items[1] = new SoftKey(130);
        }
        int listHeight = this.screen.getListHeight();
        int lineSpacing = this.screen.getLineSpacing();
        int contentX = this.screen.getContentX();
        int rowHeight = this.screen.getRowHeight();
        int headerBottom = this.screen.getHeaderBottom();
        this.viewLeft = 0;
        this.viewWidth = this.screen.getViewWidth();
        // The form is capped at 640 pixels wide and 360 pixels high.
        if (this.viewWidth > 640) {
            this.viewWidth = 640;
        }
        this.viewHeight = this.screen.getViewHeight();
        // Tall screens put the form at the bottom: a height of 400 gives viewTop 40 and viewHeight
        // 360. Shorter screens keep one font-height strip on top, so a height of 320 with font
        // size 16 gives viewTop 16 and viewHeight 304.
        if (this.viewHeight > 360) {
            this.viewTop = this.viewHeight - 360;
            this.viewHeight = 360;
        } else {
            this.viewTop = this.screen.getFontSize();
            this.viewHeight -= this.viewTop;
        }
        int formTop = this.viewTop;
        int formWidth = this.viewWidth;
        int formHeight = this.viewHeight;
        // Strip filled with color 0 across the full view width and one font size high, covering
        // the area above a short form.
        Background background = new Background(this.screen);
        background.color = 0;
        background.setBounds(0, 0, this.screen.getViewWidth(), this.screen.getFontSize());
        this.widgets[0] = background;
        Banner banner = new Banner(this.screen);
        // Banner height is two header gaps plus the list height plus 2. The scroll box gets the
        // rest of the form below it.
        banner.setBounds(0, formTop, formWidth, headerBottom + listHeight + headerBottom + 2);
        if (this.mode == 1) {
            banner.setText("Create account".toCharArray());
        } else if (this.mode == 2) {
            banner.setText("Edit account".toCharArray());
        } else if (this.mode == 3) {
            banner.setText("Delete account".toCharArray());
        } else if (this.mode == 4) {
            banner.setText("Sign-in".toCharArray());
        } else if (this.mode == 5) {
            banner.setText("Sign-out".toCharArray());
        }
        this.widgets[1] = banner;
        int scrollTop = formTop + banner.height;
        int scrollHeight = formHeight - banner.height;
        this.scrollBox = null;
        this.scrollBox = new ScrollBox(this.screen, this.controller);
        // A default focus is picked only on the first build, while selectedIndex is still 0. Edit
        // mode gets first name, delete and sign-out get the action button, and create and sign-in
        // get the email row. Later rebuilds keep the current row.
        if (this.selectedIndex == 0) {
            if (this.mode == 2) {
                this.selectedIndex = 5;
            } else if (this.mode != 3 && this.mode != 5) {
                this.selectedIndex = 1;
            } else {
                this.selectedIndex = 5;
            }
            // This selection runs before any item has been added, so the same index is selected
            // again once the list is filled.
            this.scrollBox.selectItem(this.selectedIndex);
        }
        this.scrollBox.setListener(this);
        this.scrollBox.setBounds(0, scrollTop, formWidth, scrollHeight);
        this.widgets[2] = this.scrollBox;
        Spacer spacer = new Spacer(this.screen);
        spacer.setBounds(0, 0, formWidth, rowHeight);
        this.scrollBox.addItem(spacer);
        int emailY = 0 + spacer.height;
        this.emailEditor = null;
        this.emailEditor = new MultitapEditor(this.screen, this.controller);
        // Email is masked in edit, delete and sign-out.
        if (this.mode == 2 || this.mode == 3 || this.mode == 5) {
            this.emailEditor.masked = true;
        }
        // Every editor row spans the form width minus a contentX margin on each side, and its
        // height is two line spacings plus 10. With lineSpacing 14 that is 38 pixels.
        this.emailEditor.setBounds(contentX, emailY, formWidth - contentX - contentX, (lineSpacing << 1) + 10);
        this.emailEditor.setLabel("Email:".toCharArray());
        MapRecord mapRecord = this.controller.getRecordStoreHelper().records;
        // Every mode except create prefills the email from the stored record when it has one.
        // Otherwise a sample address is shown as a hint.
        if ((this.mode == 2 || this.mode == 3 || this.mode == 4 || this.mode == 5) && mapRecord != null && mapRecord.email != null) {
            this.emailEditor.setText(mapRecord.email);
        } else {
            this.emailEditor.setHint("(e.g. user@mail.example)".toCharArray());
        }
        this.scrollBox.addItem(this.emailEditor);
        int spacer2Y = emailY + this.emailEditor.height;
        Spacer spacer2 = new Spacer(this.screen);
        spacer2.setBounds(0, spacer2Y, formWidth, rowHeight);
        this.scrollBox.addItem(spacer2);
        int passwordY = spacer2Y + spacer2.height;
        this.passwordEditor = null;
        this.passwordEditor = new MultitapEditor(this.screen, this.controller);
        // Password is masked in modes 2, 3 and 5. In create and sign-in it stays readable while
        // typed.
        if (this.mode == 2 || this.mode == 3 || this.mode == 3 || this.mode == 5) {
            this.passwordEditor.masked = true;
        }
        this.passwordEditor.setBounds(contentX + 0, passwordY, formWidth - contentX - contentX, (lineSpacing << 1) + 10);
        this.passwordEditor.setLabel("Password:".toCharArray());
        this.scrollBox.addItem(this.passwordEditor);
        int nextY = passwordY + this.passwordEditor.height;
        // Only create and edit get the name, country and phone rows. The other modes go straight
        // from password to the button.
        if (this.mode == 1 || this.mode == 2) {
            Spacer spacer3 = new Spacer(this.screen);
            spacer3.setBounds(0, nextY, formWidth, rowHeight);
            this.scrollBox.addItem(spacer3);
            int firstNameY = nextY + spacer3.height;
            this.firstNameEditor = null;
            this.firstNameEditor = new MultitapEditor(this.screen, this.controller);
            this.firstNameEditor.setBounds(contentX + 0, firstNameY, formWidth - contentX - contentX, (lineSpacing << 1) + 10);
            this.firstNameEditor.setLabel("First name:".toCharArray());
            this.firstNameEditor.enableUpperCase();
            // In edit mode the stored names are loaded. In create mode the fields start empty and
            // show sample hints.
            if (this.mode == 2 && mapRecord.firstName != null) {
                this.firstNameEditor.setText(mapRecord.firstName);
            } else {
                this.firstNameEditor.setHint("(e.g. Jack)".toCharArray());
            }
            this.scrollBox.addItem(this.firstNameEditor);
            int spacer4Y = firstNameY + this.firstNameEditor.height;
            Spacer spacer4 = new Spacer(this.screen);
            spacer4.setBounds(0, spacer4Y, formWidth, rowHeight);
            this.scrollBox.addItem(spacer4);
            int lastNameY = spacer4Y + spacer4.height;
            this.lastNameEditor = null;
            this.lastNameEditor = new MultitapEditor(this.screen, this.controller);
            this.lastNameEditor.setBounds(contentX + 0, lastNameY, formWidth - contentX - contentX, (lineSpacing << 1) + 10);
            this.lastNameEditor.setLabel("Last name:".toCharArray());
            this.lastNameEditor.enableUpperCase();
            if (this.mode == 2 && mapRecord.lastName != null) {
                this.lastNameEditor.setText(mapRecord.lastName);
            } else {
                this.lastNameEditor.setHint("(e.g. Wilson)".toCharArray());
            }
            this.scrollBox.addItem(this.lastNameEditor);
            int spacer5Y = lastNameY + this.lastNameEditor.height;
            Spacer spacer5 = new Spacer(this.screen);
            spacer5.setBounds(0, spacer5Y, formWidth, rowHeight);
            this.scrollBox.addItem(spacer5);
            int countryY = spacer5Y + spacer5.height;
            this.countryList = null;
            this.countryList = new ListItem(this.screen, this.controller);
            this.countryList.setBounds(contentX, countryY, formWidth - contentX - contentX, (lineSpacing << 1) + 10);
            this.countryList.setText("Phone (country code):".toCharArray());
            // Builds one entry per country code, labelled with the name, a space, a plus sign and
            // the code.
            int length = Config.countryCodes.length;
            this.countryItems = null;
            this.countryItems = new MenuItem[length];
            for (int index = 0; index < length; index++) {
                this.countryItems[index] = new TruncatedText(new StringBuffer().append(Config.countryNames[index]).append(" +").append(Config.countryCodes[index]).toString().toCharArray());
                // If the record's country code appears more than once, the last match wins. With
                // no record or no match, countryIndex keeps its earlier value.
                if (mapRecord != null && Config.countryCodes[index] == mapRecord.countryCode) {
                    this.countryIndex = index;
                }
            }
            this.countryList.setRenderers(this.countryItems);
            this.countryList.setIndex(this.countryIndex);
            this.scrollBox.addItem(this.countryList);
            int spacer6Y = countryY + this.countryList.height;
            Spacer spacer6 = new Spacer(this.screen);
            spacer6.setBounds(0, spacer6Y, formWidth, rowHeight);
            this.scrollBox.addItem(spacer6);
            int phoneY = spacer6Y + spacer6.height;
            this.phoneField = null;
            this.phoneField = new MultitapEditor(this.screen, this.controller);
            this.phoneField.setBounds(contentX + 0, phoneY, formWidth - contentX - contentX, (lineSpacing << 1) + 10);
            this.phoneField.setHint("Phone (number):".toCharArray());
            // The stored phone begins with a plus sign and the country code, so the field gets
            // only the rest. With phone +44123456 and code 44, the code string has length 2 and
            // substring(3) yields 123456.
            if (this.mode == 2 && mapRecord.phone != null) {
                String countryCode = String.valueOf(mapRecord.countryCode);
                this.phoneField.setText(String.valueOf(mapRecord.phone).substring(countryCode.length() + 1).toCharArray());
            }
            this.scrollBox.addItem(this.phoneField);
            nextY = phoneY + this.phoneField.height;
        }
        Spacer spacer7 = new Spacer(this.screen);
        spacer7.setBounds(0, nextY, formWidth, rowHeight);
        this.scrollBox.addItem(spacer7);
        int buttonY = nextY + spacer7.height;
        this.submitButton = null;
        this.submitButton = new ButtonWidget(this.screen);
        // Button text follows the mode. Any mode other than 1, 2, 3 and 5 gets Sign-in.
        char[] buttonLabel = this.mode == 1 ? "Create account".toCharArray() : this.mode == 2 ? "Update".toCharArray() : this.mode == 3 ? "Delete".toCharArray() : this.mode == 5 ? "Sign-out".toCharArray() : "Sign-in".toCharArray();
        this.submitButton.setLabel(buttonLabel);
        // The button is as wide as its label plus two margins plus 10, and it is right-aligned one
        // margin from the edge. A 60-pixel label with contentX 8 on a 240-pixel form gives width
        // 86 at x 146.
        int buttonWidth = this.submitButton.getLabelWidth() + contentX + contentX + 10;
        this.submitButton.setBounds(formWidth + 0 - buttonWidth - contentX, buttonY, buttonWidth, lineSpacing + 10);
        this.scrollBox.addItem(this.submitButton);
        Spacer spacer8 = new Spacer(this.screen);
        spacer8.setBounds(0, 0, formWidth, rowHeight);
        this.scrollBox.addItem(spacer8);
        // Selection is applied again now that the rows exist, and then layout places them.
        this.scrollBox.selectItem(this.selectedIndex);
        this.scrollBox.layout();
    }

    /**
     * Takes effect only at the next init, which reads mode to build the menus and rows.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Pushes one value, one frame and one jump onto the controller's script stack. onItemSelected
     * then swaps the top value and frame for the focused row, so the stack depth stays the same
     * until hide pops all three.
     */
    public final void show() {
        ScriptStack touchLayout = this.controller.getScriptStack();
        touchLayout.pushValue(0);
        touchLayout.pushFrame(0);
        touchLayout.pushJump(3);
        touchLayout.render();
        // Runs the focus logic for the current row, so the menu and touch values match it before
        // painting.
        onItemSelected(this.selectedIndex);
        repaintAll();
        // The focused item is pressed on show and released in hide. The push calls on
        // touchLayout here are matched by pops there, so the two methods must stay paired.
        this.scrollBox.getItem(this.selectedIndex).press();
        this.screen.flushRegion(1);
    }

    /**
     * Releases the row that show pressed, so selectedIndex must still point at it.
     */
    public final void hide() {
        this.scrollBox.getItem(this.selectedIndex).release();
        ScriptStack touchLayout = this.controller.getScriptStack();
        touchLayout.popValue();
        touchLayout.popFrame();
        touchLayout.popJump();
    }

    /**
     * Typing reaches an editor only when the focused row is an editor in a mode that has one;
     * delete and sign-out modes have none. Every key is then also handed to the scroll box.
     */
    public final void onKeyPressed(int keyCode) {
        if (this.mode == 1) {
            // The null checks guard rows that the current mode never created.
            if (this.emailEditor != null && this.selectedIndex == 1) {
                this.emailEditor.handleKey(keyCode);
            } else if (this.passwordEditor != null && this.selectedIndex == 3) {
                this.passwordEditor.handleKey(keyCode);
            } else if (this.firstNameEditor != null && this.selectedIndex == 5) {
                this.firstNameEditor.handleKey(keyCode);
            } else if (this.lastNameEditor != null && this.selectedIndex == 7) {
                this.lastNameEditor.handleKey(keyCode);
            } else if (this.phoneField != null && this.selectedIndex == 11) {
                this.phoneField.handleKey(keyCode);
            }
        } else if (this.mode == 2) {
            if (this.emailEditor != null && this.selectedIndex == 1) {
                this.emailEditor.handleKey(keyCode);
            } else if (this.passwordEditor != null && this.selectedIndex == 3) {
                this.passwordEditor.handleKey(keyCode);
            } else if (this.firstNameEditor != null && this.selectedIndex == 5) {
                this.firstNameEditor.handleKey(keyCode);
            } else if (this.lastNameEditor != null && this.selectedIndex == 7) {
                this.lastNameEditor.handleKey(keyCode);
            } else if (this.phoneField != null && this.selectedIndex == 11) {
                this.phoneField.handleKey(keyCode);
            }
        } else if (this.mode == 4) {
            if (this.emailEditor != null && this.selectedIndex == 1) {
                this.emailEditor.handleKey(keyCode);
            } else if (this.passwordEditor != null && this.selectedIndex == 3) {
                this.passwordEditor.handleKey(keyCode);
            }
        }
        if (this.scrollBox != null) {
            this.scrollBox.handleKey(keyCode);
        }
    }

    /**
     * Held keys go only to the scroll box, never to an editor.
     */
    public final void onKeyHeld(int keyCode) {
        if (this.scrollBox != null) {
            this.scrollBox.handleKeys(keyCode);
        }
    }

    /**
     * Pointer events are handed to the scroll box unchanged.
     */
    public final void onPointerPressed(int x, int y) {
        if (this.scrollBox != null) {
            this.scrollBox.pressAt(x, y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if (this.scrollBox != null) {
            this.scrollBox.dragTo(x, y);
        }
    }

    public final void onPointerReleased(int x, int y) {
        if (this.scrollBox != null) {
            this.scrollBox.release(x, y);
        }
    }

    /**
     * Dispatches command codes that match the frames onItemSelected pushes. Code 2 is for the
     * country row and 13 for editing rows and the delete button. Codes 49, 65, 90 and 91 are for
     * the create, update, sign-in and sign-out buttons.
     */
    public final void onCommand(int command) {
        switch (command) {
            case 2:
                // The picker is built once and reused until setCountry clears it. Each time, it is
                // reloaded with the current country list and selection before being shown.
                if (this.countryScreen == null) {
                    this.countryScreen = new OptionsScreen(this.controller, this.screen);
                }
                this.countryScreen.setItems(this.countryItems);
                this.countryScreen.setSelection(this.countryIndex);
                this.countryScreen.init();
                this.controller.pushScreen(this.countryScreen);
                return;
            // Removes a character from the focused field in create, edit and sign-in. In delete
            // mode the frame for 13 is pushed only on the button row, so the same command starts
            // the delete.
            case 13:
                if (this.mode == 1) {
                    if (this.selectedIndex == 1) {
                        this.emailEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 3) {
                        this.passwordEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 5) {
                        this.firstNameEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 7) {
                        this.lastNameEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 9) {
                        // On the country (9) and phone (11) rows, command 13 deletes from the phone field.
                        this.phoneField.deleteChar();
                        return;
                    } else if (this.selectedIndex == 11) {
                        this.phoneField.deleteChar();
                        return;
                    } else {
                        return;
                    }
                } else if (this.mode == 2) {
                    if (this.selectedIndex == 1) {
                        this.emailEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 3) {
                        this.passwordEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 5) {
                        this.firstNameEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 7) {
                        this.lastNameEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 9) {
                        this.phoneField.deleteChar();
                        return;
                    } else if (this.selectedIndex == 11) {
                        this.phoneField.deleteChar();
                        return;
                    } else {
                        return;
                    }
                } else if (this.mode == 4) {
                    if (this.selectedIndex == 1) {
                        this.emailEditor.deleteChar();
                        return;
                    } else if (this.selectedIndex == 3) {
                        this.passwordEditor.deleteChar();
                        return;
                    } else {
                        return;
                    }
                } else if (this.mode == 3) {
                    startDelete();
                    return;
                } else {
                    return;
                }
            case 49:
                startCreate();
                return;
            case 63:
                this.controller.handleCommand(command);
                return;
            case 65:
                startUpdate();
                return;
            // Shows a progress box and sends the create request through submit. startCreate only
            // checks the input and shows the phone summary, whose setHighlight call carries 78.
            case 78:
                AdPlayer messageBox = this.controller.getAdPlayer();
                messageBox.setLabel("Info".toCharArray());
                messageBox.setHint("<s2><p>Creating account...</p><s2>".toCharArray());
                messageBox.startSession();
                submit();
                return;
            // Opens the focused editor for input. The first argument depends on the field: 1572864
            // for the name rows and 3 for the phone row.
            case 85:
                if (this.mode == 1) {
                    if (this.selectedIndex == 1) {
                        // The first argument of handleKeyMode differs by mode and field: email in
                        // mode 2 and in mode 4 here uses 0, while create uses 524288.
                        this.emailEditor.handleKeyMode(524288, true);
                        return;
                    } else if (this.selectedIndex == 3) {
                        this.passwordEditor.handleKeyMode(524288, true);
                        return;
                    } else if (this.selectedIndex == 5) {
                        this.firstNameEditor.handleKeyMode(1572864, false);
                        return;
                    } else if (this.selectedIndex == 7) {
                        this.lastNameEditor.handleKeyMode(1572864, false);
                        return;
                    } else if (this.selectedIndex == 11) {
                        this.phoneField.handleKeyMode(3, false);
                        return;
                    } else {
                        return;
                    }
                } else if (this.mode == 2) {
                    if (this.selectedIndex == 1) {
                        this.emailEditor.handleKeyMode(0, true);
                        return;
                    } else if (this.selectedIndex == 3) {
                        this.passwordEditor.handleKeyMode(524288, true);
                        return;
                    } else if (this.selectedIndex == 5) {
                        this.firstNameEditor.handleKeyMode(1572864, false);
                        return;
                    } else if (this.selectedIndex == 7) {
                        this.lastNameEditor.handleKeyMode(1572864, false);
                        return;
                    } else if (this.selectedIndex == 11) {
                        this.phoneField.handleKeyMode(3, false);
                        return;
                    } else {
                        return;
                    }
                } else if (this.mode == 4) {
                    if (this.selectedIndex == 1) {
                        this.emailEditor.handleKeyMode(0, true);
                        return;
                    } else if (this.selectedIndex == 3) {
                        this.passwordEditor.handleKeyMode(0, true);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 90:
                startSignIn();
                return;
            case 91:
                startSignOut();
                return;
            // Commands 126 to 130 come from the second soft key of editMenu or phoneMenu.
            // popScreen runs first, then the same action as the matching button command.
            case 126:
                this.controller.popScreen();
                startCreate();
                return;
            case 127:
                this.controller.popScreen();
                startUpdate();
                return;
            case 128:
                this.controller.popScreen();
                startDelete();
                return;
            case 129:
                this.controller.popScreen();
                startSignIn();
                return;
            case 130:
                this.controller.popScreen();
                startSignOut();
                return;
            // Unknown codes are passed on to the controller.
            default:
                this.controller.handleCommand(command);
                return;
        }
    }

    /**
     * Only eventType 2 is acted on. Editor rows open their editor as command 85 does, while the
     * country row and the action button press the center soft key instead of acting directly.
     */
    public final void onItemAction(int first, int second, int third, int eventType) {
        if (eventType == 2) {
            if (this.mode == 1) {
                if (this.selectedIndex == 1) {
                    this.emailEditor.handleKeyMode(524288, true);
                } else if (this.selectedIndex == 3) {
                    this.passwordEditor.handleKeyMode(524288, true);
                } else if (this.selectedIndex == 5) {
                    this.firstNameEditor.handleKeyMode(1572864, false);
                } else if (this.selectedIndex == 7) {
                    this.lastNameEditor.handleKeyMode(1572864, false);
                } else if (this.selectedIndex == 9) {
                    this.controller.pressCenterSoftKey();
                } else if (this.selectedIndex == 11) {
                    this.phoneField.handleKeyMode(3, false);
                } else if (this.selectedIndex == 13) {
                    this.controller.pressCenterSoftKey();
                }
            } else if (this.mode == 2) {
                if (this.selectedIndex == 1) {
                    this.emailEditor.handleKeyMode(524288, true);
                } else if (this.selectedIndex == 3) {
                    this.passwordEditor.handleKeyMode(524288, true);
                } else if (this.selectedIndex == 5) {
                    this.firstNameEditor.handleKeyMode(1572864, false);
                } else if (this.selectedIndex == 7) {
                    this.lastNameEditor.handleKeyMode(1572864, false);
                } else if (this.selectedIndex == 9) {
                    this.controller.pressCenterSoftKey();
                } else if (this.selectedIndex == 11) {
                    this.phoneField.handleKeyMode(3, false);
                } else if (this.selectedIndex == 13) {
                    this.controller.pressCenterSoftKey();
                }
            } else if (this.mode == 4) {
                if (this.selectedIndex == 1) {
                    this.emailEditor.handleKeyMode(524288, true);
                } else if (this.selectedIndex == 3) {
                    this.passwordEditor.handleKeyMode(524288, true);
                } else if (this.selectedIndex == 5) {
                    this.controller.pressCenterSoftKey();
                }
            } else if (this.mode == 5) {
                if (this.selectedIndex == 5) {
                    this.controller.pressCenterSoftKey();
                }
            } else if (this.mode == 3 && this.selectedIndex == 5) {
                this.controller.pressCenterSoftKey();
            }
        }
    }

    /**
     * Records the focus and rewrites the top value and frame of the script stack for the new row.
     * Each branch pops before it pushes, so it relies on show having pushed one of each first.
     */
    public final void onItemSelected(int index) {
        this.selectedIndex = index;
        ScriptStack touchLayout = this.controller.getScriptStack();
        if (this.mode == 1) {
            // Editor rows install editMenu and push value 63, the id init gives both menus, with
            // frame 13, which onCommand turns into a character delete.
            if (this.selectedIndex == 1 || this.selectedIndex == 3 || this.selectedIndex == 5 || this.selectedIndex == 7 || this.selectedIndex == 11) {
                this.controller.getMenuScreen().requestRepaint(true);
                this.controller.getMenuScreen().setMenu(this.editMenu);
                touchLayout.popValue();
                touchLayout.pushValue(63);
                touchLayout.popFrame();
                touchLayout.pushFrame(13);
                touchLayout.render();
                return;
            } else if (this.selectedIndex == 9) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(2);
                touchLayout.render();
                return;
            } else if (this.selectedIndex == 13) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(49);
                touchLayout.render();
                return;
            } else {
                return;
            }
        } else if (this.mode == 2) {
            // In edit mode only the name rows get editMenu here. The email and password rows match
            // no branch and leave the previous menu and touch values in place.
            if (this.selectedIndex == 5 || this.selectedIndex == 7) {
                this.controller.getMenuScreen().requestRepaint(true);
                this.controller.getMenuScreen().setMenu(this.editMenu);
                touchLayout.popValue();
                touchLayout.pushValue(63);
                touchLayout.popFrame();
                touchLayout.pushFrame(13);
                touchLayout.render();
                return;
            } else if (this.selectedIndex == 9) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(2);
                touchLayout.render();
                return;
            } else if (this.selectedIndex == 11) {
                this.controller.getMenuScreen().requestRepaint(true);
                this.controller.getMenuScreen().setMenu(this.phoneMenu);
                touchLayout.popValue();
                touchLayout.pushValue(63);
                touchLayout.popFrame();
                touchLayout.pushFrame(13);
                touchLayout.render();
                return;
            } else if (this.selectedIndex == 13) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(65);
                touchLayout.render();
                return;
            } else {
                return;
            }
        } else if (this.mode == 3) {
            if (this.selectedIndex == 5) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(13);
                touchLayout.render();
                return;
            }
            return;
        } else if (this.mode == 4) {
            if (this.selectedIndex == 1 || this.selectedIndex == 3) {
                this.controller.getMenuScreen().requestRepaint(true);
                this.controller.getMenuScreen().setMenu(this.editMenu);
                touchLayout.popValue();
                touchLayout.pushValue(63);
                touchLayout.popFrame();
                touchLayout.pushFrame(13);
                touchLayout.render();
                return;
            } else if (this.selectedIndex == 5) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(90);
                touchLayout.render();
                return;
            } else {
                return;
            }
        } else if (this.mode == 5) {
            if (this.selectedIndex == 5) {
                touchLayout.popValue();
                touchLayout.pushValue(0);
                touchLayout.popFrame();
                touchLayout.pushFrame(91);
                touchLayout.render();
                return;
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Clips to the whole view, paints each non-null widget in array order, then copies the full
     * view from the buffer to the screen.
     */
    private void repaintAll() {
        Graphics2 renderer = this.screen.getRenderer();
        renderer.setBounds(0, 0, this.screen.getViewWidth() - 1, this.screen.getViewHeight() - 1);
        for (int index = 0; index < this.widgets.length; index++) {
            if (this.widgets[index] != null) {
                this.widgets[index].paint();
            }
        }
        this.screen.drawBuffer(0, 0, this.screen.getViewWidth(), this.screen.getViewHeight());
    }

    public final void invalidate(boolean rebuild) {
        // With rebuild false the method only repaints.
        if (rebuild) {
            // Rebuild the layout while keeping the entered text and scroll position
            char[] emailChars = null;
            if (this.emailEditor != null) {
                emailChars = this.emailEditor.getTextChars();
            }
            char[] passwordChars = null;
            if (this.passwordEditor != null) {
                passwordChars = this.passwordEditor.getTextChars();
            }
            char[] firstNameChars = null;
            if (this.firstNameEditor != null) {
                firstNameChars = this.firstNameEditor.getTextChars();
            }
            char[] lastNameChars = null;
            if (this.lastNameEditor != null) {
                lastNameChars = this.lastNameEditor.getTextChars();
            }
            char[] phoneChars = null;
            if (this.phoneField != null) {
                phoneChars = this.phoneField.getTextChars();
            }
            int scrollOffset = 0;
            if (this.scrollBox != null) {
                scrollOffset = this.scrollBox.getScrollOffset();
            }
            // init resets countryIndex to the stored record's country, so the picked value is
            // saved here and restored afterwards.
            int country = this.countryIndex;
            // selectedIndex is not cleared, so init keeps the focused row instead of choosing a
            // default.
            init();
            this.countryIndex = country;
            if (this.emailEditor != null && emailChars != null) {
                this.emailEditor.setText(emailChars);
            }
            if (this.passwordEditor != null && passwordChars != null) {
                this.passwordEditor.setText(passwordChars);
            }
            if (this.firstNameEditor != null && firstNameChars != null) {
                this.firstNameEditor.setText(firstNameChars);
            }
            if (this.lastNameEditor != null && lastNameChars != null) {
                this.lastNameEditor.setText(lastNameChars);
            }
            if (this.phoneField != null && phoneChars != null) {
                this.phoneField.setText(phoneChars);
            }
            if (this.countryList != null) {
                this.countryList.setIndex(this.countryIndex);
            }
            if (this.scrollBox != null) {
                this.scrollBox.setScrollOffset(scrollOffset);
            }
        }
        repaintAll();
    }

    /**
     * Checks the create form and, when it passes, only shows a confirmation with the phone number;
     * the request is sent later by command 78 through submit. Checks run in order, and the first
     * failure shows a warning and stops.
     */
    private void startCreate() {
        String email = this.emailEditor.getText();
        String firstName = this.firstNameEditor.getText();
        String lastName = this.lastNameEditor.getText();
        short countryCode = Config.countryCodes[this.countryIndex];
        String phone = normalizePhone(this.phoneField.getText());
        if (email.length() < 6 || email.indexOf(64) == -1 || email.indexOf(46) == -1) {
            MessageScreen alertForm = this.controller.getMessageScreen();
            alertForm.autoHeight = true;
            alertForm.setTitle("Warning".toCharArray());
            alertForm.setBody("<s2><p>Email not valid!</p><s2>".toCharArray());
            alertForm.init();
            this.controller.pushScreen(alertForm);
        } else if (firstName.length() == 0 || lastName.length() == 0) {
            MessageScreen alertForm2 = this.controller.getMessageScreen();
            alertForm2.autoHeight = true;
            alertForm2.setTitle("Warning".toCharArray());
            alertForm2.setBody("<s2><p>First and last name is required!</p><s2>".toCharArray());
            alertForm2.init();
            this.controller.pushScreen(alertForm2);
        } else if (phone.length() < 6) {
            MessageScreen alertForm3 = this.controller.getMessageScreen();
            alertForm3.autoHeight = true;
            alertForm3.setTitle("Warning".toCharArray());
            alertForm3.setBody("<s2><p>Invalid phone number!</p><s2>".toCharArray());
            alertForm3.init();
            this.controller.pushScreen(alertForm3);
        } else {
            String shownPhone;
            // A number containing a plus sign (char 43) must carry the chosen country's code right
            // after its first character. With code 44, +4412345678 passes because substring(1, 3)
            // is 44, while +3312345678 is rejected.
            if (phone.indexOf(43) != -1) {
                String code = String.valueOf(countryCode);
                if (!code.equals(phone.substring(1, code.length() + 1))) {
                    MessageScreen alertForm4 = this.controller.getMessageScreen();
                    alertForm4.autoHeight = true;
                    alertForm4.setTitle("Warning".toCharArray());
                    alertForm4.setBody("<s2><p>Country code not correct in phone number!</p><s2>".toCharArray());
                    alertForm4.init();
                    this.controller.pushScreen(alertForm4);
                    return;
                }
                shownPhone = phone;
            } else {
                // A number without a plus sign is shown with the code in front, so 12345678 with
                // code 44 reads +44 12345678.
                shownPhone = new StringBuffer().append("+").append(countryCode).append(" ").append(phone).toString();
            }
            MessageScreen alertForm5 = this.controller.getMessageScreen();
            alertForm5.autoHeight = true;
            alertForm5.setTitle("Warning".toCharArray());
            char[] body = new StringBuffer().append("<s2><ul>Your phone: <b>").append(shownPhone).append("</b><s4><li>Make sure your phone number is correct and include the right country code.</li>").append("<s4><li>The service won't work with an incorrect number!</li></ul><s2>").toString().toCharArray();
            alertForm5.setBody(body);
            alertForm5.setHighlight(0, 78, 79);
            alertForm5.init();
            this.controller.pushScreen(alertForm5);
        }
    }

    /**
     * onCommand calls this for command 78. It sends nothing itself and does nothing in modes other
     * than 1 and 2.
     */
    public final void submit() {
        this.cancelled = false;
        // Only modes 1 and 2 register for data here. Mode 1 also forces requestType 2 so that
        // onRefresh sends createAccount rather than the email check.
        if (this.mode == 1) {
            this.requestType = 2;
            this.retryCount = 0;
            this.controller.abortAndNotify(this);
        } else if (this.mode == 2) {
            this.retryCount = 0;
            this.controller.abortAndNotify(this);
        }
    }

    /**
     * Runs the same name, phone and country-code checks as startCreate, but not the email check,
     * and starts the request directly with no confirmation step. The request starts only when the
     * stored record has a phone; otherwise nothing happens after the checks pass.
     */
    private void startUpdate() {
        String firstName = this.firstNameEditor.getText();
        String lastName = this.lastNameEditor.getText();
        short countryCode = Config.countryCodes[this.countryIndex];
        String phone = normalizePhone(this.phoneField.getText());
        if (firstName.length() == 0 || lastName.length() == 0) {
            MessageScreen alertForm = this.controller.getMessageScreen();
            alertForm.autoHeight = true;
            alertForm.setTitle("Warning".toCharArray());
            alertForm.setBody("<s2><p>First and last name is required!</p><s2>".toCharArray());
            alertForm.init();
            this.controller.pushScreen(alertForm);
        } else if (phone.length() < 6) {
            MessageScreen alertForm2 = this.controller.getMessageScreen();
            alertForm2.autoHeight = true;
            alertForm2.setTitle("Warning".toCharArray());
            alertForm2.setBody("<s2><p>Invalid phone number!</p><s2>".toCharArray());
            alertForm2.init();
            this.controller.pushScreen(alertForm2);
        } else {
            // Same country-code check as in startCreate: the digits after the first character must
            // equal the chosen code.
            if (phone.indexOf(43) != -1) {
                String code = String.valueOf(countryCode);
                if (!code.equals(phone.substring(1, code.length() + 1))) {
                    MessageScreen alertForm3 = this.controller.getMessageScreen();
                    alertForm3.autoHeight = true;
                    alertForm3.setTitle("Warning".toCharArray());
                    alertForm3.setBody("<s2><p>Country code not correct in phone number!</p><s2>".toCharArray());
                    alertForm3.init();
                    this.controller.pushScreen(alertForm3);
                    return;
                }
            }
            MapRecord mapRecord = this.controller.getRecordStoreHelper().records;
            if (mapRecord != null && mapRecord.phone != null) {
                AdPlayer messageBox = this.controller.getAdPlayer();
                messageBox.setLabel("Info".toCharArray());
                messageBox.setHint("<s2><p>Updating account...</p><s2>".toCharArray());
                messageBox.startSession();
                this.retryCount = 0;
                this.controller.abortAndNotify(this);
            }
        }
    }

    /**
     * Deletion starts with no input checks. sendRequest takes the email from the field and the
     * password from the stored record.
     */
    private void startDelete() {
        AdPlayer messageBox = this.controller.getAdPlayer();
        messageBox.setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Deleting account...</p><s2>".toCharArray());
        messageBox.startSession();
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
    }

    /**
     * Only an empty email is rejected, and the password is not checked. sendRequest reads the
     * password from the field again.
     */
    private void startSignIn() {
        String email = this.emailEditor.getText();
        this.passwordEditor.getText();
        if (email.length() == 0) {
            MessageScreen alertForm = this.controller.getMessageScreen();
            alertForm.autoHeight = true;
            alertForm.setTitle("Warning".toCharArray());
            alertForm.setBody("<s2><p>The user name is not valid!</p><s2>".toCharArray());
            alertForm.init();
            this.controller.pushScreen(alertForm);
            return;
        }
        AdPlayer messageBox = this.controller.getAdPlayer();
        messageBox.setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Signing-in...</p><s2>".toCharArray());
        messageBox.startSession();
        // requestType 1 makes sendRequest in mode 4 call signIn.
        this.requestType = 1;
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
    }

    /**
     * Sign-out needs no input. sendRequest in mode 5 asks for account info with only the client
     * type and version.
     */
    private void startSignOut() {
        AdPlayer messageBox = this.controller.getAdPlayer();
        messageBox.setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Signing-out...</p><s2>".toCharArray());
        messageBox.startSession();
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
    }

    /**
     * Sets requestType 2, which in mode 4 makes sendRequest ask for a password reset to the typed
     * email. In mode 1 the same value means createAccount.
     */
    public final void requestPassword() {
        AdPlayer messageBox = this.controller.getAdPlayer();
        messageBox.setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Requesting email with password to be sent...</p><s2>".toCharArray());
        messageBox.startSession();
        this.requestType = 2;
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
    }

    /**
     * Starts a fresh attempt: the retry counter is zeroed before the request goes out, so earlier
     * failures do not count against it.
     */
    public final void onRefresh() {
        this.retryCount = 0;
        sendRequest();
    }

    /**
     * Builds the request from the current mode and requestType. The mode 1 path reads the
     * first-name, last-name and phone editors, which exist only after init ran in mode 1 or 2.
     */
    private void sendRequest() {
        if (this.mode == 1) {
            AccountClient permissions = this.controller.getAccountClient();
            // In create mode, requestType 1 only checks the email as a user name, while 2 sends
            // the full account.
            if (this.requestType == 1) {
                permissions.checkUserName(this.emailEditor.getText(), this);
            } else if (this.requestType == 2) {
                String email = this.emailEditor.getText();
                String password = this.passwordEditor.getText();
                String firstName = this.firstNameEditor.getText();
                String lastName = this.lastNameEditor.getText();
                short countryCode = Config.countryCodes[this.countryIndex];
                String phone = normalizePhone(this.phoneField.getText());
                // The country code is added without a space when the number has no plus sign:
                // 12345678 with code 44 becomes +4412345678, unlike the spaced form shown in
                // startCreate.
                if (phone.indexOf(43) == -1) {
                    phone = new StringBuffer().append("+").append(countryCode).append(phone).toString();
                }
                permissions.createAccount(this.clientType, this.clientVersion, email, password, firstName, lastName, countryCode, phone, false, this);
            }
        } else if (this.mode == 2) {
            String email = this.emailEditor.getText();
            // Update and delete send the password kept in the settings record, not the password
            // field. If the record or its password is null, an empty password is sent.
            String password = "";
            MapRecord mapRecord = this.controller.getRecordStoreHelper().records;
            if (mapRecord != null && mapRecord.password != null) {
                password = String.valueOf(mapRecord.password);
            }
            String firstName = this.firstNameEditor.getText();
            String lastName = this.lastNameEditor.getText();
            short countryCode = Config.countryCodes[this.countryIndex];
            String phone = normalizePhone(this.phoneField.getText());
            if (phone.indexOf(43) == -1) {
                phone = new StringBuffer().append("+").append(countryCode).append(phone).toString();
            }
            this.controller.getAccountClient().updateAccount(this.clientType, this.clientVersion, email, password, firstName, lastName, countryCode, phone, false, this);
        } else if (this.mode == 3) {
            String email = this.emailEditor.getText();
            String password = "";
            MapRecord mapRecord = this.controller.getRecordStoreHelper().records;
            if (mapRecord != null && mapRecord.password != null) {
                password = String.valueOf(mapRecord.password);
            }
            this.controller.getAccountClient().deleteAccount(this.clientType, this.clientVersion, email, password, this);
        } else if (this.mode == 4) {
            if (this.requestType == 1) {
                String email = this.emailEditor.getText();
                String password = this.passwordEditor.getText();
                this.controller.getAccountClient().signIn(this.clientType, this.clientVersion, email, password, this);
            } else if (this.requestType == 2) {
                this.controller.getAccountClient().requestPasswordReset(this.emailEditor.getText(), this);
            }
        } else if (this.mode == 5) {
            this.controller.getAccountClient().requestAccountInfo(this.clientType, this.clientVersion, this);
        }
    }

    /**
     * Allows one re-registration before giving up. On the first failure retryCount goes from 0 to
     * 1 and the controller is notified again. On the next failure it is already 1, so the progress
     * box closes, code 501 leads to the offline prompt, any other code shows the last error, and
     * the counter is zeroed.
     */
    public final void onRefreshAt(int code) {
        // The tick listener is removed first in every case, before the retry decision.
        this.controller.removeTickListener(null);
        if (this.retryCount <= 0) {
            this.retryCount++;
            this.controller.abortAndNotify(this);
            return;
        }
        this.controller.getAdPlayer().finishSession();
        if (code == 501) {
            this.controller.askOfflineMode();
        } else {
            this.controller.showLastError();
        }
        this.retryCount = 0;
    }

    /**
     * Resends directly rather than re-registering, up to two times: retryCount 0 and 1 each lead
     * to sendRequest, and at 2 the failure is reported. Code 501 is reported at once with no
     * resend. The counter is shared with onRefreshAt, and a failure that gives up leaves it at
     * zero.
     */
    public final void onSelectIndex(int code) {
        this.controller.removeSelectionListener(null);
        if (this.retryCount >= 2 || code == 501) {
            this.controller.getAdPlayer().finishSession();
            if (code == 501) {
                this.controller.askOfflineMode();
            } else {
                this.controller.showLastError();
            }
            this.retryCount = 0;
            return;
        }
        this.retryCount++;
        sendRequest();
    }

    public final void onSelect() {
    }

    /**
     * Stops listening and closes the progress box, leaving retryCount as it is.
     */
    public final void onCancel() {
        this.controller.removeSelectionListener(null);
        this.controller.getAdPlayer().finishSession();
    }

    /**
     * Acts only in create and sign-in modes. When the account client reports a signed-in user,
     * three SettingsStore values are zeroed and the map screen's activity time is set to now. A
     * search then starts with 51 after create or 115 after sign-in. In create mode without a
     * sign-in, a pending follow-up (requestType 3) sends the registration confirmation with this
     * object as the listener again.
     */
    public final void onClose() {
        if (this.mode == 1) {
            if (this.controller.getAccountClient().isSignedIn()) {
                SettingsStore tileCache = this.controller.getSettingsStore();
                tileCache.counter = 0L;
                tileCache.timeout = 0L;
                tileCache.checksum = 0L;
                MapScreen mapScreen = this.controller.getMapScreen();
                mapScreen.lastActivityTime = System.currentTimeMillis();
                this.controller.removeSelectionListener(null);
                this.controller.getMapScreen().startSearchAt(51);
                return;
            } else if (this.requestType == 3) {
                this.controller.getAccountClient().confirmRegistration(this.clientType, this.clientVersion, this);
                return;
            } else {
                return;
            }
        } else if (this.mode != 4 || !this.controller.getAccountClient().isSignedIn()) {
            return;
        } else {
            SettingsStore tileCache2 = this.controller.getSettingsStore();
            tileCache2.counter = 0L;
            tileCache2.timeout = 0L;
            tileCache2.checksum = 0L;
            MapScreen mapScreen2 = this.controller.getMapScreen();
            mapScreen2.lastActivityTime = System.currentTimeMillis();
            this.controller.removeSelectionListener(null);
            this.controller.getMapScreen().startSearchAt(115);
            return;
        }
    }

    /**
     * Marks that onClose should send the registration confirmation when the account is still not
     * signed in after create.
     */
    public final void requestFollowUp() {
        this.requestType = 3;
    }

    /**
     * Puts prefix in front of the phone text and pops the top screen. Existing text that starts
     * with '+' is dropped first. So prefix +44 with text 123 gives +44123, while with text +1555
     * it gives just +44.
     */
    public final void appendPhoneDigit(String prefix) {
        String text = this.phoneField.getText();
        if (text.length() > 0 && text.charAt(0) == '+') {
            text = "";
        }
        this.phoneField.setText(new StringBuffer().append(prefix).append(text).toString().toCharArray());
        this.controller.popScreen();
    }

    /**
     * The index must be valid for Config.countryCodes, since the start methods read it there.
     * Clearing countryScreen makes the next command 2 build a new picker.
     */
    public final void setCountry(int countryIndex) {
        this.countryIndex = countryIndex;
        this.countryList.setIndex(countryIndex);
        this.controller.popScreen();
        this.countryScreen = null;
    }

    // Turns a leading "00" into "+" and keeps only digits and '+'
    private static String normalizePhone(String str) {
        String phone = str;
        if (phone.length() > 4 && phone.charAt(0) == '0' && phone.charAt(1) == '0') {
            phone = new StringBuffer().append("+").append(phone.substring(2, phone.length())).toString();
        }
        int length = phone.length();
        // The result is never longer than the input, so a buffer of the same length is enough.
        // count ends as the number of characters kept.
        char[] chars = new char[length];
        int count = 0;
        for (int index = 0; index < length; index++) {
            if (phone.charAt(index) == '0' || phone.charAt(index) == '1' || phone.charAt(index) == '2' || phone.charAt(index) == '3' || phone.charAt(index) == '4' || phone.charAt(index) == '5' || phone.charAt(index) == '6' || phone.charAt(index) == '7' || phone.charAt(index) == '8' || phone.charAt(index) == '9' || phone.charAt(index) == '+') {
                chars[count] = phone.charAt(index);
                count++;
            }
        }
        return new String(chars, 0, count);
    }
}
