/*
 * Animated wait sprite cut from a four-cell horizontal strip in /ui/wait.png. Each draw advances a
 * frame counter that selects the cell and, when animated, an offset from path added to the sprite
 * position. frameRepeat and pathRepeat hold each cell or path entry for that many draws, and
 * pathScaleX and pathScaleY divide the offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaitIndicator extends Sprite3 {

    private int frame = 0;
    public int frameCount = 4;
    private boolean animated = true;
    public int frameRepeat = 1;
    public int pathRepeat = 1;
    public int pathScaleY = 1;
    public int pathScaleX = 1;

    // Offsets the indicator follows while animated
    public int[][] path = {
        { 0, 0 }, { 0, 2 }, { 0, 4 }, { 0, 6 }, { 1, 8 },
        { 1, 10 }, { 2, 12 }, { 3, 14 }, { 6, 15 }, { 9, 16 },
        { 13, 17 }, { 18, 18 }, { 24, 18 }, { 30, 18 }, { 35, 17 },
        { 39, 16 }, { 42, 15 }, { 45, 14 }, { 46, 12 }, { 47, 10 },
        { 47, 8 }, { 48, 6 }, { 48, 4 }, { 48, 2 }, { 48, 0 },
        { 48, -2 }, { 48, -4 }, { 48, -6 }, { 49, -8 }, { 49, -10 },
        { 50, -12 }, { 51, -14 }, { 54, -15 }, { 57, -16 }, { 61, -17 },
        { 66, -18 }, { 72, -18 }, { 78, -18 }, { 83, -17 }, { 87, -16 },
        { 90, -15 }, { 93, -14 }, { 94, -12 }, { 95, -10 }, { 95, -8 },
        { 96, -6 }, { 96, -4 }, { 96, -2 }, { 96, 0 }, { 96, 2 },
        { 96, 4 }, { 96, 6 }, { 95, 8 }, { 95, 10 }, { 94, 12 },
        { 93, 14 }, { 90, 15 }, { 87, 16 }, { 83, 17 }, { 78, 18 },
        { 72, 18 }, { 66, 20 }, { 61, 19 }, { 57, 18 }, { 54, 17 },
        { 52, 15 }, { 50, 13 }, { 49, 11 }, { 49, 9 }, { 48, 7 },
        { 48, 5 }, { 48, 3 }, { 48, 0 }, { 48, -2 }, { 48, -4 },
        { 48, -6 }, { 47, -8 }, { 47, -10 }, { 46, -12 }, { 45, -14 },
        { 42, -15 }, { 39, -16 }, { 35, -17 }, { 30, -18 }, { 24, -18 },
        { 18, -18 }, { 13, -17 }, { 9, -16 }, { 6, -15 }, { 3, -14 },
        { 2, -12 }, { 1, -10 }, { 1, -8 }, { 0, -6 }, { 0, -4 },
        { 0, -2 }
    };

    private Image image = null;

    public WaitIndicator() {
        super(0, 0);
        image = ImageLoader.getCachedImage("/ui/wait.png");
        // One cell is a quarter of the strip's width, matching frameCount's initial value of 4.
        width = image.getWidth() / 4;
        height = image.getHeight();
    }

    public final void draw(Graphics graphics) {
        // The counter wraps before the increment so it never overflows to a negative value, which
        // would make the modulo indices negative.
        if(frame == Integer.MAX_VALUE) frame = 0;
        frame++;
        if(animated) {
            // The path index is frame % (path.length * pathRepeat) / pathRepeat. With pathRepeat
            // 2, frame 10 picks entry 5, {1, 10}.
            int drawX = x + path[frame % (path.length * pathRepeat) / pathRepeat][0] / pathScaleX;
            int drawY = y + path[frame % (path.length * pathRepeat) / pathRepeat][1] / pathScaleY;
            graphics.setClip(drawX, drawY, width, height);
            // The strip is shifted left by the cell index times width under a one-cell clip. With
            // frameRepeat 2, frame 6 gives 6 % 8 / 2 = 3, the last cell.
            graphics.drawImage(image, drawX - frame % (frameCount * frameRepeat) / frameRepeat * width, drawY, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - frame % (frameCount * frameRepeat) / frameRepeat * width, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
