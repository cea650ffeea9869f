/*
 * Singleton of battle rules: static position and id tables, switches that classify type codes, a
 * per-battle slot array where -1 marks an empty slot, and a static info map recording which values
 * were seen for each key.
 */
package rpg.extend.game;

import rpg.basic.db.RecordTable;
import rpg.basic.info.GameData;
import rpg.basic.info.IntMap;
import rpg.basic.info.IntObjectMap;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;

public class BattleRules {
    private static BattleRules instance;
    private static final int[] levelDelays = {5, 20, 10};
    private static final int[] levelCounts = {5, 3, 5};
    public static final int[][] slotPositions = {{52, 170}, {180, 120}};
    public static final int[][] spawnPoints = {{64, 172, 0}, {44, 146, 1}, {35, 200, 2}};

    /**
     * Computed once when the class loads, so GameData.count must already be set; with 240 this
     * gives 8 << 10 = 8192, and unitWidth gives 30 << 10 = 30720.
     */
    public static final int unitHeight = GameData.count / 30 << 10;
    public static final int unitWidth = GameData.count / 8 << 10;
    /**
     * Fixed-point x step from an enemy's place to the end point of its flee turn (getEndX); with
     * count 240 it is 4 << 10. Computed when the class loads, like unitHeight.
     */
    public static final int approachOffset = GameData.count / 60 << 10;
    /**
     * Sequence of each pose in a battle unit's animation, one row per layout (groupOf): column 0
     * stands, 1 attacks, 2 casts, 3 stands hurt (below a fifth of its HP).
     */
    public static final int[][] animationTable = {{0, 1, 2, 3}};
    private int[] slots;

    public static int selectedIndex = 0;
    public static final int[][] flags = {
            {0, 0, 0, 0, 0},
            {0, 1, 1, 1, 1},
            {0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0}};

    private static int[][] idMap = {
            {20, 20}, {21, 20}, {22, 20}, {23, 23}, {24, 23}, {25, 23}, {26, 26}, {27, 27},
            {150, 150}, {151, 151}, {152, 152}, {153, 153}, {154, 154}};
    private static int[][] idMapReverse = {{1, 150}, {2, 151}, {3, 152}, {4, 153}, {5, 154},
            {6, 155}, {7, 156}, {8, 157}, {9, 158}, {10, 159}};

    public static IntObjectMap info;

    /**
     * Succeeds when the draw from DrawUtil.randomInt(100, true) is below chance.
     */
    public final boolean rollChance(int chance) {
        return DrawUtil.randomInt(100, true) < chance;
    }

    public final int[] getPosA() {
        return slotPositions[0];
    }

    public int[] getPosB() {
        return slotPositions[1];
    }

    /**
     * Returns the first -1: with slots {7, -1, -1} it gives 1. A full array yields slots.length,
     * which callers must treat as no free slot.
     */
    public final int findEmptySlot() {
        for (int i = 0; i < this.slots.length; i++) {
            if (this.slots[i] == -1) {
                return i;
            }
        }
        return this.slots.length;
    }

    public final RecordTable getRecord(int id) {
        return Database.getInstance().getRecord(1, id);
    }

    public int getSlot(int slotIndex) {
        return this.slots[slotIndex];
    }

    /**
     * Keeps the caller's array, not a copy, so later writes by the caller show here; selection
     * restarts at 0.
     */
    public final void setSlots(int[] slots) {
        this.slots = null;
        this.slots = slots;
        selectedIndex = 0;
    }

