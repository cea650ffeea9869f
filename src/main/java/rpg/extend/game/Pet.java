/*
 * Models one pet: its identity read from database table 0, its level, experience, HP and MP, five
 * level-scaled stats, friendship, and the skills it knows. Learned skills live in a Hashtable that
 * maps slot to skill index. refreshSkills scans database table 3 through canLearn to rebuild the
 * active and passive index arrays and the passive flags, and it remembers a skill unlocked at
 * exactly the current level for the level-up text. Stats are cached in maxStats, and getStats
 * recomputes them through computeStats only after clearRecalcPending; every such refresh also
 * refills HP and MP. create builds a pet from a record and rolls its bonus stats and growthIndex,
 * while save and load write and read the same field order on a data stream.
 */
package rpg.extend.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import rpg.basic.db.RecordTable;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;

/**
 * A bare instance has no learnedSkills table and no flags array until initFromRecord or
 * reloadFromDb runs. So create, or load (which calls reloadFromDb), must come before any skill,
 * flag or stat call.
 */
public class Pet {
    // =================================================================
    // Fields
    // =================================================================
    private int recordId;
    /** The key PetCenter files this pet under in its pets table; PetCenter sets it on add and load. */
    private int key;
    private int baseValue;
    private String name;
    /**
     * Name of a skill whose level requirement equals the current level, as found by the last
     * refreshSkills. It is null when there is none, and buildLevelUpText adds its second line only
     * when this is non-empty.
     */
    private String lastLearnedSkill;
    private int[] requirementIds;
    private int[] rewardIds;
    private String description;
    private int tier;
    private int unlockLevel;
    private int speed;
    private int kind;
    private int weight;
    private int turnCount;
    /**
     * Kept between 0 and 5 by addFriendship; resetToNew starts a pet at the top value, 5.
     */
    private int friendship;
    /**
     * Climbs through incrementCounter and drops back to 0 whenever addFriendship runs, so it
     * counts calls since the last friendship change.
     */
    private int counter;
    private int sizeClass;
    /**
     * Skill index in table 3. resetSkills puts it back as the first learned skill, and
     * rollSkillChance reads its chance field. For a new pet it is drawn from PetCenter.recordGroups
     * by kind.
     */
    private int growthIndex;
    /**
     * Ten switches set by markFlag from the passive codes of learned skills. clearFlags writes all
     * ten slots, so any array passed to setFlags needs at least ten entries.
     */
    public boolean[] flags;
    /**
     * True once computeStats has run for the current level and bonuses. While it stays true,
     * getStats returns the cached maxStats, and clearRecalcPending makes the next getStats
     * recompute.
     */
    private boolean recalcPending;

    /** Max stats; slot 0 caps HP, slot 1 caps MP. */
    public int[] maxStats = new int[5];
    /** Bonus stats: same slots as maxStats, rolled when the pet is created. */
    public int[] bonusStats = new int[5];

    /**
     * Current HP; setHp keeps it between 0 and maxStats[0], and each stat refresh sets it to that
     * cap.
     */
    private int hp;
    private int mp;
    public int level;
    /**
     * Level before the latest levelUp call; buildLevelUpText reads it to show the old level beside
     * the new one.
     */
    private int previousLevel;
    private int experience;
    /**
     * Every skill index that canLearn accepted, highest index first, rebuilt whole by
     * refreshSkills.
     */
    private int[] activeSkillIndices;
    /**
     * The subset of active indices whose skill type field is neither 3 nor 4; those two types
     * become flags instead.
     */
    private int[] passiveSkillIndices;
    /**
     * Maps a slot number to a skill index, both as Integer. Hashtable.contains tests values, so
     * the membership checks in this class look for skill indices, not slots.
     */
    private Hashtable learnedSkills;

    public final int getSizeClass() {
        return sizeClass;
    }

    public final int getKey() {
        return key;
    }

    public final void setKey(int k) {
        key = k;
    }

    public final int getRecordId() {
        return recordId;
    }

    public final void setTurnCount(int n) {
        turnCount = n;
    }

    public final int getTurnCount() {
        return turnCount;
    }

    public final int getBaseValue() {
        return baseValue;
    }

    public final int getTier() {
        return tier;
    }

