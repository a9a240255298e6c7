/*
 * Draws a short-lived effect sprite for a fight screen. Each draw moves it by speed along (dirX,
 * dirY), and the sprite removes itself once its frame count passes lifetime or the owner's
 * actionState is 0. The constructor sets speed, direction, lifetime and strip layout from kind,
 * and draw() uses kind again to choose how the image is clipped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteEffect extends Sprite3 {
   private int speed;
   private int dirX;
   private int dirY;
   private FightScreen owner;
   private Image image = null;
   /**
    * Count of draws so far; it goes up at the start of every draw and is compared with lifetime.
    */
   private int frame;
   private int lifetime;
   private int kind;
   private int frames;
   private int currentFrame;

   public SpriteEffect(FightScreen owner, int kind, Image image) {
      super(0, 0);
      this.kind = kind;
      this.owner = owner;
      this.image = image;
      switch(kind) {
      case 1:
      case 2:
         // Math.abs of nextInt() % 10 gives 0 to 9, so speed is 20 to 29; kind 1 moves down-left
         // and kind 2 down-right.
         this.speed = Math.abs(owner.random.nextInt() % 10) + 20;
         if (kind == 1) {
            this.dirX = -1;
         } else {
            this.dirX = 1;
         }

         this.dirY = 1;
         this.lifetime = 10;
         return;
      case 3:
         // Speed 2 or 3, falling straight down.
         this.speed = Math.abs(owner.random.nextInt() % 2) + 2;
         this.dirX = 0;
         this.dirY = 1;
         this.lifetime = 20;
         return;
      case 4:
         this.speed = 6;

         // nextInt() % 2 yields -1, 0 or 1 on each axis, and the loop retries until at least one
         // axis is nonzero.
         while(this.dirX == 0 && this.dirY == 0) {
            this.dirX = owner.random.nextInt() % 2;
            this.dirY = owner.random.nextInt() % 2;
         }

         this.frames = 4;
         this.lifetime = this.frames * 4;
         this.currentFrame = 0;
         return;
      case 5:
         this.speed = 0;
         this.dirX = 0;
         this.dirY = 0;
         this.frames = 2;
         // Integer.MAX_VALUE keeps the sprite until the owner's actionState becomes 0.
         this.lifetime = 2147483647;
         this.currentFrame = 0;
         return;
      case 6:
         this.speed = 0;
         this.dirX = 0;
         this.dirY = 0;
         this.frames = 1;
         this.currentFrame = 0;
         this.lifetime = 50;
         return;
      case 7:
         this.speed = 0;
         this.dirX = 0;
         this.dirY = 0;
         this.frames = 1;
         this.currentFrame = 0;
         this.lifetime = 20;
      // Kinds outside 1 to 7 keep lifetime 0, so they are removed on the first draw, when frame
      // becomes 1.
      default:
      }
   }

   public final void draw(Graphics graphics) {
      ++this.frame;
      if (this.owner.actionState != 0 && this.frame <= this.lifetime) {
         this.x += this.speed * this.dirX;
         this.y += this.speed * this.dirY;
         // Kind 7 uses a three-cell strip offset by owner.offsetX and offsetY: frame 1 shows cell
         // 0, frame 2 cell 1, frames 3 to 8 cell 2, then cells 1 and 0. After frame 10 nothing is
         // drawn, although the sprite lives until frame 20.
         if (this.kind == 7) {
            if (this.frame <= 1) {
               this.currentFrame = 0;
            } else if (this.frame <= 2) {
               this.currentFrame = 1;
            } else if (this.frame <= 8) {
               this.currentFrame = 2;
            } else if (this.frame <= 9) {
               this.currentFrame = 1;
            } else if (this.frame <= 10) {
               this.currentFrame = 0;
            }

            if (this.frame <= 10) {
               graphics.setClip(this.x + this.owner.offsetX, this.y + this.owner.offsetY, this.image.getWidth() / 3, this.image.getHeight());
               // Anchor 20 is Graphics.TOP | Graphics.LEFT; shifting the image left by one cell
               // width per step brings the wanted cell under the clip.
               graphics.drawImage(this.image, this.x - this.currentFrame * this.image.getWidth() / 3 + this.owner.offsetX, this.y + this.owner.offsetY, 20);
            }
         } else if (this.kind != 5 && this.kind != 6) {
            if (this.kind == 4) {
               graphics.setClip(this.x, this.y, this.image.getWidth(), this.image.getHeight());
               graphics.drawImage(this.image, this.x, this.y, 20);
               // Speed drops by one every third frame: it starts at 6, is 5 from frame 3, and
               // reaches 1 at frame 15, just before lifetime 16 ends the sprite.
               if (this.frame % 3 == 0) {
                  --this.speed;
               }

               if (this.speed < 0) {
                  this.speed = 0;
               }
            } else if (this.kind == 3) {
               // A two-frame strip: the clip shows one half, and odd frames shift in the second.
               graphics.setClip(this.x, this.y, this.image.getWidth() / 2, this.image.getHeight());
               graphics.drawImage(this.image, this.x - Math.abs(this.frame % 2) * this.image.getWidth() / 2, this.y, 20);
            } else {
               graphics.setClip(this.x, this.y, this.image.getWidth(), this.image.getHeight());
               graphics.drawImage(this.image, this.x, this.y, 20);
            }
         } else {
            // Kinds 5 and 6 are centred on (x, y) and switch between the two halves of the image
            // on every draw; kind 6 does so too even though frames is 1.
            graphics.setClip(this.x - this.image.getWidth() / 4, this.y - this.image.getHeight() / 2, this.image.getWidth() / 2, this.image.getHeight());
            graphics.drawImage(this.image, this.x - this.currentFrame * this.image.getWidth() / 2 - this.image.getWidth() / 4, this.y - this.image.getHeight() / 2, 20);
            ++this.currentFrame;
            if (this.currentFrame >= 2) {
               this.currentFrame = 0;
            }
         }
      } else {
         this.owner.removeChild(this);
      }

   }
}
