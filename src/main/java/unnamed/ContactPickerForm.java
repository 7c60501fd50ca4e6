/*
 * Shows a checkable list of loaded contacts and hands the checked names and values to a listener.
 * init lays out a top background strip, a banner and the list. show pushes three entries on the
 * host's script stack and starts a ContactLoadTask, whose onComplete callback fills the list.
 * Commands 50 and 76 check or uncheck the selected row and swap the stack's top frame to match.
 * Command 123 packs the checked rows into selectedNames and selectedValues and then calls the
 * listener's onComplete; hide pops the same three entries that show pushed.
 */
package unnamed;

public final class ContactPickerForm extends EventAdapter implements ScreenListener, MenuListener
{
	private MainController	host;
	private GameScreen	canvas;

	/**
	 * repaintPanels paints these in index order, so later panels draw over earlier ones: the
	 * background strip, then the banner, then the list.
	 */
	private Widget[]		panels = new Widget[3];

	private int			mode;

	private int			offsetY;
	private int			width;
	private int			height;

	/**
	 * Kept across init so a relayout restores the same row.
	 */
	private int			selectedIndex;
	private ListWidget		contactList;	

	private ContactLoadTask	contactSource;	
	
	/**
	 * Set only in onComplete; stays 0 until contacts load, which keeps onSelectionChanged and the
	 * done key away from an empty list.
	 */
	private int			itemCount;

	/**
	 * Filled by command 123; both arrays are sized to the full row count, so entries after the
	 * last checked row stay null.
	 */
	public String[]		selectedNames;
	public String[]		selectedValues;

	private ScreenListener	listener;	
	private boolean		busy;

	private MenuItem[]		items;
	
	public  ContactPickerForm(MainController app, GameScreen canvas)
	{
		host   = app;
		this.canvas = canvas;
	}
	
	public final void setListener(ScreenListener listener)
	{
		this.listener	= listener;		
	}
	
	public final void init()
	{
		Banner       banner;
		Background   bg;

		int listHeight = canvas.getListHeight();
		int headerHeight = canvas.getHeaderBottom();
		
		mode   = 0;
		
		// Width is capped at 640 and height at 360; a taller view pushes the content down by the
		// excess, a shorter one by one font height. Example: an 800x480 view gives width 640,
		// offsetY 120 and height 360; a 320x240 view with font size 16 gives offsetY 16 and height
		// 224.
		width  = canvas.getViewWidth();
		if (width > 640)
		{
			width = 640;
		}
		height = canvas.getViewHeight();
		if (height > 360)
		{
			offsetY = height - 360;
			height  = 360;
		}
		else
		{
			offsetY = canvas.getFontSize();
			height -= offsetY;
		}
		
		// background
		bg = new Background(canvas);
		bg.color = 0;
		bg.setBounds(0, 0, canvas.getViewWidth(), canvas.getFontSize());
		panels[0] = bg;

		// banner
		banner = new Banner(canvas);
		banner.setBounds(0, offsetY, width, headerHeight + listHeight + headerHeight + 2);
		banner.setText("Select contacts".toCharArray());
		panels[1] = banner;

		// intro
		offsetY += banner.height;
		// The list fills whatever is left below the banner, so offsetY and height are shifted by
		// the banner's height.
		height  -= banner.height;

		// selection items list
		contactList = null;
		contactList = new ListWidget(host, canvas);
		contactList.editable = true;
		contactList.setListener(this);
		contactList.setBounds(0, offsetY, width, height);

		// set items, if available
		if (items == null)
		{
			// items is null until the first load, so the list starts empty; after a load, a
			// relayout reuses the loaded rows.
			items = new MenuItem[0];
		}
		contactList.setItems(items);
		contactList.setSelectedIndex(selectedIndex);
		panels[2] = contactList;
	}

	public final void show()	
	{														
		ScriptStack m;													

		m = host.getScriptStack();								
		// This value comes back as key 123 in onCommand and ends the picker.
		m.pushValue(123);
		// onSelectionChanged and commands 50 and 76 replace this top frame with 50 or 76 to match
		// the selected row's check state.
		m.pushFrame(0);									
		m.pushJump(3);									
		

		// setDirty selection
		onSelectionChanged(selectedIndex);
		
		repaintPanels();
		canvas.flushRegion(1);

		// busy stops a second show from starting another load while one is pending; commands 3 and
		// 123 clear it.
		if (!busy)
		{
			busy    = true;			
			// load contacts
			contactSource = null;
			contactSource = new ContactLoadTask(host, canvas);
			contactSource.setListener(this);
			contactSource.start();
		}
	}
	
	public final void hide()
	{
		ScriptStack m;													
		m = host.getScriptStack();								
		m.popValue();
		m.popFrame();									
		m.popJump();
	}

	public final void onItemActivated(int mode)								
	{
		host.pressCenterSoftKey();											
	}
	
	/**
	 * Replaces the top frame with 76 for a checked row and 50 for an unchecked one, so the frame
	 * value matches the onCommand case that toggles that row. With no rows loaded the frame is
	 * left as it is and only re-rendered.
	 */
	public final void onSelectionChanged(int selected)
	{
		selectedIndex = selected;

		// setDirty selection
		ScriptStack m = host.getScriptStack();								
		if (itemCount > 0)
		{
			DualLabelRadioRenderer item = (DualLabelRadioRenderer)contactList.getSelectedItem();
			
			// update R
			m.popFrame();
			if (item.crossed)
			{
				m.pushFrame(76);									
			}
			else
			{
				m.pushFrame(50);									
			}
		}
		m.render();
	}

