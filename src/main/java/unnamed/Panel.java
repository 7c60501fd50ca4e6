/*
 * Holds what every panel takes from its GameScreen: the buffer Graphics, the renderer and the view
 * size. init and relayout both refresh them, so subclasses can call either one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Panel
{
  protected GameScreen host;
  protected Graphics graphics;
  protected Graphics2 canvas;
  protected int screenWidth;
  protected int screenHeight;
  
  public Panel(GameScreen host)
  {
    this.host = host;
  }

  public void init()
  {
    graphics = host.getBufferGraphics();
    canvas = host.getRenderer();
    screenWidth = host.getViewWidth();
    screenHeight = host.getViewHeight();
  }
  
  public void relayout()
  {
    graphics = host.getBufferGraphics();
    canvas = host.getRenderer();
    screenWidth = host.getViewWidth();
    screenHeight = host.getViewHeight();
  }
}
