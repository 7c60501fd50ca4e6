/*
 * Drives one screen of the friends feature, chosen by mode: 1 lists connections sorted by distance
 * from the map position, 2 offers actions for one picked connection, 3 shows the "My shared
 * location" entry and 4 offers actions for it. init must run after mode is set, filling widgets
 * with a background strip, a banner and a list; show then pushes layout entries onto the script
 * stack and paints, and hide pops them. onCommand reacts to row selection and soft keys by pushing
 * further FriendsScreen instances or other screens. Server work is staged: a request type is
 * stored, the controller is asked to notify this object, and onRefresh sends the stored request,
 * with retries handled in onRefreshAt and onSelectIndex.
 */
package unnamed;

import com.belrera.util.GeoUtil;

public final class FriendsScreen extends EventAdapter implements SelectionListener, TickListener, MenuListener {
	private MainController controller;
	private GameScreen gameScreen;
	/**
	 * Painted in index order by layoutComponents: 0 the top background strip, 1 the banner, 2 the
	 * list; slots stay null until init fills them.
	 */
	private Widget[] widgets = new Widget[3];
	/**
	 * Content rectangle computed by init; width is capped at 640 and height at 360.
	 */
	private int contentX;
	private int contentY;
	private int contentWidth;
	private int contentHeight;
	/**
	 * Kept in step with the list by onSelectionChanged and put back into the list when init runs
	 * in modes 1 and 3; modes 2 and 4 reset it to 0.
	 */
	public int selectedIndex;
	/**
	 * Row of the friends list that opened an options screen, copied onto that child screen.
	 */
	public int savedSelection;
	private ListWidget list;
	private Menu menu;
	/**
	 * Which request sendPendingRequest sends: 1 refreshes the friends list, 2 deletes the stored
	 * connection, 3 fetches the shared location; any other value sends nothing.
	 */
	private int requestType;
	/**
	 * Counts retries of the current request; each newly staged request and each onRefresh reset it
	 * to 0.
	 */
	private int retryCount;
	/**
	 * Connections in list order: entry i is shown at list row i + 1, because row 0 is the refresh
	 * item.
	 */
	private MapRecord[] sortedConnections;
	/**
	 * Cached rows for modes 1 and 3; init reuses them when non-null, so only onFriendsLoaded and
	 * onSharedLocationLoaded rebuild them from the settings store.
	 */
	private MenuItem[] listItems;
	/**
	 * Connection an options screen acts on; the list screen sets it on both itself and the child
	 * before init, and the delete request looks it up.
	 */
	private MapRecord connection;
	/**
	 * When set, the next show starts a list update; show clears it, and it takes priority over
	 * showPendingRequests.
	 */
	public boolean needsRefresh;
	public boolean showPendingRequests;
	/**
	 * Selects the layout and the command handling, 1 to 4; with any other value init creates no
	 * list, so input is ignored.
	 */
	public int mode;

	public FriendsScreen(MainController controller, GameScreen gameScreen) {
		this.controller = controller;
		this.gameScreen = gameScreen;
	}

