package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling single-column list of text items drawn inside a frame. Items are stored under their
 * decimal-string ID in a Hashtable, and keys holds the display order. cur is the 1-based position
 * of the selected item and offset is the row it occupies in the visible window, so the first
 * visible 0-based index is cur - offset - 1. Events are posted to content at eventBase + 0
 * (confirm pressed), + 1 (confirm released), + 2 (selection moved) and + 3 (cancel).
 */
public final class ItemList extends Panel {
    
    /**
     * The event base.
     */
    private int eventBase;
    
    /**
     * <p>Creates a new vertical item list panel 
     * with the specified bounds, 
     * padding, and event base.</p>
     * @param bounds The panel bounds.
     * @param padding The panel padding. Can be <code>null</code>.
     * @param eventBase The event base.
     */
    public ItemList(final Rect bounds, final int[] padding, final int eventBase) {
        super(bounds);
        
        // initialize
        if(padding == null) {
            // A null padding gives 17 pixels on every side. An array whose length is not 4 is
            // ignored, which leaves all four sides at 0.
            for(int i = 0; i < this.padding.length; i++) {
                this.padding[i] = 17;
            }
        } else {
            if(padding.length == 4) {
                for(int i = 0; i < this.padding.length; i++) {
                    this.padding[i] = padding[i];
                }
            }
        }
        this.f = Font.getDefaultFont();
        // The usable height must be at least one font height, otherwise numRows is 0 and the next
        // division throws ArithmeticException.
        int lineSpacing = bounds.height - this.padding[0] - this.padding[2];
        int numRows = lineSpacing / this.f.getHeight();
        // Spreads the leftover height evenly between rows. Example: a usable height of 100 and a
        // font height of 30 give 3 rows and 100 / 3 - 30 = 3 pixels of spacing, so lineHeight is
        // 33 and maxItems is 3.
        lineSpacing = (bounds.height - this.padding[0] - this.padding[2]) / numRows - this.f.getHeight();
        if(lineSpacing * numRows > this.f.getHeight()) {
            lineSpacing = (bounds.height - this.padding[0] - this.padding[2]) / ++numRows - this.f.getHeight();
        }
        
        this.prevTick = 0L;
        this.passed = 0L;
        // Used as a modulus for key repeat in draw, so it must not be 0.
        this.movePulse = AppState.modeMax;
        this.eventBase = eventBase;
        
        this.numItems = 0;
        // The cursor sprite sits 3 pixels left of the panel's x.
        this.cursorX = -3;
        this.offset = 0;
        // Positions are 1-based: item n is at keys index n - 1.
        this.cur = 1;
        this.items = new Hashtable();
        this.keys = new ObjectList();
        
        this.lineHeight = lineSpacing + this.f.getHeight();
        // The counter is drawn this many pixels above the bottom edge.
        this.countOffset = this.f.getHeight() + 4;
        this.maxItems = (bounds.height - this.padding[0] - this.padding[2]) / this.lineHeight;
        
        // Placeholder until onKey replaces it with the host's key-state array.
        this.keyStates = new boolean[11];
        
        this.cursor = new OscillatingSprite();
        
        this.needsRepaint = true;
    }
    
    /**
     * <p>Creates a new item list panel with the specified 
     * bounds, padding, line height, and event base.</p>
     * @param bounds The panel bounds.
     * @param padding The panel padding.
     * @param lineHeight The line height.
     * @param eventBase The event base.
     */
    public ItemList(final Rect bounds, final int[] padding, final int lineHeight, final int eventBase) {
        super(bounds);
        
        // initialize
        this.prevTick = 0L;
        this.passed = 0L;
        this.movePulse = AppState.modeMax;
        this.eventBase = eventBase;
        
        this.numItems = 0;
        this.cursorX = -3;
        this.maxItems = 0;
        this.offset = 0;
        this.cur = 1;
        this.items = new Hashtable();
        this.f = Font.getDefaultFont();
        this.keys = new ObjectList();
        // In this constructor the lineHeight argument is extra spacing added to the font height,
        // not the full row height.
        this.lineHeight = lineHeight + this.f.getHeight();
        
        if(padding == null) {
            for(int i = 0; i < this.padding.length; i++) {
                this.padding[i] = 17;
            }
        } else {
            if(padding.length == 4) {
                for(int i = 0; i < this.padding.length; i++) {
                    this.padding[i] = padding[i];
                }
            }
        }
        this.countOffset = this.f.getHeight() + 3;
        
        // A row height larger than the usable height gives 0 visible rows.
        this.maxItems = (bounds.height - this.padding[0] - this.padding[2]) / this.lineHeight;
        this.keyStates = new boolean[11];
        
        this.cursor = new OscillatingSprite();
        
        this.needsRepaint = true;
    }
    
