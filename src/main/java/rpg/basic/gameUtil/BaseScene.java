/*
 * Base scene whose release detaches its SceneHandler before calling onExit on it, so a handler set
 * during that callback is kept. Calling release with no handler set throws NullPointerException.
 */
package rpg.basic.gameUtil;

import module.ekernel.input.KeyState;

public abstract class BaseScene {
   public SceneHandler handler;

   public void release() {
      SceneHandler h = this.handler;
      this.clearHandler();
      h.onExit();
   }

   public void clearHandler() {
      this.handler = null;
   }

   public void resetInput() {
      KeyState.getInstance().reset();
   }

   public void setHandler(SceneHandler h) {
      this.handler = h;
   }
}