	/**
	 * Example: a 400-pixel-high view gives contentY 40 and height 360; a 300-pixel view with font
	 * size 20 gives contentY 20 and height 280. The banner then takes its own height off the top
	 * of that area and the list fills the rest.
	 */
	public final void init() {
		int listHeight = this.gameScreen.getListHeight();
		int headerBottom = this.gameScreen.getHeaderBottom();
		this.contentX = 0;
		this.contentWidth = this.gameScreen.getViewWidth();
		if (this.contentWidth > 640) {
			this.contentWidth = 640;
		}

		this.contentHeight = this.gameScreen.getViewHeight();
		if (this.contentHeight > 360) {
			this.contentY = this.contentHeight - 360;
			this.contentHeight = 360;
		} else {
			this.contentY = this.gameScreen.getFontSize();
			this.contentHeight -= this.contentY;
		}

		int top = this.contentY;
		int width = this.contentWidth;
		int height = this.contentHeight;
		Background background = new Background(this.gameScreen);
		background.color = 0;
		// Covers the full view width and one font size of height at the top of the view.
		background.setBounds(0, 0, this.gameScreen.getViewWidth(), this.gameScreen.getFontSize());
		this.widgets[0] = background;
		// Mode 1 builds a menu with soft keys 110, 40 and 119, the same numbers onCommand handles.
		if (this.mode == 1) {
			this.menu = null;
			this.menu = new Menu();
			this.menu.id = 63;
			this.menu.items = new MenuItem[3];
			this.menu.items[0] = new SoftKey(110);
			this.menu.items[1] = new SoftKey(40);
			this.menu.items[2] = new SoftKey(119);
			Banner banner = new Banner(this.gameScreen);
			banner.setBounds(0, top, width, listHeight + headerBottom + headerBottom + 2);
			banner.setText("Friends".toCharArray());
			this.widgets[1] = banner;
			top += banner.height;
			height -= banner.height;
			this.list = null;
			this.list = new ListWidget(this.controller, this.gameScreen);
			this.list.setListener(this);
			// The list must already exist when buildFriendItems runs, since its empty case writes
			// hint texts into it.
			if (this.listItems == null) {
				this.listItems = this.buildFriendItems();
			}

			this.list.setItems(this.listItems);
			this.list.setBounds(0, top, width, height);
			this.list.setSelectedIndex(this.selectedIndex);
			this.widgets[2] = this.list;
		} else if (this.mode == 2) {
			Banner banner = new Banner(this.gameScreen);
			banner.setBounds(0, top, width, listHeight + headerBottom + headerBottom + 2);
			banner.setText("Options".toCharArray());
			this.widgets[1] = banner;
			top += banner.height;
			height -= banner.height;
			this.list = null;
			this.list = new ListWidget(this.controller, this.gameScreen);
			this.list.setListener(this);
			// Row order matters: onCommand maps these six positions to its cases 0 to 5 in mode 2.
			MenuItem[] options = new MenuItem[6];
			options[0] = new TruncatedText("Show on map".toCharArray());
			options[1] = new TruncatedText("Details".toCharArray());
			options[2] = new TruncatedText("Post a message".toCharArray());
			options[3] = new TruncatedText("Show profile description".toCharArray());
			options[4] = new TruncatedText("Show profile photo".toCharArray());
			options[5] = new TruncatedText("Delete friend".toCharArray());
			this.list.setItems(options);
			// Options screens always open on their first row.
			this.selectedIndex = 0;
			this.list.setSelectedIndex(this.selectedIndex);
			this.list.setBounds(0, top, width, height);
			this.widgets[2] = this.list;
		} else if (this.mode == 3) {
			// Mode 3 reuses the soft-key menu of mode 1, but show only installs a menu in mode 1
			// and command 110 only acts in mode 1.
			this.menu = null;
			this.menu = new Menu();
			this.menu.id = 63;
			this.menu.items = new MenuItem[3];
			this.menu.items[0] = new SoftKey(110);
			this.menu.items[1] = new SoftKey(40);
			this.menu.items[2] = new SoftKey(119);
			Banner banner = new Banner(this.gameScreen);
			banner.setBounds(0, top, width, listHeight + headerBottom + headerBottom + 2);
			banner.setText("My shared location".toCharArray());
			this.widgets[1] = banner;
			top += banner.height;
			height -= banner.height;
			this.list = null;
			this.list = new ListWidget(this.controller, this.gameScreen);
			this.list.setListener(this);
			// Row 0 is Refresh and row 1 the shared location, built by buildSharedLocationItems.
			if (this.listItems == null) {
				this.listItems = this.buildSharedLocationItems();
			}

			this.list.setItems(this.listItems);
			this.list.setBounds(0, top, width, height);
			this.list.setSelectedIndex(this.selectedIndex);
			this.widgets[2] = this.list;
		} else if (this.mode == 4) {
			Banner banner = new Banner(this.gameScreen);
			banner.setBounds(0, top, width, listHeight + headerBottom + headerBottom + 2);
			banner.setText("Options".toCharArray());
			this.widgets[1] = banner;
			top += banner.height;
			height -= banner.height;
			this.list = null;
			this.list = new ListWidget(this.controller, this.gameScreen);
			this.list.setListener(this);
			// Mode 4 offers only the first two mode-2 actions, in the same positions, so onCommand
			// cases 0 and 1 line up.
			MenuItem[] options = new MenuItem[2];
			options[0] = new TruncatedText("Show on map".toCharArray());
			options[1] = new TruncatedText("Details".toCharArray());
			this.list.setItems(options);
			this.selectedIndex = 0;
			this.list.setSelectedIndex(this.selectedIndex);
			this.list.setBounds(0, top, width, height);
			this.widgets[2] = this.list;
		}

	}

