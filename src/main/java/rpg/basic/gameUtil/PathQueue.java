/*
 * Keeps the search frontier level by level in a circular array. Behind the read position it
 * retains only the previous level, which is all a grid breadth-first search needs to reject a
 * repeated cell. add enlarges the array rather than overwrite that window.
 */
package rpg.basic.gameUtil;

// Ring buffer used by the breadth-first path search; grows when full.
public class PathQueue {
   private PathNode[] nodes = new PathNode[100];
   /**
    * readIndex is the front node and writeIndex the next free slot; equal values mean empty.
    */
   private int readIndex;
   private int writeIndex;
   /**
    * origin is the first slot of the previous level, the oldest node still checked by
    * containsPosition; lastMark is the first slot of the current level.
    */
   private int origin;
   private int lastMark;
   /**
    * remaining counts current-level nodes not yet polled; pending counts nodes added for the next
    * level.
    */
   private int remaining;
   private int pending;

   public boolean containsPosition(int x, int y) {
      PathNode[] arr = this.nodes;
      int idx = this.writeIndex;

      while(true) {
         --idx;
         if (idx < 0) {
            idx = arr.length - 1;
         }

         PathNode node = arr[idx];
         if (node.isAt(x, y)) {
            return true;
         }

         if (idx == this.origin) {
            return false;
         }
      }
   }

   public PathNode peek() {
      return this.readIndex == this.writeIndex ? null : this.nodes[this.readIndex];
   }

   public void poll() {
      ++this.readIndex;
      if (this.readIndex == this.nodes.length) {
         this.readIndex = 0;
      }

      --this.remaining;
      if (this.remaining == 0) {
         this.origin = this.lastMark;
         this.lastMark = this.readIndex;
         this.remaining = this.pending;
         this.pending = 0;
      }
   }

   public void start(PathNode n) {
      this.origin = 0;
      this.lastMark = 0;
      this.pending = 0;
      this.remaining = 1;
      this.nodes[this.writeIndex++] = n;
   }

   public void add(PathNode n) {
      // Writing here would overwrite the oldest retained node.
      if (this.writeIndex == this.origin) {
         this.grow();
      }

      ++this.pending;
      this.nodes[this.writeIndex++] = n;
      if (this.writeIndex == this.nodes.length) {
         this.writeIndex = 0;
      }

   }

   private final void grow() {
      PathNode[] old = this.nodes;
      int capacity = old.length;
      this.nodes = new PathNode[capacity + 50];
      // Capacity 100 with origin 30 moves slots 30-99 to 0-69 and 0-29 to 70-99, and readIndex 40
      // becomes 10; the old array was full, so writeIndex becomes 100.
      System.arraycopy(old, this.origin, this.nodes, 0, capacity - this.origin);
      System.arraycopy(old, 0, this.nodes, capacity - this.origin, this.origin);
      this.readIndex -= this.origin;
      if (this.readIndex < 0) {
         this.readIndex += capacity;
      }

      this.lastMark -= this.origin;
      if (this.lastMark < 0) {
         this.lastMark += capacity;
      }

      this.writeIndex = capacity;
      this.origin = 0;
   }
}
