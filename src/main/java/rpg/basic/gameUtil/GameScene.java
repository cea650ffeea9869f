/*
 * Abstract Scene with empty input and hide hooks, leaving render to subclasses. finish and
 * finishWithResult take the listener, clear the field and then notify it, so a listener set during
 * the callback survives. A second call before a new setListener finds null and throws
 * NullPointerException.
 */
package rpg.basic.gameUtil;

import javax.microedition.lcdui.Graphics;

import module.ekernel.container.Scene;
import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;

public abstract class GameScene implements Scene {
   public SceneListener listener;

   public abstract void render(Graphics g);

   public void onHide() {
   }

   public void finishWithResult(int result) {
      SceneListener l = this.listener;
      this.clearListener();
      l.onResult(result);
   }

   public void finish() {
      SceneListener l = this.listener;
      this.clearListener();
      l.onFinish();
   }

   public void clearListener() {
      this.listener = null;
   }

   public void handleKeys(KeyState input) {
   }

   public void resetInput() {
      KeyState.getInstance().reset();
   }

   public void handlePointer(SoftKeyPad pad) {
   }

   public void setListener(SceneListener l) {
      this.listener = l;
   }
}