	/**
	 * For modes 1 to 4, pushes one value, one frame and one jump onto the script stack, which hide
	 * pops in equal count, then renders the stack and paints the widgets. Modes 2 and 4 push value
	 * 0 with jump 3, mode 3 value 0 with jump 24, and mode 1 value 63 with jump 24 after
	 * installing its menu.
	 */
	public final void show() {
		ScriptStack touchLayout = this.controller.getScriptStack();
		if (this.mode == 1) {
			this.controller.getMenuScreen().requestRepaint(true);
			this.controller.getMenuScreen().setMenu(this.menu);
			touchLayout.pushValue(63);
			touchLayout.pushFrame(2);
			touchLayout.pushJump(24);
		} else if (this.mode != 2 && this.mode != 4) {
			if (this.mode == 3) {
				touchLayout.pushValue(0);
				touchLayout.pushFrame(2);
				touchLayout.pushJump(24);
			}
		} else {
			touchLayout.pushValue(0);
			touchLayout.pushFrame(2);
			touchLayout.pushJump(3);
		}

		touchLayout.render();
		this.layoutComponents();
		this.gameScreen.flushRegion(1);
		// At most one follow-up per show: a pending list update wins; otherwise the flag set by
		// onFriendsLoaded raises the pending-requests prompt on top of this screen.
		if (this.needsRefresh) {
			this.needsRefresh = false;
			this.requestUpdate();
		} else if (this.showPendingRequests) {
			this.showPendingRequests = false;
			MessageScreen alert = this.controller.alertForm;
			alert.autoHeight = true;
			alert.setTitle("Info".toCharArray());
			alert.setBody("<s2><p>You have pending friend requests. Reply now?</p><s2>".toCharArray());
			alert.setHighlight(0, 183, 184);
			alert.init();
			this.controller.pushScreen(alert);
		}
	}

	/**
	 * Undoes the three pushes made by show, so the two calls must come in pairs to keep the script
	 * stack balanced.
	 */
	public final void hide() {
		ScriptStack touchLayout = this.controller.getScriptStack();
		touchLayout.popValue();
		touchLayout.popFrame();
		touchLayout.popJump();
	}

	/**
	 * Activating a list row is treated as a press of the center soft key.
	 */
	public final void onItemActivated(int value) {
		this.controller.pressCenterSoftKey();
	}

	public final void onSelectionChanged(int index) {
		this.selectedIndex = index;
	}

	/**
	 * Input handlers forward to the list only when one exists, which is after init in modes 1 to
	 * 4.
	 */
	public final void onKeyPressed(int key) {
		if (this.list != null) {
			this.list.keyPressed(key);
		}

	}

	public final void onKeyReleased(int key) {
		if (this.list != null) {
			this.list.resetKeyCycle();
		}

	}

