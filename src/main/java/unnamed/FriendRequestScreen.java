/*
 * Shows the pending connection requests held in the settings store's options array and lets the
 * user accept, decline or view one. In mode 1 a list has a "Refresh list" row at index 0 and one
 * row per request after it. Picking a request replaces this screen with a mode 2 instance that
 * carries the request's array index and offers Accept, Decline and Details. Network work sets
 * onBack, opens a progress session on the AdPlayer and calls abortAndNotify; onRefresh then sends
 * the request onBack selects. The failure callbacks retry before closing the session, and
 * onDataUpdated and onRequestSucceeded rebuild the list from the store.
 */
package unnamed;

public final class FriendRequestScreen extends EventAdapter
    implements SelectionListener, TickListener, MenuListener {

    // === Popup menu command IDs ===
    // Main menu (mode 1)
    private static final int CMD_DETAILS = 124;
    /**
     * Soft key command pushed while a request row is selected; onCommand handles 182 by opening
     * the mode 2 options screen for that request.
     */
    private static final int CMD_OPTION = 182;

    // === Request kinds stored in onBack ===
    private static final int DLG_FETCH_REQUESTS = 1;
    /**
     * Value onBack takes for an accept or decline reply; updateDisplay tests the literal 2.
     */
    private static final int DLG_SEND_REPLY = 2;

    // === Instance state ===
    private MainController app;
    private GameScreen canvas;
    private Widget[] components;
    private int itemCount;
    private int listOffset;
    private int width;
    private int height;
    public int selectedIndex;
    /**
     * Index into the store's options array of the request this mode 2 screen acts on, which is the
     * list row minus one because of the Refresh row.
     */
    private int selectedItem;
    private ListWidget menu;
    /**
     * Decides which request updateDisplay sends when the data loader calls back.
     */
    private int onBack;
    /**
     * One-element arrays sent together by sendChannelFlags: the requester's user id and true for
     * accept or false for decline.
     */
    private int[] connectionIds;
    private boolean[] acceptFlags;
    /**
     * Shared by onRefreshAt (one retry) and onSelectIndex (two retries); onRefresh resets it
     * before each send.
     */
    private int retryCount;
    /**
     * Cached list items, so a mode 1 re-init does not rebuild them; set to null and rebuilt
     * whenever the store's options change.
     */
    private MenuItem[] menuItems;
    // 1 = main friend requests list, 2 = sub-options for a request
    public int mode;
    /**
     * Set when a request is accepted and copied into each replacement screen, so that leaving the
     * list can tell a FriendsScreen to refresh.
     */
    public boolean replyPending;

    public FriendRequestScreen(MainController app, GameScreen canvas) {
        components = new Widget[3];
        this.app = app;
        this.canvas = canvas;
    }

    /**
     * Builds the three components for the current mode: a top background strip, a title banner and
     * a list filling the rest; mode must be set before calling.
     */
    public final void init() {
        int size = canvas.getListHeight();
        int pad = canvas.getHeaderBottom();
        itemCount = 0;
        width = canvas.getViewWidth();
        // Caps the layout at 640 by 360; any extra height becomes listOffset, so a 400-pixel view
        // gives offset 40 and height 360.
        if (width > 640) width = 640;
        height = canvas.getViewHeight();
        if (height > 360) {
            listOffset = height - 360;
            height = 360;
        } else {
            // On short views the offset equals the font size, the strip the background fills; a
            // 300-pixel view with font size 20 leaves height 280.
            listOffset = canvas.getFontSize();
            height -= listOffset;
        }
        int top = listOffset;
        int w = width;
        int h = height;
        Background background1 = new Background(canvas);
        int layer = 0;
        background1.color = layer;
        background1.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
        components[0] = background1;
        if (mode == 1) {
            Banner banner;
            (banner = new Banner(canvas)).setBounds(0, top, w, pad + size + pad + 2);
            banner.setText("Friend requests".toCharArray());
            components[1] = banner;
            int t = top + banner.height;
            int fh = h - banner.height;
            menu = null;
            menu = new ListWidget(app, canvas);
            menu.setListener(this);
            menu.setBounds(0, t, w, fh);
            // Built after the list exists because buildMenuItems writes hints into menu when there
            // are no requests.
            if (menuItems == null)
                menuItems = buildMenuItems();
            menu.setItems(menuItems);
            menu.setSelectedIndex(selectedIndex);
            components[2] = menu;
            return;
        }
        // Options mode always shows the same three rows, and onCommand case 2 maps rows 0, 1 and 2
        // to Accept, Decline and Details.
        if (mode == 2) {
            Banner banner;
            (banner = new Banner(canvas)).setBounds(0, top, w, pad + size + pad + 2);
            banner.setText("Options".toCharArray());
            components[1] = banner;
            int t = top + banner.height;
            int fh = h - banner.height;
            menu = null;
            menu = new ListWidget(app, canvas);
            menu.setListener(this);
            menu.setBounds(0, t, w, fh);
            MenuItem[] items;
            (items = new MenuItem[3])[0] = new TruncatedText("Accept".toCharArray());
            items[1] = new TruncatedText("Decline".toCharArray());
            items[2] = new TruncatedText("Details".toCharArray());
            menu.setItems(items);
            // Options always open on Accept, whatever selectedIndex held before.
            selectedIndex = 0;
            menu.setSelectedIndex(selectedIndex);
            components[2] = menu;
        }
    }

    /**
     * Pushes this screen's soft key entries on the shared script stack, sets the middle key for
     * the current row, then paints and flushes.
     */
    public final void show() {
        ScriptStack scriptstack;
        scriptstack = app.getScriptStack();
        if (mode == 1) {
            scriptstack.pushValue(0);
            scriptstack.pushFrame(0);
            // Jump 24 is the onCommand case that pops this screen; in mode 2 jump 3 returns to the
            // request list instead.
            scriptstack.pushJump(24);
        } else if (mode == 2) {
            scriptstack.pushValue(0);
            scriptstack.pushFrame(2);
            scriptstack.pushJump(3);
        }
        scriptstack.render();
        // Replaces the placeholder frame 0 pushed above with the command for the selected row
        // (mode 1 only; mode 2 keeps frame 2).
        onSelectionChanged(selectedIndex);
        render();
        canvas.flushRegion(1);
    }

    /**
     * Pops the same three entries show pushed, so every show must be matched by one hide.
     */
    public final void hide() {
        ScriptStack scriptstack;
        scriptstack = app.getScriptStack();
        scriptstack.popValue();
        scriptstack.popFrame();
        scriptstack.popJump();
    }

    /**
     * Activating a row runs whatever command the middle soft key currently holds, as set by
     * onSelectionChanged.
     */
    public final void onItemActivated(int i) {
        app.pressCenterSoftKey();
    }

    /**
     * In mode 1 the middle key depends on the row: index 0 gets the refresh command 124, any other
     * row gets the options command 182.
     */
    public final void onSelectionChanged(int selected) {
        selectedIndex = selected;
        if (mode == 1) {
            ScriptStack reporter;
            if (selected == 0) {
                reporter = app.getScriptStack();
                reporter.popFrame();
                reporter.pushFrame(CMD_DETAILS);
                reporter.render();
            } else {
                reporter = app.getScriptStack();
                reporter.popFrame();
                reporter.pushFrame(CMD_OPTION);
                reporter.render();
            }
        }
    }

    /**
     * Input callbacks can arrive before init has created the list, hence the null checks.
     */
    public final void onKeyPressed(int i) {
        if (menu != null)
            menu.keyPressed(i);
    }

    public final void onKeyReleased(int i) {
        if (menu != null)
            menu.resetKeyCycle();
    }

    public final void onKeyHeld(int i) {
        if (menu != null)
            menu.handleKeyActions(i);
    }

    public final void onPointerPressed(int i, int j) {
        if (menu != null)
            menu.pointerPressed(i, j);
    }

    public final void onPointerDragged(int i, int j) {
        if (menu != null)
            menu.pointerDragged(i, j);
    }

    public final void onPointerReleased(int i, int j) {
        if (menu != null)
            menu.pointerReleased(i);
    }

    /**
     * Dispatches soft key commands; the codes are the ones this class pushes on the script stack,
     * and 63 goes to the controller.
     */
    public final void onCommand(int selected)
    {
        int selected1;
        switch(selected)
        {
        case 63: 
            app.handleCommand(selected);
            return;

        // Leaving the list after an accept marks a FriendsScreen underneath as needing a refresh,
        // and the flag is cleared so this happens only once.
        case 24: // '\030'
            if(replyPending)
            {
                replyPending = false;
                EventAdapter activity;
                if((activity = app.getPreviousScreen()) instanceof FriendsScreen)
                    ((FriendsScreen)activity).needsRefresh = true;
            }
            app.popScreen();
            return;

        case 2: // '\002'
            // In options mode, the list row picks the action for the request at selectedItem.
            selected1 = menu.getSelectedIndex();

            switch(selected1)
            {
            // Accept sends the requester's id with flag true and sets replyPending; the reply goes
            // out later from updateDisplay.
            case 0: // '\0'
                replyPending = true;
                MapRecord amaprecord[] = app.getSettingsStore().options;
                this.connectionIds = new int[1];
                // The record's user id is sent as the connection id for the reply.
                this.connectionIds[0] = amaprecord[this.selectedItem].userId;
                this.acceptFlags = new boolean[1];
                this.acceptFlags[0] = true;
                AdPlayer adplayer;
                (adplayer = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                adplayer.setHint("<s2><p>Sending reply...</p><s2>".toCharArray());
                // The session stays open until onCancel or a final failure closes it.
                adplayer.startSession();
                this.onBack = DLG_SEND_REPLY;
                // Registering as data listener is what triggers onRefresh, which then sends the
                // request chosen by onBack.
                this.app.abortAndNotify(this);
                return;

            // Decline matches Accept except that the flag is false, replyPending is left alone and
            // the retry counter is reset here.
            case 1: // '\001'
                MapRecord amaprecord1[] = app.getSettingsStore().options;
                this.connectionIds = new int[1];
                this.connectionIds[0] = amaprecord1[this.selectedItem].userId;
                this.acceptFlags = new boolean[1];
                this.acceptFlags[0] = false;
                AdPlayer adplayer1;
                (adplayer1 = this.app.getAdPlayer()).setLabel("Info".toCharArray());
                adplayer1.setHint("<s2><p>Sending reply...</p><s2>".toCharArray());
                adplayer1.startSession();
                this.onBack = DLG_SEND_REPLY;
                this.retryCount = 0;
                this.app.abortAndNotify(this);
                return;

            // Shows the requester's name and phone from the store in a message screen pushed on
            // top; no request is sent.
            case 2: // '\002'
                MapRecord amaprecord2[] = app.getSettingsStore().options;
                MessageScreen alertform;
                (alertform = app.getMessageScreen()).autoHeight = true;
                alertform.setTitle("Details".toCharArray());
                alertform.setBody(new StringBuffer().append("<s2><ul>Invitation:<s4><ji>I would like to add you as a connection in META friend locator, ").append(String.valueOf(amaprecord2[selectedItem].firstName)).append(" ").append(String.valueOf(amaprecord2[selectedItem].lastName)).append(".").append("</ji></ul><br>").append("<s2><ul>Phone no.:<s4><ji>").append(String.valueOf(amaprecord2[selectedItem].phone)).append("</ji></ul><br><s2>").toString().toCharArray());
                alertform.init();
                app.pushScreen(alertform);
            }
            return;

        // Returns from options to a fresh request list; with at least one request, row 1 (the
        // first request) is preselected instead of Refresh.
        case 3: // '\003'
            FriendRequestScreen friendrequestscreen2;
            (friendrequestscreen2 = new FriendRequestScreen(app, canvas)).mode = 1;
            int i;
            if((i = app.getSettingsStore().options.length) > 0)
                friendrequestscreen2.selectedIndex = 1;
            friendrequestscreen2.replyPending = replyPending;
            friendrequestscreen2.init();
            app.replaceScreen(friendrequestscreen2);
            return;

        // Opening options needs a signed-in account; otherwise the connection dialog appears and
        // the screen stays unchanged.
        case 182: 
            if(app.getAccountClient().isSignedIn())
            {
                FriendRequestScreen friendrequestscreen3;
                (friendrequestscreen3 = new FriendRequestScreen(app, canvas)).mode = 2;
                // Row 1 is the first request, so it maps to options index 0.
                friendrequestscreen3.selectedItem = menu.getSelectedIndex() - 1;
                friendrequestscreen3.replyPending = replyPending;
                friendrequestscreen3.init();
                app.replaceScreen(friendrequestscreen3);
                return;
            } else
            {
                app.showConnectionDialog(false);
                return;
            }

        // Starts a list fetch: the progress session opens and onBack 1 makes updateDisplay send
        // the timestamp request.
        case 124: 
            AdPlayer adplayer2;
            (adplayer2 = app.getAdPlayer()).setLabel("Info".toCharArray());
            adplayer2.setHint("<s2><p>Getting updated list...</p><s2>".toCharArray());
            adplayer2.startSession();
            this.onBack = DLG_FETCH_REQUESTS;
            this.retryCount = 0;
            this.app.abortAndNotify(this);
            return;
        default:
            return;
        }
    }

    /**
     * Called once the controller is ready; resets the retry count so each new operation gets its
     * full retries.
     */
    public final void onRefresh() {
	retryCount = 0;
	updateDisplay();
	}
	/**
	 * Sends the request onBack selects: 1 sends the timestamp fetch, 2 sends the reply flags, any
	 * other value sends nothing.
	 */
	private void updateDisplay() {
	DataLoader dataloader = app.getDataLoader();
	    if(onBack == 1)
	    {
	        dataloader.sendTimestamp(this);
	        return;
	    }
	    if(onBack == 2)
	        dataloader.sendChannelFlags(connectionIds, acceptFlags, this);
	}
	
	/**
	 * Failure before the request is sent: the first failure registers again through
	 * abortAndNotify; the second closes the progress session.
	 */
	public final void onRefreshAt(int i) {
		app.removeTickListener(null);
	    if(retryCount <= 0)
	    {
	        retryCount++;
	        app.abortAndNotify(this);
	        return;
	    }
	    AdPlayer adplayer;
	    (adplayer = app.getAdPlayer()).finishSession();
	    // Code 501 leads to the offline-mode prompt; any other code shows the controller's last
	    // error.
	    if(i == 501)
	        app.askOfflineMode();
	    else
	        app.showLastError();
	    retryCount = 0;
	}

	/**
	 * Failure of a sent request: it is resent directly while retryCount is below 2, so three
	 * attempts in all, but code 501 fails at once.
	 */
	public final void onSelectIndex(int i) {
		app.removeSelectionListener(null);
		if(retryCount < 2 && i != 501)
	    {
	        retryCount++;
	        updateDisplay();
	        return;
	    }
	    AdPlayer adplayer;
	    (adplayer = app.getAdPlayer()).finishSession();
	    if(i == 501)
	        app.askOfflineMode();
	    else
	        app.showLastError();
	    retryCount = 0;
	}

	public final void onSelect() {
	}
	
	/**
	 * The user cancelled the progress session, so it is closed and this screen stops listening.
	 */
	public final void onCancel() {
		app.removeSelectionListener(null);
	    AdPlayer adplayer;
	    (adplayer = app.getAdPlayer()).finishSession();
	}
	
	public final void onClose() {
		app.removeSelectionListener(null);
	}
	
	/**
	 * Rebuilds the list from the store's refreshed options and clears the store flag.
	 */
	public final void onDataUpdated() {
		menuItems = null;
		menuItems = buildMenuItems();
		menu.setItems(menuItems);
		app.getSettingsStore().flag = false;
		// Because flag was just cleared, the refresh happens only when the store is not enabled
		// and the map screen had a handled request.
		if(!app.getSettingsStore().flag && !app.getSettingsStore().enabled && app.getMapScreen().requestHandled)
		{
		        app.getMapScreen().requestHandled = false;
		        app.refreshCurrentView();
		}
	}
	
	/**
	 * After a reply succeeds, removes the answered request from the store and redisplays the
	 * request list on this screen's list widget.
	 */
	public final void onRequestSucceeded() {
		int i1;
	    MapRecord amaprecord[];
	    MapRecord amaprecord2[] = app.getSettingsStore().options;
	    // Copies every record except selectedItem into an array one shorter; with 3 requests and
	    // selectedItem 1 the result holds old indexes 0 and 2.
	    amaprecord = new MapRecord[amaprecord2.length - 1];
	    i1 = 0;
	    for(int k = 0; k < amaprecord2.length; k++)
	    {
	        if(k == selectedItem)
	            continue;
	        amaprecord[i1++] = amaprecord2[k];
	    }
	    app.getSettingsStore().options = null;
	    app.getSettingsStore().options = amaprecord;
	    app.getSettingsStore().checksum = System.currentTimeMillis();
	    menuItems = null;
	    menuItems = buildMenuItems();
	    menu.setItems(menuItems);
	    // With the Refresh row at 0, row selectedItem is now the entry just before the removed
	    // one, or Refresh when the first was removed.
	    selectedIndex = selectedItem;
	    menu.setSelectedIndex(selectedIndex);
	    SettingsStore updatemanager;
	    (updatemanager = app.getSettingsStore()).counter = 0L;
	    updatemanager.timeout = 0L;
	    updatemanager.checksum = 0L;
	    app.getSettingsStore().flag = false;
	    if(!app.getSettingsStore().flag && !app.getSettingsStore().enabled && app.getMapScreen().requestHandled)
	    {
	        app.getMapScreen().requestHandled = false;
	        app.refreshCurrentView();
	    }
	    // Moves the map screen's last activity time back by 50000.
	    app.getMapScreen().lastActivityTime -= 50000L;
	    app.removeSelectionListener(null);
	}

	/**
	 * Paints the components in array order (background, banner, list) over the full view, then
	 * copies the buffer to the screen.
	 */
	private void render() {
		Graphics2 graphics2;
	    (graphics2 = canvas.getRenderer()).setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
	    for(int i = 0; i < components.length; i++)
	        if(components[i] != null)
	            components[i].paint();
	    canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
	}

	/**
	 * With flag set the layout is rebuilt, for example after a size change, and the list keeps its
	 * selected row; otherwise it only repaints.
	 */
	public final void invalidate(boolean flag) {
		if(flag)
	    {
	        int i = 0;
	        if(menu != null)
	            i = menu.getSelectedIndex();
	        init();
	        if(menu != null)
	            menu.setSelectedIndex(i);
	    }
	    render();
	}

	/**
	 * Row 0 is always "Refresh list"; with requests, each one adds a row with its first and last
	 * name and a fixed line of text.
	 */
	private MenuItem[] buildMenuItems() {
		int i;
	    MenuItem amenuitem[];
	    MapRecord amaprecord[];
	    if((i = (amaprecord = app.getSettingsStore().options).length) > 0)
	    {
	        (amenuitem = new MenuItem[i + 1])[0] = new TruncatedText("Refresh list".toCharArray());
	        for(int j = 0; j < i; j++)
	                amenuitem[j + 1] = new LabelPair(new StringBuffer().append(String.valueOf(amaprecord[j].firstName)).append(" ").append(String.valueOf(amaprecord[j].lastName)).toString().toCharArray(), "wants to connect with you".toCharArray());

	    } 
	    else
	    {
	        (amenuitem = new MenuItem[1])[0] = new TruncatedText("Refresh list".toCharArray());
	        // With no requests the list shows one row and a no-invitations left hint and no right
	        // hint, which needs menu to exist already.
	        menu.visibleItemCount = 1;
	        menu.leftHint = new char[] {
	            '(', 'N', 'o', ' ', 'i', 'n', 'v', 'i', 't', 'a', 't', 'i', 'o', 'n', 's', ')'
	        };
	        menu.rightHint = null;
	    }
	    return amenuitem;
	}
}
