/*
 * Builds and drives a three-layer menu screen for a tree of Menu pages: a background strip, a
 * title banner and a scrolling list. init lays out these layers from the display metrics and turns
 * the current page's items into list rows, and redraw paints them. Input events go to the list,
 * which is given this screen as its listener. onCommand descends into submenus, climbs back to
 * parents, or passes leaf ids to the host. A soft-key code on the host's shared script stack is
 * kept in step with depth and selection, so show and hide must be called in pairs.
 */
package unnamed;

import com.belrera.Config;

public final class ServiceScreen extends EventAdapter implements MenuListener {

    private MainController host;
    private GameScreen display;

    /**
     * Painted in index order by redraw: 0 is the background, 1 the banner, 2 the list, so later
     * layers draw over earlier ones.
     */
    private Widget[] layers = new Widget[3];

    private int scrollOffset;

    /**
     * Top edge of the banner: either the spare height above a 360-pixel panel, or one font height.
     */
    private int offsetY;

    private int width;

    private int height;
    private ListWidget menu;
    public Menu currentPage;

    private MenuItem[] menuItems;
    public char[] title = "META - Social Service".toCharArray();
    /**
     * Number of submenu levels entered from the root page; at 0 the first row is replaced by the
     * pager and the title follows the host's view.
     */
    public int depth;
    /**
     * Read only by show, to choose back-key code 110 instead of 0.
     */
    public boolean showBackKey;

    public ServiceScreen(MainController host, GameScreen display) {
        this.host = host;
        this.display = display;
    }

    /**
     * currentPage must be set before the first call, since its items are read. Each call rebuilds
     * every layer and takes the list selection from currentPage.selected.
     */
    public final void init() {

        int listHeight = display.getListHeight();
        int headerBottom = display.getHeaderBottom();
        this.scrollOffset = 0;
        this.width = display.getViewWidth();

        // The panel is capped at 640 pixels wide; for example, an 800-pixel view gives a panel
        // width of 640.
        if (this.width > 640)
            this.width = 640;

        this.height = display.getViewHeight();

        // A 480-pixel view gives offsetY 120 and height 360; a 320-pixel view with a font size of
        // 16 gives offsetY 16 and height 304.
        if (this.height > 360) {
            this.offsetY = this.height - 360;
            this.height = 360;
        } else {
            this.offsetY = display.getFontSize();
            this.height -= this.offsetY;
        }

        int top = this.offsetY;
        int w   = this.width;
        int h   = this.height;

        Background background = new Background(this.display);

        background.color = 0;
        // The strip spans the full view width and one font height, ignoring the capped panel
        // width.
        background.setBounds(0, 0, this.display.getViewWidth(), this.display.getFontSize());

        this.layers[0] = background;

        // The title is recomputed only at the root; deeper titles are set by onCommand before init
        // runs.
        if (depth == 0) {

            if (host.viewIndex == 0)
                this.title = "META - Map Only Service".toCharArray();
            else if (host.viewIndex == 2)
                this.title = "META - Tracker Service".toCharArray();
            else
                this.title = "META - Social Service".toCharArray();

        }

        Banner banner = new Banner(this.display);

        // The banner height is twice the header bottom plus the list height plus 2.
        banner.setBounds(0, top, w, headerBottom + listHeight + headerBottom + 2);
        banner.setText(this.title);

        this.layers[1] = banner;

        // The list fills whatever height remains below the banner.
        top = top + banner.height;
        h = h - banner.height;

        this.menu = null;
        this.menu = new ListWidget(this.host, this.display);

        this.menu.setListener(this);
        this.menu.setBounds(0, top, w, h);

        int count = this.currentPage.items.length;

        this.menuItems = null;
        this.menuItems = new MenuItem[count];

        for (int idx = 0; idx < count; idx++) {

            MenuItem item = this.currentPage.items[idx];
            
            // At the root, row 0 is always a pager over the host's views, whatever item sits at
            // that index.
            if (depth == 0 && idx == 0) {
            	
            	this.menuItems[idx] = new PagerView(this.host.views, this.host, this);
            	
            } else {
            
	            // An item that is neither a SoftKey nor a Menu leaves a null row.
	            if (item instanceof SoftKey) {
	
	                int labelId = ((SoftKey) this.currentPage.items[idx]).id;
	                char[] label = Config.labels[labelId];
	
	                this.menuItems[idx] = new IndexedLabel(label, ((SoftKey) this.currentPage.items[idx]).icon);
	
	            } else if (item instanceof Menu) {
	
	                int labelId = ((Menu) this.currentPage.items[idx]).id;
	                char[] label = Config.labels[labelId];
	
	                this.menuItems[idx] = new IndexedLabel(label);
	
	            }
            
            }

        }

        this.menu.setItems(this.menuItems);
        // After a return from a submenu, this reselects the row that was entered, since the parent
        // keeps its selected value.
        this.menu.setSelectedIndex(this.currentPage.selected);
        this.layers[2] = this.menu;
        
    }

