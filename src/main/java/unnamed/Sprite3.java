/*
 * Base for drawable objects with a position, a size and a visibility flag. Subclasses supply draw,
 * and setPosition and move change x and y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite3 {

    public boolean visible = true;
    public int x;
    public int y;
    public int width;
    public int height;

    public Sprite3(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public abstract void draw(Graphics g);

}
