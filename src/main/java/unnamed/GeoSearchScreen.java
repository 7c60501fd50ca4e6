/*
 * Runs a location search in three modes. In mode 1 a form collects a place and an optional
 * country. sendRequest serialises them into the host's shared output buffer and hands the bytes to
 * the host. onResponse parses the reply into the map tile cache's overlay items and swaps in a
 * mode-2 instance that lists them. A mode-3 instance can move the map to one item or show its name
 * and type. init must build the widget array before show pushes one value, frame and jump layer on
 * the host's script stack, which hide later pops. The state field holds the focused row and
 * chooses the softkey layers.
 */
package unnamed;

import com.belrera.Config;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One screen class serves three modes: 1 is the search form, 2 the result list and 3 the options
 * for one result. Moving between modes always builds a new instance and swaps it in, so each
 * instance stays in the mode it was given before init.
 */
public final class GeoSearchScreen extends EventAdapter implements SelectionListener, TickListener, MenuListener, ActionListener
{
    /**
     * Shared controller that supplies the script stack, sibling screens and output buffer; its
     * gameState field holds the country index, so the choice outlives each instance of this
     * screen.
     */
    private MainController host;
    private GameScreen surface;
    private LoadController navigator;
    
    /**
     * Painted in index order by repaintWidgets: background, banner, then the form or the list;
     * null slots are skipped.
     */
    private Widget[] widgets = new Widget[3];
    private int scrollY;
    /**
     * Top of the content area: the space above a 360-pixel view on tall screens, otherwise the
     * font-size strip at the top.
     */
    private int viewTop;
    private int viewWidth;
    private int viewHeight;
    
    private ButtonWidget searchButton;
    private ScrollBox searchForm;
    private MultitapEditor locationInput;
    private ListItem countryInput;
    private ListWidget resultList;
    private Menu menu;
    
    /**
     * Focused row. In mode 1 it indexes the ScrollBox items in the order init adds them: 1 is the
     * location editor, 3 the country selector and 5 the Search button, with spacers on the even
     * rows. In modes 2 and 3 it seeds the list selection.
     */
    private int state = 1;
    /**
     * Country chooser, created on the first Select in mode 1 and cleared by onOptionSelected, so
     * the next Select builds a new one.
     */
    private OptionsScreen lookup;
    /**
     * Row 0 is "Any" and row i+1 is Config.countries[i], so a selector index of 0 appends no
     * country to the query.
     */
    private MenuItem[] countryItems;
    
    public int mode; // 1 = search, 2 = results, 3 = result options
    /**
     * In mode 2 this is the list row selected on entry. In mode 3 it is the index into the tile
     * cache's overlay items that both options act on.
     */
    public int selectedIndex;
    /**
     * Text put back into a newly built form; the mode-2 Menu command fills it from
     * host.dialogText.
     */
    private char[] initialLocation;
    /**
     * Form row to focus when going back from the results to mode 1; onResponse copies the form's
     * state into the results instance.
     */
    private int defaultState = 1;
    /**
     * Failed attempts for the current search; both failure callbacks compare it against their own
     * limit and reset it to 0 when they give up.
     */
    private int retryCount;
    
    public GeoSearchScreen(MainController host, GameScreen surface, LoadController navigator)
    {
        this.host = host;
        this.surface = surface;
        this.navigator = navigator;
    }
    
