/*
 * Decides whether a GameMap cell may be entered. The cell must be inside the map, hold no
 * PartedImage, have a nonzero flag and a nonzero tile. The first two object and flag refusals also
 * send Message(-2, 2, this) to the map, while a zero tile refuses silently.
 */
package unnamed;

import java.util.Vector;

public final class MoveChecker
{
  private GameMap game = null;
  private Vector cellObjects = null;

  public MoveChecker(GameMap map)
  {
    game = map;
  }

  public final boolean canEnter(int col, int row)
  {
    if (!game.isInside(col, row)) return false;
    cellObjects = game.cellGrid.getCell(col, row);

    if ((cellObjects != null) && (cellObjects.size() > 0)) {
      for (int i = 0; i < cellObjects.size(); i++)
      {
        if (cellObjects.elementAt(i) instanceof PartedImage)
        {
          game.handle(new Message(-2, 2, this));

          return false;
        }
      }
    }
    if (game.getFlag(col, row) == 0)
    {
      game.handle(new Message(-2, 2, this));

      return false;
    }

    if (game.tileModel.tiles.getCell(col, row) == 0) {
      return false;
    }return true;
  }
}
