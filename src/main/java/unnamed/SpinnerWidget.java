/*
 * A number picker drawn as a colored box between an up and a down arrow. Key releases step value
 * between min and max with wraparound, and the OK keys send a Message whose code is slot to the
 * owning content's handle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpinnerWidget extends Panel {
  public int min = 0;
  public int max = 9;
  /**
   * Initialized from min when the field is set, giving 1 with the defaults.
   */
  public int value = min + 1;

  private int slot;

  private int valueRed = 0xff, valueGreen = 0xff, valueBlue = 0xff;
  private int barRed = 0x00, barGreen = 0x64, barBlue = 0xaf;

  public SpinnerWidget(Rect mgr, int slot) {
    super(mgr);
    this.slot = slot;
  }

  @Override
  public final void onKey(int keyCode) {

  }

  @Override
  public final void onKeyRelease(int keyCode) {
    boolean[] states = this.content.area.keyStates;

    // OK returns immediately, so the same release never also changes the value.
    if (states[5] || states[4]) { // OK key
      this.content.handle(new Message(this.slot + 0x0, 0x0, this));
      return;
    }

    // Steps wrap around: key 0 past max goes to min (9 becomes 0), and key 1 below min goes to
    // max.
    if (states[0]) {
      if (value < max)
        value++;
      else
        value = min;
    } else if (states[1]) {
      if (value > min)
        value--;
      else
        value = max;
    }
  }

  public final boolean isFinished() {
    return true;
  }

  public final boolean isDone() {
    return true;
  }

  public final void draw(Graphics g) {
    g.setClip(x, y, width, height);

    int centerX = x + (width / 2);

    g.setColor(barRed, barGreen, barBlue);
    g.fillRect(x + width / 2, y + 26, 15, 15);

    // Panel.active (set by activateChild) picks the highlighted arrows.
    if (!this.active) {
      g.drawImage(GameResources.arrowImage, x + width / 2, y + 15, 0x14);
      g.drawImage(GameResources.arrowFrame, x + width / 2, y + height - 15, 0x14);
    } else {
      g.drawImage(GameResources.arrowHlImage, x + width / 2, y + 15, 0x14);
      g.drawImage(GameResources.arrowHlFrame, x + width / 2, y + height - 15, 0x14);
    }

    g.setColor(valueRed, valueGreen, valueBlue);
    // Anchor 33 is HCENTER | BOTTOM, so the digits sit centered on the 15-pixel box that starts at
    // centerX, with their bottom 2 pixels below it.
    g.drawString(String.valueOf(value), centerX + 7, y + 43, 33);
  }
}
