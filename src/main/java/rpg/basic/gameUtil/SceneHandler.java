/*
 * Callback that BaseScene.release invokes after clearing its handler field.
 */
package rpg.basic.gameUtil;

public interface SceneHandler {
   void onExit();
}
