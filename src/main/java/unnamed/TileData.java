package unnamed;

import java.util.Hashtable;

/**
 * Tile rows are keyed by an index from -64 to 63.
 */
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
    public int[][] tiles = (int[][]) null;
    public Hashtable entries = new Hashtable();

    public final void addTile(int paramInt1, int paramInt2, int paramInt3) {
        // The row table is created on the first add, with 128 slots.
        if (this.tiles == null)
            this.tiles = new int[128][];
        // The key is shifted by 64, so -64 goes to slot 0 and 63 to slot 127. Keys outside that
        // range throw.
        paramInt1 += 64;
        if (this.tiles[paramInt1] == null) {
            this.tiles[paramInt1] = new int[2];
            this.tiles[paramInt1][0] = paramInt2;
            this.tiles[paramInt1][1] = paramInt3;
        } else {
            // Each row is a flat list of pairs. Adding copies it into an array 2 longer, so length
            // 4 becomes 6 with the new pair at 4 and 5.
            int i = this.tiles[paramInt1].length;
            int[] arrayOfInt2 = new int[i + 2];
            System.arraycopy(this.tiles[paramInt1], 0, arrayOfInt2, 0, i);
            this.tiles[paramInt1] = arrayOfInt2;
            this.tiles[paramInt1][i] = paramInt2;
            this.tiles[paramInt1][(i + 1)] = paramInt3;
        }
    }

    /**
     * Returns null when nothing was added at all, or nothing for this key. The key must be in
     * -64..63.
     */
    public final int[] getTileRow(int paramInt) {
        if (this.tiles == null)
            return null;
        return this.tiles[(paramInt + 64)];
    }

    public final void putEntry(int paramInt, MonsterData paramMonsterData) {
        // Null entries are ignored, so a stored null is never returned.
        if (paramMonsterData == null)
            return;
        this.entries.put(new Integer(paramInt), paramMonsterData);
    }

    public final MonsterData getEntry(int paramInt) {
        return (MonsterData) this.entries.get(new Integer(paramInt));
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
        this.tiles = ((int[][]) null);
        this.entries.clear();
    }
}
