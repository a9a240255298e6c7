/*
 * Draws a small looping animation in one of two modes, chosen by the constructor. The default mode
 * shifts handImage right by 0 to 2 pixels and back. The mode taking a period shows nextImage as
 * two side-by-side frames and alternates between them. Each draw call is one tick, and the frame
 * steps once every period ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OscillatingSprite extends Sprite3 {

    private long tick       = 0;
    private int period      = 0;
    private int direction   = 1;
    private int frame   = 0;
    private boolean mirrored = false;

    public OscillatingSprite() {
        super(GameResources.handImage.getWidth(),
                GameResources.handImage.getHeight());
        period = 2;
    }

    public OscillatingSprite(int period) {
        super(GameResources.nextImage.getWidth()/2,
                GameResources.nextImage.getHeight());
        mirrored = true;
        this.period = period;
    }

    public final void draw(Graphics g) {
        int clipX       = g.getClipX();
        int clipY       = g.getClipY();
        int clipWidth   = g.getClipWidth();
        int clipHeight  = g.getClipHeight();
        // With period 2 the frame changes on every second draw.
        tick++;
        if(!mirrored) {
            if ((tick % period) == 0) {
                frame += direction;
            }
            // The frame runs 0, 1, 2, 1, 0, 1 and so on: direction flips once it reaches 2 or 0.
            if (frame >= 2) {
                direction = -1;
            } else if (frame <= 0) {
                direction = 1;
            }
            g.setClip(x+frame, y, width, height);
            g.drawImage(GameResources.handImage, x+frame, y, Graphics.TOP | Graphics.LEFT);
        } else {
            if ((tick % period) == 0) {
                frame += direction;
            }
            // Here the frame only toggles between 0 and 1.
            if (frame >= 1) {
                direction = -1;
            } else if (frame <= 0) {
                direction = 1;
            }
            g.setClip(x, y, width, height);
            // The clip is half the image wide, so drawing at x - frame*width shows the left half
            // for frame 0 and the right half for frame 1.
            g.drawImage(GameResources.nextImage, x-frame*width, y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the caller's clip saved above, so later drawing is not cut to this sprite.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

}
