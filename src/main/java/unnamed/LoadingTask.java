package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The loader shown while the game canvas starts. Its thread creates SanJie.game, whose own thread
 * loads everything, and makes the canvas current once it reports it has started. If loading fails
 * the canvas never starts and the loader stays up.
 */
public final class LoadingTask extends Canvas implements Runnable {
    private Display display;
    private SanJie midlet;
    private int dots = 0;

    public LoadingTask(Display display, SanJie midlet) {
        this.display = display;
        this.midlet = midlet;
    }

    public final void run() {
        SanJie.game = new MainCanvas(midlet);
        while (!SanJie.game.isStarted()) {
            dots = (dots + 1) % 4;
            repaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        display.setCurrent(SanJie.game);
    }

    // No game image is loaded yet, so the loader draws text only.
    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString("\u6B63\u5728\u52A0\u8F7D" + "...".substring(0, dots), getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
}
