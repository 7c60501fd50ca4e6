/*
 * Builds a screen where the user picks a country dialling code from a list and passes "+code" back
 * to the screen below it. init lays out three top-level widgets (a background strip, a title
 * banner and a scroll form) and fills the form with spacers, the country list and an Add button.
 * The field mode holds the focused form item and color holds the chosen list index. show pushes
 * soft-key state on the app's script stack and hide pops the same entries, so the two are called
 * in pairs. Command 56 delivers the code; command 2 opens a chooser screen whose choice returns
 * through setColor.
 */
package unnamed;

import com.belrera.Config;

public final class CountryCodeScreen extends EventAdapter implements ActionListener {
	
	private MainController app;
	private GameScreen canvas;
	
	private Widget[] widgets;
	private int scrollOffset, overflow, width, height;
	/**
	 * Index of the focused form item; items are added as spacer 0, country list 1, spacer 2, Add
	 * button 3, spacer 4, so the default focuses the button.
	 */
	private int mode = 3;
	/**
	 * Selected index into Config.countryCodes, shared by the inline list and the chooser screen.
	 */
	private int color = 65;
	private ScrollBox form;
	private ListItem countryList;
	private ButtonWidget addButton;
	private OptionsScreen menu;
	private MenuItem[] countryItems;


	public CountryCodeScreen(MainController app, GameScreen canvas) {
		widgets = new Widget[3];
		this.app = app;
		this.canvas = canvas;
	}


	public final void init() {
		form = null;
		countryList = null;
		addButton = null;
		canvas.getRenderer();
		int cornerSize = canvas.getListHeight();
		int padding = canvas.getLineSpacing();
		int offsetY = canvas.getContentX();
		int gap = canvas.getRowHeight();
		int corner = canvas.getHeaderBottom();
		Spacer vSpacer;

		scrollOffset = 0;
		width = canvas.getViewWidth();
		if (width > 640) {
			width = 640;
		}
		// Height is capped at 360 and the rest becomes a top offset: a 500-pixel view gives
		// overflow 140 and height 360; a 300-pixel view with font size 20 gives overflow 20 and
		// height 280.
		height = canvas.getViewHeight();
		if (height > 360) {
			overflow = height - 360;
			height = 360;
		} else {
			overflow = canvas.getFontSize();
			height -= overflow;
		}

		//background
		Background background = new Background(canvas);
		background.color = 0;
		background.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
		widgets[0] = background;

		//title bar
		Banner title = new Banner(canvas);
		// Banner height is corner + cornerSize + corner + 2, and it sits below the overflow
		// offset.
		title.setBounds(0, overflow, width, corner + cornerSize + corner + 2);
		title.setText("Add country code".toCharArray());
		widgets[1] = title;
		// The form starts right under the banner and takes the remaining height.
		int tmpY = overflow + title.height;
		int tmpHeight = height - title.height;

		//user form
		form = new ScrollBox(canvas, app);
		form.setListener(this);
		form.setBounds(0, tmpY, width, tmpHeight);
		widgets[2] = form;
		int contentHeight = form.height;
		// Despite its name, layoutWidth collects the running y position of each form item inside
		// the form.
		int layoutWidth = 0;

		//add form fields
		vSpacer = new Spacer(canvas);
		vSpacer.setBounds(0, 0, width, gap);
		form.addItem(vSpacer);
		layoutWidth += vSpacer.height;
		
		countryList = new ListItem(canvas, app);
		// Inset by offsetY on both sides; height is 10 plus twice the line spacing.
		countryList.setBounds(offsetY, layoutWidth, width - offsetY - offsetY, 10 + (padding << 1));
		countryList.setText("Country code:".toCharArray());

		// Each index i is read from both countryNames and countryCodes, so countryNames must be at
		// least as long as countryCodes.
		int j = Config.countryCodes.length;
		countryItems = null;
		countryItems = new MenuItem[j];
		for (int i = 0; i < j; i++) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(Config.countryNames[i]);
			buffer.append(" +");
			buffer.append(Config.countryCodes[i]);
			countryItems[i] = new TruncatedText(buffer.toString().toCharArray());
		}
		countryList.setRenderers(countryItems);
		
		countryList.setIndex(color);
		form.addItem(countryList);
		layoutWidth += countryList.height;

		vSpacer = new Spacer(canvas);
		vSpacer.setBounds(0, layoutWidth, width, gap);
		form.addItem(vSpacer);
		layoutWidth += vSpacer.height;
		
		addButton = new ButtonWidget(canvas);
		addButton.setLabel("Add".toCharArray());
		// Button width is label width plus 2 * offsetY + 10, and the button is right-aligned with
		// an offsetY margin.
		int buttonWidth = addButton.getLabelWidth() + offsetY + offsetY + 10;
		addButton.setBounds(width - buttonWidth - offsetY, layoutWidth, buttonWidth, 10 + padding);
		form.addItem(addButton);
		layoutWidth += addButton.height;
		
