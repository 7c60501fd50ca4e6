package unnamed;

/**
 * 选择分享对象或发布对象的页面
 */
final public class ShareScreen
	extends EventAdapter
	implements SelectionListener, TickListener, MenuListener {
	private MainController host;
	private GameScreen canvas;
	private Widget []panels = new Widget[3];

	// The scroll offset
	private int scrollY;
	private int topOffset;

	// Cached sizes
	private int viewWidth;
	private int viewHeight;

	// The list view
	private ListWidget listView;

	// The list items
	private MenuItem [] items;

	private int selected;
	// Available modes
	private int mode;
	// The number of retries
	private int retries;
	// An array defines which items are checked
	private boolean []checked;

	/**
	 * Create a page
	 */
	public ShareScreen(MainController host, GameScreen canvas) {
		super();
		this.host = host;
		this.canvas = canvas;
	}
	/**
	 * To indicate which are selected.
	 */
	public final void setChecked(boolean []checked) {
		this.checked = checked;
	}

	/**
	 * setMode must be called before this method, and mode 5 also needs setChecked. With any other
	 * mode, the items are allocated but stay null.
	 */
	public final void init() {
		final MainController parent = host;
		final GameScreen canvas = this.canvas;

		// Preload the font height
		final int lineHeight = canvas.getListHeight();
		// Preload the padding
		final int padding = canvas.getHeaderBottom();

		// Simple settings
		scrollY = 0;

		// Set the management bounds
		int x = 0;
		int y = 0;

		// Set the style
		final int style = 0;

		// Set the background and the banner
		Banner banner;
		Background background;

		// Set the list
		ListWidget content;

		viewWidth = canvas.getViewWidth();
		if (viewWidth > 640) viewWidth = 640;

		viewHeight = canvas.getViewHeight();
		if (viewHeight > 360) {
			// We prefer the bottom
			topOffset = viewHeight - 360;
			viewHeight = 360;
		}
		else {
			topOffset = canvas.getFontSize();
			viewHeight -= topOffset;
		}
		x += 0;
		y += topOffset;

		// Set the background and the banner
		background = new Background(canvas);
		background.color = style;
		background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
		panels[0] = background;

		banner = new Banner(canvas);
		banner.setBounds(x, y, viewWidth,
			padding + lineHeight + padding + 2);
		// 显示标题
		if (mode != 4 &&
			mode != 5) 
			banner.setText("Share with".toCharArray());
		else
			banner.setText("Publish to".toCharArray());
		panels[1] = banner;

		// Move the next control to the next position
		x += 0;
		y += banner.height;

		// Set the list
		int listHeight = viewHeight - banner.height;
		content = null;
		content = new ListWidget(parent, canvas);
		content.setListener(this);
		content.setBounds(0, y, viewWidth, listHeight);

		//
		RadioRenderer choice;
		//
		SettingsStore settings = host.getSettingsStore();
		MapRecord []records = settings.items;
		int length = records.length;
		// The items array is reused across rebuilds while the record count stays the same, and
		// reallocated when it changes.
		if (items == null || items.length != length)
			items = new MenuItem[length];
		int value = 0;
		if (mode == 1)
		{
			for (int i = 0; i < length; i++)
			{
				// The key is the mode prefix ORed with the record's user id. The prefixes are 0x1,
				// 0x3, 0x7 and 0x5 in the top nibble for modes 1 to 4. For example, mode 2 and
				// user id 5 give 0x30000005. The value is autoboxed as an Integer, so storeChoice
				// must build the key the same way.
				value = 0x10000000 | settings.items[i].userId;
				Boolean flag = 
					(Boolean)settings.valueMap.get(value);
				// A missing entry counts as unchecked.
				if (
					((flag != null) &&
					(true == flag)))
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, true);
				}
				else
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, false);
				}
				items[i] = choice;
			}
		}
		else if (mode == 2)
		{
			for (int i = 0; i < length; i++)
			{
				value = 0x30000000 | settings.items[i].userId;
				Boolean flag = 
					(Boolean)settings.valueMap.get(value);
				if (
					((flag != null) &&
					(true == flag)))
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, true);
				}
				else
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, false);
				}
				items[i] = choice;
			}
		}
		else if (mode == 3)
		{
			for (int i = 0; i < length; i++)
			{
				value = 0x70000000 | settings.items[i].userId;
				Boolean flag = 
					(Boolean)settings.valueMap.get(value);
				if (
					((flag != null) &&
					(true == flag)))
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, true);
				}
				else
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, false);
				}
				items[i] = choice;
			}
		}
		else if (mode == 4)
		{
			for (int i = 0; i < length; i++)
			{
				value = 0x50000000 | settings.items[i].userId;
				Boolean flag = 
					(Boolean)settings.valueMap.get(value);
				if (
					((flag != null) &&
					(true == flag)))
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, true);
				}
				else
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, false);
				}
				items[i] = choice;
			}
		}
		else if (mode == 5)
		{
			for (int i = 0; i < length; i++)
			{
				// Mode 5 needs checked to have at least as many entries as there are records.
				if ((true == checked[i]))
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, true);
				}
				else
				{
					choice = new RadioRenderer(
						(String.valueOf(records[i].firstName) + " " +
						String.valueOf(records[i].lastName)).toCharArray(), canvas, true, false);
				}
				items[i] = choice;
			}
		}
		// Take it
		content.setItems(items);
		// Restores the selection remembered by onSelectionChanged, so the cursor survives a rebuild.
		content.setSelectedIndex(selected);
		panels[2] = content;

		// Update the cached items
		listView = content;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void show() {
		// Grab the previous menu bar
		ScriptStack menuBar = host.getScriptStack();

		// Modes 4 and 5 offer the publish command, and other modes offer the send command.
		if (mode == 4 ||
			mode == 5)
		{
			// 可以尝试发布
			menuBar.pushValue(123);
		}
		else
		{
			// Send the settings
			menuBar.pushValue(105);
		}

		menuBar.pushFrame(0);
		menuBar.pushJump(3);

		// Update the middle key for the selected
		this.onSelectionChanged(this.selected);

		menuBar.render();

		// Update the screen
		redraw();
		// Wait for the event
		canvas.flushRegion(1);
	}
	public final void hide() {
		// Grab the previous menu bar
		ScriptStack menuBar = host.getScriptStack();

		menuBar.popValue();
		menuBar.popFrame();
		menuBar.popJump();
	}
	public final void onItemActivated(int key) {
		host.pressCenterSoftKey();
	}

	/**
	 * Records the index that storeChoice writes to. The middle key becomes 76 (uncheck) when the
	 * item is crossed, and 50 (check) otherwise. This method casts the selected item to RadioRenderer.
	 */
	public final void onSelectionChanged(int selected) {
		this.selected = selected;

		if (
			listView.getItemCount() > 0
			) {
			// Grab the previous menu bar
			ScriptStack menuBar = host.getScriptStack();

			RadioRenderer choice = (RadioRenderer)
				listView.getSelectedItem();
			menuBar.popFrame();
			if (choice.crossed) {
				menuBar.pushFrame(76);
			}
			else {
				menuBar.pushFrame(50);
			}

			menuBar.render();
		}
	}
	public final void onKeyPressed(int key) {
		if (listView != null) {
			listView.keyPressed(key);
		}
	}
	public final void onKeyReleased(int key) {
		if (listView != null) {
			listView.resetKeyCycle();
		}
	}
	public final void onKeyHeld(int key) {
		if (listView != null) {
			listView.handleKeyActions(key);
		}
	}
	public final void onPointerPressed(int x, int y) {
		if (listView != null) {
			listView.pointerPressed(x, y);
		}
	}
	public final void onPointerDragged(int x, int y) {
		if (listView != null) {
			listView.pointerDragged(x, y);
		}
	}
	public final void onPointerReleased(int x, int y) {
		if (listView != null) {
			listView.pointerReleased(x);
		}
	}
	public final void onCommand(int command) {
		switch (command) {
		case 3: {
				host.popScreen();
			}
			break;
		case 50: {
				// Check the selected item
				RadioRenderer choice = (RadioRenderer)
					this.listView.getSelectedItem();
				// Updates the item first, then the store, so that the list and the settings agree.
				choice.crossed = true;
				storeChoice(choice.crossed);

				// Grab the previous menu bar
				ScriptStack menuBar = host.getScriptStack();

				menuBar.popFrame();
				menuBar.pushFrame(76);

				menuBar.render();

				// Update the screen
				redraw();
				// Wait for the event
				canvas.flushRegion(1);
			}
			break;
		case 76: {
				// Uncheck the selected item
				RadioRenderer choice = (RadioRenderer)
					this.listView.getSelectedItem();
				choice.crossed = false;
				storeChoice(choice.crossed);

				// Grab the previous menu bar
				ScriptStack menuBar = host.getScriptStack();

				menuBar.popFrame();
				menuBar.pushFrame(50);

				menuBar.render();

				// Update the screen
				redraw();
				// Wait for the event
				canvas.flushRegion(1);
			}
			break;
		case 105: {

				// 显示对话框
				AdPlayer dialog = host.getAdPlayer();
				dialog.setLabel("Info".toCharArray());
				dialog.setHint(("<s2><p>" +
					"Sending settings..."
					+ "</p><s2>").toCharArray());
				dialog.startSession();

				// Sending starts a fresh retry count and waits for data callbacks from the host.
				this.retries = 0;
				this.host.abortAndNotify((TickListener)
					this);
			}
			break;
		case 123: {
				// Let the publishing page refresh its recipients
				if (mode == 4 ||
					mode == 5) {
					// The parent screen refreshes only when it is a publish screen.
					EventAdapter page = host.getPreviousScreen();
					if (page instanceof MessageComposer) {
						((MessageComposer) page).
							refreshRecipients();
					}
				}
			}
			break;
		default: {
			// Unhandled event or handle implicitly
		}
		break;
		}
	}
	private void redraw()
	{
		// Clear clipping.

		Graphics2 g = canvas.getRenderer();
		g.setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);

		// Prepare to show
		int i = 0;

		for (i = 0; i < panels.length; i++)
		{
			if (panels[i] != null)
			{
				panels[i].paint();
			}
		}

		// Flush the display
		canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
	}
	public final void invalidate(boolean full) {
		if (full) {
			// Keeps the focused row across the rebuild.
			int focused = 0;
			if (this.listView != null) {
				focused = this.listView.getSelectedIndex();
			}

			init();

			if (this.listView != null) {
				this.listView.setSelectedIndex(focused);
			}
		}

		// Refresh the display
		this.redraw();
	}


	/**
	 * Writes the choice for the row last passed to onSelectionChanged. For modes 1 to 4 it uses the same
	 * key scheme as init, and for mode 5 it writes to the checked array.
	 */
	private void storeChoice(boolean choice) {
		SettingsStore settings = host.getSettingsStore();
		//
		int value = 0;
		if (mode == 1)
		{
			value = 0x10000000 | settings.items[selected].userId;
			settings.valueMap.put(value, new Boolean(choice));
		}
		else if (mode == 2)
		{
			value = 0x30000000 | settings.items[selected].userId;
			settings.valueMap.put(value, new Boolean(choice));
		}
		else if (mode == 3)
		{
			value = 0x70000000 | settings.items[selected].userId;
			settings.valueMap.put(value, new Boolean(choice));
		}
		else if (mode == 4)
		{
			value = 0x50000000 | settings.items[selected].userId;
			settings.valueMap.put(value, new Boolean(choice));
		}
		else if (mode == 5)
		{
			checked[selected] = choice;
		}
	}
	public final void onRefresh() {
		retries = 0;
		requestUpdate();
	}

	/**
	 * Request to update the settings
	 */
	private void requestUpdate() {
		host.getDataLoader().
			sendFilter(mode, this);
	}
	/**
	 * The data callback allows one retry, because only the first call with retries at 0
	 * re-registers. A second call closes the dialog and shows the service error for status 501, or
	 * the network error for any other status.
	 */
	public final void onRefreshAt(int status) {
		// No need to listen
		host.removeTickListener(null);

		if (retries > 0) {
			// Close the dialog
			AdPlayer dialog = host.getAdPlayer();
			dialog.finishSession();

			if (status == 501) {
				// Redirect the page
				host.askOfflineMode();
			}
			else {
				// Redirect the page
				host.showLastError();
			}
			// Reset retries
			retries = 0;
			return;
		}

		// To retry
		retries++;
		host.abortAndNotify(
			this);
	}
	public final void onSelectIndex(int status) {
		// No need to listen
		host.removeSelectionListener(null);

		// The network callback gives up on status 501 straight away. For other failures it
		// re-sends until retries reaches 2, which means at most two extra requests.
		if (
			retries >= 2 ||
			status == 501) {
			// Close the dialog
			AdPlayer dialog = host.getAdPlayer();
			dialog.finishSession();

			if (status == 501) {
				// Redirect the page
				host.askOfflineMode();
			}
			else {
				// Redirect the page
				host.showLastError();
			}
			// Reset retries
			retries = 0;
			return;
		}

		// To retry
		retries++;
		requestUpdate();
	}
	public final void onSelect() {
	}
	public final void onCancel() {
		// No need to listen
		host.removeSelectionListener(null);

		// Close the dialog
		AdPlayer dialog = host.getAdPlayer();
		dialog.finishSession();
	}
	public final void onClose() {
		// No need to listen
		host.removeSelectionListener(null);
	}
}
