/*
 * Shows one service template at a time on a full-width screen: a colour-0 strip at the top, a
 * "Service" banner, the template's description in a text area, and a spinner footer with the
 * template's name. setPages must run before init, which builds the five widgets from
 * pages[pageIndex]. show pushes script-stack entries and paints, and hide pops the same three
 * entries. Left and right keys and taps on the spinner move pageIndex within the array, refreshing
 * only the text area and the spinner label; other input goes to the text area. Command 2 applies
 * the chosen page to the controller before closing, while command 3 only closes.
 */
package unnamed;

/** Pages through service templates: a "Service" banner, the current template's
 * description in a text area and a spinner with its name to switch templates. */
public final class PageView extends EventAdapter
{
	private MainController controller;

	private GameScreen canvas;

	private Widget[] widgets;

	private int layoutPass;

	private int top;

	private int width;

	private int height;

	private ServiceTemplate[] pages;

	private int pageIndex;

	/**
	 * Page the view was opened on, kept so onCommand can tell whether the user moved to a
	 * different page.
	 */
	private int targetPage;

	private AreaPanel textArea;

	public PageView( MainController _controller, GameScreen _canvas )
	{
	
		// Fixed slots: 0 top strip, 1 banner, 2 backing panel, 3 text area, 4 spinner. The casts
		// in the event handlers rely on this order, and redraw paints in it.
		widgets = new Widget[ 5 ];

		pageIndex = 0;
		controller = _controller;
		canvas = _canvas;
	
	}

	public final void init()
	{
		int listHeight = canvas.getListHeight();

		int headerBottom = canvas.getHeaderBottom();
		
		layoutPass = 0;

		width = canvas.getViewWidth();
		
		// Layout width is capped at 640 pixels; narrower views use their full width.
		if ( width > 640 ) {
		
			width  = 640;
		
		}

		height = canvas.getViewHeight();
		
		// A tall view keeps a 360-pixel panel pinned to the bottom: view height 400 gives top 40.
		// A shorter view starts below a font-height strip: height 300 with font size 16 gives top
		// 16 and height 284.
		if ( height > 360 ) {

			top = height - 360;
			
			height = 360;
		
		} else {

			top = canvas.getFontSize();

			height -= top;
		
		}
		
		int y = top;

		int w = width;

		int h = height;
		
		int footerHeight = canvas.getFooterHeight() + 2;

		// setPages must have been called; an index outside the array throws here.
		ServiceTemplate page = pages[ pageIndex ];

		Background background = new Background( canvas );

		background.color = 0;

		// The strip spans the full view width, not the capped width.
		background.setBounds( 0, 0, canvas.getViewWidth(), canvas.getFontSize() );

		widgets[ 0 ] = background;

		Banner banner;

		( banner = new Banner( canvas ) ).setBounds( 0, y, w, headerBottom + listHeight + headerBottom + 2 );

		banner.setText( "Service".toCharArray() );

		widgets[ 1 ] = banner;

		y += banner.height;

		h -= banner.height;

		Panel2 panel;

		( panel = new Panel2( canvas ) ).setBounds( 0, y, w, h );

		widgets[ 2 ] = panel;

		textArea = null;

		AreaPanel area;

		( area = new AreaPanel( controller, canvas ) ).setBounds( 0, y, w, h - footerHeight );

		area.setHtml( page.getDescription() );

		widgets[ 3 ] = area;

		// The text area ends where the spinner footer begins, so both share the lower part of the
		// backing panel.
		y += h - footerHeight;

		Spinner spinner;

		( spinner = new Spinner( canvas ) ).setLabel( page.getName() );

		spinner.setBounds( 0, y, w, footerHeight );

		widgets[ 4 ] = spinner;

	}

	public final void setPages( ServiceTemplate[] templates )
	{
	
		pages = templates;
	
	}

	public final void setPageIndex( int index )
	{
	
		// Both indices start out equal; only pageIndex moves afterwards.
		targetPage = index;

		pageIndex = index;
	
	}

	public final void show()
	{
		ScriptStack stack;

		( stack = controller.getScriptStack() ).pushValue( 0 );

		stack.pushFrame( 2 );

		stack.pushJump( 3 );

		stack.render();

		redraw();

		canvas.flushRegion( 1 );
	
	}

	public final void hide()
	{
		ScriptStack stack;

		( stack = controller.getScriptStack() ).popValue();

		stack.popFrame();

		stack.popJump();
	
	}

	/**
	 * Left and right light up the spinner arrows; other keys go to the text area.
	 * The number keys 4 and 6 are not taken as left and right here.
	 */
	public final void onKeyPressed( int key )
	{
		int gameAction;

		int action = canvas.getGameAction( key );

		switch ( gameAction = action ) {

			/* Canvas.LEFT */
			case 2:
			
				// Key code 52 is the MIDP number key 4. If a device maps it to LEFT, it skips the
				// spinner and reaches the text area below.
				if ( key != 52 ) {

					Spinner spinner = ((Spinner)widgets[ 4 ]);
					
					spinner.leftActive = true;

					redraw();

					canvas.flushRegion( 1 );

					return;
				
				}

				break;
			
			/* Canvas.RIGHT */
			case 5:
			
				if ( key != 54 ) {

					Spinner spinner = ((Spinner)widgets[ 4 ]);
					
					spinner.rightActive = true;

					redraw();

					canvas.flushRegion( 1 );

					return;
				
				}

				break;

			default:
			
				break;

		}
	
		// Keys not consumed by the spinner reach the text area.
		if ( widgets[ 3 ] != null ) {

			( (AreaPanel)widgets[ 3 ] ).keyPressed( key );

		}
	
	}

