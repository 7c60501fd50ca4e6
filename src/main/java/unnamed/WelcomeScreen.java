/*
 * Builds a welcome screen with a background strip, a caption and a scrolling column of spacers,
 * two explanatory texts and two right-aligned buttons, all worded by variant. onItemSelected()
 * keeps activeChoice in step with the scroll box selection, and command 2 opens the account form
 * chosen by that index, replacing this screen. show() pushes soft-key entries on the host's script
 * stack and then presses the selected cell; hide() releases the cell and then pops the entries.
 * init() must run before show(), hide() or a command, since they use the scroll box it creates.
 */
package unnamed;

/**
 * Start screen with two action buttons whose labels and targets swap by variant: 1 offers sign-up
 * first, 2 offers sign-in first. Set variant before init(), because init() reads it.
 */
public final class WelcomeScreen extends EventAdapter implements ActionListener {

   // Constants - items[] indices
   private final int IDS_WELCOME  = 0;
   private final int IDS_CAPTION  = 1;
   private final int IDS_BUTTONS  = 2;

   // Fields
   private MainController      host;
   private GameScreen       screen;
   private Widget[]                            //  Widget items
   items          = new Widget[ 3 ];
   private int                          yOffset;
   private int                          xOffset;
   private int                             width;
   private int                            height;
   /**
    * Index of the selected scroll box item. Counting the addItem calls in init() from zero, the
    * buttons sit at 3 and 7, the two values onCommand() checks, so the first button starts
    * selected.
    */
   private int                    activeChoice = 3;
   private ScrollBox                      menu;
   private ButtonWidget           signInButton;
   private ButtonWidget           signUpButton;
   /**
    * Only values 1 and 2 set any text, so any other value leaves the caption, both texts and both
    * button labels unset.
    */
   public  int                         variant;

   
 
   //  Constructor
   public WelcomeScreen( MainController host, GameScreen screen ) {
      this.host       = host;
      this.screen = screen;
   }


