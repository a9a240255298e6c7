/*
 * Base class for every screen shown on a GameCanvasBase. It holds a ChildList of Sprite3 children,
 * an optional background and a drawing origin. render draws the background, and paint clips to the
 * canvas size and paints the children offset by the origin. Subclasses supply input handling,
 * update and reset. visible and enabled flags are kept per widget for other code to read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget
    implements ResponseListener, PacketListener{

    public GameCanvasBase area;
    public Image background;
    public ChildList children;
    public int originX;
    public int originY;
    public int x;
    public int y;
    public boolean visible;
    public boolean enabled;
    public int bgMode;
    public int flags;
    public abstract void handleInput(boolean keys[], Graphics g);

    public Widget(){
        background = null;
        children = new ChildList();
        originX = 0;
        originY = 0;
        visible = true;
        enabled = true;
        bgMode = 0;
        flags = 0;
    }

    /**
     * When a background image is set, it is drawn with anchor 20, which is TOP|LEFT. The method
     * then returns, so the fill below only runs without an image.
     */
    public void render(Graphics g){
        setClip(g);
        if (background != null) {
            g.drawImage(background, x + originX, y + originY, 20);
            return;
        }
        // Mode 0 clears the whole canvas to black. Any other mode draws nothing here.
        if (bgMode == 0){
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, area.getWidth(), area.getHeight());
        }
    }

    public final void addChild(Sprite3 sprite3){
        children.append(sprite3);
    }

    public final void removeChild(Sprite3 sprite3){
        children.remove(sprite3);
    }

    public final void clearChildren(){
        children.clear();
    }

    /**
     * Removing the sprite first keeps it from being listed twice. It then sits at index 0 of the
     * list.
     */
    public final void insertChild(Sprite3 sprite3){
        children.remove(sprite3);
        children.insert(sprite3, 0);
    }

    public final void setClip(Graphics graphics){
        // The clip starts at the origin but uses the full canvas width and height.
        graphics.setClip(originX, originY, area.getWidth(), area.getHeight());
    }

    public void paint(Graphics graphics){
        setClip(graphics);
        // Children are painted relative to the widget's origin.
        children.paint(graphics, originX, originY);
    }

    public abstract void update();
    public abstract void reset();
}
