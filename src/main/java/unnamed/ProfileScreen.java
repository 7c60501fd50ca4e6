/*
 * Shows one of three profile views chosen by mode: 1 an editable form for the user's own profile,
 * 2 a description of another user fetched from the server, and 3 a details panel built from a
 * location and a matching stored record. init builds the widgets into the items layers. show
 * pushes script stack state, paints and may start a request, and hide pops that state again. Key
 * and pointer events go to the form or the details panel. Commands start a load or save by setting
 * requestType, resetting requestState and calling appContext.abortAndNotify; the callbacks then
 * send the binary request, retry on failure, and parse the reply in onProfileResponse,
 * onSaveResponse or onDescriptionResponse.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import com.belrera.util.GeoUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The request callbacks (onRefresh, onRefreshAt, onSelectIndex, onCancel, onClose and the response
 * parsers) share requestState and requestType with loadProfile and onCommand. init must run before
 * show, because paintScreen walks items.
 */
public final class ProfileScreen extends EventAdapter implements SelectionListener, TickListener, ActionListener {
   private MainController appContext;
   private GameScreen canvas;
   private LoadController loadController;
   /**
    * Three layers that paintScreen draws in index order. Null slots are skipped, so a mode other
    * than 1, 2 or 3 paints only the background.
    */
   private Widget[] items;
   private int scrollOffset;
   /**
    * topOffset, screenWidth and screenHeight are set by init. The content is capped at 640 by 360
    * and pushed down by topOffset, which is either the spare height above 360 or one font size.
    */
   private int topOffset;
   private int screenWidth;
   private int screenHeight;
   private ButtonWidget editPhotoButton;
   private ButtonWidget saveButton;
   private ScrollBox form;
   private MultitapEditor firstNameField;
   private MultitapEditor lastNameField;
   private MultitapEditor nicknameField;
   private AreaPanel detailsBox;
   private ListItem genderChoice;
   /**
    * Option list opened from the gender row (focus 7) by command 2. onOptionSelected sets it to
    * null, so each pick builds a fresh one.
    */
   private OptionsScreen photoEditor;
   private Menu fullCommands;
   private Menu shortCommands;
   /**
    * Selects the view that init builds: 1 the editable profile form, 2 the profile description, 3
    * the location details. It must be set before init and show.
    */
   public int mode;
   /**
    * Index of the focused widget in the form's child list. Only odd values name widgets, and init,
    * onItemSelected, onKeyPressed and onCommand compare it against 1, 3, 5, 7, 9, 11 and 13.
    */
   public int focusIndex;
   /**
    * When true, show starts the network request for modes 1 and 2 once and then clears the flag.
    */
   public boolean pendingLoad;
   /**
    * User whose description is requested in mode 2.
    */
   public int userId;
   /**
    * Mode 3 reads its id, label, extra, stamp, start and end to build the details text. A null
    * value shows Location not set.
    */
   public SessionInfo location;
   /**
    * Photo bytes received in onProfileResponse or passed to PhotoScreen. They are sent with the
    * save request behind a 16-bit length.
    */
   public byte[] photoData;
   /**
    * Attempt counter for the current request, reset to 0 when a request starts. The failure
    * callbacks raise it to retry and reset it after giving up.
    */
   private int requestState;
   /**
    * 1 means load (the own profile in mode 1, the description in mode 2) and 2 means save the
    * profile. sendRequest picks the payload from this value and mode.
    */
   private int requestType;
   /**
    * Kept across rebuilds, because init reuses the array and only replaces its three entries.
    * Indices match the gender byte: 0 Not set, 1 Male, 2 Female.
    */
   private MenuItem[] genderOptions;
   private TextBox2 aboutField;
   /**
    * Gender index shown in the form. init reads it, and the profile and description responses
    * overwrite it from the server byte.
    */
   private int gender = 0;

   /**
    * Stores the collaborators only; no widgets exist until init runs.
    */
   public ProfileScreen(MainController appContext, GameScreen canvas, LoadController loadController) {
      this.appContext = appContext;
      this.canvas = canvas;
      this.loadController = loadController;
   }

