/*
 * Plays one skill's battle animation as a sprite that the fight screen draws once per frame. The
 * constructor lays out images, positions and timing by kind, and each draw call advances the frame
 * counter and renders that kind's step. On frame hitFrame the result lands: a miss popup, or
 * applyEffects, which deals pendingDamage and resolves the target's prevent, shield and reflect
 * effects, and then both sides' values are clamped. When frame reaches lifetime the effect removes
 * itself. The fields xs, ys, speed, count, phases, states and tick take a different meaning in
 * each kind.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 技能特效类
public final class SkillEffect extends Sprite3 {

	/**
	 * Owning screen, which supplies the sides, images, random source and the child list this
	 * effect adds sprites to and removes itself from.
	 */
	private FightScreen battle = null;
	// 技能类型
	private int kind = 0;
	// 动画帧编号
	private int frame = -5;
	// 动画总帧数
	private int lifetime = 0;
	// 生效帧编号
	private int hitFrame = 0;
	// 法术槽位
	private int slot = 0;

	// 是否命中
	// 在构造函数中缺省为真
	private boolean landed = true;

	// 是否发生了阻挡
	private boolean blocked = false;
	// 破招效果图像
	private Image preventImage = null;
	/**
	 * Top-left corner of preventImage, set in applyEffects to centre the image on the target.
	 */
	private int preventX;
	private int preventY;
	// 护盾效果图像
	private Image shieldImage = null;
	/**
	 * Top-left corner of shieldImage, placed just outside the target's edge that faces the caster.
	 */
	private int shieldX;
	private int shieldY;
	// 反弹效果图像
	private Image reflectImage = null;
	/**
	 * Top-left corner of reflectImage, overlapping the target's facing edge by 10 px.
	 */
	private int reflectX;
	private int reflectY;

	// X坐标
	private int[] xs;
	/**
	 * ownX is the player's left edge, foeX the enemy's right edge and groundY the player's bottom
	 * edge, all captured once at construction.
	 */
	private int ownX;
	private int foeX;
	private int groundY;
	// Y坐标
	private int[] ys;
	// 图像
	private Image image;
	/**
	 * Second image of the kind: water1 trails, ice2 blocks or the blast strip.
	 */
	private Image secondImage;
	// X偏移量
	private int drift = 0;
	// Y偏移量
	private int jitter = 0;
	// 移动速度
	private int speed;
	// 图像绘制相位
	private int[] phases;
	// 精灵数量
	private int count;
	// 动作帧序号
	private int swing = 0;

	// 流星效果各星状态：0为飞行，1为已命中；土系技能中为范围增量
	private int[] states = new int[5];
	// 是否生效
	private boolean hasHit = false;
	// 命中时目标的震动时长
	private int bonus = 4;
	// 火系基准Y坐标，土系中为震动计数
	private int tick = 0;

	// 环绕动画
	private WaitIndicator ring = null;

	// 精灵数组
	private SpriteEffect[] sprites = null;
	// 水系拖尾精灵
	private SpriteEffect[] trails = null;
	// 精灵路径数组
	private int[][] path = null;

	public SkillEffect(FightScreen battle, int kind) {
		super(battle.area.getWidth(), battle.area.getHeight());
		xs = new int[5];
		ys = new int[5];
		phases = new int[5];

		// Kinds 19 and 20 share the ring animation; draw has no case for them.
		if (kind == 19 || kind == 20)
			kind = 21;

		this.battle = battle;
		this.kind = kind;

		// Balanced by the decrement in draw when frame reaches lifetime.
		battle.actionState++;
		this.ownX = ((HeroSprite2) battle.playerPile).x;
		this.foeX = ((AvatarSprite) battle.enemyPile).x
				+ ((AvatarSprite) battle.enemyPile).width;
		this.groundY = ((HeroSprite2) battle.playerPile).y
				+ ((HeroSprite2) battle.playerPile).height;
		switch (kind) {
		case 0:
			// 发动方冲到目标处挥剑，之后返回
			if (battle.getActiveSide() instanceof HeroSprite2) {
				image = battle.getFightImage("sword.png", false);
				// Charge layout for the hero: count is the x the caster jumps to, and speed is the
				// sword's offset from xs[0]. Example: ownX 150, foeX 60 gives count 70, speed -80
				// and the sword at xs[0]+speed = 50, i.e. foeX-10.
				xs[0] = ownX - 20;
				xs[1] = xs[0] - 30;
				count = foeX + 10;
				speed = foeX - ownX + 10;
			} else {
				image = battle.getFightImage("sword.png", true);
				xs[0] = foeX - 80;
				xs[1] = foeX - 8 + 30;
				count = ownX - ((AvatarSprite) battle.enemyPile).width - 10;
				speed = ownX - foeX - 10;
			}
			ys[0] = groundY - 55;
			// Resets the -5 lead-in, so this kind renders on the first draw call and never reaches
			// the activate step at frame -4.
			frame = 0;
			hitFrame = 5;
			lifetime = 20;
			break;
		case 1:
			// 剑影分段飞出
			if (battle.getActiveSide() instanceof HeroSprite2) {
				image = battle.getFightImage("sword.png", false);
				xs[0] = ownX - 20;
				xs[1] = xs[0] - 30;
				// Per-frame change of drift, so the hero's blade travels left and the enemy's
				// right.
				speed = -20;
			} else {
				image = battle.getFightImage("sword.png", true);
				xs[0] = foeX - 80;
				xs[1] = foeX - 8 + 30;
				speed = 20;
			}
			ys[0] = groundY - 55;
			hitFrame = 5;
			lifetime = 25;
			break;
		case 2:
			// 剑影飞出
			if (battle.getActiveSide() instanceof HeroSprite2) {
				image = battle.getFightImage("sword.png", false);
				xs[0] = ownX - 20;
				speed = -20;
			} else {
				image = battle.getFightImage("sword.png", true);
				xs[0] = foeX - 80;
				speed = 20;
			}
			ys[0] = groundY - 55;
			hitFrame = 4;
			lifetime = 25;
			break;
		case 3:
			// 剑影逐渐展开并飞出
			if (battle.getActiveSide() instanceof HeroSprite2) {
				image = battle.getFightImage("sword.png", false);
				xs[0] = ownX - 20;
				speed = -20;
			} else {
				image = battle.getFightImage("sword.png", true);
				xs[0] = foeX - 80;
				speed = 20;
			}
			ys[0] = groundY - 55;
			hitFrame = 5;
			lifetime = 25;
			bonus = 6;
			break;
		case 4:
		case 5:
		case 6:
			// 水球绕目标旋转
			image = battle.getFightImage("water.png", false);
			secondImage = battle.getFightImage("water1.png", false);
			// Kinds 5 and 6 orbit a 36-point ellipse in which negative y is the far half; kind 4
			// keeps one fixed offset, so its phase stays 0.
			if (kind > 4)
				path = new int[][] { { -27, 0 }, { -26, -4 }, { -24, -6 },
						{ -22, -7 }, { -19, -9 }, { -16, -10 }, { -13, -11 },
						{ -10, -11 }, { -7, -12 }, { 0, -12 }, { 7, -12 },
						{ 10, -11 }, { 13, -11 }, { 16, -10 }, { 19, -9 },
						{ 22, -7 }, { 24, -6 }, { 26, -4 }, { 27, 0 },
						{ 26, 4 }, { 24, 6 }, { 22, 7 }, { 19, 9 }, { 16, 10 },
						{ 13, 11 }, { 10, 11 }, { 7, 12 }, { 0, 12 }, { -7, 12 },
						{ -10, 11 }, { -13, 11 }, { -16, 10 }, { -19, 9 },
						{ -22, 7 }, { -24, 6 }, { -26, 4 }, };
			else
				path = new int[][] { { 0, 5 } };
			sprites = new SpriteEffect[kind - 3];
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = new SpriteEffect(battle, 5, image);
				// Spaces the balls evenly along the path: kind 6 starts at indices 0, 12 and 24,
				// kind 5 at 0 and 18.
				phases[i] = path.length * i / (kind - 3);
			}
			// Each ball i owns trails 2i and 2i+1.
			trails = new SpriteEffect[2 * (kind - 3)];
			for (int i = 0; i < trails.length; i++) {
				trails[i] = new SpriteEffect(battle, 6, secondImage);
			}
			// Path step per frame; draw raises it by one every fourth frame up to 4.
			speed = 1;
			if (kind == 4) {
				hitFrame = 10;
				lifetime = 30;
			} else {
				hitFrame = 20;
				lifetime = 40;
			}
			break;
		case 7:
		case 8:
		case 9:
			// 冰块落下
			count = kind - 6;
			if (count == 3)
				count = 4;
			if (battle.getActiveSide() instanceof HeroSprite2) {
				image = battle.getFightImage("ice1.png", false);
				secondImage = battle.getFightImage("ice2.png", false);
			} else {
				image = battle.getFightImage("ice1.png", true);
				secondImage = battle.getFightImage("ice2.png", true);
			}
			// hitFrame is 20, 30 or 40 for kinds 7, 8 and 9, with 20 more frames after it.
			hitFrame = 10 + (kind - 6) * 10;
			lifetime = hitFrame + 20;
			break;
		case 10:
		case 11:
		case 12:
			// 火球飞向目标
			tick = groundY - 30;
			// direction puts the fireballs on the side opposite their travel, so the formation
			// starts behind the caster's centre.
			int direction = 1;
			if (battle.getActiveSide() instanceof HeroSprite2) {
				image = battle.getFightImage("fire.png", false);
				speed = -20;
			} else {
				image = battle.getFightImage("fire.png", true);
				speed = 20;
				direction = -1;
			}
			secondImage = battle.getFightImage("blast.png", false);
			if (kind == 10)
				xs = new int[1];
			else if (kind == 11)
				xs = new int[3];
			else if (kind == 12)
				xs = new int[6];
			ys = new int[xs.length];
			if (xs.length >= 1) {
				// Arrowhead formation: column 1 holds one ball, column 2 two balls at ±20, and
				// column 3 three balls at -40, 0 and +40 around tick. Every step adds to bonus,
				// the shake length.
				xs[0] = this.getCasterCenterX() + direction * image.getWidth();
				ys[0] = tick;
			}
			if (xs.length >= 3) {
				xs[1] = this.getCasterCenterX() + direction * 2 * image.getWidth();
				ys[1] = tick - 20;
				xs[2] = xs[1];
				ys[2] = tick + 20;
				bonus = 8;
			}
			if (xs.length >= 6) {
				xs[3] = this.getCasterCenterX() + direction * 3 * image.getWidth();
				ys[3] = tick - 40;
				xs[4] = xs[3];
				ys[4] = tick;
				xs[5] = xs[3];
				ys[5] = tick + 40;
				bonus = 12;
			}
			hitFrame = 7;
			lifetime = 25;
			break;
		case 13:
		case 14:
		case 15:
			// 球体升空后落向目标
			image = battle.getFightImage("ball.png", false);
			// phases holds each star's vertical speed; negative values rise. Stars past numStars
			// keep 0 and are skipped in draw.
			this.phases[0] = -20;
			this.xs[0] = this.getCasterCenterX();
			this.ys[0] = ((AnimatedEntity) battle.getActiveSide()).y;
			int numStars = 1;
			if (kind == 14) {
				numStars = 3;
				this.ys[1] = ys[0] - 30;
				this.ys[2] = ys[0] - 50;
				this.phases[1] = -25;
				this.phases[2] = -23;
			} else if (kind == 15) {
				numStars = 5;
				this.ys[1] = ys[0] - 30;
				this.ys[2] = ys[0] - 50;
				this.ys[3] = ys[0] - 80;
				this.ys[4] = ys[0] - 100;
				this.phases[1] = -25;
				this.phases[2] = -21;
				this.phases[3] = -22;
				this.phases[4] = -24;
				bonus = 6;
			}
			for (int i = 1; i < numStars; i++)
				xs[i] = xs[0] + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 5;
			secondImage = battle.getFightImage("blast.png", false);
			// Placeholders: draw sets hitFrame to the frame of the first impact and keeps pushing
			// lifetime past it.
			hitFrame = 100;
			lifetime = 100;
			break;
		case 16:
		case 17:
		case 18:
			// 土块落下并震动画面
			image = battle.getFightImage("soil.png", false);
			// Clods per kind: 3, 6 or 9; speed becomes 6, 3 or 2 frames between drops, so all land
			// within about 18 frames.
			sprites = new SpriteEffect[(kind - 15) * 3];
			speed = 18 / sprites.length;
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = new SpriteEffect(battle, 7, image);
			}
			// states[kind-16] widens the random drop range by 0, 5 or 15 px.
			states[0] = 0;
			states[1] = 5;
			states[2] = 15;
			// Slots 0 to 2 save the background's, player's and enemy's resting positions so the
			// shake can offset them and then restore them exactly.
			xs[0] = battle.background2.getX();
			ys[0] = battle.background2.getY();
			xs[1] = ((HeroSprite2) battle.playerPile).x;
			ys[1] = ((HeroSprite2) battle.playerPile).y;
			xs[2] = ((AvatarSprite) battle.enemyPile).x;
			ys[2] = ((AvatarSprite) battle.enemyPile).y;
			bonus = 8;
			count = 0;
			hitFrame = 20;
			lifetime = 40;
			break;
		case 21:
			// 环绕动画并撒落颗粒
			battle.getFightImage("grain.png", false);
			ring = new WaitIndicator();
			ring.frameCount = 2;
			ring.frameRepeat = 2;
			ring.path = new int[][] { { -14, 0 }, { -8, -5 }, { 0, -6 },
					{ 8, -5 }, { 14, 0 }, { 8, 5 }, { 0, 6 }, { -8, 5 } };
			// Anchors the ring 40 px above the caster, so it orbits around the caster's centre.
			ring.setPosition(getCasterCenterX() - 14,
					((AnimatedEntity) battle.getActiveSide()).y - 40);
			hitFrame = 15;
			lifetime = 35;
			break;
		case 22:
			// 诅咒
			battle.getFightImage("curse.png", false);
			speed = 5;
			// Remaining particle bursts; draw spawns 12, then 6, then 4 particles, five frames
			// apart.
			count = 3;
			hitFrame = 15;
			lifetime = 30;
			break;
		}
	}

	/**
	 * Builds a miss when landed is false: on hitFrame draw shows a popup over the caster instead
	 * of calling applyEffects.
	 */
	public SkillEffect(FightScreen battle, int kind, boolean landed) {
		this(battle, kind);
		this.landed = landed;
		if (!landed) {
			battle.getFightImage("miss.png", false);
		}
	}

	/**
	 * slot is matched against the target's attack value to decide whether the target's prevent
	 * effect cancels this skill.
	 */
	public SkillEffect(FightScreen battle, int kind, int slot) {
		this(battle, kind);
		this.slot = slot;
	}

	// 描绘特效以及动画控制
	public final void draw(Graphics g) {
		// The counter starts at -5, so the first five calls render nothing and the fourth of them
		// activates the caster.
		frame++;
		if (frame <= 0) {
			if (frame == -4)
				battle.getActiveSide().activate();
			return;
		}
		// Earlier kinds narrow the clip, so each call starts from the full area.
		g.setClip(0, 0, battle.area.getWidth(), battle.area.getHeight());
		switch (kind) {
		case 0:
			// 发动方冲到目标处挥剑，之后返回
			if (frame <= 2) {
				// Frames 1 and 2 hold the caster at the target, frames 3 to 7 draw the sword, and
				// from frame 8 on the caster is put back at its saved x.
				battle.getActiveSide().setPosition(count,
						((AnimatedEntity) battle.getActiveSide()).y);
			} else if (frame >= 8) {
				if (battle.getActiveSide() instanceof HeroSprite2)
					battle.playerPile.setPosition(ownX, ((HeroSprite2) battle.playerPile).y);
				else
					battle.enemyPile.setPosition(foeX
							- ((AvatarSprite) battle.enemyPile).width,
							((AvatarSprite) battle.enemyPile).y);
			} else {
				// For the hero the 45x55 clip shows the image's leftmost 45 px; for the enemy,
				// foeX-25 is xs[0]+55, which shows columns 55 to 100.
				if (battle.getActiveSide() instanceof HeroSprite2)
					g.setClip(xs[0] + speed, ys[0], 45, 55);
				else
					g.setClip(foeX - 25 + speed, ys[0], 45, 55);
				g.drawImage(image, xs[0] + speed, ys[0], Graphics.TOP
						| Graphics.LEFT);
			}
			break;
		case 1:
			// 剑影分段飞出
			if (frame < 3) {
				if (battle.getActiveSide() instanceof HeroSprite2)
					g.setClip(xs[0], ys[0], 45, 55);
				else
					g.setClip(foeX - 25, ys[0], 45, 55);
				// Frames 1 and 2 show the hilt part in place, and from frame 2 a 28 px slice
				// breaks away and moves by speed.
				g.drawImage(image, xs[0], ys[0], Graphics.TOP | Graphics.LEFT);
			}
			if (frame > 1) {
				if (battle.getActiveSide() instanceof HeroSprite2) {
					// The hero's slice shows image columns 72 to 100, the enemy's columns 0 to 28.
					g.setClip(xs[1] + drift, ys[0], 28, 55);
					g.drawImage(image, xs[1] - 72 + drift, ys[0], Graphics.TOP
							| Graphics.LEFT);
				} else {
					g.setClip(xs[1] - 28 + drift, ys[0], 28, 55);
					g.drawImage(image, xs[1] - 28 + drift, ys[0], Graphics.TOP
							| Graphics.LEFT);
				}
				drift += speed;
			}
			break;
		case 2:
			// 剑影飞出
			drift += speed;
			if (battle.getActiveSide() instanceof HeroSprite2)
				g.setClip(xs[0] + drift, ys[0], 45, 55);
			else
				g.setClip(foeX - 25 + drift, ys[0], 45, 55);
			g.drawImage(image, xs[0] + drift, ys[0], Graphics.TOP
					| Graphics.LEFT);
			break;
		case 3:
			// 剑影逐渐展开并飞出
			drift += speed;
			int width = 100;
			// The blade unfolds over three frames, 45, 72 and then 100 px wide; the enemy's window
			// is right-aligned at xs[0]+100.
			if (frame == 1)
				width = 45;
			else if (frame == 2)
				width = 72;
			if (battle.getActiveSide() instanceof HeroSprite2)
				g.setClip(xs[0] + drift, ys[0], width, 55);
			else
				g.setClip(xs[0] + 100 - width + drift, ys[0], width, 55);
			g.drawImage(image, xs[0] + drift, ys[0], Graphics.TOP
					| Graphics.LEFT);
			break;
		case 4:
		case 5:
		case 6:
			// 水球绕目标旋转
			if (frame % 4 == 0)
				speed++;
			if (speed > 4)
				speed = 4;
			for (int i = 0; i < sprites.length; i++) {
				// Positions use the current phase before it advances; when a phase passes the
				// path's end it restarts at 0 rather than wrapping by the remainder.
				sprites[i].setPosition(this.getFoeCenterX() + path[phases[i]][0],
						groundY - 15 + path[phases[i]][1]);
				phases[i] += speed;
				if (phases[i] >= path.length)
					phases[i] = 0;
			}
			// 先描绘位于目标后方的精灵及尾迹
			for (int i = 0; i < sprites.length; i++) {
				if (path[phases[i]][1] < 0) {
					// Trails appear only once speed reaches 3, which is from frame 8 on.
					if (speed >= 3) {
						this.trails[i * 2].setPosition(sprites[i].x,
								sprites[i].y - 10);
						this.trails[i * 2 + 1].setPosition(sprites[i].x,
								this.trails[i * 2].y - 32);
						this.trails[i * 2].draw(g);
						this.trails[i * 2 + 1].draw(g);
					}
					this.sprites[i].draw(g);
				}
			}
			// The shake lasts lifetime-hitFrame-4 frames, 16 for every water kind.
			if (frame == hitFrame + 2)
				battle.getPassiveSide().onTick(lifetime - hitFrame - 4);
			// Redraws the target between the two passes, so far-side balls sit behind it and
			// near-side balls in front.
			int x = ((AnimatedEntity) battle.getPassiveSide()).x
					+ battle.getPassiveSide().offsetX;
			int y = ((AnimatedEntity) battle.getPassiveSide()).y
					+ battle.getPassiveSide().offsetY;
			g.setClip(x, y, ((AnimatedEntity) battle.getPassiveSide()).width,
					((AnimatedEntity) battle.getPassiveSide()).height);
			g.drawImage(battle.getPassiveSide().image, x, y,
					Graphics.TOP | Graphics.LEFT);
			// 再描绘位于目标前方的精灵及尾迹
			for (int i = 0; i < sprites.length; i++) {
				if (path[phases[i]][1] >= 0) {
					if (speed >= 3) {
						this.trails[i * 2].setPosition(sprites[i].x,
								sprites[i].y - 10);
						this.trails[i * 2 + 1].setPosition(sprites[i].x,
								this.trails[i * 2].y - 32);
						this.trails[i * 2].draw(g);
						this.trails[i * 2 + 1].draw(g);
					}
					this.sprites[i].draw(g);
				}
			}
			break;
		case 7:
		case 8:
		case 9:
			// 冰块落下
			if (count > 0 && frame < hitFrame) {
				for (int i = 0; i < count; i++) {
					int actionKind = 1;
					if (battle.getActiveSide() instanceof AvatarSprite)
						actionKind = 2;
					SpriteEffect effect;
					// Blocks from the first image spawn in [50, 50+n) and those from the second in
					// [-50, -50+n), where n = 30*(kind-2), so 150 to 210 px.
					if (Math.abs(battle.random.nextInt() % 2) == 0) {
						effect = new SpriteEffect(battle, actionKind, image);
						x = 50 + Math.abs(battle.random.nextInt() % (30 * (kind - 2)));
					} else {
						effect = new SpriteEffect(battle, actionKind, secondImage);
						x = Math.abs(battle.random.nextInt() % (30 * (kind - 2))) - 50;
					}
					effect.setPosition(x, 0);
					battle.insertChild(effect);
				}
			}
			// Target shake of 10, 20 or 30 frames, started well before hitFrame.
			if (frame == 10)
				battle.getPassiveSide().onTick((kind - 6) * 10);
			break;
		case 10:
		case 11:
		case 12:
			// 火球飞向目标
			if (frame < 10) {
				for (int i = 0; i < xs.length; i++)
					if ((i + 5) / 2 < frame)
						g.drawImage(image, xs[i] + drift, ys[i], Graphics.TOP
								| Graphics.HCENTER);
				drift += speed;
			}
			// Blast is shown on frames 7 to 10 for kind 10 and on frames 7 to 16 for kinds 11 and
			// 12.
			if (frame >= 7 && frame <= 10 + (kind / 11) * 6)
				this.drawBlade(g, secondImage);
			break;
		case 13:
		case 14:
		case 15:
			// 球体升空后落向目标
			for (int i = 0; i < 5; i++) {
				// 初始轨迹
				if (this.phases[i] != 0) {
					// A speed of 20 moves a star 16 px per frame; at the screen top its speed
					// flips and it is re-spread at ±10 and ±20 px around the target's centre.
					this.ys[i] += this.phases[i] * 4 / 5;
					if (this.phases[i] < 0) {
						if (this.ys[i] <= 0) {
							this.phases[i] *= -1;
							if (secondImage == null)
								secondImage = battle.getFightImage("blast.png", false);
							this.xs[i] = getFoeCenterX() + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 10;
							this.ys[i] = 0;
						} else
							g.drawImage(image, this.xs[i], ys[i], Graphics.BOTTOM | Graphics.HCENTER);
					} else if (this.states[i] == 1 || this.contains(this.xs[i], this.ys[i], battle.getPassiveSide()) || this.ys[i] > groundY) {
						if (!this.hasHit) {
							// Pulls hitFrame to this frame, so the hit check at the end of this
							// same call applies the damage.
							this.hitFrame = frame;
							this.hasHit = true;
						}
						if (this.states[i] == 0) {
							this.states[i] = 1;
							// Each landed star adds 4 blast frames and each drawn blast uses one.
							// One star gives 4, 3, 2, 1, 0, -1, so after its fifth blast every
							// star freezes.
							this.speed += 4;
						}
						this.drawBlade(g, this.secondImage);
						this.speed--;
						if (this.speed < 0) {
							this.phases[0] = 0;
							this.phases[1] = 0;
							this.phases[2] = 0;
							this.phases[3] = 0;
							this.phases[4] = 0;
						}
						// Keeps the effect alive 15 frames past the last blast, or 25 when blocked
						// so the overlays can finish.
						this.lifetime = frame + (this.blocked ? 25 : 15);
					} else
						g.drawImage(image, xs[i], ys[i] + this.jitter, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			break;
		case 16:
		case 17:
		case 18:
			// 土块落下并震动画面
			if (frame >= 4 && (frame - 4) % speed == 0 && count < sprites.length) {
				x = ((AnimatedEntity) battle.getPassiveSide()).x
						- (kind - 16) * 5;
				x += battle.randomInt(((AnimatedEntity) battle.getPassiveSide()).width
						+ states[kind - 16]);
				sprites[count].setPosition(x, groundY - image.getHeight());
				battle.insertChild(sprites[count++]);
			}
			// Shakes on frames 3 to 26. Every even tick takes a random offset (the remainder keeps
			// drift in -1..1 and jitter in -3..3), and odd ticks snap back to 0.
			if (frame <= hitFrame + 6 && frame > 2) {
				this.tick++;
				if (tick % 2 == 0) {
					drift = battle.random.nextInt() % 2;
					jitter = battle.random.nextInt() % 4;
				} else {
					drift = 0;
					jitter = 0;
				}
				battle.background2.setPosition(xs[0] + drift, ys[0] + jitter);
				battle.offsetX = drift;
				battle.offsetY = jitter;
				battle.playerPile.setPosition(xs[1] + drift, ys[1] + jitter);
				battle.enemyPile.setPosition(xs[2] + drift, ys[2] + jitter);
			} else {
				battle.offsetX = 0;
				battle.offsetY = 0;
				battle.background2.setPosition(xs[0], ys[0]);
				battle.playerPile.setPosition(xs[1], ys[1]);
				battle.enemyPile.setPosition(xs[2], ys[2]);
			}
			break;
		case 21:
			// 环绕动画并撒落颗粒
			if (frame % 3 == 0) {
				SpriteEffect effect;
				effect = new SpriteEffect(battle, 3, battle.getFightImage(
						"grain.png", false));
				effect.setPosition(ring.x + 4, ring.y + 13);
				battle.insertChild(effect);
			}
			ring.draw(g);
			break;
		case 22:
			// 诅咒
			if (frame % speed == 0 && count > 0 || count == 3) {
				for (int i = 0; i < 12 / (4 - count); i++) {
					SpriteEffect effect;
					effect = new SpriteEffect(battle, 4, battle.getFightImage(
							"curse.png", false));
					// Particles scatter within a fifth of the target's size on either side of its
					// centre.
					effect.setPosition(
							battle.random.nextInt()
									% (((AnimatedEntity) battle.getPassiveSide()).width / 5)
									+ this.getFoeCenterX(),
							battle.random.nextInt()
									% (((AnimatedEntity) battle.getPassiveSide()).height / 5)
									+ this.getFoeCenterY());
					battle.insertChild(effect);
				}
				if (count == 3)
					frame = speed;
				count--;
			}
			break;
		}
		// blocked is set during applyEffects at the end of a call, so the overlays show from
		// hitFrame+1 to hitFrame+5.
		if (blocked) {
			g.setClip(0, 0, battle.area.getWidth(), battle.area.getHeight());
			if (preventImage != null && frame - hitFrame < 6)
				g.drawImage(preventImage, preventX, preventY, Graphics.TOP | Graphics.LEFT);
			if (shieldImage != null && frame - hitFrame < 6)
				g.drawImage(shieldImage, shieldX, shieldY, Graphics.TOP | Graphics.LEFT);
			if (reflectImage != null && frame - hitFrame < 6)
				g.drawImage(reflectImage, reflectX, reflectY, Graphics.TOP | Graphics.LEFT);
		}
		if (frame == hitFrame) {
			if (!landed) {
				battle.insertChild(new HitPopup(battle, battle.getActiveSide()));
			} else if (battle.pendingDamage >= 0) {
				// applyEffects may zero pendingDamage on a prevent, so a prevented hit also skips
				// the shake below.
				this.applyEffects();
				if (battle.pendingDamage > 0) {
					// 施加震动
					battle.getPassiveSide().onTick(bonus);
				}
			}
			// Keeps the player's value within 0 and the preferences' max HP, and the enemy's
			// within 0 and its getFrame() value, after damage and reflection.
			if (battle.playerPile.getFlags() < 0) {
				battle.playerPile.setFlags(0);
			} else if (battle.playerPile.getFlags() > battle.getPreferences().getMaxHp()) {
				battle.playerPile.setFlags(battle.getPreferences().getMaxHp());
			}
			if (battle.enemyPile.getFlags() < 0) {
				battle.enemyPile.setFlags(0);
			} else if (battle.enemyPile.getFlags() > battle.enemyPile.getFrame()) {
				battle.enemyPile.setFlags(battle.enemyPile.getFrame());
			}
		}
		if (frame >= lifetime) {
			// 消灭震动
			battle.getPassiveSide().update();
			battle.actionState--;
			battle.removeChild(this);
		}
	}

	/**
	 * Draws half of the two-frame blast strip over the target. swing is shared, so when several
	 * stars call this on one even frame, each call advances it.
	 */
	private void drawBlade(Graphics g, Image bladeImage) {
		int x = getFoeCenterX() - bladeImage.getWidth() / 4;
		int y = getFoeCenterY() - bladeImage.getHeight() / 2;
		g.setClip(x, y, bladeImage.getWidth() / 2, bladeImage.getHeight());
		// swing selects a half-width window of the two-frame strip and advances every second
		// frame, cycling 0, 1. The clip centres that window on the target.
		g.drawImage(bladeImage, x - swing * bladeImage.getWidth() / 2, y,
				Graphics.TOP | Graphics.LEFT);
		if (frame % 2 == 0) {
			swing++;
			if (swing >= 2)
				swing = 0;
		}
	}

	private int getFoeCenterX() {
		return ((AnimatedEntity) battle.getPassiveSide()).x
				+ ((AnimatedEntity) battle.getPassiveSide()).width / 2;
	}

	private int getCasterCenterX() {
		return ((AnimatedEntity) battle.getActiveSide()).x
				+ ((AnimatedEntity) battle.getActiveSide()).width / 2;
	}

	private int getFoeCenterY() {
		return ((AnimatedEntity) battle.getPassiveSide()).y
				+ ((AnimatedEntity) battle.getPassiveSide()).height / 2;
	}

	// 判断点是否位于实体矩形之内
	public final boolean contains(int x, int y, AnimatedEntity entity) {
		int w = entity.width;
		int h = entity.height;
		// 负值情况检查
		if ((w | h) < 0) {
			return false;
		}
		int x0 = entity.x;
		int y0 = entity.y;
		if (x < x0 || y < y0) {
			return false;
		}
		w += x0;
		h += y0;
		// The w < x0 and h < y0 terms accept sums that overflowed past the int maximum.
		return ((w < x0 || w > x) && (h < y0 || h > y));
	}

	private void applyEffects() {
		// 判断目标是否能破解此招
		if (battle.getPassiveSide().effects.contains(new Integer(3))
				&& battle.getPassiveSide().attack == this.slot) {
			this.blocked = true;
			this.preventImage = battle.getFightImage("prevent.png", false);
			this.preventX = ((AnimatedEntity)battle.getPassiveSide()).x
					+ (((AnimatedEntity)battle.getPassiveSide()).width - this.preventImage
							.getWidth()) / 2;
			this.preventY = ((AnimatedEntity)battle.getPassiveSide()).y
					+ (((AnimatedEntity)battle.getPassiveSide()).height - this.preventImage
							.getHeight()) / 2;
			battle.pendingDamage = 0;
			battle.insertChild(new HitPopup(battle, battle.getActiveSide()));
			battle.getPassiveSide().effects.removeElement(new Integer(3));
			battle.getPassiveSide().attack = 0;
			return;
		}
		// 正常施加伤害
		if (battle.pendingDamage > 0) {
			// Damage is applied before the shield and reflect checks, so those only add overlays
			// and side effects.
			battle.getPassiveSide().addFlags(-battle.pendingDamage);
			battle.insertChild(new HitPopup(battle, battle.getPassiveSide(),
					battle.pendingDamage, 2));
		}
		// Effect 6 is dropped on every hit that is not prevented.
		battle.getPassiveSide().effects.removeElement(new Integer(6));
		// 判断护盾
		if (battle.getPassiveSide().effects.contains(new Integer(2))) {
			this.blocked = true;
			if (battle.getPassiveSide() instanceof HeroSprite2) {
				this.shieldImage = battle.getFightImage("shield.png", false);
				this.shieldX = this.ownX - this.shieldImage.getWidth() - 2;
			} else {
				this.shieldImage = battle.getFightImage("shield.png", true);
				this.shieldX = this.foeX + 2;
			}
			this.shieldY = ((AnimatedEntity)battle.getPassiveSide()).y
					+ (((AnimatedEntity)battle.getPassiveSide()).height - this.shieldImage
							.getHeight()) / 2;
			battle.getPassiveSide().effects.removeElement(new Integer(2));
			// Consuming the shield clears maxHitPoints. delay is cleared for the hero, but for the
			// enemy only when fightKind is 2.
			battle.getPassiveSide().maxHitPoints = 0;
			if (battle.getPassiveSide() instanceof HeroSprite2)
				battle.getPassiveSide().delay = 0;
			else if (battle.fightKind == 2)
				battle.getPassiveSide().delay = 0;
		}
		// 判断反弹
		if (battle.getPassiveSide().effects.contains(new Integer(1))) {
			this.blocked = true;
			if (battle.getPassiveSide() instanceof HeroSprite2) {
				this.reflectImage = battle.getFightImage("reflect.png", false);
				this.reflectX = this.ownX - 10;
			} else {
				this.reflectImage = battle.getFightImage("reflect.png", true);
				this.reflectX = this.foeX - this.reflectImage.getWidth() + 10;
			}
			this.reflectY = ((AnimatedEntity)battle.getPassiveSide()).y
					+ (((AnimatedEntity)battle.getPassiveSide()).height - this.reflectImage
							.getHeight()) / 2;
			// Reflects a percentage of the damage dealt, truncated: level 30 and 50 damage give
			// 15, level 30 and 7 damage give 2. Then the level is cleared.
			int reflect = battle.getPassiveSide().level * battle.pendingDamage
					/ 100;
			battle.getActiveSide().addFlags(-reflect);
			battle.insertChild(new HitPopup(battle, battle.getActiveSide(),
					reflect, 2));
			battle.getPassiveSide().effects.removeElement(new Integer(1));
			battle.getPassiveSide().level = 0;
		}
	}

}
