/*
 * Paints two overlays by composing pixels in private arrays and blitting them with drawRGB. The
 * first is a bottom status strip that holds a darkened copy of the screen, an eight-dot busy ring
 * and the title. The second is a small top-right box that holds a copy of the screen beneath it
 * and the clock text. layout() allocates both arrays and hands them to the renderer as its two
 * offscreen targets. That is why drawTextToOffscreen and drawTextToOffscreen2 write into them, and
 * why init() or relayout() must run before any paint method. The ring's colours follow the
 * tracker's frameIndex.
 */
package unnamed;

public final class TrackerPanel extends Panel
{
  private AdPlayer tracker;
  private int gridLeft;
  private int gridTop;
  private int gridWidth;
  public int gridHeight;
  /**
   * gridWidth * gridHeight pixels, row-major, and also the renderer's first offscreen target.
   */
  private int pixels[];
  private int totalHeight;
  private int previewX;
  private int previewY;
  private int previewWidth;
  private int previewHeight;
  /**
   * The clock box's pixels, registered as the renderer's second offscreen target.
   */
  private int previewPixels[];
  /**
   * This sample text is only measured, to size the clock box.
   */
  private char labelChars[] = {
    '8', '8', ':', '8', '8'
  };
  private char clockText[];
  /**
   * Starts at 0, so the first paintClock always reads the clock.
   */
  private long lastClockUpdate;
  private int selectedIndex;
  /**
   * Each row is the row above shifted one place right, so the distinct colour moves one dot around
   * the ring per frame index. The index must lie between 0 and 7.
   */
  private int frameColors[][] = {
        {14708480, 16777215, 16777215, 16777215, 16777215, 16777215, 16760189, 16751159},
        {16751159, 14708480, 16777215, 16777215, 16777215, 16777215, 16777215, 16760189},
        {16760189, 16751159, 14708480, 16777215, 16777215, 16777215, 16777215, 16777215},
        {16777215, 16760189, 16751159, 14708480, 16777215, 16777215, 16777215, 16777215},
        {16777215, 16777215, 16760189, 16751159, 14708480, 16777215, 16777215, 16777215},
        {16777215, 16777215, 16777215, 16760189, 16751159, 14708480, 16777215, 16777215},
        {16777215, 16777215, 16777215, 16777215, 16760189, 16751159, 14708480, 16777215},
        {16777215, 16777215, 16777215, 16777215, 16777215, 16760189, 16751159, 14708480}
    };
  /**
   * paintStatusBar draws the ring and the text only while this is non-null; setTitle(null) hides
   * both.
   */
  private char title[] = "".toCharArray();
       
  public TrackerPanel(GameScreen host, MainController controller, AdPlayer tracker)
  {
    super(host);
    this.tracker = tracker;
  }
  
  public final void init()
  {
    super.init();
    layout();
  }
  
  public final void relayout()
  {
    layout();
  }
  
  private void layout()
  {
    try
    {
      graphics = host.getBufferGraphics();
      canvas = host.getRenderer();
      screenWidth = host.getViewWidth();
      screenHeight = host.getViewHeight();
      gridWidth = screenWidth;
      gridHeight = host.getListHeight();
      gridLeft = 0;
      // The strip is anchored to the bottom of the view.
      gridTop = screenHeight - gridHeight;
      pixels = null;
      // New arrays are made on every layout, so sizes follow the current view; the renderer must
      // receive the new references too.
      pixels = new int[gridWidth * gridHeight];
      canvas.offscreenPixels = pixels;
      canvas.offscreenStride = gridWidth;
      totalHeight = 6 + (host.getHeaderBottom() + host.getListHeight() * 3) + host.getHeaderBottom();
      previewWidth = canvas.measureText(labelChars, 0, labelChars.length - 1) + 2;
      previewHeight = host.getListHeight();
      // Places the box one font size plus 4 px in from the right edge.
      previewX = (screenWidth - host.getFontSize()) - previewWidth - 4;
      previewY = 0;
      previewPixels = null;
      previewPixels = new int[previewWidth * previewHeight];
      canvas.offscreenPixels2 = previewPixels;
      canvas.offscreenStride2 = previewWidth;
    }
    catch(Exception ignored)
    {
    }
  }
  
  public final void setTitle(char cmdChars[])
  {
    title = cmdChars;
  }
  
