/*
 * Holds one loaded map: a TileModel whose renderer draws the tiles, per-cell sprite lists and byte
 * flags sized from that renderer, a sprite list kept ordered by position, and trigger blocks keyed
 * by position. resize must run once the tile model has a renderer, because getCell, setFlag and
 * getFlag index the arrays it allocates, and reset sets them back to null. Actors are entered into
 * every cell they cover and into sprites in order. moveBy shifts the renderer and all sprites
 * together. Blocks register their listeners with triggers when added and unregister them in
 * clearBlocks, so triggers must be set before addBlock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game map manager that combines tile rendering, object management, and event handling.
 */
public final class GameMap implements ResponseListener {

    private GameCanvasBase host;
    public int rowCount;
    public int columnCount;
    public TileModel tileModel;
    public CellGrid cellGrid;
    public ResponseListener listener;
    public MessageQueue2 triggers;
    public MoveChecker mapHelper;
    public Rect viewport;
    private Hashtable blocks;
    public ObjectList sprites;
    /**
     * The first index is position[0], bounded by columnCount. The second is position[1], bounded
     * by rowCount. Each list is created the first time an actor lands in its cell.
     */
    private Vector[][] cellSprites;
    /**
     * Uses the same orientation as cellSprites. Values are stored as bytes.
     */
    private byte[][] cellFlags;

    /**
     * The map sets itself as tileModel's owner here, so the tileModel passed in must not be null.
     */
    public GameMap(TileModel tileModel, GameCanvasBase host) {
        this.host = null;
        this.tileModel = null;
        this.cellGrid = new CellGrid(this);
        this.listener = null;
        this.triggers = null;
        this.mapHelper = null;
        this.viewport = null;
        this.blocks = null;
        this.sprites = new ObjectList(10);
        this.cellSprites = (Vector[][]) null;
        this.cellFlags = (byte[][]) null;
        this.tileModel = tileModel;
        this.host = host;
        this.tileModel.owner = this;
        this.mapHelper = new MoveChecker(this);
    }

    /**
     * Does nothing until a renderer exists. Each call reallocates the grids, which drops any
     * actors and flags held in them.
     */
    public final void resize() {
        if (!isLoaded())
            return;
        columnCount = tileModel.renderer.getColumns();
        rowCount = tileModel.renderer.getRows();
        cellSprites = new Vector[columnCount][rowCount];
        cellFlags = new byte[columnCount][rowCount];
        cellGrid.init(columnCount, rowCount);
    }

