package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>A dynamic entity representing an animated game sprite.</p>
 */
public final class AvatarSprite extends AnimatedEntity {
    
    /**
     * The monster stats.
     */
    private MonsterData stats = null;
    
    /**
     * The monster frame index.
     */
    private int frameIndex = 0;
    
    /**
     * <p>Creates a new avatar sprite for use with a 
     * corresponding monster definition.</p>
     * @param aCanvas The canvas context.
     * @param stats The monster stats.
     */
    public AvatarSprite(final FightScreen aCanvas, final MonsterData stats) {
        super(aCanvas);
        
        // extract image data
        this.image = stats.getImage();
        // Falls back to a default image when the monster data has none. Width and height always
        // come from the image actually used.
        if(this.image == null) {
            // use default monster image
            this.image = ImageLoader.getCachedImage("/monster/m1.png");
        }
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.stats = stats;
        
        if(stats != null) {
            // The same hp value sets both the flags and the frame.
            this.setFlags(stats.hp);
            this.setFrame(stats.hp);
            this.delay = stats.element;
        }
    }
    
    /**
     * <p>Sets the current frame based on the specified 
     * frame index.</p>
     * @param frame The frame index
     */
    public final void setFrame(final int frame) {
        this.frameIndex = GraphicsUtil.unmaskValue(frame);
    }
    
    /**
     * <p>Gets the current frame.</p>
     * @return The current frame.
     */
    public final int getFrame() {
        return GraphicsUtil.unmaskValueAlt(this.frameIndex);
    }
    
    /**
     * <p>Creates a new avatar sprite with the specified 
     * player class index.</p>
     * @param aCanvas The canvas context. Cannot be <code>null</code>.
     * @param playerClass The player class index
     * @param gender The player gender
     * @param justAttacked Flag indicating whether the player has 
     *      just attacked
     */
    public AvatarSprite(final FightScreen aCanvas, final int playerClass, final int gender, final int justAttacked, final int dodgeStatus) {
        super(aCanvas);
        
        // extract image data
        Image roleImage = null;
        // The file index is playerClass * 2 + gender, so class 3 with gender 1 loads hero7.png.
        roleImage = ImageLoader.getCachedImage("/role/hero" + (playerClass * 2 + gender) + ".png");
        // Takes the third quarter of the sheet by height, at full width. Example: a 64x128 sheet
        // gives a 64x32 image cut from y 64.
        this.image = Image.createImage(roleImage, 0, roleImage.getHeight() / 2, roleImage.getWidth(), roleImage.getHeight() / 4, 0);

        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        
        // set current frame
        this.setFlags(justAttacked);
        // Player sprites have no stats, so getTotalPower returns 0 and draw adds a shadow.
        this.setFrame(dodgeStatus);
        
        // no monster stats
        this.stats = null;
    }
    
    /**
     * <p>Reset status effects.</p>
     */
    public final void update() {
        this.lifeFrames = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.timer = 0;
    }
    
    /**
     * <p>Start the specified status animation.</p>
     * @param animation The animation ID
     */
    public final void onTick(final int animation) {
        // Status 3 shakes the sprite sideways. speed is the frame divisor for each shake step,
        // and lifeFrames is the number of frames the effect lasts.
        this.timer = 3;
        this.speed = 1;
        this.offsetX = 0;
        this.lifeFrames = animation;
    }

    /**
     * <p>Gets this avatar's base power
     * including all stat modifications.</p>
     * @return This avatar's total power, 
     *      including all stat modifications.
     */
    public final int getTotalPower() {
        if(this.stats == null) {
            return 0;
        }
        // Base power plus the power of every pending Stat.
        int power = this.stats.basePower;
        for(int i = 0; i < this.pending.size(); i++) {
            power += ((Stat) this.pending.elementAt(i)).power;
        }
        return power;
    }
    
    /**
     * <p>Draws the avatar sprite to the graphics buffer.</p>
     * @param g The graphics buffer on which to draw.
     */
    public final void draw(final Graphics g) {
        ++this.lastTime;
        
        // Once lifeFrames has counted down to 0, the effect is cleared on the next frame.
        if(this.lifeFrames == 0) {
            this.update();
        }
        switch(this.timer) {
            case 3:
                if(this.lastTime % this.speed == 0L) {
                    // Alternates between 0 and -3, shifting the sprite 3 pixels left on every
                    // other step.
                    this.offsetX = -3 - this.offsetX;
                }
                break;
            default:
                break;
        }
        if(this.stats == null) {
            // draw shadow
            g.drawImage(this.screen.shadowImage, this.x + (this.width - this.screen.shadowImage.getWidth()) / 2, 150 - this.screen.shadowImage.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        }

        // The clip is left set to the sprite's bounds after this method returns.
        g.setClip(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height);
        g.drawImage(this.image, this.x + this.offsetX, this.y + this.offsetY, Graphics.LEFT | Graphics.TOP);
        if(this.timer == 1) {
            this.drawFrame(g);
        }
        if(this.lifeFrames > 0) {
            this.lifeFrames--;
        }
    }
}
