/*
 * Base for screen panels placed by a Rect: the constructor takes size and x, y from it and keeps
 * the Rect in config. activate and deactivate set active, and subclasses supply isDone and
 * isFinished and may override the key and render hooks, which do nothing here.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Panel extends Sprite3 {
    public int frame = 0;
    public boolean active = false;
    public ComponentPanel content;
    public Rect config = null;

    public Panel(Rect bounds) {
        super(bounds.width, bounds.height);
        this.x = bounds.x;
        this.y = bounds.y;
        this.config = bounds;
    }

    public abstract boolean isDone();

    public abstract boolean isFinished();

    public void onKey(int key) {
    }

    public void onKeyRelease(int key) {
    }

    public final void activate() {
        this.active = true;
    }

    public final void deactivate() {
        this.active = false;
    }

    public void render(boolean[] keys, Graphics g) {
    }
}