    /**
     * The time elapsed for tracking cursor movement.
     */
    private long passed;
    
    /**
     * The previous tick.
     */
    private long prevTick;
    
    /**
     * The movement pulse.
     */
    private int movePulse;
    
    /**
     * The frame padding. 
     * 0: top
     * 1: right
     * 2: bottom
     * 3: left
     */
    private int[] padding = new int[4];
    
    /**
     * The cursor position.
     */
    public int cursorX;
    
    /**
     * The current item.
     */
    private int cur;
    
    /**
     * The number of items.
     */
    private int numItems;
    
    /**
     * The list item map.
     */
    private Hashtable items;
    
    /**
     * The ordered list for keys in the map.
     */
    private ObjectList keys;
    
    /**
     * The list offset.
     */
    private int offset;
    
    /**
     * The maximum number of visible items.
     */
    private int maxItems;
    
    /**
     * The line height.
     */
    private int lineHeight;
    
    /**
     * Flag indicating whether to show the item count.
     */
    public boolean showCounter;
    
    /**
     * The counter display vertical margin.
     */
    private int countOffset;
    
    /**
     * The font for rendering item text.
     */
    private Font f = null;

    /**
     * The key state array.
     */
    private boolean[] keyStates;
    
    /**
     * Flag indicating whether a key is held.
     */
    private boolean keyHeld = false;
    
    /**
     * The counter display horizontal margin.
     */
    private int countX = 6;
    
    /**
     * The cursor sprite.
     */
    private OscillatingSprite cursor;
    
    /**
     * The needs repaint flag.
     */
    public boolean needsRepaint;
    
    /**
     * The counter text color.
     */
    private int rc = 255, gc = 255, bc = 255;
    
    /**
     * The item highlight color.
     */
    private int rh = 251, gh = 236, bh = 3;
    
    /**
     * The text color of items that cannot be selected.
     */
    private int rt = 150, gt = 150, bt = 150;
    
    /**
     * The flag for allowing the highlighting of selected items.
     * Default value is true.
     */
    public boolean enableHighlight = true;

    public final boolean isFinished() {
        return true;
    }

    public final boolean isDone() {
        return true;
    }

    /**
     * <p>Adds an item to the list and associates the 
     * specified ID with the list item.</p>
     * @param id The ID for the added item.
     * @param item The item text.
     */
    public final void addItem(final int id, final String item, final boolean selectable) {
        // With a duplicate id, keys gets a second entry while the map keeps only the newest item.
        // Both list positions then show that item, and numItems counts both.
        this.keys.add(id + "", this.numItems);
        this.numItems++;
        final ListItem listItem = new ListItem(item, selectable);
        this.items.put(id + "", listItem);
    }
    
    public final void addItem(final int id, final String item) {
        this.keys.add(id + "", this.numItems);
        this.numItems++;
        final ListItem listItem = new ListItem(item);
        this.items.put(id + "", listItem);
    }
    
    public final int getSelectedId() {
        // Returns -1 when the selected item is not selectable. With no items, keys has nothing at
        // index 0 and the lookup fails.
        if(((ListItem) this.items.get(this.keys.get(this.cur - 1))).selectable) {
            return Integer.parseInt((String) this.keys.get(this.cur - 1));
        }
        return -1;
    }
    
