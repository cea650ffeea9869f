/*
 * Runs a battle unit whose behaviour comes from a battle record. load copies stats, skill ids and
 * skill weights from that record. On each turn, onPrepareTurn either refreshes the scene or calls
 * decideAction, which advances actionIndex, rolls chooseSkill, starts the picked action and then
 * retargets. A skill plays out through onIdle, onPrepare and onSkillEnd, which share stats[12] as
 * the skill id, stats[2] as a phase flag and rank as the step counter. Once the unit is dead, the
 * value getters read reward columns from the record.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import rpg.basic.db.RecordTable;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;

/**
 * 战斗单位：按数据表配置的技能和概率行动
 */
public class CombatActor extends BattleUnit {
    /**
     * Set by load and cleared by reset, so getName and the reward getters need load to have run
     * first.
     */
    public RecordTable spriteData;
    private int[] hitCounts;
    /**
     * Index into skillIds of the current action: -1 before the first pick and after checkSkill
     * runs past the last entry.
     */
    private int actionIndex;
    private int defaultId;
    private int rewardId;
    /**
     * skillIds and skillWeights are parallel arrays; skillWeights[i] is the chance, in tens of
     * percent, of using skillIds[i].
     */
    private int[] skillIds;
    private int[] skillWeights;

    public CombatActor(BattleScreen battleCanvas) {
        super(battleCanvas);
        hitCounts = new int[3];
    }

    protected void onMiss() {
    }

    /**
     * Only id -1 is rejected; 0 and every other id count as usable.
     */
    private boolean isUsableSkill(int index) {
        switch (index) {
            default:
                break;

            case -1:
                return false;

            case 0:
                return true;
        }
        return true;
    }

    /**
     * Multiplies before dividing to keep integer precision: with maxHp 250 the limit is 250*20/100
     * = 50, so hp 50 qualifies and 51 does not.
     */
    private boolean isLowHealth() {
        return hp <= maxHp * 20 / 100;
    }

    public void setIdleTimer() {
        priority = 40;
    }

    public void onIdle2() {
    }

    /**
     * Moves to the next entry that is not -1. Past the end it sets -1 and stops. Example: with
     * skillIds {5,-1,7} and actionIndex 0, it skips index 1 and lands on 2. With an empty array,
     * length-1 is -1, so it always sets -1.
     */
    private void checkSkill() {
        if (isImmobile())
            return;
        do {
            if (actionIndex >= skillIds.length - 1) {
                actionIndex = -1;
                break;
            }
            actionIndex++;
        } while (!isUsableSkill(skillIds[actionIndex]));
    }

    /**
     * Dispatches on chooseSkill's result: 0 reinitialises stats, 100 starts the special attack,
     * 101 and 102 load item 0, and any other value loads that skill.
     */
    private void startChosenAction() {
        if (isImmobile())
            return;
        if (!isAttackReady())
            onIdle2();
        // Turns the -1 left by checkSkill into 0 so chooseSkill can index the arrays; this needs
        // at least one skill.
        if (actionIndex <= -1)
            actionIndex = 0;
        int action = chooseSkill();
        switch (action) {
            default:
                loadSkill(action, 0);
                break;

            case 0:
                initStats();
                break;

            case 100:
                startSpecialAttack();
                break;

            case 101:
            case 102:
                loadItem(0);
                break;
        }
    }

    /**
     * Returns 100 while the active pet's hero is alive, hp is under a tenth of maxHp and the
     * battle is loaded. Otherwise it rolls against the current weight times 10: weight 7 uses
     * skillIds[actionIndex] on a roll below 70, and any other roll gives 0.
     */
    public int chooseSkill() {
        if (!BattleScreen.getInstance().heroes[PetCenter.getInstance().getActivePetId()].isDead() &&
                hp < maxHp / 10 && BattleScreen.loaded &&
                DrawUtil.randomInt(100, true) < 100) {
            return 100;
        }
        if (DrawUtil.randomInt(100, true) < skillWeights[actionIndex] * 10) {
            return skillIds[actionIndex];
        }
        return 0;
    }

    private void startSpecialAttack() {
        setWaiting();
    }

    /**
     * Keeps the current target when stats[0] is 4. Otherwise it sets owner to battlers[1] when
     * stats[1] is 0, and to battlers[0] when it is not.
     */
    private void checkStatus() {
        if (isStatusFourActive()) {
            return;
        }
        if (isStatusOneZero()) {
            onStatusFirst();
        } else {
            onStatusSecond();
        }
    }

    private void onStatusFirst() {
        targetSelf();
    }

