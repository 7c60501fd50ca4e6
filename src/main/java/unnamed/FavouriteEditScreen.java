/*
 * Runs a favourites screen with four layouts chosen by mode: a name editor for saving (1) or
 * renaming (2), a list of all stored favourites (3), and an action list for one entry (4). init
 * fills the three-slot widgets array with a background strip, a banner and either a scroll box
 * (modes 1 and 2) or a list widget (modes 3 and 4), and repaint draws them in that order. show and
 * onItemSelected push or swap one value, frame and jump on the host's script stack to set the
 * soft-key area, and hide pops one of each. onCommand edits the tile cache's places array
 * directly, persists it with saveFavourites, and moves between modes by building a new screen and
 * passing it to replaceScreen.
 */
package unnamed;

/**
 * Screen for saving, renaming, listing and acting on favourites; mode selects the layout (1 save,
 * 2 rename, 3 list, 4 actions for one entry) and must be set before init.
 */
public final class FavouriteEditScreen extends EventAdapter implements MenuListener, ActionListener
{

	private MainController host;
	private GameScreen canvas;
	/**
	 * Never read here; it is only handed on to each new screen this one creates.
	 */
	private RecordStoreHelper parentScreen;

	/**
	 * Painted in index order by repaint: 0 background strip, 1 banner, 2 scroll box or list.
	 */
	private Widget widgets[] = new Widget[3];

	/**
	 * x1 is always 0 and x2 is the view width capped at 640; top and y2 come from the height rule
	 * in init.
	 */
	private int x1, top, x2, y2;
	
	/**
	 * Soft-key menu shown in modes 1 and 2 while the text field has focus.
	 */
	private Menu menu;


	//widgets

	private ListWidget list;
	/**
	 * Created only in modes 1 and 2; in modes 3 and 4 it stays null, and the event handlers use
	 * that null check to skip it.
	 */
	private ScrollBox panel;

	private ButtonWidget saveButton;

	private MultitapEditor textField;

	public int mode;
	/**
	 * In modes 1 and 2 this is the focused scroll-box item: 1 is the text field and 3 the save
	 * button, because spacers sit at 0, 2 and 4. In modes 3 and 4 it is the initial list
	 * selection.
	 */
	public int action;
	/**
	 * Position in places of the favourite being renamed or acted on; the creating screen sets it
	 * before init.
	 */
	private int index;
	/**
	 * Banner text for mode 4, set by the mode-3 screen before init.
	 */
	private char name[];

	public FavouriteEditScreen(MainController hst, GameScreen c, RecordStoreHelper sc)
	{
		action = 0;
		index = 0;
		host = hst;
		canvas = c;
		parentScreen = sc;
	}