    /**
     * Rebuilds every widget from scratch, so invalidate can call it again after a size change; a
     * new editor starts empty unless initialLocation or the caller puts text back.
     */
    public final void init()
    {    	
        // Search layout
        if (mode == 1)
        {
        	menu = null;
            menu = new Menu();
            menu.id = 63;
            menu.items = new MenuItem[2];
            menu.items[0] = new SoftKey(85);
            menu.items[1] = new SoftKey(110);
        	
            int listHeight = surface.getListHeight();
            int lineSpacing = surface.getLineSpacing();
            // Two text lines plus 10 pixels; with a line spacing of 16 this gives 42.
            int inputHeight = (lineSpacing << 1) + 10;
            int horizPad = surface.getContentX();
            int spacerHeight = surface.getRowHeight();
            int headerHeight = surface.getHeaderBottom();
            scrollY = 0;
            
            // Calculate layout
            viewWidth = surface.getViewWidth();
            if (viewWidth > 640) viewWidth = 640;

            viewHeight = surface.getViewHeight();
            // A view taller than 360 pixels keeps a 360-pixel content area at the bottom: a height
            // of 480 gives viewTop 120. Otherwise a strip as tall as the font size is reserved at
            // the top and subtracted from the height.
            if (viewHeight > 360)
            {
                viewTop = viewHeight - 360;
                viewHeight = 360;
            }
            else
            {
                viewTop = surface.getFontSize();
                viewHeight -= viewTop;
            }
            
	        // Background
	        int BgY = 0;
	        int BgX = 0;
	        int BgWidth = surface.getViewWidth();
	        int BgHeight = surface.getFontSize();
            
            Background background = new Background(surface);
            background.color = 0;
            // The background fills only the top strip, one font size tall, across the full surface
            // width, not just the capped content width.
            background.setBounds(BgX, BgY, BgWidth, BgHeight);
            widgets[0] = background;
            
            // Banner
	        Banner banner;
	        int bannerX = 0;
	        int bannerWidth = viewWidth;
	        int bannerHeight = headerHeight + listHeight + headerHeight + 2;
            
	        banner = new Banner(surface);
	        banner.setBounds(bannerX, viewTop, bannerWidth, bannerHeight);
	        banner.setText("Find location".toCharArray());
	        widgets[1] = banner;
	        
	        int formY = viewTop + banner.height;
	        int formWidth = viewWidth;
	        // The form fills the rest of the content area below the banner and scrolls its items
	        // inside that height.
	        int formHeight = viewHeight - banner.height;
	        
            searchForm = null;
	        searchForm = new ScrollBox(surface, host);
	        searchForm.setListener(this);
            searchForm.setBounds(0, formY, formWidth, formHeight);
            widgets[2] = searchForm;
            
            int formInnerWidth = formWidth;
            
            // Spacer
            int spacerWidth = formInnerWidth;
            
            Spacer spacer;
            spacer = new Spacer(surface);
            spacer.setBounds(0, 0, spacerWidth, spacerHeight);
            searchForm.addItem(spacer);
            
            // nextY is the running top of the next item, in form coordinates, as each item is
            // stacked below the previous one.
            int nextY = 0 + spacer.height;
            
            // Location label and input
            int locationInputWidth = formInnerWidth - horizPad - horizPad;
            
            locationInput = null;
            locationInput = new MultitapEditor(surface, host);
            locationInput.setBounds(horizPad, nextY, locationInputWidth, inputHeight);
            locationInput.setLabel("Location:".toCharArray());
            locationInput.setHint("(e.g. copenhagen)".toCharArray());
            
            // Refills the editor with the text that was searched when the user comes back from the
            // result list.
            if (initialLocation != null)
                locationInput.setText(initialLocation);

            searchForm.addItem(locationInput);
            
            nextY += locationInput.height;
            
            // Spacer
            spacer = new Spacer(surface);
            spacer.setBounds(0, nextY, spacerWidth, spacerHeight);
            searchForm.addItem(spacer);
            
            nextY += spacer.height;
            
            // Popup input
            countryInput = null;
            countryInput = new ListItem(surface, host);
            countryInput.setBounds(horizPad, nextY, formInnerWidth - horizPad - horizPad, inputHeight);
            countryInput.setText("Country:".toCharArray());
           
            int length = Config.countries.length;
            countryItems = new MenuItem[length + 1];
            countryItems[0] = new TruncatedText("Any".toCharArray());
            for (int i = 0; i < length; i++)
                countryItems[i + 1] = new TruncatedText(Config.countries[i].toCharArray());
            
            countryInput.setRenderers(countryItems);
            // The country index is read from host.gameState so a rebuilt form keeps the user's
            // choice; it indexes countryItems, so 0 selects "Any".
            countryInput.setIndex(host.gameState);
            searchForm.addItem(countryInput);
            
            nextY += countryInput.height;
            
            // Spacer
            spacer = new Spacer(surface);
            spacer.setBounds(0, nextY, spacerWidth, spacerHeight);
            searchForm.addItem(spacer);
            
            nextY += spacer.height;
            
            // Submit button
            int searchButtonHeight = lineSpacing + 10;
            
            searchButton = null;
            searchButton = new ButtonWidget(surface);
            searchButton.setLabel("Search".toCharArray());
            
            // Width is the label plus 10 pixels and two paddings, and X right-aligns the button
            // one padding from the form's right edge. For a 240-pixel form, padding 8 and a
            // 50-pixel label: width 76, x 156.
            int searchButtonWidth = horizPad + horizPad + 10 + searchButton.getLabelWidth();
            int searchButtonX = (formInnerWidth + 0) - searchButtonWidth - horizPad;
            int searchButtonY = nextY;
            searchButton.setBounds(searchButtonX, searchButtonY, searchButtonWidth, searchButtonHeight);
            
            searchForm.addItem(searchButton);
            
            nextY += searchButton.height;
           
            // Spacer
            spacer = new Spacer(surface);
            spacer.setBounds(0, 0, spacerWidth, spacerHeight);
            searchForm.addItem(spacer);
            
            nextY += spacer.height;
            
            // Layout scrollbox with items
            searchForm.selectItem(state);
            searchForm.layout();
        }
        else if (mode == 2)
        {
        	menu = null;
            menu = new Menu();
            menu.id = 63;
            menu.items = new MenuItem[2];
            menu.items[0] = new SoftKey(110);
            menu.items[1] = new SoftKey(155);
        	
        	TileCache tileCache = host.getMapScreen().getTileCache();
        	// The result list reads whatever onResponse last stored in the tile cache's
        	// overlay items.
        	int itemCount = tileCache.overlayItems.length;
        	
        	// Result List View
            int listHeight = surface.getListHeight();
            int headerHeight = surface.getHeaderBottom();
            scrollY = 0;
            
            // Calculate layout
            viewWidth = surface.getViewWidth();
            if (viewWidth > 640) viewWidth = 640;

            viewHeight = surface.getViewHeight();
            if (viewHeight > 360)
            {
                viewTop = viewHeight - 360;
                viewHeight = 360;
            }
            else
            {
                viewTop = surface.getFontSize();
                viewHeight -= viewTop;
            }
            
	        // Background
	        int BgY = 0;
	        int BgX = 0;
	        int BgWidth = surface.getViewWidth();
	        int BgHeight = surface.getFontSize();
            
            Background background = new Background(surface);
            background.color = 0;
            background.setBounds(BgX, BgY, BgWidth, BgHeight);
            widgets[0] = background;
            
            // Banner
	        Banner banner;
	        int bannerX = 0;
	        int bannerWidth = viewWidth;
	        int bannerHeight = headerHeight + listHeight + headerHeight + 2;
            
	        banner = new Banner(surface);
	        banner.setBounds(bannerX, viewTop, bannerWidth, bannerHeight);
	        
	        // With N results the title reads "Results 1-N", for example "Results 1-7" for seven
	        // items; an empty list gets the singular title.
	        if (itemCount == 0)
	            banner.setText("Result".toCharArray());
	        else
	            banner.setText(new StringBuffer().append("Results 1-").append(itemCount).toString().toCharArray());
	        widgets[1] = banner;
	        
	        int listY = viewTop + banner.height;
	        int listWidth = viewWidth;
	        int listHeight_ = viewHeight - banner.height;
	        
	        resultList = null;
	        resultList = new ListWidget(host, surface);
	        resultList.setListener(this);
            resultList.setBounds(0, listY, listWidth, listHeight_);

            // One row per overlay item, pairing its type with its name, so list row i matches
            // overlayItems[i] for the later Select and Back to map commands.
            MenuItem[] items = new MenuItem[itemCount];
            for (int i = 0; i < itemCount; i++)
            	items[i] = new LabelPair(tileCache.overlayItems[i].type, tileCache.overlayItems[i].name);
            
            resultList.setItems(items);
            
            if (itemCount == 0)
                resultList.leftHint = "(No results found)".toCharArray();
            
            // A return from mode 3 restores the row whose options were opened; fresh results from
            // onResponse leave selectedIndex at 0.
            resultList.setSelectedIndex(selectedIndex);
            widgets[2] = resultList;
        } 
        else if (mode == 3)
        {
        	// Result options view
        	
            int listHeight = surface.getListHeight();
            int headerHeight = surface.getHeaderBottom();
            scrollY = 0;
            
            // Calculate layout
            viewWidth = surface.getViewWidth();
            if (viewWidth > 640) viewWidth = 640;

            viewHeight = surface.getViewHeight();
            if (viewHeight > 360)
            {
                viewTop = viewHeight - 360;
                viewHeight = 360;
            }
            else
            {
                viewTop = surface.getFontSize();
                viewHeight -= viewTop;
            }
            
	        // Background
	        int BgY = 0;
	        int BgX = 0;
	        int BgWidth = surface.getViewWidth();
	        int BgHeight = surface.getFontSize();
            
            Background background = new Background(surface);
            background.color = 0;
            background.setBounds(BgX, BgY, BgWidth, BgHeight);
            widgets[0] = background;
            
            // Banner
	        Banner banner;
	        int bannerX = 0;
	        int bannerWidth = viewWidth;
	        int bannerHeight = headerHeight + listHeight + headerHeight + 2;
            
	        banner = new Banner(surface);
	        banner.setBounds(bannerX, viewTop, bannerWidth, bannerHeight);
	        banner.setText("Options".toCharArray());
	        widgets[1] = banner;
	        
	        int listY = viewTop + banner.height;
	        int listWidth = viewWidth;
	        int listHeight_ = viewHeight - banner.height;
	        
	        resultList = null;
	        resultList = new ListWidget(host, surface);
	        resultList.setListener(this);
            resultList.setBounds(0, listY, listWidth, listHeight_);

            // The row order must match the cases in onCommand's mode-3 Select branch: 0 shows the
            // item on the map, 1 opens its details.
            MenuItem[] items = new MenuItem[2];
            items[0] = new TruncatedText("Show on map".toCharArray());
            items[1] = new TruncatedText("Details".toCharArray());
            
            resultList.setItems(items);
            resultList.setSelectedIndex(state);
            widgets[2] = resultList;
        } 
    }
    