   // Functional methods
   public final void init() {
      //  Calculate UI dimensions
         screen.getRenderer();
         int textHeight  = screen.getListHeight();
         int lineSpacing = screen.getLineSpacing();
         int itemSpace   = screen.getHeaderBottom();
         int hSpace      = screen.getRowHeight();
         int hPad        = screen.getContentX();

         xOffset         = 0;
         width           = screen.getViewWidth();
         if( width>640         ) width = 640;
         height          = screen.getViewHeight();
         // Width is capped at 640 and height at 360, with any extra height placed above the
         // content; below 360 the content starts one font-size strip down.
         if( height>360        ) { yOffset = height-360;
                                   height  = 360;          }
         else                    { yOffset = screen.getFontSize();
                                   height -= yOffset;      }
      //  Prepare background widget
         Background thisBG;
         items  [ IDS_WELCOME] = (thisBG    = new Background( screen )            );
         thisBG.color = 0;
         thisBG.setBounds( 0  , 0 , screen.getViewWidth(), screen.getFontSize() );
      //  Prepare title widget
         Banner caption;
         items  [IDS_CAPTION ] = (caption = new Banner( screen ));
         // Caption height is the text height plus itemSpace on both sides plus 2.
         caption.setBounds(0,
         yOffset,
         width,
         itemSpace+
         textHeight+
         itemSpace+2);
         if( variant==1 ) {
             caption.setText( "Get started".toCharArray() );
         } else if( variant==2 ) {
             caption.setText( "Info".toCharArray() );
         }
         yOffset += caption.height;
         height  -= caption.height;
      //  Prepare ScrollBox
         menu     = null;
         menu     = new ScrollBox( screen, host );
         menu.setListener( this );
         menu.setBounds(0, yOffset,width,height);
         items   [IDS_BUTTONS] = menu;
         height            = menu.height;
         // This selection runs on an empty box; it is repeated once all the items are added.
         menu.selectItem(activeChoice);
         char[] text;
         TextItem tl; 
         // menuY is the running top of the next item inside the scroll box, advanced by each
         // item's height.
         int menuY = 0;
          
         //  Prepare menu spacer
         Spacer spacer;
         spacer = new Spacer( screen );
         spacer.setBounds( 0, menuY, width, hSpace );
         menu.addItem  ( spacer );
         menuY += spacer.height;
          
         //  Prepare textitem 1
         tl = new TextItem( screen );
         if( variant==1 ) {
            text = ("If you don't have an account with us - sign-up" +
                    " and join us - it free.").toCharArray();
             tl.setText( text );
          } else if( variant==2 ) {
            text ="You need to be signed-in.".toCharArray();
             tl.setText(text);
          }
          // Text height is measured at the full width, so the item's height follows its text.
          tl.setBounds(0 ,menuY, width, tl.measureHeight(width));
          menu.addItem (tl);
          menuY += tl.height;
             
          //  Prepare menu spacer
          spacer = new Spacer( screen );
          spacer.setBounds( 0, menuY, width, hSpace );
          menu.addItem  ( spacer );
          menuY += spacer.height;
          char[] signUp = null;
             //  Prepare sign-up button
          signUpButton = null;
          signUpButton = new ButtonWidget( screen );
          if( variant==1 ) {
              signUp = "Sign-up".toCharArray();
          } else if( variant==2 ) {
              signUp = "Sign-in".toCharArray();
          }
          signUpButton.setLabel( signUp );
          int bw = signUpButton.getLabelWidth();
          // Button width is the label plus hPad on both sides plus 10, and the x value puts its
          // right edge hPad from the right. Width 320, label 60 and hPad 8 give bw 86 at x 226;
          // the height is lineSpacing plus 10.
          bw += hPad+hPad+10;
          signUpButton.setBounds(width+0-bw-hPad,
          menuY,
          bw,
          lineSpacing+10);
          menu.addItem( signUpButton );
          menuY += signUpButton.height;
             
          //  Prepare menu spacer
          spacer = new Spacer( screen );
          spacer.setBounds( 0, menuY, width, hSpace );
          menu.addItem  ( spacer );
          menuY += spacer.height;
             
             
      //  Prepare textitem 2
          tl = new TextItem( screen );
          if( variant==1 ) {
              text = ("If you already have an account with us - just sign" +
                      "-in again").toCharArray();
             tl.setText( text );
          } else if( variant==2 ) {
              text =("If you don't have an account with us " +
                     "- sign-up and join us - it free.").toCharArray();
             tl.setText(text);
          }
          tl.setBounds(0  ,menuY, width, tl.measureHeight(width));
          menu.addItem  (tl);
          menuY += tl.height;
             
          //  Prepare menu spacer
          spacer = new Spacer( screen );
          spacer.setBounds( 0, menuY, width, hSpace );
          menu.addItem  ( spacer );
          menuY += spacer.height;
      //  Prepare sign-in button
          signInButton = null;
          signInButton = new ButtonWidget( screen );
          char[] signIn = null;
          if( variant==1 ) {
              signIn = "Sign-in".toCharArray();
          } else if( variant==2 ) {
              signIn = "Sign-up".toCharArray();
          }
          signInButton.setLabel( signIn );
          bw = signInButton.getLabelWidth();
          bw += hPad+hPad+10;
          signInButton.setBounds(width+0-bw-hPad,
          menuY,
          bw,
          lineSpacing+10);
          menu.addItem( signInButton );
          menuY += signInButton.height;
   
          //  Prepare menu spacer
          spacer = new Spacer( screen );
          spacer.setBounds( 0, menuY, width, hSpace );
          menu.addItem  ( spacer );
      //  Layout ScrollBox cells
         menu.selectItem(activeChoice);
         menu.layout();
   }

