/*
 * Drives a map actor that, on each tick, checks whether its trigger fires and, when it does,
 * starts its script entries through the shared ScriptRunner and then waits until the runner stops.
 * updateState puts the actor in state 1 when its data has an extra object and state 0 otherwise,
 * and startScene puts it in state 3 while the script runs. setTarget starts a horizontal move that
 * isAtTarget ends once the actor leaves the range, is blocked or stops on the target. draw plays
 * effect 143 while the player touches actors of types 4 to 18 with the map open.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import module.extend.bind.Bindable;
import rpg.basic.actor.MapActor;
import rpg.basic.scene.ActorData;
import rpg.basic.scene.ScriptReader;
import rpg.basic.scene.ScriptRunner;
import rpg.basic.util.DrawUtil;
import rpg.extend.script.ScriptScene;

public class WalkingActor extends MapActor implements Bindable {
   /**
    * 0 without scene extra data, 1 with it, 3 while a started script runs; state 2 does nothing on
    * a tick.
    */
   private int state;
   private int waitTimer;
   /**
    * Action held when the script started; it is passed to resetSpeed once the script ends.
    */
   private int savedState;
    /**
     * Cleared when the actor is removed, which makes canTriggerScene return false.
     */
    protected ActorData actorData;
   private static final int[] DIRECTIONS = new int[]{1, Integer.MIN_VALUE+1, 0, 2};
   /**
    * Target in whole units (posX >> 10); a range of 0 turns the target check off.
    */
   private int moveTargetX;
   private int moveRange;
   private boolean hidden;
   private boolean renderVisible;

    public WalkingActor(int id, SpriteAnimation animation) {
        super(id, animation);
   }

    @Override
    public boolean applyData(ActorData data) {
      this.actorData = data;
      return super.applyData(data);
   }

    @Override
    public void placeAt(int x, int y, int z) {
      super.placeAt(x, y, z);
      // The state is recomputed each time the actor is placed, since actor data may have been
      // applied just before.
      this.updateState();
   }

   private final void updateState() {
      if(this.isSceneReady()) {
         this.state = 1;
         this.resetWaitTimer();
      } else {
         this.state = 0;
      }

   }

   public void resetSpeed(int action) {
      // The action is not used; only the velocity is zeroed.
      super.velX = 0;
      super.velY = 0;
   }

   private final boolean isSceneReady() {
      return this.actorData != null && this.actorData.getExtra() != null;
   }

   private final void resetWaitTimer() {
      this.waitTimer = 20 + DrawUtil.randomInt(20, true);
   }

   @Override
    public void removeSelf() {
      this.actorData = null;
      super.removeSelf();
   }

    @Override
    public void onTick() {
        if(!this.sceneBound) {
         System.out.println("NPC  _active????????   = " + this.sceneBound);
         return;
      }
	   // Reaching the target stops the motion before any other check in this tick.
	   if( isAtTarget() ){
            super.velY = 0;
            super.velX = 0;
	    }

        if(!this.isMovable()) {
         return;
      }
	      
       // Type 0 actors only try to trigger and skip the state updates.
       if(this.isIdleAction()) {
         if(this.canRunScene()) {
            this.startScene();
         }

         return;
      } else {
         switch(this.state) {
         case 0:
            this.updateIdle();
            break;
         case 1:
            this.updateWalk();
            break;
         case 2:
         default:
            break;
         case 3:
            this.updateWait();
         }

      }
   }

   public boolean isIdleAction() {
        switch(super.type) {
         case 0:
            return true;
         default:
            return false;
	   }
    }

   public void updateWalk() {
      if(this.canRunScene()) {
         this.startScene();
         return;
      }

   }

   public final void updateIdle() {
      if(this.canRunScene()) {
         this.startScene();
         return;
      }

   }

   public final void updateWait() {
      if(!ScriptRunner.getInstance().isRunning()) {
         // Once the runner is idle the actor returns to state 0 or 1 and its motion is halted.
         this.updateState();
         this.resetSpeed(this.savedState);
      }

   }

   public final void startScene() {
        // The action is saved before the hook runs, and state 3 then makes ticks only poll the
        // runner.
        this.savedState = super.action;
      this.onSceneStart();
      this.state = 3;
   }

    @Override
    protected void walk(int direction) {
      // Velocity is set only when the actor has a path; the action changes only when it differs
      // from the current one.
      if(this.getPath() != null) {
         switch(direction) {
         case Integer.MIN_VALUE+4:
            super.velX = -9216;
            super.velY = 0;
            break;
         case 3:
            super.velX = 0;
            super.velY = 9216;
            break;
         case 4:
            super.velX = 9216;
            super.velY = 0;
            break;
         case 5:
            super.velX = 0;
            super.velY = -9216;
         }
      }

        if(super.action == direction) {
         return;
      }

      this.setAction(direction);
   }

    @Override
    protected void onStop() {
      super.velY = 0;
      super.velX = 0;
        // Each moving action is replaced by its standing action after the motion is zeroed.
        switch(super.action) {
         case Integer.MIN_VALUE+4:
            this.setAction(Integer.MIN_VALUE+1);
            break;
         case 3:
            this.setAction(0);
            break;
         case 4:
            this.setAction(1);
            break;
         case 5:
            this.setAction(2);
         }

   }

    @Override
    public void removeFromScene() {
      this.actorData = null;
      super.removeFromScene();
   }

   protected boolean canRunScene() {
      // runScript starts the scripts, so it runs only after the map-open and trigger checks pass.
      if(super.scene.isMapOpen() && this.canTriggerScene() && this.runScript()) {
         if(this.actorData.getTriggerType() == 1) {
            App.resetInput(); // the talk key is taken: a choice the script opens waits for a new press
         }
         return true;
      }
      return false;
   }

   protected boolean canTriggerScene() {
      if(this.actorData == null) {
         return false;
      } else {
         // Type 0 never fires, 1 needs the select key held while touching the player, 2 needs only
         // the touch, and 3 fires on every check.
         switch(this.actorData.getTriggerType()) {
         case 0:
            return false;
         case 1:
            return this.isSelectHeld() && this.touchesPlayer();
         case 2:
            return this.touchesPlayer();
         case 3:
            return true;
         default:
            return false;
         }
      }
   }

    @Override
    public void draw(Graphics gra, int x, int y, int mode) {
      if(this.hidden && !this.renderVisible) {
         return;
      }
	  
       super.draw(gra, x, y, mode);
	   if (super.scene.isMapOpen() && isWalkingAction(super.type) && touchesPlayer()) {
		   this.playEffect(143, 0);
	   } else {
		   this.stopEffect();
	   }
   }
   
    public boolean isWalkingAction( int actionType ){
	   // Types 4 to 18 inclusive count as walking types.
	   if( ( ( actionType >= 4 ) && ( actionType <= 18 ) ) ){
		   return true;
	   } else {
		   return false;
	   }
   }

    protected boolean runScript() {
      ScriptReader[] scripts = this.actorData.getEntries();
      if(scripts != null) {
         ScriptRunner runner = ScriptRunner.getInstance();
         // the scene's script context is created on first use
         if( ( (GameScene)super.scene).sceneScript == null ){
            ((GameScene)super.scene).sceneScript = new ScriptScene( App.getGraphics(), (GameScene)super.scene );
         }
         // The result of the runner's start decides whether the actor enters its wait state.
         return runner.start(scripts, ( (GameScene)super.scene).sceneScript);
      } else {
         return false;
      }
   }

    public void onSceneStart() {}

    public WalkingActor() {

   }
    public void setTarget(int targetX, int range, int speed) {
      this.clearTarget();
        // speed << 10 matches the posX >> 10 scaling used by isAtTarget, so speed 3 gives velX
        // 3072.
        super.velX = speed << 10;
      this.moveTargetX = targetX;
      this.moveRange = range;
   }

   // true once the actor has left its range, hit a wall or stopped on the target
   private boolean isAtTarget() {
      int range = this.moveRange;
      int target = this.moveTargetX;
        int currentX = super.posX >> 10;
      if(range > 0) {
         // With target 100 and range 20, x 130 is 30 away and ends the move; x 100 with velX 0
         // also ends it, while x 100 still moving does not.
         return Math.abs(currentX - target) <= range && !this.resolveCollisionRight() && !this.resolveCollisionLeft() && (currentX - target != 0 || super.velX != 0)?false:true;
      } else {
         return false;
      }
   }

   private void clearTarget() {
      this.moveTargetX = 0;
      this.moveRange = 0;
   }

   public void setValues(int[] values, int index) {
      this.hidden = false;
   }

   public void setPosition(int action, int flip, int x, int y) {
      if(action < 0) {
         return;
      } else {
         // the two top bits of the action carry the flip flags
         switch(flip) {
         case 1:
            action |= 1073741824;
            break;
         case 2:
            action |= Integer.MIN_VALUE;
            break;
         case 3:
            action |= 1073741824 | Integer.MIN_VALUE;
         }

         // The flip bits travel with the action value, and the position is set only after the
         // action.
         this.setAction(action);
         this.setPos(x, y);
      }
   }

   public int getId() {
        return super.type;
   }

    public void render(Graphics graphics, int startX, int startY, boolean visible) {
      // Drawing and physics both run only when visible is true, and the flag is kept so that draw
      // can tell a hidden actor apart.
      this.renderVisible = visible;
        if(visible) {
            draw(graphics, startX, startY, 0);
            updatePhysics();
         }
      }


}