    public final void show()
    {
        ScriptStack ts = host.getScriptStack();
        // Each mode pushes exactly one value, one frame and one jump layer, matching the three
        // pops in hide.
        if (mode == 1)
        {
	        ts.pushValue(0);
	        ts.pushFrame(0);
	        ts.pushJump(3);
	        
	        // onItemSelected pops and replaces the value and frame just pushed, so it must run after
	        // the pushes above.
	        onItemSelected(state);
        }
        else if (mode == 2)
        {
        	host.getMenuScreen().requestRepaint(true);
            host.getMenuScreen().setMenu(menu);
            
	        ts.pushValue(63);
	        TileCache tileCache = host.getMapScreen().getTileCache();
	        // The frame pushed depends on whether the result list has any items.
	        if (tileCache.overlayItems.length > 0)
	        	ts.pushFrame(2);
	        else
	        	ts.pushFrame(0);
	        ts.pushJump(156);
        }
        else if (mode == 3)
        {
        	ts.pushValue(0);
	        ts.pushFrame(2);
	        ts.pushJump(3);
        }
        ts.render();
        
        // Only mode-1 instances have a form; this applies the focused row's layers again after the
        // render above.
        if (searchForm != null)
        	onItemSelected(state);
        
        repaintWidgets();
        
        // Animate widget
        if (searchForm != null)
        	searchForm.getItem(state).press();
       
        surface.flushRegion(1); // flush screen region (layout)
    }
    