	/**
	 * Releasing left or right switches to the previous or next page.
	 */
	public final void onKeyReleased( int key )
	{
		int gameAction;

		switch ( gameAction = canvas.getGameAction( key ) ) {

			/* Canvas.LEFT */
			case GameScreen.LEFT:
			
				// Release clears the arrow highlight set in onKeyPressed and moves one page.
				// Releases of other keys, including 4 and 6, are not passed on.
				if ( key != 52 ) {
					Spinner spinner = ((Spinner)widgets[ 4 ]);
					spinner.leftActive = false;
					prevPage();
					break;
				
				}

				break;
			
			/* Canvas.RIGHT */
			case GameScreen.RIGHT:
			
				if ( key != 54 ) {

					Spinner spinner = ((Spinner)widgets[ 4 ]);
					
					spinner.rightActive = false;

					nextPage();
				
				
				}

			default:
			
				break;

		}
	
	}
	
	public final void onKeyHeld( int key )
	{
		// Forwarded to the text area as a key release.
		if ( widgets[ 3 ] != null )
			((AreaPanel)widgets[ 3 ]).keyReleased( key );
	
	}

	public final void onPointerPressed( int x, int y )
	{
		if ( widgets[ 3 ] != null )
			((AreaPanel)widgets[ 3 ]).pointerPressed( x, y );
	
	}

	public final void onPointerDragged( int x, int y )
	{
		if ( widgets[ 3 ] != null )
			((AreaPanel)widgets[ 3 ]).pointerDragged( x, y );
	
	}

	/**
	 * A tap on the spinner arrows switches pages; elsewhere it goes to the text area.
	 */
	public final void onPointerReleased( int x, int y )
	{
		Spinner spinner = ((Spinner)widgets[ 4 ]);
		
		int button;

		// The bounds test is inclusive on all four edges.
		if ( x >= spinner.x && x <= spinner.x + spinner.width && y >= spinner.y && y <= spinner.y + spinner.height ) {

			// hitTest result 1 is the left arrow and 2 the right; any other value does nothing.
			// The arrow is highlighted and drawn before the page change and cleared after it, so
			// each tap flashes it.
			if ( ( button = spinner.hitTest( x ) ) != 1 ) {

				if ( button == 2 ) {

					spinner.rightActive = true;

					redraw();

					canvas.flushRegion( 1 );

					nextPage();

					spinner.rightActive = false;

					redraw();

					canvas.flushRegion( 1 );
				
				}
			
			} else {

				spinner.leftActive = true;

				redraw();

				canvas.flushRegion( 1 );

				prevPage();

				spinner.leftActive = false;

				redraw();

				canvas.flushRegion( 1 );
			
			}
		
		} else if ( widgets[ 3 ] != null ) {

			((AreaPanel)widgets[ 3 ]).pointerReleased();

		}
	
	}

	public final void onCommand( int command )
	{
		switch ( command ) {

			case 2:
			
				// Example: opened at page 1 and moved to page 3, page 1 is cleared, the
				// controller's viewIndex becomes 3 and page 3's menus are ensured. If the page did
				// not change, no state changes.
				if ( pageIndex != targetPage ) {

					pages[ targetPage ].clear();

					controller.viewIndex = pageIndex;

					pages[ pageIndex ].ensureMenus();

				}

			// Case 2 falls through to here, so both commands close the screen.
			case 3:
			
				controller.popScreen();
			
				break;

			default:
			
				break;

		}
	
	}

	private void prevPage()
	{
		// No wrap-around: at the first page only a redraw happens.
		if ( pageIndex > 0 ) {

			pageIndex--;

			ServiceTemplate page = pages[ pageIndex ];

			((AreaPanel)widgets[ 3 ]).setHtml( page.getDescription() );

			((Spinner)widgets[ 4 ]).setLabel( page.getName() );
		
		}
	
		redraw();
		
		canvas.flushRegion( 1 );
	
	}

	private void nextPage()
	{
		// No wrap-around: at the last page only a redraw happens.
		if ( pageIndex < pages.length - 1 ) {

			pageIndex++;

			ServiceTemplate page = pages[ pageIndex ];

			((AreaPanel)widgets[ 3 ]).setHtml( page.getDescription() );

			((Spinner)widgets[ 4 ]).setLabel( page.getName() );
		
		}
	
		redraw();

		canvas.flushRegion( 1 );

	}

	private void redraw()
	{
		Graphics2 renderer;

	    ( renderer = canvas.getRenderer() ).setBounds( 0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1 );

		// Painting follows slot order, so later widgets draw over earlier ones.
		for ( int i = 0; i < widgets.length; ++i ) {

			if ( widgets[ i ] != null ) {

				widgets[ i ].paint();
			
			}
		
		}

		// Copies the whole view; callers follow with flushRegion(1) to show it.
		canvas.drawBuffer( 0, 0, canvas.getViewWidth(), canvas.getViewHeight() );
	
	}

	public final void invalidate( boolean relayout )
	{
		if ( relayout ) {

			// Rebuilding uses the current view size and keeps pageIndex. Any arrow highlight is
			// lost because a new spinner is created.
			init();
		
		}

		redraw();
	
	}
	
}