	public final void onKeyPressed(int keyCode)
	{
		if (contactList != null)
		{
			contactList.keyPressed(keyCode);
		}
	}

	public final void onKeyReleased(int keyCode)
	{
		if (contactList != null)
		{
			contactList.resetKeyCycle();
		}
	}
	
	public final void onKeyHeld(int keyCode)
	{
		if (contactList != null)
		{
			contactList.handleKeyActions(keyCode);
		}
	}
	
	public final void onPointerPressed(int x, int y)
	{
		if (contactList != null)
		{
			contactList.pointerPressed(x, y);
		}
	}
	
	public final void onPointerDragged(int x, int y)
	{
		if (contactList != null)
		{
			contactList.pointerDragged(x, y);
		}
	}
	
	public final void onPointerReleased(int x, int y)
	{
		if (contactList != null)
		{
			contactList.pointerReleased(x);
		}
	}

	public final void onCommand(int keyCode)
	{
		ScriptStack m;													

		int i;
		MenuItem item;
		DualLabelRadioRenderer check;
		
		switch (keyCode)
		{
			// Back: clears busy so a later show reloads the contacts, and leaves the selected
			// arrays as they were.
			case 3:
				busy = false;
				host.popScreen();
				break;

			case 50:
				check = (DualLabelRadioRenderer)contactList.getSelectedItem();
				check.crossed = true;

				// update R
				m = host.getScriptStack();
				m.popFrame();
				m.pushFrame(76);									
				m.render();
				
				repaintPanels();
				canvas.flushRegion(1);
				break;
				
			case 76:
				check = (DualLabelRadioRenderer)contactList.getSelectedItem();
				check.crossed = false;

				// update R
				m = host.getScriptStack();
				m.popFrame();
				m.pushFrame(50);									
				m.render();
				
				repaintPanels();
				canvas.flushRegion(1);
				break;
				
			case 123:		// pushed in show
				busy = false;
				
				// we finished
				if (itemCount > 0)
				{
					// parse contacts  selected
					int total = contactList.getItemCount();

					// create new array for names & nums
					selectedNames  = null;
					selectedValues = null;
					selectedNames  = new String[total];
					selectedValues = new String[total];
					
					int j = 0;
					// Rows are scanned up to itemCount, and j advances only on checked rows, so
					// the checked entries are packed at the front in list order.
					for (i = 0; i < itemCount; i++)
					{
						item = contactList.getItem(i);
						if (item instanceof DualLabelRadioRenderer)
						{
							check = (DualLabelRadioRenderer)item;
							if (check.crossed)
							{
								selectedNames[j]    = String.valueOf(check.text);
								selectedValues[j++] = String.valueOf(check.secondText);
							}
						}
					}
				}
				else
				{
					// empty selected contacts
					selectedNames  = null;
					selectedValues = null;

					selectedNames  = new String[0];
					selectedValues = new String[0];
				}
				
				// notify listeners
				if (listener != null)
				{
					listener.onComplete();
				}
				break;
		}
	}
	
	public final void onComplete()
	{
		String[] cNames;
		String[] cValues;

		// get contacts name/nums
		try
		{
			// Both arrays are sized from the task's count and filled only when it is non-empty;
			// the task is stopped and dropped before the rows are built. An exception in this
			// block skips the rest of it, including the assignment of itemCount.
			cNames  = new String[contactSource.getCount()];
			cValues = new String[cNames.length];
			
			if (cNames.length > 0)
			{
				contactSource.getContacts(cNames, cValues);
			}
			
			// destroy state
			contactSource.stop();
			contactSource = null;

			// create menu items
			MenuItem[] rows = new MenuItem[cNames.length];
			for (int i = 0; i < rows.length; i++)
			{
				rows[i] = new DualLabelRadioRenderer(cNames[i].toCharArray(), 
											   cValues[i].toCharArray(), 
											   canvas,
											   true);
			}
			
			// set into list
			items = rows;
			contactList.setItems(items);
			itemCount = cNames.length;
		}
		catch (Exception e){}

		// Runs whether or not loading succeeded.
		AdPlayer mb;
		
		// get msg box
		mb = host.getAdPlayer();
		// clear exit on back flag
		host.exitOnBack		= false;
		
		mb.finishSession();
	}

	private void repaintPanels()
	{
		Graphics2 g;
		int i;

		g = canvas.getRenderer();
		// Clips to the whole view, paints every panel and copies the full buffer; show and
		// onCommand follow it with flushRegion(1).
		g.setBounds(0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1);
		for (i = 0; i < panels.length; i++)
		{
			if (panels[i] != null)
			{
				panels[i].paint();
			}
		}
		canvas.drawBuffer(0, 0, canvas.getViewWidth(), canvas.getViewHeight());
	}

	public final void invalidate(boolean reset)
	{
		// A reset rebuilds every widget from the current view size; selectedIndex and items
		// survive it, so the same rows and the same selection come back.
		if (reset)
		{
			init();
		}
		repaintPanels();
	}
}
