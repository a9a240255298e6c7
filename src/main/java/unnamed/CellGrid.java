package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Which MovingSprites (the hero, NPCs, other players) stand on each cell. MoveChecker and MapScene
 * look here for what blocks a step or can be talked to. Decorations are not here; GameMap keeps
 * their footprints.
 */
public final class CellGrid {
    private GameMap owner;
    // [col][row]; an empty cell may hold null or an empty Vector.
    private Vector[][] cells = null;
    private int columns = 0;
    private int rows = 0;
    // Every placed sprite, and the cell each was last filed under (sprite -> int[]{col,row}).
    private Vector members = new Vector();
    private Hashtable filed = new Hashtable();

    public CellGrid(GameMap owner) {
        this.owner = owner;
    }

    /**
     * Called by GameMap.resize; any earlier contents are dropped.
     */
    public final void init(int cols, int rows) {
        clear();
        this.columns = cols;
        this.rows = rows;
        cells = new Vector[cols][rows];
    }

    public final void clear() {
        cells = null;
        columns = 0;
        rows = 0;
        members.removeAllElements();
        filed.clear();
    }

    /**
     * Null off the map: MapScene asks for cells one and two steps away without checking.
     */
    public final Vector getCell(int col, int row) {
        if (cells == null || col < 0 || row < 0 || col >= columns || row >= rows)
            return null;
        return cells[col][row];
    }

    public final Vector getCellObjects(int col, int row) {
        return getCell(col, row);
    }

    /**
     * Stops any step, puts the sprite on the cell and at that cell's pixel, and adds it to the
     * map's draw list. A sprite already placed is taken off its old cell first.
     */
    public final void placeObject(MovingSprite sprite, int col, int row) {
        unfile(sprite);
        owner.sprites.removeObject(sprite);
        sprite.setMap(owner);
        sprite.path.halt();
        sprite.path.moveTo(col, row);
        file(sprite);
        if (!members.contains(sprite))
            members.addElement(sprite);
        Point2 pixel;
        if ((pixel = sprite.getTileAt(col, row)) != null)
            sprite.setPosition(pixel.x, pixel.y);
        owner.insertSorted(sprite);
    }

    public final void remove(MovingSprite sprite) {
        unfile(sprite);
        members.removeElement(sprite);
        owner.sprites.removeObject(sprite);
    }

    /**
     * Compares getName(), which for an NPC is its bare name and for another player
     * "thepasser"+name.
     */
    public final MovingSprite findByName(String name) {
        MovingSprite sprite;
        for (int i = 0; i < members.size(); i++) {
            sprite = (MovingSprite) members.elementAt(i);
            if (name.equals(sprite.getName()))
                return sprite;
        }
        return null;
    }

    /**
     * Once a frame: a sprite whose cell changed (a step begins by changing the cell) is refiled
     * and re-sorted before it is updated, so the map it notifies on arrival already sees it on
     * its new cell. The list is copied first because an update can lead to a sprite being removed.
     */
    public final void update() {
        MovingSprite[] list = new MovingSprite[members.size()];
        members.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            MovingSprite sprite = list[i];
            if (!members.contains(sprite))
                continue;
            int[] cell = (int[]) filed.get(sprite);
            int[] position = sprite.getPosition();
            if (cell != null && (cell[0] != position[0] || cell[1] != position[1])) {
                unfile(sprite);
                file(sprite);
                owner.sprites.removeObject(sprite);
                owner.insertSorted(sprite);
            }
            sprite.update();
        }
    }

    private void file(MovingSprite sprite) {
        int[] position = sprite.getPosition();
        filed.put(sprite, new int[]{position[0], position[1]});
        if (cells == null || position[0] < 0 || position[1] < 0 || position[0] >= columns || position[1] >= rows)
            return;
        Vector list;
        if ((list = cells[position[0]][position[1]]) == null) {
            list = new Vector(1, 2);
            cells[position[0]][position[1]] = list;
        }
        list.addElement(sprite);
    }

    private void unfile(MovingSprite sprite) {
        int[] cell = (int[]) filed.remove(sprite);
        if (cell == null || cells == null || cell[0] < 0 || cell[1] < 0 || cell[0] >= columns || cell[1] >= rows)
            return;
        Vector list;
        if ((list = cells[cell[0]][cell[1]]) != null)
            list.removeElement(sprite);
    }
}
