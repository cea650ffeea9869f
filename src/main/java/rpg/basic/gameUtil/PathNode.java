/*
 * Search node holding a byte-sized tile position and a parent link, from which PathFinder rebuilds
 * a route. expand tries directions 0 to 3 (up, right, down, left). It turns each neighbour's tile
 * coordinates into pixels by multiplying by the map's tile size for getCellAt. It queues the
 * neighbour when the cell value is walkable and the queue's duplicate window does not already hold
 * that position.
 */
package rpg.basic.gameUtil;

import module.ekernel.map.mutilayers.MultiLayerMap;

public class PathNode {
   public byte x;
   public byte y;
   public PathNode parent;

   public PathNode(int cx, int cy, PathNode p) {
      // Positions outside -128..127 wrap when cast, and isAt then compares the wrapped byte.
      this.x = (byte)cx;
      this.y = (byte)cy;
      this.parent = p;
   }

   public boolean isAt(int cx, int cy) {
      return this.x == cx && this.y == cy;
   }

   public void expand(MultiLayerMap map, PathQueue q) {
      for(int i = 0; i < 4; ++i) {
         int dx = this.x + this.deltaX(i);
         int dy = this.y + this.deltaY(i);
         int dw = dx * map.tileWidth;
         int dh = dy * map.tileHeight;
         if (this.isWalkable(map, dw, dh) && !q.containsPosition(dx, dy)) {
            PathNode node = new PathNode(dx, dy, this);
            q.add(node);
         }
      }

   }

   private boolean isWalkable(MultiLayerMap map, int px, int py) {
      int tile = map.getCellAt(px, py);
      boolean path = false;
      switch(tile) {
      // The listed values set path and fall through to the return; 1, 3, 4, 5 and any other value
      // are blocked.
      case -1:
      case 0:
      case 2:
      case 6:
      case 7:
         path = true;
      case 1:
      case 3:
      case 4:
      case 5:
      default:
         return path;
      }
   }

   private final int deltaX(int dir) {
      switch(dir) {
      case 1:
         return 1;
      case 3:
         return -1;
      default:
         return 0;
      }
   }

   private final int deltaY(int dir) {
      switch(dir) {
      case 0:
         return -1;
      case 2:
         return 1;
      default:
         return 0;
      }
   }
}
