/*
 * Draws a centred pop-up menu of SoftKey or Menu items and turns a key, tap or command into the
 * selected item's id. computeLayout sizes and centres the box; paintList draws it, and
 * onPointerPressed hit-tests the rows with the same insets. While the selected item has a
 * non-negative id, a help-hint value sits on the script stack, and command 20 opens HelpForm on
 * that id. show resets the selection and pushes three entries; hide pops the hint first and then
 * those three.
 */
package unnamed;

import com.belrera.Config;

public final class OptionListForm extends EventAdapter
{
	private MainController  host;
	private GameScreen	canvas;

	private int			listX;
	private int			listY;
	private int			listWidth;
	private int			listHeight;

	private Menu		optionList;
	
	private boolean		pointerDown;
	private boolean		selectionActive;

	public		 OptionListForm(MainController app, GameScreen canvas)
	{
		host = app;
		this.canvas = canvas;
	}

	public final void init()
	{
		if (optionList != null)
		{
			computeLayout();
		}
	}

	/**
	 * Width is the view width, capped at 640, less the content X margin on both sides; height is 8
	 * pixels of frame padding plus one footer height per item. Example: a 480x320 view with margin
	 * 10, footer height 30 and 3 items gives listWidth 460, listHeight 98, listX 10 and listY 111.
	 */
	private void computeLayout()
	{
		int tw;
		int th;
		int total;

		tw 	   = canvas.getViewWidth();
		th 	   = canvas.getViewHeight();
		total  = canvas.getContentX();
				
		if (tw <= 640)
		{
			listWidth = tw - total - total;
		}
		else
		{
			listWidth =  640 - total - total;
		}
		
		// calc height
		total = 0;
		total += 8;
		// adjust height
		for (int i = 0; i < optionList.items.length; i++)
		{
			total += canvas.getFooterHeight();
		}
		listHeight = total;

		listX = (tw >> 1) - (listWidth >> 1);
		listY = (th >> 1) - (listHeight >> 1);
		// a list taller than the view starts at its top (and runs over the soft-key bar)
		if (listY < 0) listY = 0;
	}

	public final void onResize()
	{
		if (optionList != null)
		{
			computeLayout();
		}
	}
	
	public final void setOptionList(Menu menu)
	{
		optionList = menu;
		if (optionList != null)
		{
			computeLayout();
		}

		optionList.selected   = 0;
	}

	/**
	 * Returns -1 when the selected item is neither a SoftKey nor a Menu.
	 */
	private int getSelectedId()
	{
		MenuItem			item;

		int			id;

		id = -1;
		item = optionList.items[optionList.selected];
		if (item instanceof SoftKey)
		{
			id = ((SoftKey)item).id;
		}
		else if (item instanceof Menu)
		{
			id = ((Menu)item).id;
		}

		return id;
	}

	/**
	 * selectionActive records whether hint value 20 is on the stack, so it is pushed or popped
	 * only once however often the selection moves. flush is false when called from show, which
	 * renders afterwards itself.
	 */
	private void updateSelectionState(boolean flush)
	{
		ScriptStack m;
		int id;

		id = getSelectedId();
		
		if (id >= 0)
		{
			// mark active
			if (!selectionActive)
			{
				selectionActive = true;
				// hint
				m = host.getScriptStack();								
				m.pushValue(20);	

				if (flush)
				{
					m.render();
				}
			}
		}
		else if (selectionActive)
		{
			// mark not active
			selectionActive = false;									

			// hint
			m = host.getScriptStack();								
			m.popValue();	
			
			if (flush)
			{
				m.render();
			}
		}
	}
	
	public final void show()
	{
		ScriptStack m;

		// remove the map's info box
		if (host.getMapScreen().hasHighlight)
		{
			host.getMapScreen().hideInfo();
			canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
		}

		// set defaults
		if (optionList != null)
		{
			optionList.selected	 = 0;
		}
		
		// set commands
		m = host.getScriptStack();								
		m.pushValue(0);
		m.pushFrame(2);
		m.pushJump(3);

		// Runs after the three pushes, so the hint lands on top, where hide pops it first.
		updateSelectionState(false);
		
		m.render();
		
		paintList();
		canvas.flushRegion(1);
	}

	public final void hide()
	{
		ScriptStack m;
		
		m = host.getScriptStack();								
		// the help hint goes with the list; show() offers it again
		if (selectionActive)
		{
			selectionActive = false;
			m.popValue();
		}
		m.popValue();
		m.popFrame();									
		m.popJump();
	}
	