    public static void setSelectedIndex(int idx) {
        selectedIndex = idx;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Unlisted type codes fall through to 1, the same group as 4, 5, 6, 35 and 36.
     */
    public static int getTypeCategory(int type) {
        switch (type) {
            case 2:
            case 3:
            case 37:
            case 38:
            case 56:
                return 3;
            case 4:
            case 5:
            case 6:
            case 35:
            case 36:
                return 1;
            case 18:
            case 30:
            case 48:
            case 49:
                return 0;
            case 19:
            case 20:
            case 21:
            case 31:
            case 32:
            case 33:
                return 14;
            case 22:
            case 23:
            case 24:
            case 34:
            case 50:
                return 2;
        }
        return 1;
    }

    /**
     * Indexes below 107, negatives included, give 0 and all others 1; getRangeGroupAlt gives the
     * same.
     */
    public static final int getRangeGroup(int index) {
        if (index < 107) {
            return 0;
        }
        return 1;
    }

    public static final int getRangeGroupAlt(int index) {
        if (index < 107) {
            return 0;
        }
        return 1;
    }

    /**
     * No case is listed, so every type returns false.
     */
    public static boolean isNoneType(int type) {
        switch (type) {
            default:
                return false;
        }
    }

    public static boolean isSpecialType(int type) {
        switch (type) {
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 26:
            case 27:
            case 28:
            case 29:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 53:
            case 54:
                return true;
        }
        return false;
    }

    public static final boolean isLowIndex(int index) {
        return index < 4;
    }

    /**
     * Scans the first column of idMap: 21 and 22 map to 20, 150 maps to itself, an unknown key
     * gives -1.
     */
    public final int lookupId(int key) {
        int length = idMap.length;
        for (int i = 0; i < length; i++) {
            if (idMap[i][0] == key) {
                return idMap[i][1];
            }
        }
        return -1;
    }

    public static void initInfo() {
        info = new IntObjectMap();
    }

    public static IntObjectMap getInfo() {
        if (info == null) {
            initInfo();
        }
        return info;
    }

    public static void clearInfo() {
        info = null;
    }

    /**
     * Unlike hasInfoEntry this does not create info, so initInfo, getInfo or hasInfoEntry must run
     * first. Each key holds a set: adding the same value again only rewrites its marker.
     */
    public static void addInfoEntry(int key, int value) {
        IntMap entry = (IntMap) info.get(key);
        if (entry == null) {
            entry = new IntMap();
        }
        entry.putValue(value, 1);
        info.put(key, entry);
    }

    /**
     * Creates an empty map when info is null, so after clearInfo every lookup reports false.
     */
    public static boolean hasInfoEntry(int key, int value) {
        if (info == null) {
            initInfo();
        }
        IntMap entry = (IntMap) info.get(key);
        if (entry != null) {
            return entry.getValue(value) != null;
        }
        return false;
    }

    /**
     * Only the six types that getTypeCategory puts in group 14 get 0 here; all others give -1.
     */
    public static int getDefaultCategory(int type) {
        switch (type) {
            case 19:
            case 20:
            case 21:
            case 31:
            case 32:
            case 33:
                return 0;
        }
        return -1;
    }

    /**
     * Row of animationTable for a unit type; every type shares the one layout.
     */
    public static int groupOf(int type) {
        return 0;
    }

    /**
     * Sequence a unit of this type plays for its plain attack.
     */
    public static int attackAnimation(int type) {
        return animationTable[groupOf(type)][1];
    }

    /**
     * The signature skill of each pet kind, 49 plus the kind (see Pet.hasSkillForKind): its user
     * holds still for a moment before casting and the screen is framed while it plays.
     */
    public static boolean isSpecialSkill(int skillId) {
        return skillId >= 49 && skillId <= 53;
    }

    /**
     * Unit types are the five elements 0 to 4.
     */
    public static boolean isValidType(int type) {
        return type >= 0 && type <= 4;
    }

    /**
     * For a new game: no enemy group is set and the first enemy is selected.
     */
    public static void resetStatus() {
        getInstance().slots = null;
        selectedIndex = 0;
    }

    public static final BattleRules getInstance() {
        if (instance == null) {
            instance = new BattleRules();
        }
        return instance;
    }

    private BattleRules() {
    }
}