    public final void show() {

        ScriptStack stack = this.host.getScriptStack();

        // The first pushed value selects the soft key layout: 20 while the root pager is selected,
        // 110 when a back key is shown, otherwise 0. These codes match the cases handled in
        // onCommand(int), so hide() must pop the same three entries that show() pushes.
        if (depth == 0 && currentPage != null && currentPage.selected == 0) {
        	stack.pushValue(20);
        } else {
        	
	        if (this.showBackKey)
	            stack.pushValue(110);
	        else
	            stack.pushValue(0);
        	
        }
        
        // The frame and jump entries follow the soft-key code, and hide pops all three.
        stack.pushFrame(2);
        stack.pushJump(3);

        stack.render();

        this.redraw();
        this.display.flushRegion(1);

    }

    /**
     * Other methods replace the soft-key value by a pop followed by a push, so the stack depth
     * still matches what show pushed.
     */
    public final void hide() {

        ScriptStack stack;

        (stack = this.host.getScriptStack()).popValue();
        stack.popFrame();
        stack.popJump();

    }

    /**
     * The selection is reset to the first row; before the first init the list is null and the page
     * is only stored.
     */
    public final void setPage(Menu currentPage) {

        this.currentPage = currentPage;
        this.currentPage.selected = 0;
        // A page switched by the pager row rebuilds the title and rows for the new service.
        if (this.menu != null) {
            this.init();
            this.redraw();
        }

    }

    public final void onItemActivated(int index) {

        // The selection is stored first so that the command raised by the center key reads the
        // activated row.
        this.currentPage.selected = index;
        this.host.pressCenterSoftKey();

    }

    public final void onSelectionChanged(int index) {
    	
		// At the root, leaving the pager row for row 1 swaps code 20 for 0, and the reverse move
		// restores 20.
		if (depth == 0 && this.currentPage.selected == 0 && index == 1) {

			ScriptStack stack;

	        (stack = host.getScriptStack()).popValue();
	        stack.pushValue(0);
	        stack.render();									
	        
		} else if (depth == 0 && this.currentPage.selected == 1 && index == 0) {

			ScriptStack stack;

	        (stack = host.getScriptStack()).popValue();
	        stack.pushValue(20);
	        stack.render();							        										        	        
	        
		}

        this.currentPage.selected = index;
		
	}

    public final void onKeyPressed(int index) {

        if (menu != null)
            menu.keyPressed(index);

    }

    public final void onKeyReleased(int index) {

        if (menu != null)
            menu.resetKeyCycle();

    }

    public final void onKeyHeld(int index) {

        if (menu != null)
            menu.handleKeyActions(index);

    }
    
    public final void onPointerPressed(int x, int y) {
	    
    	if (menu != null)
    		menu.pointerPressed(x, y);
    	
    }
	    
	public final void onPointerDragged(int x, int y) {

		if (menu != null)
			menu.pointerDragged(x, y);

	}
    
	public final void onPointerReleased(int x, int y) {

		// Only the x coordinate is passed on for a release.
		if (menu != null)
			menu.pointerReleased(x);

	}

