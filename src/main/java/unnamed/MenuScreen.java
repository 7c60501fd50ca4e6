/*
 * Shows a popup menu at the bottom of the canvas and drives it from keys, held-key repeats,
 * pointer presses and drags. setMenu(), init() and onResize() call layout(), which measures the
 * rows of currentMenu. Each input handler then updates currentMenu.selected and scrollY, keeps the
 * selected row in view, calls render() and flushes the canvas. activateItem() sends a SoftKey id
 * to the owner, or opens a child Menu and keeps the parent in pendingMenu. show() pushes one frame
 * and one jump on the painter stack and hide() pops them, while updateHint() keeps one hint value
 * pushed whenever the selection has an id.
 */
package unnamed;

import com.belrera.Config;

/*
 * Popup menu with scrolling and nested submenus.
 */
public final class MenuScreen extends EventAdapter
{
    /**
     * Receives forwarded commands, supplies the help form and key-repeat settings, and provides
     * painter in init().
     */
    private MainController owner;
    /**
     * Supplies view size, font and footer metrics, the renderer, and the game-action mapping;
     * render() draws through its renderer and flushRegion() pushes results to the screen.
     */
    private GameScreen      canvas;

    /**
     * Taken from the owner in init(); show(), hide() and updateHint() use it, so init() must
     * run first.
     */
    private ScriptStack     painter;
    
    /**
     * Written by layout(): left is the top edge of the menu area (the font size), right the last
     * usable column (at most 640), bottom the last view row, height the rows from left to bottom,
     * itemHeight one row, and contentHeight the 2 px divider plus every row.
     */
    private int scrollOffset, left, right, bottom, width, height,
                menuWidth, contentHeight, itemHeight;
    
    /**
     * currentMenu is the level shown and navigated; pendingMenu holds the parent while a submenu
     * is open, so show() can rebuild the parent after the help screen closes.
     */
    private Menu currentMenu, pendingMenu;
    /**
     * expanded is 1 while a submenu is open, which moves the panel 20 px right and centres it on
     * submenuY, the middle of the parent row that opened it; pointerX/Y hold the last press or
     * counted drag position.
     */
    private int expanded, submenuY, pointerX, pointerY;
    private boolean itemPressed;
    /**
     * Screen rows and index of the last pressed item, stored by onPointerPressed for
     * onPointerReleased.
     */
    private int hitTop, hitBottom, hitIndex;
    private long lastPressTime;
    
    /**
     * scrollY is added to every row top, and the drag clamps keep it at zero or below, so rows
     * move up as content scrolls; offsetY is its negation and places the scrollbar thumb.
     */
    private int offsetY, scrollY;
    /**
     * scrollable adds a 10 px scrollbar; capped means the view is wider than 640 and a right frame
     * is drawn; selecting stays true while help covers the menu; hintShown records a hint value on
     * painter; repaintPending asks show() for one full redraw.
     */
    private boolean scrollable, capped, selecting, hintShown, repaintPending;

    /**
     * Only stores collaborators; init() and setMenu() must run before show() or render() can use
     * painter and currentMenu.
     */
    public MenuScreen( MainController owner, GameScreen canvas )
    {
        this.owner    = owner;
        this.canvas   = canvas;
    }

    /**
     * May run before any menu is set; layout is then left to setMenu().
     */
    public final void init()
    {
        this.painter = this.owner.getScriptStack();
        if( this.currentMenu != null )
            this.layout();
    }

    /**
     * Example with a 480x320 view, font 16, footer 20 and items SoftKey, separator, SoftKey: right
     * 479, bottom 319, height 304, contentHeight 2+20+10+20 = 52. This is below 304, so scrollable
     * is false.
     */
    private void layout()
    {
        int viewWidth = this.canvas.getViewWidth(), 
            viewHeight = this.canvas.getViewHeight();
        this.scrollOffset = 0;        
        this.left = this.canvas.getFontSize();

        // Wider views get a 641-column menu (right 640, width right + 1), and capped makes
        // render() draw the right-hand frame.
        if( viewWidth <= 640 ) {
            this.right = viewWidth - 1;
            this.capped = false;
        } else  {
            this.right      = 640;
            this.capped = true;
        }

        this.bottom = viewHeight - 1;
        this.width  = this.right + 1;
        this.height = this.bottom - this.left + 1;
        this.menuWidth = this.width;        
        this.itemHeight = this.canvas.getFooterHeight();
        // Starts at 2 for the divider above the first row; separators add half a row (itemHeight
        // >> 1), other items a full row.
        this.contentHeight = 2;
        
        int length = this.currentMenu.items.length;
        MenuItem item;
        
        for( int i = 0; i < length; i++ ) {
            if(( item = this.currentMenu.items[ i ] ) instanceof MenuSeparator )
                this.contentHeight += this.itemHeight >> 1;
            else 
                this.contentHeight += this.itemHeight;
        }

        // Equal heights count as scrollable, so the scrollbar appears once the rows fill the area
        // exactly.
        if( this.contentHeight < this.height ) 
            this.scrollable = false;
        else
            this.scrollable  = true;        
    }