    public final void hide()
    {
        // Undoes the press from show before popping the layers that show pushed.
        if (searchForm != null)
        	searchForm.getItem(state).release();
        
        // Pop display state layers
        ScriptStack ts = host.getScriptStack();
        ts.popValue();
        ts.popFrame();
        ts.popJump();
    } // method hide

    /**
     * Activating a row is handled as a press of the center softkey.
     */
    public final void onItemActivated(int index) { host.pressCenterSoftKey(); }
    
    public final void onSelectionChanged(int id)
    {
    	// Only records the row; the script-stack layers and menu change in onItemSelected.
    	this.state = id;
    }
    
    // KEYBOARD EVENTS
    
    public final void onKeyPressed(int keyCode)
    {
    	// The editor receives keys only while its row is focused, then the form gets them for
    	// navigation. Each instance has either a form or a list, so only one of the later two
    	// calls does anything.
    	if (locationInput != null && state == 1)
    		locationInput.handleKey(keyCode);
    	if (searchForm != null)
    		searchForm.handleKey(keyCode);
    	if (resultList != null)
    		resultList.keyPressed(keyCode);
    }
    
    public final void onKeyReleased(int keyCode)
    {
    	if (resultList != null)
    		resultList.resetKeyCycle();
    }
    
    public final void onKeyHeld(int keyCode)
    {
    	if (searchForm != null)
    		searchForm.handleKeys(keyCode);
    	if (resultList != null)
    		resultList.handleKeyActions(keyCode);
    }