	public final void init()
	{
		if (mode == 1 || mode == 2)
		{
			// Focus starts on the text field, which is item 1 after the leading spacer.
			action = 1;
			menu = null;
			menu = new Menu();
			menu.id = 63;
			menu.items = new MenuItem[1];
			// Command 85 is handled in onCommand by sending a key mode to the text field while it
			// has focus.
			menu.items[0] = new SoftKey(85);
			canvas.getRenderer();

			int optionHeight = canvas.getListHeight();
			int optionControlHeight = canvas.getLineSpacing();
			
			int scrollPosY = 0;

			this.x1 = 0;
			this.x2 = canvas.getViewWidth();
			if (this.x2 > 640)
			{
				x2 = 640;
			}
			this.y2 = canvas.getViewHeight();
			// Height is capped at 360 and the surplus becomes the top offset, e.g. 400 gives top
			// 40 and y2 360; otherwise top is one font size and y2 shrinks by it.
			if (this.y2 > 360)
			{
				this.top = (y2 - 360);
				this.y2 = 360;
			} else
			{
				top = canvas.getFontSize();
				y2 = y2 - top;
			}

			int offX = x1;
			
			int theX = x1;
			int theY = 0;
			
			int controlX = canvas.getContentX();
			int controlY = canvas.getHeaderBottom();
			
			theY += top;

			Background background = new Background(canvas);
			background.color = 0;
			// Covers the strip above the banner across the full view width, one font size tall.
			background.setBounds(offX, 0, canvas.getViewWidth(), canvas.getFontSize());
			widgets[0] = background;

			Banner banner = new Banner(canvas);

			// Banner height is twice the header bottom, plus one list height, plus 2.
			banner.setBounds(theX, theY, x2, controlY + optionHeight + controlY + 2);
			if (mode == 1)
				banner.setText("Save as favourite".toCharArray());
			else if (mode == 2)
			{
				banner.setText("Rename".toCharArray());
			}
			
			widgets[1] = banner;
			
			// Content starts below the banner, and its height loses what the banner took.
			theY += banner.height;
			y2 -= banner.height;
			
			panel = null;
			panel = new ScrollBox(canvas, host);
			panel.setListener(this);
			panel.setBounds(theX, theY, x2, y2);
			widgets[2] = panel;

			

 			Spacer space = new Spacer(canvas);
 			
 			// Scroll-box items use y relative to the panel, accumulated in scrollPosY. The add
 			// order fixes the item indices that action and selectItem rely on.
 			space.setBounds(theX, scrollPosY, x2, canvas.getRowHeight());
 			panel.addItem(space);
 			
 			scrollPosY += space.height;
			
			textField = null;
			textField = new MultitapEditor(canvas, host);
			// Inset by controlX on both sides; height is two line spacings plus 10.
			textField.setBounds(controlX, scrollPosY, x2-controlX-controlX, (optionControlHeight << 1) + 10);
			
			textField.setLabel("Name:".toCharArray());
			panel.addItem(textField);
			
			scrollPosY += textField.height;
			
			TileCache b = host.getMapScreen().getTileCache();
		
			if (mode == 1)
			{
				char savedName[] = host.getMapScreen().getSelectedName();
				
				if (savedName != null)
					textField.setText(savedName);
				else
				{
					// The default name numbers the next entry, e.g. with 3 stored favourites it
					// reads "Favourite 4".
					String lala = "Favourite "+(b.places.length+1);
					textField.setText(lala.toCharArray());
				}
			} else 
			if (mode == 2)
			{
						// Mode 2 reads the entry at index, so index must be set to a valid
						// position in places before init is called.
						Favourite theNuffin = b.places[index];
						
						textField.setText(theNuffin.name);
			}

			Spacer space2 = new Spacer(canvas);
			
			space2.setBounds(theX, scrollPosY, x2, canvas.getRowHeight());
			panel.addItem(space2);

			scrollPosY += space2.height;
			
			saveButton = null;
			saveButton = new ButtonWidget(canvas);
			if (mode == 1)
				saveButton.setLabel("Save".toCharArray());
			else
			if (mode == 2)
				saveButton.setLabel("Rename".toCharArray());
			
			int saveButtonWith = 0;
			
			saveButtonWith = saveButton.getLabelWidth() + controlX + controlX + 10;

			saveButton.setBounds(0+x2-saveButtonWith-controlX, scrollPosY, saveButtonWith, optionControlHeight + 10);
			panel.addItem(saveButton);
			
			scrollPosY += saveButton.height;
			
			Spacer space3 = new Spacer(canvas);
			
			space3.setBounds(theX, scrollPosY, x2, canvas.getRowHeight());
			panel.addItem(space3);

			scrollPosY += space3.height;
				
			panel.selectItem(action);
			panel.layout();
			
		}
		else if (mode == 3)
		{
			int listHeight = canvas.getListHeight();
			int controlY = canvas.getHeaderBottom();

			this.x1 = 0;
			this.x2 = canvas.getViewWidth();
			if (this.x2 > 640)
			{
				x2 = 640;
			}
			this.y2 = canvas.getViewHeight();
			if (this.y2 > 360)
			{
				this.top = (y2 - 360);
				this.y2 = 360;
			} else
			{
				top = canvas.getFontSize();
				y2 = y2 - top;
			}

			int offX = x1;
			
			int theX = x1;
			int theY = 0;
			
			theY += top;

			Background background = new Background(canvas);
			background.color = 0;
			background.setBounds(offX, 0, canvas.getViewWidth(), canvas.getFontSize());
			widgets[0] = background;
		
			Banner banner = new Banner(canvas);
			banner.setBounds(theX, theY, x2, controlY+listHeight+controlY+2);
			banner.setText("Favourites".toCharArray());
			 
			widgets[1] = banner;
			
			theY += banner.height;
			y2 -= banner.height;
				
				list = null;

				list = new ListWidget(host, canvas);
				list.setListener(this);
				list.setBounds(x1, theY, x2, y2);
				widgets[2] = list;

				MapScreen e = host.getMapScreen();

				TileCache b = e.getTileCache();
				MenuItem aMenuItem[] = null;
				
				// One row per favourite in places order, so a list position equals an index into
				// places; with no favourites the list is empty.
				aMenuItem = new MenuItem[b.places.length];
				
				int i;
				for(i = 0; i < b.places.length; i++)
				{
					aMenuItem[i] = new TruncatedText(b.places[i].name);
				}

				list.setItems(aMenuItem);
				// Screens returning here pass the last index as action, so the list reopens on
				// that entry.
				list.setSelectedIndex(action);
			
		}
		else if (mode == 4)
		{
			int listHeight = canvas.getListHeight();
			int controlY = canvas.getHeaderBottom();

			this.x1 = 0;
			this.x2 = canvas.getViewWidth();
			if (this.x2 > 640)
			{
				x2 = 640;
			}
			this.y2 = canvas.getViewHeight();
			if (this.y2 > 360)
			{
				this.top = (y2 - 360);
				this.y2 = 360;
			} else
			{
				top = canvas.getFontSize();
				y2 = y2 - top;
			}

			int offX = x1;
			
			int theX = x1;
			int theY = 0;
			
			theY += top;

			Background background = new Background(canvas);
			background.color = 0;
			background.setBounds(offX, 0, canvas.getViewWidth(), canvas.getFontSize());
			widgets[0] = background;
			
			Banner banner = new Banner(canvas);
			banner.setBounds(theX, theY, x2, controlY+listHeight+controlY+2);
			banner.setText(name);
			widgets[1] = banner;
			
			theY += banner.height;
			y2 -= banner.height;
				
				list = null;

				list = new ListWidget(host, canvas);
				list.setListener(this);
				list.setBounds(x1, theY, x2, y2);
				widgets[2] = list;

				MenuItem aMenuItem[] = null;
				
				// The order of these rows matches the cases of the mode-4 OK branch in onCommand.
				aMenuItem = new MenuItem[5];
				
				aMenuItem[0] = new TruncatedText("Show on map".toCharArray());
				aMenuItem[1] = new TruncatedText("Details".toCharArray());
				aMenuItem[2] = new TruncatedText("Set as destination".toCharArray());
				aMenuItem[3] = new TruncatedText("Rename".toCharArray());
				aMenuItem[4] = new TruncatedText("Delete".toCharArray());

				list.setItems(aMenuItem);
				list.setSelectedIndex(action);
			
		}
	}