    public final String getName() {
        return name;
    }

    public int getSpeed() {
        return speed;
    }

    public final int getKind() {
        return kind;
    }

    public final int getWeight() {
        return weight;
    }

    public final String getDescription() {
        return description;
    }

    public final int getFriendship() {
        return friendship;
    }

    public final int getCounter() {
        return counter;
    }

    /**
     * Nothing here bounds the counter; only addFriendship resets it.
     */
    public void incrementCounter() {
        counter++;
    }

    /**
     * Adds n, resets counter, then clamps the result to the range 0 to 5. For example, 4 plus 3
     * gives 7 and is stored as 5, and 1 minus 2 gives -1 and is stored as 0.
     */
    public final void addFriendship(int n) {
        friendship += n;
        counter = 0;
        friendship = Math.max(0, friendship);
        friendship = Math.min(5, friendship);
    }

    public final int getGrowthIndex() {
        return growthIndex;
    }

    public final void setGrowthIndex(int idx) {
        growthIndex = idx;
    }

    /**
     * Returns the field itself rather than a copy. refreshSkills later assigns a new array, so a
     * caller holding the old one keeps a stale list.
     */
    public final int[] getActiveSkillIndices() {
        return activeSkillIndices;
    }

    public final int[] getPassiveSkillIndices() {
        return passiveSkillIndices;
    }

    // =================================================================
    // Quản lý kỹ năng
    // =================================================================

    public void refreshSkills() {
        // Rebuilds both skill index arrays from table 3. Field 1 of each row is its kind
        // requirement, field 2 its level requirement, field 3 its type and field 5 its passive
        // code. Results go into scratch arrays sized to the whole table, then are trimmed to the
        // counts found.
        Database db = Database.getInstance();
        int skillCount = db.getTableSize(3);
        lastLearnedSkill = null;
        int[] tmpActive = new int[skillCount];
        int[] tmpPassive = new int[skillCount];
        int activeCount = 0;
        int passiveCount = 0;
        // Walks from the highest index down, so both arrays come out in descending order. If
        // several skills require exactly the current level, lastLearnedSkill ends up holding the
        // one with the lowest index.
        for (int i = skillCount - 1; i >= 0; i--) {
            RecordTable skill = db.getRecord(3, i);
            int kindReq = skill.getValue(1);
            int levelReq = skill.getValue(2);
            if (this.canLearn(levelReq, kindReq, i)) {
                // Compares against the current level only, so a skill that unlocked at an earlier
                // level never sets the name; levelUp relies on this to announce just the newest
                // unlock.
                if (levelReq == this.getLevel()) {
                    lastLearnedSkill = skill.getName(0);
                }
                tmpActive[activeCount++] = i;
                // skill types 3 and 4 only set a flag instead of being listed
                if (skill.getValue(3) == 4 || skill.getValue(3) == 3) {
                    // markFlag only sets slots and never clears them, so a flag stays true until
                    // clearFlags runs, as resetToNew does before its final refresh.
                    int passiveCode = skill.getValue(5);
                    this.markFlag(passiveCode);
                } else {
                    tmpPassive[passiveCount++] = i;
                }
            }
        }
        // Always replaces both arrays, even with length 0, so the getters never return null after
        // the first refresh.
        activeSkillIndices = new int[activeCount];
        passiveSkillIndices = new int[passiveCount];
        if (activeCount != 0) {
            System.arraycopy(tmpActive, 0, activeSkillIndices, 0, activeCount);
        }
        if (passiveCount != 0) {
            System.arraycopy(tmpPassive, 0, passiveSkillIndices, 0, passiveCount);
        }
        tmpActive = null;
        tmpPassive = null;
    }

    /**
     * Decides whether skill row skillIndex counts as known. When PetCenter.enabled is set, a
     * matching kind alone is enough, whatever the level. Otherwise kind 6 rows always pass. Any
     * other row passes either when its kind matches, its level requirement is met and its index is
     * below 26, or when the index is already among the learned values.
     */
    private boolean canLearn(int levelReq, int kindReq, int skillIndex) {
        if (PetCenter.enabled) {
            return this.kind == kindReq;
        }
        if (kindReq == 6) {
            return true;
        }
        // Because && binds tighter than ||, the learned-values test stands alone. For example, a
        // row at index 30 with a different kind still passes once a book has taught it.
        return this.kind == kindReq && levelReq <= this.getLevel() && skillIndex < 26 || learnedSkills.contains(new Integer(skillIndex));
    }

