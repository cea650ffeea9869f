/*
 * GameScene notifies it once on finishing, with or without a result code.
 */
package rpg.basic.gameUtil;

public interface SceneListener {
   void onResult(int result);

   void onFinish();
}