    public final String getSelectedValue() {
        if(((ListItem) this.items.get(getSelectedIdRaw() + "")).selectable) {
            return ((ListItem) this.items.get(getSelectedId() + "")).text;
        }
        return null;
    }
    
    public final int getSelectedIdRaw() {
        // Same as getSelectedId, but ignores the selectable flag.
        return Integer.parseInt((String) this.keys.get(this.cur - 1));
    }
    
    /**
     * <p>Clears the list map.</p>
     */
    public final void reset() {
        // Only the contents and position are cleared. Padding, row metrics, colors and the event
        // base stay as they are.
        this.numItems = 0;
        this.offset = 0;
        this.cur = 1;
        this.items.clear();
        this.keys.clear();
    }
    
    /**
     * <p>Pages down in the item list.</p>
     */
    private void pageDown() {
        // When every item fits, this jumps to the last item and returns without posting the focus
        // message. Otherwise the window moves a full page with offset unchanged, unless too few
        // items remain, in which case the last item is selected on the bottom row. Example:
        // maxItems 5, 20 items, cur 3 and offset 2 give cur 8 and first visible index 5; from cur
        // 14 it jumps to cur 20 with offset 4.
        if(this.numItems <= this.maxItems) {
            this.cur = this.numItems;
            this.offset = this.numItems - 1;
            return;
        } else if((this.numItems - this.cur) < ((this.maxItems * 2) - this.offset - 1)) {
            this.cur = this.numItems;
            this.offset = this.maxItems - 1;
        } else {
            this.cur += this.maxItems;
        }
        
        // focus message
        content.handle(new Message(this.eventBase + 2, 0, this));
    }
    
    /**
     * <p>Pages up in the item list.</p>
     */
    private void pageUp() {
        // As in pageDown, the short-list case returns without the focus message.
        if(this.numItems <= this.maxItems) {
            this.cur = 1;
            this.offset = 0;
            return;
        }
        // Jumps to the first item when stepping back a page would land inside the first page.
        // Example: with maxItems 5, cur 9 goes to 1, while cur 12 goes to 7 with offset unchanged.
        if((this.cur - this.maxItems) < this.maxItems) {
            this.cur = 1;
            this.offset = 0;
        } else {
            this.cur -= this.maxItems;
        }
        
        // focus message
        content.handle(new Message(this.eventBase + 2, 0, this));
    }
    
    /**
     * <p>Moves selection down one element.</p>
     */
    private void moveDown() {
        if(this.cur != this.numItems) {
            this.cur++;
        } else {
            // Wraps from the last item to the first. The offset of -1 becomes 0 just below, which
            // puts the item on the top row.
            this.cur = 1;
            this.offset = -1;
        }
        // The cursor row moves down until it reaches the bottom row; after that the window scrolls
        // instead.
        if(this.offset != (this.maxItems - 1)) {
            this.offset++;
        }
        
        // focus message
        content.handle(new Message(this.eventBase + 2, 0, this));
    }
    
    /**
     * <p>Move selection up one element.</p>
     */
    private void moveUp() {
        if(this.cur != 1) {
            this.cur--;
        } else {
            // Wraps to the last item. The offset set here is decremented just below to the last
            // visible row.
            this.cur = this.numItems;
            if(this.numItems > this.maxItems) {
                this.offset = this.maxItems;
            } else {
                this.offset = this.numItems;
            }
        }
        // The cursor row moves up until it reaches the top row; after that the window scrolls
        // instead.
        if(this.offset != 0) {
            this.offset--;
        }
        
        // focus message
        content.handle(new Message(this.eventBase + 2, 0, this));
    }
    
    /**
     * <p>Gets the index of the first visible item in the list.</p>
     * @return The index of the first visible item.
     */
    private int getFirstVisibleIndex() {
        // Example: cur 8 on row 2 gives index 5, so with maxItems 5 the items at indexes 5 to 9
        // are shown.
        return this.cur - this.offset - 1;
    }
    
