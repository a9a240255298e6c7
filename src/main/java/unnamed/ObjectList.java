/*
 * Implements a growable array list with public fields that accepts nulls and duplicates. Inserts
 * shift later elements up and grow the array by growStep slots when it is full; lookups use
 * equals, and out-of-range reads or removals return null instead of throwing.
 */
package unnamed;

public final class ObjectList {
   public Object[] elements = null;
   public int size = 0;
   /**
    * Slots added each time the array fills; also the initial capacity.
    */
   public int growStep = 3;

   public ObjectList() {
      this.elements = new Object[this.growStep];
   }

   public ObjectList(int growStep) {
      this.growStep = growStep;
      this.elements = new Object[growStep];
   }

   public final Object get(int index) {
      // Out-of-range indices give null, so a null result does not tell a missing index from a
      // stored null.
      return index >= 0 && index < this.size?this.elements[index]:null;
   }

   public final int add(Object item, int index) {
      if(index >= 0 && index <= this.size) {
         if(this.size == this.elements.length) {
            Object[] grown = new Object[this.size + this.growStep];
            System.arraycopy(this.elements, 0, grown, 0, this.size);
            // After the full copy, this shifts the tail one place up in the new array so that
            // index is free.
            System.arraycopy(this.elements, index, grown, index + 1, this.size - index);
            this.elements = grown;
         } else {
            System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
         }

         this.elements[index] = item;
         ++this.size;
         return index;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Returns the size after appending, one more than the new element's index; e.g. appending to an
    * empty list returns 1.
    */
   public final int add(Object item) {
      this.add(item, this.size);
      return this.size;
   }

   public final int indexOf(Object item) {
      int i;
      if(item == null) {
         for(i = 0; i < this.size; ++i) {
            if(this.elements[i] == null) {
               return i;
            }
         }
      } else {
         for(i = 0; i < this.size; ++i) {
            // equals is called on the item, not on the element, so stored nulls are fine here.
            if(item.equals(this.elements[i])) {
               return i;
            }
         }
      }

      return -1;
   }

   public final int removeObject(Object item) {
      // If the item is absent, indexOf gives -1, removeAt ignores it and -1 is returned.
      int index = this.indexOf(item);
      this.removeAt(index);
      return index;
   }

   public final Object removeAt(int index) {
      if(index >= 0 && index < this.size) {
         Object removed = this.elements[index];
         System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index - 1);
         this.elements[--this.size] = null;
         return removed;
      } else {
         return null;
      }
   }

   public final void clear() {
      this.size = 0;
      this.elements = new Object[this.growStep];
   }
}
