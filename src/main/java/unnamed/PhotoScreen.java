/*
 * Shows pictures and photos in one screen whose mode field picks the job: paging through a server
 * picture set three at a time (1), saving a camera snapshot (2 and 3), taking a photo to hand back
 * (4), or fetching and showing a profile photo (5) or a single photo (6). The caller sets mode and
 * the data fields, then calls init, which builds a header strip, a banner and a scroll box; show
 * then pushes soft keys onto the controller's script stack and may start a network load. Soft-key
 * presses arrive in onCommand, which steps through pictures, opens the camera, saves, or swaps in
 * a follow-up screen. A camera snapshot is taken on a worker thread in run. Requests are written
 * in sendRequest, and replies are decoded into image by parsePictureList, onImageLoaded,
 * onImageReceived or onPictureSaved, while the retry handlers resend or report failures.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import java.io.ByteArrayInputStream;

/**
 * One object serves as screen, list listener, tick and menu listener, request callback and camera
 * worker, so all of these share its fields, above all pictureData, slot, pageIndex, pictureIndex,
 * photoData and image.
 */
public final class PhotoScreen
extends EventAdapter
implements SelectionListener, TickListener, MenuListener, ActionListener, Runnable {

  /**
   * Supplies the script stack, dialogs, shared output buffer, screen stack and render lock that
   * every method here relies on.
   */
  private MainController controller;


  private GameScreen canvas;
  private LoadController session;

  /**
   * Painted in index order: the header strip, then the banner, then the scroll box; paint skips
   * null entries, so a mode that builds no banner or list just draws less.
   */
  private Widget[] items = new Widget[3];

  private int anchor;
  /**
   * offsetY, width and height describe the content area below the header strip; init fills them
   * and paint uses them to place the image.
   */
  private int offsetY;
  private int width;
  private int height;

  private ScrollBox pictureList;
  private Banner titleLabel;

  /**
   * Only values 1 to 6 build a banner and list in init; any other value leaves pictureList null,
   * which the input handlers check for.
   */
  public int mode;

  /**
   * Index of the selected scroll-box item; onItemSelected updates it and init restores it, so the
   * selection survives a rebuild.
   */
  private int focus = 1;

  public int ownerId;

  private Menu commandSet;

  /**
   * Counts failed attempts for the current request; each new request resets it to zero before
   * registering with the controller.
   */
  private int retryCount;

  /**
   * Its bottom field is used as the picture count for titles and stepping, and its total field is
   * written into the list and save requests.
   */
  public ProjectData pictureSet;

  public int photoId;

  public Image image;

  // Pictures of the current page; slot indexes into it, pageIndex selects the page.
  public byte[][] pictureData = new byte[3][];
  public int slot;

  /**
   * Absolute position across all pages, kept from 0 to bottom - 1; it moves in step with slot, so
   * stepping changes both by one.
   */
  public int pictureIndex;
  public int pageIndex;

  /**
   * When set while slot is 0, show starts a single load for the current mode and clears the flag,
   * so later calls to show do not load again.
   */
  public boolean pendingLoad;

  /**
   * JPEG bytes of a captured or chosen photo; they are uploaded in mode 2, handed back in modes 3
   * and 4, and passed on to the next screen.
   */
  public byte[] photoData = null;

  /**
   * Runs run, so the snapshot is taken off the thread that called startCapture.
   */
  private Thread worker;
  public int geoId;

  /**
   * Set only while the camera preview is open, between command 177 and either run or stopCamera,
   * which close it and clear both camera fields.
   */
  private Player player;
  private VideoControl videoControl;

  /**
   * Only stores the collaborators; mode and the picture fields must be set before init is called.
   */
  public PhotoScreen(MainController controller, GameScreen canvas, LoadController session) {
    this.controller = controller;
    this.canvas = canvas;
    this.session = session;
  }

  /**
   * Each branch builds the same frame of banner plus scroll box, and only the title and the bottom
   * text line differ between modes.
   */
  public final void init() {
    int rowBase = canvas.getHeaderBottom();
    canvas.getRowHeight();
    int rowHeight = canvas.getListHeight();
    int lineHeight = canvas.getLineSpacing();

    this.anchor = 0;
    int viewWidth = canvas.getViewWidth();
    // Caps the width at 640: an 800-pixel view gives 640, while a 320-pixel view stays at 320.
    this.width = viewWidth > 640 ? 640 : viewWidth;

    int viewHeight = canvas.getViewHeight();
    // A tall view keeps the content at 360 pixels and pushes it to the bottom: 480 gives offsetY
    // 120. A 320-pixel view with a 16-pixel font gives offsetY 16 and height 304, starting just
    // below the header strip.
    if (viewHeight > 360) {
      this.offsetY = viewHeight - 360;
      this.height = 360;
    } else {
      this.offsetY = canvas.getFontSize();
      this.height = viewHeight - this.offsetY;
    }

    int topOffset = this.offsetY;
    int boxWidth = this.width;
    int boxHeight = this.height;

    // Black strip across the full view width and one font height tall, sitting above the content
    // area.
    Background background = new Background(canvas);
    background.color = 0;
    background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
    this.items[0] = background;

    // The nested tests route mode 1 to the last branch, modes 2 and 3 to the save branch, mode 4
    // to the branch after that, and modes 5 and 6 to the innermost branches.
    if (this.mode != 1) {
      if (this.mode != 2 && this.mode != 3) {
        if (this.mode != 4) {
          if (this.mode == 5) {
            this.titleLabel = null;
            this.titleLabel = new Banner(this.canvas);
            // Banner height is twice the header bottom plus the list height plus 2; paint computes
            // topHeight with the same formula to start the image under the banner, so the two must
            // change together.
            this.titleLabel.setBounds(0, topOffset, boxWidth, rowBase + rowHeight + rowBase + 2);
            this.titleLabel.setText("Profile photo".toCharArray());
            this.items[1] = this.titleLabel;
            topOffset += this.titleLabel.height;
            boxHeight -= this.titleLabel.height;
            this.pictureList = null;
            this.pictureList = new ScrollBox(this.canvas, this.controller);
            this.pictureList.setListener(this);
            // The scroll box takes all the height left under the banner, so boxHeight ends at zero
            // afterwards.
            this.pictureList.setBounds(0, topOffset, boxWidth, boxHeight);
            this.items[2] = this.pictureList;
            topOffset += this.pictureList.height;
            boxHeight -= this.pictureList.height;
            int listHeight = this.pictureList.height;
            Spacer spacer = new Spacer(this.canvas);
            // The spacer fills all but one line of the list, which puts the text line at the
            // bottom and leaves the space above for the image that paint draws on top.
            spacer.setBounds(0, 0, boxWidth, listHeight - lineHeight);
            this.pictureList.addItem(spacer);
            int nextY = spacer.height;
            TextItem textItem = new TextItem(this.canvas);
            textItem.setText("".toCharArray());
            textItem.setBounds(0, nextY, boxWidth, lineHeight);
            this.pictureList.addItem(textItem);
            nextY += textItem.height;
            // Restores the focus remembered from the last selection before laying out the list.
            this.pictureList.selectItem(this.focus);
            this.pictureList.layout();
          } else if (this.mode == 6) {
            this.titleLabel = null;
            this.titleLabel = new Banner(this.canvas);
            this.titleLabel.setBounds(0, topOffset, boxWidth, rowBase + rowHeight + rowBase + 2);
            this.titleLabel.setText("Photo".toCharArray());
            this.items[1] = this.titleLabel;
            topOffset += this.titleLabel.height;
            boxHeight -= this.titleLabel.height;
            this.pictureList = null;
            this.pictureList = new ScrollBox(this.canvas, this.controller);
            this.pictureList.setListener(this);
            this.pictureList.setBounds(0, topOffset, boxWidth, boxHeight);
            this.items[2] = this.pictureList;
            topOffset += this.pictureList.height;
            boxHeight -= this.pictureList.height;
            int listHeight = this.pictureList.height;
            Spacer spacer = new Spacer(this.canvas);
            spacer.setBounds(0, 0, boxWidth, listHeight - lineHeight);
            this.pictureList.addItem(spacer);
            int nextY = spacer.height;
            TextItem textItem = new TextItem(this.canvas);
            textItem.setText("".toCharArray());
            textItem.setBounds(0, nextY, boxWidth, lineHeight);
            this.pictureList.addItem(textItem);
            nextY += textItem.height;
            this.pictureList.selectItem(this.focus);
            this.pictureList.layout();
          }
        } else {
          this.titleLabel = null;
          this.titleLabel = new Banner(this.canvas);
          this.titleLabel.setBounds(0, topOffset, boxWidth, rowBase + rowHeight + rowBase + 2);
          this.titleLabel.setText("Photo".toCharArray());
          this.items[1] = this.titleLabel;
          topOffset += this.titleLabel.height;
          boxHeight -= this.titleLabel.height;
          this.pictureList = null;
          this.pictureList = new ScrollBox(this.canvas, this.controller);
          this.pictureList.setListener(this);
          this.pictureList.setBounds(0, topOffset, boxWidth, boxHeight);
          this.items[2] = this.pictureList;
          topOffset += this.pictureList.height;
          boxHeight -= this.pictureList.height;
          int listHeight = this.pictureList.height;
          Spacer spacer = new Spacer(this.canvas);
          spacer.setBounds(0, 0, boxWidth, listHeight - lineHeight);
          this.pictureList.addItem(spacer);
          int nextY = spacer.height;
          TextItem textItem = new TextItem(this.canvas);
          textItem.setText("".toCharArray());
          textItem.setBounds(0, nextY, boxWidth, lineHeight);
          this.pictureList.addItem(textItem);
          nextY += textItem.height;
          // An existing photo is decoded here, so a screen rebuilt after a capture shows it right
          // away.
          if (this.photoData != null) {
            this.image = null;
            this.image = Image.createImage(this.photoData, 0, this.photoData.length);
          }
          this.pictureList.selectItem(this.focus);
          this.pictureList.layout();
        }
      } else {
        this.titleLabel = new Banner(this.canvas);
        this.titleLabel.setBounds(0, topOffset, boxWidth, rowBase + rowHeight + rowBase + 2);
        this.titleLabel.setText("Save picture".toCharArray());
        this.items[1] = this.titleLabel;
        topOffset += this.titleLabel.height;
        boxHeight -= this.titleLabel.height;
        this.pictureList = null;
        this.pictureList = new ScrollBox(this.canvas, this.controller);
        this.pictureList.setListener(this);
        this.pictureList.setBounds(0, topOffset, boxWidth, boxHeight);
        this.items[2] = this.pictureList;
        topOffset += this.pictureList.height;
        boxHeight -= this.pictureList.height;
        int listHeight = this.pictureList.height;
        Spacer spacer = new Spacer(this.canvas);
        spacer.setBounds(0, 0, boxWidth, listHeight - lineHeight);
        this.pictureList.addItem(spacer);
        int nextY = spacer.height;
        if (this.photoData != null) {
          TextItem textItem = new TextItem(this.canvas);
          // Integer division rounds down: a 15000-byte photo reads "Size: 14 KB", and anything
          // under 1024 bytes reads 0 KB.
          textItem.setText(("Size: " + String.valueOf(this.photoData.length / 1024) + " KB").toCharArray());
          textItem.setBounds(0, nextY, boxWidth, lineHeight);
          this.pictureList.addItem(textItem);
          nextY += textItem.height;
        } else {
          TextItem textItem = new TextItem(this.canvas);
          textItem.setText("".toCharArray());
          textItem.setBounds(0, nextY, boxWidth, lineHeight);
          this.pictureList.addItem(textItem);
          nextY += textItem.height;
        }
        this.pictureList.selectItem(this.focus);
        this.pictureList.layout();
      }
    } else {
      // Menu 63 with soft keys 191 and 177 is built here but is only installed by show when there
      // are at least two pictures.
      this.commandSet = null;
      this.commandSet = new Menu();
      this.commandSet.id = 63;
      this.commandSet.items = new MenuItem[2];
      this.commandSet.items[0] = new SoftKey(191);
      this.commandSet.items[1] = new SoftKey(177);
      this.titleLabel = null;
      this.titleLabel = new Banner(this.canvas);
      this.titleLabel.setBounds(0, topOffset, boxWidth, rowBase + rowHeight + rowBase + 2);
      char[] titleText;
      // With no pictures the title is just "Picture"; otherwise pictureIndex 0 of 5 reads "Picture
      // 1 / 5".
      if (this.pictureSet.bottom == 0) {
        titleText = "Picture".toCharArray();
      } else {
        titleText = ("Picture " + (this.pictureIndex + 1) + " / " + this.pictureSet.bottom).toCharArray();
      }
      this.titleLabel.setText(titleText);
      this.items[1] = this.titleLabel;
      topOffset += this.titleLabel.height;
      boxHeight -= this.titleLabel.height;
      this.pictureList = null;
      this.pictureList = new ScrollBox(this.canvas, this.controller);
      this.pictureList.setListener(this);
      this.pictureList.setBounds(0, topOffset, boxWidth, boxHeight);
      this.items[2] = this.pictureList;
      topOffset += this.pictureList.height;
      boxHeight -= this.pictureList.height;
      int listHeight = this.pictureList.height;
      if (this.pictureSet.bottom == 0) {
        Spacer spacer = new Spacer(this.canvas);
        // With no pictures the spacer takes a quarter of the list height minus one line, which
        // places the notice higher than the usual bottom text line.
        spacer.setBounds(0, 0, boxWidth, listHeight / 4 - lineHeight);
        this.pictureList.addItem(spacer);
        int nextY = 0 + spacer.height;
        Graphics2 graphics = this.canvas.getRenderer();
        char[] noPicturesText = "(No pictures)".toCharArray();
        int textWidth = graphics.measureText(noPicturesText, 0, noPicturesText.length - 1);
        TextItem textItem = new TextItem(this.canvas);
        textItem.setText(noPicturesText);
        // Centres the notice by its measured width: a box 240 wide with text 100 wide starts at
        // 120 - 50 = 70.
        textItem.setBounds(0 + (boxWidth >> 1) - (textWidth >> 1), nextY, boxWidth, lineHeight);
        this.pictureList.addItem(textItem);
        nextY += textItem.height;
      } else {
        Spacer spacer = new Spacer(this.canvas);
        spacer.setBounds(0, 0, boxWidth, listHeight - lineHeight);
        this.pictureList.addItem(spacer);
        int nextY = spacer.height;
        TextItem textItem = new TextItem(this.canvas);
        textItem.setText("".toCharArray());
        textItem.setBounds(0, nextY, boxWidth, lineHeight);
        this.pictureList.addItem(textItem);
        nextY += textItem.height;
      }
      this.pictureList.selectItem(this.focus);
      this.pictureList.layout();
    }
  }

  /**
   * Every mode from 1 to 6 pushes exactly one value, one frame and one jump, which hide pops
   * again; adding a branch without all three would unbalance the script stack.
   */
  public final void show() {
    ScriptStack scriptStack = this.controller.getScriptStack();
    if (this.mode == 1) {
      // With fewer than two pictures there is nothing to step to, so fixed keys are pushed;
      // otherwise the menu is installed and the step keys depend on the position.
      if (this.pictureSet.bottom < 2) {
        scriptStack.pushValue(0);
        scriptStack.pushFrame(177);
        scriptStack.pushJump(191);
      } else {
        this.controller.getMenuScreen().requestRepaint(true);
        this.controller.getMenuScreen().setMenu(this.commandSet);
        scriptStack.pushValue(63);
        // The frame slot gets 178 except at the first picture and the jump slot gets 179 except at
        // the last; with 3 pictures at index 2 that pushes 178 and 0.
        if (this.pictureIndex == 0) {
          scriptStack.pushFrame(0);
        } else {
          scriptStack.pushFrame(178);
        }
        if (this.pictureIndex == this.pictureSet.bottom - 1) {
          scriptStack.pushJump(0);
        } else {
          scriptStack.pushJump(179);
        }
        this.titleLabel.setText(("Picture " + (this.pictureIndex + 1) + " / " + this.pictureSet.bottom).toCharArray());
        // A slot left empty by a short page stays null, so decoding is skipped and the previous
        // image stays in place.
        if (this.pictureData[this.slot] != null) {
          this.image = null;
          this.image = Image.createImage(this.pictureData[this.slot], 0, this.pictureData[this.slot].length);
        }
      }
      scriptStack.render();
    } else if (this.mode == 2 || this.mode == 3) {
      scriptStack.pushValue(0);
      scriptStack.pushFrame(105);
      scriptStack.pushJump(180);
    } else if (this.mode == 4) {
      if (this.photoData != null) {
        scriptStack.pushValue(13);
      } else {
        scriptStack.pushValue(0);
      }
      scriptStack.pushFrame(177);
      scriptStack.pushJump(3);
      scriptStack.render();
    } else if (this.mode == 5 || this.mode == 6) {
      scriptStack.pushValue(0);
      scriptStack.pushFrame(0);
      scriptStack.pushJump(24);
      scriptStack.render();
    }
    scriptStack.render();
    this.paint();
    this.canvas.flushRegion(1);
    // Loading waits until after the first paint, so the screen is drawn before the progress dialog
    // appears.
    if (this.pendingLoad && this.slot == 0) {
      this.pendingLoad = false;
      if (this.mode == 1) {
        this.fetchPictures();
      } else if (this.mode == 5) {
        AdPlayer dialog = this.controller.getAdPlayer();
        dialog.setLabel("Info".toCharArray());
        dialog.setHint("<s2><p>Getting profile photo...</p><s2>".toCharArray());
        dialog.startSession();
        // retryCount is reset so the retry handlers start from zero for this request; the
        // controller then calls this screen back through its listener methods.
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
      } else if (this.mode == 6) {
        AdPlayer dialog = this.controller.getAdPlayer();
        dialog.setLabel("Info".toCharArray());
        dialog.setHint("<s2><p>Getting photo...</p><s2>".toCharArray());
        dialog.startSession();
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
      }
    }
  }

  /**
   * Pops the value, frame and jump that show pushed, in the same three stacks.
   */
  public final void hide() {
    ScriptStack scriptStack = this.controller.getScriptStack();
    scriptStack.popValue();
    scriptStack.popFrame();
    scriptStack.popJump();
  }

  /**
   * Any activation in the list acts as the centre soft key, which then arrives in onCommand.
   */
  public final void onItemActivated(int action) {
    this.controller.pressCenterSoftKey();
  }

  public final void onSelectionChanged(int action) {
  }

  /**
   * Only action 2 on a button or list item counts as a press; the spacer and text items the screen
   * adds are ignored.
   */
  public final void onItemAction(int index, int x, int y, int action) {
    if (action == 2) {
      Widget widget = this.pictureList.getItem(index);
      if (widget instanceof ButtonWidget || widget instanceof ListItem) {
        this.controller.pressCenterSoftKey();
      }
    }
  }

  /**
   * Remembers the selection so that a later init can restore it.
   */
  public final void onItemSelected(int index) {
    this.focus = index;
  }

  /**
   * The input handlers pass events to the scroll box and skip them when no list was built.
   */
  public final void onKeyPressed(int key) {
    if (this.pictureList != null) {
      this.pictureList.handleKey(key);
    }
  }

  public final void onKeyHeld(int key) {
    if (this.pictureList != null) {
      this.pictureList.handleKeys(key);
    }
  }

  public final void onPointerPressed(int x, int y) {
    if (this.pictureList != null) {
      this.pictureList.pressAt(x, y);
    }
  }

  public final void onPointerDragged(int x, int y) {
    if (this.pictureList != null) {
      this.pictureList.dragTo(x, y);
    }
  }

  public final void onPointerReleased(int x, int y) {
    if (this.pictureList != null) {
      this.pictureList.release(x, y);
    }
  }

  /**
   * Keys 13, 105, 177, 178, 179, 180 and 191 are handled here, key 2 is ignored, and every other
   * key goes to the controller.
   */
  public final void onCommand(int key) {
    ScriptStack scriptStack;
    switch (key) {
    case 2:
      return;
    // Clears the photo before returning it, so a profile screen below receives null in place of a
    // picture.
    case 13:
      this.photoData = null;
      this.image = null;
      this.returnPhoto();
      return;
    // Without a photo this case does nothing; with one, mode 3 returns it to the caller and other
    // modes start an upload.
    case 105:
      if (this.photoData != null) {
        if (this.mode == 3) {
          this.returnPhoto();
          return;
        }
        // The upload itself runs through the retry handlers and sendRequest, which writes
        // photoData in mode 2.
        AdPlayer dialog = this.controller.getAdPlayer();
        dialog.setLabel("Info".toCharArray());
        dialog.setHint("<s2><p>Saving picture...</p><s2>".toCharArray());
        dialog.startSession();
        this.retryCount = 0;
        this.controller.abortAndNotify(this);
        return;
      }
      break;
    // The camera opens only when the account client reports signed-in; otherwise the connection
    // dialog is shown.
    case 177:
      if (this.controller.getAccountClient().isSignedIn()) {
        try {
          // The player is realized before its VideoControl is fetched and the capture canvas is
          // shown, and it is started only after that canvas is on screen.
          this.player = Manager.createPlayer(MainController.videoCaptureUrl);
          this.player.realize();
          this.videoControl = (VideoControl) this.player.getControl("VideoControl");
          VideoCaptureCanvas captureCanvas = new VideoCaptureCanvas(this.videoControl, this);
          this.canvas.showDisplayable(captureCanvas);
          this.player.start();
          break;
        } catch (MediaException ex) {
          break;
        } catch (Exception ex) {
          return;
        }
      }
      this.controller.showConnectionDialog(false);
      return;
    // Example: at pictureIndex 3, slot 0, page 1, a step back gives pictureIndex 2 and slot -1,
    // which wraps to page 0, slot 2 and fetches that page. The key refresh and repaint below are
    // then skipped, and parsePictureList later decodes the slot.
    case 178:
      if (this.pictureIndex > 0) {
        this.pictureIndex--;
        this.slot--;
        this.titleLabel.setText(("Picture " + (this.pictureIndex + 1) + " / " + this.pictureSet.bottom).toCharArray());
        if (this.slot < 0) {
          // Stepped before the first picture of this page: load the previous page.
          this.pageIndex--;
          this.slot = 2;
          this.fetchPictures();
          break;
        }
      }
      // The frame and jump are popped and pushed again, so the step keys reflect the new position,
      // for example no back key at index 0.
      scriptStack = this.controller.getScriptStack();
      scriptStack.popFrame();
      if (this.pictureIndex == 0) {
        scriptStack.pushFrame(0);
      } else {
        scriptStack.pushFrame(178);
      }
      scriptStack.popJump();
      if (this.pictureIndex == this.pictureSet.bottom - 1) {
        scriptStack.pushJump(0);
      } else {
        scriptStack.pushJump(179);
      }
      scriptStack.render();
      if (this.pictureData[this.slot] != null) {
        this.image = null;
        this.image = Image.createImage(this.pictureData[this.slot], 0, this.pictureData[this.slot].length);
      }
      this.paint();
      this.canvas.flushRegion(1);
      return;
    // Example: at pictureIndex 2, slot 2, page 0, a step forward gives pictureIndex 3 and slot 3,
    // which wraps to page 1, slot 0 and fetches that page. At the last picture nothing moves, and
    // only the keys and image are refreshed.
    case 179:
      if (this.pictureIndex < this.pictureSet.bottom - 1) {
        this.pictureIndex++;
        this.slot++;
        this.titleLabel.setText(("Picture " + (this.pictureIndex + 1) + " / " + this.pictureSet.bottom).toCharArray());
        if (this.slot > 2) {
          // Stepped past the last picture of this page: load the next page.
          this.pageIndex++;
          this.slot = 0;
          this.fetchPictures();
          break;
        }
      }
      scriptStack = this.controller.getScriptStack();
      scriptStack.popFrame();
      if (this.pictureIndex == 0) {
        scriptStack.pushFrame(0);
      } else {
        scriptStack.pushFrame(178);
      }
      scriptStack.popJump();
      if (this.pictureIndex == this.pictureSet.bottom - 1) {
        scriptStack.pushJump(0);
      } else {
        scriptStack.pushJump(179);
      }
      scriptStack.render();
      if (this.pictureData[this.slot] != null) {
        this.image = null;
        this.image = Image.createImage(this.pictureData[this.slot], 0, this.pictureData[this.slot].length);
      }
      this.paint();
      this.canvas.flushRegion(1);
      return;
    // Opens the viewer (mode 1) at the same position; the new screen receives the very same
    // pictureData array, not a copy.
    case 180: {
      PhotoScreen screen3 = new PhotoScreen(this.controller, this.canvas, this.session);
      // If the picture fails to decode, the new screen still gets photoData but shows no image.
      if (this.pictureData[this.slot] != null) {
        screen3.photoData = this.pictureData[this.slot];
        try {
          screen3.image = Image.createImage(this.pictureData[this.slot], 0, this.pictureData[this.slot].length);
        } catch (Exception ex) {
        }
      }
      screen3.mode = 1;
      screen3.pictureSet = this.pictureSet;
      screen3.ownerId = this.ownerId;
      screen3.pictureData = this.pictureData;
      screen3.slot = this.slot;
      screen3.pageIndex = this.pageIndex;
      screen3.pictureIndex = this.pictureIndex;
      screen3.pictureSet = this.pictureSet;
      // Drops this screen's own photo and image once they have been passed to the viewer.
      this.photoData = null;
      this.image = null;
      screen3.init();
      this.controller.replaceScreen(screen3);
      return;
    }
    // Opens PlaceScreen in mode 2 for the owner and picture set; the choice below decides whether
    // one or two screens are replaced.
    case 191: {
      PlaceScreen placeScreen = new PlaceScreen(this.controller, this.canvas, this.session);
      placeScreen.mode = 2;
      placeScreen.selectedIndex = this.ownerId;
      placeScreen.place = this.pictureSet;
      placeScreen.init();
      EventAdapter top;
      if ((top = this.controller.getTopScreen()) instanceof PhotoScreen) {
        this.controller.replaceScreen(placeScreen);
        return;
      }
      this.controller.replaceTwoScreens(placeScreen);
      return;
    }
    // Any other key, including the ones that push screens, is left to the controller.
    default:
      this.controller.handleCommand(key);
      break;
    }
  }

  /**
   * Widgets are drawn through the renderer and copied to the screen buffer first; the image is
   * then drawn straight onto the buffer graphics, so it sits on top of the list.
   */
  private void paint() {
    Graphics2 graphics2 = this.canvas.getRenderer();
    graphics2.setBounds(0, 0, this.canvas.getViewWidth() - 1, this.canvas.getViewHeight() - 1);

    for (int i = 0; i < this.items.length; ++i) {
      if (this.items[i] != null) {
        this.items[i].paint();
      }
    }

    // Copies the whole view from the renderer into the buffer before the image is drawn over it.
    this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
    Graphics graphics = this.canvas.getBufferGraphics();
    if (this.image != null) {
      // Example: header bottom 4, list height 20 and row height 16 give topHeight 30, and with
      // height 360 an image area 314 high starting at offsetY + 46.
      int topHeight = this.canvas.getHeaderBottom() + this.canvas.getListHeight() + this.canvas.getHeaderBottom() + 2;
      int imageHeight = this.height - topHeight - this.canvas.getRowHeight();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // The clip keeps a tall image from drawing over the banner or past the content area.
      graphics.setClip(0, this.offsetY + topHeight + this.canvas.getRowHeight(), this.width, imageHeight);
      // Centred horizontally: a 160-wide image in a 240-wide area starts at x 40.
      graphics.drawImage(this.image, this.width / 2 - this.image.getWidth() / 2, this.offsetY + topHeight + this.canvas.getRowHeight(), 0);
      // Restores a clip of the saved width and height from the origin, so later drawing is not
      // limited to the image area.
      graphics.setClip(0, 0, clipWidth, clipHeight);
    }
  }

  /**
   * Passing true rebuilds every widget through init before painting; passing false only repaints.
   */
  public final void invalidate(boolean first) {
    if (first) {
      this.init();
    }

    this.paint();
  }

  /**
   * Starts a fresh attempt with the retry counter at zero.
   */
  public final void onRefresh() {
    this.retryCount = 0;
    this.sendRequest();
  }

  /**
   * Modes 1, 2, 5 and 6 each write one request; modes 3 and 4 send nothing. Any exception, such as
   * a null photoData in mode 2, is reported as client error 600.
   */
  private void sendRequest() {
    if (this.mode == 1) {
      try {
        // The output buffer is shared through the controller, so it is reset first to drop the
        // bytes of any earlier request.
        this.controller.outBuffer.reset();
        DataOutputStream out = this.controller.outStream;
        out.writeByte(45);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        // Each request starts with a type byte, the same four header bytes and the client id, and
        // then adds its mode-specific fields.
        out.writeInt(Clock.getClientId());
        out.writeInt(this.pictureSet.total);
        out.writeByte(this.pageIndex);
        out.flush();
        this.controller.sendRequest(this, this.controller.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
      } catch (Exception e) {
        this.controller.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 2) {
      try {
        this.controller.outBuffer.reset();
        DataOutputStream out = this.controller.outStream;
        out.writeByte(49);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        out.writeInt(this.controller.getRecordStoreHelper().records.userId);
        out.writeInt(this.pictureSet.total);
        // The photo is sent as a two-byte length followed by the bytes.
        out.writeShort(this.photoData.length);
        out.write(this.photoData, 0, this.photoData.length);
        out.flush();
        this.controller.sendRequest(this, this.controller.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
      } catch (Exception e) {
        this.controller.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 5) {
      try {
        this.controller.outBuffer.reset();
        DataOutputStream out = this.controller.outStream;
        out.writeByte(59);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        out.writeInt(this.photoId);
        out.flush();
        this.controller.sendRequest(this, this.controller.outBuffer.toByteArray(), "http://server.example/MetaServer/MetaServlet");
      } catch (Exception e) {
        this.controller.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 6) {
      // Mode 6 sends geoId to the geo servlet, while the other modes use the meta servlet.
      try {
        this.controller.outBuffer.reset();
        DataOutputStream out = this.controller.outStream;
        out.writeByte(66);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        out.writeInt(this.geoId);
        out.flush();
        this.controller.sendRequest(this, this.controller.outBuffer.toByteArray(), "http://server.example/GeoServer/GeoServlet");
      } catch (Exception e) {
        this.controller.reportError(600, "Client application error.", "MSG: 600");
      }
    }
  }

  /**
   * The first failure registers with the controller once more; a second failure closes the dialog
   * and shows either the offline prompt for code 501 or the last error.
   */
  public final void onRefreshAt(int retry) {
    this.controller.removeTickListener(null);
    if (this.retryCount > 0) {
      AdPlayer messageBox = this.controller.getAdPlayer();
      messageBox.finishSession();
      if (retry == 501) {
        this.controller.askOfflineMode();
      } else {
        this.controller.showLastError();
      }

      this.retryCount = 0;
    } else {
      ++this.retryCount;
      this.controller.abortAndNotify(this);
    }
  }

  /**
   * Resends until retryCount reaches 2, which allows two resends after the first attempt; code 501
   * stops at once and offers offline mode.
   */
  public final void onSelectIndex(int retry) {
    this.controller.removeSelectionListener(null);
    if (this.retryCount >= 2 || retry == 501) {
      AdPlayer messageBox = this.controller.getAdPlayer();
      messageBox.finishSession();
      if (retry == 501) {
        this.controller.askOfflineMode();
      } else {
        this.controller.showLastError();
      }

      this.retryCount = 0;
    } else {
      ++this.retryCount;
      this.sendRequest();
    }
  }

  public final void onSelect() {
  }

  /**
   * Closes the progress dialog and repaints, so the screen shows whatever state is current.
   */
  public final void onCancel() {
    this.controller.removeSelectionListener(null);
    AdPlayer messageBox = this.controller.getAdPlayer();
    messageBox.finishSession();
    this.paint();
    this.canvas.flushRegion(1);
  }

  /**
   * Only unregisters; the dialog and screen are left as they are.
   */
  public final void onClose() {
    this.controller.removeSelectionListener(null);
  }

  /**
   * Returns the display to the main canvas before closing the player; a failure in close is
   * ignored so the repaint below still runs.
   */
  public final void stopCamera() {
    this.canvas.showDisplayable(this.canvas);

    try {
      if (this.player != null) {
        this.player.close();
      }

      this.player = null;
      this.videoControl = null;
    } catch (Exception ex) {
      ;
    }

    this.paint();
    this.canvas.flushRegion(1);
  }

  /**
   * A new thread is created on every call, and each one runs run on this screen.
   */
  public final void startCapture() {
    this.worker = new Thread(this);
    this.worker.start();
  }

  /**
   * On success the snapshot goes to a new screen in save mode; on failure an alert says the phone
   * lacks the function.
   */
  public final void run() {
    boolean error = false;
    this.photoData = null;

    try {
      // Asks for a 160 by 120 JPEG; any exception, not only MediaException, counts as a failure.
      this.photoData = this.videoControl.getSnapshot("encoding=jpeg&width=160&height=120");
    } catch (MediaException ex) {
      error = true;
    } catch (Exception ex) {
      error = true;
    } finally {
      // The finally block closes the camera whatever the outcome, so the player never stays open
      // after a capture attempt.
      if (this.player != null) {
        this.player.close();
      }

      this.player = null;
      this.videoControl = null;
    }

    // The screens change under the main loop's lock, so it never draws a half-replaced stack.
    synchronized (this.controller.renderLock) {
    this.canvas.showDisplayable(this.canvas);
    if (!error) {
      PhotoScreen screen = new PhotoScreen(this.controller, this.canvas, this.session);
      EventAdapter top;
      // A capture taken in mode 4 leads to mode 3, which hands the photo back; any other capture
      // leads to mode 2, which uploads it.
      if (this.mode == 4) {
        screen.mode = 3;
      } else {
        screen.mode = 2;
      }

      screen.pictureSet = this.pictureSet;
      if (this.photoData != null) {
        try {
          // The old image is dropped before the new screen decodes the snapshot; a decode failure
          // leaves that screen with photoData but no image.
          this.image = null;
          screen.image = Image.createImage(this.photoData, 0, this.photoData.length);
        } catch (Exception ex) {
          ;
        }
      }

      // Position and page data are passed on so that the save flow can update the viewer beneath
      // it afterwards.
      screen.photoData = this.photoData;
      screen.pictureData = this.pictureData;
      screen.slot = this.slot;
      screen.pictureIndex = this.pictureIndex;
      screen.ownerId = this.ownerId;
      screen.pageIndex = this.pageIndex;
      screen.pictureSet = this.pictureSet;
      screen.init();
      // With fewer than three pictures (none for the profile photo) the viewer is replaced
      // instead of kept beneath, so back does not return to a stale list.
      if ((top = this.controller.getTopScreen()) instanceof PhotoScreen && (this.pictureSet == null || this.pictureSet.bottom < 3)) {
        this.controller.replaceScreen(screen);
      } else {
        // With three or more pictures, or when another kind of screen is on top, two screens are
        // replaced at once.
        this.controller.replaceTwoScreens(screen);
      }
    } else {
      // The failure path repaints this screen before pushing the alert over it.
      this.paint();
      this.canvas.flushRegion(1);
      this.controller.alertForm.setTitle("Info".toCharArray());
      char[] hint = "<s2><p>Your phone does not support this function!</p><s2>".toCharArray();
      this.controller.alertForm.setBody(hint);
      this.controller.alertForm.setHighlight(0, 0, 24);
      this.controller.alertForm.init();
      this.controller.pushScreen(this.controller.alertForm);
    }
    }
  }

  /**
   * Shows the progress dialog and registers with the controller; the request that follows asks for
   * the page in pageIndex.
   */
  private void fetchPictures() {
    AdPlayer messageBox = this.controller.getAdPlayer();
    messageBox.setLabel("Info".toCharArray());
    messageBox.setHint("<s2><p>Getting pictures...</p><s2>".toCharArray());
    messageBox.startSession();
    this.retryCount = 0;
    this.controller.abortAndNotify(this);
  }

  /**
   * The reply is a count byte followed by, for each picture, a two-byte unsigned length and that
   * many bytes.
   */
  public final void parsePictureList(byte[] data) {
    DataInputStream in = null;

    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      in = new DataInputStream(reader);
      // Masking makes the count unsigned, so the byte 0xFF means 255, not -1.
      int size = in.readByte() & 0xff;
      this.pictureData = null;
      this.pictureData = new byte[3][];
      int len;
      byte[] imgData;
      int i;
      // Only three slots exist: a count of 5 reads three pictures and ignores the rest of the
      // reply.
      if (size > this.pictureData.length) {
        size = this.pictureData.length;
      }
      // A new array is allocated above, so a page array handed to another screen earlier is left
      // unchanged.
      for (i = 0; i < size; i++) {
        len = in.readShort() & 0xffff;
        imgData = new byte[len];
        in.read(imgData, 0, len);
        this.pictureData[i] = imgData;
      }

      // Decodes the picture at the current slot; a slot left empty by a short page keeps the old
      // image.
      if (this.pictureData[this.slot] != null) {
        this.image = null;

        try {
          this.image = Image.createImage(this.pictureData[this.slot], 0, this.pictureData[this.slot].length);
        } catch (Exception ex) {
          ;
        }
      }

      // The dialog is closed only on success; a parse error reports error 600 instead.
      AdPlayer dialog = this.controller.getAdPlayer();
      dialog.finishSession();
    } catch (Exception ex) {
      this.controller.reportError(600, "Client application error.", "MSG: 600");
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception ex) {
        ;
      }

    }

  }

  /**
   * Hands photoData to the screen below when that is a ProfileScreen, where null clears its photo,
   * and then pops this screen.
   */
  private void returnPhoto() {
    EventAdapter screen;
    if ((screen = this.controller.getPreviousScreen()) instanceof ProfileScreen) {
      ((ProfileScreen) screen).photoData = this.photoData;
    }

    this.controller.popScreen();
  }

  /**
   * The first reply byte is the result, and 1 means saved; both outcomes show a message with code
   * 181.
   */
  public final void onPictureSaved(byte[] data) {
    byte res;
    // On success the picture count grows by one before the screen below is adjusted.
    if ((res = data[0]) == 1) {
      this.pictureSet.bottom++;
      if (this.photoData != null) {
        PhotoScreen previous = (PhotoScreen) this.controller.getPreviousScreen();
        // On the first page the viewer's three slots shift right by one, dropping the old third
        // picture, and the new photo takes slot 0 at the start.
        if (this.pageIndex == 0) {
          // Show the new picture first on the first page.
          previous.pictureIndex = 0;
          previous.slot = 0;
          System.arraycopy(previous.pictureData, 0, previous.pictureData, 1, 2);
          previous.pictureData[0] = this.photoData;
        } else {
          // On later pages the viewer is sent back to page 0 and slot 0 without changing its data.
          previous.pictureIndex = 0;
          previous.slot = 0;
          previous.pageIndex = 0;
        }
      }

      char[] message = "<s2><p>Picture saved.</p><s2>".toCharArray();
      AdPlayer dialog = this.controller.getAdPlayer();
      dialog.showError("Info".toCharArray(), message, 181);
    } else {
      // On failure the photo is dropped.
      this.photoData = null;
      char[] message = "<s2><p>Could not save picture!.</p><s2>".toCharArray();
      AdPlayer dialog = this.controller.getAdPlayer();
      dialog.showError("Info".toCharArray(), message, 181);
    }
  }

  /**
   * The reply is a flag byte; only a flag of 1 is followed by a two-byte length and the image
   * bytes, and any other flag leaves image as it is.
   */
  public final void onImageLoaded(byte[] data) {
    DataInputStream in = null;

    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      in = new DataInputStream(reader);
      int hasImage;
      if ((hasImage = in.readByte() & 0xff) == 1) {
        int length = in.readShort() & 0xffff;
        byte[] tmp = new byte[length];
        int offset = 0;
        int toRead = length;
        int readCount = 0;

        // Reads in a loop because a single read may return fewer bytes: for length 3000, a first
        // read of 1024 leaves 1976 to read.
        while (offset < length && readCount != -1) {
          readCount = in.read(tmp, offset, toRead);
          offset += readCount;
          toRead = length - offset;
        }

        // A decode failure leaves image null, but the dialog is still closed.
        try {
          this.image = null;
          this.image = Image.createImage(tmp, 0, tmp.length);
        } catch (Exception ex) {
          ;
        }
      }

      // The dialog is closed only after a parse that succeeds; otherwise error 600 is reported.
      AdPlayer dialog = this.controller.getAdPlayer();
      dialog.finishSession();
    } catch (Exception ex) {
      this.controller.reportError(600, "Client application error.", "MSG: 600");
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception ex) {
        ;
      }

    }

  }

  /**
   * Same as onImageLoaded but without the flag byte: the reply starts directly with the two-byte
   * length.
   */
  public final void onImageReceived(byte[] data) {
    DataInputStream in = null;

    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      in = new DataInputStream(reader);
      int len;
      int toRead;
      // The length is read as unsigned, so the image holds at most 65535 bytes.
      byte[] imgData = new byte[toRead = len = in.readShort() & 0xffff];
      int offset = 0;
      int remaining = toRead;
      int bytesRead = 0;

      // The loop ends once the whole image has been read or the stream reports its end.
      while (offset < len && bytesRead != -1) {
        bytesRead = in.read(imgData, offset, remaining);
        offset += bytesRead;
        remaining = len - offset;
      }

      try {
        this.image = null;
        this.image = Image.createImage(imgData, 0, imgData.length);
      } catch (Exception ex) {
        ;
      }

      AdPlayer dialog = this.controller.getAdPlayer();
      dialog.finishSession();
    } catch (Exception ex) {
      this.controller.reportError(600, "Client application error.", "MSG: 600");
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (Exception ex) {
        ;
      }

    }

  }
}