	public final void show()
	{
		ScriptStack touch = host.getScriptStack();

		if (mode == 1 || mode == 2)
		{
			// Text-field focus shows the soft-key menu with value 63 and frame 13. Save-button
			// focus pushes frame 35 in save mode or 115 in rename mode, the same numbers onCommand
			// handles as Save and Rename.
			if (action == 1)
			{
				host.getMenuScreen().requestRepaint(true);
				host.getMenuScreen().setMenu(menu);
				touch.pushValue(63);
				touch.pushFrame(13);
				touch.pushJump(3);
			}
			else if (action == 3)
			{
				touch.pushValue(0);
				if (mode == 1)
					touch.pushFrame(35);
				else if (mode == 2)
					touch.pushFrame(115);
				touch.pushJump(3);
			}
		}
		else if (mode == 3)
		{
				TileCache b = host.getMapScreen().getTileCache();
				// With no favourites, frame 0 is pushed instead of 2. Two is the number onCommand
				// treats as OK, whose mode-3 branch indexes places by the list selection.
				if (b.places.length == 0)
				{
					touch.pushValue(0);
					touch.pushFrame(0);
				}
				else
				{
					touch.pushValue(0);
					touch.pushFrame(2);
				}
				touch.pushJump(24);
			
		}
		else if (mode == 4)
		{
				// 110 is the number onCommand handles as back to list.
				touch.pushValue(110);
				touch.pushFrame(2);
				touch.pushJump(24);
			
		}

		touch.render();
		repaint();
		canvas.flushRegion(1);
	}