    public final void onCommand(int command) {

        switch (command) {

            // A SoftKey row is a leaf: the page, depth and title are handed to the host before its
            // id runs. Any other row is cast to Menu and opened as a submenu.
            case 2: {
                
                MenuItem item;

                if ((item = this.currentPage.items[this.currentPage.selected]) instanceof SoftKey) {
                    
                    int id = ((SoftKey) this.currentPage.items[this.currentPage.selected]).id;

                    this.host.textInput = this.currentPage;
                    this.host.menuIndex = this.depth;

                    if (this.depth == 0) {
                    	
                        if (this.host.viewIndex == 0)
                            this.title = "META - Map Only Service".toCharArray();
                        else if (this.host.viewIndex == 2)
                            this.title = "META - Tracker Service".toCharArray();
                        else
                            this.title = "META - Social Service".toCharArray();
                        
                    }

                    this.host.titleBuffer = this.title;
                    this.host.handleCommand(id);

                } else {
                    
                    this.depth++;
                    
                    ((Menu) item).parent = this.currentPage;
                    this.title = Config.labels[((Menu) item).id];
                    this.currentPage = (Menu) item;
                    this.currentPage.selected = 0;

                    // Only the first descent replaces the root code with 110; deeper levels
                    // already show it.
                    if (this.depth == 1) {

                        ScriptStack stack;

                        (stack = this.host.getScriptStack()).popValue();
                        stack.pushValue(110);
                        stack.render();

                    }

                    this.init();
                    this.redraw();

                    this.display.flushRegion(1);

                }
            }
            break;
            // Shows an info dialog holding the current view's description on top of this screen.
            case 20: {
            	
            	MessageScreen alertForm;
            	
            	(alertForm = host.alertForm).setTitle("Info".toCharArray());
            	alertForm.setBody(host.getCurrentView().getDescription());
            	alertForm.init();            	
            	
            	host.pushScreen(alertForm);
            	
            }
            break;
            case 110: {

                this.currentPage = this.currentPage.parent;
                this.depth--;

                // Back at the root, the title follows the view index and the soft-key code returns
                // to 0.
                if (this.depth == 0) {

                    if (this.host.viewIndex == 0)
                        this.title = "META - Map Only Service".toCharArray();
                    else if (this.host.viewIndex == 2)
                        this.title = "META - Tracker Service".toCharArray();
                    else
                        this.title = "META - Social Service".toCharArray();

                    ScriptStack stack;

                    (stack = this.host.getScriptStack()).popValue();
                    stack.pushValue(0);
                    stack.render();

                } else {
                    
                    // Below the root, the title is the label of the entry selected in the
                    // grandparent page. Going from depth 2 to 1, this is the menu that opened the
                    // page now shown.
                    Menu parentEntry = (Menu) this.currentPage.parent.items[this.currentPage.parent.selected];
                    this.title = Config.labels[parentEntry.id];
                    
                }

                this.init();
                this.redraw();

                this.display.flushRegion(1);

            }
            break;

            default:

                // Any other command is forwarded unchanged to the host.
                this.host.handleCommand(command);

                break;

        }

    }
    
    /**
     * Clears the whole view, paints each non-null layer, then copies the buffer to the screen; the
     * bounds are inclusive, hence the minus one.
     */
    private void redraw() {

        Graphics2 graphics = this.display.getRenderer();
        graphics.setBounds(0, 0, this.display.getViewWidth() - 1, this.display.getViewHeight() - 1);

        graphics.fillRegionWithBlank(0, 0, this.display.getViewWidth() - 1, this.display.getViewHeight() - 1);

        for (int i = 0; i < this.layers.length; i++)
            if (this.layers[i] != null) this.layers[i].paint();

        this.display.drawBuffer(0, 0, this.display.getViewWidth(), this.display.getViewHeight());

    }    

    /**
     * With reset, the rows are rebuilt but the list's live selection is kept rather than
     * currentPage.selected.
     */
    public final void invalidate(boolean reset) {

        if (reset) {

            int savedIndex = this.menu.getSelectedIndex();

            this.init();
            this.menu.setSelectedIndex(savedIndex);

        }

        this.redraw();

    }

}
