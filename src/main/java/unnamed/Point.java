/*
 * Mutable pair of integer coordinates that reset sets back to zero.
 */
package unnamed;

public final class Point {
   public int x;
   public int y;

   public final void reset() {
      this.x = 0;
      this.y = 0;
   }
}