	public final void onKeyHeld(int key) {
		if (this.list != null) {
			this.list.handleKeyActions(key);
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

	/**
	 * Only the x coordinate is passed on release.
	 */
	public final void onPointerReleased(int x, int y) {
		if (this.list != null) {
			this.list.pointerReleased(x);
		}

	}

	/**
	 * Command 2 acts on the selected row according to mode, 3 pops this screen, 192 and 193 answer
	 * the delete warning, and numbers not matched here go to the controller.
	 */
	public final void onCommand(int command) {
		switch (command) {
		case 2:
			if (this.mode == 1) {
				// Row 0 is Refresh list; any other row r opens the options screen for
				// sortedConnections[r - 1].
				int selection = this.list.getSelectedIndex();
				if (selection == 0) {
					this.requestUpdate();
				} else {
					FriendsScreen optionsScreen = new FriendsScreen(this.controller, this.gameScreen);
					optionsScreen.mode = 2;
					// The list keeps the friend and row too: the delete warning replaces the options
					// screen, so its confirmation (192) and the rebuild after it (181) come back here.
					optionsScreen.savedSelection = this.savedSelection = this.selectedIndex;
					// Example: row 3 picks sortedConnections[2], the third-nearest connection.
					optionsScreen.connection = this.connection = this.sortedConnections[this.list.getSelectedIndex() - 1];
					optionsScreen.init();
					this.controller.pushScreen(optionsScreen);
				}
			} else if (this.mode == 3) {
				// Row 0 refetches the shared location; any other row opens the mode-4 options.
				int selection = this.list.getSelectedIndex();
				if (selection == 0) {
					this.requestSharedLocation();
				} else {
					FriendsScreen optionsScreen = new FriendsScreen(this.controller, this.gameScreen);
					optionsScreen.mode = 4;
					optionsScreen.savedSelection = this.selectedIndex;
					optionsScreen.init();
					this.controller.pushScreen(optionsScreen);
				}
			} else if (this.mode == 2) {
				switch (this.list.getSelectedIndex()) {
				case 0: {
					int connectionId = this.connection.userId;
					SettingsStore cache = this.controller.getSettingsStore();
					SessionInfo[] sessions = cache.sessions;
					int sessionCount = cache.sessionCount;
					SessionInfo session = null;

					// Linear search of the cached sessions by user id; the first match wins and
					// null means no known position.
					for (int index = 0; index < sessionCount; ++index) {
						if (sessions[index].id == connectionId) {
							session = sessions[index];
							break;
						}
					}

					// popTwoScreens leaves both the options screen and the list before the map
					// jumps; with no session an alert replaces only the options screen.
					if (session != null) {
						this.controller.popTwoScreens();
						this.controller.getMapScreen().jumpTo(session.start, session.end);
					} else {
						this.controller.alertForm.setTitle("Info".toCharArray());
						char[] message = "<s2><p>Location not known.</p><s2>".toCharArray();
						this.controller.alertForm.setBody(message);
						this.controller.alertForm.setHighlight(0, 0, 24);
						this.controller.alertForm.init();
						this.controller.replaceScreen(this.controller.alertForm);
					}
					break;
				}
				case 1: {
					SettingsStore cache = this.controller.getSettingsStore();
					SessionInfo[] sessions = cache.sessions;
					int sessionCount = cache.sessionCount;
					SessionInfo session = null;

					for (int index = 0; index < sessionCount; ++index) {
						if (sessions[index].id == this.connection.userId) {
							session = sessions[index];
							break;
						}
					}

					// The time line stays empty when no location is known.
					String timeText = "";
					String locationText;
					if (session == null) {
						locationText = "Location not set";
					} else if (session.extra > 0) {
						locationText = "@ " + String.valueOf(session.label);
						timeText = GeoUtil.timeAgo(session.stamp);
					} else {
						// Both values are cut to four decimals: for 12.345678 the dot is at 2, so
						// the text becomes 12.3456; shorter text such as 12.5 is kept whole. The
						// north value is the negated second element.
						double[] coordinates = new double[] { 0.0, 0.0 };
						AdPlayer.toLatLon(session.start, session.end, coordinates);
						String eastText = String.valueOf(coordinates[0]);
						int dot = eastText.indexOf(".");
						if (eastText.length() >= dot + 5) {
							eastText = eastText.substring(0, dot + 5);
						}

						String northText = String.valueOf(-coordinates[1]);
						int northDot = northText.indexOf(".");
						if (northText.length() >= northDot + 5) {
							northText = northText.substring(0, northDot + 5);
						}

						locationText = "@ N " + northText + ", E " + eastText;
						timeText = GeoUtil.timeAgo(session.stamp);
					}

					MessageScreen details;
					(details = this.controller.getMessageScreen()).autoHeight = true;
					details.setTitle("Details".toCharArray());
					details.setBody(("<s2><ul>Name:<s4><ji>" + String.valueOf(this.connection.firstName) + " " + String.valueOf(this.connection.lastName) + "</ji></ul><br>" + "<s4><ul>Location:<s4><ji>" + locationText + "</ji>" + "<s4><ji>" + timeText + "</ji></ul><br>" + "<s4><ul>Phone no.:<s4><ji>" + String.valueOf(this.connection.phone) + "</ji></ul><br><s2>").toCharArray());
					details.init();
					this.controller.replaceScreen(details);
					break;
				}
				case 2: {
					MessageComposer composer;
					(composer = new MessageComposer(this.controller, this.gameScreen)).setType(5);
					composer.eventId = this.connection.userId;
					composer.init();
					this.controller.replaceScreen(composer);
					break;
				}
				case 3: {
					ProfileScreen profile;
					(profile = new ProfileScreen(this.controller, this.gameScreen, this.controller.getLoadController())).mode = 2;
					profile.focusIndex = 0;
					profile.userId = this.connection.userId;
					profile.pendingLoad = true;
					profile.init();
					this.controller.replaceScreen(profile);
					break;
				}
				case 4: {
					PhotoScreen photo;
					(photo = new PhotoScreen(this.controller, this.gameScreen, this.controller.getLoadController())).mode = 5;
					photo.pendingLoad = true;
					photo.photoId = this.connection.userId;
					photo.init();
					this.controller.replaceScreen(photo);
					break;
				}
				case 5: {
					MessageScreen warning;
					(warning = this.controller.getMessageScreen()).autoHeight = true;
					warning.setTitle("Warning".toCharArray());
					warning.setBody("<s2><p>Are sure you want to delete this connection?</p><s2>".toCharArray());
					warning.setHighlight(0, 192, 193);
					warning.init();
					this.controller.replaceScreen(warning);
					break;
				}
				default:
					break;
				}
			} else if (this.mode == 4) {
				switch (this.list.getSelectedIndex()) {
				case 0: {
					SessionInfo header;
					// Mode 4 reads the position from the settings header instead of searching the
					// sessions by id.
					if ((header = this.controller.getSettingsStore().header) != null) {
						this.controller.popTwoScreens();
						this.controller.getMapScreen().jumpTo(header.start, header.end);
					} else {
						this.controller.alertForm.setTitle("Info".toCharArray());
						char[] message = "<s2><p>Location not known.</p><s2>".toCharArray();
						this.controller.alertForm.setBody(message);
						this.controller.alertForm.setHighlight(0, 0, 24);
						this.controller.alertForm.init();
						this.controller.replaceScreen(this.controller.alertForm);
					}
					break;
				}
				case 1: {
					// Name and phone come from the record store helper's record here, and an empty
					// place label is replaced by a fixed text.
					MapRecord host = this.controller.getRecordStoreHelper().records;
					SessionInfo header = this.controller.getSettingsStore().header;
					String timeText = "";
					String locationText;
					if (header == null) {
						locationText = "Location not set";
					} else if (header.extra > 0) {
						String placeName = String.valueOf(header.label);
						if (placeName.length() == 0) {
							placeName = "place with unknown name";
						}

						locationText = "@ " + placeName;
						timeText = GeoUtil.timeAgo(header.stamp);
					} else {
						double[] coordinates = new double[] { 0.0, 0.0 };
						AdPlayer.toLatLon(header.start, header.end, coordinates);
						String eastText = String.valueOf(coordinates[0]);
						int dot = eastText.indexOf(".");
						if (eastText.length() >= dot + 5) {
							eastText = eastText.substring(0, dot + 5);
						}

						String northText = String.valueOf(-coordinates[1]);
						int northDot = northText.indexOf(".");
						if (northText.length() >= northDot + 5) {
							northText = northText.substring(0, northDot + 5);
						}

						locationText = "@ N " + northText + ", E " + eastText;
						timeText = GeoUtil.timeAgo(header.stamp);
					}

					MessageScreen details;
					(details = this.controller.getMessageScreen()).autoHeight = true;
					details.setTitle("Details".toCharArray());
					details.setBody(("<s2><ul>Name:<s4><ji>" + String.valueOf(host.firstName) + " " + String.valueOf(host.lastName) + "</ji></ul><br>" + "<s4><ul>Location:<s4><ji>" + locationText + "</ji>" + "<s4><ji>" + timeText + "</ji></ul><br>" + "<s4><ul>Phone no.:<s4><ji>" + String.valueOf(host.phone) + "</ji></ul><br><s2>").toCharArray());
					details.init();
					this.controller.replaceScreen(details);
					break;
				}
				default:
					break;
				}
			}
			break;
		case 3:
			// Command 3 pops this screen.
			this.controller.popScreen();
			break;
		case 40: {
			InviteComposeScreen invite;
			(invite = new InviteComposeScreen(this.controller, this.gameScreen)).configure(1, (char[]) null);
			invite.init();
			this.controller.replaceTwoScreens(invite);
			break;
		}
		case 110:
			// Acts only in mode 1, carrying the controller's text input, menu index and title
			// buffer into the service screen.
			if (this.mode == 1) {
				ServiceScreen service;
				(service = new ServiceScreen(this.controller, this.gameScreen)).currentPage = this.controller.textInput;
				service.depth = this.controller.menuIndex;
				service.title = this.controller.titleBuffer;
				service.showBackKey = true;
				service.init();
				this.controller.replaceTwoScreens(service);
			}
			break;
		case 119: {
			FriendRequestScreen requests;
			(requests = new FriendRequestScreen(this.controller, this.gameScreen)).mode = 1;
			// With pending entries in the settings store, the request screen opens on row 1
			// instead of row 0.
			int pendingCount = this.controller.getSettingsStore().options.length;
			if (pendingCount > 0) {
				requests.selectedIndex = 1;
			}

			requests.init();
			this.controller.replaceTwoScreens(requests);
			break;
		}
		case 192: {
			// The warning is popped before the progress box starts, so this list screen is on top
			// again.
			this.controller.popScreen();
			AdPlayer messageBox;
			(messageBox = this.controller.getAdPlayer()).setLabel("Info".toCharArray());
			messageBox.setHint("<s2><p>Deleting connection...</p><s2>".toCharArray());
			messageBox.startSession();
			// The delete request is not sent here; it runs from onRefresh through sendPendingRequest
			// once the data listener reports ready.
			this.requestType = 2;
			this.retryCount = 0;
			this.controller.abortAndNotify(this);
			break;
		}
		case 193:
			// Declining the delete only pops the warning.
			this.controller.popScreen();
			break;
		default:
			this.controller.handleCommand(command);
			break;
		}

	}

	/**
	 * Sets the renderer bounds to the full view, paints background, banner and list in that order,
	 * then draws the buffer over the full view.
	 */
	private void layoutComponents() {
		Graphics2 renderer;
		(renderer = this.gameScreen.getRenderer()).setBounds(0, 0, this.gameScreen.getViewWidth() - 1, this.gameScreen.getViewHeight() - 1);

		for (int index = 0; index < this.widgets.length; ++index) {
			if (this.widgets[index] != null) {
				this.widgets[index].paint();
			}
		}

		this.gameScreen.drawBuffer(0, 0, this.gameScreen.getViewWidth(), this.gameScreen.getViewHeight());
	}

	/**
	 * With rebuild, init recreates every widget, which in modes 2 and 4 resets the row to 0; the
	 * list row read first is put back afterwards so the cursor survives. Cached rows are reused,
	 * not rebuilt.
	 */
	public final void invalidate(boolean rebuild) {
		if (rebuild) {
			int selection = 0;
			if (this.list != null) {
				selection = this.list.getSelectedIndex();
			}

			this.init();
			if (this.list != null) {
				this.list.setSelectedIndex(selection);
			}
		}

		this.layoutComponents();
	}

	/**
	 * Stages a list refresh: shows the progress box, stores request type 1 and asks the controller
	 * to notify this object; the request itself goes out from onRefresh.
	 */
	private void requestUpdate() {
		AdPlayer messageBox;
		(messageBox = this.controller.getAdPlayer()).setLabel("Info".toCharArray());
		messageBox.setHint("<s2><p>Getting updated list...</p><s2>".toCharArray());
		messageBox.startSession();
		this.requestType = 1;
		this.retryCount = 0;
		this.controller.abortAndNotify(this);
	}

	/**
	 * Same staging as requestUpdate, with request type 3.
	 */
	private void requestSharedLocation() {
		AdPlayer messageBox;
		(messageBox = this.controller.getAdPlayer()).setLabel("Info".toCharArray());
		messageBox.setHint("<s2><p>Getting my shared location...</p><s2>".toCharArray());
		messageBox.startSession();
		this.requestType = 3;
		this.retryCount = 0;
		this.controller.abortAndNotify(this);
	}

	/**
	 * Resetting here gives each send the full retry allowance of onSelectIndex.
	 */
	public final void onRefresh() {
		this.retryCount = 0;
		this.sendPendingRequest();
	}

	private void sendPendingRequest() {
		DataLoader loader = this.controller.getDataLoader();
		// Type 1 stamps the map screen's activity time and zeroes the settings counter before
		// sending update 51.
		if (this.requestType == 1) {
			MapScreen mapScreen;
			(mapScreen = this.controller.getMapScreen()).lastActivityTime = System.currentTimeMillis();
			this.controller.getSettingsStore().counter = 0L;
			loader.sendUpdate(51, this);
		} else if (this.requestType == 2) {
			MapRecord[] items = this.controller.getSettingsStore().items;
			int position = -1;

			// If the connection is no longer in the cache, position stays -1 and is passed to
			// sendSelectConnection as it is.
			for (int index = 0; index < items.length; ++index) {
				if (items[index].equals(this.connection)) {
					position = index;
					break;
				}
			}

			loader.sendSelectConnection(position, this);
		} else if (this.requestType == 3) {
			loader.sendStatusRequest(this);
		}

	}

	/**
	 * Failure before a send: the first failure re-notifies once; the next one closes the progress
	 * box and, for code 501, asks about offline mode, otherwise shows the last error. Example:
	 * retryCount 0 becomes 1 and re-notifies; after the second failure it is reset to 0.
	 */
	public final void onRefreshAt(int code) {
		this.controller.removeTickListener(null);
		AdPlayer messageBox;
		if (this.retryCount <= 0) {
			++this.retryCount;
			this.controller.abortAndNotify(this);
		} else {
			(messageBox = this.controller.getAdPlayer()).finishSession();
			if (code == 501) {
				this.controller.askOfflineMode();
			} else {
				this.controller.showLastError();
			}

			this.retryCount = 0;
		}
	}

	/**
	 * Failure of a sent request: resends up to two times unless the code is 501, which stops at
	 * once. Example: three failures with code 500 go 0 to 1 (resend), 1 to 2 (resend), then the
	 * box closes and the last error shows.
	 */
	public final void onSelectIndex(int code) {
		this.controller.removeSelectionListener(null);
		AdPlayer messageBox;
		if (this.retryCount < 2 && code != 501) {
			++this.retryCount;
			this.sendPendingRequest();
		} else {
			(messageBox = this.controller.getAdPlayer()).finishSession();
			if (code == 501) {
				this.controller.askOfflineMode();
			} else {
				this.controller.showLastError();
			}

			this.retryCount = 0;
		}
	}

	public final void onSelect() {
	}

	/**
	 * Closes the progress box without showing an error.
	 */
	public final void onCancel() {
		this.controller.removeSelectionListener(null);
		AdPlayer messageBox;
		(messageBox = this.controller.getAdPlayer()).finishSession();
	}

	public final void onClose() {
		this.controller.removeSelectionListener(null);
	}

	/**
	 * Rebuilds the rows from fresh store data into the existing list, so init must have run.
	 * Pending entries only set the flag; the prompt appears at the next show.
	 */
	public final void onFriendsLoaded() {
		this.listItems = null;
		this.listItems = this.buildFriendItems();
		this.list.setItems(this.listItems);
		int pendingCount = this.controller.getSettingsStore().options.length;
		if (pendingCount > 0) {
			this.showPendingRequests = true;
		}

	}

	/**
	 * Returns rows for the list: row 0 refreshes, rows 1 to count hold connections sorted by
	 * distance. It also refills sortedConnections, which onCommand relies on to map rows back to
	 * connections.
	 */
	private MenuItem[] buildFriendItems() {
		MapRecord[] items = this.controller.getSettingsStore().items;
		int count = items.length;
		SettingsStore cache = this.controller.getSettingsStore();
		SessionInfo[] sessions = cache.sessions;
		int sessionCount = cache.sessionCount;
		int[] distances = new int[count];
		this.sortedConnections = null;
		this.sortedConnections = new MapRecord[count];
		int mapX = this.controller.getMapScreen().getMapXCoord();
		int mapY = this.controller.getMapScreen().getMapYCoord();
		int sortedCount = 0;

		// insertion sort of the connections by distance from the current map position
		for (int index = 0; index < count; ++index) {
			MapRecord record = items[index];
			SessionInfo session = null;

			for (int sessionIndex = 0; sessionIndex < sessionCount; ++sessionIndex) {
				if (sessions[sessionIndex].id == record.userId) {
					session = sessions[sessionIndex];
					break;
				}
			}

			// Connections without a session get Integer.MAX_VALUE, which places them after every
			// located connection.
			int distance;
			if (session != null) {
				distance = GeoUtil.distance(session.start, session.end, mapX, mapY);
			} else {
				distance = Integer.MAX_VALUE;
			}

			int inserted = 0;

			// Strict less-than keeps equal distances in input order. Example: distances 5, 2, MAX,
			// 2 end as 2, 2 (the later one second), 5, MAX.
			for (int slot = 0; slot < sortedCount; ++slot) {
				if (distance < distances[slot]) {
					System.arraycopy(this.sortedConnections, slot, this.sortedConnections, slot + 1, sortedCount - slot);
					System.arraycopy(distances, slot, distances, slot + 1, sortedCount - slot);
					this.sortedConnections[slot] = record;
					distances[slot] = distance;
					++sortedCount;
					inserted = 1;
					break;
				}
			}

			if (inserted == 0) {
				this.sortedConnections[sortedCount] = record;
				distances[sortedCount++] = distance;
			}
		}

		MenuItem[] result;
		// With no connections the list shows only Refresh list, plus the two hint texts.
		if (count == 0) {
			result = new MenuItem[1];
			result[0] = new TruncatedText("Refresh list".toCharArray());
			this.list.visibleItemCount = 1;
			this.list.leftHint = "(No connections)".toCharArray();
			this.list.rightHint = "Select Options -> Add friends to connect with people.".toCharArray();
		} else {
			result = new MenuItem[count + 1];
			result[0] = new TruncatedText("Refresh list".toCharArray());

			for (int index = 0; index < count; ++index) {
				MapRecord record = this.sortedConnections[index];
				SessionInfo session = null;

				for (int sessionIndex = 0; sessionIndex < sessionCount; ++sessionIndex) {
					if (sessions[sessionIndex].id == record.userId) {
						session = sessions[sessionIndex];
						break;
					}
				}

				if (session == null) {
					// Unlocated rows show the record's names; located rows show the session's name
					// instead.
					result[index + 1] = new ThreeLineLabel((String.valueOf(record.firstName) + " " + String.valueOf(record.lastName)).toCharArray(), "Location not set".toCharArray(), "".toCharArray());
				} else if (session.extra > 0) {
					String placeName = String.valueOf(session.label);
					if (placeName.length() == 0) {
						placeName = "place with unknown name";
					}

					result[index + 1] = new ThreeLineLabel(session.name, ("@ " + placeName).toCharArray(), GeoUtil.timeAgo(session.stamp).toCharArray());
				} else {
					double[] coordinates = new double[] { 0.0, 0.0 };
					AdPlayer.toLatLon(session.start, session.end, coordinates);
					String eastText = String.valueOf(coordinates[0]);
					int dot = eastText.indexOf(".");
					if (eastText.length() >= dot + 5) {
						eastText = eastText.substring(0, dot + 5);
					}

					String northText = String.valueOf(-coordinates[1]);
					int northDot = northText.indexOf(".");
					if (northText.length() >= northDot + 5) {
						northText = northText.substring(0, northDot + 5);
					}

					String position = "N " + northText + ", E " + eastText;
					result[index + 1] = new ThreeLineLabel(session.name, ("@ " + position).toCharArray(), GeoUtil.timeAgo(session.stamp).toCharArray());
				}
			}
		}

		return result;
	}

	/**
	 * Writes into the existing list, so init must have run first.
	 */
	public final void onSharedLocationLoaded() {
		this.listItems = null;
		this.listItems = this.buildSharedLocationItems();
		this.list.setItems(this.listItems);
	}

	/**
	 * Always returns two rows: Refresh, then the shared location built from the settings header
	 * the same way as a friends row.
	 */
	private MenuItem[] buildSharedLocationItems() {
		MapRecord host = this.controller.getRecordStoreHelper().records;
		SessionInfo header = this.controller.getSettingsStore().header;
		MenuItem[] result;
		(result = new MenuItem[2])[0] = new TruncatedText("Refresh".toCharArray());
		if (header == null) {
			// Without a header, the names come from the record store helper's record.
			result[1] = new ThreeLineLabel((String.valueOf(host.firstName) + " " + String.valueOf(host.lastName)).toCharArray(), "Location not set".toCharArray(), "".toCharArray());
		} else if (header.extra > 0) {
			String placeName = String.valueOf(header.label);
			if (placeName.length() == 0) {
				placeName = "place with unknown name";
			}

			result[1] = new ThreeLineLabel(header.name, ("@ " + placeName).toCharArray(), GeoUtil.timeAgo(header.stamp).toCharArray());
		} else {
			double[] coordinates = new double[] { 0.0, 0.0 };
			AdPlayer.toLatLon(header.start, header.end, coordinates);
			String eastText = String.valueOf(coordinates[0]);
			int dot = eastText.indexOf(".");
			if (eastText.length() >= dot + 5) {
				eastText = eastText.substring(0, dot + 5);
			}

			String northText = String.valueOf(-coordinates[1]);
			int northDot = northText.indexOf(".");
			if (northText.length() >= northDot + 5) {
				northText = northText.substring(0, northDot + 5);
			}

			String position = "N " + northText + ", E " + eastText;
			result[1] = new ThreeLineLabel(header.name, ("@ " + position).toCharArray(), GeoUtil.timeAgo(header.stamp).toCharArray());
		}

		return result;
	}
}
