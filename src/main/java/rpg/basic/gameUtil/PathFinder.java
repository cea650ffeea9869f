/*
 * Breadth-first search over map tiles from a start cell to a target cell. It returns the route as
 * {x, y} byte pairs from start to target, or null once every reachable cell has been tried. Each
 * round peeks at the queue front and stops on the target; otherwise PathNode.expand queues the
 * unseen walkable neighbours.
 */
package rpg.basic.gameUtil;

import module.ekernel.map.mutilayers.MultiLayerMap;

public class PathFinder {
   private static PathFinder instance;

   public final byte[][] findPath(int startX, int startY, int targetX, int targetY, MultiLayerMap map) {
      PathQueue queue = new PathQueue();
      queue.start(new PathNode(startX, startY, null));

      while(true) {
         PathNode current = queue.peek();
         if (current == null) {
            return null;
         }

         if (current.isAt(targetX, targetY)) {
            return this.buildPath(current);
         }

         // expand must come before poll, because poll closes a level when its last node leaves,
         // and children added afterwards would be counted in the wrong level.
         current.expand(map, queue);
         queue.poll();
      }
   }

   private final byte[][] buildPath(PathNode goal) {
      int depth = 0;

      PathNode walker = goal;
      do {
         ++depth;
         walker = walker.parent;
      } while (walker != null);

      byte[][] coords = new byte[depth][2];
      walker = goal;

      // Filling from the end puts the start at coords[0]; a route of start, one step and target
      // has depth 3.
      for(int i = depth - 1; i >= 0; walker = walker.parent) {
         coords[i][0] = walker.x;
         coords[i][1] = walker.y;
         --i;
      }

      return coords;
   }

   public static final PathFinder getInstance() {
      if (instance == null) {
         instance = new PathFinder();
      }

      return instance;
   }

   private PathFinder() {
   }
}
