package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage extends Sprite3 implements Sprite2 {
    public Image image = null;
    public int[] position = new int[2];
    public int[] size = new int[2];
    public int offsetX = 0;
    public int offsetY = 0;

    public SpriteImage(Image paramImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        // The sprite's size is the whole image.
        super(paramImage.getWidth(), paramImage.getHeight());
        this.image = paramImage;
        setPosition2(paramInt1, paramInt2);
        setOffset(paramInt3, paramInt4);
        setSize(paramInt5, paramInt6);
    }

    /**
     * Returns the live position array, so a caller that changes it moves the stored position.
     */
    public final int[] getPosition() {
        return this.position;
    }

    public final void setPosition2(int x, int y) {
        this.position[0] = x;
        this.position[1] = y;
    }

    public final void setSize(int paramInt1, int paramInt2) {
        this.size[0] = paramInt1;
        this.size[1] = paramInt2;
    }

    public final void setOffset(int paramInt1, int paramInt2) {
        this.offsetX = paramInt1;
        this.offsetY = paramInt2;
    }

    public final boolean contains(int paramInt1, int paramInt2) {
        if ((this.x <= paramInt1) && (this.y <= paramInt2) && (this.x > paramInt1 - this.width) && (this.y > paramInt2 - this.height))
            return true;
        return false;
    }

    public final void paint(Graphics paramGraphics) {
        draw(paramGraphics);
    }

    /**
     * Draws with the inherited x, y, width and height, not position or size. The clip keeps
     * drawing inside the sprite's box; 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void draw(Graphics paramGraphics) {
        paramGraphics.setClip(this.x, this.y, this.width, this.height);
        paramGraphics.drawImage(this.image, this.x, this.y, 20);
    }
}