    /**
     * Stores the skill under the lowest free slot key starting at 0; with keys {0, 1, 3} it picks
     * 2. It does not check whether the same skill index is already present, so learnFromBook tests
     * that before calling. It ends with refreshSkills so the index arrays and flags include the
     * new skill at once.
     */
    public final void learnSkill(int skillIndex) {
        int slotId = 0;
        while (learnedSkills.containsKey(new Integer(slotId))) {
            slotId++;
        }
        Database.getInstance();
        learnedSkills.put(new Integer(slotId), new Integer(skillIndex));
        this.refreshSkills();
    }

    /**
     * Teaches the skill named by field 12 of item record itemIndex in table 2. It returns 0 if the
     * pet already knows that skill and -1 if the item names no skill or a skill for another kind.
     * It returns 2 after learning, and only then is one copy of the item consumed and the item
     * table rebuilt.
     */
    public final int learnFromBook(int itemIndex) {
        Database db = Database.getInstance();
        int skillIndex = db.getRecord(2, itemIndex).getValue(12);
        RecordTable skill = db.getRecord(3, skillIndex);
        // A skill index of 0 or less rejects the book. The skill's kind field must equal the pet's
        // kind or be 5, which works as an any-kind value here, unlike the 6 tested in canLearn.
        if (skillIndex > 0 && (skill.getValue(1) == this.kind || skill.getValue(1) == 5)) {
            if (learnedSkills.contains(new Integer(skillIndex))) {
                return 0;
            }
            this.learnSkill(skillIndex);
            PetCenter.getInstance().removeItemsIncremental(itemIndex);
            PetCenter.getInstance().refreshBuff();
            return 2;
        }
        return -1;
    }

    public final Hashtable getLearnedSkills() {
        return learnedSkills;
    }

