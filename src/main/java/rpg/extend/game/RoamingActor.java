/*
 * Wanders near its origin with random direction flips, bouncing off walls and off a box around
 * that origin. It starts an encounter when it touches the player. onTick and updatePhysics do
 * nothing while the game cannot save or the actor is off the scene. tryDrop sets sceneBound false
 * after starting the action, so one actor triggers at most one encounter. The encounter receives
 * one id picked at random from database table 4 for the selected location.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import rpg.basic.actor.MapActor;
import rpg.basic.db.RecordTable;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;

/**
 * 在地图上游荡的角色，碰到玩家时触发遭遇
 */
public class RoamingActor extends MapActor {
    private GameScene gameManager;
    private int[] selectedIds;

    public RoamingActor(int i, SpriteAnimation sprite) {
        super(i, sprite);
        gameManager = GameScene.getInstance();
    }

    public void placeAt(int i, int j, int k) {
        super.placeAt(i, j, k);
    }

    public void draw(Graphics graphics, int i, int j, int k) {
        if (gameManager.canSave() && sceneBound)
            super.draw(graphics, i, j, k);
    }

    public void onTick() {
        if (!gameManager.canSave() || !sceneBound) {
            velY = 0;
            velX = 0;
        } else {
            updateHorizontalSpeed();
            updateVerticalSpeed();
            keepInBounds();
            tryDrop();
        }
    }

    /**
     * Collisions are resolved before saveVelocity, so the step added to the position uses the
     * bounced velocity.
     */
    public void updatePhysics() {
        if (!sceneBound || !gameManager.canSave())
            return;
        advanceFrame();
        resolveCollisionLeft();
        resolveCollisionBottom();
        resolveCollisionRight();
        resolveCollisionTop();
        saveVelocity();
        posX += snapX;
        posY += snapY;
    }

    public void saveVelocity() {
        snapX = velX;
        snapY = velY;
    }

    /**
     * The switch has only a default, so every location gives 2.
     */
    public int getSkillId() {
        int i = LocationTable.getLocationType(scene.getSelectedId());
        switch (i) {
            default:
                return 2;
        }
    }

    /**
     * Every guard must pass: the player is movable, saving is allowed, no panel is open, the actor
     * touches the player, the session setting at index 0 does not block, and no hint has been
     * shown.
     */
    public void tryDrop() {
        if (!gameManager.getPlayer().isMovable() ||
                !gameManager.canSave() ||
                !gameManager.isNoPanelOpen())
            return;
        if (!touchesPlayer())
            return;
        if (GameScreen.isSessionActive() && GameScreen.settingValues[0] != 0)
            return;
        if (GameScene.getInstance().hintShown)
            return;
        int[] items = pickRandomIds(1);
        int skill = getSkillId();
        gameManager.startAction(items, skill);
        sceneBound = false;
    }

    /**
     * Draws i ids with replacement, so the same id can be picked more than once.
     */
    public int[] pickRandomIds(int i) {
        selectedIds = new int[i];
        int[] pool = loadDrops(scene.getSelectedId());
        int len = pool.length;
        for (int j = 0; j < selectedIds.length; j++) {
            int index = DrawUtil.randomInt(len, true);
            selectedIds[j] = pool[index];
        }
        return selectedIds;
    }

    public int[] loadDrops(int i) {
        RecordTable rc = Database.getInstance().getRecord(4, i);
        int[] itemIds = rc.getValues(0);
        return itemIds;
    }

    /**
     * The box extends 800*64 = 51200 units each way from the origin. Crossing an edge clamps the
     * position and sends the actor back inward at 48*64 = 3072.
     */
    public void keepInBounds() {
        if (posX < originX - 800 * 64) {
            posX = originX - 800 * 64;
            velX = 48 * 64;
        } else if (posX > originX + 800 * 64) {
            posX = originX + 800 * 64;
            velX = -48 * 64;
        }
        if (posY < originY - 800 * 64) {
            posY = originY - 800 * 64;
            velY = 48 * 64;
        } else if (posY > originY + 800 * 64) {
            posY = originY + 800 * 64;
            velY = -48 * 64;
        }
    }

    /**
     * Starts at 3072 to the right when stopped, and reverses on a roll above 88. The vertical rule
     * reverses only above 95, so vertical flips are rarer.
     */
    public void updateHorizontalSpeed() {
        if (velX == 0)
            velX = 48 * 64;
        int i = DrawUtil.randomInt(100, true);
        if (i > 88)
            velX = -velX;
    }

    public void updateVerticalSpeed() {
        if (velY == 0)
            velY = 48 * 64;
        int i = DrawUtil.randomInt(100, true);
        if (i > 95)
            velY = -velY;
    }

    /**
     * Each overridden wall collision forces the speed away from that wall instead of only stopping
     * the actor.
     */
    public boolean resolveCollisionLeft() {
        if (super.resolveCollisionLeft()) {
            velX = 48 * 64;
            return true;
        } else {
            return false;
        }
    }

    public boolean resolveCollisionRight() {
        if (super.resolveCollisionRight()) {
            velX = -48 * 64;
            return true;
        } else {
            return false;
        }
    }

    public boolean resolveCollisionBottom() {
        if (super.resolveCollisionBottom()) {
            velY = -48 * 64;
            return true;
        } else {
            return false;
        }
    }
}
