/*
 * Runs one combatant's side of a turn-based battle as a frame-driven state machine: update() reads
 * the top-level state, stats[0] picks the action kind, and stats[2] holds the phase of that
 * action, which moves on each time the delay countdown runs out. Positions are fixed-point numbers
 * with 10 fractional bits. advanceFrame moves them by velocity, and drawUnit draws them with a
 * shake offset. When an action ends, syncStats copies stats into a shared static snapshot and
 * passes it to owner.applyEffect, which resolves it as a skill, an enemy attack or an item,
 * changes HP, MP and status timers, and queues floating numbers in a six-slot ring that
 * drawEffects plays out. Subclasses supply positions, targeting and reactions through abstract
 * hooks, and initialize must run before a battle.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import rpg.basic.db.RecordTable;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUtils.UiDraw;

public abstract class BattleUnit {

    public static final int[] elementIds = {33, 34, 35};

    /**
     * Shared by every unit; applySkillEffect shows it on the owner through relayStatus when a
     * kind-15 skill lands.
     */
    protected static int defenseBonus = 0;

    /**
     * Frames left before the next step; isDelayOver decrements it, and finishTurn or
     * updateCooldown acts once it reaches zero or below.
     */
    protected int delay;
    public int type;
    /**
     * Top-level state read by update(): 0 idle (resetToIdle), 2 running a turn (beginTurn), 4
     * cooling down after a miss (startRun), 5 dead (startDeath), 6 dying (setDying).
     */
    protected int state;
    /**
     * Frame counter of the current animation; advanceFrame wraps it to 0 once it reaches
     * frameCount, so animations loop.
     */
    protected int frameTick;
    protected short frameCount;
    /**
     * Full animation id handed to drawFrame; only its low 16 bits select the part whose count
     * becomes frameCount.
     */
    protected int animId;
    protected int frameId;
    protected int layer;

    /**
     * changeHp and changeMp keep hp and mp within 0 to these maxima.
     */
    protected int maxHp;
    protected int hp;
    protected int maxMp;
    protected int mp;

    public int offsetX;
    public int shakeTime;
    public int shakeStrength;

    /**
     * Copied into stats[13] by loadSkill and stored negated in stats[11] by initStats, so an enemy
     * attack carries the attacker's power to the target.
     */
    protected int power;
    protected int speed;
    /**
     * The target subtracts 2/5 of this from incoming skill or enemy damage; for example, defense
     * 25 removes 10.
     */
    protected int defense;
    protected int rage;

    // [0] action kind, [1] action sub-kind, [2] action phase, [12] skill id, [16] item id
    protected int[] stats = new int[22];

    /**
     * Shared by all units, so the array owner.applyEffect receives is overwritten by the next
     * syncStats of any unit and must be used right away.
     */
    private static int[] snapshot = new int[22];

    public static final String[] statusNames = {"Trạng thái lãng quên", "Trạng thái nhiễm độc", "Trạng thái đóng băng", "Trạng thái thiêu đốt", "Trạng thái hỗn loạn"};
    private int frameTick2 = 3;
    private int frameCount2 = 0;
    /**
     * Set only when a capture item succeeds in applyItemEffect.
     */
    protected boolean revived = false;
    protected SpriteAnimation animation;

    protected int[] cooldowns = new int[14];

    /**
     * The unit that receives this unit's results: syncStats sends stats to it, runActions aims
     * script events at it, and relayStatus shows numbers on it.
     */
    protected BattleUnit owner;

    protected int phase;
    /**
     * Cleared by setWaiting and set by initialize and markTurnEnded; isReadyToAct requires it.
     */
    public boolean active;

    public int rank;

    /**
     * A single slot whose first value is -1 when empty, as set by clearPendingSlots.
     */
    private int[][] pendingSlots = new int[1][3];

    protected abstract int getHitX();

    protected abstract int getStartX();

    protected abstract int getStartY();

    protected abstract int getEndX();

    protected abstract int getEndY();

    protected abstract int getHitY();

    /**
     * onRetreat calls this after showDefeat to end the scene's turn.
     */
    protected void refreshScene() {
        scene.endTurn();
    }

    /**
     * The row comes from BattleRules.groupOf(type). Column 0 is the resting animation, and column
     * 3 is used when shouldEndTurn holds.
     */
    public final int lookupTable(int index) {
        return BattleRules.animationTable[BattleRules.groupOf(type)][index];
    }

    /**
     * Kind 4 makes beginTurn call onTurn and advancePhase call updateSpecialState, and the next
     * step waits 4 frames.
     */
    protected final void setWaiting() {
        active = false;
        stats[0] = 4;
        delay = 4;
    }

    protected final void setIdle() {
        state = 0;
    }

    /**
     * Prepares an enemy attack (kind 1, which applyEffect routes to applyEnemyEffect) aimed at the
     * opponent (sub-kind 1). With power 50 and a target defense of 20, the target takes min(0, -50
     * + 8) = -42.
     */
    protected final void initStats() {
        stats[0] = 1;
        stats[1] = 1;
        stats[11] = -power;
        int priority = this.priority;
        stats[17] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
    }

    /**
     * Reads the skill record from table 3; if it is missing, stats stay as they were. The miss
     * chance is 100 minus field 8, or 0 when isImmune, and fields 17, 15, 16 and 18 become the
     * action script.
     */
    protected final void loadSkill(int skillId, int level) {
        RecordTable record = Database.getInstance().getRecord(3, skillId);
        if (record == null) {
            return;
        }
        stats[0] = 0;
        stats[1] = record.getValue(9);
        stats[12] = skillId;
        stats[13] = power;
        if (isImmune()) {
            stats[9] = 0;
        } else {
            stats[9] = 100 - record.getValue(8);
        }
        stats[20] = getDefaultTarget();
        actionIds = record.getValues(17);
        actionArgs = record.getValues(15);
        actionDelays = record.getValues(16);
        actionFrames = record.getValues(18);
    }

    /**
     * Field 3 of the item record in table 2 becomes the sub-kind, so it decides through
     * dispatchAction whether the item targets self (0) or the opponent (1).
     */
    protected final void loadItem(int itemId) {
        int property = Database.getInstance().getRecord(2, itemId).getValue(3);
        stats[0] = 2;
        stats[1] = property;
        stats[16] = itemId;
    }

    protected final void resetPhase() {
        phase = 0;
    }

    /**
     * The action script runs every frame before the state check, so scripted events keep firing
     * while the unit waits or idles.
     */
    public final void update() {
        runActions();
        switch (state) {
        case 2:
            finishTurn();
            break;
        case 4:
            updateCooldown();
            break;
        default:
            break;
        }
    }

    /**
     * Moves 5120 fixed-point units (5 pixels) toward targetX and returns true only when the step
     * passes the target and is clamped onto it. From 10240 toward 12288 it jumps to 15360, is
     * clamped and returns true. When posX already equals targetX, the else branch subtracts,
     * clamps back and also returns true.
     */
    public final boolean stepX() {
        if (posX < targetX) {
            posX += 5120;
            if (posX > targetX) {
                posX = targetX;
                return true;
            }
        } else {
            posX -= 5120;
            if (posX < targetX) {
                posX = targetX;
                return true;
            }
        }
        return false;
    }

    /**
     * Targeting is dispatched before beginTurn moves the state to 2 and starts the phase chain.
     */
    public final void act() {
        runAction();
        beginTurn();
    }

    /**
     * The decrement comes before the test: with delay 4 the fourth call returns true, and with
     * delay 0 the first call does.
     */
    public final boolean isDelayOver() {
        return --delay <= 0;
    }

    /**
     * Kind 3 places the unit at the subclass start point, and kind 4 places it at the end point;
     * other kinds leave the position alone.
     */
    public final void refreshPosition() {
        switch (stats[0]) {
        case 3:
            posX = getStartX();
            posY = getStartY();
            break;
        case 4:
            posX = getEndX();
            posY = getEndY();
            break;
        default:
            break;
        }
    }

    /**
     * Snaps to the resting target and stops motion, so later advanceFrame calls leave the unit in
     * place.
     */
    public void resetPosition() {
        posX = targetX;
        posY = targetY;
        velX = 0;
        velY = 0;
    }

    /**
     * Puts the unit back on its place at rest: position, speed, shake, skill step and action
     * script are cleared and it is shown again.
     */
    public final void resetMotion() {
        resetPosition();
        resetShake();
        stopActions();
        rank = 0;
        visible = true;
    }

    /**
     * Closes the unit's round: a unit that gave up its turn (a failed escape) may be commanded
     * again in the next one.
     */
    public final void markTurnEnded() {
        active = true;
    }

    /**
     * Only kinds 0 to 2 choose a target; kind 4 (waiting) and kind 5 (finished) do nothing.
     */
    public final void runAction() {
        switch (stats[0]) {
        case 0:
            dispatchAction();
            break;
        case 1:
            dispatchAction();
            break;
        case 2:
            dispatchAction();
            break;
        default:
            break;
        }
    }

    /**
     * For items, stats[1] is the item record's field 3, so any value other than 0 or 1 skips
     * targeting.
     */
    public final void dispatchAction() {
        switch (stats[1]) {
        case 0:
            runKindZero();
            break;
        case 1:
            runKindOne();
            break;
        default:
            break;
        }
    }

    public final void runKindZero() {
        targetSelf();
    }

    public final void runKindOne() {
        targetOpponent();
    }

    protected abstract void targetSelf();

    protected abstract void targetOpponent();

    public abstract void onMove();

    /**
     * Moves to phase 2 with a 2-frame delay and shifts left by GameData.count/20 whole pixels; a
     * count of 100 gives 5 pixels (5120). posY grows by only 2 fixed-point units, under one pixel.
     */
    public void startRecover() {
        BattleUnit owner = this.owner;
        delay = 2;
        posX -= GameData.count / 20 << 10;
        posY += 2;
        stats[2] = 2;
    }

    /**
     * Phase 4 means the next advance syncs stats to the owner; the 10-frame delay holds the
     * resting animation first.
     */
    public void startDefend() {
        stats[2] = 4;
        delay = 10;
        playAnimation(lookupTable(0));
    }

    /**
     * Items whose kind field is 3 (the capture kind in isReviveType) first play event 128 toward
     * the owner and go to phase 1 for 5 frames. Every other item goes straight to phase 4 and is
     * applied at the next advance.
     */
    public void startCast() {
        if (Database.getInstance().getRecord(2, stats[16]).getValue(4) == 3) {
            stats[2] = 1;
            spawnEvent(2, 128, 0, this, new BattleUnit[] {owner});
            delay = 5;
        } else {
            stats[2] = 4;
        }
    }

    /**
     * Runs skill record 0's action script with an 8-frame delay. For the listed current animation
     * indexes it plays animation 1 instead of the type's attack animation.
     */
    protected void startAttack() {
        stats[2] = 0;
        int anim = BattleRules.attackAnimation(type);
        RecordTable record = Database.getInstance().getRecord(3, 0);
        setActions(record.getValues(17), record.getValues(15), record.getValues(16), record.getValues(18));
        startActions();
        delay = 8;
        if (animation.index != 51 && animation.index != 65 && animation.index != 79 && animation.index != 93 && animation.index != 107) {
            playAnimation(anim);
        } else {
            playAnimation(1);
        }
        visible = true;
    }

    /**
     * Sets state 2 so finishTurn drives the action. A special skill waits 10 frames in phase 3,
     * which updateSkillState resolves by calling onIdle.
     */
    protected void beginTurn() {
        state = 2;
        switch (stats[0]) {
        case 0:
            if (BattleRules.isSpecialSkill(stats[12])) {
                delay = 10;
                stats[2] = 3;
                break;
            }
            onIdle();
            break;
        case 1:
            onMove();
            return;
        case 2:
            startCast();
            break;
        case 4:
            onTurn();
            break;
        default:
            break;
        }
    }

    public abstract void onTurn();

    /**
     * Called each frame in state 2 and acts only when the delay expires. Steps that set a new
     * phase and delay keep the state at 2, so the chain continues. Once a step leaves state 2 (for
     * example through resetToIdle) and the unit is not dying or dead, the turn closes with
     * onAfterTurn.
     */
    private final void finishTurn() {
        if (isDelayOver()) {
            advancePhase();
            if (!isDying() && !isWaiting() && !isDead()) {
                onAfterTurn();
                resetToIdle();
            }
        }
    }

    /**
     * After the step, a unit that left state 2 and is alive is marked finished (kind 5). That
     * makes canTakeTurn false and runAction a no-op until a new action is loaded.
     */
    private final void advancePhase() {
        switch (stats[0]) {
        case 0:
            updateSkillState();
            break;
        case 1:
            updateMoveState();
            break;
        case 2:
            updateAttackState();
            break;
        case 4:
            updateSpecialState();
            break;
        default:
            break;
        }
        if (!isWaiting() && !isDead()) {
            stats[0] = 5;
        }
    }

    /**
     * Phase order for an item: a capture item goes cast (phase 1, 5 frames), then recover (phase
     * 2, 2 frames), then phase 0 (5 frames), then defend (phase 4, 10 frames), then sync to the
     * owner and rest.
     */
    protected void updateAttackState() {
        switch (stats[2]) {
        case 0:
            resetPosition();
            startDefend();
            break;
        case 1:
            startRecover();
            break;
        case 2:
            resetVelocity();
            resetAttackState();
            break;
        case 4:
            syncStats();
            resetPosition();
            resetToIdle();
            break;
        default:
            break;
        }
    }

    protected void resetAttackState() {
        stats[2] = 0;
        delay = 5;
    }

    protected void resetVelocity() {
        velX = 0;
        velY = 0;
    }

    /**
     * Phase 4 applies the skill to the owner and clears the skill id to -1. Phase 8, which
     * isFinished reports, ends the skill without syncing.
     */
    protected void updateSkillState() {
        switch (stats[2]) {
        case 0:
            onPrepare();
            break;
        case 1:
            onStrike();
            break;
        case 2:
            resetVelocity();
            onSkillEnd();
            break;
        case 3:
            onIdle();
            break;
        case 4:
            syncStats();
            resetPosition();
            resetToIdle();
            stats[12] = -1;
            break;
        case 8:
            resetToIdle();
            resetPosition();
            break;
        default:
            break;
        }
    }

    public void onIdle() {
    }

    /**
     * A unit for which isReady holds becomes dying (state 6) before its hook runs; otherwise it
     * retreats and ends the scene's turn.
     */
    private final void updateSpecialState() {
        if (isReady()) {
            setDying();
            onSpecialReady();
        } else {
            onRetreat();
        }
    }

    public void onRetreat() {
        resetPosition();
        scene.showDefeat();
        refreshScene();
        resetToIdle();
    }

    /**
     * Same as the item chain, except that phase 2 starts the basic attack script and phase 4 syncs
     * without snapping back to the rest position.
     */
    private final void updateMoveState() {
        switch (stats[2]) {
        case 0:
            resetPosition();
            startDefend();
            break;
        case 1:
            startRecover();
            break;
        case 2:
            resetVelocity();
            startAttack();
            break;
        case 4:
            syncStats();
            resetToIdle();
            break;
        default:
            break;
        }
    }

    protected abstract void onPrepare();

    /**
     * True only for 5, 10, 15, 20 and 25.
     */
    protected boolean isAlignedFrame(int frame) {
        switch (frame) {
        case 5:
        case 10:
        case 15:
        case 20:
        case 25:
            return true;
        default:
            return false;
        }
    }

    protected abstract void onStrike();

    protected abstract void onSkillEnd();

    /**
     * Phase 4 after 3 frames, so the next advance applies the action.
     */
    protected void startRetreat() {
        delay = 3;
        stats[2] = 4;
    }

    public void onAfterTurn() {
    }

    public void draw(Graphics graphics) {
    }

    public void playAnimation(int animId) {
        setAnimation(animId);
    }

    /**
     * The first inactive player takes the event; when all players are busy, the event is not
     * shown.
     */
    public void spawnEvent(int kind, int effect, int value, BattleUnit source, BattleUnit[] targets) {
        EffectPlayer[] players = scene.getEffects();

        // events from a CombatActor carry flag bits in the value
        if (source instanceof CombatActor) {
            // Effect 118 also sets bit 30 on top of bit 31.
            if (effect == 118) {
                value = (value | 0x80000000 | 0x40000000);
            } else {
                value = (value | 0x80000000);
            }
        }
        // A BattleScene source marks only effect 115 with value 1 or 4.
        if ((source instanceof BattleScene)
                && (effect == 115)
                && (value == 1 || value == 4)) {
            value = (value | 0x80000000);
        }
        for (int index = 0; index < players.length; ++index) {
            if (!players[index].isActive()) {
                players[index].start(kind, effect, value, source, targets);
                break;
            }
        }
    }

    /**
     * Without an owner the copy is made but nothing is applied.
     */
    public void syncStats() {
        System.arraycopy(stats, 0, snapshot, 0, stats.length);
        if (owner != null) {
            owner.applyEffect(snapshot);
        }
    }

    protected void stopMoving() {
        velX = 0;
        velY = 0;
    }

    /**
     * Runs in state 4. A dead unit starts its death, and any other unit returns to rest.
     */
    private final void updateCooldown() {
        if (isDelayOver()) {
            if (isDead()) {
                startDeath();
            } else {
                resetToIdle();
                resetPosition();
            }
        }
    }

    public abstract boolean isReady();

    private final void setDying() {
        state = 6;
    }

    public boolean canBeTargeted() {
        return !isDead() && !isImmobile();
    }

    /**
     * Kind 5 is the finished marker set by advancePhase and initialize.
     */
    protected final boolean isNotFinished() {
        return stats[0] != 5;
    }

    /**
     * Resting uses column 3 of the animation row when shouldEndTurn holds, and column 0 otherwise.
     */
    public void resetToIdle() {
        state = 0;
        if (shouldEndTurn()) {
            playAnimation(lookupTable(3));
        } else {
            playAnimation(lookupTable(0));
        }
    }

    protected abstract boolean shouldEndTurn();

    /**
     * arr holds the resting point in pixels, which is shifted into fixed point, so 40 becomes
     * 40960. Kind 5 makes the unit count as finished until an action is loaded.
     */
    protected final void initialize(int[] arr) {
        targetX = arr[0] << 10;
        targetY = arr[1] << 10;
        posX = targetX;
        posY = targetY;
        state = 0;
        playAnimation(lookupTable(0));
        resetStatuses();
        clearEffectQueue();
        stats[0] = 5;
        clearPendingSlots();
        active = true;
    }

    /**
     * Needs statusTimers, which only the scene constructor allocates.
     */
    private final void resetStatuses() {
        for (int i = 0; i < 30; i++) {
            statusTimers[i] = 0;
        }
    }

    private final void clearPendingSlots() {
        for (int i = 0; i < 1; i++) {
            pendingSlots[i][0] = -1;
        }
    }

    /**
     * A dead or dying unit always counts as able to respond; a living one only while idle.
     */
    public final boolean canRespond() {
        if (!isAlive()) {
            return true;
        }
        return isIdle();
    }

    private final boolean isIdle() {
        return state == 0;
    }

    /**
     * Also excludes units with status slot 17 running, which a plain canBeTargeted check does not.
     */
    public boolean isTargetable() {
        return !isDead() && !isImmobile() && statusTimers[17] <= 0;
    }

    public final boolean isDying() {
        return state == 6;
    }

    public final boolean isDead() {
        return hp <= 0;
    }

    public final boolean isAlive() {
        return !isDead() && !isDying();
    }

    /**
     * Reads the same slot, 16, as isFrozen.
     */
    public final boolean isImmobile() {
        return statusTimers[16] > 0;
    }

    public final boolean isInvulnerable() {
        return false;
    }

    public final boolean canTakeTurn() {
        return isAlive() && !isImmobile() && isNotFinished();
    }

    public final boolean isReadyToAct() {
        return isAlive() && !isImmobile() && active;
    }

    public final boolean isLive() {
        return isAlive();
    }

    /**
     * The arithmetic shift floors, so -1 fixed-point becomes pixel -1.
     */
    public final int getPixelX() {
        return posX >> 10;
    }

    public final int getPixelY() {
        return posY >> 10;
    }

    public final int getFixedX() {
        return posX;
    }

    public final int getFixedY() {
        return posY;
    }

    /**
     * Without a sprite the call does nothing, and animId and frameCount keep their old values.
     */
    protected final void setAnimation(int animId) {
        if (this.animation == null) {
            return;
        }
        if (animId != 0) {
            System.out.println();
        }
        this.animId = animId;
        int index = animId & 0xffff;
        frameTick = 0;
        frameCount = animation.getPartCount(index);
        frameId = index;
    }

    /**
     * With frameCount 0, the tick wraps back to 0 on every call.
     */
    public final void advanceFrame() {
        posX += velX;
        posY += velY;

        frameTick++;
        if (isAnimationDone()) {
            frameTick = 0;
        }
    }

    public final boolean isAnimationDone() {
        return frameTick >= frameCount;
    }

    public final void tickAnimation() {
        advanceFrame();
    }

    /**
     * The same offset is added to x and y. A dead unit stays drawn until its shake runs out, and
     * queued numbers are drawn either way.
     */
    public void drawUnit(Graphics graphics, int offset) {
        int x = (posX >> 10) + offset;
        int y = (posY >> 10) + offset;
        if (!isDead() || !this.isShakeDone()) {
            drawSprite(graphics, x, y);
        }
        drawEffects(graphics);
    }

    private final void drawSprite(Graphics graphics, int x, int y) {
        if (animation == null) {
            return;
        }
        // BattleScene instances pass the id with bit 31 set.
        if (this instanceof BattleScene) {
            animation.drawFrame(graphics, x, y, animId | 0x80000000, frameTick, layer);
        } else {
            animation.drawFrame(graphics, x, y, animId, frameTick, layer);
        }
    }

    public final int getY() {
        return getFixedY();
    }

    public final void paint(Graphics graphics) {
        draw(graphics);
    }

    public boolean visible = true;

    public final boolean isWaiting() {
        return state == 2;
    }

    public final boolean isFinished() {
        return stats[2] == 8;
    }

    public final int getMaxHp() {
        return maxHp;
    }

    public final int getMaxMp() {
        return maxMp;
    }

    /**
     * Clamps after adding: hp 30 with delta -50 ends at 0, not -20.
     */
    protected void changeHp(int delta) {
        hp += delta;
        hp = Math.max(0, hp);
        hp = Math.min(maxHp, hp);
    }

    public final int getHp() {
        return hp;
    }

    public final int getMp() {
        return mp;
    }

    protected void changeMp(int delta) {
        mp += delta;
        mp = Math.max(0, mp);
        mp = Math.min(maxMp, mp);
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setShake(int time, int strength) {
        this.shakeTime = time;
        this.shakeStrength = strength;
    }

    /**
     * While shakeTime is not negative, each call decrements it and alternates the sign: a time of
     * 3 gives +s, -s, +s, -s. The next call then clears offset and strength.
     */
    public void updateShake() {
        if (shakeTime >= 0) {
            if ((--shakeTime & 1) == 0) {
                offsetX = shakeStrength;
            } else {
                offsetX = -shakeStrength;
            }
        } else {
            offsetX = 0;
            shakeStrength = 0;
        }
    }

    /**
     * shakeStrength is kept, and since 0 still passes the test in updateShake, the next update
     * swings once more before clearing.
     */
    public final void resetShake() {
        shakeTime = 0;
        offsetX = 0;
    }

    public boolean isShakeDone() {
        return shakeTime <= 0;
    }

    public int getRage() {
        return rage;
    }

    private final void clearAllStatuses() {
        for (int i = 0; i < 30; i++) {
            statusTimers[i] = 0;
        }
    }

    /**
     * Plays death effect 141 on itself and sets state 5 before onDie, so the hook sees hp 0.
     */
    private final void startDeath() {
        spawnEvent(1, 141, 0, this, new BattleUnit[] {this});
        state = 5;
        hp = 0;
        onDie();
    }

    protected abstract void onDie();

    /**
     * Columns are the frames of a floating number. Rows 0 and 1 drift x by -5 or +5 pixels per
     * frame. Row 2's y runs -17, -31, -42, -50, -55, -57, -56, -52, so the number rises and then
     * drops slightly.
     */
    private static final void initOffsets() {
        int accum = 0;
        int base = 0;
        int rise = -20;
        int dxA = -5;
        int dxB = 5;
        for (int i = 0; i < 8; i++) {
            rise += 3;
            accum += rise;

            offsetTable[0][i] = base + dxA * i;
            offsetTable[1][i] = base + dxB * i;
            offsetTable[2][i] = accum;
        }
    }

    /**
     * Only slots 13, 16, 17 and 18 are written; the middle two arguments are not read.
     */
    private void setControlStatus(int slot, int unusedA, int unusedB, int value) {
        switch (slot) {
        case 13:
        case 16:
        case 17:
        case 18:
            statusTimers[slot] = value;
            return;
        default:
            return;
        }
    }

    /**
     * Both branches overwrite, so a status applied again restarts at the new length rather than
     * adding to the old one.
     */
    private void setStatus(int slot, int unusedA, int unusedB, int value) {
        if (statusTimers[slot] > 0) {
            statusTimers[slot] = value;
            return;
        }
        statusTimers[slot] = value;
    }

    private void tickStatuses() {
        decrementStatusTimers();
    }

    /**
     * Timers at 0 or below are skipped, so onStatusExpired fires once, when a timer steps from 1
     * to 0.
     */
    private final void decrementStatusTimers() {
        for (int i = 0; i < 30; i++) {
            if (statusTimers[i] > 0 && --statusTimers[i] == 0) {
                onStatusExpired(i);
            }
        }
    }

    /**
     * Clears slots 13, 16, 17 and 18 and leaves the other status timers running.
     */
    private final void clearControlStatuses() {
        for (int i = 0; i < 30; i++) {
            switch (i) {
            case 13:
            case 16:
            case 17:
            case 18:
                statusTimers[i] = 0;
                break;
            default:
                break;
            }
        }
    }

    public final void resetControlStatuses() {
        for (int i = 0; i < 30; i++) {
            switch (i) {
            case 13:
            case 16:
            case 17:
            case 18:
                statusTimers[i] = 0;
                break;
            default:
                break;
            }
        }
    }

    public final void updateStatuses() {
        tickStatuses();
    }

    protected boolean isStunned() {
        return statusTimers[13] > 0;
    }

    protected boolean isBurning() {
        return statusTimers[17] > 0;
    }

    protected boolean isFrozen() {
        return statusTimers[16] > 0;
    }

    /**
     * Poison (slot 18) takes a tenth of current hp from type 1 and a twentieth from others, with
     * at least 1: hp 95 loses 4, and hp 15 loses 1.
     */
    protected boolean applyPoisonDamage() {
        if (statusTimers[18] <= 0) {
            return false;
        }
        int divisor = 0;
        int amount;
        if (type == 1) {
            amount = hp / 10;
        } else {
            amount = hp / 20;
        }
        if (amount <= 0) {
            amount = 1;
        }
        changeHp(-amount);
        applyEffectCommand(0, 0, -amount);
        return true;
    }

    /**
     * Any running control slot (13, 16, 17 or 18) stops a new control status from being applied by
     * an attack.
     */
    protected boolean hasBlockingStatus() {
        return isStunned() || isBurning() || isFrozen() || statusTimers[18] > 0;
    }

    protected abstract void onStatusExpired(int status);

    protected int getDefaultTarget() {
        return -1;
    }

    /**
     * These predicates classify the kind field of item and skill records; a kind can match more
     * than one, as 2 matches both isHealType and isSelfTarget.
     */
    public boolean isHealType(int type) {
        switch (type) {
        case 0:
        case 2:
        case 9:
            return true;
        default:
            return false;
        }
    }

    public boolean isReviveType(int type) {
        switch (type) {
        case 3:
            return true;
        default:
            return false;
        }
    }

    public boolean isSummonType(int type) {
        switch (type) {
        case 15:
            return true;
        default:
            return false;
        }
    }

    public boolean isAllyTarget(int type) {
        return type == 1;
    }

    public boolean isDrainType(int type) {
        switch (type) {
        case 12:
            return true;
        default:
            return false;
        }
    }

    protected abstract int getTargetIndex();

    protected abstract int getEncounterId();

    public static boolean isSelfTarget(int type) {
        switch (type) {
        case 2:
            return true;
        default:
            return false;
        }
    }

    public boolean isBuffType(int type) {
        return false;
    }

    public boolean isDebuffType(int type) {
        return false;
    }

    /**
     * percent is in tenths of maxHp: maxHp 200 with 3 gives 60, capped by the missing hp. Only
     * kinds 0 and 2 heal, show the number and rest.
     */
    public void healSelf(int kind, int percent) {
        if (percent == 0) {
            return;
        }
        int unused = 0;
        int amount = maxHp * percent / 10;
        switch (kind) {
        case 0:
        case 2:
            if (hp + amount > maxHp) {
                amount = maxHp - hp;
            }
            changeHp(amount);
            applyEffectCommand(0, 0, amount);
            resetToIdle();
            break;
        default:
            break;
        }
    }

    /**
     * Tenths of maxMp, as in healSelf, applied only for kind 0 and shown with the MP style.
     */
    public void restoreMp(int kind, int percent) {
        if (percent == 0) {
            return;
        }
        int mpD = maxMp * percent / 10;

        switch (kind) {
        case 0:
            if (mp + mpD > maxMp) {
                mpD = maxMp - mp;
            }
            changeMp(mpD);
            applyEffectCommand(1, 0, mpD);
            break;
        default:
            break;
        }
    }

    /**
     * Only kind 9 increments counter.
     */
    public void countStatus(int kind, int unused) {
        switch (kind) {
        case 9:
            counter++;
            break;
        default:
            break;
        }
    }

    /**
     * Same tenths rule as healSelf, but nothing is shown and no animation changes.
     */
    public void healBoth(int hpPercent, int mpPercent) {
        int unusedA = 0;
        int unusedB = 0;
        int hpAmount = maxHp * hpPercent / 10;
        int mpAmount = maxMp * mpPercent / 10;

        if (hp + hpAmount > maxHp) {
            hpAmount = maxHp - hp;
        }
        changeHp(hpAmount);

        if (mp + mpAmount > maxMp) {
            mpAmount = maxMp - mp;
        }
        changeMp(mpAmount);
    }

    /**
     * Only a dead unit is affected: statuses clear and the rest pose returns, while hp stays at 0
     * for the caller to raise.
     */
    private final void resetAfterDeath() {
        if (!isDead()) {
            return;
        }
        clearAllStatuses();
        resetToIdle();
    }

    /**
     * args[11] is the attacker's negated power. Math.min keeps damage at 0 or below, and 0 becomes
     * -4, so every hit removes HP. With power 50 and defense 200, -50 + 80 = 30, min gives 0, and
     * the hit becomes -4.
     */
    private final void applyEnemyEffect(int[] args) {
        int attack = args[11];
        BattleRules.getInstance();
        int damage = Math.min(0, attack + defense * 2 / 5);
        if (damage >= 0) {
            damage = -4;
        }
        applyEffectCommand(0, 0, damage);
        changeHp(damage);
        settleStep(damage);

        // A follow-up control status is only added when none is running, the unit is alive and the
        // subclass reports a target.
        if (hasBlockingStatus()) {
            return;
        }

        if (isDead()) {
            return;
        }

        if (!hasTarget()) {
            return;
        }

        int targetIndex = getTargetIndex();
        int val = getEncounterId();
        if (targetIndex == -1 || val == -1) {
            return;
        }
        BattleScreen.getInstance().showTip("Yêu Thú đang vào" + statusNames[type]);
        // The slot comes from getTargetIndex, and getEncounterId supplies the timer length; slots
        // other than 13 and 16 to 18 are ignored.
        setControlStatus(targetIndex, 50, 0, val);
    }

    /**
     * Reads the item record in table 2: field 4 is the kind, field 7 the HP tenths, field 8 the MP
     * tenths, and field 5 the status length. For capture, 100 minus field 5 is the failure chance.
     */
    private final void applyItemEffect(int[] args) {
        BattleRules rules = BattleRules.getInstance();
        RecordTable record = Database.getInstance().getRecord(2, args[16]);
        int kind = record.getValue(4);
        int percentX = record.getValue(7);
        int heal = record.getValue(7);
        int percentY = record.getValue(8);
        int targetS = 100 - record.getValue(5);

        // A self-target item acts only on a dead unit; used on a living one, it does nothing.
        if (isSelfTarget(kind)) {
            if (!isDead()) {
                return;
            }
            resetAfterDeath();
            healSelf(kind, heal);
        }
        if (isDead()) {
            return;
        }
        if (isAllyTarget(kind)) {
            clearControlStatuses();
        }
        if (isBuffType(kind)) {
            setStatus(kind, percentX, percentY, record.getValue(5));
            return;
        }
        if (isDebuffType(kind)) {
            setControlStatus(kind, 100, percentX, record.getValue(5));
            return;
        }
        // The delay is set from the part count of sprite 71, and the non-negative heal value makes
        // settleStep return the unit to rest.
        if (isHealType(kind)) {
            spawnEvent(1, 112, 2, this, new BattleUnit[] {this});
            delay = SpriteAnimation.get(71).getPartCount(0);
            healSelf(kind, heal);
            restoreMp(kind, percentY);
            countStatus(kind, 1);
            settleStep(heal);
            return;
        }
        // rollChance succeeding means failure. hasResistance lowers the failure chance by 2 (not
        // below 0), and an unloaded BattleScreen forces it to 100.
        if (isReviveType(kind)) {
            if (hasResistance()) {
                targetS -= 2;
                if (targetS < 0) {
                    targetS = 0;
                }
            }
            if (!BattleScreen.loaded) {
                targetS = 100;
            }
            if (rules.rollChance(targetS)) {
                BattleScreen.getInstance().showTip("Thu phục thất bại");
                return;
            }
            revived = true;
            BattleScreen.getInstance().showTip("Thu phục thành công");
            returnToCamp();
            return;
        }
        // Kind 15 turns the field 7 amount into damage.
        if (isSummonType(kind)) {
            int damage = -heal;
            applyEffectCommand(0, 0, damage);
            changeHp(damage);
            settleStep(damage);
        }
    }

    /**
     * Takes the enemy in battlers[1] as the new active pet from its reward and default values,
     * kills it, and reloads the party. enemyPending is raised when another live monster remains.
     */
    public final void returnToCamp() {
        PetCenter.getInstance().setActivePet(((CombatActor) BattleScreen.getInstance().battlers[1]).getRewardValue(),
                ((CombatActor) BattleScreen.getInstance().battlers[1]).getDefaultValue());
        ((CombatActor) BattleScreen.getInstance().battlers[1]).hp = 0;
        ((CombatActor) BattleScreen.getInstance().battlers[1]).onDie();
        BattleScreen.getInstance().loadParty(false);
        if (BattleScreen.getInstance().findLiveMonster() != -1) {
            BattleScreen.enemyPending = true;
        }
    }

    /**
     * Applies the same record fields as applyItemEffect but without events, numbers or delays. A
     * self-target item with zero heal does nothing, and a dead unit ignores all other kinds.
     */
    public final void applyItem(int itemId) {
        RecordTable record = Database.getInstance().getRecord(2, itemId);
        int kind = record.getValue(4);
        int property = record.getValue(7);
        int heal = record.getValue(7);
        int heal_mp = record.getValue(8);

        if (isSelfTarget(kind)) {
            if (!isDead()) {
                return;
            }
            if (heal == 0) {
                return;
            }
            int unused = 0;
            int restoreAmount = maxHp * heal / 10;
            if (hp + restoreAmount > maxHp) {
                restoreAmount = maxHp - hp;
            }
            resetAfterDeath();
            changeHp(restoreAmount);
            resetToIdle();
        }
        if (isDead()) {
            return;
        }
        if (isAllyTarget(kind)) {
            clearControlStatuses();
        }
        if (isHealType(kind)) {
            healBoth(heal, heal_mp);
            countStatus(kind, 1);
            return;
        }
        if (isReviveType(kind)) {
            return;
        }
        if (isSummonType(kind)) {
            changeHp(-heal);
        }
    }

    /**
     * Skill power is field 12 as a percent of the attacker's power, minus 2/5 of defense. For
     * example, 150% of 40 is 60, minus 10 for defense 25 gives 50, and a guarded target halves
     * that on a rollChance(3). Results at or below 0 become 4.
     */
    private final void applySkillEffect(int[] parameters) {
        Database db = Database.getInstance();
        BattleRules rules = BattleRules.getInstance();
        int chance = parameters[9];
        RecordTable record = db.getRecord(3, parameters[12]);
        int skillParam = parameters[20];
        int skillGroup = record.getValue(5);
        int attackPower = record.getValue(12) * parameters[13] / 100;

        attackPower -= defense * 2 / 5;
        if (isGuarded() && rules.rollChance(3)) {
            attackPower /= 2;
        }

        if (attackPower <= 0) {
            attackPower = 4;
        }
        if (isSelfTarget(skillGroup)) {
            if (!isDead()) {
                return;
            }
            resetAfterDeath();
        }
        // A dead target that canRetaliate may stand back up on rollChance(4) with 40% of maxHp;
        // otherwise the skill stops here.
        if (isDead()) {
            if (canRetaliate() && rules.rollChance(4)) {
                changeHp(maxHp * 4 / 10);
                clearAllStatuses();
                resetToIdle();
            }
            return;
        }
        // stats[9] is the miss chance; on a hit of that roll the unit shows a miss and enters the
        // cooldown state.
        if (rules.rollChance(chance)) {
            startRun();
            return;
        }

        if (isAllyTarget(skillGroup)) {
            clearControlStatuses();
        }
        if (isBuffType(skillGroup)) {
            setStatus(skillGroup, record.getValue(12), 0, record.getValue(7));
            return;
        }
        if (isDebuffType(skillGroup)) {
            setControlStatus(skillGroup, 50, record.getValue(12), record.getValue(7));
            return;
        }
        if (isHealType(skillGroup)) {
            healSelf(skillGroup, record.getValue(12));
            return;
        }
        // Summon and drain scale power by the skill multiplier in stats[20] and add a DrawUtil
        // random amount. Summon also plays event 112 on the first unit in the turn order.
        if (isSummonType(skillGroup)) {
            attackPower = skillParam * attackPower / 100;
            int damage = -attackPower - DrawUtil.randomInt(3, true);
            spawnEvent(1, 112, 2, BattleScreen.getInstance().turnOrder[0], new BattleUnit[] {
                    BattleScreen.getInstance().turnOrder[0]
            });
            relayStatus(defenseBonus);
            applyModifier(damage);
            changeHp(damage);
            settleStep(damage);
        }
        if (isDrainType(skillGroup)) {
            int drain = -(skillParam * attackPower / 100) + DrawUtil.randomInt(3, false);
            applyEffectCommand(0, 0, drain);
            changeHp(drain);
            settleStep(drain);
        }

        if (hasBlockingStatus()) {
            return;
        }

        if (isDead()) {
            return;
        }

        if (!hasTarget()) {
            return;
        }

        int targetIndex = getTargetIndex();
        int val = getEncounterId();
        if (targetIndex == -1 || val == -1) {
            return;
        }
        BattleScreen.getInstance().showTip("Yêu Thú đang vào" + statusNames[type]);
        setControlStatus(targetIndex, 50, 0, val);
    }

    /**
     * Filled by the static block further down, which works only because static initializers run in
     * textual order and this array is created first.
     */
    private final static int[][] offsetTable = new int[3][8];

    /**
     * Ring of six floating-number entries: [0] frame counter (negative values wait), [1] display
     * kind, [3] value.
     */
    protected int[][] effectQueue = new int[6][];

    protected int queueHead;

    /**
     * Also supplies the effect players for spawnEvent and the endTurn and showDefeat calls.
     */
    protected BattleScreen scene;

    // positions are fixed-point values with 10 fractional bits
    protected int targetX;

    protected int targetY;

    protected int posX;

    protected int posY;

    protected int velX;

    protected int velY;

    protected int priority;

    /**
     * Increased by countStatus for kind 9.
     */
    protected int counter;

    /**
     * Thirty timers indexed by status slot, counted down by updateStatuses.
     */
    protected int[] statusTimers;
    private int[] pendingStatus;

    protected abstract boolean isGuarded();

    protected abstract boolean canRetaliate();

    protected abstract boolean hasResistance();

    public boolean hasActions() {
        return actionsActive;
    }

    protected abstract void drawHud(Graphics graphics);

    protected abstract boolean isImmune();

    protected abstract boolean hasTarget();

    protected abstract void onSpecialReady();

    // the unit becomes the one to command (BattleScreen.notifyActive)
    protected abstract void onMiss();

    // every frame of the player phase while the unit is the active one
    protected abstract void onPrepareTurn();

    // whether the unit is drawn on the field now
    protected abstract boolean isEnemy();

    static {
        // Must stay after offsetTable's declaration; placed above it, initOffsets would find the
        // array null.
        initOffsets();
    }

    /**
     * Starting at queueHead visits the oldest entry first, and the do-while covers all six slots
     * even when the head is 0.
     */
    private final void drawEffects(Graphics graphics) {
        int index = queueHead;
        do {
            drawEffect(graphics, index);
            if (++index >= 6) {
                index = 0;
            }
        } while (index != queueHead);
    }

    /**
     * Each call adds one to the counter. After 8 drawn frames the slot is freed, and a unit with
     * hp at 0 gets onDie at that point. The counter also selects the offsetTable column 0 to 7.
     */
    private final void drawEffect(Graphics graphics, int index) {
        int[][] effects = this.effectQueue;
        if (effects[index] == null) {
            return;
        }
        if (effects[index][0] < 0) {
            effects[index][0]++;
            return;
        }
        drawEffectFrame(graphics, effects[index]);
        if (++effects[index][0] >= 8) {
            if (effects[index] != null && hp <= 0) {
                onDie();
            }
            effects[index] = null;
        }
    }

    private final void drawEffectFrame(Graphics graphics, int[] effect) {
        int x = getEffectX(effect[0]);
        int y = getEffectY(effect[0]);

        if (effect[3] < 0) {
            // The sign is dropped in place, because the display kind already tells damage from
            // healing.
            effect[3] = -effect[3];
        }
        switch (effect[1]) {
        case 0:
            UiDraw.drawMiss(graphics, x, y);
            break;
        case 4:
            UiDraw.drawNumber(graphics, x, y, effect[3], 0);
            break;
        case 5:
            UiDraw.drawNumber(graphics, x, y, effect[3], 20);
            break;
        case 6:
            UiDraw.drawNumber(graphics, x, y, effect[3], 10);
            break;
        case 7:
            UiDraw.drawNumber(graphics, x, y, effect[3], 20);
            break;
        default:
            break;
        }
    }

    /**
     * BattleScene instances use the leftward row, and all others the rightward one.
     */
    private final int getEffectX(int val) {
        if (this instanceof BattleScene) {
            return getPixelX() + offsetTable[0][val];
        }
        return getPixelX() + offsetTable[1][val];
    }

    public void onAfterHit() {
    }

    private final int getEffectY(int val) {
        return getPixelY() + offsetTable[2][val];
    }

    public void drawOverlay(Graphics graphics, int offset) {
    }

    /**
     * Zero or positive values return the unit to rest; negative ones let the subclass react
     * through onRetry.
     */
    public final void settleStep(int value) {
        if (value >= 0) {
            resetToIdle();
            return;
        }
        onRetry();
    }

    public abstract void onRetry();

    /**
     * Kind 4 and kind 5 are ignored, so a finished or waiting snapshot has no effect on the
     * receiver.
     */
    public final void applyEffect(int[] skillData) {
        switch (skillData[0]) {
        case 0:
            applySkillEffect(skillData);
            break;
        case 1:
            applyEnemyEffect(skillData);
            break;
        case 2:
            applyItemEffect(skillData);
            break;
        default:
            break;
        }
    }

    /**
     * type becomes the start counter, and callers pass 0 so the number shows at once. HP values at
     * or below 0 use style 5 and positive ones style 6, while MP uses 7. Any other kind leaves
     * style 0 and draws a miss.
     */
    public void applyEffectCommand(int kind, int type, int value) {
        int[] data = new int[5];
        data[0] = type;
        data[3] = value;

        switch (kind) {
        case 0:
            data[1] = (value <= 0) ? 5 : 6;
            break;
        case 1:
            data[1] = 7;
            break;
        default:
            break;
        }
        enqueueEffect(data);
    }

    public void applyModifier(int amount) {
        applyEffectCommand(0, 0, amount);
    }

    /**
     * When all six slots are busy, the oldest entry is overwritten.
     */
    protected final void enqueueEffect(int[] animationArray) {
        effectQueue[queueHead] = animationArray;
        if (++queueHead >= 6) {
            queueHead = 0;
        }
    }

    private final void clearEffectQueue() {
        for (int i = 0; i < 6; i++) {
            effectQueue[i] = null;
        }
        queueHead = 0;
    }

    public final boolean isEffectQueueEmpty() {
        int index = 0;
        for (index = 0; index < 6; index++) {
            if (effectQueue[index] != null) {
                break;
            }
        }
        if (index >= 6) {
            return true;
        }
        return false;
    }

    /**
     * Nothing is shown when the owner is missing, dead or dying.
     */
    public void relayStatus(int type) {
        if (owner != null && owner.isAlive()) {
            owner.applyEffectCommand(0, 0, type);
        }
    }

    /**
     * Delay 0 makes the next update finish the cooldown at once, and the zeroed entry is drawn as
     * a miss.
     */
    public void startRun() {
        state = 4;
        delay = 0;
        int[] effect = new int[6];
        effect[1] = 0;
        enqueueEffect(effect);
    }

    public int[] actionIds;
    public int[] actionArgs;
    public int[] actionDelays;
    public int[] actionFrames;
    public int actionCursor;
    public boolean actionsActive;

    /**
     * Only this constructor allocates the status arrays; the no-argument one leaves them null, so
     * initialize and the status methods need this one.
     */
    public BattleUnit(BattleScreen scene) {
        this.scene = scene;
        statusTimers = new int[30];
        pendingStatus = new int[30];
    }

    public BattleUnit() {
    }

    /**
     * The four arrays are read in parallel by index, and actionFrames' length sets how many
     * entries are checked.
     */
    public void setActions(int[] ids, int[] args, int[] delays, int[] frames) {
        this.actionIds = ids;
        this.actionArgs = args;
        this.actionDelays = delays;
        this.actionFrames = frames;
    }

    public void startActions() {
        actionCursor = 0;
        actionsActive = true;
    }

    public void stopActions() {
        actionCursor = 0;
        actionsActive = false;
    }

    /**
     * Each frame, every entry whose frame equals the cursor fires toward the owner, so entries
     * sharing a frame fire together. The cursor keeps counting until stopActions, and frames it
     * has passed never fire again.
     */
    public void runActions() {
        if (!hasActions()) {
            return;
        }

        for (int i = 0; i < actionFrames.length; i++) {
            if (actionCursor == actionFrames[i]) {
                spawnEvent(actionIds[i], actionArgs[i], actionDelays[i], this, new BattleUnit[] {owner});
            }
        }
        actionCursor++;
    }
}