    /**
     * Clears the own table and copies every key and value from src, so after the call the slots
     * match src exactly. The Integer objects are shared, which is harmless since Integer is
     * immutable. The index arrays are not rebuilt here; call refreshSkills afterwards if they must
     * reflect the new set.
     */
    public final void setLearnedSkills(Hashtable src) {
        learnedSkills.clear();
        int srcCount = 0;
        Enumeration keys = src.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            learnedSkills.put(key, (Integer) src.get(key));
            ++srcCount;
        }
    }

    /**
     * Leaves growthIndex as the only learned skill, in slot 0 because the table was just emptied,
     * then refreshes the skill arrays for the current level.
     */
    public final void resetSkills() {
        learnedSkills.clear();
        this.learnSkill(growthIndex);
        this.refreshSkills();
    }

    /**
     * Looks for the skill index 49 plus kind among the learned values; for a kind 2 pet that is
     * index 51.
     */
    public boolean hasSkillForKind() {
        return learnedSkills.contains(new Integer(49 + kind));
    }

    public boolean[] getFlags() {
        return flags;
    }

    public void setFlags(boolean[] bl) {
        flags = bl;
    }

    /**
     * Resets the first ten slots only; setting flags again depends on a later refreshSkills
     * through markFlag.
     */
    public void clearFlags() {
        for (int i = 0; i < 10; i++) {
            flags[i] = false;
        }
    }

    /**
     * Maps passive codes to flag slots: 20 goes to 0, and 22 to 28 go to 1 to 7. Code 21 and any
     * other value change nothing, and slots 8 and 9 are never set here.
     */
    public void markFlag(int passiveCode) {
        switch (passiveCode) {
            case 20: {
                flags[0] = true;
                break;
            }
            case 22: {
                flags[1] = true;
                break;
            }
            case 23: {
                flags[2] = true;
                break;
            }
            case 24: {
                flags[3] = true;
                break;
            }
            case 25: {
                flags[4] = true;
                break;
            }
            case 26: {
                flags[5] = true;
                break;
            }
            case 27: {
                flags[6] = true;
                break;
            }
            // As the last case it falls out of the switch without needing a break.
            case 28: {
                flags[7] = true;
            }
        }
    }

    /**
     * Getters exist for slots 1 to 7; slot 0 is reachable only through getFlags or the public
     * array.
     */
    public boolean isReady() {
        return flags[1];
    }

    public boolean hasResistance() {
        return flags[2];
    }

    public boolean isImmune() {
        return flags[3];
    }

    public boolean isGuarded() {
        return flags[4];
    }

    public boolean isAutoBattle() {
        return flags[5];
    }

    public boolean canRetaliate() {
        return flags[6];
    }

    public boolean isAvailable() {
        return flags[7];
    }

    /**
     * Control status slot that the growthIndex skill puts on this pet when it is hit: field 5 of
     * its table 3 row. BattleUnit applies it only while isAvailable holds.
     */
    public int getTargetIndex() {
        return Database.getInstance().getRecord(3, growthIndex).getValue(5);
    }

    /**
     * Turns that status lasts: field 7 of the same row.
     */
    public int getEncounterId() {
        return Database.getInstance().getRecord(3, growthIndex).getValue(7);
    }

    protected boolean rollSkillChance() {
        // Reads field 8 of the growthIndex skill row and succeeds when the DrawUtil draw, bounded
        // by 100, falls below it, so field 8 works as a chance out of 100.
        RecordTable skill = Database.getInstance().getRecord(3, growthIndex);
        return DrawUtil.randomInt(100, true) < skill.getValue(8);
    }

    /**
     * Per-kind constant: 13, 18, 16, 18 and 17 for kinds 0 to 4. Any other kind gets -1, so a
     * caller adding this to HP would lower it.
     */
    protected int getHpPerLevel() {
        switch (kind) {
            case 0: {
                return 13;
            }
            case 1: {
                return 18;
            }
            case 2: {
                return 16;
            }
            case 3: {
                return 18;
            }
            case 4: {
                return 17;
            }
        }
        return -1;
    }

    /**
     * Per-kind constant: 4, 4, 2, 6 and 4 for kinds 0 to 4, with -1 for any other kind.
     */
    protected int getMpPerLevel() {
        switch (kind) {
            case 0: {
                return 4;
            }
            case 1: {
                return 4;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 6;
            }
            case 4: {
                return 4;
            }
        }
        return -1;
    }

    // =================================================================
    // Thuộc tính (stats)
    // =================================================================

    public final void refreshStats() {
        // Clearing the cache first is what makes the getStats inside restoreHpMp recompute.
        // Without it, a changed level would keep the old maxima.
        this.clearRecalcPending();
        this.restoreHpMp();
    }

    public final void restoreHpMp() {
        // Takes the maxima before rebuilding the skill lists, then refills HP and MP to those
        // caps. So every level change or refresh is also a full heal.
        int[] maxValues = this.getStats();
        this.refreshSkills();
        hp = maxValues[0];
        mp = maxValues[1];
    }

    /**
     * Marks the cached maxStats as out of date; the next getStats or recalcIfPending will rebuild
     * them.
     */
    private final void clearRecalcPending() {
        recalcPending = false;
    }

    public final void recalcIfPending() {
        // Returns at once while the cache is marked computed, so repeated getStats calls cost
        // nothing until clearRecalcPending runs.
        if (recalcPending) {
            return;
        }
        recalcPending = true;
        // Every third level gets one extra point on all five stats. Level 6 passes milestone 1
        // with lvl 5, while level 7 passes 0 with lvl 6, so stats can dip by the bonus when the
        // next level brings too little growth.
        int milestoneBonus = level % 3 == 0 ? 1 : 0;
        this.computeStats(level - 1, milestoneBonus);
    }

    /**
     * Fills all five maxStats from a quadratic term, a linear term, the rolled bonus and the
     * milestone bonus, using integer division throughout. Slot 0 caps HP and slot 1 caps MP.
     * Higher tiers shrink the quadratic divisor and raise the slopes. Each of kinds 2, 3 and 4
     * gives one stat a /190 quadratic term with a steeper slope: slot 3, slot 4 and slot 2
     * respectively.
     */
    public final void computeStats(int lvl, int milestoneBonus) {
        // Only kinds 0 to 4 and tiers 1 to 5 have formulas. Any other pair leaves maxStats holding
        // its previous values, or zeros for a pet never computed.
        switch (kind) {
            case 0: {
                switch (tier) {
                    case 1: {
                        // Worked example for kind 0, tier 1 at level 4 (lvl 3, milestone 0): 9/100
                        // is 0, and 63/4 is 15, so HP is 15 plus bonusStats[0]. At level 3 (lvl 2,
                        // milestone 1): 0 plus 42/4, which is 10, plus 1 gives 11 plus the bonus.
                        maxStats[0] = lvl * lvl / 100 + 21 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 240 + 25 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 11 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 2 * lvl / 5 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 2: {
                        maxStats[0] = lvl * lvl / 90 + 23 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 230 + 27 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 13 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 3: {
                        maxStats[0] = lvl * lvl / 80 + 25 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 220 + 29 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 3 * lvl / 5 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 4: {
                        maxStats[0] = lvl * lvl / 70 + 27 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 210 + 31 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 17 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 5: {
                        maxStats[0] = lvl * lvl / 60 + 29 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 200 + 33 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 4 * lvl / 5 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 19 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        // Tier 5 is the last inner case, so it needs no break.
                        maxStats[4] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                    }
                }
                break;
            }
            case 1: {
                switch (tier) {
                    case 1: {
                        // Kind 1 trades MP for HP compared with kind 0: a tier 1 pet gains 27/4 HP
                        // per lvl against 21/4, but only 21/10 MP against 25/10.
                        maxStats[0] = lvl * lvl / 80 + 27 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 250 + 21 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 11 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 2 * lvl / 5 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 2: {
                        maxStats[0] = lvl * lvl / 90 + 23 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 240 + 23 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 13 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 3: {
                        maxStats[0] = lvl * lvl / 70 + 29 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 230 + 25 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 3 * lvl / 5 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 4: {
                        maxStats[0] = lvl * lvl / 60 + 31 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 220 + 27 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 17 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 5: {
                        maxStats[0] = lvl * lvl / 50 + 33 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 210 + 29 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 4 * lvl / 5 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 19 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                    }
                }
                break;
            }
            case 2: {
                switch (tier) {
                    case 1: {
                        maxStats[0] = lvl * lvl / 100 + 21 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 250 + 21 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        // For kind 2, slot 3 uses a /190 quadratic term and starts at a 14/25
                        // slope where the other kinds use 11/25.
                        maxStats[3] = lvl * lvl / 190 + 14 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 2 * lvl / 5 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 2: {
                        maxStats[0] = lvl * lvl / 90 + 23 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 240 + 23 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 190 + 16 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 3: {
                        maxStats[0] = lvl * lvl / 80 + 25 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 230 + 25 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 190 + 18 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 4: {
                        maxStats[0] = lvl * lvl / 70 + 27 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 220 + 27 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 190 + 20 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 5: {
                        maxStats[0] = lvl * lvl / 60 + 29 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 210 + 29 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 4 * lvl / 5 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 190 + 22 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                    }
                }
                break;
            }
            case 3: {
                switch (tier) {
                    case 1: {
                        maxStats[0] = lvl * lvl / 100 + 21 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 250 + 21 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 11 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        // For kind 3, slot 4 is the raised stat, with a /190 quadratic term and a
                        // steeper slope.
                        maxStats[4] = lvl * lvl / 190 + 12 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 2: {
                        maxStats[0] = lvl * lvl / 90 + 23 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 240 + 23 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 13 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 190 + 14 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 3: {
                        maxStats[0] = lvl * lvl / 80 + 25 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 230 + 25 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 3 * lvl / 5 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 190 + 16 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 4: {
                        maxStats[0] = lvl * lvl / 70 + 27 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 220 + 27 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 17 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 190 + 18 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 5: {
                        maxStats[0] = lvl * lvl / 60 + 29 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 210 + 29 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 180 + 4 * lvl / 5 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 19 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 190 + 4 * lvl / 5 + 0 + bonusStats[4] + milestoneBonus;
                    }
                }
                break;
            }
            case 4: {
                switch (tier) {
                    case 1: {
                        maxStats[0] = lvl * lvl / 100 + 21 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 250 + 21 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        // For kind 4, slot 2 is the raised stat, reaching 24/25 per lvl at tier 5.
                        maxStats[2] = lvl * lvl / 190 + 16 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 11 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 2 * lvl / 5 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 2: {
                        maxStats[0] = lvl * lvl / 90 + 23 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 240 + 23 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 190 + 18 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 13 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 12 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 3: {
                        maxStats[0] = lvl * lvl / 80 + 25 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 230 + 25 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 190 + 4 * lvl / 5 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 3 * lvl / 5 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 14 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 4: {
                        maxStats[0] = lvl * lvl / 70 + 27 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 220 + 27 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 190 + 22 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 17 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 16 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                        break;
                    }
                    case 5: {
                        maxStats[0] = lvl * lvl / 60 + 29 * lvl / 4 + 0 + bonusStats[0] + milestoneBonus;
                        maxStats[1] = lvl * lvl / 210 + 29 * lvl / 10 + 0 + bonusStats[1] + milestoneBonus;
                        maxStats[2] = lvl * lvl / 190 + 24 * lvl / 25 + 0 + bonusStats[2] + milestoneBonus;
                        maxStats[3] = lvl * lvl / 180 + 19 * lvl / 25 + 0 + bonusStats[3] + milestoneBonus;
                        maxStats[4] = lvl * lvl / 180 + 18 * lvl / 25 + 0 + bonusStats[4] + milestoneBonus;
                    }
                }
            }
        }
    }

    public final int[] getStats() {
        // Recomputes only if the cache was cleared. The array returned is the live maxStats, so
        // callers that keep it see later recalculations.
        this.recalcIfPending();
        return maxStats;
    }

    public final int getHp() {
        return hp;
    }

    /**
     * Clamps to 0 and then to maxStats[0]. It reads the field directly without getStats, so a cap
     * left stale by a cleared cache is used as is.
     */
    public final void setHp(int n) {
        hp = Math.max(n, 0);
        hp = Math.min(hp, maxStats[0]);
    }

    public final int getMp() {
        return mp;
    }

    /**
     * Same clamp against maxStats[1]; a negative n gives 0.
     */
    public final void setMp(int n) {
        mp = Math.max(n, 0);
        mp = Math.min(mp, maxStats[1]);
    }

    public final int getLevel() {
        return level;
    }

    public final void setExperience(int n) {
        experience = n;
    }

    /**
     * Caps at 70, the same limit levelUp and addExperience use, then refreshes stats and refills
     * HP and MP. Experience is left as it is.
     */
    public final void setLevel(int newLevel) {
        if (newLevel > 70) {
            newLevel = 70;
        }
        level = newLevel;
        this.refreshStats();
    }

    public final int getExperience() {
        return experience;
    }

    /**
     * Experience to reach level+1 is (level+1)² plus 50 × (level+1). From level 1 that is 4 + 100
     * = 104, and from level 69 it is 4900 + 3500 = 8400. At 70 it is 0.
     */
    public final int getExpToNextLevel() {
        if (level < 70) {
            return (level + 1) * (level + 1) + (level + 1) * 50;
        }
        return 0;
    }

    /**
     * Spends stored experience on as many levels as it covers. It returns the message rows when at
     * least one level was gained below 70, and null when nothing changed or the cap was reached.
     */
    public final String[][] levelUp(int milestoneBonus) {
        previousLevel = level;
        if (experience >= this.getExpToNextLevel()) {
            // The level < 70 guard is required. At 70 the threshold becomes 0, and experience ≥ 0
            // would otherwise loop forever.
            while (experience >= this.getExpToNextLevel() && level < 70) {
                // Each pass subtracts the threshold of the level being left; with 250 experience
                // at level 1, 104 is spent, then the 108 of level 2, leaving 38 at level 3.
                experience -= this.getExpToNextLevel();
                ++level;
                // Refreshing inside the loop recomputes stats for each step and refills HP and MP,
                // so a multi-level jump still ends at full health.
                this.refreshStats();
            }
            if (level >= 70) {
                return null;
            }
            return this.buildLevelUpText();
        }
        return null;
    }

    /**
     * Ignored at level 70. Below it, experience can pile up past the threshold; nothing levels up
     * until levelUp is called.
     */
    public final void addExperience(int exp) {
        if (level == 70) {
            return;
        }
        experience += exp;
    }

    /**
     * Builds one row. Column 0 is the name, old level and new level joined with fixed phrases.
     * Column 1 exists only when refreshSkills recorded a skill for the new level, so callers must
     * check the row length.
     */
    private final String[][] buildLevelUpText() {
        String[][] result;
        if (lastLearnedSkill != null && !lastLearnedSkill.equals("")) {
            result = new String[1][2];
            result[0][1] = new StringBuffer().append("Học được").append(lastLearnedSkill).toString();
        } else {
            result = new String[1][1];
        }
        result[0][0] = new StringBuffer().append(this.getName()).append(previousLevel).append("Cấp tăng lên").append(level).append("Cấp").toString();
        return result;
    }

    /**
     * Heals by tenths of the current maxima, taken from fields 7 (HP) and 8 (MP) of item record
     * itemIndex. It returns false without using the item when it would be wasted. On success it
     * consumes one copy and rebuilds the item table.
     */
    public final boolean useHealItem(int itemIndex) {
        RecordTable item = Database.getInstance().getRecord(2, itemIndex);
        int[] maxValues = this.getStats();
        int hpRatio = item.getValue(7);
        int mpRatio = item.getValue(8);
        // A pure HP item is refused at full HP; an item that also restores MP gets past this
        // check.
        if (hp == maxValues[0] && hpRatio > 0 && mpRatio <= 0) {
            return false;
        }
        // An item that restores MP is refused at full MP, unless it also restores HP and HP is low.
        if (mp == maxValues[1] && mpRatio > 0 && (hpRatio <= 0 || hp == maxValues[0])) {
            return false;
        }
        // Worked example: max HP 120 with hpRatio 3 gives 36, and HP 100 then becomes min(120,
        // 136), which is 120.
        int hpHeal = maxValues[0] * hpRatio / 10;
        int mpHeal = maxValues[1] * mpRatio / 10;
        hp = Math.min(maxValues[0], hp + hpHeal);
        mp = Math.min(maxValues[1], mp + mpHeal);
        PetCenter.getInstance().removeItemsIncremental(itemIndex);
        PetCenter.getInstance().refreshBuff();
        return true;
    }

    // =================================================================
    // Khởi tạo & Lưu / Tải
    // =================================================================

    public static final Pet create(int recordId) {
        // Factory for a brand-new pet at level 1 with freshly rolled bonuses and growthIndex.
        Pet pet = new Pet();
        pet.initFromRecord(recordId);
        return pet;
    }

    /**
     * Loads the static fields from table 0, rolls the per-pet values, then resets progress. The
     * table and flag array must exist, and the bonuses must be rolled, before resetToNew: its
     * skill reset, flag clear and stat refresh all use them.
     */
    private final void initFromRecord(int recordId) {
        this.recordId = recordId;
        Database db = Database.getInstance();
        RecordTable record = db.getRecord(0, this.recordId);
        baseValue = record.getValue(14);
        name = record.getName(0);
        description = record.getName(12);
        tier = record.getValue(13);
        kind = record.getValue(1);
        speed = record.getValue(7);
        unlockLevel = record.getValue(9);
        requirementIds = record.getValues(10);
        rewardIds = record.getValues(11);
        sizeClass = record.getValue(16);
        flags = new boolean[10];
        weight = record.getValue(15);
        // Bonus stats are the record's base fields 2 to 6 plus a DrawUtil draw. The HP draw is
        // bounded by 10 with the true flag, MP by 10, and the other three by 5.
        bonusStats[0] = record.getValue(2) + DrawUtil.randomInt(10, true);
        bonusStats[1] = record.getValue(3) + DrawUtil.randomInt(10, false);
        bonusStats[2] = record.getValue(4) + DrawUtil.randomInt(5, false);
        bonusStats[3] = record.getValue(5) + DrawUtil.randomInt(5, false);
        bonusStats[4] = record.getValue(6) + DrawUtil.randomInt(5, false);
        learnedSkills = new Hashtable(15);
        // Picks growthIndex from the row of PetCenter.recordGroups for this kind, using a draw
        // bounded by 2 as the column.
        growthIndex = PetCenter.recordGroups[kind][DrawUtil.randomInt(2, true)];
        this.resetToNew();
    }

    /**
     * Rebuilds the static fields from recordId like initFromRecord, but keeps bonusStats and
     * growthIndex. It still gives a fresh skill table and flag array and calls resetToNew, so
     * level, experience and skills go back to a new pet's. load overwrites them afterwards.
     */
    public final void reloadFromDb() {
        Database db = Database.getInstance();
        RecordTable record = db.getRecord(0, recordId);
        baseValue = record.getValue(14);
        name = record.getName(0);
        description = record.getName(12);
        tier = record.getValue(13);
        kind = record.getValue(1);
        speed = record.getValue(7);
        unlockLevel = record.getValue(9);
        requirementIds = record.getValues(10);
        rewardIds = record.getValues(11);
        sizeClass = record.getValue(16);
        flags = new boolean[10];
        weight = record.getValue(15);
        learnedSkills = new Hashtable(15);
        this.resetToNew();
    }

    public final void save(DataOutputStream out) {
        // Fixed order: recordId, level, hp, mp, experience, friendship, counter, turnCount,
        // growthIndex, then the skill count, the slot/skill pairs and the five bonus stats. load
        // reads the same order, so any change must be made in both. A failed write leaves the
        // stream partly written and is passed on to the caller.
        try {
            out.writeInt(recordId);
            out.writeInt(level);
            out.writeInt(hp);
            out.writeInt(mp);
            out.writeInt(experience);
            out.writeInt(friendship);
            out.writeInt(counter);
            out.writeInt(turnCount);
            out.writeInt(growthIndex);
            // writeByte keeps the low eight bits and load reads them back signed, so counts and
            // slot keys round-trip unchanged only from 0 to 127.
            out.writeByte(learnedSkills.size());
            Enumeration keys = learnedSkills.keys();
            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                out.writeByte(key.byteValue());
                out.writeInt((Integer) learnedSkills.get(key));
            }
            for (int i = 0; i < bonusStats.length; ++i) {
                out.writeInt(bonusStats[i]);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public final void load(DataInputStream in) {
        // Restores a pet written by save. Any exception stops reading, leaves the fields set so
        // far in place and is passed on to the caller.
        try {
            recordId = in.readInt();
            // Must run right after recordId is known: it rebuilds the name, kind and tier, and
            // creates the skill table and flags that the rest of load fills.
            this.reloadFromDb();
            level = in.readInt();
            hp = in.readInt();
            mp = in.readInt();
            experience = in.readInt();
            friendship = in.readInt();
            counter = in.readInt();
            turnCount = in.readInt();
            growthIndex = in.readInt();
            // A count read as negative makes the loop run zero times.
            byte numSkills = in.readByte();
            for (int i = 0; i < numSkills; ++i) {
                byte slot = in.readByte();
                int skill = in.readInt();
                // Entries go into the table resetToNew already seeded with growthIndex in slot 0;
                // a saved slot 0 replaces that entry, and otherwise it stays.
                learnedSkills.put(new Integer(slot), new Integer(skill));
            }
            this.refreshSkills();
            // Clears the cache so the final recalcIfPending computes stats from the loaded level.
            // That must wait until bonusStats are read below. HP and MP keep their saved values
            // instead of being refilled.
            this.clearRecalcPending();
            for (int i = 0; i < bonusStats.length; ++i) {
                bonusStats[i] = in.readInt();
            }
            this.recalcIfPending();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Refills HP to the current cap, recomputing first if the cache was cleared.
     */
    public void refreshHp() {
        hp = this.getStats()[0];
    }

    public void refreshMp() {
        mp = this.getStats()[1];
    }

    /**
     * Puts progress back to a new pet's: level 1, no experience, top friendship, and only the
     * growthIndex skill.
     */
    public final void resetToNew() {
        App.getInstance();
        level = 1;
        experience = 0;
        friendship = 5;
        counter = 0;
        this.resetSkills();
        // clearFlags runs after resetSkills, so flags marked under the old skill set are wiped.
        // Then refreshStats calls refreshSkills again, which re-marks flags for the new set and
        // refills HP and MP.
        this.clearFlags();
        this.refreshStats();
    }
}
