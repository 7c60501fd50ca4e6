/*
 * Builds and drives a screen with three widgets: a black top strip, a titled banner and a
 * seven-row list. The list has section headers at rows 0 and 2. show() pushes the soft-key
 * commands and hide() pops them, so the two must be paired. Key and pointer events go to the list.
 * onCommand maps the centre command 2 to an owner command chosen by the selected row.
 * invalidate(true) rebuilds the widgets and keeps the selection.
 */
package unnamed;

public final class TrackerScreen extends EventAdapter
  implements MenuListener
{
  private MainController owner;
  private GameScreen context;
  private Widget panels[];
  private int activePanel;
  private int offsetY;
  private int width;
  private int height;
  private ListWidget trackerPanel;
  /**
   * Every branch here acts only when mode is 1, and this is its only value in this code.
   */
  private int mode = 1;
  /**
   * Row 1 is the first selectable row, because row 0 is a header.
   */
  private int selectedItem = 1;
  /**
   * Built once and reused by later init calls.
   */
  private MenuItem menuItems[];
  
  public TrackerScreen(MainController owner, GameScreen context)
  {
    this.owner = owner;
    this.context = context;
  }
  
  public final void init()
  {
    panels = null;
    panels = new Widget[3];
    int headerBottom = context.getHeaderBottom();
    int listHeight = context.getListHeight();
    activePanel = 0;
    width = context.getViewWidth();
    // Width is capped at 640 px.
    if(width > 640)
      width = 640;
    height = context.getViewHeight();
    // Heights above 360 keep the bottom 360 px, e.g. 800 gives offsetY 440. Otherwise the top
    // fontSize px are skipped, e.g. 320 with font 16 gives offsetY 16 and height 304.
    if(height > 360)
    {
      offsetY = height - 360;
      height = 360;
    } else
    {
      offsetY = context.getFontSize();
      height -= offsetY;
    }
    // These locals shadow the fields with the values just computed.
    int offsetY = this.offsetY;
    int width = this.width;
    int height = this.height;

    Background background = new Background(context);
    (background).color = 0;
    // The black strip covers the top fontSize rows of the full view, whatever the caps.
    background.setBounds(0, 0, context.getViewWidth(), context.getFontSize());
    panels[0] = background;

    if(mode == 1)
    {
      Banner titleLabel;
      (titleLabel = new Banner(context)).setBounds(0, offsetY, width, (headerBottom + listHeight + headerBottom) + 2);
      titleLabel.setText("Tracker service".toCharArray());
      panels[1] = titleLabel;
      int trackerY = offsetY + titleLabel.height;
      int trackerHeight = height - titleLabel.height;
      trackerPanel = null;
      trackerPanel = new ListWidget(owner, context);
      trackerPanel.setListener(this);
      trackerPanel.setBounds(0, trackerY, width, trackerHeight);
      if(menuItems == null)
      {
        MenuItem items[];
        (items = new MenuItem[7])[0] = new SectionHeader("Map".toCharArray());
        items[1] = new TruncatedText("Add point-of-interest".toCharArray());
        items[2] = new SectionHeader("Track".toCharArray());
        items[3] = new TruncatedText("New recording".toCharArray());
        items[4] = new TruncatedText("Start recording".toCharArray());
        items[5] = new TruncatedText("Stop recording".toCharArray());
        items[6] = new TruncatedText("Save recording".toCharArray());
        menuItems = items;
      }
      trackerPanel.setItems(menuItems);
      // This restores the row saved by invalidate, or row 1 on the first build.
      trackerPanel.setSelectedIndex(selectedItem);
      panels[2] = trackerPanel;
    }
  }

  public final void show()
  {
    ScriptStack commandBar = owner.getScriptStack();
    if(mode == 1)
    {
      // Pushes one value on each of the three command stacks, 110, 2 and 3, which onCommand later
      // handles.
      commandBar.pushValue(110);
      commandBar.pushFrame(2);
      commandBar.pushJump(3);
    }
    // commandBar.render() runs before the widgets are painted, then flushRegion(1) is called.
    commandBar.render();
    layoutAll();
    context.flushRegion(1);
  }

  public final void hide()
  {
    // Pops one entry from each stack, undoing show.
    ScriptStack commandBar;
    (commandBar = owner.getScriptStack()).popValue();
    commandBar.popFrame();
    commandBar.popJump();
  }

  public final void onItemActivated(int what)
  {
    owner.pressCenterSoftKey();
  }
  
  public final void onSelectionChanged(int param)
  {
  }
  
  public final void onKeyPressed(int key)
  {
    if(trackerPanel != null)
      trackerPanel.keyPressed(key);
  }
  
  public final void onKeyReleased(int key)
  {
    if(trackerPanel != null)
      trackerPanel.resetKeyCycle();
  }
  
  public final void onKeyHeld(int key)
  {
    if(trackerPanel != null)
      trackerPanel.handleKeyActions(key);
  }
  
  public final void onPointerPressed(int x, int y)
  {
    if(trackerPanel != null)
      trackerPanel.pointerPressed(x, y);
  }
  
  public final void onPointerReleased(int startX, int startY)
  {
    if(trackerPanel != null)
      trackerPanel.pointerReleased(startX);
  }
  
  public final void onPointerDragged(int x, int y)
  {
    if(trackerPanel != null)
      trackerPanel.pointerDragged(x, y);
  }
  
  public final void onCommand(int command)
  {
    switch(command)
    {
    default:
      owner.handleCommand(command);
      break;

    // The centre command acts on the selected row; rows 0 and 2 are headers and do nothing.
    case 2: // '\002'
      if(mode == 1)
      {
        int choice;
        switch(choice = trackerPanel.getSelectedIndex())
        {
        case 1: // '\001'
          owner.handleCommand(152);
          return;
  
        case 3: // '\003'
          owner.handleCommand(149);
          return;
  
        case 4: // '\004'
          owner.handleCommand(95);
          return;
  
        case 5: // '\005'
          owner.handleCommand(96);
          return;
  
        case 6: // '\006'
          owner.handleCommand(148);
          break;

        default:
          break;
        }
        return;
      }
      break;

    // Replaces this screen with a ServiceScreen that carries the owner's current page, menu index
    // and title, and that shows a back key.
    case 110: 
      if(mode == 1)
      {
        ServiceScreen service;
        (service = new ServiceScreen(owner, context)).currentPage = owner.textInput;
        service.depth = owner.menuIndex;
        service.title = owner.titleBuffer;
        service.showBackKey = true;
        service.init();
        owner.replaceScreen(service);
        return;
      }
      break;

    case 3: // '\003'
      // Command 3, the value pushed with pushJump, closes this screen.
      owner.popScreen();
      return;
  
    }
  }
  
  /**
   * Paints the widgets in array order, each over the last, inside a full-view clip, and then
   * pushes the whole view.
   */
  private void layoutAll()
  {
    Graphics2 renderer;
    (renderer = context.getRenderer()).setBounds(0, 0, context.getViewWidth() - 1, context.getViewHeight() - 1);
    for(int i = 0; i < panels.length; i++)
      if(panels[i] != null)
        panels[i].paint();

    context.drawBuffer(0, 0, context.getViewWidth(), context.getViewHeight());
  }
  
  /**
   * Repaints the screen; when the flag is set the layout is rebuilt first,
   * keeping the current selection.
   */
  public final void invalidate(boolean background)
  {
    // A full rebuild saves the selection first, since init makes a new list widget.
    if(background)
    {
      if(trackerPanel != null)
        selectedItem = trackerPanel.getSelectedIndex();
      init();
    }
    layoutAll();
  }
}
