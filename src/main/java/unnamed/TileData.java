/*
 * Holds one map's settings, a table of tile group and chance pairs for each zone, and the monster
 * data for each group id; clear resets every field so the object can be reused for another map.
 * Zones run from -64 to 63 and are stored at index zone + 64.
 */
package unnamed;

import java.util.Hashtable;

public final class TileData {
    public String name = null;
    public int mapId = 0;
    public int subId = 0;
    public int startCol = 0;
    public int startRow = 0;
    public int mapType = 0;
    public int escapeExit = 0;
    public int defeatExit = 0;
    // Non-zero where teleport cards may be used (BagScene refuses them on 0).
    public int travelFlag = 0;
    public int valueI = 0;
    public int valueJ = 0;
    public int valueK = 0;
    public int valueL = 0;
    public int[][] tiles = null;
    public Hashtable entries = new Hashtable();

    /**
     * Each call appends a groupId and chance pair to the zone's row, growing it by two ints:
     * addTile(-3, 7, 40) followed by addTile(-3, 9, 60) leaves tiles[61] as {7, 40, 9, 60}.
     */
    public final void addTile(int zone, int groupId, int chance) {
        if (this.tiles == null)
            this.tiles = new int[128][];
        zone += 64;
        if (this.tiles[zone] == null) {
            this.tiles[zone] = new int[2];
            this.tiles[zone][0] = groupId;
            this.tiles[zone][1] = chance;
        } else {
            int i = this.tiles[zone].length;
            int[] grown = new int[i + 2];
            System.arraycopy(this.tiles[zone], 0, grown, 0, i);
            this.tiles[zone] = grown;
            this.tiles[zone][i] = groupId;
            this.tiles[zone][(i + 1)] = chance;
        }
    }

    /**
     * Returns null before any tile has been added or when the zone has no row; a zone outside -64
     * to 63 throws ArrayIndexOutOfBoundsException.
     */
    public final int[] getTileRow(int zone) {
        if (this.tiles == null)
            return null;
        return this.tiles[(zone + 64)];
    }

    public final void putEntry(int groupId, MonsterData monster) {
        if (monster == null)
            return;
        // Integer keys compare by value, so a second entry for the same group id replaces the
        // first; null monsters are ignored.
        this.entries.put(new Integer(groupId), monster);
    }

    public final MonsterData getEntry(int groupId) {
        return (MonsterData) this.entries.get(new Integer(groupId));
    }

    public final void clear() {
        this.mapId = 0;
        this.subId = 0;
        this.startCol = 0;
        this.startRow = 0;
        this.mapType = 0;
        this.escapeExit = 0;
        this.defeatExit = 0;
        this.travelFlag = 0;
        this.valueI = 0;
        this.valueJ = 0;
        this.valueK = 0;
        this.valueL = 0;
        this.name = null;
        this.tiles = null;
        // entries is emptied in place rather than replaced.
        this.entries.clear();
    }
}
