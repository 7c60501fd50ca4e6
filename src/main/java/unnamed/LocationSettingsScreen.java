package unnamed;

/**
 * 隐私设置页面, 显示我的位置的共享方式
 */
final public class LocationSettingsScreen
extends EventAdapter implements MenuListener {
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

	// The menu
	private Menu menu;

	// The list items
	private MenuItem [] items;


	public LocationSettingsScreen(MainController host, GameScreen canvas) {
		super();
		this.host = host;
		this.canvas = canvas;
	}


	/**
	 * Rebuilds the menu, the panels and the list view. The list items are built only once and then
	 * reused. Call reloadItems to rebuild them from the sharing settings.
	 */
	public final void init() {
		// Create the menu
		menu = null;
		menu = new Menu();
		menu.id = 63;
		menu.items = new MenuItem[1];
		menu.items[0] = new SoftKey(131);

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
		// The view is capped at 640x360. On a 800x480 canvas this gives viewWidth 640, topOffset
		// 120 and viewHeight 360, so the content sits at the bottom of the screen.
		if (viewWidth > 640) viewWidth = 640;

		viewHeight = canvas.getViewHeight();
		if (viewHeight > 360) {
			// We prefer the bottom
			topOffset = viewHeight - 360;
			viewHeight = 360;
		}
		else {
			// Smaller screens keep the status bar at the top and give the rest of the height to
			// the content.
			topOffset = canvas.getFontSize();
			viewHeight -= topOffset;
		}
		x += 0;
		y += topOffset;

		// Set the background and the banner
		background = new Background(canvas);
		background.color = style;
		// The background covers only the status bar strip across the full view width, not the
		// capped width.
		background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
		panels[0] = background;

		banner = new Banner(canvas);
		banner.setBounds(x, y, viewWidth,
			padding + lineHeight + padding + 2);
		banner.setText("Privacy Settings".toCharArray());
		panels[1] = banner;

		// Move the next control to the next position
		x += 0;
		// The list starts directly below the banner and takes whatever height remains.
		y += banner.height;

		// Set the list
		int listHeight = viewHeight - banner.height;
		content = null;
		content = new ListWidget(parent, canvas);
		content.setListener(this);
		content.setBounds(0, y, viewWidth, listHeight);
		// Initialize the data
		if (items == null)
		{
			// Setup the list items
			items = buildItems();
		}

		// Take the list
		content.setItems(items);
		panels[2] = content;

		// Update the cached items
		listView = content;
	}

	public final void show() {
		// Grab the previous menu bar
		ScriptStack menuBar = host.getScriptStack();

		menuBar.pushValue(63);
		menuBar.pushFrame(8);
		menuBar.pushJump(24);
		menuBar.render();

		host.getMenuScreen().requestRepaint(true);
		host.getMenuScreen().setMenu(this.menu);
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
	public final void onSelectionChanged(int key) {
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
		case 8: {
				// Open the location page
				LocationScreen screen =
					new LocationScreen(host, canvas);
				// Row 0 is the only row, so the location screen is always marked with choice 1
				// while that row is selected.
				if (listView.getSelectedIndex() == 0) {
					screen.markLocationChosen(1);
				}

				// Prepare to show the page
				screen.init();
				host.pushScreen(screen);
			}
			break;
		case 24: {
				// Back to the previous page
				host.popScreen();
			}
			break;
		case 63:
			host.handleCommand(command);
			break;
		case 131: {
				// Open the page to choose whom to share with
				ShareScreen screen =
					new ShareScreen(host, canvas);
				// Calculate the selected
				int selected = listView.getSelectedIndex() + 1;
				screen.setMode(selected);

				// Prepare to show the page
				screen.init();
				// Replace the page
				host.replaceScreen(screen);
			}
			break;
		default:
		{
			// Unhandled event, ignore
		}
		break;
		}
	}

	private MenuItem[] buildItems() {
		MenuItem[] items = new MenuItem[1];
		SettingsStore settings = host.getSettingsStore();

		// Build the array of strings
		char [] secondary = "".toCharArray();
		// An unknown mode leaves the detail text empty.
		if (settings.mode == 1) {
			secondary = "Set manually".toCharArray();
		}
		else if (settings.mode == 2) {
			secondary = "Updated automatically".toCharArray();
		}
		else if (settings.mode == 3) {
			secondary = "Hidden".toCharArray();
		}
		LabelPair item = new LabelPair(
			"My location".toCharArray(),
			secondary);
		items[0] = item;

		return items;
	}
	public final void reloadItems() {
		items = null;
		items = buildItems();
		listView.setItems(items);
	}
	private void redraw()
	{
		// Clear clipping.

		Graphics2 g = canvas.getRenderer();
		// The clip is one pixel short on each side, but the flush below covers the full view.
		g.setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);

		// Prepare to show
		int i = 0;

		// Panels are painted in array order, so the background is drawn first and the list last.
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
			init();
		}

		// Refresh the display
		this.redraw();
	}
}