    // TOUCH EVENTS
    
    public final void onPointerPressed(int x, int y)
    {
    	if (searchForm != null)
    		searchForm.pressAt(x, y);
    	if (resultList != null)
    		resultList.pointerPressed(x, y);
    }
    
    public final void onPointerDragged(int x, int y)
    {
    	if (searchForm != null)
    		searchForm.dragTo(x, y);
    	if (resultList != null)
    		resultList.pointerDragged(x, y);
    }
    
    public final void onPointerReleased(int x, int y)
    {
    	if (searchForm != null)
    		searchForm.release(x, y);
    	if (resultList != null)
    		resultList.pointerReleased(x);
    }
    
    // MENU COMMANDS
    
    public final void onCommand(int id)
    {
    	switch (id)
    	{
    	case 13: // Clear
    		if (state == 1)
    			locationInput.deleteChar();
    		break;
    	case 17:
    	{
    		// dialogText keeps the raw characters so the form can be refilled when the user
    		// returns from the results.
    		String location = locationInput.getText();
    		host.dialogText = locationInput.getTextChars();
    		
    		// A term shorter than two characters, including an empty one, only shows a warning and
    		// sends nothing.
    		if (location.length() < 2)
    		{
    			MessageScreen messageForm = host.getMessageScreen();
    			messageForm.autoHeight = true;
    			
    			messageForm.setTitle("Warning".toCharArray());
    			messageForm.setBody("<s2><p>Search term is to short!</p><s2>".toCharArray());
    			messageForm.init();
    			host.pushScreen(messageForm);
    		}
    		else
    		{
    			// Display info message
    			AdPlayer infoBox = host.getAdPlayer();
    			infoBox.setLabel("Info".toCharArray());
    			infoBox.setHint("<s2><p>Seaching for location...</p><s2>".toCharArray());
    			infoBox.startSession();
    			
    			// Registering as data listener does not send yet; the request goes out from
    			// onRefresh.
    			retryCount = 0;
    			host.abortAndNotify(this);
    		}
    		break;
    	}
    	case 85: // Edit
    		if (state == 1)
    			locationInput.handleKeyMode(0, false); 
    		break;
    	case 110: // Menu
    		// In mode 1 Menu replaces two screens with the service screen, built from the host's
    		// saved page, depth and title. In mode 2 it builds a new form holding the last search
    		// text and the previously focused row.
    		if (mode == 1)
    		{
    			ServiceScreen menu = new ServiceScreen(host, surface);
    			menu.currentPage = host.textInput;
    			menu.depth = host.menuIndex;
    			menu.title = host.titleBuffer;
    			menu.showBackKey = true;
    			menu.init();
    			host.replaceTwoScreens(menu);
    		}
    		else if (mode == 2)
    		{		
    			GeoSearchScreen geoSearch = new GeoSearchScreen(host, surface, navigator);
    			geoSearch.mode = 1;
    			geoSearch.state = defaultState;
    			geoSearch.initialLocation = host.dialogText;
    			geoSearch.init();
    			host.replaceTwoScreens(geoSearch);
    		}
    		break;
    	case 2: // Select
    		if (mode == 1)
    		{
                // The chooser is reused while it exists and is preselected with the current
                // country; its choice comes back through onOptionSelected.
                if (lookup == null)
                    lookup = new OptionsScreen(host, surface);
                
                lookup.ready = true;
                lookup.setItems(countryItems);
                lookup.setSelection(host.gameState);
                lookup.init();
                host.pushScreen(lookup);
            }
    		else if (mode == 2)
    		{
    			GeoSearchScreen detailsScreen = new GeoSearchScreen(host, surface, navigator);
    			detailsScreen.mode = 3;
    			detailsScreen.state = 0;
    			// Passes the chosen list row to the mode-3 instance, which uses it to index the
    			// overlay items.
    			detailsScreen.selectedIndex = resultList.getSelectedIndex();
    			detailsScreen.init();
    			host.replaceScreen(detailsScreen);
    		}
    		else if (mode == 3)
    		{
    			switch (resultList.getSelectedIndex())
    			{
    			case 0: // Show on map
				{
					// Stores the item index and pending action 1 on the host, pops this screen,
					// then passes the item's lat and stored lon to jumpTo. The lon was already
					// negated in onResponse.
					host.selectedIndex = selectedIndex;
					host.pendingAction = 1;
					
	    			TileCache tileCache = host.getMapScreen().getTileCache();
	    			PoiItem listItem = tileCache.overlayItems[selectedIndex];
	    			
	    			host.popScreen();
					host.getMapScreen().jumpTo(listItem.lat, listItem.lon);
					break;
				}
    			case 1: // Details
    			{
    				MessageScreen detailsForm = host.getMessageScreen();
        			detailsForm.autoHeight = true;
        			
        			TileCache tileCache = host.getMapScreen().getTileCache();
        			PoiItem listItem = tileCache.overlayItems[selectedIndex];
        			
    				detailsForm.setTitle("Details".toCharArray());
	    			// The body wraps the item's name and type in the same markup tags the other
	    			// messages use.
	    			detailsForm.setBody(
	    				new StringBuffer().append("<s2><ul>Name:<s4><ji>").append(listItem.name)
	                        .append("</ji></ul><br>").append("<s2><ul>Type:<s4><ji>").append(listItem.type)
	                        .append("</ji></ul><br><s2>").toString().toCharArray()
	    			);
	    			detailsForm.init();
	    			host.pushScreen(detailsForm);
	    			break;
    			}
    			}
    		}
    		break;
    	case 3: // Back
    		// Back from mode 3 rebuilds the results and keeps selectedIndex so the same row stays
    		// selected; in other modes the host handles Back.
    		if (mode == 3)
    		{
    			GeoSearchScreen resultsScreen = new GeoSearchScreen(host, surface, navigator);
    			resultsScreen.mode = 2;
    			resultsScreen.selectedIndex = selectedIndex;
    			resultsScreen.state = 0;
    			resultsScreen.init();
    			host.replaceScreen(resultsScreen);
    		}
    		else
    			host.handleCommand(id);
    		break;
    	case 156: // Back to map
    		// Stores the selected row and pending action 1 on the host like "Show on map", but
    		// pops without moving the map here.
    		int selectedIndex = resultList.getSelectedIndex();
    		host.selectedIndex = selectedIndex;
    		host.pendingAction = 1;
    		host.popScreen();
    		break;
    	default:
    		host.handleCommand(id);
    	}
    }
    
