package unnamed;

import javax.microedition.lcdui.Graphics;

//---------------------------------------------------------------------------
// any object kept in the TileMap's sorted object list implements Sprite
public interface Sprite
{
    // access sprite coordinates
    public int[] getPosition();
    
    // test if location is in the sprite's area
    public boolean contains(int x, int y);
    
    // draw sprite on graphics
    public void paint(Graphics g);
    
    // move the object relative
    public void move(int x, int y);

}