  /**
   * Draws the bottom strip as a darkened copy of the screen, with the
   * busy indicator and the title when a title is set.
   */
  public final void paintStatusBar()
  {
    int[] screenPixels = host.getPixelBuffer();
    int bufferWidth = host.getBufferWidth();
    int base = this.gridTop * bufferWidth;
    for(int row = 0; row < this.gridHeight; row++)
    {
      // The source rows start at gridTop in the shared buffer; this assumes the buffer is at least
      // gridWidth wide.
      int srcRow = base + row * bufferWidth;
      int dstRow = row * this.gridWidth;
      for(int col = 0; col < this.gridWidth; col++)
        this.pixels[col + dstRow] = (0 + (((screenPixels[col + srcRow] & 0xff0000) >> 8) * 106 & 0xff0000) | 0 + (((screenPixels[col + srcRow] >> 8)
          
          
           & 0xff) * 106 & 0xff00)) + (0 + ((screenPixels[col + srcRow] & 0xff) * 106 >> 8));

    }

    if(title != null)
    {
      this.selectedIndex = this.tracker.frameIndex;
      // The eight dots are placed on a ring around x 6 and the vertical middle of the strip.
      int midY = this.gridHeight >> 1;
      this.drawDot(2, midY, 2, 2, this.frameColors[this.selectedIndex][0]);
      this.drawDot(3, midY - 3, 2, 2, this.frameColors[this.selectedIndex][1]);
      this.drawDot(6, midY - 4, 2, 2, this.frameColors[this.selectedIndex][2]);
      this.drawDot(9, midY - 3, 2, 2, this.frameColors[this.selectedIndex][3]);
      this.drawDot(10, midY, 2, 2, this.frameColors[this.selectedIndex][4]);
      this.drawDot(9, midY + 3, 2, 2, this.frameColors[this.selectedIndex][5]);
      this.drawDot(6, midY + 4, 2, 2, this.frameColors[this.selectedIndex][6]);
      this.drawDot(3, midY + 3, 2, 2, this.frameColors[this.selectedIndex][7]);
    }
    canvas.textColor = 0xffffff;
    if(title != null)
      canvas.drawTextToOffscreen(title, 14, host.getHeaderBottom() + canvas.alphaLimit);
    if(pixels != null)
    {
      try
      {
      	// The strip is blitted at y gridTop, and any exception from drawRGB is ignored.
      	graphics.drawRGB(pixels, 0, gridWidth, 0, gridTop, gridWidth, gridHeight, false);
      }
      catch(Exception ignored)
      {
      }
    }  
  }
  
  /**
   * Draws the clock in the top right corner; the clock text is refreshed
   * at most every ten seconds.
   */
  public final void paintClock()
  {
    int[] screenPixels = host.getPixelBuffer();
    int bufferWidth = host.getBufferWidth();
    // Copies the screen area under the box, so that the clock text is drawn over the current
    // background.
    for(int row = 0; row < this.previewHeight; row++)
    {
      int rowBase = row * this.previewWidth;
      for(int col = 0; col < this.previewWidth; col++)
        this.previewPixels[col + rowBase] = screenPixels[this.previewX + col + row * bufferWidth];

    }

    // The clock is reread only after more than 10000 ms, and the text is redrawn every call.
    if(System.currentTimeMillis() - lastClockUpdate > 10000L)
    {
      clockText = tracker.imageBuffer.readClock();
      lastClockUpdate = System.currentTimeMillis();
    }
    canvas.textColor = 0;
    canvas.drawTextToOffscreen2(clockText, 1, host.getHeaderBottom() + canvas.alphaLimit);
    if(previewPixels != null)
    {
      try
      {
      	graphics.drawRGB(previewPixels, 0, previewWidth, previewX, 0, previewWidth, previewHeight, false);
      }
      catch(Exception ignored)
      {
      }
    }
  }
  
  /**
   * Outlines a 2x2 square of the indicator; width and height are not used.
   */
  private void drawDot(int x, int y, int width, int height, int color)
  {
    // With the fixed size of 2, the top and bottom loops fill all four pixels, and the side loop
    // runs from y+1 to y and does nothing.
    int right = (x + (2 - 1));
    int bottom = y + (2 - 1);
    int stride;
    int topOffset = (stride = gridWidth) * y;
    int bottomOffset = stride * bottom;
    for(int col = x; col <= right; col++)
    {
      pixels[col + topOffset] = color;
      pixels[col + bottomOffset] = color;
    }

    for(int row = y + 1; row <= bottom - 1; row++)
    {
      pixels[x + stride * row] = color;
      pixels[right + stride * row] = color;
    }
  }
}
