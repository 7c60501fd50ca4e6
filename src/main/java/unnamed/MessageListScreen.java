/*
 * Shows received messages as a list headed by a "Refresh list" row, with the newest messages
 * first, and routes the soft keys and commands for that list. init() lays out a background strip,
 * a title banner and the list. buildMessageItems() fills the list and keeps msgs aligned index for
 * index with its rows. Each selection change rewrites the value and frame entries on the host's
 * script stack, so row 0 offers a refresh and message rows offer a menu and details; onCommand()
 * then acts on those numbers. Update requests go through the host, and the callbacks use
 * retriesCount to retry before they end the progress session with an offline prompt or the last
 * error.
 */
package unnamed;

public final class MessageListScreen extends EventAdapter
implements SelectionListener, TickListener, MenuListener {
   /**
    * Equals 63. It is the context menu id and the soft-key value pushed while a message row is
    * selected, which matches the case 63 branch of onCommand().
    */
   private final int ACTION_63         = 0x3F;

   // Fields
   private MainController      host;
   private Menu            contextMenu;
   private GameScreen           screen;
   /**
    * Counts retries of the current update request. It is reset to 0 when a request starts or gives
    * up, and onRefreshAt() and onSelectIndex() read it to decide whether to try again.
    */
   private int                   retriesCount;
   private ListWidget          messageList;
   private int                       xOffset;
   private int                       yOffset;
   /**
    * The last selected list index, kept so show() can restore the soft keys for the row that was
    * selected before.
    */
   private int                      mode;
   private int                     width;
   private int                     height;

   //  Constants - items[] indices
   private final int IDS_TITLE        = 1;
   private final int IDS_LIST         = 2;

   /**
    * Painted in index order by repaintAll(): the background at 0, then the title, then the list,
    * so later widgets draw over earlier ones.
    */
   private Widget[]items          = new Widget[ 3 ];
   /**
    * Message records parallel to the list rows, so msgs[i] is the record shown in row i. Slot 0
    * belongs to the "Refresh list" row, is never filled and stays null.
    */
   private Object[] msgs;

   //  Constructor
   public MessageListScreen( MainController host,
                            GameScreen screen ) {
      this.host    = host;
      this.screen = screen;
   }


   //  Functional methods
   public final void init() {
      // The context menu is built only once and survives later init() calls from invalidate(). Its
      // two soft-key values, 0x85 and 0x40, are 133 and 64, the same numbers that onCommand()
      // handles.
      if( contextMenu==null ) {
             //  Prepare action menu
             contextMenu = new Menu();
             contextMenu.id = ACTION_63;
             contextMenu.items = new MenuItem[2];
             contextMenu.items[0] = new SoftKey(0x85);
             contextMenu.items[1] = new SoftKey(0x40);
      }
      int textHeight  = screen.getListHeight();
      int itemSpace   = screen.getHeaderBottom();

      xOffset         = 0;
      width           = screen.getViewWidth();
      // Width is capped at 640 and height at 360, with any extra height placed above the content;
      // a 480-high view gives yOffset 120 and height 360. A smaller view instead starts one
      // font-size strip down.
      if( width>640         ) width = 640;
      height          = screen.getViewHeight();
      if( height>360        ) { yOffset = height-360;
                                height  = 360;          }
      else                    { yOffset = screen.getFontSize();
                                height -= yOffset;      }
      //  Prepare background widget
         Background thisBG;
         items  [ 0] = (thisBG     = new Background( screen ));
         thisBG.color = 0;
         thisBG.setBounds( 0  , 0 , screen.getViewWidth(), screen.getFontSize() );
      //  Prepare title widget
         Banner title;
         items  [IDS_TITLE]  = (title     = new Banner( screen ));
         // Title height is the text height plus itemSpace above and below plus 2 pixels; the
         // offset and remaining height then move past it, so the list fills what is left.
         title .setBounds (0, yOffset,
                               width,
                               itemSpace+
                               textHeight+
                               itemSpace+2);
         title.setText("Received messages".toCharArray() );
         yOffset += title.height;
         height  -= title.height;
      //  Prepare messages ListBox
         messageList  = null;
         // The list must exist before buildMessageItems() runs, because the empty case writes its
         // hints and visible count straight into messageList.
         messageList  = new ListWidget( host, screen );
         messageList.setListener(this);
         messageList.setBounds(0, yOffset,width,height);

         MenuItem[] menuItems = buildMessageItems();

         messageList.setItems( menuItems );
         items    [IDS_LIST]        = messageList;
   }

   public final void show() {
      ScriptStack jsr = host.getScriptStack();
                     // Three entries go on the host's script stack, and jump 24 is the onCommand()
                     // case that pops this screen; hide() pops exactly these three.
                     jsr.pushValue(0);        //  OK action
                     jsr.pushFrame(0);        //  Back action
                     jsr.pushJump(24);
                     // Replays the stored selection, which swaps the value and frame just pushed
                     // for the pair that fits the selected row.
                     onSelectionChanged(mode);
         repaintAll();
         screen.flushRegion(1);
      // enabled (new messages) is cleared first, so the check below depends only on flag (new
      // invitations). With neither left, the map's alert flag is cleared and the view refreshed.
      host.getSettingsStore().enabled = false;
         if( !(host.getSettingsStore().flag) &&
             !(host.getSettingsStore().enabled) ) {
                if( host.getMapScreen().requestHandled ) {
                    host.getMapScreen().requestHandled = false;
                    host.refreshCurrentView();
                }
            }
   }




   public final void hide() {
      // onSelectionChanged() always pops before it pushes, so the stack depth show() set is
      // unchanged and one pop of each kind removes its entries.
      ScriptStack jsr = host.getScriptStack();
                     jsr.popValue();
                     jsr.popFrame();
                     jsr.popJump();
   }



   public final void onItemActivated( int cause ) {
              // Activating a row goes through the same path as pressing the center soft key.
              host.pressCenterSoftKey();
   }


   public final void onSelectionChanged( int value ) {
      mode = value;
      ScriptStack jsr = host.getScriptStack();
      // Row 0 is the "Refresh list" row and gets frame 0x7c, which is 124, the command that starts
      // an update. A message row gets the context menu, value 63 and frame 0x6a, which is 106, the
      // details command. Both branches pop one value and one frame before pushing, so the stack
      // depth stays fixed.
      if( value==0 ) {
                                  jsr.popValue();
                                  jsr.pushValue(0);        //  OK
                                  jsr.popFrame();
                                  jsr.pushFrame(0x7c);     //  Reload list
                                  jsr.render();
         return;
      } else {
         host.getMenuScreen().setMenu(contextMenu);
         host.getMenuScreen().requestRepaint(true);

                                  jsr.popValue();
                                  jsr.pushValue(ACTION_63);      //  Show menu
                                  jsr.popFrame();
                                  jsr.pushFrame(0x6a);           //  Show details
                                  jsr.render();
         return;
      }
   }



   /** Handle key event
    *  @param keyCode the key code
    */
   public final void onKeyPressed( int keyCode) {
      // These null checks drop any input that arrives before init() has built the list.
      if( messageList!=null ) messageList.keyPressed( keyCode );
   }
   public final void onKeyReleased(int p1) {
      if( messageList!=null ) {
         messageList.resetKeyCycle();
      }
   }
   public final void onKeyHeld( int keyCode ) {
      if( messageList !=null ) messageList.handleKeyActions( keyCode );
   }



   public final void onPointerPressed( int x, int y ) {
      if( messageList !=null ) messageList.pointerPressed( x, y );
   }
   public final void onPointerDragged( int x, int y ) {
      if( messageList !=null ) messageList.pointerDragged( x, y );
   }
   public final void onPointerReleased( int x, int y ) {
      // Only the x position is passed on release.
      if( messageList !=null ) messageList.pointerReleased( x );
   }


   public final void onCommand( int command ) {
      switch( command ) {
      //
      case 24: {
         // 24 is the jump pushed in show(), the back action.
         host.popScreen();
         return;
      }
      //
      case 63: {
         host.handleCommand( command );
         return;
      }
      //
      case 64: {
           // Opens a blank composer of type 1 that replaces this screen rather than stacking over
           // it.
           MessageComposer composer = new
           MessageComposer( host, this.screen );
                           composer.setType( 1 );
                           composer.init();
                           host.replaceScreen( composer );
          return;
      }
      case 106: {

                    // These defaults, empty strings and time 0, stay in place when the selected
                    // slot of msgs is null, as it is for row 0.
                    String msg     = "";
                    String from    = "";
                    long   stamp   = 0;
                    ItemRecord currentMessageItem;

                    if((currentMessageItem=(ItemRecord)msgs[messageList.getSelectedIndex()]) != null)  {
                         msg   = String.valueOf( currentMessageItem.text );
                         from  = String.valueOf( currentMessageItem.name );
                         stamp = currentMessageItem.time;
                    }
                          MessageScreen dialog = host.getMessageScreen();
                                  dialog.autoHeight = true;
                                  dialog.setTitle( "Details".toCharArray() );

                                  // Builds markup for the message screen with three headed
                                  // sections: the text, the sender and the time rendered by
                                  // GeoUtil.timeAgo(stamp).
                                  String text = new StringBuffer().append(
                                  "<s2>" +
                                  "<p>" +
                                  "Message:" +
                                  "<ul>" +
                                  "<ji>"  +
                                  msg  +
                                  "</li>" +
                                  "</ul>" +
                                  "<br>" +
                                  "<s2>" +
                                  "From:" +
                                  "<ul>" +
                                  "<ji>"  +
                                  from +
                                  "</li>" +
                                  "</ul>" +
                                  "<br>" +
                                  "<s2>" +
                                  "Time:" +
                                  "<ul>" +
                                  "<ji>" +
                                  com.belrera.util.GeoUtil.timeAgo(stamp)
                                  + "</li>" +
                                  "</ul>" +
                                  "</p>" +
                                  "<s2>"
                                  ).toString();
                    dialog.setBody(text.toCharArray());
                           dialog.init();
                           // The dialog is pushed rather than replacing this screen, so closing it
                           // returns to the list.
                           host.pushScreen( dialog );
         return;
      }
      case 124: {
                     // Opens a progress session labelled "Info", resets the retry count and starts
                     // the request through the host; onRefreshAt() calls the same host method for
                     // its single retry.
                     AdPlayer box = host.getAdPlayer();
                     box.setLabel( "Info".toCharArray() );
                     box.setHint(("<s2><p>Getting updates..." +
                                  "</p><s2>").toCharArray());
                     box.startSession();
                     this.retriesCount = 0;
                                 this.host.
                                 abortAndNotify(this);
         break;
      }
      case 133: {
                                 // The reply composer uses type 2 and replaces this screen.
                                 ItemRecord selected =
                                 (ItemRecord)msgs[messageList.getSelectedIndex()];
                                 MessageComposer composer = new
                                 MessageComposer( host, this.screen );
                                 composer.setType( 2 );
                                 SettingsStore pack = host.getSettingsStore();
                                 MapRecord[] records = pack.items;
                                 int size = records.length;
                                 // Only the first friend whose user id equals the message's sender id
                                 // is preselected. With no match, nothing is selected.
                                 boolean[] selection = new boolean[ size ];
                                 for( int i=0; i<size; i++)
                                    if( records[i].userId==selected.id
                                    ) { selection[i]=true; break; }
                                 composer.setSelected( selection );
                                 composer.init();
                                 host.replaceScreen( composer );
                    return;
      }
      default:
         break;
      } // end switch( command )
   }

   // PRIVATE METHODS
   //
   private void repaintAll() {
            Graphics2 g = screen.getRenderer() ;
                     // Sets the clip to the whole view, blanks it, paints the three widgets in
                     // index order, then draws the buffer over the full view.
                     g .setBounds( 0,   0, screen.getViewWidth() - 1, screen.getViewHeight() - 1 );
                     g .fillRegionWithBlank( 0,   0, screen.getViewWidth() - 1,
                                             screen.getViewHeight() - 1 );
      for( int k=0; k<3; k++)
            if( items[k]!=null ) items[k].paint();
                           screen.drawBuffer( 0, 0,
             screen.getViewWidth(), screen.getViewHeight() );
   }



   public final void invalidate( boolean isFirstTime ) {
      if( isFirstTime ) {
         // A first-time redraw rebuilds the layout with init(). The selected row is read before
         // the rebuild and restored after it, so the user keeps their place; other calls only
         // repaint.
         int selectedPos = 0;
         if( messageList !=null )
             selectedPos = messageList.getSelectedIndex();
                                     init();
         if( messageList !=null )
              messageList.setSelectedIndex(selectedPos);
      }
                                     repaintAll();
   }






   //  Builds the list items: "Refresh list" first, then the
   //  messages ordered by time, newest first
   private MenuItem[] buildMessageItems() {
        int size;
            SettingsStore  store = host.getSettingsStore();
        ItemRecord[] records = store.records;
               int n  = store.recordCount;

        // A count of 0 or less takes the empty branch.
        if((n)>0) {
            ItemRecord thisMsg;
                 // Each array has one extra slot for the refresh row at index 0. stamps mirrors
                 // the times of the rows already placed, so each new record can find its position.
                 MenuItem[] menuItems = new MenuItem[n+1];
                 long[]          stamps   = new long[ n+1 ];
                        msgs     = new Object[ n+1 ];
             //  Add items to menuItems[] at proper index
             //  (greater timestamp lesser index)
             int k=0;  //    items counter
                         // k is the number of filled rows and starts at 1 for the refresh row.
                         k++;
                 menuItems[0] = new TruncatedText( "Refresh list".toCharArray() );
            // Insertion sort by time, newest first. For times 5, 9 and 7 in record order: 5 is
            // appended at row 1. 9 is not below stamps[1]=5, so the rows shift and 9 takes row 1.
            // 7 is below 9 but not below 5, so it goes to row 2, giving 9, 7, 5. A time equal to
            // one already placed goes before it.
            for( int i=0; i<n; i++) {
                thisMsg = records[ i ];
                        int j=1;              //  check 1..k
                        for( ; j<k;j++) {     //  check order
                               if(thisMsg.time<stamps[ j ])
                                    continue;
                                // Shifting n-j entries from j moves the tail up by one. The last
                                // slot written is n, the end of each array, so every copy stays in
                                // bounds.
                                size = n-j;
                                System.arraycopy(
                                    menuItems,
                                    j, menuItems,
                                    j+1, size );
                                System.arraycopy(
                                    stamps, j,
                                    stamps,j+1,size);
                                System.arraycopy(
                                    msgs,j,  msgs,
                                    j+1,  size);

                                menuItems[j]=buildItem(thisMsg.name,thisMsg.text);
                                stamps   [j]=thisMsg.time;
                                 msgs     [j]=thisMsg;
                                k++;
                                break;
                     }
                     // No placed row was older, so the record goes after all of them.
                     if( j==k ) { //  Appended
                         menuItems[k]=buildItem(thisMsg.name,thisMsg.text);
                         stamps   [k]=thisMsg.time;
                         msgs     [j]=thisMsg;
                                 k++;
               }
            }
            //
            return menuItems;
      } else {						 //  Disable menu
                    MenuItem[] menuItems = new MenuItem[1];

                     msgs= new Object[ 1 ];
                        menuItems[0]=new TruncatedText("Refresh list".toCharArray());
                      // With no messages the list holds only the refresh row, a left hint and no
                      // right hint.
                      messageList.visibleItemCount=1;
                      messageList.leftHint="(No messages)".toCharArray();
                      messageList.rightHint = null;
                    return menuItems;
      }
   }






   private static MenuItem buildItem( char[] from,
                                           char[] text ) {
                            MenuItem result = null;
             // A record with null or empty text yields a null row; otherwise the sender name with
             // a trailing colon becomes the label.
             if(text!=null&&text.length>0) {
                                        result=
                                     new LabelPair(
                                     (String.valueOf(from)+":").toCharArray(),
                                     text);
             }
          return result;
   }



   public final void onRefresh() {
                                       // A new request starts with a fresh retry count.
                                       retriesCount = 0;
                               subscribe();
   }



   private void subscribe() {
                    DataLoader requestThread =
                                host.getDataLoader();
                             requestThread.sendLastUpdate(
        this);
   }



   public final void onRefreshAt( int reason ) {
                               // The listener is removed first, and then one retry is allowed: at
                               // count 0 the request runs again through the host, and any later
                               // call ends the session. Reason 501 leads to the offline prompt and
                               // any other reason to the last error; the count is reset either
                               // way.
                               host.removeTickListener(
                               null);

       if((retriesCount)<=0) {
                              retriesCount++;
                              host.
                              abortAndNotify( this );
       } else {
                AdPlayer panel = host.getAdPlayer();
                         panel .finishSession();
                if(reason==501)
                        host.askOfflineMode();
                else
                        host.showLastError();
                               retriesCount = 0;
       }
   }



   public final void onSelectIndex( int reason ) {
                              host.removeSelectionListener( null );
           // Allows up to two retries through subscribe(): counts 0 and 1 retry and count 2 gives
           // up, so a request from onRefresh() is sent at most three times. Reason 501 gives up at
           // once.
           if((retriesCount)<2 && reason!=501) {
                          retriesCount++;
                          subscribe();
          } else {
            AdPlayer panel =  host.getAdPlayer();
                     panel .finishSession();
              if(reason==501)
                      host.askOfflineMode();
              else
                      host.showLastError();
                           retriesCount = 0;
          }
    }



   public final void onSelect() {
   }



   /**
    * Cancelling ends the progress session without any error message, while onClose() only removes
    * the listener.
    */
   public final void onCancel() {
                    host.removeSelectionListener(
                    null );
                    AdPlayer panel =
                    host.getAdPlayer();
                             panel.finishSession();
   }

   public final void onClose() {
                        host.removeSelectionListener(
                        null);
   }

   /**
    * Needs init() to have created messageList first.
    */
   public final void refresh()  {
                       MenuItem[] menuItems =
                       buildMessageItems();
                       messageList.setItems(menuItems);
                       // Same alert-flag check as in show(), run after the list is rebuilt.
                       host.getSettingsStore().enabled = false;
            if(!(host.getSettingsStore().flag) &&
               !(host.getSettingsStore().enabled) ) {
                   if( host.getMapScreen().requestHandled ) {
                       host.getMapScreen().requestHandled = false;
                       host.refreshCurrentView();
                    }
               }
   }





}
