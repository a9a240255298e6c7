package unnamed;

import java.util.Vector;

public final class MoveChecker
{
  private GameMap game = null;
  private Vector cellObjects = null;

  public MoveChecker(GameMap paramGameMap)
  {
    game = paramGameMap;
  }

  /**
   * A cell is blocked outside the map, when it holds a PartedImage, when its flag is 0, or when
   * its tile is 0. Only the PartedImage and flag cases notify the map with message (-2, 2).
   */
  public final boolean canEnter(int paramInt1, int paramInt2)
  {
    if (!game.isInside(paramInt1, paramInt2)) return false;
    cellObjects = game.cellGrid.getCell(paramInt1, paramInt2);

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
    if (game.getFlag(paramInt1, paramInt2) == 0)
    {
      game.handle(new Message(-2, 2, this));

      return false;
    }

    if (game.tileModel.tiles.getCell(paramInt1, paramInt2) == 0) {
      return false;
    }return true;
  }
}
