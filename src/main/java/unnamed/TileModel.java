package unnamed;

/**
 * The loaded map's grids, filled by MapDecoder: renderer draws the ground and the map's sprites,
 * tiles holds the ground tile numbers (0 = no floor, which MoveChecker refuses) and grid the
 * encounter zone of each cell (a TileData.getTileRow key, -64..63). tiles may be the renderer
 * itself. All three are null until a map is loaded.
 */
public final class TileModel {
    public GameMap owner = null;
    public MapRenderer renderer = null;
    public MapRenderer tiles = null;
    public MapRenderer grid = null;

    /**
     * The screen pixel of the cell's top-left corner, or null with no map or off the map. A new
     * Point2 every call, because MovingSprite.getTileAt shifts the point it gets in place.
     */
    public final Point2 getTile(int col, int row) {
        MapRenderer r = renderer;
        if (r == null || col < 0 || row < 0 || col >= r.getColumns() || row >= r.getRows())
            return null;
        return new Point2(r.getX() + col * r.getCellWidth(), r.getY() + row * r.getCellHeight());
    }

    public final Point2 getOffset(int[] cell) {
        return getTile(cell[0], cell[1]);
    }

    public final void reset() {
        renderer = null;
        tiles = null;
        grid = null;
    }
}