    /**
     * <p>Scrolls to the specified item ID.</p>
     * @param id The list item ID
     */
    public final void scrollToKey(final int id) {
        // Unknown IDs are ignored. No focus message is posted in either case.
        if(this.items.containsKey(id + "")) {
            // set cursor location
            this.cur = this.keys.indexOf(id + "") + 1;
            
            // set offset
            if((this.cur + this.maxItems) <= this.numItems) {
                // item has enough space for offset
                this.offset = this.maxItems - (this.numItems - this.cur);
                
                // In this branch numItems - cur is at least maxItems, so the value above is at
                // most 0 and is clamped to 0. This puts the item on the top row.
                if(this.offset < 0) {
                    this.offset = 0;
                } else if(this.offset > (this.maxItems - 1)) {
                    this.offset = this.numItems - this.maxItems;
                }
                
            } else {
                // Puts the remaining items on the last rows. Example: maxItems 5, 20 items and cur
                // 18 give offset 2 and first visible index 15, so the last item sits on the bottom
                // row. A list that fits shows from its first item, so the row is cur - 1.
                this.offset = Math.min(this.cur - 1, this.maxItems - (this.numItems - this.cur) - 1);
            }
        }
    }
    
    /**
     * <p>Replaces a list item with the specified text 
     * representation.</p>
     * @param id The list item ID
     * @param replacement The replacement item text
     */
    public final void replaceItem(final int id, final String replacement) {
        if(this.items.containsKey(id + "")) {
            // remove and re add
            this.items.remove(id + "");
            // A new ListItem from the one-argument constructor replaces the old one, so the old
            // selectable flag and color are not carried over. Its place in keys stays the same.
            final ListItem listItem = new ListItem(replacement);
            this.items.put(id + "", listItem);
        }
    }
    
