/*
 * Keeps objects in insertion order in an array that grows by 75 percent when full, with size
 * counting the used prefix. items and size are public, so callers read them directly and must
 * ignore slots at or beyond size. add appends, insert shifts the tail right, and remove closes the
 * gap left by the first equal element.
 */
package unnamed;

public final class ObjectList {
    public Object[] items;
    private int growPercent;
    public int size;

    public ObjectList() {
      this(5, 75);
    }

    private ObjectList(int initialCapacity, int growthPercent) {
      this.items = new Object[initialCapacity];
      this.growPercent = 75;
    }

    public final int size() {
      return this.size;
    }

    public final Object get(int index) {
      return this.items[index];
    }

    /**
     * Searches with equals from index 0 and removes only the first match, shifting later items
     * down one slot and nulling the freed last slot. It returns false and changes nothing when no
     * item matches.
     */
    public final boolean remove(Object target) {
      int found = -1;
      int i = 0;

      while(true) {
         Object item;
         if(i < this.size) {
            if(!(item = this.items[i]).equals(target)) {
               ++i;
               continue;
            }

            found = i;
         }

         if(found == -1) {
            return false;
         } else {
            i = found + 1;

            while(i < this.size) {
               this.items[i - 1] = this.items[i];
               ++i;
            }

            --this.size;
            this.items[this.size] = null;
            return true;
         }
      }
   }

   public final void add(Object item) {
      if(this.size >= this.items.length) {
         this.grow();
      }

      this.items[this.size] = item;
      ++this.size;
   }

   /**
    * index must lie in 0..size; items from index on move up one slot, starting from the end, so
    * nothing is overwritten.
    */
   public final void insert(int index, Object item) {
      if(this.size >= this.items.length) {
         this.grow();
      }

      int i = this.size;

      while(i > index) {
         this.items[i] = this.items[i - 1];
         --i;
      }

      this.items[index] = item;
      ++this.size;
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer(this.size * 23);
      buffer.append(super.toString()).append("{\n");

      for(int i = 0; i < this.size; ++i) {
         buffer.append(this.items[i]);
         buffer.append('\n');
      }

      buffer.append('}');
      return buffer.toString();
   }

   /**
    * The new length is the old one plus 75 percent, rounded down: 5 becomes 8, then 14, then 24.
    * When the increase rounds to 0, as for length 1, one slot is added so the array still grows.
    */
   private void grow() {
      int length = this.items.length;
      int percent = this.growPercent;
      int newLength;
      if((newLength = length + length * percent / 100) == length) {
         ++newLength;
      }

      Object[] newItems = new Object[newLength];
      System.arraycopy(this.items, 0, newItems, 0, this.size);
      this.items = newItems;
   }
}
