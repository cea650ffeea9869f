/*
 * Draws the battle status panel: a framed bottom bar with a unit grid, a card for one pet and
 * a card for the enemy selected in BattleRules. addEntity registers up to five pets and five
 * enemies and copies their starting stats. Each draw then moves the shown HP and MP toward the
 * live values by at most 99 and steps two counters by 1 toward BattleScreen.hpBonusValues, so the
 * numbers roll rather than jump.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import rpg.basic.info.GameData;
import rpg.extend.gameUtils.UiDraw;

public class MenuCursor {
    private BattleScene[] pets = new BattleScene[5];
    private CombatActor[] enemies = new CombatActor[5];

    public int enemyCount;
    public int petCount;
    /**
     * Columns: 0 HP, 1 MP, 2 max HP, 3 max MP, 4 type, 5 and 6 experience values; enemyStats uses
     * only 0, 2 and 4.
     */
    private int[][] petStats = new int[5][7];
    private int[][] enemyStats = new int[5][7];
    public static int index;
    public static int animPhase;
    public static int displayedValue0;
    public static int displayedValue1;
    private int padding;
    private int innerX;
    private int slotWidth;
    private int bottomY;
    private int drawX;
    private int rowHeight;
    private int topY;
    private int barWidth;
    private int scrollOffset;
    private int panelHeight;
    private int panelY;
    private int panelWidth;
    private int leftX;
    private int bottomBarY;
    private int screenWidth;
    private int bottomBarHeight;
    private int petIndex;
    private int enemyIndex;
    private static MenuCursor instance;
    BattleScreen scene = BattleScreen.getInstance();

    /**
     * Rerun on every draw, so geometry follows the current GameData values. With count 240 and
     * index 320 the bottom bar spans y 245 to 320, 75 pixels tall, and slotWidth is (240 - 16) / 3
     * = 74.
     */
    public void layout() {
        this.drawX = 0;
        this.topY = 252;
        this.barWidth = GameData.count;
        this.rowHeight = 18;
        this.scrollOffset = 0;
        this.panelY = 0;
        this.panelWidth = this.barWidth;
        this.panelHeight = 38;
        this.leftX = 0;
        this.bottomBarY = 245;
        this.screenWidth = GameData.count;
        this.bottomBarHeight = GameData.index - this.bottomBarY;
        this.padding = 4;
        this.slotWidth = ((GameData.count - this.padding * 4) / 3);
        this.innerX = (this.leftX + this.padding);
        this.bottomY = this.bottomBarHeight;
    }

    /**
     * pets[petIndex] and enemies[selectedIndex] must have been filled by addEntity, or the
     * card calls hit null.
     */
    public final void draw(Graphics g, int petIndex) {
        layout();
        this.petIndex = petIndex;
        this.enemyIndex = BattleRules.getSelectedIndex();
        updateValues();

        UiDraw.drawFramedBox(g, this.leftX, this.bottomBarY, this.screenWidth, this.bottomBarHeight);

        // The grid highlights the command cell at index only on the player's turn in battle state
        // 0; otherwise -1 is passed.
        if ((BattleScreen.getInstance().state == 0) && (BattleScreen.getInstance().playerAll)) {
            drawPanel(g, this.leftX, this.bottomBarY, this.screenWidth, this.bottomBarHeight - 3, index);
        } else {
            drawPanel(g, this.leftX, this.bottomBarY, this.screenWidth, this.bottomBarHeight - 3, -1);
        }
        UiDraw.drawCharacterCard(g, this.drawX, this.topY + 20, this.barWidth, this.rowHeight, this.pets[petIndex].getDisplayName(), this.pets[petIndex].getHpValue(), this.petStats[petIndex], displayedValue0);

        UiDraw.drawInfoCard(g, this.drawX, this.panelY, this.panelWidth, this.panelHeight, this.enemies[this.enemyIndex].getName(), this.enemies[this.enemyIndex].getBaseValue(), this.enemyStats[this.enemyIndex], displayedValue1);
    }

    private final void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        UiDraw.drawUnitGrid(g, x, y, width, height, color);
    }

    /**
     * Only the current pet's HP and MP and the focused enemy's HP are eased; maxima, type and
     * experience are copied each frame.
     */
    private final void updateValues() {
        BattleScene pet = this.pets[this.petIndex];

        int targetHp = pet.getHp();
        if (this.petStats[this.petIndex][0] < targetHp) {
            // Steps by 99 and clamps at the target: from 50 toward 300 the shown value goes 149,
            // 248, 300 over three draws.
            this.petStats[this.petIndex][0] += 99;
            this.petStats[this.petIndex][0] = Math.min(this.petStats[this.petIndex][0], targetHp);
        } else if (targetHp < this.petStats[this.petIndex][0]) {
            this.petStats[this.petIndex][0] -= 99;
            this.petStats[this.petIndex][0] = Math.max(this.petStats[this.petIndex][0], targetHp);
        }
        int targetMp = pet.getMp();
        if (this.petStats[this.petIndex][1] < targetMp) {
            this.petStats[this.petIndex][1] += 99;
            this.petStats[this.petIndex][1] = Math.min(this.petStats[this.petIndex][1], targetMp);
        } else if (targetMp < this.petStats[this.petIndex][1]) {
            this.petStats[this.petIndex][1] -= 99;
            this.petStats[this.petIndex][1] = Math.max(this.petStats[this.petIndex][1], targetMp);
        }
        this.petStats[this.petIndex][4] = pet.type;
        int exp = pet.data.getExperience();
        if (this.petStats[this.petIndex][5] != exp) {
            this.petStats[this.petIndex][5] = exp;
        }
        this.petStats[this.petIndex][2] = pet.getMaxHp();
        this.petStats[this.petIndex][3] = pet.getMaxMp();
        this.petStats[this.petIndex][6] = pet.data.getExpToNextLevel();

        CombatActor enemy = this.enemies[this.enemyIndex];

        int targetHpEnemy = enemy.getHp();
        if (this.enemyStats[this.enemyIndex][0] < targetHpEnemy) {
            this.enemyStats[this.enemyIndex][0] += 99;
            this.enemyStats[this.enemyIndex][0] = Math.min(this.enemyStats[this.enemyIndex][0], targetHpEnemy);
        } else if (targetHpEnemy < this.enemyStats[this.enemyIndex][0]) {
            this.enemyStats[this.enemyIndex][0] -= 99;
            this.enemyStats[this.enemyIndex][0] = Math.max(this.enemyStats[this.enemyIndex][0], targetHpEnemy);
        }
        this.enemyStats[this.enemyIndex][4] = enemy.type;
        // One unit per draw, so going from 100 to a bonus of 97 takes three draws.
        if (displayedValue0 > BattleScreen.hpBonusValues[0]) {
            displayedValue0 -= 1;
        } else if (displayedValue0 < BattleScreen.hpBonusValues[0]) {
            displayedValue0 += 1;
        }
        if (displayedValue1 > BattleScreen.hpBonusValues[1]) {
            displayedValue1 -= 1;
        } else if (displayedValue1 < BattleScreen.hpBonusValues[1]) {
            displayedValue1 += 1;
        }
    }

    /**
     * The count is incremented only after the row is written, so a sixth entity of either kind
     * throws ArrayIndexOutOfBoundsException; entities of neither type are ignored.
     */
    public final void addEntity(BattleUnit entity) {
        if ((entity instanceof BattleScene)) {
            this.petStats[this.petCount][0] = entity.getHp();
            this.petStats[this.petCount][1] = entity.getMp();
            this.petStats[this.petCount][2] = entity.getMaxHp();
            this.petStats[this.petCount][3] = entity.getMaxMp();
            this.petStats[this.petCount][4] = entity.type;
            this.petStats[this.petCount][5] = ((BattleScene) entity).getTotalExp();
            this.petStats[this.petCount][6] = ((BattleScene) entity).getBaseExp();
            this.pets[(this.petCount++)] = ((BattleScene) entity);
        }
        if ((entity instanceof CombatActor)) {
            this.enemyStats[this.enemyCount][0] = entity.getHp();
            this.enemyStats[this.enemyCount][2] = entity.getMaxHp();
            this.enemyStats[this.enemyCount][4] = entity.type;
            this.enemies[(this.enemyCount++)] = ((CombatActor) entity);
        }
    }

    /**
     * Array entries are kept but both counts return to 0, so later addEntity calls overwrite them
     * from slot 0.
     */
    public final void reset() {
        int length = this.enemies.length;
        for (int i = 0; i < length; i++) {
            if (this.enemies[i] != null) {
                this.enemies[i].reset();
            }
        }
        length = this.pets.length;
        for (int i = 0; i < length; i++) {
            if (this.pets[i] != null) {
                this.pets[i].clearAll();
            }
        }
        this.scene = null;
        this.petCount = 0;
        this.enemyCount = 0;
    }

    private void resetDisplay() {
        animPhase = 0;
        index = 0;
        displayedValue0 = 100;
        displayedValue1 = 100;
    }

    /**
     * Every call, not only the first, resets animPhase, index and both counters, so
     * fetching the instance mid-battle restarts the rolling counters at 100.
     */
    public static final MenuCursor getInstance() {
        if (instance == null) {
            instance = new MenuCursor();
        }
        instance.resetDisplay();
        return instance;
    }

    /**
     * layout runs here so geometry is valid before the first draw; the scene field was already set
     * by its initializer.
     */
    private MenuCursor() {
        layout();
    }
}
