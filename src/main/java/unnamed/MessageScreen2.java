package unnamed;

import com.belrera.util.GeoUtil;

/**
 * Sent messages viewer screen with list navigation.
 * Extends EventAdapter and implements MenuListener for list interaction.
 */
public final class MessageScreen2 extends EventAdapter implements MenuListener {

	private MainController app;

	private GameScreen canvas;

	private int offsetY;
	private int width;
	private int height;

	private Widget[] panels;
	private int focusIndex;
	private int selectedIndex;

	private ListWidget messageList;

	/** Cached menu items loaded from storage. */
	private MenuItem[] itemCache;

	/** Maps message index to stored record for detail lookup. */
	private Object[] messageEntries;

	public MessageScreen2(MainController app, GameScreen canvas) {
		this.panels = new Widget[3];
		this.app = app;
		this.canvas = canvas;
	}

	/**
	 * Builds the three panels: background, "Sent Messages" banner and message list.
	 */
	public final void init() {
		int listHeight = this.canvas.getListHeight();
		int headerHeight = this.canvas.getHeaderBottom();
		this.focusIndex = 0;

		this.width = this.canvas.getViewWidth();
		if (this.width > 640) {
			this.width = 640;
		}

		this.height = this.canvas.getViewHeight();
		// Views taller than 360 are capped at 360, and the surplus becomes the top offset, so the
		// content sits at the bottom. Example: a height of 400 gives offsetY 40 and height 360.
		if (this.height > 360) {
			this.offsetY = this.height - 360;
			this.height = 360;
		} else {
			// In smaller views the top gap is one font size, taken from the height. Example: a
			// height of 300 with font 16 gives offsetY 16 and height 284.
			this.offsetY = this.canvas.getFontSize();
			this.height -= this.offsetY;
		}

		int top = this.offsetY;
		int w = this.width;
		int h = this.height;

		// --- Panel 0: background ---
		Background background = new Background(this.canvas);
		int bandH0 = 0;
		background.color = bandH0;
		int screenW = this.canvas.getViewWidth();
		int screenH = this.canvas.getFontSize();
		background.setBounds(0, 0, screenW, screenH);
		this.panels[0] = background;

		// --- Panel 1: header bar ---
		Banner header = new Banner(this.canvas);
		int headerY = top;
		int headerW = w;
		// The header is two header heights plus one list height plus 2 pixels tall.
		int headerH = headerHeight + listHeight + headerHeight + 2;
		header.setBounds(0, headerY, headerW, headerH);
		char[] headerTitle = "Sent Messages".toCharArray();
		header.setText(headerTitle);
		this.panels[1] = header;

		// --- Panel 2: sent messages list ---
		int listTop = top + header.height;
		// The list fills the rest of the content height below the header.
		int bandH2 = h - header.height;
		this.messageList = null;
		this.messageList = new ListWidget(this.app, this.canvas);
		this.messageList.setListener(this);

		int px = 0;
		int py = listTop;
		int pw = w;
		int ph = bandH2;
		this.messageList.setBounds(px, py, pw, ph);

		// Records are read and sorted only once; a later build, such as one from invalidate(true),
		// reuses itemCache and the saved records.
		if (this.itemCache == null) {
			// Load items from storage, newest first
			SettingsStore store = this.app.getSettingsStore();
			ItemRecord[] records = store.altRecords;
			int count = store.altRecordCount;
			MenuItem[] tempItems;
			if (count > 0) {
				tempItems = new MenuItem[count];
				long[] keys = new long[count];
				this.messageEntries = new Object[count];

				int existingCount = 0;
				// Insertion sort by descending time: each record goes before the first kept key it
				// is not older than, so the newest message ends up at index 0.
				for (int i = 0; i < count; i++) {
					ItemRecord record = records[i];
					int pos;

					for (pos = 0; pos < existingCount; pos++) {
						// An equal time stops the scan here, so a record tied with an earlier one
						// is placed ahead of it.
						if (record.time < keys[pos]) {
							continue;
						}
						break;
					}

					if (pos == existingCount) {
						// Insert at end
						MenuItem item = createItem(record.name, record.text);
						tempItems[existingCount] = item;
						keys[existingCount] = record.time;
						// messageEntries is kept in step with tempItems and keys, so a list index
						// selects the record shown in the details dialog.
						this.messageEntries[pos] = record;
						existingCount++;
					} else {
						// Shift elements and insert at position
						int remaining = count - pos - 1;
						System.arraycopy(tempItems, pos, tempItems, pos + 1, remaining);
						remaining = count - pos - 1;
						System.arraycopy(keys, pos, keys, pos + 1, remaining);
						remaining = count - pos - 1;
						System.arraycopy(this.messageEntries, pos, this.messageEntries, pos + 1, remaining);
						MenuItem item = createItem(record.name, record.text);
						tempItems[pos] = item;
						keys[pos] = record.time;
						this.messageEntries[pos] = record;
						existingCount++;
					}
				}
			} else {
				tempItems = new MenuItem[0];
				this.messageEntries = new Object[0];
				this.messageList.leftHint = "(No messages)".toCharArray();
				this.messageList.rightHint = null;
			}
			this.itemCache = tempItems;
		}

		this.messageList.setItems(this.itemCache);
		this.panels[2] = this.messageList;
	}

