/*
 * Shows a floating damage or heal number, or a miss image, above a fighter. Each draw call moves
 * it up one pixel on every second frame, and once it has risen six pixels, on the twelfth draw, it
 * removes itself from the FightScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HitPopup extends Sprite3 {

    private FightScreen screen = null;
    private Image missImage = null;
    private BitmapFont font = null;
    
    private int type;
    private int value;
    private int rise;
    
    private int frameCount = 0;

    /**
     * Parallel arrays handed to BitmapFont: the character at index i pairs with the offset at the
     * same index i.
     */
    private char[] fontChars = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', 'H', 'M'
    };
    private int[] fontOffsets = {
        0, 10, 15, 24, 33, 42, 50, 59, 66, 75, 83, 91, 102
    };
    
    public HitPopup(FightScreen owner, AnimatedEntity target, int amount, int kind) {
        super(0, 0);
        screen = owner;
        // Centres the text over the target using 8-pixel cells, with one extra cell for the
        // prefix. Amount 250 gives (3 + 1) * 8 = 32, so on a 48-wide target x = target.x + 8.
        x = target.x + (target.width - (String.valueOf(amount).length() + 1) * 8) / 2;
        y = target.y - 18;
        value = amount;
        type = kind;
        // Kind 2 draws damage as "-value" in the screen's small font; kinds 3 and 4 draw "+H" or
        // "+M" prefixes with the green font loaded below.
        if(kind == 2) {
            font = owner.smallFont;
            return;
        }
        if(kind >= 3) { // 恢复
            font = new BitmapFont(ImageLoader.getCachedImage("/fight/fontg.png"), fontChars, fontOffsets);
        }
    }

    public HitPopup(FightScreen owner, AnimatedEntity target) {
        super(0, 0);
        screen = owner;
        type = 1;
        missImage = owner.getFightImage("miss.png", false);
        x = target.x + (target.width - missImage.getWidth()) / 2;
        y = target.y - missImage.getHeight();
        width = missImage.getWidth();
        height = missImage.getHeight();
    }

    public final void draw(Graphics g) {
        frameCount++;
        if(frameCount % 2 == 0) {
            rise++;
        }
        
        g.setClip(x, y - rise, width, height);
        switch(type) {
            case 1:
                g.drawImage(missImage, x, y - rise, 20);
                break;
            case 2:
                font.drawText((new StringBuffer("-")).append(value).toString(), g, x, y - rise);
                break;
            case 3:
                font.drawText((new StringBuffer("+H")).append(value).toString(), g, x, y - rise);
                break;
            case 4:
                font.drawText((new StringBuffer("+M")).append(value).toString(), g, x, y - rise);
                break;
        }
        if(rise == 6) {
            screen.removeChild(this);
        }
    }

}
