/*
 * A mutable rectangle with public fields. Each set* method simply delegates to the matching
 * assign* method, and no value is checked, so negative sizes are stored as given.
 */
package unnamed;

public final class Rect
{
  public int x;
  public int y;
  public int width;
  public int height;

  public Rect()
  {
    this(0, 0, 0, 0);
  }

  public Rect(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void setBounds(int x, int y, int width, int height)
  {
    assignBounds(x, y, width, height);
  }

  public final void assignBounds(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public final void setLocation(int x, int y)
  {
    assignLocation(x, y);
  }

  public final void assignLocation(int x, int y)
  {
    this.x = x;
    this.y = y;
  }

  public final void setSize(int width, int height)
  {
    assignSize(width, height);
  }

  public final void assignSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
}