    public final void onResize()
    {
        // layout() reads currentMenu.items, so it is skipped until a menu exists; nothing is
        // redrawn here.
        if( this.currentMenu != null ) 
           this.layout();
    }

    /**
     * Runs when the menu becomes active. Without selecting, it starts fresh at the first row. With
     * selecting and a submenu open, it rebuilds the parent from pendingMenu and lets
     * activateItem() reopen the child. Each path pushes one frame and one jump that hide() pops.
     */
    public final void show()
    {
        // The flag is cleared before the full-view redraw, so only the first show() after
        // requestRepaint() pays for it.
        if( this.repaintPending ) {
            this.repaintPending = false;
            this.canvas.getRenderer().setBounds( 0, this.canvas.getFontSize(), this.right, 
                                             this.bottom - this.contentHeight);
            
            this.canvas.drawBuffer( 0, 0, this.canvas.getViewWidth(), this.canvas.getViewHeight() );
        }

        if( !this.selecting ) {
            this.expanded = 0;
            this.scrollY = 0;
            this.offsetY   = 0;        
            this.currentMenu.selected = 0;
        } else if( this.expanded == 1 ) {
            this.expanded = 0;
            this.scrollY = 0;
            this.offsetY   = 0;
            // The parent's selected index still points at the submenu row, so activateItem() below
            // descends into it again.
            this.currentMenu  = this.pendingMenu;
            this.layout();
            // The parent is drawn and its hint pushed before activateItem() draws the reopened
            // submenu over it.
            this.updateHint( false );
            this.painter.pushFrame( 2 );
            this.painter.pushJump( 3 );
            this.painter.render();
            this.render();
            this.activateItem();
            this.canvas.flushRegion( 1 );
            return;
        }
        // Plain path: the selection is either reset above or kept after help closed on a top-level
        // row.
        this.updateHint( false );
        this.painter.pushFrame( 2 );
        this.painter.pushJump( 3 );
        this.painter.render();
        this.render();
        this.canvas.flushRegion( 1 );
    }

    public final void hide()
    {
        // The hint pushed for the selected item goes with the menu; show() pushes it again.
        if( this.hintShown ) {
            this.hintShown   = false;
            this.painter.popValue();
        }
        // Balances the pushFrame(2) and pushJump(3) in show(), so each hide() needs a prior
        // show().
        this.painter.popFrame();
        this.painter.popJump();
    }

    /**
     * Replaces the shown level and measures it at once; its selected index is reset only by a
     * later show() that is not restoring.
     */
    public final void setMenu( Menu menu )
    {
        this.currentMenu = menu;
        this.layout();
    }

    public final void requestRepaint( boolean b )
    {
        // Only raises the flag; the redraw happens on the next show().
        this.repaintPending   = true;
    }

    /**
     * Code 2 activates the selected row, code 20 opens help for the selected id, and other codes
     * go to the owner. selecting is true only on the help path, so show() restores state when help
     * closes.
     */
    public final void onCommand( int keycode )
    {
        switch( keycode ) {
            case 2:
                this.selecting = false;
                this.activateItem();
                break;

            case 20:
                // Key states are read twice before the help screen opens.
            	this.canvas.readKeyStates();
            	this.canvas.readKeyStates();
                this.selecting = true;
                // -1 when a separator is selected, as returned by getSelectedId().
                int selectedId = this.getSelectedId();
                HelpForm overlay;
                ( overlay = this.owner.getHelpForm()).setHelpIndex( selectedId );
                overlay.init();
                this.owner.pushScreen( overlay );
                break;
                
            default:
                this.selecting = false;
                this.owner.handleCommand( keycode );
                break;
        }
    }

    public final void onKeyPressed( int keyCode )
    {        
        // Key-repeat timings are set again on each press, before the game action is checked.
        this.owner.setKeyRepeat( 150, 300, 3000 );
        int gameAction;
        // Only UP and DOWN move the selection here, and both may wrap past the ends.
        switch( gameAction = this.canvas.getGameAction( keyCode ) ) {
            case GameScreen.UP:
                this.moveUp( false );
                break;

            case GameScreen.DOWN:
                this.moveDown( false );
                break;
        }
    }

    public final void onKeyHeld( int flags )
    {
        // Mask 2 moves up and mask 0x40 moves down, both in one call if both are set; noWrap makes
        // a held key stop at the first or last row instead of wrapping.
        if(( flags & 2 ) != 0 )
            this.moveUp( true );

        if(( flags & 0x40 ) != 0 )
            this.moveDown( true );
    }

