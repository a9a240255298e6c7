package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for fight participants. flags is kept in a masked form and changed only through the
 * accessors below.
 */
public abstract class AnimatedEntity extends Sprite3 {
    
    public FightScreen screen = null;
    public int auraFrame = 0;
    public Image image = null;
    private int flags = 0;
    public int timer = 0;
    public int delay = 0;
    public Vector effects;
    public Vector pending;
    public int hitPoints = 0;
    public int maxHitPoints = 0;
    public int attack = 0;
    public int defense = 0;
    public int speed = 0;
    public int level = 0;
    public int experience = 0;
    public long lastTime = 0L;
    public int offsetX = 0;
    public int offsetY = 0;
    public int lifeFrames = 0;
    // Fight state that FightScreen keeps per side: stun and poison turns left, poison damage per
    // turn, the attack bonus of the next hit, and the seconds the player spent choosing.
    public int stunTurns = 0;
    public int attackBonus = 0;
    public int poisonTurns = 0;
    public int poisonDamage = 0;
    public int timeUsed = 0;
    
    public AnimatedEntity(FightScreen owner) {
        super(0, 0);
        effects = new Vector();
        pending = new Vector();
        screen = owner;
    }

    public abstract void update();

    public final void setFlags(int i) {
        flags = GraphicsUtil.unmaskValue(i);
    }

    /**
     * The stored value is unmasked, added to and masked again. Writing the field directly would
     * break getFlags.
     */
    public final void addFlags(int i) {
        flags = GraphicsUtil.unmaskValue(GraphicsUtil.unmaskValueAlt(flags) + i);
    }

    public final int getFlags() {
        return GraphicsUtil.unmaskValueAlt(flags);
    }

    /**
     * auraFrame 6 selects the first strip frame, with its bottom at the entity's bottom edge.
     */
    public final void activate() {
        timer = 1;
        auraFrame = 6;
    }

    public abstract void onTick(int i);

    // The aura image is a horizontal strip of six frames.
    public final void drawFrame(Graphics graphics) {
        int drawX = x + (width - (screen.auraImage.getWidth() / 6)) / 2;
        // Each step down in auraFrame moves one frame right in the strip and raises the aura by
        // height/6. For example, height 36 at auraFrame 3 puts the top at y + 18 - image height.
        int drawY = y + (height * auraFrame) / 6 - screen.auraImage.getHeight();
        graphics.setClip(drawX, drawY, screen.auraImage.getWidth() / 6, screen.auraImage.getHeight());
        graphics.drawImage(screen.auraImage, drawX - ((6 - auraFrame) * screen.auraImage.getWidth()) / 6, drawY, 20);
    }
}
