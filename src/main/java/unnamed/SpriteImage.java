/*
 * Draws a whole image as a sprite sized to the image at the pixel x and y it inherits, while
 * position, size and offsetX and offsetY hold the grid cell, footprint and offsets given to the
 * constructor. contains tests a pixel point against the drawn rectangle, and paint and draw both
 * clip to that rectangle and draw the image at its top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage extends Sprite3 implements Sprite2 {
    public Image image = null;
    public int[] position = new int[2];
    public int[] size = new int[2];
    public int offsetX = 0;
    public int offsetY = 0;

    public SpriteImage(Image image, int col, int row, int offsetX, int offsetY, int footWidth, int footHeight) {
        super(image.getWidth(), image.getHeight());
        this.image = image;
        setPosition2(col, row);
        setOffset(offsetX, offsetY);
        setSize(footWidth, footHeight);
    }

    public final int[] getPosition() {
        // Returns the stored array itself, so writes through it change the sprite's grid position.
        return this.position;
    }

    public final void setPosition2(int x, int y) {
        this.position[0] = x;
        this.position[1] = y;
    }

    public final void setSize(int footWidth, int footHeight) {
        this.size[0] = footWidth;
        this.size[1] = footHeight;
    }

    public final void setOffset(int paramInt1, int paramInt2) {
        this.offsetX = paramInt1;
        this.offsetY = paramInt2;
    }

    public final boolean contains(int x, int y) {
        // A point is inside when x lies in [this.x, this.x + width) and y likewise: with x 10 and
        // width 20, 29 is inside and 30 is not.
        if ((this.x <= x) && (this.y <= y) && (this.x > x - this.width) && (this.y > y - this.height))
            return true;
        return false;
    }

    public final void paint(Graphics paramGraphics) {
        draw(paramGraphics);
    }

    public final void draw(Graphics paramGraphics) {
        paramGraphics.setClip(this.x, this.y, this.width, this.height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        paramGraphics.drawImage(this.image, this.x, this.y, 20);
    }
}
