/*
 * A push button that sizes itself to its text and draws it in a three-part border, swapping the
 * center tile while pressed. When key state 4 or 5 is set, a press sends a Message numbered
 * eventBase and a release sends eventBase + 1 to the content's handler.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 凡是带开关的按钮就可以用这个类
public final class ToggleButton extends Panel
{
	private String text = null;
	/**
	 * Set between a press and a release that passed the key check; it picks borderBottom instead
	 * of borderCenter for the middle.
	 */
	private boolean toggled = false;
	
	// 按下和松开时发送的消息编号基数
	private int eventBase;

	// 按钮文字颜色
	private int colorR = 0;
	private int colorG = 0;
	private int colorB = 0;
	
	public ToggleButton(Rect bounds, String text, int eventBase)
	{
		super(bounds);

		this.text = text;
		this.eventBase = eventBase;
	}

	public final void updateSize()
	{
		if (this.text != null) {
			// Width is the text width plus 10 px of padding; sizes are copied into config too.
			this.width = 10 + Font.getDefaultFont().stringWidth(this.text);
			this.config.width = this.width;
		}
		this.height = GameResources.borderCenter.getHeight();
		this.config.height = this.height;
	}
	
	public final void draw(Graphics graphics)
	{
		graphics.setClip(this.x, this.y, this.width, this.height);
		graphics.setClip(this.x, this.y, this.width, this.height);
		graphics.drawImage(GameResources.borderLeft, this.x, this.y, 20);
		// Anchor 24 is TOP|RIGHT, so the right cap ends exactly at x + width.
		graphics.drawImage(GameResources.borderRight, this.x + this.width, this.y, 24);
		// The center clip excludes both caps, so the last tile is cut rather than drawn over the
		// right cap.
		graphics.setClip(this.x + GameResources.borderLeft.getWidth(), this.y, this.width - GameResources.borderLeft.getWidth() - GameResources.borderRight.getWidth(), this.height);
		int i;
		if (!this.toggled) {
			for (i = this.x + GameResources.borderLeft.getWidth(); i < this.x + this.width - GameResources.borderRight.getWidth(); i += GameResources.borderCenter.getWidth()) {
				graphics.drawImage(GameResources.borderCenter, i, this.y, 20);
			}
		} else {
			for (i = this.x + GameResources.borderLeft.getWidth(); i < this.x + this.width - GameResources.borderRight.getWidth(); i += GameResources.borderBottom.getWidth()) {
				graphics.drawImage(GameResources.borderBottom, i, this.y, 20);
			}
		}
		graphics.setClip(this.x, this.y, this.width, this.height);
		graphics.setColor(this.colorR, this.colorG, this.colorB);
		// Anchor 17 is TOP|HCENTER, centring the text horizontally and vertically within the
		// height.
		graphics.drawString(this.text, this.x + this.width / 2, this.y + (this.height - Font.getDefaultFont().getHeight()) / 2, 17);
	}

	public final boolean isDone() { return true; }
	public final boolean isFinished() { return false; }

	public final void onKey(int keyCode) {
		boolean[] keys;
		if ((keys = this.content.area.keyStates)[5] || keys[4]) {
			this.toggled = true;
			this.content.handle(new Message(this.eventBase + 0, 0, this));
		}
	}

	public final void onKeyRelease(int keyCode) {
		boolean[] keys;
		if ((keys = this.content.area.keyStates)[5] || keys[4]) {
			this.toggled = false;
			this.content.handle(new Message(this.eventBase + 1, 0, this));
		}
	}
}
