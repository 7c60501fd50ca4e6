package unnamed;

/**
 * One active edge of the rasteriser: x at the current sub-scanline, its step per sub-scanline
 * (both 16.16) and the index of its start vertex; the renderer argument is not kept.
 */
final class Point
{
  public int x;
  public int step;
  public int index;
  
  private Point(Graphics2 renderer, byte unused)
  {
  }

  Point(Graphics2 graphics)
  {
    this(graphics, (byte) 0);
  }
}
