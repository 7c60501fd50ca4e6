/*
 * Shows a status panel anchored to the bottom of the view: a titled header with an eight-dot
 * indicator, a message text area, and a status row. When the controller's AdFetcher has a URL,
 * that row holds the fetcher's wrapped title and decoded image. init measures the message first
 * and then sizes the panel to fit it, so set the message before init or call invalidate(true)
 * afterwards to resize. show pushes script-stack entries, including value 204 when a URL exists;
 * onCommand handles command 204 by opening that URL, and hide pops the same entries. Drawing
 * paints the widgets into the renderer, writes the indicator dots straight into its pixel array,
 * copies the buffer and then draws the logo clipped to the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusScreen extends EventAdapter
{
	
    private MainController controller;

	private GameScreen canvas;
	
	/**
	 * Recreated on each init. Its logo field holds the decoded image, which draw and drawAll paint
	 * themselves after the buffer copy.
	 */
	private LogoWidget statusIcon;
	
	private Widget[] widgets;
	
	private int layoutPass;
		
	private int top;
	
	private int width;
	
	private int height;
	
	private AreaPanel messageBox;

	private Banner titleLabel;

	private char[] title;

	private char[] message;
	
	/**
	 * Eight frames of eight dot colours. Each row shifts the same pattern one dot along, so
	 * indexing by the player's frame index moves the highlight around the ring.
	 */
	private int[][] dotColors;
	
	private int dotIndex;

	/**
	 * Screen y of the logo, set in init just below the wrapped title in the status row.
	 */
	private int iconY;
	
    public StatusScreen( MainController _controller, GameScreen _canvas )
    {
    
        // Slots 0-10 hold the background, borders, frames, title, separators, message box, status
        // row and its bottom line. Slot 0 is the background, which draw skips.
        widgets = new Widget[ 11 ];
		            
		title = "Status".toCharArray();
    
        message = "".toCharArray();
    
		dotColors = new int[][]{
		{0xe06f00,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,0xffbd7d,0xff9a37},
		{0xff9a37,0xe06f00,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,0xffbd7d},
		{0xffbd7d,0xff9a37,0xe06f00,0xffffff,0xffffff,0xffffff,0xffffff,0xffffff},
		{0xffffff,0xffbd7d,0xff9a37,0xe06f00,0xffffff,0xffffff,0xffffff,0xffffff},
		{0xffffff,0xffffff,0xffbd7d,0xff9a37,0xe06f00,0xffffff,0xffffff,0xffffff},
		{0xffffff,0xffffff,0xffffff,0xffbd7d,0xff9a37,0xe06f00,0xffffff,0xffffff},
		{0xffffff,0xffffff,0xffffff,0xffffff,0xffbd7d,0xff9a37,0xe06f00,0xffffff},
		{0xffffff,0xffffff,0xffffff,0xffffff,0xffffff,0xffbd7d,0xff9a37,0xe06f00}};
		
        this.controller = _controller;
		
		this.canvas = _canvas;
		
    }

	/**
	 init()
		
		Constructs the layout and initializes widgets.
	*/	
    public final void init()
    {
	
        statusIcon = new LogoWidget( canvas, controller );

        AdFetcher updateWorker = controller.getAdFetcher();

        Graphics2 renderer = canvas.getRenderer();
		
        int listHeight = canvas.getListHeight();
		int headerBottom = canvas.getHeaderBottom();
		int lineSpacing = canvas.getLineSpacing();

		width = canvas.getViewWidth();

		int textHeight = 0;
		int rowHeight;

        // The status row is sized from the fetcher's content. Example: headerBottom 4, two wrapped
        // lines with listHeight 16 and a 40-pixel image give 4 + 32 + 4 + 40 = 80.
        if ( updateWorker != null && updateWorker.getUrl() != null ) {

			int imageHeight = 0;
		
            if ( updateWorker.getImageData() != null ) {

                // A failed decode is swallowed, leaving imageHeight 0 and no logo.
                try {
				
                    if ( statusIcon.logo == null ) {

                        statusIcon.logo = Image.createImage( updateWorker.getImageData(), 0, updateWorker.getImageData().length );
					
					}

                    if ( statusIcon.logo != null ) {

                        imageHeight += statusIcon.logo.getHeight();

                    }

                }

                catch ( Exception _ex ) {
				}

            }
			
            if ( updateWorker.getTitle() != null ) {

				// Wrapping uses the full view width minus two header-top margins, because the 640
				// cap is applied further down. renderer.lineCount then gives the number of wrapped
				// lines.
				renderer.wrapText( updateWorker.getTitle().toCharArray(), width - canvas.getHeaderTop() - canvas.getHeaderTop(), 3 );
            	
                textHeight += listHeight * renderer.lineCount;

            }
					
			rowHeight = headerBottom + textHeight + headerBottom + imageHeight;

		} else {
		
			// Without a URL the row is two line spacings tall, the same height the status icon
			// gets below.
			rowHeight = canvas.getLineSpacing() << 1;
		
		}		

		// Layout phase
		
		layoutPass = 0;

		top = canvas.getFontSize();

		height = canvas.getViewHeight() - top;
		
		if ( width > 640 ) {
			
			width = 640;
			
		}
		
		int headerHeight = headerBottom + listHeight + headerBottom + 2;
	
		messageBox = null;
		
		messageBox = new AreaPanel( controller, canvas );
		
		// These bounds are provisional, set only so the message can be laid out and measured; the
		// final bounds are set further down.
		messageBox.setBounds( 1, top + headerHeight, width - 2, height - 4 - headerHeight - ( lineSpacing << 1 ) );
		
		messageBox.setHtml( message );
		
		// the panel grows with the message but keeps room for at least three lines
		int contentHeight = messageBox.getContentHeight() + rowHeight;
		
		if ( contentHeight < lineSpacing * 3 + rowHeight ) {
			contentHeight = lineSpacing * 3 + rowHeight;
		}
		
		// The 4 covers the four one-pixel lines: top border, bottom border and two separators.
		// Example: content 30, lineSpacing 20, rowHeight 40, headerHeight 30 on a 320-pixel view:
		// the 100-pixel minimum wins, height is 134 and top is 186, so the panel sits on the
		// bottom edge.
		height = contentHeight + headerHeight + 4;
		
		top = canvas.getViewHeight() - height;
		
		// If the panel would not fit, it fills the whole view.
		if ( height > canvas.getViewHeight() ) {
			
			height = canvas.getViewHeight();
			top = 0;
		}

		int y = top;
		int w = width;
		int h = height;
	
        // Fills only the area above the panel.
        BackgroundWidget background;
		
		( background = new BackgroundWidget( canvas ) ).setBounds( 0, 0, canvas.getViewWidth(), canvas.getViewHeight() - height );
        widgets[ 0 ] = background;
		
        Line line = new Line( canvas );
		line.color = 0x000000;
		line.setPosition( 0, y, w );
        widgets[ 1 ] = line;
		
		y += 1;
		h -= 1;
				
        line = new Line( canvas );
		line.color = 0x000000;
		// The second line is drawn at the panel's bottom edge, h - 1 pixels down.
		line.setPosition( 0, y + h - 1, w );
        widgets[ 2 ] = line;

		h -= 1;

		// outline
		FrameWidget frame = new FrameWidget( canvas );
		frame.color = 0xaaaaaa;
		// Vertical frames sit at x 0 and at width - 1. After the two decrements, content starts at
		// x 1 and is width - 2 wide.
		frame.setPosition( 0, y, h );
        widgets[ 3 ] = frame;

		w -= 1;

		// frame
		frame = new FrameWidget( canvas );
		frame.color = 0xaaaaaa;
		frame.setPosition( w, y, h );
        widgets[ 4 ] = frame;
		
		w -= 1;
			
		titleLabel = null;
		
		( titleLabel = new Banner( canvas ) ).setBounds( 1, y, w, headerHeight );

		titleLabel.setText( title );

		widgets[ 5 ] = titleLabel;
		
		y += titleLabel.height;
		h -= titleLabel.height;

		// separator line
		line = new Line( canvas );
		line.color = 0xaaaaaa;
		line.setPosition( 1, y, w );
		widgets[ 6 ] = line;
		
		y += 1;
		h -= 1;
		
		// message
		messageBox.setBounds( 1, y, w, h - rowHeight - 1 );

		// The message box height works out to contentHeight - rowHeight, which is the measured
		// text height or three line spacings, whichever is larger.
		widgets[ 7 ] = messageBox;

		// status bar
		y += messageBox.height;
		
		// separator line			
		line = new Line( canvas );
		line.color = 0xaaaaaa;
		line.setPosition( 1, y, w - 1 );
		widgets[ 8 ] = line;
		
		y += 1;

		// status row
		if ( updateWorker != null && updateWorker.getUrl() != null ) {

			statusIcon.setBounds( 1, y, w, rowHeight );
			
			// Places the logo below the row's top margin and the wrapped title lines.
			iconY = y + headerBottom + textHeight;

            statusIcon.loadText();
			
		} else {
			
			statusIcon.setBounds( 1, y, w, canvas.getLineSpacing() << 1 );
			
		}
		widgets[ 9 ] = statusIcon;

		y += statusIcon.height;
		
		// status row bottom line
        line = new Line( canvas );
		line.color = 0xaaaaaa;
		line.setPosition( 1, y, w - 1 );
        // This last line lands on the same row as the black bottom border, top + height - 1.
        widgets[ 10 ] = line;
			
    }
    
	/**
	 setTitle(char[])
		
		Sets the title text.
	*/	
	public final void setTitle( char[] text )
	{
	
		title = text;
		
		// Before init there is no label; init picks up the stored title.
		if ( titleLabel != null )
		
			titleLabel.setText( text );
	
	}
	
	/**
	 setMessage(char[])
		
		Sets the main message text.
	*/	
	public final void setMessage( char[] text )
	{
	
		message = text;
		
		// Updates the text only; the panel keeps its measured height until invalidate(true).
		if ( messageBox != null )
		
			messageBox.setHtml( text );
	
	}
	
	/**
	 show()
	 */
	public final void show()
	{
        ScriptStack stack = controller.getScriptStack();

        // 204 is the same number that onCommand handles by opening the fetcher's URL.
        if ( controller.getAdFetcher() != null && controller.getAdFetcher().getUrl() != null ) {

            stack.pushValue( 204 );

        } else {

            stack.pushValue( 0 );

        }

        stack.pushFrame( 0 );

        stack.pushJump( 14 );
	
        stack.render();

        drawAll();
		
		canvas.flushRegion( 1 );

    }

	/**
	 hide()
		
		Revert on leaving scene.
	*/
    public final void hide()
	{
	
        // Pops the three entries pushed by show, so show and hide calls must be paired.
        ScriptStack stack = controller.getScriptStack();
		
		stack.popValue();
		stack.popFrame();
		stack.popJump();
	
	}

	/**
	 onKeyPressed(int)
		
		Forward key down event.
	*/		
	public final void onKeyPressed( int key )
	{
	
		if ( messageBox != null )
		
			messageBox.keyPressed( key );
	
	}
	
	/**
	 onKeyHeld(int)
		
		Forward key up event.
	*/		
	public final void onKeyHeld( int key )
	{
	
		if ( messageBox != null )
		
			messageBox.keyReleased( key );
	
	}
	
	/**
	 onPointerPressed(int x, int y)
		
		Forward pointer down event.
	*/		
	public final void onPointerPressed( int x, int y )
	{

		if ( messageBox != null )
		
			messageBox.pointerPressed( x, y );
	
	}
	/**
	 onPointerDragged(int x, int y)
		
		Forward pointer move event.
	*/		
	public final void onPointerDragged( int x, int y )
	{
	
		if ( messageBox != null )
		
			messageBox.pointerDragged( x, y );
	
	}
	
	/**
	 onPointerReleased(int x, int y)
		
		Forward pointer up event.
	*/		
	public final void onPointerReleased( int x, int y )
	{
        if ( messageBox != null )
		
			messageBox.pointerReleased();
	
	}
	
	/**
	 onCommand(int)
		
		Command 204 opens the update worker's URL, 24 finishes the
		message session; all others go to the controller.
	*/		
	public final void onCommand( int command )
	{
        switch ( command ) {
            case 204:
                // Any failure, including a missing fetcher, is ignored.
                try { controller.openUrl( controller.getAdFetcher().getUrl() ); }
                catch ( Exception _ex ) {
                }
                // Returning keeps these two commands from also reaching handleCommand.
                return;

            case 24:
                controller.getAdPlayer().finishSession();
                return;
        }
        controller.handleCommand( command );

	}
	
	/**
	 draw()
        
		Draws the view without its background widget.
	*/	
	public final void draw()
	{
	
        // Any exception, such as a frame index outside 0-7 in updateDots, ends the draw silently.
        try {

            Graphics2 renderer;

            ( renderer = canvas.getRenderer() ).setBounds( 0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1 );

            // Starts at 1 so the background above the panel is not repainted.
            for ( int i = 1; i < widgets.length; ++i ) {

                if ( widgets[ i ] != null ) widgets[ i ].paint();

            }

            // The dots are written into the renderer's pixels, so they must come before the buffer
            // copy.
            updateDots();
            canvas.drawBuffer( 0, 0, canvas.getViewWidth(), canvas.getViewHeight() );
			
			Graphics g = canvas.getBufferGraphics();
			
			Image logo;
            
			// The logo goes through the buffer's Graphics after the copy, clipped to the panel and
			// centred horizontally; width 240 with a 100-pixel logo gives x 70. The previous clip
			// is restored afterwards.
			if ( statusIcon != null && (logo = statusIcon.logo) != null ) {
				
				// render clipped logo
				int origClipX = g.getClipX();
				int origClipY = g.getClipY();
				int origClipW = g.getClipWidth();
				int origClipH = g.getClipHeight();
				
				g.setClip( 0, top, width, height );
				g.drawImage( logo, width / 2 - logo.getWidth() / 2, iconY, 0 );
				g.setClip( origClipX, origClipY, origClipW, origClipH );
			}

        } catch ( Exception _ex ) {
		}
	
    }
		
    private void drawAll()
    {
        // Same sequence as draw, and exceptions are swallowed the same way.
        try {

            Graphics2 renderer;

            ( renderer = canvas.getRenderer() ).setBounds( 0, 0, canvas.getViewWidth() - 1, canvas.getViewHeight() - 1 );

            // Unlike draw, this loop includes the background in slot 0.
            for ( int i = 0; i < widgets.length; ++i ) {

                if ( widgets[ i ] != null ) widgets[ i ].paint();

            }

            updateDots();
            canvas.drawBuffer( 0, 0, canvas.getViewWidth(), canvas.getViewHeight() );
			
			Graphics g = canvas.getBufferGraphics();
			
			Image logo;
            
			if ( statusIcon != null && (logo = statusIcon.logo) != null ) {
				
				// render clipped logo
				int origClipX = g.getClipX();
				int origClipY = g.getClipY();
				int origClipW = g.getClipWidth();
				int origClipH = g.getClipHeight();
				
				g.setClip( 0, top, width, height );
				g.drawImage( logo, width / 2 - logo.getWidth() / 2, iconY, 0 );
				g.setClip( origClipX, origClipY, origClipW, origClipH );
			}

        } catch ( Exception _ex ) {
		}
	
    }
	
	public final void invalidate( boolean relayout )
	{
	
		if ( relayout )
		
			init();
			
		// relayout rebuilds every widget, including a new status icon.
		drawAll();
	
	}

	/**
	 Draws the eight-dot activity indicator in the title bar,
	 unless the message box is in state 5.
	*/
    private void updateDots()
	{
	
        Graphics2 renderer = canvas.getRenderer();

        if ( controller.getAdPlayer().state == 5 ) {
			return;
        }

        // The frame index selects the colour row and must be 0 to 7.
        dotIndex = controller.getAdPlayer().frameIndex;

        // The indicator sits 20 pixels left of the capped width's right edge, and y is the middle
        // of the title's text band.
        int x = 0 + width - 20;

        int y = top + canvas.getHeaderBottom() + 2 + ( canvas.getListHeight() >> 1 );

        // The eight offsets trace a ring from x to x + 9, starting at the left point and running
        // through top, right and bottom. Dot k takes column k of the current row.
        drawDot( x, y, 2, 2, dotColors[ dotIndex ][ 0 ], renderer );
        drawDot( x + 1, y - 3, 2, 2, dotColors[ dotIndex ][ 1 ], renderer );
        drawDot( x + 4, y - 4, 2, 2, dotColors[ dotIndex ][ 2 ], renderer );
        drawDot( x + 7, y - 3, 2, 2, dotColors[ dotIndex ][ 3 ], renderer );
        drawDot( x + 8, y, 2, 2, dotColors[ dotIndex ][ 4 ], renderer );
        drawDot( x + 7, y + 3, 2, 2, dotColors[ dotIndex ][ 5 ], renderer );
        drawDot( x + 4, y + 4, 2, 2, dotColors[ dotIndex ][ 6 ], renderer );
        drawDot( x + 1, y + 3, 2, 2, dotColors[ dotIndex ][ 7 ], renderer );
	
    }

	/**
	 Writes the outline of a 2x2 dot straight into the renderer's pixel buffer.
	*/
	private void drawDot( int x, int y, int w, int h, int color, Graphics2 g ) {
            
		int dot00X = x;
        int dot00Y = y;

        // The dot covers columns x to x + 1 and rows y to y + 1.
        int dot01X = x + 2 - 1;
        int dot01Y = y + 2 - 1;

		// Rows are indexed with the buffer's width, which may differ from the view width.
		int stride = canvas.getBufferWidth();
		
		int[] pixels = g.pixels;
		
		int row0 = stride * dot00Y;
        
		int row1 = stride * dot01Y;

        // Fills the top and bottom rows; for a 2-pixel dot these cover all four pixels.
        for ( int px = dot00X; px <= dot01X; ++px ) { 
            
			// A position outside the array throws, and the calling draw method's catch absorbs it.
			pixels[ px + row0 ] = color; 
			pixels[ px + row1 ] = color;
		}

        // Runs from y + 1 to y, so it draws nothing for a 2-pixel dot.
        for ( int py = dot00Y + 1; py <= dot01Y - 1; ++py ) { 
			
			pixels[ dot00X + stride * py ] = color; 
			
			pixels[ dot01X + stride * py ] = color; 
		}

	}
	
}
