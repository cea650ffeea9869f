package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import module.extend.bind.BindContext;
import rpg.basic.actor.MapActor;
import rpg.basic.scene.MapScene;
import rpg.basic.scene.ScriptRunner;

/**
 * Player-controlled actor. Handles directional input for walking and flying,
 * landing checks, collisions with other map actors, timed horizontal moves,
 * and drawing the optional mount sprite in depth order with the hero.
 */
public class FlyingHero extends MapActor implements BindContext {

    public boolean touchingActor = false;

    /** X reference (map pixels) for a timed move. */
    private int moveTargetX;

    /** Allowed distance in pixels from moveTargetX during a timed move. */
    private int moveRange;

    // Wait behaviour.
    private int waitTicks;
    private boolean pausing;

    /** Mount sprite drawn and updated together with the hero. */
    private MapCursor mount;

    /** Whether the mount is shown and updated. */
    public static boolean flying = false;

    // ==================================================================

    public FlyingHero(int type, SpriteAnimation anim) {
        super(type, anim);
    }

    // ==================================================================
    // Tick updates
    // ==================================================================

    @Override
    public void onTick() {
        if (shouldStopMoving()) {
            velY = 0;
            velX = 0;
        }
        if (isMovable()) {
            updateMount();
            onIdle();
            handleInput();
        }
    }

    // ==================================================================
    // Drawing
    // ==================================================================

    @Override
    public void draw(Graphics g, int cameraX, int cameraY, int renderFlags) {
        int hx = (posX >> 10) - cameraX + renderFlags;
        int hy = (posY >> 10) - cameraY + renderFlags;
        if (pausing) {
            if (action != 14) {
                setAction(14);
            }
        }
        // Switch to the flying pose while flight is active.
        if (canFly()) {
            if (!isFlyingState()) {
                setFlipped(true);
            }
        }
        // Leave the flying pose on maps where flight is not allowed.
        if (MapActor.debugDraw && BattleRules.isSpecialType(scene.selectedId)) {
            if (isFlyingState()) {
                setFlipped(false);
            }
        }

        // Draw hero and mount ordered by their depth values.
        if (flying && mount != null && !canFly()) {
            if (mount.getPosY() > this.getPosY()) {
                super.draw(g, cameraX, cameraY, 0);
                mount.draw(g, cameraX, cameraY, 0);
            } else {
                mount.draw(g, cameraX, cameraY, 0);
                super.draw(g, cameraX, cameraY, 0);
            }
        } else {
            super.draw(g, cameraX, cameraY, 0);
        }
    }

    /**
     * Check if the hero is in a flying-related state.
     */
    public boolean isFlyingState() {
        return action == 9 || action == 7 || action == -0x7ffffff8 || action == 8;
    }

    public boolean canFly() {
    	return  MapActor.debugDraw && scene.isMapOpen() && !BattleRules.isSpecialType(scene.selectedId) ;
    }

    // ==================================================================
    // Scene binding
    // ==================================================================
    @Override
    public MapActor bindScene(MapScene scene, int mapId) {
        super.bindScene(scene, mapId);
        if( GameScene.containsSceneId(mapId) ) {
        	((GameScene) scene).setHero(this);
        }
        return this;
    }