    /**
     * A separator landing skips one more row unless that would pass index 0, so a separator at
     * index 0 can stay selected. Example: items [A, sep, B] with B selected go 2 to 1, find the
     * separator, then select A. At index 0 with noWrap false, it jumps to the last row.
     */
    private void moveUp( boolean noWrap )
    {
        if( this.currentMenu.selected > 0 ) {
            this.currentMenu.selected--;
            if( this.currentMenu.items[ this.currentMenu.selected ] instanceof MenuSeparator 
                && this.currentMenu.selected > 0 ) {
                this.currentMenu.selected--;
            }
            
            // Moving up can only uncover rows above, so only the top edge is checked.
            this.ensureItemVisibleTop();
            this.updateHint( true );
            this.render();
            this.canvas.flushRegion( 1 );
        } else if( !noWrap ) {
            this.currentMenu.selected = this.currentMenu.items.length - 1;            
            // The last row lies at the end of the content, so the bottom edge decides the scroll.
            this.ensureItemVisibleBottom();            
            this.updateHint( true );
            this.render();
            this.canvas.flushRegion( 1 );
        }
    }

    /**
     * Mirrors moveUp(): with [A, sep, B] and A selected, the index goes 0 to 1, skips the
     * separator, and lands on 2. A skip that would pass the last index is not taken.
     */
    private void moveDown( boolean noWrap )
    {
        if( this.currentMenu.selected < this.currentMenu.items.length - 1 ) {
            this.currentMenu.selected++;            
            if( this.currentMenu.items[ this.currentMenu.selected ] instanceof MenuSeparator 
                && this.currentMenu.selected < this.currentMenu.items.length - 1 ) {
                
                this.currentMenu.selected++;
            }

            this.ensureItemVisibleBottom();
            this.updateHint( true );
            this.render();
            this.canvas.flushRegion( 1 );
        } else if( !noWrap ) {            
            this.currentMenu.selected = 0;
            // Wrapping to row 0 is brought back into view from the top.
            this.ensureItemVisibleTop();
            this.updateHint( true );
            this.render();
            this.canvas.flushRegion( 1 );
        }
    }

    /**
     * Pushes value 20 when the selection gains an id and pops it when a separator is selected;
     * hintShown prevents double pushes or pops. flush re-renders painter only when its stack
     * changed.
     */
    private void updateHint( boolean flush )
    {
        int selectedId;
        if(( selectedId = this.getSelectedId() ) >= 0 ) {            
            if( !this.hintShown ) {
                this.hintShown   = true;
                this.painter.pushValue( 20 );
            
                if( flush )
                    this.painter.render();
            }
            
        } else if( this.hintShown ) {
            this.hintShown   = false;
            this.painter.popValue(); 
            
            if( flush )
                this.painter.render();
        }
    }

