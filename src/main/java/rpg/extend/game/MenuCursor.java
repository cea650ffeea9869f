/*
 * Draws the battle status panel: a framed bottom bar with a unit grid, a card for one monster and
 * a card for the player selected in BattleRules. addEntity registers up to five monsters and five
 * players and copies their starting stats. Each draw then moves the shown HP and MP toward the
 * live values by at most 99 and steps two counters by 1 toward BattleScreen.hpBonusValues, so the
 * numbers roll rather than jump.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import rpg.basic.info.GameData;
import rpg.extend.gameUtils.UiDraw;

public class MenuCursor {
    private BattleScene[] monsters = new BattleScene[5];
    private CombatActor[] players = new CombatActor[5];

    public int playerCount;
    public int monsterCount;
    /**
     * Columns: 0 HP, 1 MP, 2 max HP, 3 max MP, 4 type, 5 and 6 experience values; playerStats uses
     * only 0, 2 and 4.
     */
    private int[][] monsterStats = new int[5][7];
    private int[][] playerStats = new int[5][7];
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
    private int currentScene;
    private int focusIndex;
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
     * monsters[playerID] and players[selectedIndex] must have been filled by addEntity, or the
     * card calls hit null.
     */
    public final void draw(Graphics g, int playerID) {
        layout();
        this.currentScene = playerID;
        this.focusIndex = BattleRules.getSelectedIndex();
        updateValues();

        UiDraw.drawFramedBox(g, this.leftX, this.bottomBarY, this.screenWidth, this.bottomBarHeight);

        // The grid highlights the command cell at index only on the player's turn in battle state
        // 0; otherwise -1 is passed.
        if ((BattleScreen.getInstance().state == 0) && (BattleScreen.getInstance().playerAll)) {
            drawPanel(g, this.leftX, this.bottomBarY, this.screenWidth, this.bottomBarHeight - 3, index);
        } else {
            drawPanel(g, this.leftX, this.bottomBarY, this.screenWidth, this.bottomBarHeight - 3, -1);
        }
        UiDraw.drawCharacterCard(g, this.drawX, this.topY + 20, this.barWidth, this.rowHeight, this.monsters[playerID].getDisplayName(), this.monsters[playerID].getHpValue(), this.monsterStats[playerID], displayedValue0);

        UiDraw.drawInfoCard(g, this.drawX, this.panelY, this.panelWidth, this.panelHeight, this.players[this.focusIndex].getName(), this.players[this.focusIndex].getBaseValue(), this.playerStats[this.focusIndex], displayedValue1);
    }

    private final void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        UiDraw.drawUnitGrid(g, x, y, width, height, color);
    }

    /**
     * Only the current monster's HP and MP and the focused player's HP are eased; maxima, type and
     * experience are copied each frame.
     */
    private final void updateValues() {
        BattleScene n1 = this.monsters[this.currentScene];

        int targetHp = n1.getHp();
        if (this.monsterStats[this.currentScene][0] < targetHp) {
            // Steps by 99 and clamps at the target: from 50 toward 300 the shown value goes 149,
            // 248, 300 over three draws.
            this.monsterStats[this.currentScene][0] += 99;
            this.monsterStats[this.currentScene][0] = Math.min(this.monsterStats[this.currentScene][0], targetHp);
        } else if (targetHp < this.monsterStats[this.currentScene][0]) {
            this.monsterStats[this.currentScene][0] -= 99;
            this.monsterStats[this.currentScene][0] = Math.max(this.monsterStats[this.currentScene][0], targetHp);
        }
        int targetMp = n1.getMp();
        if (this.monsterStats[this.currentScene][1] < targetMp) {
            this.monsterStats[this.currentScene][1] += 99;
            this.monsterStats[this.currentScene][1] = Math.min(this.monsterStats[this.currentScene][1], targetMp);
        } else if (targetMp < this.monsterStats[this.currentScene][1]) {
            this.monsterStats[this.currentScene][1] -= 99;
            this.monsterStats[this.currentScene][1] = Math.max(this.monsterStats[this.currentScene][1], targetMp);
        }
        this.monsterStats[this.currentScene][4] = n1.type;
        int i = 0;
        int exp = n1.data.getExperience();
        if (this.monsterStats[this.currentScene][5] != exp) {
            this.monsterStats[this.currentScene][5] = exp;
        }
        this.monsterStats[this.currentScene][2] = n1.getMaxHp();
        this.monsterStats[this.currentScene][3] = n1.getMaxMp();
        this.monsterStats[this.currentScene][6] = n1.data.getExpToNextLevel();

        CombatActor n2 = this.players[this.focusIndex];

        int targetHpPlayer = n2.getHp();
        if (this.playerStats[this.focusIndex][0] < targetHpPlayer) {
            this.playerStats[this.focusIndex][0] += 99;
            this.playerStats[this.focusIndex][0] = Math.min(this.playerStats[this.focusIndex][0], targetHpPlayer);
        } else if (targetHpPlayer < this.playerStats[this.focusIndex][0]) {
            this.playerStats[this.focusIndex][0] -= 99;
            this.playerStats[this.focusIndex][0] = Math.max(this.playerStats[this.focusIndex][0], targetHpPlayer);
        }
        this.playerStats[this.focusIndex][4] = n2.type;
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
            this.monsterStats[this.monsterCount][0] = entity.getHp();
            this.monsterStats[this.monsterCount][1] = entity.getMp();
            this.monsterStats[this.monsterCount][2] = entity.getMaxHp();
            this.monsterStats[this.monsterCount][3] = entity.getMaxMp();
            this.monsterStats[this.monsterCount][4] = entity.type;
            this.monsterStats[this.monsterCount][5] = ((BattleScene) entity).getTotalExp();
            this.monsterStats[this.monsterCount][6] = ((BattleScene) entity).getBaseExp();
            this.monsters[(this.monsterCount++)] = ((BattleScene) entity);
        }
        if ((entity instanceof CombatActor)) {
            this.playerStats[this.playerCount][0] = entity.getHp();
            this.playerStats[this.playerCount][2] = entity.getMaxHp();
            this.playerStats[this.playerCount][4] = entity.type;
            this.players[(this.playerCount++)] = ((CombatActor) entity);
        }
    }

    /**
     * Array entries are kept but both counts return to 0, so later addEntity calls overwrite them
     * from slot 0.
     */
    public final void reset() {
        int length = this.players.length;
        for (int i = 0; i < length; i++) {
            if (this.players[i] != null) {
                this.players[i].reset();
            }
        }
        length = this.monsters.length;
        for (int i = 0; i < length; i++) {
            if (this.monsters[i] != null) {
                this.monsters[i].clearAll();
            }
        }
        this.scene = null;
        this.monsterCount = 0;
        this.playerCount = 0;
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