    public final void show() {
        ScriptStack jsr = host.getScriptStack();
        // Frame 2 matches the onCommand() case that opens the form; hide() pops all three entries.
        jsr.pushValue(0);
        jsr.pushFrame(2);
        jsr.pushJump(3);
        jsr.render();
        int lastKeyEvent = activeChoice;
        this.activeChoice = lastKeyEvent;
        repaintAll();
        // The selected cell is shown pressed after the repaint.
        Widget cell = menu.getItem(activeChoice);
        cell.press();
        screen.flushRegion( 1 );
    }


    public final void hide() {
        Widget cell = menu.getItem(activeChoice);
        cell.release();
        ScriptStack jsr = host.getScriptStack();
        jsr.popValue();
        jsr.popFrame();
        jsr.popJump();
    }



    /** Handle key event
     *  @param keyCode the key code
     */
    public final void onKeyPressed(int keyCode) {
        if( menu!=null ) menu.handleKey( keyCode );
    }



    public final void onKeyHeld(int keyCode) {
        if( menu!=null ) menu.handleKeys( keyCode );
    }


    public final void onPointerPressed(int x, int y) {
        if(menu != null) menu.pressAt(x, y);
    }
    public final void onPointerDragged(int x, int y) {
        if(menu != null) menu.dragTo(x, y);
    }
    public final void onPointerReleased(int x, int y) {
        if(menu != null) menu.release( x, y );
    }
    public final void onItemAction(int p1, int p2, int p3, int p4) {
        // Only p4 equal to 2 triggers a center soft-key press; other values are ignored.
        if(p4==2) host.pressCenterSoftKey();
    }

   //  Set activeChoice field
   public final void onItemSelected( int activeChoice ) {
            this.activeChoice = activeChoice;
   }

   //  Command handler
   public final void onCommand( int command ) {
      // Command 2 opens the account form for whichever button is selected. The mode pairs mirror
      // the label swap made in init().
      switch( command ) {
      case 2: {
        // Mode 1 always goes with the button labelled "Sign-up" and mode 4 with "Sign-in": variant
        // 1 maps 3 to 1 and 7 to 4, and variant 2 does the reverse. Any other selection leaves
        // command 2 without effect.
        if( activeChoice==3 ) {
            AccountFormScreen form =
            new AccountFormScreen(
            host, this.screen );
              if( variant==1 ) form.setMode(1);
              else if( variant==2 ) form.setMode(4);
            form.init();
            host.replaceScreen( form );
         }
      
         else if( activeChoice==7 ) {
            AccountFormScreen form =
            new AccountFormScreen(
            host, this.screen );
              if( variant==1 ) form.setMode(4);
              else if( variant==2 ) form.setMode(1);
            form.init();
            host.replaceScreen( form );
         }
         break;
      }   
      case 63: {
         // 63 and every unlisted command pass to the host unchanged.
         host.handleCommand( command );
         break;
      }
      default: {
            host.handleCommand( command );
    }
   }
   }


   // Private methods..
   private void repaintAll() {
      Graphics2 g = screen.getRenderer() ;
               // Blanks the full view, paints the background, caption and scroll box in that
               // order, then draws the buffer over the whole view.
               g.fillRegionWithBlank( 0,   0,
                      screen.getViewWidth  ()  - 1,
                      screen.getViewHeight ()  - 1 );
      for( int k=0; k<3; k++)
         if( items   [k]!=null ) items[k].paint();
      screen.drawBuffer( 0, 0,
                        screen.getViewWidth(), screen.getViewHeight() );
   }



   /**
    * A first-time redraw rebuilds the layout. The scroll offset is read before init() and
    * restored after, so a rebuild keeps the user's position.
    */
   public final void invalidate(boolean isFirstTime) {
      if( isFirstTime ) {
         int scrollPos = 0;
         if( this.menu   !=null )
            scrollPos = this.menu  .getScrollOffset ();
         init();
         if( this.menu   !=null )
            this.menu  .setScrollOffset (scrollPos);
      }
      repaintAll();
   }


}
