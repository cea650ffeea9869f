/*
 * Runs a list of script runners one after another. advance drives the current runner until it
 * reports done and then moves to the next. When the last runner finishes, all runners are released
 * and the ScriptRunner singleton is reset. restartFrom moves execution back to an earlier point
 * and clears runners that were already done, so that they can run again.
 */
package rpg.basic.scene;

class ScriptSequence {
   ScriptInterpreter[] units;
   int index = 0;
   int previousIndex;
   boolean resuming = false;

   public ScriptSequence(ScriptReader[] readers, SceneView scene) {
      this.units = new ScriptInterpreter[readers.length];

      for(int i = 0; i < this.units.length; ++i) {
         this.units[i] = new ScriptInterpreter(readers[i], scene);
         // Runners start stopped; they are driven only through advance.
         this.units[i].setRunning(false);
      }

   }

   public final void setScene(SceneView scene) {
      for(int i = 0; i < this.units.length; ++i) {
         if(this.units[i] != null) {
            this.units[i].setGame(scene);
         }
      }

   }

   private final void finish() {
      int count = this.units.length;

      for(int i = 0; i < count; ++i) {
         this.units[i].release();
         this.units[i] = null;
      }

      this.units = null;
      // After this, units is null and the sequence cannot advance again.
      ScriptRunner.getInstance().reset();
   }

   /**
    * The index becomes start - 1, so the next advance runs that runner. For example, with index 4,
    * restartFrom(2) stores 4, runs runner 1 next and stops runner 4 once runner 1 is done.
    */
   public final void restartFrom(int start) {
      this.resuming = true;
      this.previousIndex = this.index;
      this.index = start - 1;
      ScriptInterpreter[] units = this.units;
      int count = units.length;

      // done runners are cleared from the one that runs next (start - 1) on; the calling runner is
      // left to advance, which stops it once that one is done
      for(int i = Math.max(start - 1, 0); i < count; ++i) {
         if(i != this.previousIndex && units[i].isDone()) {
            units[i].setRunning(false);
         }
      }

   }

   /**
    * Returns as soon as a runner is not done, so each call moves at most one unfinished runner
    * forward.
    */
   public final void advance() {
      try {
         while(this.index < this.units.length) {
            ScriptInterpreter unit = this.units[this.index];
            unit.advance();
            if(!unit.isDone()) {
               return;
            }

            if(this.resuming) {
               this.units[this.previousIndex].setRunning(false);
               this.resuming = false;
            }

            ++this.index;
         }

         this.finish();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