		vSpacer = new Spacer(canvas);
		vSpacer.setBounds(0, layoutWidth, width, gap);
		form.addItem(vSpacer);
		layoutWidth += vSpacer.height;
		contentHeight = layoutWidth;
		// Restores focus to the item stored in mode, which is the Add button on first build.
		form.selectItem(mode);
		form.layout();
	}
	
	
	public final void show() {
		ScriptStack layer = app.getScriptStack();
		// Pushes a value, a frame and a jump; hide pops these same three, so the stack stays
		// balanced only if show and hide alternate.
		layer.pushValue(0);
		layer.pushFrame(2);
		layer.pushJump(3);
		layer.render();
		// Replaces the frame just pushed with the one that matches the focused item.
		onItemSelected(mode);
		repaintAll();
		form.getItem(mode).press();
		canvas.flushRegion(1);
	}
	
	
	public final void hide() {
		// Undoes the press made in show on the same focused item.
		form.getItem(mode).release();
		ScriptStack layer = app.getScriptStack();
		layer.popValue();
		layer.popFrame();
		layer.popJump();
	}


	public final void onKeyPressed(int key) {
		if (form != null) {
			form.handleKey(key);
		}
	}


	public final void onKeyHeld(int keys) {
		if (form != null) {
			form.handleKeys(keys);
		}
	}


	public final void onPointerPressed(int x, int y) {
		if (form != null) {
			form.pressAt(x, y);
		}
	}
	
	
	public final void onPointerDragged(int x, int y) {
		if (form != null) {
			form.dragTo(x, y);
		}
	}
	
	
	public final void onPointerReleased(int x, int y) {
		if (form != null) {
			form.release(x, y);
		}
	}


	public final void onCommand(int keyCode) {
		switch (keyCode) {
			case 56: //add

				// Uses the inline list's current index, not color, so a choice made directly in
				// the list is honoured.
				String voice = "+" + Config.countryCodes[countryList.getIndex()];
				EventAdapter screen = app.getPreviousScreen();
				// Only these two screen types receive the code; for any other previous screen the
				// command does nothing.
				if (screen instanceof RecipientPicker) {
					((RecipientPicker) screen).setPrefixedNumber(voice);
				} else if (screen instanceof AccountFormScreen) {
					((AccountFormScreen) screen).appendPhoneDigit(voice);
				}
				break;
				
			case 2: //launch country list
				// The chooser is created on first use and kept until setColor clears it, so a new
				// one is built after each completed choice.
				if (menu == null) {
					menu = new OptionsScreen(app, canvas);
				}
				menu.setItems(countryItems);
				menu.setSelection(color);
				menu.init();
				app.pushScreen(menu);
				break;
				
			default:
				app.handleCommand(keyCode);
		}
	}


	public final void onItemAction(int screenId, int port, int relation, int id) {
		// Only action id 2 reacts, and only when the country list (mode 1) or the Add button (mode
		// 3) has focus.
		if (id == 2) {
			if (mode == 1) {
				app.pressCenterSoftKey();
			} else if (mode == 3) {
				app.pressCenterSoftKey();
			}
		}
	}
	
	
	/**
	 * Mode 1 swaps the top frame for 2; mode 3 resets the value to 0 and the frame to 56, the same
	 * code as the Add case in onCommand. Other modes change mode without touching the stack.
	 */
	public final void onItemSelected(int mod) {
		mode = mod;
		ScriptStack layer = app.getScriptStack();
		
		if (mode == 1) {
			layer.popFrame();
			layer.pushFrame(2);
			layer.render();
		} else if (mode == 3) {
			layer.popValue();
			layer.pushValue(0);
			layer.popFrame();
			layer.pushFrame(56);
			layer.render();
		}
	}


	/**
	 * Callback from the chooser: stores the pick, pops the chooser screen and drops it so the next
	 * launch builds a fresh one.
	 */
	public final void setColor(int id) {
		color = id;
		countryList.setIndex(color);
		app.popScreen();
		menu = null;
	}
	
	
	private void repaintAll() {
		int id;
		Graphics2 g = canvas.getRenderer();
		// Widgets paint in array order, so the form draws over the banner and the banner over the
		// background.
		g.setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
		for (id = 0; id < widgets.length; id++) {
			if (widgets[id] != null) {
				widgets[id].paint();
			}
		}
		canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
	}
	
	
	public final void invalidate(boolean restore) {
		if (restore) {
			// init would reset the list to color, so the current index is read before the rebuild
			// and reapplied after it.
			int hookId = 0;
			if (countryList != null) {
				hookId = countryList.getIndex();
			}
			init();
			if (countryList != null) {
				countryList.setIndex(hookId);
			}
		}
		repaintAll();
	}
}
