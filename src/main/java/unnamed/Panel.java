package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel extends Sprite3 {
    public int frame = 0;
    public boolean active = false;
    public ComponentPanel content;
    public Rect config = null;

    /**
     * Position and size come from the rect, which is kept as config.
     */
    public Panel(Rect paramRect) {
        super(paramRect.width, paramRect.height);
        this.x = paramRect.x;
        this.y = paramRect.y;
        this.config = paramRect;
    }

    public abstract boolean isDone();

    public abstract boolean isFinished();

    /**
     * The key hooks and render do nothing by default; subclasses override what they need.
     */
    public void onKey(int paramInt) {
    }

    public void onKeyRelease(int paramInt) {
    }

    public final void activate() {
        this.active = true;
    }

    public final void deactivate() {
        this.active = false;
    }

    public void render(boolean[] paramArrayOfBoolean, Graphics paramGraphics) {
    }
}