    public final void onItemAction(int index, int x, int y, int pointerID)
    {
    	// Only pointer id 2 is handled. It acts on the focused row in state: the location row
    	// starts editing, and the country and Search rows go through the center softkey.
    	switch (pointerID)
		{
		case 2:
			if (state == 1)
				locationInput.handleKeyMode(0, false);
			else if (state == 3)
				host.pressCenterSoftKey();
			else // Search button
				if (state == 5)
					host.pressCenterSoftKey();
			break;
		}
    }
    
    // STATE HANDLER
    
    public final void onItemSelected(int key)
    {
    	// Replaces the top value and frame layers for the focused row. The location and country
    	// rows also install the form menu, and the Search row changes only the layers. Spacer rows
    	// leave the stack as it is, so show's layers must already be in place for the pops to stay
    	// balanced.
    	state = key;
    	
    	// Update display state
    	ScriptStack ts = host.getScriptStack();
    	if (state == 1)
    	{
    		host.getMenuScreen().requestRepaint(true);
            host.getMenuScreen().setMenu(menu);
            
    		ts.popValue();
    		ts.pushValue(63);
    		ts.popFrame();
    		ts.pushFrame(13);
    		ts.render();
    	}
    	else if (state == 3)
    	{
    		host.getMenuScreen().requestRepaint(true);
            host.getMenuScreen().setMenu(menu);
            
    		ts.popValue();
    		ts.pushValue(0);
    		ts.popFrame();
    		ts.pushFrame(2);
    		ts.render();
    	}
    	else if (state == 5)
    	{
    		ts.popValue();
    		ts.pushValue(0);
    		ts.popFrame();
    		ts.pushFrame(17);
    		ts.render();
    	}
    }
    
