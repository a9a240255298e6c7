/*
 * A Sprite that walks one grid cell at a time, with its grid position and stepping kept in a
 * SpriteMotion. tryMove accepts only a single horizontal or vertical step that the map's helper
 * allows, then starts and finishes the step. update, called per tick, first stops the current move
 * when the motion has a pending entry. nextFrame then advances the motion and changes the
 * animation frame only every period ticks. Drawing resets the clip to the full screen before
 * painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MovingSprite extends Sprite
  implements Sprite2
{
  public GameMap map;
  /**
   * Holds the same object as map after setMap.
   */
  public ResponseListener tileMap;
  /**
   * Added to tile coordinates in getTileAt.
   */
  public int offsetX;
  public int offsetY;
  public String name;
  public SpriteMotion path;
  // Marks the sprite the camera follows (HeroSprite sets it): SpriteMotion scrolls the map with
  // its steps.
  public boolean busy = false;

  public MovingSprite(String name, Image image, int frameWidth, int frameHeight) {
    super(image, frameWidth, frameHeight);

    path = new SpriteMotion(this);

    this.name = name;
  }

  public final void setMap(GameMap map) {
    this.map = map;
    tileMap = map;
  }

  public String getName() {
    return name;
  }

  public final int[] getPosition()
  {
    // Returns the motion's own array, so writing into it changes the sprite's grid position.
    return path.position;
  }

  public final Point2 getTileAt(int col, int row) {
    Point2 tile = null;
    if ((tile = map.tileModel.getTile(col, row)) != null) {
      tile.moveTo(tile.x + offsetX, tile.y + offsetY);

      return tile;
    }
    return null;
  }

  public final boolean tryMove(int col, int row)
  {
    if ((map != null) && (!path.moving)) {
      int i = Math.abs(path.position[0] - col);
      int j = Math.abs(path.position[1] - row);
      // only a single step to a horizontally or vertically adjacent cell
      if (((i != 0) && (j != 0)) || (i > 1) || (j > 1)) return false;
      boolean allowed = true;

      if (map.mapHelper != null) {
        allowed = map.mapHelper.canEnter(col, row);
      }

      if (allowed) {
        path.beginStep(col, row);

        finishMove();
        return true;
      }
      return false;
    }

    return false;
  }

  public final void nextFrame()
  {
    path.advance();

    // With period 3, the frame changes only on ticks 0, 3, 6 and so on.
    if (path.tick % path.period == 0)
      super.nextFrame();
  }

  public final void update()
  {
    if ((path.pending != null) && (path.moving) && (isMoving()))
      stopMove();
    nextFrame();
  }

  public final boolean isMoving() {
    return path.isMoving();
  }

  public void finishMove()
  {
    path.finish();
  }

  public void stopMove()
  {
    path.moving = false;
    path.cancel();
  }

  public final boolean contains(int x, int y) {
    // True when getX() <= x < getX()+getWidth(), with the same rule for y; a sprite at x=10 with
    // width 16 covers x from 10 to 25.
    if (getX() <= x && getY() <= y && getX() > x - getWidth() && getY() > y - getHeight()) return true;

    return false;
  }

  public void draw(Graphics g) {
    // The full-screen clip keeps a narrower clip left by earlier drawing from cutting off the
    // sprite.
    g.setClip(0, 0, AppState.screenWidth, AppState.screenHeight);

    super.paint(g);
  }
}