    /**
     * Exceptions thrown by listener are printed and swallowed. When listener is null, the event is
     * dropped.
     */
    public final void handle(Message event) {
        try {
            if (listener != null) {
                listener.handle(event);
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public final boolean isLoaded() {
        if (tileModel == null || tileModel.renderer == null)
            return false;
        else
            return true;
    }

    public final boolean isInside(int cx, int cy) {
        if (cx >= 0 && cy >= 0 && cx < columnCount && cy < rowCount)
            return true;
        else
            return false;
    }

    /**
     * Actors with no tile model, or whose anchor lies outside the map, are ignored. Otherwise the
     * actor is placed at its tile's screen offset plus its own offset.
     */
    public final void addActor(SpriteImage actor) {
        if (tileModel == null || actor == null)
            return;
        if (!isInside(actor.position[0], actor.position[1]))
            return;
        Point2 tileOffset;
        if ((tileOffset = tileModel.getOffset(actor.position)) != null)
            actor.setPosition(tileOffset.x + actor.offsetX, tileOffset.y
                    + actor.offsetY);
        int[] size = actor.size;
        int[] position = actor.position;
        // A negative size walks that axis backward. For example, position (5,3) with size (-2,1)
        // covers the cells (5,3) and (4,3). Cells beyond the edge are skipped.
        int[] steps = {1, 1};
        for (int i = 0; i < 2; i++)
            if (size[i] < 0)
                steps[i] = -1;

        for (int rowIdx = position[0]; rowIdx != position[0] + size[0]; rowIdx += steps[0]) {
            for (int colIdx = position[1]; colIdx != position[1] + size[1]; colIdx += steps[1])
                if (isInside(rowIdx, colIdx))
                    addToCell(actor, rowIdx, colIdx);
        }
        // The actor joins the ordered list even when its size covers no cell.
        insertSorted(actor);
    }

    private void addToCell(SpriteImage actor, int row_index, int col_index) {
        Vector sprite_list;
        if ((sprite_list = getCell(row_index, col_index)) != null) {
            sprite_list.addElement(actor);
            return;
        } else {
            sprite_list = new Vector(1, 2);
            sprite_list.addElement(actor);
            cellSprites[row_index][col_index] = sprite_list;
            return;
        }
    }

    public final Vector getCell(int cx, int cy) {
        return cellSprites[cx][cy];
    }

    public final void removeObject(Object obj) {
        sprites.removeObject(obj);
    }

    /**
     * Orders by position[1] first, then by position[0]. For example, with (2,1) and (0,3) already
     * listed, adding (0,2) puts it at index 1. Adding (1,3) appends it, because an object only
     * goes before an entry that compares strictly greater.
     */
    public final void insertSorted(Sprite2 mapObject) {
        if (sprites.size == 0) {
            sprites.add(mapObject);
            return;
        }
        int[] position = mapObject.getPosition();
        boolean inserted = false;
        Sprite2 other = null;
        for (int i = 0; i < sprites.size; i++) {
            other = (Sprite2) sprites.get(i);
            int[] otherPosition = other.getPosition();
            if (position[1] < otherPosition[1]
                    || position[1] == otherPosition[1]
                    && position[0] < otherPosition[0]) {
                sprites.add(mapObject, i);
                inserted = true;
                break;
            }
        }

        if (!inserted)
            sprites.add(mapObject);
    }

    public final void setViewport(int x, int y, int width, int height) {
        if (viewport == null)
            viewport = new Rect();
        viewport.setSize(width, height);
        viewport.setLocation(x, y);
    }

    /**
     * Shifts everything so the target reaches the host's centre. For example, a host 176 wide and
     * a target x of 300 give dx = 88 - 300 = -212.
     */
    public final void centerOn(int targetX, int targetY) {
        moveBy(host.getWidth() / 2 - targetX, host.getHeight() / 2 - targetY);
    }

    public final void moveBy(int dx, int dy) {
        tileModel.renderer.move(dx, dy);
        Sprite2 mapObject = null;
        for (int i = 0; i < sprites.size; i++) {
            mapObject = (Sprite2) sprites.get(i);
            mapObject.move(dx, dy);
        }

    }

    public final void addBlock(EventDispatcher block) {
        if (blocks == null)
            blocks = new Hashtable();
        // The key "typeId-groupId" matches the "x-y" key used by getBlockAt, so these two ids act
        // as the block's cell coordinates.
        blocks.put((new StringBuffer()).append(block.typeId).append("-")
                .append(block.groupId).toString(), block);
        Vector listeners = block.listeners;
        for (int i = 0; i < listeners.size(); i++)
            triggers.register((CommandQueue) listeners.elementAt(i));
    }

    /**
     * Positions with fewer than two entries throw IllegalArgumentException. Any entries after the
     * first two are ignored.
     */
    public final EventDispatcher getBlock(int[] position) {
        if (position.length < 2)
            throw new IllegalArgumentException();
        else
        	return getBlockAt(position[0], position[1]);
    }

    public final EventDispatcher getBlockAt(int x, int y) {
    	if (blocks == null)
            return null;
        return (EventDispatcher) blocks.get((new StringBuffer()).append(x).append("-").append(y).toString());
    }

    /**
     * A block found at the position dispatches into triggers, and the method returns true. An
     * empty cell returns false.
     */
    public final boolean activateBlock(int[] position) {
        EventDispatcher block;
        if ((block = getBlock(position)) != null) {
        	block.dispatch(triggers);
            return true;
        } else {
            return false;
        }
    }

    public final void clearBlocks() {
        if (blocks != null) {
            EventDispatcher block = null;
            Vector listeners = null;
            for (Enumeration e = blocks.elements(); e.hasMoreElements();) {
            	block = (EventDispatcher) e.nextElement();
                listeners = block.listeners;
                for (int i = 0; i < listeners.size(); i++)
                    triggers.unregister((CommandQueue) listeners.elementAt(i));
            }

            blocks.clear();
        }
    }

    /**
     * values is row-major: values[j][i] goes to cell (i, j), so values[1][4] sets x 4, y 1. Values
     * above 127 wrap when cast to a byte, so 200 reads back as -56.
     */
    public final void fillFlags(int[][] values) {
        for (int j = 0; j < values.length; j++) {
            for (int i = 0; i < values[j].length; i++)
                setFlag(i, j, values[j][i]);
        }
    }

    public final void setFlag(int x, int y, int value) {
        cellFlags[x][y] = (byte) value;
    }

    public final int getFlag(int x, int y) {
        return cellFlags[x][y];
    }

    public final void render(Graphics graphics) {
        if (isLoaded()) {
            MapRenderer mapRenderer = tileModel.renderer;
            mapRenderer.render(graphics);
        }
    }

    /**
     * Drops both grids, so resize must run again before any cell lookup or flag access.
     */
    public final void reset() {
        cellSprites = (Vector[][]) null;
        cellFlags = (byte[][]) null;
        cellGrid.clear();
        sprites.clear();
        clearBlocks();
        if (tileModel != null)
            tileModel.reset();
        if (triggers != null)
            triggers.clearAll();
    }
}