    // DISPLAY LIST
    
    private void repaintWidgets()
    {
        Graphics2 g = surface.getRenderer();
        // Paints into the surface's renderer, then copies the whole view to the screen with one
        // drawBuffer call.
        g.setBounds(0, 0, surface.getViewWidth() - 1, surface.getViewHeight() - 1);

        for (int i = 0; i < widgets.length; i++)
            if (widgets[i] != null)
                widgets[i].paint();

        // FLUSH
        surface.drawBuffer(0, 0, surface.getViewWidth(), surface.getViewHeight());
    }
    
    // GENERIC FUNCTIONS
    
    public final void invalidate(boolean areaFlush)
    {
        // With areaFlush the layout is rebuilt, for example after a size change. In mode 1 the
        // typed text is saved before init and written back afterwards, because init creates a new
        // empty editor.
        if (areaFlush)
        {
        	// Restore location input state
        	if (mode == 1)
        	{
        		char[] enteredLocation = null;
	        	
	        	if (locationInput != null)
	        		enteredLocation = locationInput.getTextChars();
	        	
	        	// Recreate form
	        	init();
	        	
	        	if (locationInput != null && enteredLocation != null)
	            	locationInput.setText(enteredLocation);
	        	if (countryInput != null)
	        		countryInput.setIndex(host.gameState);
        	}
        	else
        		init();
        }
        
        repaintWidgets();
    } // method update
    
    // INTERFACE TICKLISTENER
    public final void onRefresh()
    {
    	// Each tick-triggered send starts a fresh retry count for onSelectIndex.
    	retryCount = 0;
        sendRequest();
    }
    
    private void sendRequest()
    {
    	try
		{
			// Resets the host's shared buffer so only this request's bytes are sent. A fixed
			// five-byte header and the client id come first, then the location in modified UTF-8.
			this.host.outBuffer.reset();
			
			DataOutputStream os = this.host.outStream;
			
			os.writeByte(2);
	        os.writeByte(2);
	        os.writeByte(2);
	        os.writeByte(2);
	        os.writeByte(26);
	        os.writeInt(Clock.getClientId());
			
			String location = this.locationInput.getText();
			// A chosen country is appended after ", ": index 3 sends the typed text plus ", " plus
			// Config.countries[2]; index 0 ("Any") sends the text alone.
			if (this.countryInput.getIndex() > 0)
				location = new StringBuffer().append(location).append(", ").append(Config.countries[this.countryInput.getIndex() - 1]).toString();
			os.writeUTF(location);
			os.flush();
			
			this.host.sendRequest(this, this.host.outBuffer.toByteArray(), "http://geo.example/GeoServer/GeoServlet");
		}
		catch (Exception t)
		{
			// Any failure while building or sending the request is reported as error 600 instead
			// of being thrown to the caller.
			host.reportError(600, "Client application error.", "MSG: 600");
		}
    }
    
