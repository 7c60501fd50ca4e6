/*
 * Base class for a drawable control. It holds position, size, a scroll offset, pressed and
 * disabled flags, and four clip values that subclasses pass to the renderer. Here press and
 * release only toggle the flag, and paint does nothing until a subclass overrides it.
 */
package unnamed;

public class Widget
{
    protected GameScreen context;
    public int x;
    public int y;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public boolean pressed;
    /**
     * These four are passed in this order as the renderer's clip bounds by ListItem.paint.
     */
    public int gap;
    public int spacing;
    public int borderWidth;
    public int padding;
    public boolean disabled;
    
    public Widget(GameScreen context)
    {
        this.context = context;
    }
    
    public void setBounds(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    
    public void setOffset(int dx, int offsetY)
    {
        this.offsetX = 0;
        this.offsetY = offsetY;
    }
    
    public void press()
    {
        this.pressed = true;
    }
    
    public void release()
    {
        this.pressed = false;
    }
    
    public void paint()
    {
    }
}
