package unnamed;

import com.belrera.Config;

/**
 * 另存为 屏幕
 */
public final class SaveAsScreen
	extends EventAdapter
	implements ActionListener {
	private MainController host;
	private GameScreen canvas;

	private Widget []panels;
	// The scroll offset
	private int scrollY;
	private int topOffset;

	// Cached sizes
	private int viewWidth;
	private int viewHeight;

	// Available modes
	private int mode = 5;
	// 正在显示列表
	private ScrollBox list;
	// 目录输入
	private ListItem pathField;
	// 目录浏览器
	private OptionsScreen dirBrowser;
	// 名称输入
	private MultitapEditor nameField;
	// 保存
	private ButtonWidget saveButton;
	// The menu
	private Menu menu;
	// The list items
	private MenuItem[] items;
	// 文件名
	private String fileName = "";

	/**
	 * Create a page
	 */
	public SaveAsScreen(
		MainController host, GameScreen canvas) {
		super();
		this.host = host;
		this.canvas = canvas;
	}

	/**
	 * Rebuilds every widget from scratch. The filename comes from fileName, so text typed since
	 * the last build is lost unless invalidate carries it over.
	 */
	public final void init() {
		// Create the menu
		menu = null;
		menu = new Menu();
		menu.id = 63;
		menu.items = new MenuItem[1];
		menu.items[0] = new SoftKey(85);

		// Reset
		list = null;
		pathField = null;
		nameField = null;
		saveButton = null;
		dirBrowser = null;
		panels = null;
		panels = new Widget[3];

		final MainController parent = host;
		final GameScreen canvas = this.canvas;

		// Preload the font height
		final int lineHeight = canvas.getListHeight();
		final int editorHeight = canvas.getLineSpacing();
		final int halfPadding = canvas.getContentX();
		// Spacing to separate widget
		final int padding = canvas.getRowHeight();

		// Preload the padding
		final int padding2 = canvas.getHeaderBottom();

		// Simple settings
		scrollY = 0;

		// Set the style
		final int style = 0;

		// Set the background and the banner
		Banner banner;
		Background background;

		// Set the list
		ScrollBox list;

		// Set the text editors
		ListItem textEditor1;
		MultitapEditor textEditor2;
		// Set the button
		ButtonWidget button;
		// Set the spacing
		Spacer spacer;

		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;

		int w1 = 0;
		int w2 = 0;

		int h1 = 0;
		int h2 = 0;

		viewWidth = canvas.getWidth();
		if (viewWidth > 640) viewWidth = 640;

		viewHeight = canvas.getHeight();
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
		background.setBounds(0, 0, canvas.getWidth(), canvas.getFontSize());
		panels[0] = background;

		// Bounds for next widget

		w1 = viewWidth;
		h1 = padding2 + lineHeight + padding2 + 2;
		banner = new Banner(canvas);
		banner.setBounds(x, y, w1, h1);
		banner.setText("Save As".toCharArray());
		panels[1] = banner;

		// Move the next control to the next position
		x += 0;
		y += banner.height;

		// Set the list
		w1 = viewWidth;
		h1 = viewHeight - banner.height;
		list = null;
		list = new ScrollBox(canvas, parent);
		list.setListener(this);
		list.setBounds(0, y, w1, h1);
		panels[2] = list;

		// Update the cached items
		this.list = list;

		// From now the positions are relative to the list
		x = 0;
		y = 0;

		// The padding between elements
		height = padding;
		spacer = new Spacer(canvas);
		spacer.setBounds(x, y, viewWidth, height);
		// Keep elements to the top
		list.addItem(spacer);
		// Update the next position
		y += spacer.height;

		// Set the text editor
		// "Directory:"
		// The padding before the text
		x += halfPadding;
		width = viewWidth - halfPadding - halfPadding;
		// Editors are two editor lines plus 10 pixels tall, which leaves room for the label above
		// the value.
		height = (editorHeight << 1) + 10;

		textEditor1 = null;
		textEditor1 = new ListItem(canvas, parent);
		textEditor1.setBounds(x, y, width, height);
		textEditor1.setText("Directory:".toCharArray());
		parent.getSettingsStore();
		String temp;
		// A null folder gives an empty path. In that case show asks the host for storage folders.
		if (Config.storageRoot == null) {
			temp = "";
		}
		else {
			temp = Config.storageRoot;
		}
		// Only slot 0 is filled. It holds the directory that is joined with the filename when
		// saving.
		items = new MenuItem[3];
		items[0] = new TruncatedText(temp.toCharArray());

		textEditor1.setRenderers(items);
		textEditor1.setIndex(0);
		list.addItem(textEditor1);

		// Update the cached items
		pathField = textEditor1;

		// Move the next control to the next position
		y += textEditor1.height;

		// Set the spacing
		height = padding;
		spacer = new Spacer(canvas);
		spacer.setBounds(x - halfPadding, y, viewWidth, height);
		// Keep elements to the top
		list.addItem(spacer);
		// Update the next position
		y += spacer.height;

		// Set the text editor
		// "Filename:"
		height = (editorHeight << 1) + 10;
		textEditor2 = null;
		textEditor2 = new MultitapEditor(canvas, parent);
		textEditor2.setBounds(x, y, width, height);
		textEditor2.setLabel("Filename:".toCharArray());
		// Keep the name
		textEditor2.setText(this.fileName.toCharArray());

		list.addItem(textEditor2);

		// Update the cached items
		nameField = textEditor2;

		// Move the next control to the next position
		y += textEditor2.height;

		// Set the spacing
		height = padding;
		spacer = new Spacer(canvas);
		spacer.setBounds(x - halfPadding, y, viewWidth, height);
		// Keep elements to the top
		list.addItem(spacer);
		// Update the next position
		y += spacer.height;

		// Set the button
		button = null;
		button = new ButtonWidget(canvas);
		button.setLabel("Save".toCharArray());

		// The button width is its text width plus half padding on both sides plus 10, and the
		// button is aligned to the right edge with half padding.
		w2 = button.getLabelWidth() + halfPadding + halfPadding + 10;
		h2 = editorHeight + 10;

		// Keep to the right of parent
		button.setBounds(viewWidth + 0 - w2 - halfPadding, y, w2, h2);

		// Keep elements to the top
		list.addItem(button);

		// Update the cached items
		saveButton = button;

		// Move the next control to the next position
		y += button.height;

		// Set the spacing
		height = padding;
		spacer = new Spacer(canvas);
		spacer.setBounds(x - halfPadding, y, viewWidth, height);
		// Keep elements to the top
		list.addItem(spacer);
		// Update the next position
		y += spacer.height;

		// Focus the field of the current mode
		list.selectItem(this.mode);
		// And update the scroll offsets
		list.layout();
	}

	public final void show() {
		// Grab the previous menu bar
		ScriptStack menuBar = host.getScriptStack();

		menuBar.pushValue(0);
		menuBar.pushFrame(2);
		menuBar.pushJump(3);
		menuBar.render();

		// Update the menu bar for the current mode
		onItemSelected(this.mode);

		// Update the screen
		redraw();
		// Activate the focused field
		list.getItem(this.mode).press();
		// Wait for the event
		canvas.flushRegion(1);

		if (
			Config.storageRoot == null
			) {
			// 显示对话框
			AdPlayer dialog = host.getAdPlayer();
			dialog.setLabel("Info".toCharArray());
			dialog.setHint(("<s2><p>" +
				"Getting folder to write to..."
				+ "</p><s2>").toCharArray());
			dialog.startSession();

			// The dialog is expected to close in onSaveComplete, or wherever the folder result is
			// handled.
			host.initStorage(false);
		}
	}
	public final void hide() {
		// Deactivate the focused field
		list.getItem(this.mode).release();
		// Grab the previous menu bar
		ScriptStack menuBar = host.getScriptStack();

		menuBar.popValue();
		menuBar.popFrame();
		menuBar.popJump();
	}
	public final void setFileName(String fileName
		) {
		this.fileName = fileName;
	}

	public final void onKeyPressed(int keyCode) {
		// Post the event according to the requirement
		if (nameField != null &&
			this.mode == 3) {
			nameField.
				handleKey(keyCode);
		}
		if (list != null) {
			list.handleKey(keyCode);
		}
	}
	public final void onKeyHeld(int keyCode) {
		// Post the event according to the requirement
		if (list != null) {
			list.handleKeys(keyCode);
		}
	}
	public final void onPointerPressed(int vx, int vy) {
		// Post the event according to the requirement
		if (list != null) {
			list.pressAt(vx, vy);
		}
	}
	public final void onPointerDragged(int vx, int vy) {
		// Post the event according to the requirement
		if (list != null) {
			list.dragTo(vx, vy);
		}
	}
	public final void onPointerReleased(int vx, int vy) {
		// Post the event according to the requirement
		if (list != null) {
			list.release(vx, vy);
		}
	}
	public final void onCommand(int command) {
		// Post the event according to the requirement
		switch (command) {
		case 2: {
				// Show the directory browser
				if (this.dirBrowser == null) {
					dirBrowser = new OptionsScreen(host, canvas);
				}
				dirBrowser.setItems(items);
				dirBrowser.setSelection(0);
				dirBrowser.init();
				// Show the browser
				host.pushScreen(this.dirBrowser);
			}
			break;
		case 13: {
				// Clear the text
				this.nameField.deleteChar();
			}
			break;
		case 63: {
				host.handleCommand(command);
			}
			break;
		case 85 :
			{
				// Opens the name editor. The number 524288 is passed as given.
				this.nameField.handleKeyMode(524288, false);
			}
			break;
		case 105 : {

				AdPlayer dialog = host.getAdPlayer();
				dialog.setLabel("Info".toCharArray());
				dialog.setHint(("<s2><p>" +
					"Saving file..."
					+ "</p><s2>").toCharArray());
				dialog.startSession();

				// 目录 + 文件名
				String path = String.valueOf(((TruncatedText)this.items[0]).text) +
					this.nameField.getText();

				// 保存文件
				this.host.getTrackController().exportTo(path);
			}
			break;
		default:
		{
			// Unknown commands go to the host, unlike the other screens, which ignore them.
			host.handleCommand(command);
		}
		}
	}
	public final void onItemAction(int status, int x, int y, int action) {
		// Post the event according to the requirement
		if (action == 2) {
			if (mode == 1) {
				this.host.pressCenterSoftKey();
			}
			else if (mode == 3) {
				// Edit the name
				this.nameField.handleKeyMode(
					524288, false);
			}
			else if (mode == 5) {
				this.host.pressCenterSoftKey();
			}
		}
	}
	/**
	 * Sets the soft keys for the focused field. Modes other than 1, 3 and 5 leave the bar as it
	 * is.
	 */
	public final void onItemSelected(int mode) {
		this.mode = mode;

		// Grab the previous menubar
		ScriptStack menuBar = host.getScriptStack();

		if (this.mode == 1) {
			menuBar.popValue();
			menuBar.pushValue(0);
			menuBar.popFrame();
			menuBar.pushFrame(2);
			menuBar.render();
		}
		else if (this.mode == 3) {
			host.getMenuScreen().requestRepaint(true);
			host.getMenuScreen().setMenu(this.menu);

			menuBar.popValue();
			menuBar.pushValue(63);
			menuBar.popFrame();
			menuBar.pushFrame(13);
			menuBar.render();
		}
		else if (this.mode == 5) {
			menuBar.popValue();
			menuBar.pushValue(0);
			menuBar.popFrame();
			menuBar.pushFrame(105);
			menuBar.render();
		}
	}
	private void redraw()
	{
		// Clear clipping.

		Graphics2 g = canvas.getRenderer();
		g.setBounds(0, 0, canvas.getWidth() - 1, canvas.getHeight() - 1);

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
		canvas.drawBuffer(0, 0, canvas.getWidth(), canvas.getHeight());
	}
	public final void invalidate(boolean full) {
		if (full) {
			// Keep the typed name over the rebuild
			char[] text = null;
			if (this.nameField != null) {
				text = this.nameField.getTextChars();
			}
			// Rebuild the items
			init();
			if (this.nameField != null &&
				text != null) {
				nameField.setText(text);
			}
			// Keep the selection
			if (this.pathField != null) {
				this.pathField.setIndex(0);
			}
		}

		// Refresh the display
		this.redraw();
	}
	public final void onSaveComplete() {
		// Update & rebuild the form
		this.invalidate(true);

		// Close the dialog
		AdPlayer dialog = host.getAdPlayer();
		dialog.finishSession();

		canvas.flushRegion(1);
	}
}
