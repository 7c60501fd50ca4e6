package unnamed;

/**
 * Plain x, y, z holder; the renderer argument is not kept.
 */
final class Point
{
  public int x;
  public int y;
  public int z;
  
  private Point(Graphics2 renderer, byte unused)
  {
  }

  Point(Graphics2 graphics)
  {
    this(graphics, (byte) 0);
  }
}
