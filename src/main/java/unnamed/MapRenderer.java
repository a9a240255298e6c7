package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A grid of cell values at a pixel position. As in TiledLayer, a value v > 0 draws tile v-1 of the
 * sheet (tiles numbered left to right, then top to bottom) and 0 draws nothing. The same class
 * holds the map's zone grid, whose keys run from -64 to 63. Without a sheet nothing is drawn.
 */
public final class MapRenderer {
    // [row][col]
    private int[][] cells;
    private ObjectList sprites;
    private Image tileSheet;
    private int cellWidth;
    private int cellHeight;
    private int sheetColumns = 0;
    private int tileCount = 0;
    private int x = 0;
    private int y = 0;

    /**
     * sprites is the map's draw list (GameMap.sprites), kept in draw order; null draws tiles only.
     */
    public MapRenderer(int[][] cells, ObjectList sprites, Image tileSheet, int cellW, int cellH) {
        this.cells = cells;
        this.sprites = sprites;
        this.tileSheet = tileSheet;
        this.cellWidth = cellW;
        this.cellHeight = cellH;
        if (tileSheet != null && cellW > 0 && cellH > 0) {
            sheetColumns = tileSheet.getWidth() / cellW;
            tileCount = sheetColumns * (tileSheet.getHeight() / cellH);
        }
    }

    public final int getCell(int col, int row) {
        return cells[row][col];
    }

    public final int getColumns() {
        return cells.length == 0 ? 0 : cells[0].length;
    }

    public final int getRows() {
        return cells.length;
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Draws the tiles that fall inside the current clip; the caller sets the clip. A value beyond
     * the sheet's tiles draws nothing.
     */
    public final void paint(Graphics g) {
        if (tileCount == 0)
            return;
        int left = g.getClipX() - x;
        int top = g.getClipY() - y;
        int right = left + g.getClipWidth();
        int bottom = top + g.getClipHeight();
        if (right <= 0 || bottom <= 0)
            return;
        int firstCol = left < 0 ? 0 : left / cellWidth;
        int firstRow = top < 0 ? 0 : top / cellHeight;
        int lastCol = (right - 1) / cellWidth;
        int lastRow = (bottom - 1) / cellHeight;
        if (lastCol >= getColumns())
            lastCol = getColumns() - 1;
        if (lastRow >= getRows())
            lastRow = getRows() - 1;
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = cells[row][col] - 1;
                if (tile < 0 || tile >= tileCount)
                    continue;
                g.drawRegion(tileSheet, (tile % sheetColumns) * cellWidth, (tile / sheetColumns) * cellHeight,
                        cellWidth, cellHeight, Sprite.TRANS_NONE, x + col * cellWidth, y + row * cellHeight,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * The tiles, then the sprites in list order (GameMap keeps it sorted by cell, so lower rows
     * cover higher ones). A MovingSprite is drawn through draw, which HeroSprite overrides with its
     * bobbing and overlay. Sprites set their own clips, so the caller's clip is put back after.
     */
    public final void render(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        paint(g);
        if (sprites != null) {
            Object sprite;
            for (int i = 0; i < sprites.size; i++) {
                if ((sprite = sprites.get(i)) instanceof MovingSprite)
                    ((MovingSprite) sprite).draw(g);
                else if (sprite != null)
                    ((Sprite2) sprite).paint(g);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