    private void onStatusSecond() {
        targetOpponent();
    }

    private boolean isStatusOneZero() {
        return stats[1] == 0;
    }

    protected boolean shouldEndTurn() {
        return false;
    }

    /**
     * While isNotFinished holds, the turn only refreshes the scene; the action is decided once it
     * no longer holds.
     */
    protected void onPrepareTurn() {
        if (isNotFinished()) {
            refreshScene();
        } else {
            decideAction();
        }
    }

    /**
     * checkSkill must run before startChosenAction, because that reads actionIndex; targeting runs
     * after the action is loaded.
     */
    private final void decideAction() {
        if (isImmobile())
            return;
        checkSkill();
        startChosenAction();
        checkStatus();
        refreshScene();
    }

    /**
     * hasTarget returns false here, so this is false unless a subclass overrides hasTarget.
     */
    protected boolean isAttackReady() {
        return hasTarget() && isLowHealth();
    }

    private boolean isStatusFourActive() {
        return stats[0] == 4;
    }

    protected final void targetOpponent() {
        owner = scene.battlers[0];
    }

    protected void targetSelf() {
        owner = scene.battlers[1];
    }

    protected boolean isEnemy() {
        return !isDying() && !BattleScreen.enemyPending;
    }

    public void onAfterHit() {
        stats[0] = 5;
    }

    /**
     * A revived unit yields 0, a dead one yields record column 8, and a living one yields 0.
     */
    protected int getAttackValue() {
        if (revived)
            return 0;
        if (isDead())
            return spriteData.getValue(8);
        return 0;
    }

    public void onTurn() {
        // Shows the unit's name followed by a fixed message, then waits 15 ticks.
        BattleScreen.getInstance().showTip(getName() + "L\u1EE7i th\u1EE7i b\u1ECF ch\u1EA1y");
        delay = 15;
    }

    public boolean isReady() {
        return true;
    }

    protected int[] getRewardIds() {
        if (revived)
            return null;
        if (isDead())
            return spriteData.getValues(9);
        return null;
    }

    /**
     * Unlike the other getters, this one consumes the revived flag: the first call returns 0 and
     * clears it, so a later call on a dead unit returns column 10.
     */
    protected int getDamage() {
        if (revived) {
            revived = false;
            return 0;
        }
        if (isDead())
            return spriteData.getValue(10);
        return 0;
    }

    protected void onStatusExpired(int index) {
    }

    public void onRetreat() {
        resetToIdle();
    }

    protected int getEndX() {
        return posX + BattleRules.approachOffset;
    }

    protected int getEndY() {
        return posY;
    }

    protected int getStartX() {
        return posX - 25600;
    }

    protected int getStartY() {
        return posY - 10240;
    }

    protected int getHitX() {
        return posX;
    }

    protected int getHitY() {
        return posY;
    }

    protected void onDie() {
        scene.setCommandManual();
    }

    protected void onSpecialReady() {
        scene.setCommandManual();
    }

    protected void drawHud(Graphics graphics) {
    }

    protected String getName() {
        return spriteData.getName(0);
    }

    protected int getDefaultTarget() {
        return BattleScreen.hpBonusValues[1];
    }

    /**
     * Must run before the unit acts. It fills every record-derived field, sets hp to maxHp and
     * sets actionIndex to -1 so the first checkSkill lands on index 0. It then places the unit at
     * BattleRules' position and resets motion.
     */
    public void load(int i, int j) {
        BattleRules battleData = BattleRules.getInstance();
        spriteData = battleData.getRecord(i);
        // Both lengths come from column 11, so column 12 needs at least as many entries or the
        // arraycopy throws.
        skillIds = new int[spriteData.getValues(11).length];
        skillWeights = new int[spriteData.getValues(11).length];
        System.arraycopy(spriteData.getValues(11), 0, skillIds, 0, skillIds.length);
        System.arraycopy(spriteData.getValues(12), 0, skillWeights, 0, skillWeights.length);
        int k = spriteData.getValue(13);
        layer = spriteData.getValue(15);
        type = spriteData.getValue(2);
        // The animation id comes from column 13 and is looked up in /res/ani.bin.
        animation = SpriteAnimation.load("/res/ani.bin", k, 2);
        maxHp = spriteData.getValue(3);
        power = spriteData.getValue(5);
        speed = spriteData.getValue(4);
        defense = spriteData.getValue(6);
        rage = spriteData.getValue(7);
        rewardId = spriteData.getValue(14);
        defaultId = spriteData.getValue(1);
        hp = maxHp;
        actionIndex = -1;
        initialize(battleData.getPosB());
        resetMotion();
    }