	public final void hide()
	{
		// Releases the focused scroll-box item, then pops one value, frame and jump, matching what
		// show pushes.
		if(panel != null)
			panel.getItem(action).release();
		ScriptStack touch = host.getScriptStack();
		touch.popValue();
		touch.popFrame();
		touch.popJump();
	}

	public final void onItemActivated(int i)
	{
		// Activating a row behaves like pressing the centre soft key, so it reaches onCommand.
		host.pressCenterSoftKey();
	}

	public final void onSelectionChanged(int i)
	{
	}

	public final void onItemAction(int i, int x, int y, int mappedKey)
	{

		if (mode == 1 || mode == 2)
		{
			if (mappedKey == 2)
			{
				if(action == 1)
				{
					// Key 2 on the text field switches its key mode; on the save button it acts as
					// the centre soft key.
					textField.handleKeyMode(524288, false);
				}
				else if (action == 3)
				{
					host.pressCenterSoftKey();
				}
			}
		}
	}

	public final void onItemSelected(int selected)
	{
		if (mode == 1 || mode == 2)
		{
			// action is updated even when a spacer is selected and the method then returns early.
			action = selected;

			//touch menu
			ScriptStack touch = host.getScriptStack();

			if (action == 1)
			{
				host.getMenuScreen().requestRepaint(true);
				host.getMenuScreen().setMenu(menu);
				// Pops and then pushes, so the stack depth stays the same and the later pops in
				// hide still match.
				touch.popValue();
				touch.pushValue(63);
				touch.popFrame();
				touch.pushFrame(13);

			}
			else if (action == 3)
			{
				touch.popValue();
				touch.pushValue(0);
				touch.popFrame();
				if (mode == 1)
					touch.pushFrame(35);
				else if (mode == 2)
					touch.pushFrame(115);
			}
			else
			{
				return;
			}

			touch.render();
		}
	}

	public final void onKeyPressed(int keyEvent)
	{
		if (list != null)
		{
			list.keyPressed(keyEvent);
		}
		// The text field only receives typing while it has focus.
		if (textField != null && action == 1)
		{
			textField.handleKey(keyEvent);
		}
		if (panel != null)
		{
			panel.handleKey(keyEvent);
		}

	}

	public final void onKeyReleased(int keyEvent)
	{
		if (list != null)
		{
			// Ends the list's key repeat cycle when a key is released.
			list.resetKeyCycle();
		}

	}

	public final void onKeyHeld(int keyEvent)
	{
		if (list != null)
		{
			list.handleKeyActions(keyEvent);
		}
		if (panel != null)
		{
			panel.handleKeys(keyEvent);
		}
	}

	public final void onPointerPressed(int keyEvent, int p1)
	{
		if (list != null)
		{
			list.pointerPressed(keyEvent, p1);
		}
		if (panel != null)
		{
			panel.pressAt(keyEvent, p1);
		}
	}