    /**
     * <p>Gets the position of the specified list item.</p>
     * @param id The list item ID
     * @return A point containing the position of the list item, 
     *      or <code>null</code> if the item is not visible.
     */
    public final Point2 getItemBounds(final int id) {
        // Returns the top-left corner of the item's text in screen coordinates. Returns null when
        // the ID is unknown or the item lies outside the visible window.
        final Point2 bounds = new Point2();
        
        if(this.items != null && this.items.size() != 0) {
            if(this.items.containsKey(id + "")) {
                for(int i = this.getFirstVisibleIndex(); i < Math.min((this.getFirstVisibleIndex() + this.maxItems), this.numItems); i++) {
                    if(this.keys.get(i).equals(id + "")) {
                        // Example: row 2, lineHeight 33 and top padding 17 give y = config.y + 83.
                        bounds.moveTo(this.config.x + this.padding[3], this.config.y + this.padding[0] + (i - this.getFirstVisibleIndex()) * this.lineHeight);
                        return bounds;
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        
        return null;
    }
    
    /**
     * <p>Sets the item entry with the specified ID to the 
     * specified color. This color is used when rendering 
     * item text in the list.</p>
     * @param id The list item ID
     * @param color The color to be used when rendering item text
     */
    public final void setItemColor(final int id, final int color) {
        if(this.items.containsKey(id + "")) {
            ((ListItem) this.items.get(id + "")).color = color;
        }
    }
    
    /**
     * <p>Called when a key has been pressed.</p>
     * @param key The key constant
     */
    public final void onKey(final int key) {
        this.keyHeld = true;
        
        // get key state
        this.keyStates = content.area.keyStates;
        
        // After the assignment above, keyStates is the host's own array, not a copy, so
        // onKeyRelease reads the same states. Navigation keys only restart the repeat timer on
        // press; the move itself happens on release, or in draw while the key stays held.
        if(this.keyStates[5] || 
           this.keyStates[7] || 
           this.keyStates[4]) {
            // confirm message
            content.handle(new Message(this.eventBase + 0, 0, this));
        } else {
            if(this.keyStates[0]) {
                // Setting prevTick to passed makes the first repeat fire movePulse frames after
                // the press.
                this.prevTick = this.passed;
            } else if(this.keyStates[1]) {
                this.prevTick = this.passed;
            } else if(this.keyStates[2]) {
                this.prevTick = this.passed;
            } else if(this.keyStates[3]) {
                this.prevTick = this.passed;
            }
        }
    }
    
    /**
     * <p>Called when a key has been released.</p>
     * @param key The key constant
     */
    public final void onKeyRelease(final int key) {
        // Checks run in priority order: confirm, then cancel, then navigation. Only one action
        // fires per release.
        this.keyHeld = false;

        if(this.keyStates[5] || 
           this.keyStates[7] || 
           this.keyStates[4]) {
            // confirm message
            content.handle(new Message(this.eventBase + 1, 0, this));
        } else {
            if(this.keyStates[6]) {
                // cancel message
                content.handle(new Message(this.eventBase + 3, 0, this));
            } else {
                if(this.keyStates[0]) {
                    this.moveUp();
                } else if(this.keyStates[1]) {
                    this.moveDown();
                } else if(this.keyStates[2]) {
                    this.pageUp();
                } else if(this.keyStates[3]) {
                    this.pageDown();
                }
            }
        }
    }
    
    /**
     * <p>Marks the cursor for repainting.</p>
     * @param keyStates The key state array
     * @param g The graphics buffer
     */
    public final void render(final boolean[] keyStates, final Graphics g) {
        // This only flags the cursor. draw paints it on the next frame and then clears the flag.
        this.needsRepaint = true;
    }
    
    /**
     * <p>Called when the panel is to be drawn.</p>
     * @param g The graphics buffer on which to render
     */
    public final void draw(final Graphics g) {
        // passed wraps at Integer.MAX_VALUE and restarts at 1.
        if(this.passed == Integer.MAX_VALUE) {
            this.passed = 0L;
        }
        this.passed++;
        
        GraphicsUtil.drawFrame(g, this.config);
        
        // handle repeated cursor movement
        if(this.keyHeld && (this.keyStates[0] || 
            this.keyStates[1] || 
            this.keyStates[2] || 
            this.keyStates[3])) {
            // While a navigation key is held, this steps once every movePulse frames, counted from
            // the press.
            if(((this.passed - this.prevTick) % this.movePulse) == 0L) {
                if(this.keyStates[0]) {
                    this.moveUp();
                } else if(this.keyStates[1]) {
                    this.moveDown();
                } else if(this.keyStates[2]) {
                    this.pageUp();
                } else if(this.keyStates[3]) {
                    this.pageDown();
                }
            }
        } else {
            // Resets the repeat timer once no navigation key is held.
            this.prevTick = 0L;
        }
        // Short lists are drawn from index 0 and ignore offset. Here the counter is optional and
        // right-anchored 6 pixels inside the right edge, as when the list scrolls.
        if(this.numItems <= this.maxItems) {
            if(this.showCounter) {
                g.setColor(this.rc, this.gc, this.bc);
                g.drawString(this.cur + "/" + this.numItems, this.config.x + this.config.width - this.countX, this.config.y + this.config.height - this.countOffset, Graphics.TOP | Graphics.RIGHT);
            }
            for(int i = 0; i < this.numItems; i++) {
                if(this.cur == (i + 1)) {
                    this.cursor.setPosition(this.config.x + this.cursorX, this.config.y + this.padding[0] + i * this.lineHeight);
                    
                    // An unselectable item stays grey even when it is selected. The highlight
                    // color applies only to selectable items.
                    if(!((ListItem) this.items.get(this.keys.get(i))).selectable) {
                        g.setColor(this.rt, this.gt, this.bt);
                    } else {
                        if(this.enableHighlight) {
                            g.setColor(this.rh, this.gh, this.bh);
                        } else {
                            g.setColor(((ListItem) this.items.get(this.keys.get(i))).color);
                        }
                    }
                    
                    g.drawString(((ListItem) this.items.get(this.keys.get((i)))).text, this.config.x + this.padding[3], this.config.y + this.padding[0] + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                    if(this.needsRepaint) {
                        this.cursor.draw(g);
                    }
                } else {
                    if(!((ListItem) this.items.get(this.keys.get(i))).selectable) {
                        g.setColor(this.rt, this.gt, this.bt);
                    } else {
                        g.setColor(((ListItem) this.items.get(this.keys.get(i))).color);
                    }
                    g.drawString(((ListItem) this.items.get(this.keys.get(i))).text, this.config.x + this.padding[3], this.config.y + this.padding[0] + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // always show counter
            g.setColor(this.rc, this.gc, this.bc);
            // When the list scrolls, the counter is always shown, right-anchored 6 pixels inside
            // the right edge.
            g.drawString(this.cur + "/" + this.numItems, this.config.x + this.config.width - this.countX, this.config.y + this.config.height - this.countOffset, Graphics.TOP | Graphics.RIGHT);
            
            // The up arrow shows when items sit above the window; the down arrow below shows when
            // items remain after it.
            if(this.getFirstVisibleIndex() != 0) {
                // (passed % 9) / 3 cycles through 0, 1 and 2, changing every three frames, so the
                // arrows bob by up to 2 pixels.
                final int offset = 6 + (int) ((this.passed % 9) / 3);
                g.drawImage(GameResources.arrowImage, this.config.x + this.config.width / 2 - GameResources.arrowImage.getWidth() / 2, this.config.y + offset, Graphics.TOP | Graphics.LEFT);
            }
            if((this.getFirstVisibleIndex() + this.maxItems) < this.numItems) {
                final int offset = 6 + (int) ((this.passed % 9) / 3);
                g.drawImage(GameResources.arrowFrame, this.config.x + this.config.width / 2 - GameResources.arrowImage.getWidth() / 2, this.config.y + this.config.height - offset - GameResources.arrowFrame.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            
            for(int i = this.getFirstVisibleIndex(); i < Math.min((this.getFirstVisibleIndex() + this.maxItems), this.numItems); i++) {
                if(this.cur == (i + 1)) {
                    this.cursor.setPosition(this.config.x + this.cursorX, this.config.y + this.padding[0] + (i - this.getFirstVisibleIndex()) * this.lineHeight);
                    
                    if(!((ListItem) this.items.get(this.keys.get(i))).selectable) {
                        g.setColor(this.rt, this.gt, this.bt);
                    } else {
                        if(this.enableHighlight) {
                            g.setColor(this.rh, this.gh, this.bh);
                        } else {
                            g.setColor(((ListItem) this.items.get(this.keys.get(i))).color);
                        }
                    }
                    
                    g.drawString(((ListItem) this.items.get(this.keys.get(i))).text, this.config.x + this.padding[3], this.config.y + this.padding[0] + (i - this.getFirstVisibleIndex()) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                    if(this.needsRepaint) {
                        this.cursor.draw(g);
                    }
                } else {
                    if(!((ListItem) this.items.get(this.keys.get(i))).selectable) {
                        g.setColor(this.rt, this.gt, this.bt);
                    } else {
                        g.setColor(((ListItem) this.items.get(this.keys.get(i))).color);
                    }
                    g.drawString(((ListItem) this.items.get(this.keys.get(i))).text, this.config.x + this.padding[3], this.config.y + this.padding[0] + (i - this.getFirstVisibleIndex()) * this.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        
        // Cleared so that the cursor is drawn only on the frame after a render call.
        this.needsRepaint = false;
    }
    
    /**
     * One row: its text, whether it can be chosen, and the colour it is drawn in when it can.
     * Unchosen rows sit on the black frame that drawFrame fills, so the default colour is white.
     */
    private static final class ListItem {
        String text;
        boolean selectable;
        int color = 0xFFFFFF;
        
        ListItem(String text) {
            this(text, true);
        }
        
        ListItem(String text, boolean selectable) {
            this.text = text;
            this.selectable = selectable;
        }
    }
}
