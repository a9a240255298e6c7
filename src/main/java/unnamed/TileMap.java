/*
 * Builds the game map on top of a Level's renderer grid, keeping for each cell a vector of placed
 * items and a byte value, plus one object list sorted by y then x and a table of areas looked up
 * by their coordinates. initGrid must run once the level has a renderer, before items are placed
 * or cell values touched, because the cell arrays stay null until then. centerOn and moveBy scroll
 * the map by shifting the renderer and every object in the sorted list by the same amount. Events
 * go on to the listener, and reset drops the cell arrays, so initGrid is needed again afterwards.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// map data
public final class TileMap implements EventListener
{
    /**
     * Used only for its width and height in centerOn.
     */
    private GameView view = null;
    
    // a parent level
    public Level level = null;
    /**
     * Both stay zero until initGrid, so before that isInBounds rejects every cell and placeItem
     * ignores every item.
     */
    public int rows;
    public int columns;
    
    // flexible grid system
    public GridBuffer grid = new GridBuffer(this);
    
    // receives forwarded events
    public EventListener listener = null;
    /**
     * Must be set before addArea or clearAreas meet an area with actors, since both call it
     * directly.
     */
    public SpriteLayer sprites = null;
    
    public Updater updater = null;
    
    public Viewport viewport = null;
    
    // areas keyed by their x and y
    private Hashtable areasByKey = null;
    
    // sorted main (dynamic) object vector
    public ObjectList objects = new ObjectList(10);
    
    // vectors of items per grid cell
    private Vector[][] cellLists = null;
    
    // byte array for grid cell values
    private byte[][] cellValues = null;
    
    //-----------------------------------------------------------------------------
    public TileMap(Level l, GameView v)
    {
        level = l;
        view = v;
        // Links the level back to this map, so the constructor needs a non-null level.
        level.tileMap = this;
        updater = new Updater(this);
    }
    
    //-----------------------------------------------------------------------------
    public final void initGrid()
    {
        // Without a renderer the grid size is unknown, so the arrays are left as they were.
        if(!hasLevel()) return;
        
        columns = level.renderer.getColumns();
        rows = level.renderer.getRows();
        // Both arrays are indexed [column][row], that is x first.
        cellLists = new Vector[columns][rows];
        cellValues = new byte[columns][rows];
        grid.allocate(columns, rows);
    }
    
    //-----------------------------------------------------------------------------
    public final void handleEvent(Event e)
    {
        try
        {
            // Anything the listener throws is printed and swallowed, so a failing handler never
            // reaches the caller.
            if(listener != null) listener.handleEvent(e);
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
    }
    
    //-----------------------------------------------------------------------------
    public final boolean hasLevel()
    {
       if(level != null && level.renderer != null)
       {
           return true;
       }
       return false;
    }
    
    //-----------------------------------------------------------------------------
    public final boolean isInBounds(int x, int y)
    {
        if(x >= 0 && y >= 0 && x < columns && y < rows) return true;
        return false;
    }
    
    //-----------------------------------------------------------------------------
    public final void placeItem(Placeable item)
    {
        if(level == null || item == null) return;
        // Only the item's first cell is checked here; an item whose start lies off the map is
        // neither recorded in cells nor added to the object list.
        if(!isInBounds(item.position[0], item.position[1])) return;

        // find level offset metrics
        Offset offs = null;
        if((offs = level.getOffset(item.position)) != null)
        {
            // When the level has an offset for this cell, the item's position is set from it; the
            // fill loop below reads item.position after this call.
            item.setPosition(offs.x + item.offsetX, offs.y + item.offsetY);
        }
        
        // copy size
        int[] s = item.size;
        
        // copy position to fill size on
        int[] p = item.position;
        
        // direction on loop x and y
        int[] d = {1, 1};
        
        // user may input negative or reverse size
        for(int i = 0; i < 2; i++)
        {
            if(s[i] < 0)
            {
                // A negative size makes the loop step backwards: position (3,2) with size (-2,1)
                // fills cells (3,2) and (2,2). A zero size fills no cell, but the item is still
                // added to the sorted list.
                d[i] = -1;
            }
        }
        
        // loop, fill
        for(int i = p[0]; i != p[0]+s[0]; i += d[0])
        {
            for(int j = p[1]; j != p[1]+s[1]; j += d[1])
            {
                // fill cell(s)
                if(isInBounds(i, j))
                {
                    // Cells off the map are skipped one by one, so an item crossing the edge is
                    // recorded only in its cells that lie inside.
                    addToCell(item, i, j);
                }
            }
        }

        // add item to list, insert sorted
        insertSorted(item);
    }
    
    //-----------------------------------------------------------------------------
    private void addToCell(Placeable item, int x, int y)
    {
        Vector cell = null;
        if((cell = getCell(x, y)) != null)
        {
            cell.addElement(item);
        }
        else
        {
            // Empty cells hold null until their first item, so callers of getCell must allow for
            // null.
            cell = new Vector(1, 2);
            cell.addElement(item);
            cellLists[x][y] = cell;
        }
    }
    
    //-----------------------------------------------------------------------------
    public final Vector getCell(int x, int y)
    {
        // todo: safety checks
        return cellLists[x][y];
    }
    
    //-----------------------------------------------------------------------------
    public final void removeObject(Object o)
    {
        // Takes the object out of the sorted list only; any cell vectors it was placed in keep it.
        objects.remove(o);
    }
    
    //-----------------------------------------------------------------------------
    public final void insertSorted(Sprite item)
    {
        // if first object, add
        if(objects.count == 0)
        {
            objects.add(item);
            return;
        }
        
        // a placeable object
        Sprite current = null;
        
        // current sprite and item position
        int[] ipos = null;
        // cpos is the position of the item being inserted and ipos that of the list entry it is
        // compared with.
        int[] cpos = item.getPosition();
        
        // flag if added
        boolean added = false;
        
        // loop, find position
        for(int i = 0; i < objects.count; i++)
        {
            current = (Sprite)objects.get(i);
            ipos = current.getPosition();
            
            // compare, insert
            if(cpos[1] < ipos[1] || (cpos[1] == ipos[1] && cpos[0] < ipos[0]))
            {
                // The item goes before the first entry with a greater y, or the same y and a
                // greater x. Equal positions are passed over, so ties keep insertion order. With
                // entries at (5,1) and (2,3), inserting (1,3) lands at index 1, while (4,3) finds
                // no place and is appended.
                objects.insert(item, i);
                added = true;
                break;
            }
        }
        
        // if not added, add to end
        if(!added) objects.add(item);
    }
    
    //-----------------------------------------------------------------------------
    public final void setViewport(int x, int y, int lx, int ly)
    {
        // Created once; later calls resize and move the same viewport.
        if(viewport == null) viewport = new Viewport();
        viewport.setSize(lx, ly);
        viewport.setPosition(x, y);
    }
    
    //-----------------------------------------------------------------------------
    public final void centerOn(int x, int y)
    {
        // The shift that brings point (x,y) to the view's center: with a view 240 wide and x =
        // 200, the map moves by 120 - 200 = -80. Since moveBy is relative, x and y must be current
        // screen coordinates.
        int centerX = view.getWidth()/2 - x;
        int centerY = view.getHeight()/2 - y;
        moveBy(centerX, centerY);
    }
    
    //-----------------------------------------------------------------------------
    public final void moveBy(int relX, int relY)
    {
        // The tiles and each object in the sorted list move by the same amount, so they stay
        // aligned.
        level.renderer.move(relX, relY);
        Sprite object = null;
        for(int i = 0; i < objects.count; i++)
        {
            object = (Sprite)objects.get(i);
            object.move(relX, relY);
        }
    }
    
    //-----------------------------------------------------------------------------
    public final void addArea(Area area)
    {
        // lazy init
        if(areasByKey == null)
        {
            areasByKey = new Hashtable();
        }

        // todo: key must be of two nos
        String key = new StringBuffer().append(area.x).append("-").append(area.y).toString();
        // An area at x 3, y 4 gets key "3-4"; adding another area with the same coordinates
        // replaces the table entry, though its actors are still added below.
        areasByKey.put(key, area);
        
        // add also the area's actors to the sprite layer
        Vector list = area.actors;
        for(int i = 0; i < list.size(); i++) sprites.add((Actor)list.elementAt(i));
    }
    
    //-----------------------------------------------------------------------------
    public final Area getArea(int[] at)
    {
        // At least two coordinates are required; any further entries are ignored.
        if(at.length < 2) throw new IllegalArgumentException();
        return findArea(at[0], at[1]);
    }
    
    //-----------------------------------------------------------------------------
    public final Area findArea(int x, int y)
    {
        // Before the first addArea every lookup finds nothing.
        if(areasByKey == null) return null;
        String key = new StringBuffer().append(x).append("-").append(y).toString();
        return (Area)areasByKey.get(key);
    }
    
    //-----------------------------------------------------------------------------
    public final boolean activateArea(int[] at)
    {
        Area area = null;
        if((area = getArea(at)) != null)
        {
            // pass the sprite layer to the area
            area.activate(sprites);
            // Only an area stored under these coordinates is activated; the result tells the
            // caller whether one was found.
            return true;
        }
        return false;
    }
    
    //-----------------------------------------------------------------------------
    public final void clearAreas()
    {
        if(areasByKey != null)
        {
            Area area = null;
            Vector actors = null;
            for(Enumeration e = areasByKey.elements(); e.hasMoreElements(); )
            {
                area = (Area)e.nextElement();
                actors = area.actors;
                for(int i = 0; i < actors.size(); i++)
                {
                    // Actors of each stored area leave the sprite layer before the table is
                    // emptied.
                    sprites.remove((Actor)actors.elementAt(i));
                }    
            }
            areasByKey.clear();
        }
    }
    
    //-----------------------------------------------------------------------------
    public final void fillCellValues(int[][] values)
    {
        for(int i = 0; i < values.length; i++)
        {
            for(int j = 0; j < values[i].length; j++)
            {
                // The input is indexed [row][column], so x comes from j and y from i: values[2][5]
                // sets cell (5,2). Each value is cut to a byte, so 200 is stored and later read
                // back as -56.
                setCellValue(j, i, values[i][j]);
            }
        }
    }
    
    //-----------------------------------------------------------------------------
    public final void setCellValue(int x, int y, int value)
    {
        // todo: bounds test
        cellValues[x][y] = (byte)value;
    }
    
    //-----------------------------------------------------------------------------
    public final int getCellValue(int x, int y)
    {
        // todo: bounds test
        return cellValues[x][y];
    }
    
    //---------------------------------------------------------------------------
    public final void paint(Graphics g)
    {
        // draw tiles
        if(hasLevel())
        {
            LevelRenderer renderer = null;
            renderer = level.renderer;
            // Only the tiles are drawn here; without a level with a renderer nothing is painted.
            renderer.paint(g);
        }
    }
    
    //-----------------------------------------------------------------------------
    public final void reset()
    {
        // delete the grid tables
        cellLists = null;
        // With both arrays null, cell access fails until initGrid is called again.
        cellValues = null;
        
        // clear grid
        grid.clear();
        
        // clear various object lists
        objects.clear();
        // Areas are cleared while the sprite layer still holds their actors, so they are removed
        // one by one before the layer is cleared.
        clearAreas();
        
        if(level != null) level.clear();
        if(sprites != null) sprites.clear();
    }
}
