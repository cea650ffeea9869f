/*
 * A single map cursor that starts at the player's position plus a fixed offset and moves under
 * MoveHandler callbacks. Each callback shifts the position and sets a direction action. onTick
 * delegates to a FollowManager that startEffect creates lazily, so enter must run before the first
 * onTick. stopMoving maps each moving action back to an idle one.
 */
package rpg.extend.game;

import module.ekernel.animation.SpriteAnimation;
import rpg.basic.actor.MapActor;
import rpg.basic.scene.MapScene;
import rpg.extend.gameUtils.FollowManager;
import rpg.extend.gameUtils.MoveHandler;

public class MapCursor extends MapActor implements MoveHandler {
    private static MapCursor instance;
    private FollowManager follower;

    /**
     * Created on first use with id 1 and sprite 1, then shared.
     */
    public static MapCursor getInstance() {
        if (instance == null) {
            int id = 1;
            instance = new MapCursor(id, SpriteAnimation.get(id + 0));
        }
        return instance;
    }

    private MapCursor(int id, SpriteAnimation sprite) {
        super(id, sprite);
        sceneBound = true;
    }

    public boolean enter(MapScene map) {
        looping = true;
        scene = map;
        MapActor player = scene.getPlayer();
        setPosition(player.getPosX(), player.getPosY());
        setAction(6);
        playEffect(player, 640);
        return true;
    }

    public void setPosition(int i, int j) {
        posX = i + 16384;
        posY = j + 16384;
    }

    public void onTick() {
        stopEffect2();
    }

    public final void playEffect(MapActor target, int effectId) {
        startEffect(target, effectId);
    }

    private final void startEffect(MapActor actor, int effectId) {
        if (follower == null)
            follower = new FollowManager(this);
        follower.start(actor, posX, posY, effectId);
    }

    /**
     * The follower is null until startEffect runs; enter creates it through playEffect.
     */
    private final void stopEffect2() {
        follower.update();
    }

    /**
     * Each move sets its action only when it differs, so holding a direction keeps the current
     * animation.
     */
    public void moveLeft(int dx) {
        posX -= dx;
        if (action != -2147483644)
            setAction(-2147483644);
    }

    public void moveRight(int dx) {
        posX += dx;
        if (action != 4)
            setAction(4);
    }

    public void moveUp(int dy) {
        posY -= dy;
        if (action != 5)
            setAction(5);
    }

    public void moveDown(int dy) {
        posY += dy;
        if (action != 3)
            setAction(3);
    }

    public void stopMoving() {
        if (!isIdleState()) {
            clearDirection();
        }
    }

    private boolean isIdleState() {
        return action == -2147483647 ||
                action == 0 ||
                action == 1 ||
                action == 2;
    }

    /**
     * Zeroes velocity and maps moving actions to idle ones: -2147483644 to -2147483647, 4 to 1, 3
     * to 0 and 5 to 2.
     */
    private void clearDirection() {
        velX = 0;
        velY = 0;
        if (action == -2147483644)
            setAction(-2147483647);
        if (action == 4)
            setAction(1);
        if (action == 3)
            setAction(0);
        if (action == 5)
            setAction(2);
    }
}
