package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A framed "please wait" box shown as a screen of its own (replaceScreen) while a reply is
 * awaited: the text, the moving wait indicator and, when a caption is given, a button. The owner
 * removes it when the reply comes. Cancelling (soft key 6 or the button) removes it and posts
 * code -100 to the listener; a dialog that is not cancelable stays up until the owner removes it.
 */
public final class WaitDialog extends ComponentPanel {
    /**
     * Login and registration waits set this to false, so only the reply can end them.
     */
    public boolean cancelable = true;

    private String text = null;
    private String buttonLabel = null;
    private ResponseListener listener = null;

    private Rect box = null;
    private String[] lines = null;
    private WaitIndicator indicator = null;
    private ToggleButton button = null;

    /**
     * text and buttonLabel may be null: no text lines, or no button. The listener need not be the
     * screen that shows the dialog.
     */
    public WaitDialog(String text, String buttonLabel, ResponseListener listener) {
        // Screen id 4: the fight closes its drop notice by this id when the reward text arrives.
        super(4);
        this.text = text;
        this.buttonLabel = buttonLabel;
        this.listener = listener;
    }

    /**
     * Runs each time the dialog is shown. The box is centred on the area and sized to hold the
     * wrapped text, the indicator's whole path and the button.
     */
    public final void update() {
        // A dialog shown again while still built starts over, so it never holds two buttons.
        reset();
        Font font = Font.getDefaultFont();
        this.indicator = new WaitIndicator();
        // As wide as the plain 150-pixel notices, and never narrower than the indicator's path,
        // which reaches 96 pixels right of its origin, 18 above and 20 below it.
        int boxWidth = Math.max(150, 96 + this.indicator.width + 16);
        this.lines = wrap(this.text, font, boxWidth - 16);
        int boxHeight = 8 + this.lines.length * font.getHeight() + 8 + 38 + this.indicator.height + 8;
        if (this.buttonLabel != null) {
            // Event base 0: releasing the button posts code 1, which handle takes as cancel.
            this.button = new ToggleButton(new Rect(0, 0, 0, 0), this.buttonLabel, 0);
            this.button.updateSize();
            boxHeight += this.button.height + 8;
        }
        this.box = createCenteredBox(boxWidth, boxHeight);

        int bandTop = this.box.y + 8 + this.lines.length * font.getHeight() + 8;
        this.indicator.setPosition(this.box.x + (this.box.width - 96 - this.indicator.width) / 2, bandTop + 18);
        if (this.button != null) {
            this.button.setPosition(this.box.x + (this.box.width - this.button.width) / 2, bandTop + 38 + this.indicator.height + 8);
            addAndActivate(this.button);
        }
    }

    /**
     * Greedy wrapping as in PagedText: a line ends at a newline or before the character that
     * would make it wider than maxWidth. null gives no lines.
     */
    private static String[] wrap(String text, Font font, int maxWidth) {
        Vector found = new Vector();
        if (text != null) {
            int start = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    found.addElement(text.substring(start, i));
                    start = i + 1;
                } else if (i > start && font.substringWidth(text, start, i + 1 - start) > maxWidth) {
                    found.addElement(text.substring(start, i));
                    start = i;
                }
            }
            if (start < text.length()) {
                found.addElement(text.substring(start));
            }
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    public final void paint(Graphics g) {
        GraphicsUtil.drawFrame(g, this.box);
        Font font = Font.getDefaultFont();
        g.setColor(255, 255, 255);
        for (int i = 0; i < this.lines.length; i++) {
            // Anchor 17 is TOP|HCENTER.
            g.drawString(this.lines[i], this.box.x + this.box.width / 2, this.box.y + 8 + i * font.getHeight(), 17);
        }
        this.indicator.draw(g);
        // The button is a child and is drawn by ComponentPanel.
        super.paint(g);
    }

    /**
     * Soft key 6 cancels like the button. When the dialog is not cancelable the key is still
     * taken, so ComponentPanel's default cannot close it.
     */
    public final boolean handleInput(boolean[] keys) {
        if (keys[6]) {
            this.area.resetKeyState();
            if (this.cancelable) {
                cancel();
            }
            return true;
        }
        return false;
    }

    public final void handle(Message message) {
        // Code 1 is the button's release (event base 0 + 1).
        if (message.code == 1 && this.cancelable) {
            cancel();
        }
    }

    /**
     * The dialog removes itself before telling the listener, because several owners have no -100
     * case and would otherwise stay covered by it.
     */
    private void cancel() {
        this.area.removeScreen(this, true);
        this.listener.handle(new Message(-100, 0, this));
    }

    /**
     * Drops the indicator, the button and the box; update builds them again. Owners call this on
     * dialogs that may never have been shown.
     */
    public final void reset() {
        if (this.button != null) {
            removeChild(this.button);
            this.button = null;
        }
        this.indicator = null;
        this.box = null;
        this.lines = null;
    }
}
