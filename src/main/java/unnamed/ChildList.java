/*
 * Keeps an ordered list of sprites and paints them into a viewport on a Graphics context. Adding a
 * sprite first removes any earlier entry of that same object, so each object appears at most once,
 * then shifts later entries up to open its slot. paint walks the list from the last entry to the
 * first, so entry 0 is drawn last and ends up on top. The viewport set by setViewport decides
 * which area of the list's coordinates is shown and where it lands.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

public final class ChildList {
   private int count;
   /**
    * Backing array; only the first count slots are in use, and it grows four slots at a time when
    * full.
    */
   private Object[] layers = new Object[4];
   private int viewX;
   private int viewY;
   private int viewWidth;
   private int viewHeight;

   public ChildList() {
      // A viewport of maximum width and height leaves the caller's own clip as the only limit.
      this.setViewport(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
   }

   public final void append(Sprite3 sprite) {
      this.removeAll(sprite);
      this.insertAt(sprite, this.count);
   }

   /**
    * index may equal count to append; any other value outside 0..count throws before the list is
    * touched.
    */
   public final void insert(Sprite3 sprite, int index) {
      if(index >= 0 && index <= this.count) {
         this.removeAll(sprite);
         this.insertAt(sprite, index);
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public final void remove(Sprite3 sprite) {
      this.removeAll(sprite);
   }

   public final void clear() {
      this.count = 0;
      // Replacing the array, not just zeroing count, drops the references to the old entries.
      this.layers = new Object[4];
   }

   public final void paint(Graphics graphics, int x, int y) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // After this translate, the point (viewX, viewY) in list coordinates lands on (x, y) on
      // screen; e.g. a viewport at 100,50 painted at 10,10 shifts by -90,-40, and the clip below
      // then covers the screen rectangle from 10,10 with the viewport's size.
      graphics.translate(x - this.viewX, y - this.viewY);
      graphics.clipRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
      int i = this.count;

      // paint from the last entry to the first
      while(--i >= 0) {
         Object item;
         // Entries may be platform Layers or Sprite3 objects; each is drawn only when it is
         // visible.
         if((item = this.layers[i]) instanceof Layer) {
            if(((Layer)item).isVisible()) {
               ((Layer)item).paint(graphics);
            }
         } else if(item instanceof Sprite3 && ((Sprite3)item).visible) {
            ((Sprite3)item).draw(graphics);
         }
      }

      // Undoing the translate and restoring the saved clip leaves the caller's Graphics state as
      // it was.
      graphics.translate(-x + this.viewX, -y + this.viewY);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public final void setViewport(int x, int y, int width, int height) {
      if(width >= 0 && height >= 0) {
         this.viewX = x;
         this.viewY = y;
         this.viewWidth = width;
         this.viewHeight = height;
      } else {
         throw new IllegalArgumentException();
      }
   }

   private void insertAt(Sprite3 sprite, int index) {
      if(this.count == this.layers.length) {
         Object[] grown = new Object[this.count + 4];
         System.arraycopy(this.layers, 0, grown, 0, this.count);
         // The full copy above already placed the entries below index; this second copy moves the
         // entries from index on one place up in the new array, leaving index free.
         System.arraycopy(this.layers, index, grown, index + 1, this.count - index);
         this.layers = grown;
      } else {
         System.arraycopy(this.layers, index, this.layers, index + 1, this.count - index);
      }

      this.layers[index] = sprite;
      ++this.count;
   }

   private void removeAll(Sprite3 sprite) {
      if(sprite == null) {
         throw new NullPointerException();
      } else {
         // Scanning from the end keeps the indices of entries not yet checked valid while removeAt
         // shifts later ones down.
         int i = this.count;

         while(--i >= 0) {
            if(this.layers[i] == sprite) {
               this.removeAt(i);
            }
         }

      }
   }

   private void removeAt(int index) {
      System.arraycopy(this.layers, index + 1, this.layers, index, this.count - index - 1);
      // Nulling the freed last slot leaves no stale reference behind.
      this.layers[--this.count] = null;
   }
}
