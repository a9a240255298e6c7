package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a drawable that reports and changes its position and tests points.
 */
public interface Sprite2
{
  public abstract int[] getPosition();

  public abstract boolean contains(int x, int y);

  public abstract void paint(Graphics g);

  public abstract void move(int x, int y);
}