    // ==================================================================
    // State
    // ==================================================================
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (!active || !MapActor.debugDraw || BattleRules.isSpecialType(scene.selectedId)) {
            if (MapActor.debugDraw) {
                setFlipped(false);
            }
        } else if (!isFlyingState()) {
            setFlipped(true);
        }
    }

    // ==================================================================
    // Movement
    // ==================================================================

    /**
     * Update physics with map-boundary clamping while flying, tile collision
     * while walking, actor collision, and pause-aware tick updates.
     */
    @Override
    public void updatePhysics() {
        if (!isFree()) {
            return;
        } else if (pausing) {
            // When paused, only decrement wait timer; skip movement and collision.
            updateWait();
            return;
        }
        advanceFrame();
        velX += accX;
        velY += accY;

        snapX = velX;
        snapY = velY;

        resetTick();
        if (map != null) {
        	tick = map.findBlockingTile(posX >> 10, posY >> 10, rectLeft, rectRight, rectTop, rectBottom);
        }

        if (canFly()) {
            clampToMap();
        } else {
            resolveCollisionLeft();
            resolveCollisionRight();
            resolveCollisionTop();
            resolveCollisionBottom();
        }
        posX += snapX;
        posY += snapY;
        checkCollisions();
        if (flying && mount != null) {
            mount.updatePhysics();
        }
    }

    /** Clamp the hero's position to map boundaries. */
    private void clampToMap() {
        int tileX = posX >> 10;
        int tileY = posY >> 10;

        if (tileX > map.getMapPixelWidth()) {
            posX = map.getMapPixelWidth() << 10;
            velX = 0;
        }
        if (tileX < 0) {
            posX = 0;
            velX = 0;
        }
        if (tileY < 0) {
            posY = 0;
            velY = 0;
        }
        if (tileY > map.getMapPixelHeight()) {
            posY = map.getMapPixelHeight() << 10;
            velY = 0;
        }
    }

    // ==================================================================
    // Collision with map actors
    // ==================================================================

    private final boolean isScenePaused() {
        return ScriptRunner.getInstance().isRunning();
    }

    private final void checkCollisions() {
        if (isScenePaused()) return;
        touchingActor = false;
        int[] size = {0};
        MapActor[] nearby = scene.fetchActors(size);
        for (int i = 0, len = size[0]; i < len; ++i) {
            MapActor obj = nearby[i];
            if (!obj.sceneBound || obj == this) continue;
            int objType = obj.getType();
            if (objType == 131 || objType == 100) continue;
            if (obj.touchesPlayer()) {
                touchingActor = true;
            }
            if (overlapsActor(obj)) {
                handleCollision(obj);
                return;
            }
        }
    }

    protected final void handleCollision(MapActor object) {
        int targetLeft = object.posX + (object.rectLeft << 10);
        int targetRight = object.posX + (object.rectRight << 10);
        int targetTop = object.posY + (object.rectTop << 10);
        int targetBottom = object.posY + (object.rectBottom << 10);
        switch (action) {
            case -0x7fffffff:
            case -0x7ffffffc:
            case 1:
            case 4: {
                if (posX < object.posX) {
                    posX = targetLeft - (rectRight << 10);
                } else {
                    posX = targetRight - (rectLeft << 10);
                }
                velX = 0;
                break;
            }
            case 0:
            case 2:
            case 3:
            case 5: {
                if (posY < object.posY) {
                    posY = targetTop - (rectBottom << 10);
                } else {
                    posY = targetBottom - (rectTop << 10);
                }
                break;
            }
        }
    }

    public void onIdle() {
    }

    // ==================================================================
    // Input
    // ==================================================================

    /**
     * Process player key input each tick while the map is open and the hero is not paused.
     */
    public void handleInput() {
        if (!scene.isMapOpen()) {
            // a script, dialog or panel holds the hero where it stands (a timed move goes on)
            if (moveRange == 0) {
                onStop();
            }
        	return;
        }
        if (!pausing) {
            processKeyInput();
        }
    }

    /**
     * Map key codes to hero direction / action states.
     * While flying, directions use the flying states; otherwise the walking ones.
     */
    private final void processKeyInput() {
        KeyState keyState = KeyState.getInstance();
        int key = keyState.getCurrentKey();
        if (canFly()) {
            switch (key) {
                case 1: {
                    setFlyDirection(-0x7ffffff8);
                    return;
                }
                case 2: {
                    setFlyDirection(8);
                    return;
                }
                case 4: {
                    setFlyDirection(9);
                    return;
                }
                case 8: {
                    setFlyDirection(7);
                    return;
                }
                case 128 :
                    if(!touchingActor) {
                    	App.resetInput();
                    }
                    return;
                case 131072: {
                    toggleFlight();
                    return;
                }
            }
        }
        switch (key) {
            case 1: {
                walk(-0x7ffffffc);
                break;
            }
            case 2: {
                walk(4);
                break;
            }
            case 4: {
                walk(5);
                break;
            }
            case 8: {
                walk(3);
                break;
            }
            case 128 :
            if(!touchingActor) {
            	App.resetInput();
            }
            break;
            case 131072: {
                toggleFlight();
                break;
            }
            default: {
                onStop();
                break;
            }
        }
    }

    /** Set walking velocity and animation for the given direction state. */
    protected void walk(int mode) {
        if (this.getPath() != null) {
            switch (mode) {
                case -0x7ffffffc: {
                    //LEFT
                    velX = -0x2400;
                    velY = 0;
                    break;
                }
                case 3: {
                    //MOVE_DOWN
                    velX = 0;
                    velY = 0x2400;
                    break;
                }
                case 4: {
                    //RIGHT
                    velX = 0x2400;
                    velY = 0;
                    break;
                }
                case 5: {
                    //Up
                    velX = 0;
                    velY = -0x2400;
                    break;
                }
            }
        } else {
            switch (mode) {
                case -0x7ffffffc: {
                    velX = -0x2400;  // LEFT / MOVE_LEFT
                    velY = 0;
                    break;
                }
                case 3: {
                    velX = 0;
                    velY = 0x2400;
                    break;
                }
                case 4: {
                    velX = 0x2400;
                    velY = 0;
                    break;
                }
                case 5: {
                    velX = 0;
                    velY = -0x2400;
                    break;
                }
            }
        }
        int targetAction = mirrorAction(mode);
        if (tick == 7) {
            if (launchLeft(targetAction)) {
                return;
            }
        } else if (tick == 6) {
            launchRight(targetAction);
        }
        if (action == targetAction) {
            return;
        }
        setAction(targetAction);
    }

    /**
     * Move hero in flying mode. Sets velocity and animation based on direction,
     * with normal movement speed.
     *
     * @param dir flying direction state
     */
    protected void setFlyDirection(int dir) {
        if (this.getPath() != null) {
            switch (dir) {
                case -0x7ffffff8: {
                    velX = -0x2400;  // LEFT / MOVE_LEFT
                    velY = 0;
                    break;
                }
                case 7: {
                    velX = 0;
                    velY = 0x2400;
                    break;
                }
                case 8: {
                    velX = 0x2400;  // RIGHT / MOVE_RIGHT
                    velY = 0;
                    break;
                }
                case 9: {
                    velX = 0;
                    velY = -0x2400;
                    break;
                }
            }
        } else {
            switch (dir) {
                case -0x7ffffff8: {
                    velX = -0x2400;  // LEFT / MOVE_LEFT
                    velY = 0;
                    break;
                }
                case 7: {
                    velX = 0;
                    velY = 0x2400;  // DOWN / MOVE_DOWN
                    break;
                }
                case 8: {
                    velX = 0x2400;  // RIGHT / MOVE_RIGHT
                    velY = 0;
                    break;
                }
                case 9: {
                    velX = 0;
                    velY = -0x2400;  // UP / MOVE_UP
                    break;
                }
            }
        }

        int targetAction = mirrorAction(dir);
        if (action == targetAction) {
            return;
        }
        setAction(targetAction);
    }

    /**
     * Handle keyboard release: stop movement and switch to the standing state.
     */
    protected void onStop() {
        velY = 0;
        velX = 0;
        switch (this.action) {
            case -0x7ffffffc: {
                setAction(-0x7fffffff);
                break;
            }
            case 3: {
                setAction(0);
                break;
            }
            case 4: {
                setAction(1);
                break;
            }
            case 5: {
                setAction(2);
                break;
            }
        }
    }

    // ==================================================================
    // Timed movement
    // ==================================================================
    /**
     * Start moving horizontally at the given speed. The move stops once the hero
     * is farther than {@code range} pixels from {@code toX} or is blocked.
     */
    public void startTimedMove(int toX, int range, int speed) {
        resetMove();
        velX = speed << 10;
        moveTargetX = toX;
        moveRange = range;
    }

    /**
     * Check whether a timed move has left its range or hit a collision.
     */
    private boolean shouldStopMoving() {
        int totalDist = moveRange;
        int target = moveTargetX;
        int currentX = posX >> 10;
        if (totalDist > 0) {
            if (Math.abs(currentX - target) <= totalDist
                    && !resolveCollisionRight()
                    && !resolveCollisionLeft()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Reset all movement state to defaults.
     */
    private void resetMove() {
        moveTargetX = 0;
        moveRange = 0;
    }

    // ==================================================================
    // Position
    // ==================================================================

    /** Return the fixed-point X position. */
    public int getOffsetX() {
        return posX;
    }

    /** Return the fixed-point Y position. */
    public int getOffsetY() {
        return posY;
    }

    // ==================================================================
    // Flight mode
    // ==================================================================
    /**
     * Try to land while flying; if landing is not possible here, show a message.
     * On the ground, take off. Then updates the pose to the current flight state.
     */
    public void toggleFlight() {
        if (debugDraw) {
            if (canLand()) {
                draw(App.getGraphics(), scene.cameraX, scene.cameraY, 0);
                debugDraw = false;
            } else {
                ((GameScene) scene).showMessage("Không thể dừng bay ở đây");
            }
        } else {
            debugDraw = true;
        }
        setFlipped(debugDraw);
        App.resetInput();
    }

    /**
     * Determine whether the hero can land at its current position.
     * Landing needs the hero to stand still and the ground check not to return 1.
     */
    private boolean canLand() {
        if ((velY != 0) || (velX != 0)) {
            return false;
        }

        boolean onLand = 1 == (map.hasSpecialTile(posX >> 10, posY >> 10, rectLeft, rectRight, rectTop, rectBottom));
        return !onLand;
    }

    /**
     * Returns 10 while flying, otherwise the base state kind.
     */
    @Override
    public int getStateKind() {
        if (canFly()) {
            return 10;
        }
        return super.getStateKind();
    }

    // ==================================================================
    // Wait / pause behaviour
    // ==================================================================
    /** Wait for a fixed number of ticks, then resume. */
    public void updateWait() {
        if (pausing) {
            waitTicks--;
            if (waitTicks <= 0) {
                pausing = false;
                setAction(0);
            }
        }
    }

    // ==================================================================
    // Mount
    // ==================================================================

    /** Show the mount and bind it to the current scene. */
    public void mountSteed() {
        flying = true;
        if (mount == null) {
            mount = MapCursor.getInstance();
        }
        mount.enter(scene);
    }

    /** Hide the mount. */
    public void dismount() {
        flying = false;
    }

    /**
     * Tick the mount while it is shown, creating it first if needed.
     */
    public void updateMount() {
        if (flying) {
            if (mount == null) mountSteed();
            mount.onTick();
        }
    }
}