	public final void onPointerDragged(int keyEvent, int p1)
	{
		if (list != null)
		{
			list.pointerDragged(keyEvent, p1);
		}
		if (panel != null)
		{
			panel.dragTo(keyEvent, p1);
		}
	}

	public final void onPointerReleased(int keyEvent, int p1)
	{
		if (list != null)
		{
			list.pointerReleased(keyEvent);
		}
		if (panel != null)
		{
			panel.release(keyEvent, p1);
		}
	}

	public final void onCommand(int keyEvent)
	{
		switch (keyEvent)
		{

			case 13://Remove Character
			{
				if (mode == 1 || mode == 2)
				{
					if (action == 1)
					{
						textField.deleteChar();
						return;
					}
				}
				break;
			}
			case 24://Cancel
			{
				host.popScreen();
				break;
			}
			case 85:
			{
				if (action == 1)
				{
					textField.handleKeyMode(1572864, false);
					return;
				}
				break;
			}
			case 111:
			{
				break;
			}
			case 2://OK
			{
				if (mode == 3)
				{
					// Opens the action screen for the highlighted favourite, using the list
					// position as its index and its name as the banner text.
					FavouriteEditScreen scr = new FavouriteEditScreen(host, canvas, parentScreen);
					scr.mode = 4;
					scr.action = 0;
					scr.index = list.getSelectedIndex();

					MapScreen e = host.getMapScreen();
					TileCache b = e.getTileCache();
					Favourite k = b.places[list.getSelectedIndex()];
					
					scr.name = k.name;
					
					scr.init();
					host.replaceScreen(scr);
				}
				else
				if (mode == 4)
				{
					int hac = list.getSelectedIndex();
					switch (hac)
					{
						case 0:
						{
							MapScreen e = host.getMapScreen();
							TileCache b = e.getTileCache();
							Favourite k = b.places[index];
							// Pops this screen first, then centres the map on the favourite's
							// coordinates.
							host.popScreen();
							host.getMapScreen().jumpTo(k.x, k.y);
							break;
						}
						case 1:
						{
							MessageScreen form = host.getMessageScreen();
							form.autoHeight = true;
							MapScreen e = host.getMapScreen();
							TileCache b = e.getTileCache();
							Favourite k = b.places[index];
							form.setTitle("Details".toCharArray());
							// The favourite's name is placed in the message body markup between
							// formatting tags.
							form.setBody(("<s2><ul>Name:<s4><ji>" + String.valueOf(k.name) + "</ji></ul><br><s2>").toCharArray());
							form.init();
							host.pushScreen(form);
							
							break;
						}
						case 2:
						{
							
							MapScreen e = host.getMapScreen();
							TileCache b = e.getTileCache();
							Favourite k = b.places[index];
							host.getMapScreen().setViewOffset(k.x, k.y);
							host.popScreen();
							break;
						}
						case 3:
						{
							FavouriteEditScreen scr = new FavouriteEditScreen(host, canvas, parentScreen);
							scr.mode = 2;
							scr.index = index;
							scr.init();
							host.replaceScreen(scr);
							break;
						}
						case 4:
						{
							MessageScreen form = host.getMessageScreen();
							form.autoHeight = true;
								form.setTitle("Question".toCharArray());
								form.setBody("<s2>Are you sure you want to delete favourite?<s2>".toCharArray());
								// 150 is the number onCommand handles as Delete. That branch
								// removes places[index], using this screen's index.
								form.setHighlight(0, 150, 151);
							form.init();
							host.pushScreen(form);
							break;
						}
					}
				}
				break;
			}
			case 35://Save
			{
				MapScreen mapScr = this.host.getMapScreen();

				TileCache b = this.host.getMapScreen().getTileCache();
				// Grows the array by one and appends the new entry. For example, with 2 favourites
				// the new array has length 3 and the entry goes at index 2, using the map's
				// current coordinates as its position.
				int no = b.places.length;

				Favourite aFavourite[] = new Favourite[b.places.length + 1];

				System.arraycopy(b.places, 0, aFavourite, 0, b.places.length);
				b.places = null;
				b.places = aFavourite;
				b.places[no] = new Favourite();
				b.places[no].name = this.textField.getTextChars();
				b.places[no].x = mapScr.getMapXCoord();
				b.places[no].y = mapScr.getMapYCoord();
                				
				// Saves the list before popping back to the screen below.
				this.host.getMapScreen().saveFavourites();
				host.popScreen();
				
				break;
			}
			case 110://Back to list
			{
				if (mode == 4)
				{
					FavouriteEditScreen scr = new FavouriteEditScreen(host, canvas, parentScreen);
					scr.mode = 3;
					scr.action = index;
					scr.init();
					host.replaceScreen(scr);
					return;
				}
				break;
			}
			case 115://Rename
			{
				TileCache b = this.host.getMapScreen().getTileCache();
				// Replaces the name in place, then rebuilds the list with action set to index so
				// the renamed entry stays selected; the list is saved after the new screen is
				// installed.
				Favourite f = b.places[this.index];
				f.name = null;
				f.name = this.textField.getTextChars();
				
				FavouriteEditScreen scr = new FavouriteEditScreen(this.host, this.canvas, this.parentScreen);
				scr.mode = 3;
				scr.action = this.index;
				
				scr.init();
				this.host.replaceScreen(scr);
				
				this.host.getMapScreen().saveFavourites();
				break;
			}

			case 150://Delete
			{
				TileCache b = host.getMapScreen().getTileCache();
				
				int no = b.places.length;
                    
				// With more than one entry, every element except index is copied in order. For
				// example, 3 entries with index 1 keep entries 0 and 2 at positions 0 and 1.
				// Otherwise places becomes an empty array.
				if (no > 1)
				{
					Favourite aFavourite[] = new Favourite[b.places.length - 1];
					int place = 0;
					for (int x = 0; x < no; x++)
					{
						if (x != this.index)
						{
							aFavourite[place] = b.places[x];
							
							place += 1;
						}
								
					}
					b.places = null;
					b.places = aFavourite;
				}
				else
				{
					b.places = null;
					b.places = new Favourite[0];
				}
				this.host.getMapScreen().saveFavourites();
				
				FavouriteEditScreen scr = new FavouriteEditScreen(this.host, this.canvas, this.parentScreen);
				scr.mode = 3;
				// Selection moves to the entry before the deleted one, or to 0 when the first was
				// deleted.
				if (this.index > 0)
				{
					scr.action = this.index-1;
				}
				else
				{
					scr.action = 0;
				}
				scr.init();
				this.host.replaceScreen(scr);
				break;
			}

			default:
			{
				// pass other commands to the host
				host.handleCommand(keyEvent);
				break;
			}
		}
	}

	private void repaint()
	{
		int sW = canvas.getViewWidth();
		int sH = canvas.getViewHeight();
		{
			Graphics2 g = canvas.getRenderer();
			// Clears the whole view to blank before painting, so no area outside the widgets keeps
			// old pixels.
			g.fillRegionWithBlank(0, 0, sW - 1, sH - 1);

			for(int a = 0; a < widgets.length; a++)
			{
				if(widgets[a] != null)
					widgets[a].paint();
			}
		}


		// Copies the finished buffer to the screen in one step, after all widgets are drawn.
		canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
	}

	public final void invalidate(boolean flag)
	{
		if(flag)
		{
			// Captures the list selection and the typed text before init, because init resets
			// both. In modes 1 and 2 it reloads the text field from the stored name and sets
			// action to 1.
			int l = 0;
			if(list != null)
				l = list.getSelectedIndex();
			char name[] = null;
			if(textField != null)
				name = textField.getTextChars();
			init();
			if(list != null)
				list.setSelectedIndex(l);
			if(textField != null && name != null)
				textField.setText(name);
		}
		repaint();
	}
	
}
