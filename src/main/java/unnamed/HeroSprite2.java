package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 战斗中的主角精灵
public final class HeroSprite2 extends AnimatedEntity
{
	public int totalValue = 0;
	// 角色的状态
	private int state;
	
	public HeroSprite2(FightScreen canvas)
	{
		super(canvas);

		// The sheet file is chosen by heroType * 2 + role, so heroType 1 and role 1 load hero3.png.
		Image sheet = ImageLoader.getCachedImage("/role/hero" + (canvas.getPreferences().heroType * 2 + canvas.getPreferences().role) + ".png");

		// Only the second of four equal-height rows in the sheet is used.
		this.image = Image.createImage(sheet, 0, sheet.getHeight() / 4, sheet.getWidth(), sheet.getHeight() / 4, 0);
		this.width = this.image.getWidth();
		this.height = this.image.getHeight();
		this.setFlags(canvas.getPreferences().getHp());
		this.setState(canvas.getPreferences().getMp());
	}

	// 设置角色的状态
	public final void setState(int state) { this.state = GraphicsUtil.unmaskValue(state); }

	/**
	 * state is kept masked. It is unmasked, added to and masked again, and getState returns the
	 * unmasked value.
	 */
	public final void addState(int amount) {
		this.state = GraphicsUtil.unmaskValue(GraphicsUtil.unmaskValueAlt(this.state) + amount);
	}
	
	public final int getState() { return GraphicsUtil.unmaskValueAlt(this.state); }
	
	public final void update()
	{
		this.lifeFrames = 0;
		this.timer = 0;
	}

	public final void onTick(int phase)
	{
		// Timer 3 starts the shake in draw. With speed 1, lastTime % 1 is always 0, so offsetX
		// flips between 0 and 3 on every frame.
		this.timer = 3;
		this.lifeFrames = phase;
		this.speed = 1;
		this.offsetX = 0;
	}

	public final int getTotal()
	{
		totalValue = 0;
		for (int i = 0; i < this.pending.size(); i++) {
			totalValue += ((Card) this.pending.elementAt(i)).power;
		}
		return totalValue;
	}
	
	public final void draw(Graphics graphics)
	{
		// When lifeFrames reaches 0, update zeroes the timer and the shake stops.
		if (this.lifeFrames == 0) {
			this.update();
		}

		switch(this.timer)
		{
			case 3:
				// 抖动效果
				if(this.lastTime % (long)this.speed == 0L)
					this.offsetX = 3 - this.offsetX;
				break;
			default:
				break;
		}

		graphics.setClip(this.x + this.offsetX, this.y + this.offsetY, this.width, this.height + this.screen.shadowImage.getHeight() / 2);
		graphics.drawImage(this.screen.shadowImage, this.x + (this.width - this.screen.shadowImage.getWidth()) / 2, 150 - this.screen.shadowImage.getHeight() / 2, 20);
		graphics.drawImage(this.image, this.x + this.offsetX, this.y + this.offsetY, 20);
		if (this.timer == 1)
			this.drawFrame(graphics);

		// lifeFrames counts down once per draw.
		if (this.lifeFrames > 0)
			this.lifeFrames--;
	}
}