	/**
	 * Shows the screen: sets the soft-key commands, updates them for the
	 * current selection and repaints.
	 */
	public final void show() {
		ScriptStack layout = this.app.getScriptStack();
		int touchId = 0;
		layout.pushValue(touchId);
		int homeContext = 106;
		layout.pushFrame(homeContext);
		int helpIndex = 24;
		layout.pushJump(helpIndex);
		layout.render();

		// Called after the soft keys are set so the center command matches whether the list is
		// empty.
		onSelectionChanged(this.selectedIndex);

		this.redraw();

		this.canvas.flushRegion(1);
	}

	/**
	 * Hides the screen: clears the soft-key commands.
	 */
	public final void hide() {
		ScriptStack layout = this.app.getScriptStack();
		layout.popValue();
		layout.popFrame();
		layout.popJump();
	}

	/**
	 * Lets the controller refresh the top screen.
	 */
	public final void onItemActivated(int key) {
		this.app.pressCenterSoftKey();
	}

	/**
	 * Stores the selection; the details command is offered only when the
	 * list has items.
	 */
	public final void onSelectionChanged(int selected) {
		this.selectedIndex = selected;
		ScriptStack layout = this.app.getScriptStack();
		// When the list is empty the center command is 0 in place of 106, so details cannot be
		// opened for a missing entry.
		boolean empty = this.messageList.getItemCount() == 0;
		if (empty) {
			layout.popFrame();
			int homeContext = 0;
			layout.pushFrame(homeContext);
			layout.render();
		} else {
			layout.popFrame();
			int homeContext = 106;
			layout.pushFrame(homeContext);
			layout.render();
		}
	}

	/**
	 * Forwards a key press to the list.
	 */
	public final void onKeyPressed(int i) {
		if (this.messageList != null) {
			this.messageList.keyPressed(i);
		}
	}

	/**
	 * Forwards a key release to the list.
	 */
	public final void onKeyReleased(int key) {
		if (this.messageList != null) {
			this.messageList.resetKeyCycle();
		}
	}

	/**
	 * Forwards a key repeat to the list.
	 */
	public final void onKeyHeld(int i) {
		if (this.messageList != null) {
			this.messageList.handleKeyActions(i);
		}
	}

	/**
	 * Forwards a pointer press to the list.
	 */
	public final void onPointerPressed(int x, int y) {
		if (this.messageList != null) {
			this.messageList.pointerPressed(x, y);
		}
	}

	/**
	 * Forwards a pointer drag to the list.
	 */
	public final void onPointerDragged(int x, int y) {
		if (this.messageList != null) {
			this.messageList.pointerDragged(x, y);
		}
	}

