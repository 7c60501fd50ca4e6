/*
 * Runs one screen, chosen by mode, for browsing places: a nearby-places list (1), a place's action
 * list (2, and 8, which first fetches the place), a checked-in place (3), paged events (4) and
 * comments (5), the people at a place (6) and options for one person (7). init builds the widget
 * array and list for the current mode. show installs soft keys, repaints and may start a fetch,
 * and hide pops what show pushed. A fetch opens a progress session and calls abortAndNotify.
 * sendRequest, called from onRefresh and the retry handler, then writes a binary request into the
 * app's shared output buffer. The reply handlers parse the answer into the shared SettingsStore or
 * the current ProjectData, rebuild the list items and end the session. Each switch to another mode
 * builds a new PlaceScreen, so list positions survive through returnIndex, selectedIndex and the
 * app's pending* fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import com.belrera.Config;
import java.io.ByteArrayInputStream;
import com.belrera.util.GeoUtil;

/**
 * One instance serves one mode, and the fields set before init decide what init builds. Callers
 * therefore set mode, place, person and the indices first, then call init, then hand the screen to
 * the app.
 */
public final class PlaceScreen
extends EventAdapter
implements SelectionListener, TickListener, MenuListener {

  private MainController app;
  private GameScreen screen;
  private LoadController loadController;
  /**
   * Paint order is array order. Detail modes (2, 3, 8) fill slots 0, 1, 2, 4, 6 and 7 and leave 3
   * and 5 null, which redraw skips.
   */
  private Widget[] widgets;
  /**
   * Content rectangle computed by init: width is capped at 640 and height at 360, and viewY holds
   * the content's top offset.
   */
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  /**
   * Recreated by every init call and null before the first one, which is why the key and pointer
   * forwarders check it.
   */
  private ListWidget list;
  /**
   * Decides layout, soft keys, request type and command handling: 1 places, 2 and 8 place actions,
   * 3 checked-in place, 4 events, 5 comments, 6 people, 7 person options.
   */
  public int mode;
  /**
   * Row to select after init or a rebuild, kept current by onFocusChanged and onSelectionChanged.
   * Mode 6 also reads it to pick the person.
   */
  public int selectedIndex;
  /**
   * Row of the previous screen, handed back on return: command 3 in mode 7 and command 191.
   */
  public int returnIndex;
  /**
   * Built only in modes 1, 4 and 5, and show installs it on the menu screen only in those modes.
   */
  private Menu softKeyMenu;
  /**
   * Retry counter shared by onRefreshAt and onSelectIndex. It is reset by every request method and
   * by onRefresh, so each fetch starts with a full retry budget.
   */
  private int retryCount;
  /**
   * Places in ascending distance order, parallel to the place rows. Row r of the place list maps
   * to sortedPlaces[r - refreshIndex - 1].
   */
  private ProjectData[] sortedPlaces;
  /**
   * Cached items for the list modes. init reuses them when non-null, so a rebuild caused by
   * invalidate keeps the current rows instead of rereading the data.
   */
  private MenuItem[] listItems;
  /**
   * Current page. Events and comments change it before sending. The place list changes it only in
   * onResponse, from requestedPage.
   */
  public int page;
  /**
   * Row indices set by the build* methods. moreIndex and previousIndex are -1 when that row is
   * absent. The place list mirrors refreshIndex, moreIndex and addPlaceIndex into app.pendingMode,
   * pendingStart and pendingFlags.
   */
  public int refreshIndex;
  public int moreIndex;
  public int previousIndex;
  public int addPlaceIndex;
  /**
   * When set, show fetches only if the mode's data is empty and page is 0, and it clears the flag
   * once the fetch starts.
   */
  public boolean loadOnShow;
  /**
   * Set in modes 4 and 5 before a details alert is pushed. On the next show, modes 1, 4 and 5
   * rebuild their items from data when it is set.
   */
  public boolean needsRebuild;
  /**
   * Place shown by modes 2–8. Reply handlers write fetched counters, events, comments and people
   * into it, so screens that share the same object also share its cached lists.
   */
  public ProjectData place;
  /**
   * Person picked in mode 6 and carried into mode 7. Its flags decide the option rows and its id
   * is the target of every option.
   */
  private EntryInfo person;
  /**
   * Page and More-row index of an outgoing place request. sendRequest sends requestedPage, and
   * onResponse commits both to page and moreIndex only after a reply arrives, so a failed request
   * leaves the shown page unchanged.
   */
  private int requestedMoreIndex;
  private int requestedPage;

  public PlaceScreen(MainController app, GameScreen screen, LoadController loadController) {
    this.mode = 1;
    // Starts at 1, the "Refresh list" row that buildPlaceItems places right after the "Nearby
    // places" header.
    this.selectedIndex = 1;
    this.app = app;
    this.screen = screen;
    this.loadController = loadController;
    this.page = 0;
  }

  public final void init() {
    this.widgets = null;
    // Detail modes need slots up to 7 for panel, header, separator and list, while the list modes
    // use only slots 0 to 2.
    if ((this.mode == 2) || (this.mode == 8) || (this.mode == 3)) {
      this.widgets = new Widget[8];
    } else {
      this.widgets = new Widget[3];
    }
    this.screen.getContentX();
    int headerBottom = this.screen.getHeaderBottom();
    int rowHeight = this.screen.getRowHeight();
    int listHeight = this.screen.getListHeight();
    int lineSpacing = this.screen.getLineSpacing();
    this.viewX = 0;
    this.viewWidth = this.screen.getViewWidth();
    if (this.viewWidth > 640) {
      this.viewWidth = 640;
    }
    this.viewHeight = this.screen.getViewHeight();
    // A tall view anchors the 360-pixel content at the bottom: viewHeight 400 gives viewY 40 and
    // height 360. A short view starts below a font-high strip: height 320 with font size 16 gives
    // viewY 16 and height 304.
    if (this.viewHeight > 360) {
      this.viewY = this.viewHeight - 360;
      this.viewHeight = 360;
    } else {
      this.viewY = this.screen.getFontSize();
      this.viewHeight -= this.viewY;
    }
    int top = this.viewY;
    int width = this.viewWidth;
    int height = this.viewHeight;
    Background background;
    (background = new Background(this.screen)).color = 0;
    // Slot 0 fills a strip at the very top of the view, one font size tall and the full view
    // width, independent of the content offset.
    background.setBounds(0, 0, this.screen.getViewWidth(), this.screen.getFontSize());
    this.widgets[0] = background;
    if (this.mode == 1) {
      this.softKeyMenu = null;
      this.softKeyMenu = new Menu();
      // Soft keys 110 and 167 are command cases in onCommand. 155 is not, so it reaches
      // app.handleCommand through the default case.
      this.softKeyMenu.id = 63;
      this.softKeyMenu.items = new MenuItem[3];
      this.softKeyMenu.items[0] = new SoftKey(110);
      this.softKeyMenu.items[1] = new SoftKey(167);
      this.softKeyMenu.items[2] = new SoftKey(155);
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Places".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      // An existing item list is reused on rebuild. show or a reply replaces it when the data
      // changes.
      if (this.listItems == null) {
        this.listItems = buildPlaceItems();
      }
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[2] = this.list;
    } else if (this.mode == 2) {
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Place".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      Background panel;
      (panel = new Background(this.screen)).color = 6710886;
      // The panel and the header share one rectangle, so the panel is the backdrop painted under
      // the header, which sits in a later slot.
      panel.setBounds(0, top, width, (headerBottom + 2 + lineSpacing) + lineSpacing - rowHeight);
      this.widgets[2] = panel;
      HeaderWidget header = new HeaderWidget(this.screen, this.app.getMapScreen().getMapView());
      // An empty title shows "No name". place.mode indexes both Config.presetNames and
      // Config.categoryIcons, so it must be valid for both.
      header.titleText = this.place.title.length == 0 ? "No name".toCharArray() : this.place.title;
      header.detailText = Config.presetNames[this.place.mode].toCharArray();
      header.iconId = Config.categoryIcons[this.place.mode];
      header.setBounds(0, top, width, (headerBottom + 2 + lineSpacing) + lineSpacing - rowHeight);
      this.widgets[4] = header;
      top += header.height;
      height -= header.height;
      Line separator;
      (separator = new Line(this.screen)).color = 7829367;
      separator.setPosition(0, top, width);
      this.widgets[6] = separator;
      // The separator uses exactly one pixel row, so the list starts just below it.
      top++;
      height--;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      MenuItem[] actions;
      (actions = new MenuItem[7])[0] = new TruncatedText("Check-in here".toCharArray());
      actions[1] = new SplitLabel("Events".toCharArray(), ("(" + this.place.left + ")").toCharArray());
      actions[2] = new SplitLabel("Comments / wall".toCharArray(), ("(" + this.place.top + ")").toCharArray());
      actions[3] = new SplitLabel("People".toCharArray(), ("(" + this.place.right + ")").toCharArray());
      actions[4] = new SplitLabel("Pictures".toCharArray(), ("(" + this.place.bottom + ")").toCharArray());
      actions[5] = new TruncatedText("Show on map".toCharArray());
      actions[6] = new TruncatedText("Details".toCharArray());
      this.list.setItems(actions);
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[7] = this.list;
    } else if (this.mode == 3) {
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Place".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      Background panel;
      (panel = new Background(this.screen)).color = 6710886;
      panel.setBounds(0, top, width, (headerBottom + 2 + lineSpacing) + lineSpacing - rowHeight);
      this.widgets[2] = panel;
      HeaderWidget header = new HeaderWidget(this.screen, this.app.getMapScreen().getMapView());
      header.titleText = this.place.title.length == 0 ? "No name".toCharArray() : this.place.title;
      header.detailText = Config.presetNames[this.place.mode].toCharArray();
      header.iconId = Config.categoryIcons[this.place.mode];
      header.setBounds(0, top, width, (headerBottom + 2 + lineSpacing) + lineSpacing - rowHeight);
      this.widgets[4] = header;
      top += header.height;
      height -= header.height;
      Line separator;
      (separator = new Line(this.screen)).color = 7829367;
      separator.setPosition(0, top, width);
      this.widgets[6] = separator;
      top++;
      height--;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      MenuItem[] actions;
      (actions = new MenuItem[6])[0] = new TruncatedText("Check-out".toCharArray());
      actions[1] = new TruncatedText("People".toCharArray());
      actions[2] = new TruncatedText("Events".toCharArray());
      actions[3] = new TruncatedText("Comments / wall".toCharArray());
      actions[4] = new TruncatedText("Pictures".toCharArray());
      actions[5] = new TruncatedText("Show on map".toCharArray());
      this.list.setItems(actions);
      // The checked-in view always opens on its first row, "Check-out", whatever selection was
      // passed in.
      this.selectedIndex = 0;
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[7] = this.list;
    } else if (this.mode == 4) {
      this.softKeyMenu = null;
      this.softKeyMenu = new Menu();
      this.softKeyMenu.id = 63;
      this.softKeyMenu.items = new MenuItem[1];
      // A single soft key, 168, which onCommand turns into an event composer for this place.
      this.softKeyMenu.items[0] = new SoftKey(168);
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Events".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      // The list exists before buildEventItems runs, which its empty-state branch needs.
      if (this.listItems == null) {
        this.listItems = buildEventItems();
      }
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[2] = this.list;
    } else if (this.mode == 5) {
      this.softKeyMenu = null;
      this.softKeyMenu = new Menu();
      this.softKeyMenu.id = 63;
      this.softKeyMenu.items = new MenuItem[1];
      // A single soft key, 169, which onCommand turns into a comment composer for this place.
      this.softKeyMenu.items[0] = new SoftKey(169);
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Comments / wall".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      if (this.listItems == null) {
        this.listItems = buildCommentItems();
      }
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[2] = this.list;
    } else if (this.mode == 6) {
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("People".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      if (this.listItems == null) {
        this.listItems = buildPeopleItems();
      }
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[2] = this.list;
    } else if (this.mode == 7) {
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Options".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      MenuItem[] actions;
      // A person whose flags byte is 2 gets only the message row. Otherwise the three rows match
      // cases 0 to 2 of the mode 7 command switch.
      if (this.person.flags == 2) {
        (actions = new MenuItem[1])[0] = new TruncatedText("Post a message".toCharArray());
      } else {
        (actions = new MenuItem[3])[0] = new TruncatedText("Post a message".toCharArray());
        actions[1] = new TruncatedText("Show profile description".toCharArray());
        actions[2] = new TruncatedText("Show profile photo".toCharArray());
      }
      this.list.setItems(actions);
      // The options list always opens on "Post a message".
      this.selectedIndex = 0;
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[2] = this.list;
    } else if (this.mode == 8) {
      Banner banner;
      (banner = new Banner(this.screen)).setBounds(0, top, width, (headerBottom + listHeight) + headerBottom + 2);
      banner.setText("Place".toCharArray());
      this.widgets[1] = banner;
      top += banner.height;
      height -= banner.height;
      Background panel;
      (panel = new Background(this.screen)).color = 6710886;
      panel.setBounds(0, top, width, (headerBottom + 2 + lineSpacing) + lineSpacing - rowHeight);
      this.widgets[2] = panel;
      HeaderWidget header = new HeaderWidget(this.screen, this.app.getMapScreen().getMapView());
      header.titleText = this.place.title.length == 0 ? "No name".toCharArray() : this.place.title;
      header.detailText = Config.presetNames[this.place.mode].toCharArray();
      header.iconId = Config.categoryIcons[this.place.mode];
      header.setBounds(0, top, width, (headerBottom + 2 + lineSpacing) + lineSpacing - rowHeight);
      this.widgets[4] = header;
      top += header.height;
      height -= header.height;
      Line separator;
      (separator = new Line(this.screen)).color = 7829367;
      separator.setPosition(0, top, width);
      this.widgets[6] = separator;
      top++;
      height--;
      this.list = null;
      (this.list = new ListWidget(this.app, this.screen)).setListener(this);
      this.list.setBounds(0, top, width, height);
      MenuItem[] actions;
      (actions = new MenuItem[7])[0] = new TruncatedText("Check-in here".toCharArray());
      actions[1] = new SplitLabel("Events".toCharArray(), ("(" + this.place.left + ")").toCharArray());
      actions[2] = new SplitLabel("Comments / wall".toCharArray(), ("(" + this.place.top + ")").toCharArray());
      actions[3] = new SplitLabel("People".toCharArray(), ("(" + this.place.right + ")").toCharArray());
      actions[4] = new SplitLabel("Pictures".toCharArray(), ("(" + this.place.bottom + ")").toCharArray());
      actions[5] = new TruncatedText("Show on map".toCharArray());
      actions[6] = new TruncatedText("Details".toCharArray());
      this.list.setItems(actions);
      this.list.setSelectedIndex(this.selectedIndex);
      this.widgets[7] = this.list;
    }
  }

  public final void show() {
    // Each mode pushes exactly one value, one frame and one jump onto the script stack. The jump
    // numbers 156, 191 and 3 are also command cases in onCommand.
    ScriptStack softKeys = this.app.getScriptStack();
    if (this.mode == 1) {
      // Only modes 1, 4 and 5 install their own soft-key menu built in init.
      this.app.getMenuScreen().requestRepaint(true);
      this.app.getMenuScreen().setMenu(this.softKeyMenu);
      softKeys.pushValue(63);
      softKeys.pushFrame(2);
      softKeys.pushJump(156);
    } else if (this.mode == 2) {
      softKeys.pushValue(110);
      softKeys.pushFrame(2);
      softKeys.pushJump(156);
    } else if (this.mode == 8) {
      softKeys.pushValue(0);
      softKeys.pushFrame(2);
      softKeys.pushJump(156);
    } else if (this.mode == 3) {
      softKeys.pushValue(110);
      softKeys.pushFrame(2);
      softKeys.pushJump(24);
    } else if ((this.mode == 4) || (this.mode == 5)) {
      this.app.getMenuScreen().requestRepaint(true);
      this.app.getMenuScreen().setMenu(this.softKeyMenu);
      softKeys.pushValue(63);
      softKeys.pushFrame(2);
      softKeys.pushJump(191);
    } else if (this.mode == 6) {
      softKeys.pushValue(0);
      softKeys.pushFrame(2);
      softKeys.pushJump(191);
    } else if (this.mode == 7) {
      softKeys.pushValue(0);
      softKeys.pushFrame(2);
      softKeys.pushJump(3);
    }
    softKeys.render();
    if (this.mode == 1) {
      // A flagged rebuild in mode 1 restores selectedIndex. Modes 4 and 5 leave the list's
      // selection as setItems leaves it.
      if (this.needsRebuild) {
        this.needsRebuild = false;
        this.listItems = null;
        this.listItems = buildPlaceItems();
        this.list.setItems(this.listItems);
        this.list.setSelectedIndex(this.selectedIndex);
      }
    } else if (this.mode == 4) {
      if (this.needsRebuild) {
        this.needsRebuild = false;
        this.listItems = null;
        this.listItems = buildEventItems();
        this.list.setItems(this.listItems);
      }
    } else if (this.mode == 5) {
      if (this.needsRebuild) {
        this.needsRebuild = false;
        this.listItems = null;
        this.listItems = buildCommentItems();
        this.list.setItems(this.listItems);
      }
    }
    redraw();
    // Counts the cached rows for the mode. Modes 2, 3, 7 and 8 keep 0, so a mode 8 screen with
    // loadOnShow on page 0 always fetches.
    int count = 0;
    if (this.mode == 1) {
      SettingsStore store = this.app.getSettingsStore();
      count = store.projects != null ? store.projects.length : 0;
    } else if (this.mode == 4) {
      count = this.place.items != null ? this.place.items.length : 0;
    } else if (this.mode == 5) {
      count = this.place.extraItems != null ? this.place.extraItems.length : 0;
    } else if (this.mode == 6) {
      count = this.place.entries != null ? this.place.entries.length : 0;
    }
    if ((this.loadOnShow) && (this.page == 0) && (count == 0)) {
      this.loadOnShow = false;
      if (this.mode == 1) {
        // Resets the pending page so the reply commits page 0 and replaces the cache instead of
        // appending.
        this.requestedMoreIndex = 0;
        this.requestedPage = 0;
        requestNearbyPlaces();
      } else if (this.mode == 4) {
        requestEvents();
      } else if (this.mode == 5) {
        requestComments();
      } else if (this.mode == 6) {
        requestPeople();
      } else if (this.mode == 8) {
        // Mode 8 repeats the request methods' steps inline (progress session, retry reset,
        // abortAndNotify). sendRequest later writes the single-place request for it.
        AdPlayer messageBox;
        (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
        messageBox.setHint("<s2><p>Getting place...</p><s2>".toCharArray());
        messageBox.startSession();
        this.retryCount = 0;
        this.app.abortAndNotify(this);
      }
    } else if ((this.loadOnShow) && (this.page == 0) && (count == 1) && (this.mode == 6)) {
      // reload when the only listed person is the current user
      int userId = 0;
      // With no stored record the id stays 0, so the check then looks for an entry whose id is 0.
      if (this.app.getRecordStoreHelper().records != null) {
        userId = this.app.getRecordStoreHelper().records.userId;
      }
      int found = 0;
      int index = 0;
      while (index < this.place.entries.length) {
        if (this.place.entries[index].id == userId) {
          found = 1;
          break;
        }
        index++;
      }
      if (found == 1) {
        this.loadOnShow = false;
        requestPeople();
      }
    } else {
      // Only the no-fetch path flushes region 1. The fetch paths leave the screen to the progress
      // session.
      this.screen.flushRegion(1);
    }
  }

  /**
   * This pops exactly the value, frame and jump that show pushed. show and hide must stay
   * paired in every mode.
   */
  public final void hide() {
    ScriptStack softKeys;
    (softKeys = this.app.getScriptStack()).popValue();
    softKeys.popFrame();
    softKeys.popJump();
  }

  public final void onItemActivated(int index) {
    // Activation acts through the app's center soft key, not on the row directly. The command
    // handler then reads the row from the list.
    this.app.pressCenterSoftKey();
  }

  public final void onFocusChanged(int index) {
    // Both focus callbacks keep selectedIndex current, so a rebuild or a later mode switch can
    // restore the row.
    this.selectedIndex = index;
  }

  public final void onWidgetEvent(int index, int x, int y, int type) {
    Object widget;
    // Only event type 2 on a ButtonWidget or ListItem row is treated as activation. Other rows and
    // event types are ignored.
    if (type == 2 && ((widget = this.list.getItem(index)) instanceof ButtonWidget || widget instanceof ListItem)) {
      this.app.pressCenterSoftKey();
    }
  }

  public final void onSelectionChanged(int index) {
    this.selectedIndex = index;
  }

  public final void onKeyPressed(int keyCode) {
    // Input that arrives before init has created the list is dropped.
    if (this.list != null) {
      this.list.keyPressed(keyCode);
    }
  }

  public final void onKeyReleased(int keyCode) {
    if (this.list != null) {
      this.list.resetKeyCycle();
    }
  }

  public final void onKeyHeld(int keyCode) {
    if (this.list != null) {
      this.list.handleKeyActions(keyCode);
    }
  }

  public final void onPointerPressed(int x, int y) {
    if (this.list != null) {
      this.list.pointerPressed(x, y);
    }
  }

  public final void onPointerDragged(int x, int y) {
    if (this.list != null) {
      this.list.pointerDragged(x, y);
    }
  }

  public final void onPointerReleased(int x, int y) {
    if (this.list != null) {
      // Only the x coordinate is passed on for a release.
      this.list.pointerReleased(x);
    }
  }

  public final void onCommand(int command) {
    // Unknown ids go to app.handleCommand. Each known case checks mode itself, so one id can mean
    // different things per mode.
    switch (command) {
      // Command 2 acts on the list's current row, read from the list rather than from
      // selectedIndex, except in mode 6.
      case 2:
        if (this.mode == 1) {
          int selected;
          // Refresh restarts at page 0, so onResponse replaces the cached places instead of
          // appending.
          if ((selected = this.list.getSelectedIndex()) == this.refreshIndex) {
            this.requestedMoreIndex = 0;
            this.requestedPage = 0;
            requestNearbyPlaces();
          } else if (selected == this.moreIndex) {
            // The request asks for the next page. onResponse commits it from requestedPage.
            this.requestedMoreIndex = this.moreIndex;
            this.requestedPage = this.page + 1;
            requestNearbyPlaces();
          } else if (selected == this.addPlaceIndex) {
            // Adding needs a signed-in account, otherwise the connection dialog opens with true.
            // The editor is pushed, so this list stays underneath it.
            if (this.app.getAccountClient().isSignedIn()) {
              PoiEditor editor;
              (editor = new PoiEditor(this.app, this.screen)).mode = 6;
              editor.categoryIndex = 1;
              editor.presetIndex = 1;
              editor.init();
              this.app.pushScreen(editor);
            } else {
              this.app.showConnectionDialog(true);
            }
          } else if ((selected != -1) && (selected != this.addPlaceIndex - 1)) {
            PlaceScreen details;
            (details = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 2;
            details.place = this.sortedPlaces[this.list.getSelectedIndex() - this.refreshIndex - 1];
            details.selectedIndex = 0;
            // The row goes into app.selectedItem so that command 110 in the details screen can
            // rebuild this list at the same row.
            this.app.selectedItem = this.list.getSelectedIndex();
            details.returnIndex = this.app.selectedItem;
            details.init();
            this.app.replaceScreen(details);
          }
        } else if ((this.mode == 2) || (this.mode == 8)) {
          int selected;
          switch (selected = this.list.getSelectedIndex()) {
            case 0: {
              NearbyPlacesScreen checkIn;
              (checkIn = new NearbyPlacesScreen(this.app, this.screen, this.loadController)).mode = 2;
              checkIn.currentPlace = this.place;
              checkIn.visibility = 3;
              checkIn.selection = 3;
              checkIn.pageMode = this.list.getSelectedIndex();
              checkIn.moreCommandId = this.app.pendingStart + 2;
              checkIn.pageIndex = this.app.pendingEnd;
              checkIn.addPlaceCommandId = this.app.pendingFlags;
              checkIn.nearbyCommandId = this.app.pendingMode;
              checkIn.checkInInDisplay = true;
              checkIn.init();
              this.app.replaceScreen(checkIn);
              break;
            }
            case 1: {
              PlaceScreen events;
              (events = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 4;
              events.place = this.place;
              events.selectedIndex = 0;
              events.returnIndex = this.list.getSelectedIndex();
              events.loadOnShow = true;
              events.init();
              this.app.replaceScreen(events);
              break;
            }
            case 2: {
              PlaceScreen comments;
              (comments = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 5;
              comments.place = this.place;
              comments.selectedIndex = 0;
              comments.returnIndex = this.list.getSelectedIndex();
              comments.loadOnShow = true;
              comments.init();
              this.app.replaceScreen(comments);
              break;
            }
            case 3: {
              PlaceScreen people;
              (people = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 6;
              people.place = this.place;
              people.selectedIndex = 0;
              people.returnIndex = this.list.getSelectedIndex();
              people.loadOnShow = true;
              people.init();
              this.app.replaceScreen(people);
              break;
            }
            case 4: {
              PhotoScreen photos;
              (photos = new PhotoScreen(this.app, this.screen, this.loadController)).mode = 1;
              photos.pictureSet = this.place;
              // The photo screen's ownerId gets the selected row index, which is 4 in this case.
              photos.ownerId = this.list.getSelectedIndex();
              photos.pendingLoad = true;
              photos.init();
              this.app.replaceScreen(photos);
              break;
            }
            case 5:
              // Leaves for the map. The place's version and count are the same pair
              // buildPlaceItems passes to GeoUtil.distance with the map position.
              this.app.selectedItem = 1;
              this.app.pendingAction = 3;
              this.app.popScreen();
              this.app.getMapScreen().jumpTo(this.place.version, this.place.count);
              break;
            case 6: {
              PoiEditor editor;
              (editor = new PoiEditor(this.app, this.screen)).mode = 1;
              editor.target = this.place;
              editor.init();
              this.app.pushScreen(editor);
              break;
            }
            default:
              break;
          }
        } else {
          int selected;
          // Events page by changing page before the request, because sendRequest writes page
          // directly.
          if (this.mode == 4) {
            if ((selected = this.list.getSelectedIndex()) == this.refreshIndex) {
              requestEvents();
            } else if (selected == this.previousIndex) {
              if (this.page > 0) {
                // After a Previous, selection lands on row 11, the row just after the refresh row
                // and a full page of ten events.
                this.selectedIndex = 11;
                this.page -= 1;
                requestEvents();
              }
            } else if (selected == this.moreIndex) {
              this.selectedIndex = 0;
              this.page += 1;
              requestEvents();
            } else if (selected != -1) {
              // needsRebuild makes show rebuild the list when the alert closes. The record index
              // is selected - 1 because row 0 is "Refresh list".
              this.needsRebuild = true;
              MultiLineLabel label = (MultiLineLabel) this.list.getItem(selected);
              MessageScreen alert;
              (alert = this.app.getMessageScreen()).autoHeight = true;
              ItemRecord event = this.place.items[selected - 1];
              alert.setTitle("Details".toCharArray());
              // The body is markup text for the message screen. It shows the row's first lines,
              // the record's author name and its age from GeoUtil.timeAgo.
              alert.setBody(("<s4><ul>Message:<s4><ji>" + String.valueOf(label.firstLines) + "</ji></ul><br>" + "<s4><ul>Creator and time:<s4><ji>" + String.valueOf(event.name) + "</ji><ji>" + GeoUtil.timeAgo(event.time) + "</ji></ul><br>").toCharArray());
              alert.init();
              this.app.pushScreen(alert);
            }
          } else if (this.mode == 5) {
            // Mirrors the events branch, using comments in place.extraItems.
            if ((selected = this.list.getSelectedIndex()) == this.refreshIndex) {
              requestComments();
            } else if (selected == this.previousIndex) {
              if (this.page > 0) {
                this.selectedIndex = 11;
                this.page -= 1;
                requestComments();
              }
            } else if (selected == this.moreIndex) {
              this.selectedIndex = 0;
              this.page += 1;
              requestComments();
            } else if (selected != -1) {
              this.needsRebuild = true;
              MultiLineLabel label = (MultiLineLabel) this.list.getItem(selected);
              MessageScreen alert;
              (alert = this.app.getMessageScreen()).autoHeight = true;
              ItemRecord comment = this.place.extraItems[selected - 1];
              alert.setTitle("Details".toCharArray());
              alert.setBody(("<s4><ul>Message:<s4><ji>" + String.valueOf(label.firstLines) + "</ji></ul><br>" + "<s4><ul>Creator and time:<s4><ji>" + String.valueOf(comment.name) + "</ji><ji>" + GeoUtil.timeAgo(comment.time) + "</ji></ul><br>").toCharArray());
              alert.init();
              this.app.pushScreen(alert);
            }
          } else if (this.mode == 6) {
            if ((selected = this.list.getSelectedIndex()) == 0) {
              requestPeople();
            } else if (selected != -1) {
              PlaceScreen options;
              (options = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 7;
              options.place = this.place;
              // Row 0 is "Refresh list", so the person index is selectedIndex - 1, using the field
              // kept by the focus callbacks.
              options.person = this.place.entries[this.selectedIndex - 1];
              options.returnIndex = this.list.getSelectedIndex();
              options.init();
              this.app.replaceScreen(options);
            }
          } else if (this.mode == 7) {
            // Rows follow the order init built for mode 7. Case 0 always exists, while cases 1 and
            // 2 exist only when flags is not 2.
            switch (selected = this.list.getSelectedIndex()) {
              case 0: {
                MessageComposer composer;
                (composer = new MessageComposer(this.app, this.screen)).setType(5);
                composer.eventId = this.person.id;
                composer.init();
                this.app.replaceScreen(composer);
                break;
              }
              case 1: {
                ProfileScreen profile;
                (profile = new ProfileScreen(this.app, this.screen, this.app.getLoadController())).mode = 2;
                profile.focusIndex = 0;
                profile.userId = this.person.id;
                profile.pendingLoad = true;
                profile.init();
                this.app.pushScreen(profile);
                break;
              }
              case 2: {
                PhotoScreen photo;
                (photo = new PhotoScreen(this.app, this.screen, this.app.getLoadController())).mode = 5;
                photo.pendingLoad = true;
                photo.photoId = this.person.id;
                photo.init();
                this.app.pushScreen(photo);
                break;
              }
              default:
                break;
            }
          }
        }
        break;
      case 3:
        // Back from options rebuilds the people list at the row it came from, using the cached
        // entries on the shared place.
        if (this.mode == 7) {
          PlaceScreen people;
          (people = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 6;
          people.place = this.place;
          people.person = this.person;
          people.selectedIndex = this.returnIndex;
          people.init();
          this.app.replaceScreen(people);
        } else {
          this.app.popScreen();
        }
        break;
      case 110:
        // Only modes 1 and 2 act on 110. Mode 1 opens a service screen from app state, and mode 2
        // rebuilds the places list.
        if (this.mode == 1) {
          ServiceScreen service;
          (service = new ServiceScreen(this.app, this.screen)).currentPage = this.app.textInput;
          service.depth = this.app.menuIndex;
          service.title = this.app.titleBuffer;
          service.showBackKey = true;
          service.init();
          this.app.replaceScreen(service);
        } else if (this.mode == 2) {
          PlaceScreen places;
          (places = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 1;
          // The places list is rebuilt from app fields saved by buildPlaceItems, onResponse,
          // command 156 and the row tap in mode 1.
          places.returnIndex = this.app.selectedIndex;
          places.selectedIndex = this.app.selectedItem;
          places.moreIndex = this.app.pendingStart;
          places.page = this.app.pendingEnd;
          places.previousIndex = this.app.pendingLevel;
          places.addPlaceIndex = this.app.pendingFlags;
          places.refreshIndex = this.app.pendingMode;
          places.init();
          // loadOnShow is cleared after init so returning to the list shows the cached places
          // without refetching.
          places.loadOnShow = false;
          this.app.replaceScreen(places);
        }
        break;
      case 156:
        // Saves the list's indices and page into app fields before popping, so the check-in screen
        // and a later places list can restore them.
        this.app.pendingAction = 3;
        this.app.pendingStart = this.moreIndex;
        this.app.pendingLevel = this.previousIndex;
        this.app.pendingEnd = this.page;
        this.app.pendingMode = this.refreshIndex;
        this.app.pendingFlags = this.addPlaceIndex;
        this.app.popScreen();
        break;
      case 167:
        // Same sign-in check as the add row in mode 1, but this path replaces the screen and calls
        // the dialog with false.
        if (this.app.getAccountClient().isSignedIn()) {
          PoiEditor editor;
          (editor = new PoiEditor(this.app, this.screen)).mode = 6;
          editor.categoryIndex = 1;
          editor.presetIndex = 1;
          editor.init();
          this.app.replaceScreen(editor);
        } else {
          this.app.showConnectionDialog(false);
        }
        break;
      case 168:
        if (this.app.getAccountClient().isSignedIn()) {
          MessageComposer composer;
          (composer = new MessageComposer(this.app, this.screen)).setType(3);
          composer.store = this.place;
          composer.init();
          this.app.replaceScreen(composer);
        } else {
          this.app.showConnectionDialog(false);
        }
        break;
      case 169:
        if (this.app.getAccountClient().isSignedIn()) {
          MessageComposer composer;
          (composer = new MessageComposer(this.app, this.screen)).setType(4);
          composer.store = this.place;
          composer.init();
          this.app.replaceScreen(composer);
        } else {
          this.app.showConnectionDialog(false);
        }
        break;
      case 191: {
        PlaceScreen details;
        (details = new PlaceScreen(this.app, this.screen, this.loadController)).mode = 2;
        details.selectedIndex = this.returnIndex;
        details.place = this.place;
        details.init();
        this.app.replaceScreen(details);
        break;
      }
      default:
        this.app.handleCommand(command);
        break;
    }
  }

  private void redraw() {
    Graphics2 renderer;
    (renderer = this.screen.getRenderer()).setBounds(0, 0, this.screen.getViewWidth() - 1, this.screen.getViewHeight() - 1);
    renderer.fillRegionWithBlank(0, 0, this.screen.getViewWidth() - 1, this.screen.getViewHeight() - 1);
    int index = 0;
    while (index < this.widgets.length) {
      if (this.widgets[index] != null) {
        this.widgets[index].paint();
      }
      index++;
    }
    this.screen.drawBuffer(0, 0, this.screen.getViewWidth(), this.screen.getViewHeight());
  }

  /**
   * The selection is saved before rebuild because init replaces the list widget.
   */
  public final void invalidate(boolean rebuild) {
    if (rebuild) {
      if (this.list != null) {
        this.selectedIndex = this.list.getSelectedIndex();
      }
      init();
    }
    // Both paths repaint. Without rebuild the existing widgets and items are painted unchanged.
    redraw();
  }

  private void requestNearbyPlaces() {
    // Opens the progress session and zeroes retries, then has the app abort what is running with
    // this as listener. The request bytes are written later by sendRequest.
    AdPlayer messageBox;
    (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
    messageBox.setHint("<s2><p>Getting nearby places...</p><s2>".toCharArray());
    messageBox.startSession();
    this.retryCount = 0;
    this.app.abortAndNotify(this);
  }

  private void requestEvents() {
    // Same steps as requestNearbyPlaces. Only the progress text differs, and sendRequest picks the
    // message by mode.
    AdPlayer messageBox;
    (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
    messageBox.setHint("<s2><p>Getting events...</p><s2>".toCharArray());
    messageBox.startSession();
    this.retryCount = 0;
    this.app.abortAndNotify(this);
  }

  private void requestComments() {
    AdPlayer messageBox;
    (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
    messageBox.setHint("<s2><p>Getting comments...</p><s2>".toCharArray());
    messageBox.startSession();
    this.retryCount = 0;
    this.app.abortAndNotify(this);
  }

  private void requestPeople() {
    AdPlayer messageBox;
    (messageBox = this.app.getAdPlayer()).setLabel("Info".toCharArray());
    messageBox.setHint("<s2><p>Getting list of people...</p><s2>".toCharArray());
    messageBox.startSession();
    this.retryCount = 0;
    this.app.abortAndNotify(this);
  }

  public final void onRefresh() {
    // Gives a fresh retry budget before sending.
    this.retryCount = 0;
    sendRequest();
  }

  private void sendRequest() {
    // Every message starts with a type byte (38 places, 42 events, 43 comments, 44 people, 60 one
    // place), four fixed bytes and the client id. Modes 2, 3 and 7 send nothing. The shared buffer
    // is reset first so earlier bytes are not resent.
    if (this.mode == 1) {
      try {
        this.app.outBuffer.reset();
        DataOutputStream out;
        (out = this.app.outStream).writeByte(38);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        // The user id is 0 when no stored record exists.
        if (this.app.getRecordStoreHelper().records != null) {
          out.writeInt(this.app.getRecordStoreHelper().records.userId);
        } else {
          out.writeInt(0);
        }
        out.writeInt(this.app.getMapScreen().getMapXCoord());
        // The map Y coordinate is sent negated. Then comes a fixed 5000 and the requested page,
        // not the committed one, as one byte, so only its low 8 bits go out.
        out.writeInt(-this.app.getMapScreen().getMapYCoord());
        out.writeInt(5000);
        out.writeByte(this.requestedPage);
        out.flush();
        this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://metaserver.example/MetaServer/MetaServlet");
      }
      catch (Exception e) {
        this.app.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 4) {
      try {
        this.app.outBuffer.reset();
        DataOutputStream out;
        (out = this.app.outStream).writeByte(42);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        // place.total, the int read after the title in onResponse, identifies the place in every
        // place-bound request.
        out.writeInt(this.place.total);
        out.writeByte(this.page);
        out.flush();
        this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://metaserver.example/MetaServer/MetaServlet");
      }
      catch (Exception e) {
        this.app.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 5) {
      try {
        this.app.outBuffer.reset();
        DataOutputStream out;
        (out = this.app.outStream).writeByte(43);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        out.writeInt(this.place.total);
        out.writeByte(this.page);
        out.flush();
        this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://metaserver.example/MetaServer/MetaServlet");
      }
      catch (Exception e) {
        this.app.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 6) {
      try {
        this.app.outBuffer.reset();
        DataOutputStream out;
        (out = this.app.outStream).writeByte(44);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        // The people request puts the user id before the place id. The single-place request below
        // uses the opposite order.
        if (this.app.getRecordStoreHelper().records != null) {
          out.writeInt(this.app.getRecordStoreHelper().records.userId);
        } else {
          out.writeInt(0);
        }
        out.writeInt(this.place.total);
        out.flush();
        this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://metaserver.example/MetaServer/MetaServlet");
      }
      catch (Exception e) {
        this.app.reportError(600, "Client application error.", "MSG: 600");
      }
    } else if (this.mode == 8) {
      try {
        this.app.outBuffer.reset();
        DataOutputStream out;
        (out = this.app.outStream).writeByte(60);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(26);
        out.writeInt(Clock.getClientId());
        out.writeInt(this.place.total);
        if (this.app.getRecordStoreHelper().records != null) {
          out.writeInt(this.app.getRecordStoreHelper().records.userId);
        } else {
          out.writeInt(0);
        }
        out.flush();
        this.app.sendRequest(this, this.app.outBuffer.toByteArray(), "http://metaserver.example/MetaServer/MetaServlet");
      }
      catch (Exception e) {
        this.app.reportError(600, "Client application error.", "MSG: 600");
      }
    }
  }

  public final void onRefreshAt(int code) {
    this.app.removeTickListener(null);
    // Allows one retry through abortAndNotify. With retryCount 0 it retries and moves to 1, and a
    // second call ends the session and shows an error. Code 501 prompts for offline mode instead
    // of the last error.
    if (this.retryCount <= 0) {
      this.retryCount += 1;
      this.app.abortAndNotify(this);
    } else {
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
      if (code == 501) {
        this.app.askOfflineMode();
      } else {
        this.app.showLastError();
      }
      this.retryCount = 0;
    }
  }

  public final void onSelectIndex(int code) {
    this.app.removeSelectionListener(null);
    // Resends up to twice unless the code is 501. retryCount goes 0 to 1 (resend), 1 to 2
    // (resend), and at 2 the session ends. Code 501 ends it at once and asks about offline mode.
    if ((this.retryCount < 2) && (code != 501)) {
      this.retryCount += 1;
      sendRequest();
    } else {
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
      if (code == 501) {
        this.app.askOfflineMode();
      } else {
        this.app.showLastError();
      }
      this.retryCount = 0;
    }
  }

  public final void onSelect() {
  }

  public final void onCancel() {
    // Cancel ends the progress session and repaints the current list without applying any reply.
    this.app.removeSelectionListener(null);
    AdPlayer messageBox;
    (messageBox = this.app.getAdPlayer()).finishSession();
    redraw();
    this.screen.flushRegion(1);
  }

  public final void onClose() {
    this.app.removeSelectionListener(null);
  }

  public final void onResponse(byte[] data) {
    // Parses a place-list reply: a count byte (0–255), then that many place records.
    DataInputStream stream = null;
    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      int received = (stream = new DataInputStream(reader)).readByte() & 0xFF;
      // The requested page and More row are committed only now, and the page is mirrored to
      // app.pendingEnd for later restoration.
      this.page = this.requestedPage;
      this.moreIndex = this.requestedMoreIndex;
      this.app.pendingEnd = this.page;
      SettingsStore store = this.app.getSettingsStore();
      ProjectData[] places;
      if (this.page > 0) {
        // Appending assumes the cache holds exactly 40 * page places, because new records go from
        // index 40 * page. With page 1, 40 cached and 15 received, there are 55 slots and the new
        // ones fill 40–54.
        places = new ProjectData[store.projects.length + received];
        System.arraycopy(store.projects, 0, places, 0, store.projects.length);
        int index = 0;
        // Earlier places drop their cached events, comments and people, so opening them again
        // triggers a fresh fetch.
        while (index < store.projects.length) {
          ProjectData previous;
          (previous = places[index]).items = null;
          previous.extraItems = null;
          previous.entries = null;
          index++;
        }
      } else {
        places = new ProjectData[received];
      }
      // The cache is detached while parsing. If a read throws, projects stays null and error 600
      // is reported.
      store.projects = null;
      this.app.clearPendingAction();
      if (received > 0) {
        this.app.requestRefresh(true);
      }
      int first = 40 * this.page;
      int end = first + received;
      int current = first;
      while (current < end) {
        ProjectData entry;
        (entry = new ProjectData()).version = stream.readInt();
        entry.count = stream.readInt();
        entry.mode = (short) (stream.readByte() & 0xFF);
        entry.title = stream.readUTF().toCharArray();
        entry.total = stream.readInt();
        entry.left = stream.readShort() & 0xFFFF;
        entry.top = stream.readShort() & 0xFFFF;
        entry.bottom = stream.readByte() & 0xFF;
        entry.right = stream.readShort() & 0xFFFF;
        // Insertion sort on category within the new page only. The strict less-than keeps arrival
        // order for equal categories, and earlier pages are never reordered.
        if (current != first) {
          // keep the new page ordered by category
          short category = entry.mode;
          int position = first;
          while (position < current) {
            if (category < places[position].mode) {
              System.arraycopy(places, position, places, position + 1, current - position);
              places[position] = entry;
              break;
            }
            position++;
          }
          if (position == current) {
            places[position] = entry;
          }
        } else {
          places[first] = entry;
        }
        current++;
      }
      // The list is rebuilt from the new cache, and buildPlaceItems updates the row indices and
      // app.pending* fields.
      store.projects = places;
      this.listItems = null;
      this.listItems = buildPlaceItems();
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
    }
    catch (Exception e) {
      this.app.reportError(600, "Client application error.", "MSG: 600");
    }
    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  public final void onListResponse(byte[] data) {
    // Parses a single-place reply. When the count byte is 0, the cache and list stay unchanged,
    // but the session still ends.
    DataInputStream stream = null;
    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      int received;
      if ((received = (stream = new DataInputStream(reader)).readByte() & 0xFF) > 0) {
        this.app.requestRefresh(true);
        SettingsStore store;
        (store = this.app.getSettingsStore()).projects = null;
        // The cache is replaced by a one-slot array holding this place.
        store.projects = new ProjectData[1];
        this.place.left = stream.readShort() & 0xFFFF;
        this.place.top = stream.readShort() & 0xFFFF;
        this.place.bottom = stream.readByte() & 0xFF;
        this.place.right = stream.readShort() & 0xFFFF;
        store.projects[0] = this.place;
        MenuItem[] actions;
        (actions = new MenuItem[7])[0] = new TruncatedText("Check-in here".toCharArray());
        actions[1] = new SplitLabel("Events".toCharArray(), ("(" + this.place.left + ")").toCharArray());
        actions[2] = new SplitLabel("Comments / wall".toCharArray(), ("(" + this.place.top + ")").toCharArray());
        actions[3] = new SplitLabel("People".toCharArray(), ("(" + this.place.right + ")").toCharArray());
        actions[4] = new SplitLabel("Pictures".toCharArray(), ("(" + this.place.bottom + ")").toCharArray());
        actions[5] = new TruncatedText("Show on map".toCharArray());
        actions[6] = new TruncatedText("Details".toCharArray());
        this.list.setItems(actions);
      }
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
    }
    catch (Exception e) {
      this.app.reportError(600, "Client application error.", "MSG: 600");
    }
    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  public final void onDetailResponse(byte[] data) {
    // Parses an events reply: a count byte, then records of int id, UTF author, UTF text and a
    // long age.
    DataInputStream stream = null;
    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      int total;
      ItemRecord[] events = new ItemRecord[total = (stream = new DataInputStream(reader)).readByte() & 0xFF];
      int count = 0;
      int read = 0;
      while (read < total) {
        ItemRecord record;
        (record = new ItemRecord()).id = stream.readInt();
        record.name = stream.readUTF().toCharArray();
        record.text = stream.readUTF().toCharArray();
        // An age is turned into an absolute time by subtracting it from now, so larger times are
        // newer.
        record.time = System.currentTimeMillis() - stream.readLong();
        // newest first
        int position = 0;
        // Insertion sort, newest first. Ages 5000 then 1000 place the second record at index 0,
        // and equal times keep arrival order.
        while (position < count) {
          if (record.time > events[position].time) {
            System.arraycopy(events, position, events, position + 1, count - position);
            events[position] = record;
            count++;
            break;
          }
          position++;
        }
        if (position == count) {
          events[count++] = record;
        }
        read++;
      }
      // Replaces the place's events, which other screens sharing this place object also see.
      this.place.items = null;
      this.place.items = events;
      this.listItems = buildEventItems();
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
    }
    catch (Exception e) {
      this.app.reportError(600, "Client application error.", "MSG: 600");
    }
    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  public final void onItemResponse(byte[] data) {
    // Same layout and newest-first insertion as onDetailResponse, stored as the place's comments
    // in extraItems.
    DataInputStream stream = null;
    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      int total;
      ItemRecord[] comments = new ItemRecord[total = (stream = new DataInputStream(reader)).readByte() & 0xFF];
      int count = 0;
      int read = 0;
      while (read < total) {
        ItemRecord record;
        (record = new ItemRecord()).id = stream.readInt();
        record.name = stream.readUTF().toCharArray();
        record.text = stream.readUTF().toCharArray();
        record.time = System.currentTimeMillis() - stream.readLong();
        // newest first
        int position = 0;
        while (position < count) {
          if (record.time > comments[position].time) {
            System.arraycopy(comments, position, comments, position + 1, count - position);
            comments[position] = record;
            count++;
            break;
          }
          position++;
        }
        if (position == count) {
          comments[count++] = record;
        }
        read++;
      }
      this.place.extraItems = null;
      this.place.extraItems = comments;
      this.listItems = buildCommentItems();
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
    }
    catch (Exception e) {
      this.app.reportError(600, "Client application error.", "MSG: 600");
    }
    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  public final void onStatusResponse(byte[] data) {
    // Parses a people reply: a count byte, then int id, UTF display text, long age and a flags
    // byte per person.
    DataInputStream stream = null;
    try {
      ByteArrayInputStream reader = new ByteArrayInputStream(data);
      int total;
      EntryInfo[] people = new EntryInfo[total = (stream = new DataInputStream(reader)).readByte() & 0xFF];
      int count = 0;
      int read = 0;
      while (read < total) {
        EntryInfo entry;
        (entry = new EntryInfo()).id = stream.readInt();
        entry.data = stream.readUTF().toCharArray();
        entry.timestamp = System.currentTimeMillis() - stream.readLong();
        // flags is kept signed. Mode 7 compares it with 2 to decide which options a person gets.
        entry.flags = stream.readByte();
        // newest first
        int position = 0;
        while (position < count) {
          if (entry.timestamp > people[position].timestamp) {
            System.arraycopy(people, position, people, position + 1, count - position);
            people[position] = entry;
            count++;
            break;
          }
          position++;
        }
        if (position == count) {
          people[count++] = entry;
        }
        read++;
      }
      // Replaces the place's people, which show's mode 6 check and the options screen read.
      this.place.entries = null;
      this.place.entries = people;
      this.listItems = buildPeopleItems();
      this.list.setItems(this.listItems);
      this.list.setSelectedIndex(this.selectedIndex);
      AdPlayer messageBox;
      (messageBox = this.app.getAdPlayer()).finishSession();
    }
    catch (Exception e) {
      this.app.reportError(600, "Client application error.", "MSG: 600");
    }
    finally {
      try {
        if (stream != null) {
          stream.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  private MenuItem[] buildPlaceItems() {
    // Sorts the cached places by distance from the map center and lays out the rows: header,
    // refresh, places, an optional More row, a "Not in the list" header and an add row. It records
    // each row index on this screen and in the app.
    MapScreen map = this.app.getMapScreen();
    ProjectData[] places;
    int length;
    if ((places = this.app.getSettingsStore().projects) != null) {
      length = places.length;
    } else {
      length = 0;
    }
    int[] distances = new int[length];
    this.sortedPlaces = null;
    this.sortedPlaces = new ProjectData[length];
    int mapX = map.getMapXCoord();
    int mapY = map.getMapYCoord();
    int sorted = 0;
    // order places by distance from the map position
    int index = 0;
    while (index < length) {
      ProjectData candidate;
      int distance = GeoUtil.distance((candidate = places[index]).version, candidate.count, mapX, mapY);
      boolean inserted = false;
      int position = 0;
      while (position < sorted) {
        // Insertion sort over parallel place and distance arrays. The strict less-than keeps cache
        // order for equal distances.
        if (distance < distances[position]) {
          System.arraycopy(this.sortedPlaces, position, this.sortedPlaces, position + 1, sorted - position);
          System.arraycopy(distances, position, distances, position + 1, sorted - position);
          this.sortedPlaces[position] = candidate;
          distances[position] = distance;
          sorted++;
          inserted = true;
          break;
        }
        position++;
      }
      if (!inserted) {
        this.sortedPlaces[sorted] = candidate;
        distances[sorted++] = distance;
      }
      index++;
    }
    int[] favourites = new int[0];
    // Four fixed rows: the nearby header, refresh, the "Not in the list" header and add.
    int extra = 4;
    if (favourites.length > 0) {
      extra++;
    }
    // A More row appears only when the count is a positive multiple of 40, the page size
    // onResponse uses, meaning the last page came back full.
    if (places != null && places.length % 40 == 0 && places.length > 0) {
      extra++;
    }
    MenuItem[] items = new MenuItem[length + extra];
    int position = 0;
    if (favourites.length > 0) {
      position++;
      items[0] = new SectionHeader("Favourite places".toCharArray());
    }
    items[position++] = new SectionHeader("Nearby places ".toCharArray());
    this.refreshIndex = position;
    this.app.pendingMode = this.refreshIndex;
    items[position++] = new TruncatedText("Refresh list".toCharArray());
    index = 0;
    while (index < length) {
      ProjectData entry;
      char[] name;
      if ((entry = this.sortedPlaces[index]).title.length == 0) {
        name = "No name".toCharArray();
      } else {
        name = entry.title;
      }
      // distances are 16.16 fixed point: below 1000 show meters, otherwise km
      long distance;
      char[] distanceText;
      // Distances are 16.16 fixed point, and 65536000 is 1000 m. Below that the fraction is
      // dropped, so 250.7 m shows as 250. A value equal to -65536 (-1.0) gets empty text.
      if ((distance = distances[index]) < 65536000L) {
        long meters;
        if ((meters = distance & ~0xFFFFL) == -65536L) {
          distanceText = "".toCharArray();
        } else {
          distanceText = new StringBuffer().append(GeoUtil.formatDecimal((int) meters)).append(" meters").toString().toCharArray();
        }
      } else {
        long kilometers;
        long rounded;
        // Divides by 1000 while in 16.16 and keeps the fraction in 1/16 steps. 2500 m is
        // 163840000, which becomes 163840 (2.5 km). 1234 m becomes 77824 (1.1875 km).
        if ((rounded = (kilometers = (distance << 8) / 256000L >> 8 << 8) & ~0xFFFL) == -65536L) {
          distanceText = "".toCharArray();
        } else {
          distanceText = new StringBuffer().append(GeoUtil.formatDecimal((int) rounded)).append(" km").toString().toCharArray();
        }
      }
      // Places with a positive people count get row style 2, and the rest get style 1.
      if (entry.right > 0) {
        items[position++] = new PlaceItem(name, distanceText, (byte) Config.categoryIcons[entry.mode], (byte) 2);
      } else {
        items[position++] = new PlaceItem(name, distanceText, (byte) Config.categoryIcons[entry.mode], (byte) 1);
      }
      index++;
    }
    if (places != null && places.length % 40 == 0 && places.length > 0) {
      this.moreIndex = position;
      items[position++] = new TruncatedText("More places".toCharArray());
    } else {
      this.moreIndex = -1;
    }
    this.app.pendingStart = this.moreIndex;
    items[position++] = new SectionHeader("Not in the list".toCharArray());
    this.addPlaceIndex = position;
    this.app.pendingFlags = this.addPlaceIndex;
    // The add row fills the last slot, so position is not advanced.
    items[position] = new TruncatedText("Add new place".toCharArray());
    return items;
  }

  private MenuItem[] buildEventItems() {
    // Lays out: refresh at 0, events from 1, an optional Previous, then More. Ten events on page 1
    // give 13 rows: events 1–10, Previous 11, More 12.
    ItemRecord[] events;
    MenuItem[] items;
    if ((events = this.place.items) != null && events.length != 0) {
      int extra = 1;
      if (this.page > 0) {
        extra++;
      }
      // Exactly ten events means a full page, so a More row is offered.
      if (events.length == 10) {
        extra++;
      }
      items = new MenuItem[events.length + extra];
      int position = 0;
      this.refreshIndex = 0;
      position++;
      items[0] = new TruncatedText("Refresh list".toCharArray());
      int index = 0;
      while (index < events.length) {
        // makeListItem returns null for empty text, leaving a null row in that slot.
        items[position++] = makeListItem(events[index].text, events[index].name, events[index].time);
        index++;
      }
      if (this.page > 0) {
        this.previousIndex = position;
        items[position++] = new TruncatedText("Previous events".toCharArray());
      } else {
        this.previousIndex = -1;
      }
      if (events.length == 10) {
        this.moreIndex = position;
        items[position] = new TruncatedText("More events".toCharArray());
        // Early return keeps moreIndex. Every other path clears it to -1 below.
        return items;
      }
    } else {
      (items = new MenuItem[1])[0] = new TruncatedText("Refresh list".toCharArray());
      // The empty state sets list fields directly, so this needs this.list to exist. init creates
      // it before calling this method.
      this.list.visibleItemCount = 1;
      this.list.leftHint = "(No events)".toCharArray();
      this.list.rightHint = "To add a new event select Options -> Add new event".toCharArray();
      this.refreshIndex = 0;
      this.previousIndex = -1;
    }
    this.moreIndex = -1;
    return items;
  }

  private MenuItem[] buildCommentItems() {
    // Same layout as buildEventItems, over the place's comments.
    ItemRecord[] comments;
    MenuItem[] items;
    if ((comments = this.place.extraItems) != null && comments.length != 0) {
      int extra = 1;
      if (this.page > 0) {
        extra++;
      }
      if (comments.length == 10) {
        extra++;
      }
      items = new MenuItem[comments.length + extra];
      int position = 0;
      this.refreshIndex = 0;
      position++;
      items[0] = new TruncatedText("Refresh list".toCharArray());
      int index = 0;
      while (index < comments.length) {
        items[position++] = makeListItem(comments[index].text, comments[index].name, comments[index].time);
        index++;
      }
      if (this.page > 0) {
        this.previousIndex = position;
        items[position++] = new TruncatedText("Previous comments".toCharArray());
      } else {
        this.previousIndex = -1;
      }
      if (comments.length == 10) {
        this.moreIndex = position;
        items[position] = new TruncatedText("More comments".toCharArray());
        return items;
      }
    } else {
      (items = new MenuItem[1])[0] = new TruncatedText("Refresh list".toCharArray());
      this.list.visibleItemCount = 1;
      this.list.leftHint = "(No comments)".toCharArray();
      this.list.rightHint = "To add a new comment select Options -> Add new comment".toCharArray();
      this.refreshIndex = 0;
      this.previousIndex = -1;
    }
    this.moreIndex = -1;
    return items;
  }

  private MenuItem[] buildPeopleItems() {
    // People have no paging: refresh at 0 and one row per person, showing its text and age.
    // previousIndex and moreIndex are left untouched.
    EntryInfo[] people;
    MenuItem[] items;
    if ((people = this.place.entries) != null && people.length != 0) {
      items = new MenuItem[people.length + 1];
      int position = 0;
      this.refreshIndex = 0;
      position++;
      items[0] = new TruncatedText("Refresh list".toCharArray());
      int index = 0;
      while (index < people.length) {
        items[position++] = new LabelPair(people[index].data, GeoUtil.timeAgo(people[index].timestamp).toCharArray());
        index++;
      }
    } else {
      (items = new MenuItem[1])[0] = new TruncatedText("Refresh list".toCharArray());
      this.list.visibleItemCount = 1;
      this.list.leftHint = "(No people or private people only)".toCharArray();
      this.list.rightHint = null;
      this.refreshIndex = 0;
    }
    return items;
  }

  /**
   * Returns null for null or empty text. Otherwise it builds a label whose second line is "author,
   * age", drawn in a fixed second color.
   */
  private static MenuItem makeListItem(char[] text, char[] author, long time) {
    if ((text != null) && (text.length > 0)) {
      MultiLineLabel label;
      (label = new MultiLineLabel(text, (String.valueOf(author) + ", " + GeoUtil.timeAgo(time)).toCharArray())).secondColor = 10066329;
      return label;
    }
    return null;
  }

  public final void reloadEvents() {
    // Rebuilds from the place's current events without fetching, keeping selectedIndex. init must
    // have created the list first.
    this.listItems = buildEventItems();
    this.list.setItems(this.listItems);
    this.list.setSelectedIndex(this.selectedIndex);
  }

  public final void reloadComments() {
    this.listItems = buildCommentItems();
    this.list.setItems(this.listItems);
    this.list.setSelectedIndex(this.selectedIndex);
  }
}