    public int getRewardValue() {
        return rewardId;
    }

    public int getDefaultValue() {
        return defaultId;
    }

    /**
     * Drops the record, animation and skill arrays; load must run again before the unit is used.
     */
    public void reset() {
        spriteData = null;
        animation = null;
        skillIds = null;
        skillWeights = null;
        hp = 0;
        mp = 0;
    }

    protected boolean isImmune() {
        return false;
    }

    protected int getBaseValue() {
        return defaultId;
    }

    public void startRun() {
        super.startRun();
        delay = 5;
    }

    /**
     * Reads the skill id from stats[12] and marks phase 1 in stats[2]. It deducts the MP cost in
     * column 10 of database table 3 only when mp covers it, so mp never goes below zero here.
     */
    public void onIdle() {
        int skillIndex = stats[12];

        if (BattleRules.isSpecialSkill(skillIndex)) {
            scene.showBorderOn();
        }

        if (hasTarget()) {
            int v = 2;
            delay = animation.getPartCount(v);
            playAnimation(v);
        }

        // Runs after the animation branch, so an aligned frame overrides that delay with 5.
        if (isAlignedFrame(skillIndex)) {
            delay = 5;
            BattleScreen.getInstance().enableBlank();
        }

        stats[2] = 1;

        RecordTable recordSkill = Database.getInstance().getRecord(3, skillIndex);
        if (mp >= recordSkill.getValue(10)) {
            mp -= recordSkill.getValue(10);
        }
        recordSkill.getValue(5);
    }

    /**
     * Marks phase 2 and releases the wait at once.
     */
    protected void onStrike() {
        stats[2] = 2;
        delay = 0;
    }

    /**
     * Resets delay, rank and phase to 0. A nonzero skill id first spawns event 2, 112, 3 aimed at
     * this unit, then actions restart.
     */
    protected void onSkillEnd() {
        delay = 0;
        rank = 0;
        stats[2] = 0;
        if (stats[12] != 0) {
            spawnEvent(2, 112, 3, this, new BattleUnit[]{
                    this
            });
        }
        startActions();
    }

    /**
     * Called once per skill step. rank walks the skill's animation ids (column 15) and start
     * frames (column 16), and each step sets delay to that part's frame count. When rank passes
     * the last entry, the unit plays animation 0, waits 5 and retreats. With two start frames,
     * calls at rank 0 and 1 animate and the call at rank 2 retreats.
     */
    protected void onPrepare() {
        RecordTable skill = Database.getInstance().getRecord(3, stats[12]);
        int[] aniIds = skill.getValues(15);
        int[] startFrames = skill.getValues(16);
        // Scales the skill's column 12 by power in tenths: 15 with power 40 gives 15*40/10 = 60.
        int hit = (skill.getValue(12) * power) / 10;
        int effectId = skill.getValue(5);
        if (rank < startFrames.length) {
            // For these animation indices, the first step plays the unit's own part 1 instead of
            // the skill's animation.
            if (animation.index == 51 || animation.index == 65 || animation.index == 79 || animation.index == 93 || animation.index == 107) {
                if (rank == 0) {
                    playAnimation(1);
                    delay = animation.getPartCount(1);
                } else {
                    playAnimation(0);
                    delay = SpriteAnimation.get(aniIds[rank]).getPartCount(startFrames[rank]);
                }
            } else {
                delay = SpriteAnimation.get(aniIds[rank]).getPartCount(startFrames[rank]);
            }
            rank++;
        } else {
            rank++;
            delay = 5;
            playAnimation(0);
            startRetreat();
        }
        if (rank > 1 && isSummonType(effectId) && hit > 0) {
        }
    }

    /**
     * Sets state 4, plays animation 3 and passes the 9-tick delay and 3 to setShake.
     */
    public void onRetry() {
        state = 4;
        delay = 9;
        playAnimation(3);
        setShake(delay, 3);
        if (isAttackReady()) {
            setIdleTimer();
        }
    }

    protected boolean isGuarded() {
        return false;
    }

    public void onMove() {
        delay = 0;
        stats[2] = 1;
    }

    protected boolean checkSkipTurn() {
        return false;
    }

    protected boolean hasResistance() {
        return false;
    }

    protected int getTargetIndex() {
        return -1;
    }

    protected int getEncounterId() {
        return -1;
    }

    protected boolean canRetaliate() {
        return false;
    }

    public boolean hasTarget() {
        return false;
    }

}