	/**
	 * Forwards a pointer release to the list.
	 */
	public final void onPointerReleased(int x, int y) {
		if (this.messageList != null) {
			this.messageList.pointerReleased(x);
		}
	}

	/**
	 * Handles a command: 24 pops the screen, 63 goes to the controller,
	 * 106 shows the message details, 122 opens the composer.
	 */
	public final void onCommand(int key) {
		switch (key) {
			case 24:
				this.app.popScreen();
				break;

			case 63:
				this.app.handleCommand(key);
				break;

			case 106:
				// Show details of the selected message
				ItemRecord record = null;
				long sortKey = 0L;
				String itemName = "";
				String itemText = "";

				// The selected index is used on messageEntries directly, so it must stay in step
				// with the items passed to setItems.
				int selected = this.messageList.getSelectedIndex();
				record = (ItemRecord) this.messageEntries[selected];
				// A null record leaves the name and text empty and the time at 0.
				if (record != null) {
					itemText = String.valueOf(record.text);
					itemName = String.valueOf(record.name);
					sortKey = record.time;
				}

				MessageScreen dialog = this.app.getMessageScreen();
				dialog.autoHeight = true;
				dialog.setTitle("Details".toCharArray());

				StringBuffer sb = new StringBuffer();
				sb.append("<s2><p>Message:");
				sb.append("<ul><ji>");
				sb.append(itemText);
				sb.append("</li></ul><br>");
				sb.append("<s2>From:");
				sb.append("<ul><ji>");
				sb.append(itemName);
				sb.append("</li></ul><br>");
				sb.append("<s2>Time:");
				sb.append("<ul><ji>");
				long time = sortKey;
				String timeStr = GeoUtil.timeAgo(time);
				sb.append(timeStr);
				sb.append("</li></ul></p><s2>");
				char[] bodyText = sb.toString().toCharArray();
				dialog.setBody(bodyText);
				dialog.init();
				this.app.pushScreen(dialog);
				break;

			case 122:
				// Open the message composer
				MessageComposer composeForm = new MessageComposer(this.app, this.canvas);
				// The composer gets type 1 before init and then takes this screen's place
				// instead of going on top of it.
				composeForm.setType(1);
				composeForm.init();
				this.app.replaceScreen(composeForm);
				break;
		}
	}

	/**
	 * Draw pass: clear screen, paint all 3 panels in order, flush.
	 */
	private void redraw() {
		Graphics2 graphics = this.canvas.getRenderer();

		// Clear screen
		int clearX = 0;
		int clearY = 0;
		// The clear region uses inclusive end coordinates, so it is one less than the width and
		// height.
		int clearW = this.canvas.getViewWidth() - 1;
		int clearH = this.canvas.getViewHeight() - 1;
		graphics.fillRegionWithBlank(clearX, clearY, clearW, clearH);

		// Paint all 3 panels in order
		for (int band = 0; band < this.panels.length; band++) {
			if (this.panels[band] != null) {
				this.panels[band].paint();
			}
		}

		// Flush to surface
		this.canvas.drawBuffer(0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight());
	}

	/**
	 * Rebuilds the panels if asked, keeping the list selection, then redraws.
	 */
	public final void invalidate(boolean rebuild) {
		if (rebuild) {
			// The selection is saved before build replaces the list widget and restored on the new
			// one after.
			int selected = 0;
			if (this.messageList != null) {
				selected = this.messageList.getSelectedIndex();
			}
			this.init();
			if (this.messageList != null) {
				this.messageList.setSelectedIndex(selected);
			}
		}
		this.redraw();
	}

	/**
	 * Helper: creates a LabelPair from label and text if text is non-empty.
	 */
	private static MenuItem createItem(char[] label, char[] text) {
		if (text != null && text.length > 0) {
			StringBuffer sb = new StringBuffer();
			// The label gets a colon added before it is paired with the text.
			sb.append(String.valueOf(label));
			sb.append(":");
			char[] labelColon = sb.toString().toCharArray();
			return new LabelPair(labelColon, text);
		}
		return null;
	}
}
