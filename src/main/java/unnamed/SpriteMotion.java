package unnamed;

/**
 * The cell and the one-cell step of a MovingSprite. A step moves the cell at once (beginStep) and
 * then slides the sprite stepSize pixels a frame (advance) until the pixel distance left in
 * pending is used up; MovingSprite.update then ends it with stopMove.
 * Directions are 1 down, 3 left, 5 up and 7 right; mode 1 is standing and 2 walking.
 */
public final class SpriteMotion {
    // The cell column and row; MovingSprite.getPosition returns this array.
    public int[] position = new int[2];
    public int direction = 1;
    public int mode = 1;
    // Pixels moved per frame. HeroSprite sets its own; this is the same rate.
    public int stepSize = MoveConfig.speedUnit * 9 / 2;
    public int tick = 0;
    // The animation frame advances every period ticks, about five times a second at 15 fps. It is
    // used with %, so it must stay above 0.
    public int period = 3;
    // moving: a step is under way (MovingSprite.tryMove refuses another). busy: the same, for
    // HeroSprite.handleKeys. moved: the sprite has left its cell, which closes a talk prompt.
    public boolean moving = false;
    public boolean busy = false;
    public boolean moved = false;
    // A Point2 with the pixels still to travel, or null when no step is pending.
    public Object pending = null;

    private MovingSprite sprite;
    // Frame sequences by [direction][mode].
    private int[][][] frames = new int[8][3][];

    public SpriteMotion(MovingSprite sprite) {
        this.sprite = sprite;
    }

    public final void setFrames(int dir, int mode, int[] sequence) {
        frames[dir][mode] = sequence;
    }

    public final void setMode(int mode) {
        this.mode = mode;
        applyFrames();
    }

    public final void setDirection(int dir) {
        this.direction = dir;
        applyFrames();
    }

    public final void select(int dir, int mode) {
        this.direction = dir;
        this.mode = mode;
        applyFrames();
    }

    /**
     * A sprite with no sequence for this direction and mode (an NPC or another player, one frame
     * each) keeps its frame.
     */
    private void applyFrames() {
        int[] sequence = frames[direction][mode];
        if (sequence != null)
            sprite.setFrameSequence(sequence);
    }

    /**
     * Sets the cell only; the sprite's pixel position is the caller's (CellGrid.placeObject).
     */
    public final void moveTo(int col, int row) {
        position[0] = col;
        position[1] = row;
    }

    /**
     * The cell changes now, so CellGrid and the map see the sprite on its new cell for the whole
     * step. The distance is taken between the two cells' pixels, not from the sprite's own x and
     * y, which HeroSprite's bobbing and the camera shift. Without a tile for either cell there is
     * nothing to slide and the step ends on the next update.
     */
    public final void beginStep(int col, int row) {
        Point2 from = sprite.getTileAt(position[0], position[1]);
        Point2 to = sprite.getTileAt(col, row);
        position[0] = col;
        position[1] = row;
        if (from != null && to != null)
            pending = new Point2(to.x - from.x, to.y - from.y);
        else
            pending = new Point2(0, 0);
    }

    public final void finish() {
        moving = true;
        busy = true;
        moved = true;
    }

    /**
     * Runs every frame. For the sprite the camera follows (MovingSprite.busy, set by HeroSprite)
     * the whole map, this sprite included, is scrolled back by the same amount, so the hero stays
     * where centerOn put it and the ground moves under it.
     */
    public final void advance() {
        tick++;
        if (!moving || pending == null)
            return;
        Point2 rest = (Point2) pending;
        int dx = clamp(rest.x, stepSize);
        int dy = clamp(rest.y, stepSize);
        if (dx == 0 && dy == 0)
            return;
        sprite.move(dx, dy);
        rest.x -= dx;
        rest.y -= dy;
        if (sprite.busy && sprite.map != null && sprite.map.isLoaded())
            sprite.map.moveBy(-dx, -dy);
    }

    private static int clamp(int value, int limit) {
        if (value > limit)
            return limit;
        if (value < -limit)
            return -limit;
        return value;
    }

    /**
     * True once no distance is left (or no step is pending): MovingSprite.update then ends the
     * step.
     */
    public final boolean isMoving() {
        if (pending == null)
            return true;
        Point2 rest = (Point2) pending;
        return rest.x == 0 && rest.y == 0;
    }

    public final void cancel() {
        pending = null;
        busy = false;
        moved = false;
    }

    public final void halt() {
        moving = false;
        cancel();
        setMode(1);
    }
}