    /**
     * Press time and position are stored so onPointerDragged can tell a tap from a drag.
     */
    public final void onPointerPressed( int x, int y )
    {
        this.lastPressTime = System.currentTimeMillis();
        this.pointerX    = x;
        this.pointerY    = y;
        // itemX and itemW form the horizontal hit band; all geometry below must match render().
        int itemX = 0, itemW, itemY;
        
        // An open submenu panel is centred on submenuY when it fits, or fills the area when
        // scrollable.
        if( this.expanded == 1 ) {
            int panelHeight;
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
                itemW = this.menuWidth;
                // Clamped down to left first, then up so the panel ends at bottom; a
                // non-scrollable panel is shorter than height, so both clamps can hold.
                if(( itemY = this.submenuY - ( panelHeight >> 1 )) < this.left )
                    itemY = this.left;

                if( itemY + panelHeight > this.bottom )
                    itemY -= itemY + panelHeight - this.bottom;

            } else {
                // Scrollable panels span height from left and give up 10 px on the right to the
                // scrollbar.
                panelHeight = this.height;
                itemW = this.menuWidth - 10;
                itemY = this.bottom - panelHeight + 1;
            }
            // Submenu rows start 20 px right, matching rowY in render().
            itemX += 20;
            itemW -= 20;
        } else {
            int panelHeight;
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
                itemW = this.menuWidth;
            } else {
                panelHeight = this.height;
                itemW = this.menuWidth - 10;
            }
            // Top-level panels rest on the bottom edge, so a short menu starts at bottom -
            // contentHeight + 1.
            itemY = this.bottom - panelHeight + 1;            
        }

        // Items begin after the 2 px divider at the panel top.
        int rowTop = itemY + ( this.scrollY + 2 );
        int rightEdge = itemX + itemW - 1; // right
        int rowBottom = rowTop + this.itemHeight - 1; // bottom
        // Rows are fully visible from two below left, under the divider, down to bottom.
        int minTop    = this.left + 2;
        int bottomLimit    = this.bottom;
        int length = this.currentMenu.items.length;
        MenuItem item;
        
        for( int idx = 0; idx < length; idx++ ) {            
            // Separators cannot be hit; they only advance the row position by half a row.
            if(( item = this.currentMenu.items[ idx ] ) instanceof MenuSeparator ) {
                rowTop += this.itemHeight >> 1;
                rowBottom += this.itemHeight >> 1;
            } else {
                // Inclusive bounds; the first matching row wins and ends the search.
                if( x >= itemX && x <= rightEdge && y >= rowTop && y <= rowBottom ) {
                    this.hitIndex    = idx;
                    this.hitTop  = rowTop;
                    this.hitBottom  = rowBottom;
                    this.itemPressed = true;

                    // A partly hidden row is scrolled fully into view. Example: hitTop 10 with
                    // minTop 18 raises scrollY by 8.
                    if( this.hitTop < minTop ) {
                        this.scrollY += minTop - this.hitTop;
                        this.offsetY = -this.scrollY;
                    } else if( this.hitBottom > bottomLimit ) {
                        this.scrollY -= this.hitBottom - bottomLimit;
                        this.offsetY = -this.scrollY;
                    }
                    
                    this.currentMenu.selected = this.hitIndex;                    
                    this.render();
                    this.canvas.flushRegion( 2 );
                    break;
                }
                rowTop += this.itemHeight;
                rowBottom += this.itemHeight;
            }
        }
    }

    public final void onPointerDragged( int x, int y )
    {
        // Rows that fit never scroll, so drags are ignored.
        if( !this.scrollable )
            return;

        int dx = x - this.pointerX;
        int dy = y - this.pointerY;

        // Within 500 ms of the press, moves under 10 px on both axes count as tap jitter and leave
        // the press armed.
        if( System.currentTimeMillis() - this.lastPressTime < 500L 
            && dx > -10 && dx < 10 && dy > -10 && dy < 10 ) {
            return;
        }

        // Positions update only once a drag counts, so small moves add up against the press point.
        this.pointerX = x;
        this.pointerY = y;

        int newScroll;
        // A new scroll below zero is kept; otherwise scrollY clamps to 0 so the first row rests at
        // the top. Example: scrollY -30 and dy 50 give 20, which clamps to 0.
        if( dy > 0 ) {
            // Dragging down scrolls toward the first item.
            if( this.left + ( newScroll = this.scrollY + dy ) < this.left )
                this.scrollY = newScroll;
            else
                this.scrollY = 0;
            
            this.offsetY = -this.scrollY;
            // Any counted drag disarms the press, so release will not activate the row.
            this.itemPressed = false;
            this.render();
            this.canvas.flushRegion( 2 );
        } else if( dy < 0 ) {
            // Dragging up scrolls toward the last item.
            int bottomEdge;
            // Scrolling stops when the last row's bottom would pass bottom, and the clamp places
            // it exactly there. Example: left 16, contentHeight 402, bottom 319 clamp scrollY to
            // 319 - 417 = -98.
            if(( bottomEdge = this.left + this.contentHeight + ( newScroll = this.scrollY + dy )) > this.bottom )
                this.scrollY = newScroll;
            else
                this.scrollY = this.bottom - ( this.left + this.contentHeight - 1 );

            this.offsetY = -this.scrollY;
            this.itemPressed = false;
            this.render();
            this.canvas.flushRegion( 2 );
        }
    }

    public final void onPointerReleased( int x, int y )
    {
        // Acts only after a press that hit a row and was not turned into a drag.
        if( !this.itemPressed )
            return;

        this.itemPressed = false;

        // Keep the released row inside the visible scroll area.
        int minTop = this.left + 2, bottomLimit = this.bottom;
        if( this.hitTop < minTop ) {
            this.scrollY += minTop - this.hitTop;
            this.offsetY = -this.scrollY;
        } else if( this.hitBottom > bottomLimit ) {
            this.scrollY -= this.hitBottom - bottomLimit;
            this.offsetY = -this.scrollY;
        }
        
        this.itemPressed = false;
        // selecting false makes a later show() reset the menu rather than restore it.
        this.selecting    = false;
        // Uses currentMenu.selected, which onPointerPressed already set to the hit row.
        this.activateItem();
    }

    /**
     * Walks the rows above the selection using the geometry from render(). If the selected row's
     * top is above left + 2, scrollY rises by the gap; it never scrolls the other way. Example:
     * rowTop 10 with left 16 gives minTop 18, so scrollY grows by 8.
     */
    private void ensureItemVisibleTop()
    {
        int itemY;
        if( this.expanded == 1 ) {
            int panelHeight;
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
                if(( itemY = this.submenuY - ( panelHeight >> 1 )) < this.left )
                    itemY = this.left;

                if( itemY + panelHeight > this.bottom )
                    itemY -= itemY + panelHeight - this.bottom;

            } else {
                panelHeight = this.height;
                itemY = this.bottom - panelHeight + 1;
            }
        } else {
        	
            int panelHeight;
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
            } else {
                panelHeight = this.height;
            }
            itemY = this.bottom - panelHeight + 1;
        }

        // Must match the row geometry in render() and onPointerPressed().
        int rowTop = itemY + ( this.scrollY + 2 );
        int rowStep = this.itemHeight;
        int minTop = this.left + 2;
        int length = this.currentMenu.items.length;
        MenuItem item;
        
        for( int idx = 0; idx < length; idx++ ) {
            item = this.currentMenu.items[ idx ];
            if( idx == this.currentMenu.selected ) {
                if( rowTop < minTop ) {
                    this.scrollY += minTop - rowTop;
                    this.offsetY = -this.scrollY;
                }
                break;
            }
            
            if( item instanceof MenuSeparator ) {
                rowTop += this.itemHeight >> 1;
                rowStep = this.itemHeight;
            } else {
                rowTop += this.itemHeight;
                rowStep = this.itemHeight;
            }
        }
    }

    /**
     * Tracks a row bottom through the rows above the selection. If the selected row ends below
     * bottom, scrollY drops by the overshoot. Example: bottom 319 and a row bottom of 339 lower
     * scrollY by 20.
     */
    private void ensureItemVisibleBottom()
    {
        int itemY;
        if( this.expanded == 1 ) {
            int panelHeight;
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
                if(( itemY = this.submenuY - ( panelHeight >> 1 )) < this.left )
                    itemY = this.left;

                if( itemY + panelHeight > this.bottom )
                    itemY -= itemY + panelHeight - this.bottom;

            } else {
                panelHeight = this.height;
                itemY = this.bottom - panelHeight + 1;
            }
        } else {
            int panelHeight;
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
            } else {
                panelHeight = this.height;
            }
            itemY = this.bottom - panelHeight + 1;
        }

        int rowTop = itemY + ( this.scrollY + 2 );
        int rowBottom = rowTop + this.itemHeight - 1; // bottom
        int length = this.currentMenu.items.length;
        MenuItem item;
        for( int idx = 0; idx < length; idx++ ) {            
            item = this.currentMenu.items[ idx ];
            if( idx == this.currentMenu.selected ) {
                if( rowBottom > this.bottom ) {
                    this.scrollY -= rowBottom - this.bottom;
                    this.offsetY = -this.scrollY;
                }
                break;
            }
            
            if( item instanceof MenuSeparator ) {
                rowBottom += this.itemHeight >> 1;
            } else {
                rowBottom += this.itemHeight;
            }
        }
    }

    /**
     * SoftKey rows send their id to the owner. Any other row opens as a submenu: the parent is
     * kept in pendingMenu, submenuY is set to the centre of the selected row, scroll is reset, and
     * the child becomes currentMenu with its first row selected.
     */
    private void activateItem()
    {
        MenuItem item;
        if(( item = this.currentMenu.items[ this.currentMenu.selected ] ) instanceof SoftKey ) {
            int labelIndex = (( SoftKey )item ).id;
            this.owner.handleCommand( labelIndex );
        } else {           
            this.expanded = 1;
            this.pendingMenu  = this.currentMenu;
            Graphics2 gfx = this.canvas.getRenderer();
            
            if( !this.scrollable ) 
                gfx.setBounds( 0, this.bottom - this.contentHeight + 1, 0 
                            + this.menuWidth - 1, this.bottom );
            else 
                gfx.setBounds( 0, this.bottom - this.height + 1, 0 
                            + this.menuWidth - 1, this.bottom );

            int panelHeight, length = this.currentMenu.items.length;
            
            if( !this.scrollable )
                panelHeight = this.contentHeight;
            else
                panelHeight = this.height;
            
            // Example: bottom 319, panelHeight 100 and scrollY 0 give rowTop 220. With rows
            // SoftKey, separator, Menu (selected) and itemHeight 20, the walk reaches 250, so
            // submenuY is 260.
            int rowTop = this.bottom - panelHeight + 1 + this.scrollY;            
            int selectedLine = 0;
            MenuItem item2;
            
            // Vertical centre of the selected row anchors the submenu.
            for( int idx = 0; idx < length; idx++ ) {                
                item2 = this.currentMenu.items[ idx ];
                if( idx == this.currentMenu.selected ) {                    
                    selectedLine = rowTop + ( this.itemHeight >> 1 );
                    break;
                }
                
                if( item2 instanceof MenuSeparator )
                    rowTop += this.itemHeight >> 1;
                else
                    rowTop += this.itemHeight;
            }
            
            this.submenuY = selectedLine;
            this.scrollY = 0;
            this.offsetY   = 0;            
            // Every non-SoftKey row reaches this cast, so the selected row must be a Menu here.
            this.currentMenu  = (Menu )this.currentMenu.items[ this.currentMenu.selected ];
            this.currentMenu.selected = 0;            
            // The child is measured before render(), so scrollable and contentHeight describe the
            // submenu.
            this.layout();
            this.updateHint( true );
            this.render();
            this.canvas.flushRegion( 1 );
        }
    }

    /**
     * Returns the id of a selected SoftKey or Menu, or -1 for any other row such as a separator;
     * updateHint() and the help command rely on the -1.
     */
    private int getSelectedId()
    {
        MenuItem item;
        if(( item = this.currentMenu.items[ this.currentMenu.selected ] ) instanceof SoftKey )
            return (( SoftKey )item ).id;
        else if( item instanceof Menu )
            return (( Menu )item ).id;
        else
            return -1;
    }

    /**
     * Draws the frame, every row and, when scrollable, the scrollbar, then copies the menu area
     * out with drawBuffer; callers flush the region afterwards.
     */
    private void render()
    {        
        Graphics2 gfx = this.canvas.getRenderer();        
        int rowY    = 0, panelHeight, itemW, itemY;
        int length = this.currentMenu.items.length;
        int previewPaddingY, verseLineGapX, linePadding;

        if( this.expanded == 1 ) {            
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
                itemW = this.menuWidth;
                // Example: submenuY 300, contentHeight 100, left 16, bottom 319 give 250; 250 +
                // 100 overshoots 319 by 31, so the panel top becomes 219.
                if(( itemY = this.submenuY - ( panelHeight >> 1 )) < this.left )
                    itemY = this.left;

                if( itemY + panelHeight > this.bottom )
                    itemY -= itemY + panelHeight - this.bottom;

            } else {
                panelHeight = this.height;
                itemW = this.menuWidth - 10;
                itemY = this.bottom - panelHeight + 1;
            }            
            rowY    += 20;
            itemW -= 20;            
            // verseLineGapX is the label x, shifted 20 px in a submenu; previewPaddingY is the
            // label's offset below the row top.
            verseLineGapX = 20 + this.canvas.getContentX();            
            previewPaddingY = this.canvas.getFooterOffset() + this.canvas.getRowHeight() + gfx.alphaLimit;
        } else {
            
            if( !this.scrollable ) {
                panelHeight = this.contentHeight;
                itemW = this.menuWidth;
            } else {
                panelHeight = this.height;
                itemW = this.menuWidth - 10;
            }
            itemY = this.bottom - panelHeight + 1;            
            verseLineGapX = 0 + this.canvas.getContentX();
            previewPaddingY = this.canvas.getFooterOffset() + this.canvas.getRowHeight() + gfx.alphaLimit;
        }            

        // The clip spans the whole menu area plus two columns for the right-hand frame lines.
        gfx.setBounds( 0, this.left, this.right + 2, this.bottom );
        
        // Frames pair a black outer line with a 0xAAAAAA inner line. Capped menus add right edges,
        // submenus add left, bottom and right edges, and plain menus draw only the top pair.
        if( this.capped ) {
            gfx.fillColor = 0; // Black outer frame.
            gfx.drawHLine( rowY - 1, rowY + this.menuWidth + 1, itemY );
            gfx.fillColor = 0xAAAAAA;
            gfx.drawHLine( rowY, rowY + this.menuWidth - 1, itemY + 1 );
            if( this.expanded == 1 ) {                
                gfx.fillColor = 0xAAAAAA;
                gfx.drawVLine( rowY - 1, itemY + 1, itemY + panelHeight );
                gfx.fillColor = 0;
                gfx.drawVLine( rowY - 2, itemY, itemY + panelHeight + 1 );  
                gfx.fillColor = 0;
                gfx.drawHLine( rowY - 1, rowY + this.menuWidth + 1 - 20, itemY + panelHeight + 1 );
                gfx.fillColor = 0xAAAAAA;
                gfx.drawHLine( rowY, rowY + this.menuWidth - 20, itemY + panelHeight );
                gfx.fillColor = 0xAAAAAA;
                gfx.drawVLine( rowY + this.menuWidth - 20, itemY + 1, itemY + panelHeight );
                gfx.fillColor = 0;
                gfx.drawVLine( rowY + this.menuWidth + 1 - 20, itemY, itemY + panelHeight - 1 );
            } else {                
                gfx.fillColor = 0xAAAAAA;
                gfx.drawVLine( rowY + this.menuWidth, itemY + 1, itemY + panelHeight );
                gfx.fillColor = 0;
                gfx.drawVLine( rowY + this.menuWidth + 1, itemY, itemY + panelHeight - 1 );
            }
        } else if( this.expanded == 1 ) {
            // Submenu panel outline.
            gfx.fillColor = 0xAAAAAA;
            gfx.drawVLine( rowY - 1, itemY + 1, itemY + panelHeight );
            gfx.fillColor = 0;
            gfx.drawVLine( rowY - 2, itemY, itemY + panelHeight + 1 );           
            gfx.fillColor = 0;
            gfx.drawHLine( rowY - 1, rowY + this.menuWidth + 1, itemY + panelHeight+1 );
            gfx.fillColor = 0xAAAAAA;
            gfx.drawHLine( rowY, rowY + this.menuWidth - 1, itemY + panelHeight );
            gfx.fillColor = 0;
            gfx.drawHLine( rowY - 1, rowY + this.menuWidth, itemY );
            gfx.fillColor = 0xAAAAAA;
            gfx.drawHLine( rowY, rowY + this.menuWidth - 1, itemY + 1 );
        } else {                        
            gfx.fillColor = 0;
            gfx.drawHLine( rowY, rowY + this.menuWidth - 1, itemY );             
            gfx.fillColor = 0xAAAAAA;
            gfx.drawHLine( rowY, rowY + this.menuWidth - 1, itemY + 1 );        
        }

        // Same row origin as in the hit-testing and visibility methods.
        int rowTop = itemY + ( this.scrollY + 2 );
        MenuItem item2;
        int labelIndex, badge;
        char[] label;

        for( int idx = 0; idx < length; idx++ ) {            
            if(( item2 = this.currentMenu.items[ idx ] ) instanceof SoftKey ) {
                // normal items
                gfx.setBounds( rowY, this.left + 2, rowY + itemW - 1, this.bottom );
                // Selected rows get a vertical gradient and others a flat fill; textColor ends at
                // 0 for the selected row and 0xFFFFFF for others before the label is drawn.
                if( idx == this.currentMenu.selected ) {
                    // highlight selected item
                    gfx.textColor = 0x3333AA;
                    gfx.fillGradientV( 0xF8C490, 0xF89734, rowY, rowTop, itemW, this.itemHeight );                           
                    gfx.textColor = 0;
                } else {
                    // unselected items
                    gfx.textColor = 0x333333;
                    gfx.fillRect( rowY, rowTop, itemW, this.itemHeight );                                     
                    gfx.textColor = 0xFFFFFF;                    
                }

                labelIndex = (( SoftKey )item2 ).id;
                // A non-negative icon stops the label clip short of the badge area; without one,
                // only 3 px is kept clear.
                if(( badge = (( SoftKey )item2 ).icon ) >= 0 ) {
                    gfx.setBounds( rowY, this.left + 2, rowY + itemW - this.canvas.getContentX() 
                                 - ( gfx.alphaLimit + 8 ) - 2, this.bottom );

                    
                } else {
                    gfx.setBounds( rowY, this.left + 2, rowY + itemW - 3, this.bottom );
                }
                
                // Label text comes from Config.labels by id; null or empty entries draw nothing
                // but still take a full row.
                if( ( label = Config.labels[ labelIndex ]) != null && label.length > 0 )
                    gfx.drawText( label, verseLineGapX, rowTop + previewPaddingY );
                
                gfx.setBounds( rowY, this.left + 2, rowY + itemW - 1, this.bottom );
                
                // The badge is centred vertically: + binds before >>, so its top is rowTop +
                // itemHeight/2 - (alphaLimit + 6)/2. Example: itemHeight 20 and alphaLimit 10 give
                // rowTop + 2.
                if( badge >= 0 )
                    gfx.drawLabel( rowY + itemW - this.canvas.getContentX() - ( gfx.alphaLimit + 6 ), 
                                  rowTop + ( this.itemHeight >> 1 ) - ( gfx.alphaLimit + 6 >> 1 ), badge );

                
                rowTop += this.itemHeight;
            } else if( item2 instanceof Menu ) {
                
                // submenu items
                gfx.setBounds( rowY, this.left + 2, rowY + itemW - 1, this.bottom );
                if( idx != this.currentMenu.selected ) {
                    gfx.textColor = 0x333333;
                    gfx.fillRect( rowY, rowTop, itemW, this.itemHeight );                                     
                    gfx.textColor = 0xFFFFFF;
                } else {
                    gfx.textColor = 0x3333AA;
                    gfx.fillGradientV( 0xF8C490, 0xF89734, rowY, rowTop, itemW, this.itemHeight );                    
                    gfx.textColor = 0;
                }

                labelIndex = (( Menu )item2 ).id;                                
                // Submenu labels stop half a row plus 4 px before the right edge, leaving room for
                // the diamond marker.
                gfx.setBounds( rowY, this.left + 2, rowY + itemW - ( this.itemHeight >> 1 ) - 4, this.bottom );
                
                if( (label = Config.labels[ labelIndex ]) != null && label.length > 0 )                
                    gfx.drawText( label, verseLineGapX, rowTop + previewPaddingY );
                
                gfx.setBounds( rowY, this.left + 2, rowY + itemW - 1, this.bottom );
                // The diamond is inset from the row top by rowHeight + footerOffset, and its size
                // is the row height minus twice that inset.
                gfx.fillDiamond( rowY + itemW - ( this.itemHeight >> 1 ) - 2, 
                               rowTop + this.canvas.getRowHeight() + this.canvas.getFooterOffset(),
                               this.itemHeight - this.canvas.getRowHeight() - this.canvas.getRowHeight()
                               - this.canvas.getFooterOffset() - this.canvas.getFooterOffset() );
                rowTop += this.itemHeight;
            } else {                                
                gfx.setBounds( rowY, this.left + 2, rowY + itemW - 1, this.bottom );                               
                // Separators are half-height rows with a 1 px line across the middle.
                linePadding = this.itemHeight >> 1;                
                gfx.textColor = 0x333333;                
                gfx.fillRect( rowY, rowTop, itemW, linePadding );                
                gfx.fillColor = 0x888888;
                // Centered split line.
                int contentX = this.canvas.getContentX();
                // Subtraction binds before >>, so this is (menuWidth - 2*contentX - 1) / 2.
                // Example: menuWidth 480, contentX 4 give 235; the line runs dark at both ends and
                // light where the halves meet.
                int halfWidth = this.menuWidth - contentX - contentX - 1 >> 1;
                gfx.fillGradientH( 0x666666, 0xAAAAAA, rowY + contentX, rowTop + ( linePadding >> 1 ), halfWidth, 1 );
                gfx.fillGradientH( 0xAAAAAA, 0x666666, rowY + contentX + halfWidth, rowTop + ( linePadding >> 1 ), halfWidth, 1 );                                         
                rowTop += linePadding;
            }
        }       
        
        if( this.scrollable ) {
            gfx.setBounds( 0, this.left + 2, this.right, this.bottom );
            // The track top is 2 px below the panel top, past the divider.
            linePadding = this.bottom - panelHeight + 3;
            long scaledHeight = this.height << 16;

            int thumbOffset  = 0, gapY;

            // 16.16 fixed-point thumb size and position.
            if( this.contentHeight < this.height ) {                
                gapY = this.height;
            } else {
                // ratio is height/contentHeight in 16.16 fixed point; thumb length and offset are
                // scaled by it and rounded with +32768. Example: height 304, contentHeight 402
                // give ratio 49559, gapY 230, and for offsetY 98 a thumbOffset of 74, so the thumb
                // ends at 304.
                long ratio = ( scaledHeight << 32 ) / ( this.contentHeight << 16 ) >> 16;
                gapY = ( int )(( scaledHeight * ratio >> 16 ) + 32768L >> 16 );
                thumbOffset  = ( int )
                    ((( this.offsetY << 16 ) * ratio >> 16 ) + 32768L >> 16 );
            }           
                  
            gfx.textColor = 0x333333;
            // The 10 px strip freed from itemW holds the track, two light guide lines, and an 8 px
            // thumb.
            gfx.fillRect( rowY + itemW, linePadding, 10, this.height );    
            
            gfx.fillColor = 0xCCCCCC;
            gfx.drawVLine( rowY + itemW + 4, linePadding, linePadding + this.height );                       
            gfx.fillColor = 0xCCCCCC;
            gfx.drawVLine( rowY + itemW + 5, linePadding, linePadding + this.height );              
            gfx.fillGradientH( 0xCCCCCC, 0x888888, rowY + itemW + 1, linePadding + thumbOffset, 8, gapY );                                                              
        }

        // Capped frames and submenu outlines reach 2 px past menuWidth, so the copy widens to
        // include them.
        if( this.capped || this.expanded == 1 ) {
            canvas.drawBuffer( 0, this.left, this.menuWidth + 2, this.bottom - this.left + 1 );
        } else {
            canvas.drawBuffer( 0, this.left, this.menuWidth, this.bottom - this.left + 1 );
        }        
    }

    /**
     * forceReset re-runs init() before drawing, so the layout picks up a changed view size.
     */
    public final void invalidate( boolean forceReset )
    {
        if( forceReset )
            this.init();

        // Only render() runs here, with no flushRegion, unlike the input handlers.
        this.render();
    }
}