	public final void onKeyPressed(int keyCode)
	{
		switch (canvas.getGameAction(keyCode))
		{
			case GameScreen.UP:
				// UP and DOWN stop at the ends without wrapping; other game actions are ignored.
				if (optionList.selected > 0)
				{
					// go up
					optionList.selected--;
					// run
					updateSelectionState(true);

					paintList();
					canvas.flushRegion(1);
				}
				break;
				
			case GameScreen.DOWN:
				if (optionList.selected < optionList.items.length - 1)
				{
					// go down
					optionList.selected++;
					// run
					updateSelectionState(true);

					paintList();
					canvas.flushRegion(1);
				}
				break;
		}
	}

	public final void onPointerPressed(int x, int y)
	{
		int h;												
		int y1;
		int x2;
		
		int count = optionList.items.length;
		int step = canvas.getFooterHeight();								

		// Hit boxes use the same insets as paintList: a 1-pixel border, a 1-pixel frame and 2
		// pixels of padding give listX+4 to listX+listWidth-5 across, with rows stepping by the
		// footer height from listY+4. A tap outside every row leaves pointerDown false, so the
		// release does nothing.
		int x1 = listX + 2 + 2;
		y1 = listY + 2 + 2;
		x2 = listX + listWidth  - 2 - 3;
		h  = y1 + step - 1;
		for (int i = 0; i < count; i++, y1 += step, h += step)
		{
			if (x >= x1 && x <= x2 && 
				y >= y1 && y <= h)
			{
				optionList.selected = i;									
				pointerDown = true;								

				updateSelectionState(true);

				paintList();
				canvas.flushRegion(1);
				break;
			}
		}
	}
	
	public final void onPointerReleased(int x, int y)
	{
		if (pointerDown)
		{
			pointerDown = false;								

			activateSelected();
		}
	}

	public final void onCommand(int keyCode)
	{
		switch (keyCode)
		{
			// 2 activates the selected row, 3 goes to the host, and 20 opens help on the selected
			// id.
			case 2:
				activateSelected();
				break;

			case 3:
				host.handleCommand(keyCode);
				break;
				
			case 20:
				int id;

				id = getSelectedId();
				
				HelpForm hf;
													
				// instance help screen
				hf = host.getHelpForm();
				// select help entry
				hf.setHelpIndex(id);
				// init has to follow setHelpIndex so that the new entry's title and text are built
				// before the form is pushed.
				hf.init();
				// load into screen
				host.pushScreen(hf);
				break;
		}
	}
	
	private void activateSelected()
	{
		int id;
		
		id = getSelectedId();
		// The id, which may be -1, goes straight to the host as a command.
		host.handleCommand(id);
	}
	
	private void paintList()
	{
		Graphics2 g;
		int i;

		int delta;
		int cmd;
		
		int x;
		int y;
		int w;
		int h;

		char[] text;
		g = canvas.getRenderer();
		delta = canvas.getContentX();
		
		// text offset inside a row
		int textOffset = canvas.getFooterOffset() + canvas.getRowHeight();								
		x = listX;
		y = listY;
		w = listWidth;
		h = listHeight;
		
		g.textColor = 0;
		// Three nested rectangles, each inset by 1 pixel: an outer fill, an inner fill and a frame
		// outline. Rows then start 2 pixels further in.
		g.fillRect(x, y, w, h);
		
		// inner border
		x++;
		y++;
		w -= 2;
		h -= 2;

		g.textColor = 11184810;		
		
		g.fillRect(x, y, w, h);
						
		// inner frame
		x++;
		y++;
		w -= 2;
		h -= 2;

		// frame color
		g.fillColor = 3355443;
		g.drawClippedRect(x, y, w, h);
		
		// move forward
		x += 2;
		y += 2;
		w -= 4;
		
		h = canvas.getFooterHeight();
		int textX = x + delta;
		for (i = 0; i < optionList.items.length; i++, y += h)
		{	
			// Only the selected row gets the gradient fill and its own text colour.
			if (i == optionList.selected)
			{
				g.fillColor = 3355562;								
				g.fillGradientV(16303248, 
							   16291636, 
							   x, y, w, h);
			}
			
			// setDirty text color
			g.textColor = (i == optionList.selected)? 0 : 16777215;								
			
			if (optionList.items[i] instanceof SoftKey)
			{
				cmd = ((SoftKey)optionList.items[i]).id;	  					
			}
			else
			{
				// Items that are not SoftKey are cast to Menu, and the id indexes Config.labels,
				// so every item's id must be a valid label index.
				cmd = ((Menu)optionList.items[i]).id;	 
			}

			// item label
			text = Config.labels[cmd];	
			
			if (text != null && text.length > 0)
			{
				g.drawText(text, textX, y + textOffset + g.alphaLimit);										
			}
		}

		// Only the box area is copied out, not the whole view.
		canvas.drawBuffer(listX, listY, listWidth, listHeight);
	}

	
	public final void invalidate(boolean reset)
	{
		// A reset recomputes the layout when a menu is set; the current selection is kept.
		if (reset)
		{
			init();
		}
		paintList();
	}
}