    public final void onRefreshAt(int error)
    {
    	// Refresh-path failure. With retryCount at 0 it counts one retry and registers again
    	// through abortAndNotify. Otherwise it closes the info box, offers offline mode for error
    	// 501 or shows the host's last error, and resets the count.
    	host.removeTickListener(null);	
    	if (retryCount <= 0)
    	{
    		retryCount++;
    		host.abortAndNotify(this);
    	}
    	else
    	{
    		AdPlayer messageBox = host.getAdPlayer();
			messageBox.finishSession();
    		
    		if (error == 501)
				host.askOfflineMode();
			else
				host.showLastError();
    		retryCount = 0;
    	}
    }  
    
    // INTERFACE SELECTIONLISTENER
    
    public final void onSelectIndex(int error) 
    {
    	// Send-path failure. Unless the error is 501, up to two more sends are tried: counts 0 and
    	// 1 resend, so the third failure in a row ends the search. Error 501 gives up at once and
    	// offers offline mode.
    	host.removeSelectionListener(null);
    	
    	if (retryCount < 2 && error != 501)
    	{
    		retryCount++;
    		sendRequest();
    	}
    	else
    	{
    		AdPlayer messageBox = host.getAdPlayer();
			messageBox.finishSession();
			
			if (error == 501)
				host.askOfflineMode();
			else
				host.showLastError();
			retryCount = 0;
    	}
    }
	
    public final void onSelect() {}
    
    public final void onCancel()
    {
    	// A cancelled search closes the info box and repaints this form, which stays on screen.
    	host.removeSelectionListener(null);
		
    	AdPlayer messageBox = host.getAdPlayer();
		messageBox.finishSession();
		
		repaintWidgets();
		surface.flushRegion(1);
    }
    
    public final void onClose() { host.removeSelectionListener(null); }
    
    public final void onResponse(byte[] data)
    {
    	DataInputStream dataInput = null;
        try
        {
            ByteArrayInputStream streamReader = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(streamReader);
            
            // Read result count and fill the overlay items
            int resultCount = dataInput.readByte() & 0xff;
            
            if (resultCount > 0)
            	host.requestRefresh(true);
            
            TileCache cache = host.getMapScreen().getTileCache();
            // The old overlay items are replaced as a whole before the loop. If the reply is cut
            // short, the slots not yet read stay null, the catch reports error 600 and no result
            // list is shown.
            cache.overlayItems = null;
            cache.overlayItems = new PoiItem[resultCount];
            
            for (int i = 0; i < resultCount; i++)
            {
            	PoiItem listItem = new PoiItem();
            	listItem.type = dataInput.readUTF().toCharArray();
            	listItem.name = dataInput.readUTF().toCharArray();
            	listItem.lat = dataInput.readInt();
            	listItem.lon = -dataInput.readInt();
            	listItem.code = 0x54;
            	cache.overlayItems[i] = listItem;
            }
            
            AdPlayer messageBox = host.getAdPlayer();
            messageBox.resetSession();
            
            // The results instance reads the overlay items filled above. It remembers the form's
            // focused row in defaultState so the Menu command can return to it.
            GeoSearchScreen screen = new GeoSearchScreen(host, surface, navigator);
            screen.mode = 2;
            screen.defaultState = state;
            screen.state = 0;
            screen.init();
            host.replaceTwoScreens(screen);
        }
        catch (Exception e)
        {
        	host.reportError(600, "Client application error.", "MSG: 600");
        }
        finally
        {
            try { if (dataInput != null) dataInput.close(); } 
            catch (Exception ex0) { }
        } // try
    } // method onResponse
    
    // OPTION LISTENER
    
    public final void onOptionSelected(int country)
    {
    	// The choice goes into host.gameState, so later forms and searches keep it. The chooser is
    	// popped and dropped so the next Select builds a new one.
    	host.gameState = country;
    	countryInput.setIndex(country);
    	host.popScreen();
    	lookup = null;
    }
}
