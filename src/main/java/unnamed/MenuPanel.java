/*
 * Draws the soft-key bar as three buttons (left, centre, right) into the host's pixel buffer and
 * then pushes that region to the screen. The label of each button comes from the top of one of the
 * ScriptStack's three stacks, looked up in Config.labels. The geometry fields are filled by
 * layout(), which runs from init() and relayout(), and paintMenu() reads them. For that reason,
 * init() or relayout() must run before paintMenu(). In landscape the bar is a right-hand column
 * with the buttons stacked vertically; otherwise it is a strip across the bottom.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MenuPanel extends Panel 
{
  /**
   * The three stack tops read in paintMenu choose the left, centre and right labels; an empty
   * stack leaves that button blank.
   */
  private ScriptStack menu;
  public int left;
  public int top;
  public int right;
  public int bottom;
  private int menuWidth;
  private int menuX;
  public int itemsTop;
  /**
   * Only paintMenu's landscape branch reads this, as the right-hand x where the left button's
   * horizontal lines end.
   */
  public int itemsBottom;
  /**
   * In landscape, the y of the left button's bottom black line; the dark line sits one row above
   * it.
   */
  private int itemsHeight;
  public int leftColumnX;
  public int centerY;
  public int centerRight;
  public int centerBottom;
  public int rightX;
  private int rightTop;
  private int rightBottom;
  /**
   * In landscape, the bottom y of the right button, which sits at the top of the column.
   */
  public int lastRow;
  private int columnWidth;
  private int rowHeight;
  /**
   * Stays null unless the menu height exceeds 23 and the image loads, and paintMenu skips it when
   * null.
   */
  private Image contextIcon;
  
  public MenuPanel(GameScreen host, ScriptStack menu)
  {
    super(host);
    "i".toCharArray();
    this.menu = menu;
  }
  
 /**
  * super.init fetches graphics, renderer and view size first, so layout can then read them from
  * the host. A failed image load is ignored.
  */
 public final void init()
  {
    super.init();
    layout();
    // the context menu icon is only used on tall menu bars
    if(host.getMenuHeight() > 23) {
		try {
			contextIcon = Image.createImage("/res/context-menu.png");
		} catch (IOException exception) {
		}
    }
  }
  
  /**
   * This does not call super.relayout, so screenWidth and screenHeight keep their init values;
   * layout refreshes only graphics and canvas.
   */
  public final void relayout()
  {
    layout();
  }
  
  /**
   * Computes the bar geometry: a right-hand column in landscape mode,
   * a bottom row otherwise.
   */
  private void layout()
  {
    // Any exception ends layout silently, keeping whatever fields were assigned before it.
    try
    {
      graphics = host.getBufferGraphics();
      canvas = host.getRenderer();
      if(host.isLandscapeMode())
      {
        // Example: a 320x240 buffer with menu height 20 gives columnWidth 80 and rowHeight 22, so
        // left is 240, right 319 and bottom 239.
        columnWidth = host.getBufferHeight() / 3;
        rowHeight = host.getMenuHeight() + 2;
        left = host.getBufferWidth() - columnWidth;
        top = 0;
        right = host.getBufferWidth() - 1;
        bottom = host.getBufferHeight() - 1;
        menuWidth = right - left + 1;
        menuX = left;
        // The left button takes the bottom rowHeight rows of the column, e.g. 239 - 22 + 1 = 218.
        itemsTop = bottom - rowHeight + 1;
        itemsBottom = right;
        itemsHeight = bottom;
        leftColumnX = left;
        // Vertically centres the centre button: with height 240 and rowHeight 22, centerY = 120 -
        // 11 = 109 and centerBottom = 130.
        centerY = (host.getBufferHeight() >> 1) - (rowHeight >> 1);
        centerRight = right;
        centerBottom = centerY + rowHeight - 1;
        rightX = left;
        // The right button occupies rows 0 to rowHeight - 1 at the top of the column.
        rightTop = top;
        rightBottom = right;
        lastRow = rowHeight - 1;
        // Blanks the whole column in the pixel buffer to 0, so that old content is gone before the
        // next paint.
        int[] screenPixels = host.getPixelBuffer();
        int bufferWidth = host.getBufferWidth();
        for(int row = top; row <= bottom; row++)
        {
          int rowOffset = row * bufferWidth;
          for(int col = left; col <= right; col++)
            screenPixels[col + rowOffset] = 0;

        }

      }
      else
      {
        // Example: a 240x320 buffer with menu height 20 gives columnWidth 80, top 300 and bottom
        // 319.
        columnWidth = host.getBufferWidth() / 3;
        rowHeight = host.getMenuHeight();
        left = 0;
        top = host.getBufferHeight() - host.getMenuHeight();
        right = host.getBufferWidth() - 1;
        bottom = host.getBufferHeight() - 1;
        menuWidth = right - left + 1;
        menuX = left;
        itemsTop = top;
        itemsBottom = columnWidth;
        itemsHeight = bottom;
        // The centre button takes the middle third: (120 - 40) = 80 to centerRight 160 in the
        // 240-wide example.
        leftColumnX = (host.getBufferWidth() >> 1) - (columnWidth >> 1);
        centerY = top;
        centerRight = leftColumnX + columnWidth;
        centerBottom = bottom;
        // The right third starts at 239 - 80 = 159 in the example, and rightBottom holds the right
        // edge x.
        rightX = right - columnWidth;
        rightTop = top;
        rightBottom = right;
        lastRow = bottom;
      }
    }
    catch(Exception ignored)
    {
    }
  }
  
  /**
   * Builds all three buttons inside a clip set to the bar, pushes the bar with drawBuffer, then
   * draws the context icon directly on graphics so that it sits over the pushed pixels.
   */
  public final void paintMenu()
  {    
    try {
		// The renderer clip is saved here so it can be restored after drawing; the four fields go
		// back through setBounds.
		int savedClipX = canvas.clipLeft;
		int savedClipY = canvas.clipTop;
		int savedClipW = canvas.clipRight;
		int savedClipH = canvas.clipBottom;
		canvas.setBounds(left, top, right, bottom);
		char[] leftText = null;
		// Each label is looked up only when its stack is non-empty, and a null or zero-length
		// label means that button is not drawn.
		if(menu.valueTop > 0)
		{
		  int leftCmd = menu.valueStack[menu.valueTop - 1];
		  leftText = com.belrera.Config.labels[leftCmd];
		}
		int centerCmd = -1;
		char[] centerText = null;
		if(menu.frameTop > 0)
		{
		  centerCmd = menu.frameStack[menu.frameTop - 1];
		  centerText = com.belrera.Config.labels[centerCmd];
		}
		char[] rightText = null;
		if(menu.jumpTop > 0)
		{
		  int rightCmd = menu.jumpStack[menu.jumpTop - 1];
		  rightText = com.belrera.Config.labels[rightCmd];
		}
		if(host.isLandscapeMode())
		{
		  int[] screenPixels = host.getPixelBuffer();
		  int bufferWidth = host.getBufferWidth();
		  // The column is cleared on every paint so that a button that has disappeared leaves no
		  // trace.
		  for(int row = top; row <= bottom; row++)
		  {
		    int rowOffset = row * bufferWidth;
		    for(int col = left; col <= right; col++)
		      screenPixels[col + rowOffset] = 0;

		  }

		  // Each landscape button is a frame. The frame has two top lines, a left edge line, a
		  // two-part vertical gradient, and then two bottom lines. The bottom lines are drawn
		  // after the gradients, so the gradient rows cannot cover them.
		  if(leftText != null && leftText.length > 0)
		  {
		    canvas.fillColor = 0;
		    canvas.drawHLineClipped(menuX, itemsBottom, itemsTop);
		    canvas.fillColor = 0x999999;
		    canvas.drawHLineClipped(menuX, itemsBottom, itemsTop + 1);
		    canvas.fillColor = 0x999999;
		    canvas.drawVLine(menuX, itemsTop + 2, itemsHeight - 2);
		    // Example: with rowHeight 22, halfBar is 9, so the two gradients each fill 10 rows,
		    // from itemsTop+2 and from itemsTop+12.
		    int halfBar = (rowHeight - 4) >> 1;
		    canvas.fillGradientV(0x555555, 0x222222, menuX + 1, itemsTop + 2, columnWidth - 1, halfBar + 1);
		    canvas.fillGradientV(0x222222, 0x444444, menuX + 1, (itemsTop + 2 + halfBar) + 1, columnWidth - 1, halfBar + 1);
		    canvas.fillColor = 0x333333;
		    canvas.drawHLineClipped(menuX, itemsBottom, itemsHeight - 1);
		    canvas.fillColor = 0;
		    canvas.drawHLineClipped(menuX, itemsBottom, itemsHeight);
		    canvas.textColor = 0xffffff;
		    int textWidth = canvas.measureText(leftText, 0, leftText.length - 1);
		    // The text is centred in the column: with columnWidth 80 and a label 30 wide, x =
		    // menuX + 40 - 15 = menuX + 25.
		    canvas.drawText(leftText, menuX + ((columnWidth >> 1) - (textWidth >> 1)), (itemsTop + host.getRowHeight() + host.getFooterOffset()) + canvas.alphaLimit + 1);
		  }
		  // Command 33 gets the centre frame even without a label, because its icon is drawn
		  // inside the frame.
		  if(centerCmd == 33 || centerText != null && centerText.length > 0)
		  {
		    canvas.fillColor = 0;
		    canvas.drawHLineClipped(leftColumnX, centerRight, centerY);
		    canvas.fillColor = 0x999999;
		    canvas.drawHLineClipped(leftColumnX, centerRight, centerY + 1);
		    canvas.fillColor = 0x999999;
		    canvas.drawVLine(leftColumnX, centerY + 2, centerBottom - 2);
		    int halfBar = (rowHeight - 4) >> 1;
		    canvas.fillGradientV(0x555555, 0x222222, menuX + 1, centerY + 2, columnWidth - 1, halfBar + 1);
		    canvas.fillGradientV(0x222222, 0x444444, menuX + 1, (centerY + 2 + halfBar) + 1, columnWidth - 1, halfBar + 1);
		    canvas.fillColor = 0x333333;
		    canvas.drawHLineClipped(leftColumnX, centerRight, centerBottom - 1);
		    canvas.fillColor = 0;
		    canvas.drawHLineClipped(leftColumnX, centerRight, centerBottom);
		  }
		  // command 33 is drawn as a menu icon instead of a label
		  if(centerCmd == 33)
		  {
		    if(host.getMenuHeight() < 20)
		    {
		      int iconSize = host.getScrollOffset();
		      int iconX = leftColumnX + ((columnWidth >> 1) - (iconSize >> 1)) - 1;
		      int iconY = centerY + ((host.getMenuHeight() >> 1) - 4);
		      canvas.textColor = 0xffffff;
		      canvas.fillRect(iconX, iconY, iconSize, 9);
		      iconX += 2;
		      // The three lines are inset 2 px and span iconSize - 5 more pixels; an iconSize of
		      // 16 gives lines from iconX+2 to iconX+13.
		      iconSize -= 5;
		      iconY += 2;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 2;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 2;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		    }
		    else
		    {
		      int iconSize = host.getScrollOffset();
		      int iconX = leftColumnX + ((columnWidth >> 1) - (iconSize >> 1)) - 1;
		      int iconY = centerY + ((host.getMenuHeight() >> 1) - 6);
		      canvas.textColor = 0xffffff;
		      canvas.fillRect(iconX, iconY, iconSize, 13);
		      iconX += 2;
		      iconSize -= 5;
		      iconY += 3;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 3;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 3;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		    }
		  }
		  else if(centerText != null && centerText.length > 0)
		  {
		    canvas.textColor = 0xffffff;
		    int textWidth = canvas.measureText(centerText, 0, centerText.length - 1);
		    canvas.drawText(centerText, leftColumnX + ((columnWidth >> 1) - (textWidth >> 1)), (centerY + host.getRowHeight() + host.getFooterOffset()) + canvas.alphaLimit + 1);
		  }
		  if(rightText != null && rightText.length > 0)
		  {
		    canvas.fillColor = 0;
		    canvas.drawHLineClipped(rightX, rightBottom, rightTop);
		    canvas.fillColor = 0x999999;
		    canvas.drawHLineClipped(rightX, rightBottom, rightTop + 1);
		    canvas.fillColor = 0x999999;
		    canvas.drawVLine(rightX, rightTop + 2, lastRow - 2);
		    int halfBar = (rowHeight - 4) >> 1;
		    canvas.fillGradientV(0x555555, 0x222222, menuX + 1, rightTop + 2, columnWidth - 1, halfBar + 1);
		    canvas.fillGradientV(0x222222, 0x444444, menuX + 1, (rightTop + 2 + halfBar) + 1, columnWidth - 1, halfBar + 1);
		    canvas.fillColor = 0x333333;
		    canvas.drawHLineClipped(rightX, rightBottom, lastRow - 1);
		    canvas.fillColor = 0;
		    canvas.drawHLineClipped(rightX, rightBottom, lastRow);
		    canvas.textColor = 0xffffff;
		    int textWidth = canvas.measureText(rightText, 0, rightText.length - 1);
		    canvas.drawText(rightText, rightX + ((columnWidth >> 1) - (textWidth >> 1)), (rightTop + host.getRowHeight() + host.getFooterOffset() + canvas.alphaLimit) + 1);
		  }
		  // The whole column height is pushed, since landscape buttons span the full height of the
		  // buffer.
		  host.drawBuffer(left, top, menuWidth, host.getBufferHeight());
		  // The image icon is drawn in addition to the drawn lines, but only where init managed to
		  // load it.
		  if(centerCmd == 33 && host.getMenuHeight() > 23 && contextIcon != null)
		  {
		    int iconX = leftColumnX + ((columnWidth >> 1) - (contextIcon.getWidth() >> 1));
		    int iconY = centerY + ((host.getMenuHeight() >> 1) - (contextIcon.getHeight() >> 1)) + 1;
		    // An anchor of 0 is treated by MIDP as top-left, so iconX and iconY give the image's
		    // top-left corner.
		    graphics.drawImage(contextIcon, iconX, iconY, 0);
		  }
		}
		else
		{
		  // The portrait bar is one shared background: two top lines and a full-width gradient,
		  // with no separate button frames.
		  canvas.fillColor = 0;
		  canvas.drawHLineClipped(left, right, top);
		  canvas.fillColor = 0x999999;
		  canvas.drawHLineClipped(left, right, top + 1);
		  // Example: rowHeight 20 gives halfBar 9, so the gradients cover top+2 to top+11 and
		  // top+12 to top+21.
		  int halfBar = (rowHeight - 2) >> 1;
		  canvas.fillGradientV(0x555555, 0x222222, left, top + 2, menuWidth, halfBar + 1);
		  canvas.fillGradientV(0x222222, 0x444444, left, (top + 2 + halfBar) + 1, menuWidth, halfBar + 1);
		  canvas.textColor = 0xffffff;
		  if(leftText != null && leftText.length > 0)
		    if(host.getViewWidth() < 176)
		      canvas.drawText(leftText, menuX + 1, (itemsTop + host.getRowHeight() + host.getFooterOffset()) + canvas.alphaLimit + 1);
		    else
		      canvas.drawText(leftText, menuX + host.getContentX(), (itemsTop + host.getRowHeight() + host.getFooterOffset()) + canvas.alphaLimit + 1);
		  if(centerCmd == 33)
		  {
		    if(host.getMenuHeight() < 20)
		    {
		      int iconSize = host.getScrollOffset();
		      int iconX = leftColumnX + ((columnWidth >> 1) - (iconSize >> 1)) - 1;
		      int iconY = centerY + ((host.getMenuHeight() >> 1) - 4);
		      canvas.textColor = 0xffffff;
		      canvas.fillRect(iconX, iconY, iconSize, 9);
		      iconX += 2;
		      iconSize -= 5;
		      iconY += 2;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 2;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 2;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		    }
		    else
		    {
		      int iconSize = host.getScrollOffset();
		      int iconX = leftColumnX + ((columnWidth >> 1) - (iconSize >> 1)) - 1;
		      int iconY = centerY + ((host.getMenuHeight() >> 1) - 6);
		      canvas.textColor = 0xffffff;
		      canvas.fillRect(iconX, iconY, iconSize, 13);
		      iconX += 2;
		      iconSize -= 5;
		      iconY += 3;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 3;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		      iconY += 3;
		      canvas.drawHLine(iconX, iconX + iconSize, iconY);
		    }
		  }
		  else if(centerText != null && centerText.length > 0)
		  {
		    int textWidth = canvas.measureText(centerText, 0, centerText.length - 1);
		    // The centre label is centred on the whole buffer width rather than on the middle
		    // column, and is shifted 1 px left.
		    canvas.drawText(centerText, (host.getBufferWidth() >> 1) - (textWidth >> 1) - 1, (centerY + host.getRowHeight() + host.getFooterOffset(
		        
		        
		        
		        
		        
		        
		        
		        
		        
		        ))
		        
		        
		         + canvas.alphaLimit + 1);
		  }
		  canvas.textColor = 0xffffff;
		  if(rightText != null && rightText.length > 0)
		  {
		    int textWidth = canvas.measureText(rightText, 0, rightText.length - 1);
		    // The right label is right-aligned: its end sits 1 px or contentX pixels from
		    // rightBottom, the right edge.
		    if(host.getViewWidth() < 176)
		      canvas.drawText(rightText, (rightBottom - 1) - textWidth, (rightTop + host.getRowHeight() + host.getFooterOffset()) + canvas.alphaLimit + 1);
		    else
		      canvas.drawText(rightText, (rightBottom - host.getContentX()) - textWidth, (rightTop + host.getRowHeight() + host.getFooterOffset()) +
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		          
		           canvas.alphaLimit + 1);
		  }
		  // Only the bar's rowHeight rows starting at top are pushed.
		  host.drawBuffer(left, top, menuWidth, rowHeight);
		  if(centerCmd == 33 && host.getMenuHeight() > 23 && contextIcon != null)
		  {
		    int iconX = leftColumnX + ((columnWidth >> 1) - (contextIcon.getWidth() >> 1));
		    int iconY = centerY + ((host.getMenuHeight() >> 1) - (contextIcon.getHeight() >> 1)) + 1;
		    graphics.drawImage(contextIcon, iconX, iconY, 0);
		  }
		}
		// The renderer clip is restored so that later drawing is not confined to the bar.
		canvas.setBounds(savedClipX, savedClipY, savedClipW, savedClipH);
    } catch (Exception exception) {
	}
  }
}