   /**
    * Recreates every widget, so anything typed is lost unless the caller restores it, as invalidate
    * does. Slot 0 of items holds the background, slot 1 the banner and slot 2 the form or details
    * panel.
    */
   public final void init() {
      this.items = null;
      this.items = new Widget[3];
      int contentX = this.canvas.getContentX();
      int headerPadding = this.canvas.getHeaderBottom();
      int rowHeight = this.canvas.getRowHeight();
      int listHeight = this.canvas.getListHeight();
      int lineHeight = this.canvas.getLineSpacing();
      this.scrollOffset = 0;
      this.screenWidth = this.canvas.getViewWidth();
      // Example: an 800-pixel-wide view gives screenWidth 640, while the background in slot 0
      // still spans the full view width.
      if (this.screenWidth > 640) {
         this.screenWidth = 640;
      }

      this.screenHeight = this.canvas.getViewHeight();
      // Example: a view 800 high gives topOffset 440 and screenHeight 360, so the content sits at
      // the bottom. A 320-high view with font size 16 gives topOffset 16 and screenHeight 304.
      if (this.screenHeight > 360) {
         this.topOffset = this.screenHeight - 360;
         this.screenHeight = 360;
      } else {
         this.topOffset = this.canvas.getFontSize();
         this.screenHeight -= this.topOffset;
      }

      int top = this.topOffset;
      int width = this.screenWidth;
      int height = this.screenHeight;
      Background background;
      (background = new Background(this.canvas)).color = 0;
      // The background covers only a strip one font size tall across the full view; paintScreen
      // blanks the rest before painting.
      background.setBounds(0, 0, this.canvas.getViewWidth(), this.canvas.getFontSize());
      this.items[0] = background;
      // Mode 1 is the editable profile form. The form's children alternate spacer and widget, so
      // widgets sit at odd indices: 1 first name, 3 last name, 5 nickname, 7 gender, 9 about, 11
      // edit photo and 13 save. focusIndex, onItemSelected, onKeyPressed and onCommand all depend on
      // this order.
      if (this.mode == 1) {
         // fullCommands holds soft key 85 plus 187 and 188 and is shown for the three text fields.
         // shortCommands drops 85 and is shown for the gender row and the two buttons.
         this.fullCommands = null;
         this.fullCommands = new Menu();
         this.fullCommands.id = 63;
         this.fullCommands.items = new MenuItem[3];
         this.fullCommands.items[0] = new SoftKey(85);
         this.fullCommands.items[1] = new SoftKey(187);
         this.fullCommands.items[2] = new SoftKey(188);
         this.shortCommands = null;
         this.shortCommands = new Menu();
         this.shortCommands.id = 63;
         this.shortCommands.items = new MenuItem[2];
         this.shortCommands.items[0] = new SoftKey(187);
         this.shortCommands.items[1] = new SoftKey(188);
         // Banner height is twice headerPadding plus listHeight plus 2. For example, padding 4 and
         // list height 20 give 30, and the form takes the remaining height below it.
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, top, width, headerPadding + listHeight + headerPadding + 2);
         banner.setText("My profile".toCharArray());
         this.items[1] = banner;
         int formTop = top + banner.height;
         int formHeight = height - banner.height;
         this.form = new ScrollBox(this.canvas, this.appContext);
         this.form.setListener(this);
         this.form.setBounds(0, formTop, width, formHeight);
         this.items[2] = this.form;
         Spacer spacer;
         (spacer = new Spacer(this.canvas)).setBounds(0, 0, width, rowHeight);
         this.form.addItem(spacer);
         // y is the running top of the next child in the form's own coordinates, so it starts at 0
         // rather than at formTop.
         int y = 0 + spacer.height;
         // The stored user record must exist before mode 1 is built, since its names are read
         // directly here.
         MapRecord record = this.appContext.getRecordStoreHelper().records;
         this.firstNameField = null;
         this.firstNameField = new MultitapEditor(this.canvas, this.appContext);
         // Each text row is two lines plus 10 pixels high and inset by contentX on both sides.
         // With lineHeight 14 and contentX 4 on a 240-wide screen it is 232 by 38 at x 4.
         this.firstNameField.setBounds(contentX + 0, y, width - contentX - contentX, (lineHeight << 1) + 10);
         this.firstNameField.setLabel("First name:".toCharArray());
         this.firstNameField.enableUpperCase();
         // With no stored first name, the field shows a hint instead of text.
         if (record.firstName != null) {
            this.firstNameField.setText(record.firstName);
         } else {
            this.firstNameField.setHint("(e.g. Jack)".toCharArray());
         }

         this.firstNameField.disabled = false;
         this.form.addItem(this.firstNameField);
         y += this.firstNameField.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         y += spacer.height;
         this.lastNameField = null;
         this.lastNameField = new MultitapEditor(this.canvas, this.appContext);
         this.lastNameField.setBounds(contentX + 0, y, width - contentX - contentX, (lineHeight << 1) + 10);
         this.lastNameField.setLabel("Last name:".toCharArray());
         this.lastNameField.enableUpperCase();
         this.lastNameField.disabled = false;
         if (record.lastName != null) {
            this.lastNameField.setText(record.lastName);
         } else {
            this.lastNameField.setHint("(e.g. Wilson)".toCharArray());
         }

         this.form.addItem(this.lastNameField);
         y += this.lastNameField.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         y += spacer.height;
         this.nicknameField = null;
         this.nicknameField = new MultitapEditor(this.canvas, this.appContext);
         this.nicknameField.setBounds(contentX + 0, y, width - contentX - contentX, (lineHeight << 1) + 10);
         this.nicknameField.setLabel("Nickname:".toCharArray());
         this.nicknameField.enableUpperCase();
         // the nickname defaults to the first name
         String nickname = "";
         if (record.firstName != null) {
            nickname = String.valueOf(record.firstName);
         }

         if (nickname.length() > 0) {
            this.nicknameField.setText(nickname.toCharArray());
         }

         this.form.addItem(this.nicknameField);
         y += this.nicknameField.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         y += spacer.height;
         this.genderChoice = null;
         this.genderChoice = new ListItem(this.canvas, this.appContext);
         this.genderChoice.setBounds(contentX, y, width - contentX - contentX, (lineHeight << 1) + 10);
         this.genderChoice.setText("Gender:".toCharArray());
         // The options array is created once and reused on every rebuild.
         if (this.genderOptions == null) {
            this.genderOptions = new MenuItem[3];
         }

         this.genderOptions[0] = new TruncatedText("Not set".toCharArray());
         this.genderOptions[1] = new TruncatedText("Male".toCharArray());
         this.genderOptions[2] = new TruncatedText("Female".toCharArray());
         this.genderChoice.setRenderers(this.genderOptions);
         // Selects the stored gender, so a rebuild keeps the last pick.
         this.genderChoice.setIndex(this.gender);
         this.form.addItem(this.genderChoice);
         y += this.genderChoice.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         y += spacer.height;
         this.aboutField = null;
         this.aboutField = new TextBox2(this.canvas, this.appContext);
         this.aboutField.setRows(4);
         // Four rows: the height is five line heights plus 10, for example 80 pixels for
         // lineHeight 14.
         this.aboutField.setBounds(contentX, y, width - contentX - contentX, lineHeight + (lineHeight << 2) + 10);
         this.aboutField.setHint("About me:".toCharArray());
         // The about text starts empty; onProfileResponse or invalidate fills it later.
         this.aboutField.setText("".toCharArray());
         this.form.addItem(this.aboutField);
         y += this.aboutField.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         y += spacer.height;
         this.editPhotoButton = new ButtonWidget(this.canvas);
         this.editPhotoButton.setLabel("Edit photo".toCharArray());
         // Buttons are sized to their label plus contentX on both sides plus 10, and right-aligned
         // with a contentX margin. A 60-pixel label with contentX 4 gives width 78 at x 158 on a
         // 240-wide screen.
         int buttonWidth = this.editPhotoButton.getLabelWidth() + contentX + contentX + 10;
         this.editPhotoButton.setBounds(width + 0 - buttonWidth - contentX, y, buttonWidth, lineHeight + 10);
         this.form.addItem(this.editPhotoButton);
         y += this.editPhotoButton.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         y += spacer.height;
         this.saveButton = new ButtonWidget(this.canvas);
         this.saveButton.setLabel("Save profile".toCharArray());
         buttonWidth = this.saveButton.getLabelWidth() + contentX + contentX + 10;
         this.saveButton.setBounds(width + 0 - buttonWidth - contentX, y, buttonWidth, lineHeight + 10);
         this.form.addItem(this.saveButton);
         y += this.saveButton.height;
         (spacer = new Spacer(this.canvas)).setBounds(0, y, width, rowHeight);
         this.form.addItem(spacer);
         // Focus is restored to focusIndex before layout, so a rebuild keeps the focused widget.
         // The value should name one of the odd widget slots.
         this.form.selectItem(this.focusIndex);
         this.form.layout();
      } else if (this.mode == 2) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, top, width, headerPadding + listHeight + headerPadding + 2);
         banner.setText("Profile description".toCharArray());
         this.items[1] = banner;
         int boxTop = top + banner.height;
         int boxHeight = height - banner.height;
         this.detailsBox = null;
         this.detailsBox = new AreaPanel(this.appContext, this.canvas);
         this.detailsBox.setBounds(0, boxTop, width, boxHeight);
         // Placeholder markup that onDescriptionResponse replaces when the server answers.
         char[] content = "<s2><p></p><s2><br>".toCharArray();
         this.detailsBox.setHtml(content);
         this.items[2] = this.detailsBox;
      } else if (this.mode == 3) {
         Banner banner;
         (banner = new Banner(this.canvas)).setBounds(0, top, width, headerPadding + listHeight + headerPadding + 2);
         banner.setText("Details".toCharArray());
         this.items[1] = banner;
         int boxTop = top + banner.height;
         int boxHeight = height - banner.height;
         this.detailsBox = null;
         this.detailsBox = new AreaPanel(this.appContext, this.canvas);
         this.detailsBox.setBounds(0, boxTop, width, boxHeight);
         // Looks for the record whose userId equals the location id, first among the settings
         // store items and then in the user's own stored record. With no match, name and phone
         // stay empty.
         MapRecord owner = null;
         if (this.location != null) {
            int locationId = this.location.id;
            MapRecord[] records;
            int count = (records = this.appContext.getSettingsStore().items).length;

            for(int index = 0; index < count; ++index) {
               if (records[index].userId == locationId) {
                  owner = records[index];
                  break;
               }
            }

            if (owner == null && this.appContext.getRecordStoreHelper().records != null && this.appContext.getRecordStoreHelper().records.userId == locationId) {
               owner = this.appContext.getRecordStoreHelper().records;
            }
         }

         String timeText = "";
         String positionText;
         if (this.location == null) {
            positionText = "Location not set";
         } else if (this.location.extra > 0) {
            positionText = "@ " + String.valueOf(this.location.label);
            timeText = GeoUtil.timeAgo(this.location.stamp);
         } else {
            // toLatLon fills coords from the location's start and end. coords[0] is shown as east
            // and the negated coords[1] as north.
            double[] coords = new double[]{0.0D, 0.0D};
            AdPlayer.toLatLon(this.location.start, this.location.end, coords);
            // both coordinates are cut to four decimal places
            String eastText;
            int eastDot = (eastText = String.valueOf(coords[0])).indexOf(".");
            // Keeps at most four digits after the point. For 12.3456789 the dot is at 2, so
            // substring(0, 7) gives 12.3456; shorter text such as 12.5 stays as it is.
            if (eastText.length() >= eastDot + 5) {
               eastText = eastText.substring(0, eastDot + 5);
            }

            String northText;
            int northDot = (northText = String.valueOf(-coords[1])).indexOf(".");
            if (northText.length() >= northDot + 5) {
               northText = northText.substring(0, northDot + 5);
            }

            positionText = "@ N " + northText + ", E " + eastText;
            timeText = GeoUtil.timeAgo(this.location.stamp);
         }

         String firstName = "";
         String lastName = "";
         String phone = "";
         if (owner != null) {
            firstName = String.valueOf(owner.firstName);
            lastName = String.valueOf(owner.lastName);
            phone = String.valueOf(owner.phone);
         }

         // Builds three labelled rows in the same markup as the other panels: name, location with
         // its age, and phone.
         String content = (new StringBuffer()).append("<s2><ul>Name:<s4><ji>").append(firstName).append(" ").append(lastName).append("</ji></ul><br>").append("<s4><ul>Location:<s4><ji>").append(positionText).append("</ji>").append("<s4><ji>").append(timeText).append("</ji></ul><br>").append("<s4><ul>Phone no.:<s4><ji>").append(phone).append("</ji></ul><br><s2>").toString();
         this.detailsBox.setHtml(content.toCharArray());
         this.items[2] = this.detailsBox;
      }

   }

   /**
    * For modes 1 to 3, pushes one value, frame and jump onto the script stack. hide pops one of
    * each, so each show must be matched by one hide.
    */
   public final void show() {
      ScriptStack layout = this.appContext.getScriptStack();
      if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
         layout.pushValue(0);
         layout.pushFrame(0);
         layout.pushJump(24);
      }

      layout.render();
      // onItemSelected swaps the pushed value and frame for those that suit the focused widget,
      // and sets its command menu.
      if (this.form != null) {
         this.onItemSelected(this.focusIndex);
      }

      this.paintScreen();
      if (this.form != null) {
         // Marks the focused widget as pressed after painting; hide releases the same index.
         this.form.getItem(this.focusIndex).press();
      }

      this.canvas.flushRegion(1);
      // The flag is cleared first, so a later show does not repeat the request.
      if (this.pendingLoad) {
         this.pendingLoad = false;
         if (this.mode == 1) {
            this.loadProfile();
         } else if (this.mode == 2) {
            // Same steps as loadProfile with a different message. requestType 1 in mode 2 makes
            // sendRequest ask for the description of userId.
            ProfileScreen screen;
            AdPlayer messageBox;
            (messageBox = (screen = this).appContext.getAdPlayer()).setLabel("Info".toCharArray());
            messageBox.setHint("<s2><p>Getting profile description...</p><s2>".toCharArray());
            messageBox.startSession();
            screen.requestType = 1;
            screen.requestState = 0;
            screen.appContext.abortAndNotify(screen);
         }
      }

   }

   /**
    * Undoes show: releases the focused widget and pops the value, frame and jump pushed there.
    */
   public final void hide() {
      if (this.form != null) {
         this.form.getItem(this.focusIndex).release();
      }

      ScriptStack layout;
      (layout = this.appContext.getScriptStack()).popValue();
      layout.popFrame();
      layout.popJump();
   }

   /**
    * For kind 2 on a text field, the field gets key mode 1572864, the same step that command 85
    * takes. On any other row it acts as the centre soft key.
    */
   public final void onItemAction(int x, int y, int extra, int kind) {
      if (kind == 2) {
         if (this.focusIndex == 1) {
            this.firstNameField.handleKeyMode(1572864, false);
            return;
         }

         if (this.focusIndex == 3) {
            this.lastNameField.handleKeyMode(1572864, false);
            return;
         }

         if (this.focusIndex == 5) {
            this.nicknameField.handleKeyMode(1572864, false);
            return;
         }

         this.appContext.pressCenterSoftKey();
      }

   }

   /**
    * Pops and re-pushes the script stack's value and frame, so its depth stays as show left it.
    * Text fields at 1, 3 and 5 get the full menu and frame 13, and the gender row and both buttons
    * get the short menu and frame 2. The about field at 9 keeps the current menu with value 0 and
    * frame 8, and other indices only re-render.
    */
   public final void onItemSelected(int focusIndex) {
      this.focusIndex = focusIndex;
      ScriptStack layout = this.appContext.getScriptStack();
      if (this.focusIndex != 1 && this.focusIndex != 3 && this.focusIndex != 5) {
         if (this.focusIndex == 7) {
            this.appContext.getMenuScreen().requestRepaint(true);
            this.appContext.getMenuScreen().setMenu(this.shortCommands);
            layout.popValue();
            layout.pushValue(63);
            layout.popFrame();
            layout.pushFrame(2);
         } else if (this.focusIndex == 9) {
            layout.popValue();
            layout.pushValue(0);
            layout.popFrame();
            layout.pushFrame(8);
         } else if (this.focusIndex == 11) {
            this.appContext.getMenuScreen().requestRepaint(true);
            this.appContext.getMenuScreen().setMenu(this.shortCommands);
            layout.popValue();
            layout.pushValue(63);
            layout.popFrame();
            layout.pushFrame(2);
         } else if (this.focusIndex == 13) {
            this.appContext.getMenuScreen().requestRepaint(true);
            this.appContext.getMenuScreen().setMenu(this.shortCommands);
            layout.popValue();
            layout.pushValue(63);
            layout.popFrame();
            layout.pushFrame(2);
         }
      } else {
         this.appContext.getMenuScreen().requestRepaint(true);
         this.appContext.getMenuScreen().setMenu(this.fullCommands);
         layout.popValue();
         layout.pushValue(63);
         layout.popFrame();
         layout.pushFrame(13);
      }

      layout.render();
   }

   /**
    * The focused text field sees the key first, then the form handles it, then any details panel
    * receives it.
    */
   public final void onKeyPressed(int keyCode) {
      if (this.firstNameField != null && this.focusIndex == 1) {
         this.firstNameField.handleKey(keyCode);
      } else if (this.lastNameField != null && this.focusIndex == 3) {
         this.lastNameField.handleKey(keyCode);
      } else if (this.nicknameField != null && this.focusIndex == 5) {
         this.nicknameField.handleKey(keyCode);
      }

      if (this.form != null) {
         this.form.handleKey(keyCode);
      }

      if (this.detailsBox != null) {
         this.detailsBox.keyPressed(keyCode);
      }

   }

   /**
    * Held keys go to the form's handleKeys and to the details panel's keyReleased.
    */
   public final void onKeyHeld(int keyCode) {
      if (this.form != null) {
         this.form.handleKeys(keyCode);
      }

      if (this.detailsBox != null) {
         this.detailsBox.keyReleased(keyCode);
      }

   }

   /**
    * Pointer events go to whichever of the form and details panel exist. The null checks cover
    * modes in which a widget was never built.
    */
   public final void onPointerPressed(int x, int y) {
      if (this.form != null) {
         this.form.pressAt(x, y);
      }

      if (this.detailsBox != null) {
         this.detailsBox.pointerPressed(x, y);
      }

   }

   public final void onPointerDragged(int x, int y) {
      if (this.form != null) {
         this.form.dragTo(x, y);
      }

      if (this.detailsBox != null) {
         this.detailsBox.pointerDragged(x, y);
      }

   }

   public final void onPointerReleased(int x, int y) {
      if (this.form != null) {
         this.form.release(x, y);
      }

      if (this.detailsBox != null) {
         this.detailsBox.pointerReleased();
      }

   }

   /**
    * Cases 2, 13 and 85 act only for certain focus indices and otherwise do nothing. Commands
    * without a case go to appContext.handleCommand.
    */
   public final void onCommand(int command) {
      switch(command) {
      case 2:
         if (this.focusIndex == 7) {
            // The gender row opens an option screen that lists genderOptions with the first entry
            // selected; onOptionSelected receives the pick.
            if (this.photoEditor == null) {
               this.photoEditor = new OptionsScreen(this.appContext, this.canvas);
            }

            this.photoEditor.ready = true;
            this.photoEditor.setItems(this.genderOptions);
            this.photoEditor.setSelection(0);
            this.photoEditor.init();
            this.appContext.pushScreen(this.photoEditor);
            return;
         }

         if (this.focusIndex == 11) {
            // Edit photo opens a PhotoScreen in mode 4, seeded with any current photo bytes.
            PhotoScreen photoScreen;
            (photoScreen = new PhotoScreen(this.appContext, this.canvas, this.loadController)).mode = 4;
            if (this.photoData != null) {
               photoScreen.photoData = this.photoData;
            }

            photoScreen.init();
            this.appContext.pushScreen(photoScreen);
            return;
         }

         // The save button runs the same path as command 188.
         if (this.focusIndex == 13) {
            this.onCommand(188);
            return;
         }
         break;
      case 3:
         this.appContext.popScreen();
         return;
      case 8:
         this.aboutField.openEditor(0, 1024);
         return;
      case 13:
         // Deletes one character in the focused text field.
         if (this.focusIndex == 1) {
            this.firstNameField.deleteChar();
            return;
         }

         if (this.focusIndex == 3) {
            this.lastNameField.deleteChar();
            return;
         }

         if (this.focusIndex == 5) {
            this.nicknameField.deleteChar();
            return;
         }
         break;
      case 85:
         if (this.focusIndex == 1) {
            this.firstNameField.handleKeyMode(1572864, false);
            return;
         }

         if (this.focusIndex == 3) {
            this.lastNameField.handleKeyMode(1572864, false);
            return;
         }

         if (this.focusIndex == 5) {
            this.nicknameField.handleKeyMode(1572864, false);
            return;
         }
         break;
      case 187:
         // Reloads from the server; the response later overwrites nickname, gender, about text and
         // photo.
         this.loadProfile();
         return;
      case 188:
         // Starts the save. It shows the message box, sets requestType 2 and resets the attempt
         // counter before abortAndNotify, after which sendRequest builds the payload from the
         // form.
         ProfileScreen screen;
         AdPlayer messageBox;
         (messageBox = (screen = this).appContext.getAdPlayer()).setLabel("Info".toCharArray());
         messageBox.setHint("<s2><p>Saving profile...</p><s2>".toCharArray());
         messageBox.startSession();
         screen.requestType = 2;
         screen.requestState = 0;
         screen.appContext.abortAndNotify(screen);
         return;
      default:
         this.appContext.handleCommand(command);
         break;
      }

   }

   /**
    * Blanks the whole view, paints the non-null layers in slot order so the panel lands over the
    * banner and background, then copies the buffer to the display.
    */
   private void paintScreen() {
      Graphics2 graphics;
      (graphics = this.canvas.getRenderer()).setBounds(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);
      graphics.fillRegionWithBlank(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);

      for(int index = 0; index < this.items.length; ++index) {
         if (this.items[index] != null) {
            this.items[index].paint();
         }
      }

      this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
   }

   /**
    * With rebuild true, it reads the text of all four fields and both scroll offsets, reruns init,
    * then puts them back. Gender and focus survive because init reads them from fields. With false
    * it only repaints.
    */
   public final void invalidate(boolean rebuild) {
      if (rebuild) {
         char[] firstName = null;
         if (this.firstNameField != null) {
            firstName = this.firstNameField.getTextChars();
         }

         char[] lastName = null;
         if (this.lastNameField != null) {
            lastName = this.lastNameField.getTextChars();
         }

         char[] nickname = null;
         if (this.nicknameField != null) {
            nickname = this.nicknameField.getTextChars();
         }

         char[] about = null;
         if (this.aboutField != null) {
            about = this.aboutField.getTextChars();
         }

         int formScroll = 0;
         if (this.form != null) {
            formScroll = this.form.getScrollOffset();
         }

         int detailsScroll = 0;
         if (this.detailsBox != null) {
            detailsScroll = this.detailsBox.getScrollOffset();
         }

         this.init();
         if (this.firstNameField != null && firstName != null) {
            this.firstNameField.setText(firstName);
         }

         if (this.lastNameField != null && lastName != null) {
            this.lastNameField.setText(lastName);
         }

         if (this.nicknameField != null && nickname != null) {
            this.nicknameField.setText(nickname);
         }

         if (this.aboutField != null && about != null) {
            this.aboutField.setText(about);
         }

         if (this.form != null) {
            this.form.setScrollOffset(formScroll);
         }

         if (this.detailsBox != null) {
            this.detailsBox.setScrollOffset(detailsScroll);
         }
      }

      this.paintScreen();
   }

   /**
    * Shows a loading message, marks the request as a load with the counter at 0, and asks
    * appContext to start it; sendRequest builds the bytes later.
    */
   private void loadProfile() {
      AdPlayer messageBox;
      (messageBox = this.appContext.getAdPlayer()).setLabel("Info".toCharArray());
      messageBox.setHint("<s2><p>Loading profile...</p><s2>".toCharArray());
      messageBox.startSession();
      this.requestType = 1;
      this.requestState = 0;
      this.appContext.abortAndNotify(this);
   }

   /**
    * Starts a fresh sequence of attempts and sends the request for the current mode and
    * requestType.
    */
   public final void onRefresh() {
      this.requestState = 0;
      this.sendRequest();
   }

   /**
    * Each payload opens with a leading byte that differs per request, then 2, 2, 2, 26, the client
    * id and a user id, written big-endian by DataOutputStream. Mode 1 with type 1 loads the own
    * profile and type 2 saves it, mode 2 with type 1 fetches the description of userId, and mode 3
    * sends nothing.
    */
   private void sendRequest() {
      if (this.mode == 1) {
         if (this.requestType == 1) {
            try {
               // The shared buffer is reset first, so bytes from an earlier request are not sent
               // again.
               this.appContext.outBuffer.reset();
               DataOutputStream out;
               (out = this.appContext.outStream).writeByte(40);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(26);
               out.writeInt(Clock.getClientId());
               out.writeInt(this.appContext.getRecordStoreHelper().records.userId);
               out.flush();
               this.appContext.sendRequest(this, this.appContext.outBuffer.toByteArray(), "http://app-server.example/MetaServer/MetaServlet");
            } catch (Exception e) {
               // Any write or send error is reported as error 600 instead of reaching the caller.
               this.appContext.reportError(600, "Client application error.", "MSG: 600");
            }
         } else if (this.requestType == 2) {
            try {
               this.appContext.outBuffer.reset();
               DataOutputStream out;
               (out = this.appContext.outStream).writeByte(41);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(2);
               out.writeByte(26);
               out.writeInt(Clock.getClientId());
               out.writeInt(this.appContext.getRecordStoreHelper().records.userId);
               // The save body follows: nickname as UTF, the gender index as one byte, the about
               // text as UTF, then the photo as a 16-bit length and its bytes. With no photo the
               // length is 0 and no bytes follow.
               out.writeUTF(this.nicknameField.getText());
               // The gender index is also cached in the settings store's version field before it
               // is written.
               this.appContext.getSettingsStore().version = (byte)this.genderChoice.getIndex();
               out.writeByte(this.appContext.getSettingsStore().version);
               out.writeUTF(this.aboutField.getText());
               if (this.photoData != null) {
                  out.writeShort(this.photoData.length);
               } else {
                  out.writeShort(0);
               }

               if (this.photoData != null) {
                  out.write(this.photoData, 0, this.photoData.length);
               }

               out.flush();
               this.appContext.sendRequest(this, this.appContext.outBuffer.toByteArray(), "http://app-server.example/MetaServer/MetaServlet");
            } catch (Exception e) {
               this.appContext.reportError(600, "Client application error.", "MSG: 600");
            }
         }
      } else if (this.mode == 2 && this.requestType == 1) {
         try {
            this.appContext.outBuffer.reset();
            DataOutputStream out;
            (out = this.appContext.outStream).writeByte(58);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(2);
            out.writeByte(26);
            out.writeInt(Clock.getClientId());
            out.writeInt(this.userId);
            out.flush();
            this.appContext.sendRequest(this, this.appContext.outBuffer.toByteArray(), "http://app-server.example/MetaServer/MetaServlet");
         } catch (Exception e) {
            this.appContext.reportError(600, "Client application error.", "MSG: 600");
         }
      }

   }

   /**
    * On the first failure (requestState 0) the counter goes to 1 and the request is restarted.
    * After that the message box is closed, code 501 offers offline mode and other codes show the
    * last error, and the counter returns to 0.
    */
   public final void onRefreshAt(int code) {
      this.appContext.removeTickListener(null);
      if (this.requestState <= 0) {
         ++this.requestState;
         this.appContext.abortAndNotify(this);
      } else {
         AdPlayer messageBox;
         (messageBox = this.appContext.getAdPlayer()).finishSession();
         if (code == 501) {
            this.appContext.askOfflineMode();
         } else {
            this.appContext.showLastError();
         }

         this.requestState = 0;
      }
   }

   /**
    * Calls sendRequest again until requestState reaches 2. From 0 the sequence is: first send,
    * retry at 1, retry at 2, and a third failure gives up. Code 501 gives up at once and offers
    * offline mode; other give-ups show the last error.
    */
   public final void onSelectIndex(int code) {
      this.appContext.removeSelectionListener(null);
      if (this.requestState >= 2 || code == 501) {
         AdPlayer messageBox;
         (messageBox = this.appContext.getAdPlayer()).finishSession();
         if (code == 501) {
            this.appContext.askOfflineMode();
         } else {
            this.appContext.showLastError();
         }

         this.requestState = 0;
      } else {
         ++this.requestState;
         this.sendRequest();
      }
   }

   public final void onSelect() {
   }

   /**
    * Closes the message box and repaints, so this screen shows again.
    */
   public final void onCancel() {
      this.appContext.removeSelectionListener(null);
      AdPlayer messageBox;
      (messageBox = this.appContext.getAdPlayer()).finishSession();
      this.paintScreen();
      this.canvas.flushRegion(1);
   }

   /**
    * Only unregisters; unlike onCancel it neither closes the message box nor repaints.
    */
   public final void onClose() {
      this.appContext.removeSelectionListener(null);
   }

   /**
    * The first byte is the result. 1 shows Profile saved and anything else shows a warning; both
    * use showSuccess with different titles.
    */
   public final void onSaveResponse(byte[] data) {
      char[] text;
      AdPlayer messageBox;
      if (data[0] == 1) {
         text = "<s2><p>Profile saved.</p><s2>".toCharArray();
         (messageBox = this.appContext.getAdPlayer()).showSuccess("Info".toCharArray(), text);
      } else {
         text = "<s2><p>Could not save profile!</p><s2>".toCharArray();
         (messageBox = this.appContext.getAdPlayer()).showSuccess("Warning".toCharArray(), text);
      }
   }

   /**
    * The status byte is read unsigned. On 1 the body is the nickname (UTF), a gender byte, the
    * about text (UTF), then an unsigned 16-bit photo length and the photo bytes, the same layout
    * the save request writes. Any other status just closes the message box.
    */
   public final void onProfileResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         int status;
         if ((status = (stream = new DataInputStream(reader)).readByte() & 255) == 1) {
            String nickname;
            // An empty nickname falls back to the stored first name, as in init.
            if ((nickname = stream.readUTF()).length() == 0) {
               String fallback = "";
               MapRecord record;
               if ((record = this.appContext.getRecordStoreHelper().records) != null && record.firstName != null) {
                  fallback = String.valueOf(record.firstName);
               }

               if (fallback.length() > 0) {
                  this.nicknameField.setText(fallback.toCharArray());
               }
            } else {
               this.nicknameField.setText(nickname.toCharArray());
            }

            this.gender = stream.readByte();
            this.genderChoice.setIndex(this.gender);
            this.appContext.getSettingsStore().version = (byte)this.gender;
            this.aboutField.setText(stream.readUTF().toCharArray());
            // Masking keeps the length unsigned, so a stored 0xFFFF reads as 65535, not -1.
            int photoLength = stream.readShort() & '\uffff';
            // The old photo is dropped first, so a length of 0 leaves no photo.
            this.photoData = null;
            if (photoLength > 0) {
               this.photoData = new byte[photoLength];
               stream.read(this.photoData, 0, photoLength);
            }

            AdPlayer messageBox;
            (messageBox = this.appContext.getAdPlayer()).finishSession();
         } else {
            AdPlayer messageBox;
            (messageBox = this.appContext.getAdPlayer()).finishSession();
         }
      } catch (Exception e) {
         // Any read error, such as data that ends early, is reported as error 600. The stream is
         // closed in finally either way.
         this.appContext.reportError(600, "Client application error.", "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * On status 1 it reads a gender byte and an about text and shows them in the details panel. Any
    * other status shows Not set and No description. The message box is closed in both cases.
    */
   public final void onDescriptionResponse(byte[] data) {
      DataInputStream stream = null;

      try {
         ByteArrayInputStream reader = new ByteArrayInputStream(data);
         int status;
         if ((status = (stream = new DataInputStream(reader)).readByte() & 255) == 1) {
            this.gender = stream.readByte();
            String genderText;
            if (this.gender == 1) {
               genderText = "Male";
            } else if (this.gender == 2) {
               genderText = "Female";
            } else {
               genderText = "Not set";
            }

            String about = stream.readUTF();
            char[] content = (new StringBuffer()).append("<s2><ul>Gender:<s4><ji>").append(genderText).append("</ji></ul><br>").append("<s2><ul>About me:<s4><ji>").append(about).append("</ji></ul><br><s2>").toString().toCharArray();
            this.detailsBox.setHtml(content);
         } else {
            char[] content = "<s2><ul>Gender:<s4><ji>Not set</ji></ul><br><s2><ul>About me:<s4><ji>No description</ji></ul><br><s2>".toCharArray();
            this.detailsBox.setHtml(content);
         }

         AdPlayer messageBox;
         (messageBox = this.appContext.getAdPlayer()).finishSession();
      } catch (Exception e) {
         this.appContext.reportError(600, "Client application error.", "MSG: 600");
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }

   }

   /**
    * The value is stored before rebuilding, because init reads gender when it selects the option.
    * The option screen is then popped and dropped, so the next pick creates a new one.
    */
   public final void onOptionSelected(int gender) {
      this.gender = gender;
      this.genderChoice.setIndex(gender);
      this.invalidate(true);
      this.appContext.popScreen();
      this.photoEditor = null;
   }
}
