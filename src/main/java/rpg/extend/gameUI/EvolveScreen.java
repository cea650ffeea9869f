/*
 * Shows one pet on a screen with three tabs and runs its evolution. The tabs are growth stats with
 * evolve and release buttons, a paged skill list, and type info. open copies the pet from
 * PetCenter and its Database records into fields that draw and activate read each frame. reset
 * must run before open, because reset rebuilds the menu that open fills and allocates statDiffs.
 * An evolve attempt checks level and item counts, then passes an evolved pet id to GameScene.
 * onEvolveFailed or onEvolveSuccess then uses up the materials, and success sets the static
 * evolving flag so draw shows a stat-change screen until fire is pressed.
 */
package rpg.extend.gameUI;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.db.RecordTable;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.game.App;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.GameScene;
import rpg.extend.game.Pet;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.UiDraw;

public class EvolveScreen implements SceneHandler, UiPanel, SceneListener, RenderCallback {
    /**
     * Static, so every instance shares it; reset sets it to -1 and open copies its mode argument
     * here. Value 1 shows the evolve and release buttons on tab 0, and value 3 makes fire go to
     * screen 8 instead of the pet panel.
     */
    private static int evolveState;
    public KeyState input = KeyState.getInstance();
    protected DialogBox messageBox;
    protected SelectionPanel confirmDialog;
    PagedMenu menu;
    // ===== Layout =====
    private int panelX, panelY, panelWidth, panelHeight, titleY, statsY, statsHeight, statsWidth, animX, animY,
            bottomLineY,
            infoHeight, infoWidth, infoX, infoY, currentTab, petType, quality;
    public static final String[] ratingNames = { "Kim", "Mộc", "Thủy", "Hỏa", "Thổ" };
    public static final String[] growthNames = { "Lực", "Phòng ngự", "Nhanh nhẹn", "Tiến hóa", "Hạng" };
    private String[] statNames = { "Lực", "Sinh mệnh", "Phòng ngự", "Pháp lực", "Nhanh nhẹn", "Tiến hóa" };
    /**
     * Six changes shown on the evolution screen, in statNames order. It is allocated only in
     * reset, so computeStatDiffs needs reset to have run first.
     */
    private int statDiffs[];

    // ===== Evolution State =====
    private static boolean evolving = false;
    private SpriteSet effectSprites = null;
    /**
     * Item ids from field 10 of the pet's record, with their required counts and names in the two
     * arrays below. The counts and names stay null when the pet cannot evolve.
     */
    private int materials[];
    private int materialCounts[];
    private String materialNames[];
    private int requiredLevel;
    /**
     * True while keys move between tabs; false while keys move between the two buttons.
     * selectedIndex is -1 for no button, 0 for evolve and 1 for release.
     */
    private boolean listFocus;
    private int selectedIndex;
    private static String confirmOptions[] = { "Có", "Không" };
    private Pet pet;
    private int teamSize;
    private SpriteAnimation petAnim;
    private String petName, infoText, petTypeName;
    private int hp, energy, attack, defense, speed, iconId, evolveStones, rank, attrs[], skillIds[],
            listedSkillIds[];
    private String listedSkillNames[];

    // ===== Source/Params =====
    private int teamIndex, petId;

    public EvolveScreen() {
        resetLayout();
    }

    protected void showMessage(String msg) {
        messageBox = DialogBox.getInstance(this);
        messageBox.showPopup(msg, 18);
    }

    protected void resetLayout() {
        titleY = 20;
        statsY = 130;
        statsHeight = 110;
        statsWidth = 50;
        currentTab = 0;
        animX = 70;
        animY = 108;
        bottomLineY = 195;
        infoHeight = 100;
        infoWidth = 220;
        // GameData.count is used as the screen width, so this centres the info box: a width of 240
        // gives (240 - 220) >> 1 = 10.
        infoX = (GameData.count - infoWidth) >> 1;
        // Centres the info box in the space below bottomLineY and adds 2. A height of 320 gives
        // 195 + ((320 - 195 - 100) >> 1) + 2 = 209.
        infoY = bottomLineY + ((GameData.index - bottomLineY - infoHeight) >> 1) + 2;
        panelWidth = 88;
        // Right-aligns the side panel with a 30-pixel margin, less 4. A width of 240 gives 240 -
        // 30 - 88 + 4 = 126.
        panelX = GameData.count - 30 - panelWidth + 4;
        panelY = 38;
        panelHeight = 140;
        // A new menu is created on every layout reset, so its rows must be set again afterwards;
        // open does this.
        menu = new PagedMenu(this);
    }

    // ===== Screen Render =====
    public void draw(Graphics g) {
        // The normal tabbed view and the evolution result view are exclusive, and the static
        // evolving flag picks between them. Either way the message and confirm popups are drawn
        // last, over everything.
        if (!evolving) {
            UiDraw.drawBackground(g);
            g.setColor(9692915);
            g.fillRect(3, 30, GameData.count - 6, bottomLineY - 30);
            g.setColor(UiDraw.barColor);
            g.drawLine(3, bottomLineY, GameData.count - 4, bottomLineY);
            UiDraw.iconFont.draw(g, 15, 40, 62, 20);
            petAnim.drawFrame(g, animX, animY, 0, 3, this.pet.getSizeClass());
            g.setColor(UiDraw.panelColor);
            g.fillRoundRect(infoX, infoY, infoWidth, infoHeight, 8, 8);
            UiDraw.drawStatusBars(g, titleY - 10, statsY, statsHeight, statsWidth, this.pet.getHp(),
                    this.pet.getStats()[0],
                    this.pet.getMp(), this.pet.getStats()[1], petType, quality);
            menu.draw(g);
            if (infoText != null) {
                // infoText is drawn here before paintTab runs. A value set by paintEvolvePanel or
                // paintPetInfo therefore appears on the next frame.
                UiDraw.drawWrappedText(g, infoText, infoX + 5, GameData.index - infoHeight + 3, infoHeight);
            }
            if (this.messageBox != null) {
                this.messageBox.render(g);
            }
            if (this.confirmDialog != null) {
                this.confirmDialog.render(g);
            }
            UiDraw.drawTabs(g, ((GameData.count - 100) >> 1), 100, UiDraw.barIconIds, this.currentTab);
            paintTab(g);
        } else {
            paintEvolving(g);
        }
        if (this.messageBox != null) {
            this.messageBox.render(g);
        }
        if (this.confirmDialog != null) {
            this.confirmDialog.render(g);
        }
    }

    protected void paintTab(Graphics g) {
        switch (this.currentTab) {
            case 0:
                paintStats(g);
                break;
            case 1:
                paintEvolvePanel(g);
                break;
            case 2:
                paintPetInfo(g);
                break;
        }
    }

    // ===== Core Logic =====
    public void reset() {
        resetLayout();
        this.currentTab = 0;
        this.selectedIndex = -1;
        this.listFocus = true;
        this.statDiffs = new int[6];
        evolving = false;
        evolveState = -1;
    }

    protected void paintStats(Graphics g) {
        g.setColor(UiDraw.panelColor);
        g.fillRect(panelX, panelY, panelWidth + 20, panelHeight + 5);
        g.setColor(85, 213, 231);
        for (int i = 0; i < growthNames.length; i++) {
            // Each row sits lineHeight + 2 below the previous one, and its value is drawn to the
            // right of the label. Row 4 shows the pet's iconId as repeated icons rather than a
            // number.
            g.drawString(growthNames[i], panelX + 5, panelY + 5 + (DrawUtil.lineHeight + 2) * i, 20);
            switch (i) {
                case 0:
                    DrawUtil.drawOutlinedString(g, Integer.toString(this.attack),
                            panelX + 15 + DrawUtil.lineHeight * 2, panelY + 5 + (DrawUtil.lineHeight + 2) * i, 0,
                            0xffffff, 0xff0000);
                    // Sets the label colour again before the next row's label is drawn.
                    g.setColor(85, 213, 231);
                    break;
                case 1:
                    DrawUtil.drawOutlinedString(g, Integer.toString(defense),
                            panelX + 15 + DrawUtil.lineHeight * 2, panelY + 5 + (DrawUtil.lineHeight + 2) * i, 0,
                            0xffffff, 0xff0000);
                    g.setColor(85, 213, 231);
                    break;
                case 2:
                    DrawUtil.drawOutlinedString(g, Integer.toString(this.speed),
                            panelX + 15 + DrawUtil.lineHeight * 2, panelY + 5 + (DrawUtil.lineHeight + 2) * i, 0,
                            0xffffff, 0xff0000);
                    g.setColor(85, 213, 231);
                    break;
                case 3:
                    DrawUtil.drawOutlinedString(g, Integer.toString(this.evolveStones),
                            panelX + 16 + DrawUtil.lineHeight * 2, panelY + 5 + (DrawUtil.lineHeight + 2) * i, 0,
                            0xffffff, 0xff0000);
                    g.setColor(85, 213, 231);
                    break;
                case 4:
                    UiDraw.drawRepeatedIcon(g, panelX + 8 + DrawUtil.cjkCharWidth * 2,
                            panelY + 6 + (DrawUtil.lineHeight + 2) * i, this.iconId);
                    break;
            }
        }
        // The buttons and the material list appear only in mode 1. The divider is drawn at panelX
        // + 2 + selectedIndex * 50 so it sits under whichever button is 50 pixels along.
        if (EvolveScreen.evolveState == 1) {
            g.setColor(9692915);
            g.fillRect(panelX, panelHeight + DrawUtil.lineHeight + 2, panelWidth + 20, 2);
            g.setColor(UiDraw.panelColor);
            g.fillRect(panelX, panelHeight + panelY, panelWidth + 20, 8);

            UiDraw.drawButton(g, panelX + 10, panelHeight + 26, 40, 20, 1, selectedIndex == 0);
            UiDraw.drawButton(g, panelX + 60, panelHeight + 26, 40, 20, 0, selectedIndex == 1);
            if (selectedIndex != -1) {
                UiDraw.drawDividerPair(g, panelX + 2 + selectedIndex * 50, panelHeight + 30, 51);
            }
            g.setColor(0);
            // materialNames is null when loadMaterials stopped early. In that case one line of
            // text replaces the material list.
            if (materialNames == null) {
                g.drawString("Không thể tiến hóa", 40, infoY + 10, 20);
                return;
            } else {
                g.drawString("Nguyên liệu tiến hóa：", infoX + 20, infoY + 10, 20);
            }
            for (int i = 0; i < materials.length; i++) {
                // Lists each required material under the title, one per 26-pixel row, with its
                // count from materialCounts.
                g.drawString(materialNames[i] + "      *" + materialCounts[i], 40, infoY + 30 + i * 26, 20);
            }
        }
    }

    // ===== Evolution UI =====
    public void paintEvolvePanel(Graphics g) {
        g.setColor(UiDraw.panelColor);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        menu.draw(g);
        UiDraw.drawScrollBar(g, panelX + panelWidth + 3, panelY, panelHeight - 1, menu.getPage(),
                menu.getPageCount());

        // Uses field 6 of the skill record for the highlighted menu row as the description below.
        // It relies on the menu rows being listedSkillNames, so both use the same index.
        infoText = Database.getInstance().getRecord(3, this.listedSkillIds[menu.getSelected()]).getName(6);
    }

    public void paintPetInfo(Graphics g) {
        g.setColor(UiDraw.panelColor);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(UiDraw.accentColor);
        g.drawString(this.petTypeName, panelX + 3, panelY + 10, 20);
        // The description comes from field 6 of the pet's growth record, which open keeps out of
        // the skill list.
        infoText = Database.getInstance().getRecord(3, this.pet.getGrowthIndex()).getName(6);
    }

    protected void paintEvolving(Graphics g) {
        int yPos;
        // The effect sprite's first part sets the height of the top band. The pet is drawn near
        // the bottom of that band, and the stat area starts at yPos.
        yPos = this.effectSprites.getPartHeight(0);
        g.setClip(0, 0, GameData.count, GameData.index);
        UiDraw.drawBackground(g);
        g.setColor(0);
        g.fillRect(0, 0, GameData.count, this.effectSprites.getPartHeight(0));

        // The subtraction binds before the shift, so the sprite is centred horizontally.
        this.effectSprites.draw(g, GameData.count - this.effectSprites.getPartWidth(0) >> 1, 0, 0,
                20);
        this.petAnim.drawFrame(g, GameData.count >> 1, yPos - 15, 0, 3, this.pet.getSizeClass());

        g.setColor(9692915);
        g.fillRect(3, yPos, GameData.count - 6,
                GameData.index - this.effectSprites.getPartHeight(0) - 30);

        g.setColor(UiDraw.panelColor);
        g.fillRect(3, yPos, GameData.count - 6, 30);

        UiDraw.iconFont.draw(g, GameData.count >> 1, yPos + 7, 59, 1 | 0x10);

        drawSeparator(g, yPos);
        drawSeparator(g, yPos + 30);

        UiDraw.iconFont.draw(g, 0, yPos - 1, 64, 20);
        UiDraw.iconFont.draw(g, GameData.count, yPos - 1, -2147483584, 4 | 0x10);

        g.setColor(0);
        for (int i = 0; i < statNames.length; i++) {
            g.setColor(0);
            // Lays the six stats out in two columns 105 pixels apart and three rows 26 pixels
            // apart. For example, i = 3 goes in column 1 at x = 142 and row 1 at y = yPos + 101.
            g.drawString(statNames[i], 37 + i % 2 * 105, yPos + 30 + 45 + i / 2 * 26, 20);
            DrawUtil.drawOutlinedString(g, "        " + statDiffs[i] + "", 100 + i % 2 * 105,
                    yPos + 30 + 45 + i / 2 * 26, 0, 0,
                    16777215);
            // The last stat row gets its value but no trailing icon, because the method returns
            // before drawing one.
            if (i == 5) {
                return;
            }
            UiDraw.iconFont.draw(g, 37 + i % 2 * 105 + 40, yPos + 30 + 50 + i / 2 * 26, 58, 20);
        }
    }

    // ===== Pet & Evolution Data =====

    public void loadMaterials() {
        this.materialNames = null;
        this.materialCounts = null;

        Database db = Database.getInstance();
        RecordTable petRecord = db.getRecord(0, pet.getRecordId());
        // Field 9 of the pet's record is the required level, field 10 the material item ids and
        // field 11 their counts. Each material's name comes from field 0 of its table-2 record.
        this.requiredLevel = petRecord.getValue(9);
        this.materials = petRecord.getValues(10);
        // Returning here leaves materialCounts and materialNames null. tryEvolve and paintStats
        // both test for that null.
        if (this.materials[0] == 50) {
            return;
        }
        this.materialCounts = petRecord.getValues(11);
        this.materialNames = new String[this.materials.length];

        for (int i = 0; i < this.materials.length; i++) {
            this.materialNames[i] = db.getRecord(2, this.materials[i]).getName(0);
        }
    }

    protected void drawSeparator(Graphics g, int yPos) {
        g.setColor(0);
        g.drawLine(3, yPos, GameData.count - 3, yPos);
        g.setColor(UiDraw.accentColor);
        g.drawLine(1, yPos + 1, GameData.count - 2, yPos + 1);
        g.setColor(0);
        g.drawLine(2, yPos + 2, GameData.count - 4, yPos + 2);
    }

    /**
     * While the result screen shows, only the fire key matters; it clears evolving so the next
     * draw returns to the tabbed view.
     */
    public void handleEvolveInput() {
        this.input.getCurrentKey();
        if (this.isFirePressed()) {
            App.resetInput();
            evolving = false;
        }
        App.resetInput();
    }

    /**
     * Checks run in order, and the first failure shows a message and stops: materials defined,
     * level reached, then each item count held. No items are removed here; that happens in
     * onEvolveFailed or onEvolveSuccess.
     */
    public void tryEvolve() {
        if (this.materialCounts == null) { // no materials in its record ([50]): it does not evolve
            showMessage("Yêu Thú này không thể tiến hóa");
            return;
        }
        if (this.requiredLevel > this.pet.level) {
            showMessage("Cấp hiện tại của bạn chưa đủ");
            return;
        }
        for (int i = 0; i < this.materialCounts.length; i++) {
            int count = PetCenter.getInstance().getItemCount(this.materials[i]);
            if (count < this.materialCounts[i]) {
                showMessage("Nguyên liệu tiến hóa của bạn không đủ");
                return;
            }
        }

        // Set true here and set false again by both onEvolveFailed and onEvolveSuccess.
        BattleScreen.isOver = true;
        Hashtable evolveTable = Database.getInstance().getTable(6);
        RecordTable evolveRecord = Database.getInstance().getRecord(6, 0);
        int sum = 0;
        for (int i = 0; i < this.materialCounts.length; i++) {
            sum += this.materialCounts[i];
        }

        // Looks through table 6 for the first record whose field 0 equals the total material count
        // and whose field 1 equals the pet's kind. Counts of 2 and 3 would need a row with field 0
        // equal to 5.
        for (int k = 0; k < evolveTable.size(); k++) {
            evolveRecord = Database.getInstance().getRecord(6, k);
            if (evolveRecord.getValue(0) == sum && evolveRecord.getValue(1) == this.petType) {
                break;
            }
        }
        // Field 2 of the chosen record holds the evolved pet id array. It goes to GameScene
        // together with the current stage index, after the pet's team slot is made active.
        int evolvedPetId[] = evolveRecord.getValues(2);
        PetCenter.setActiveId(teamIndex);
        GameScene.getInstance().active = false;
        GameScene.getInstance().startActionWithFlag(evolvedPetId, BattleScreen.stageIndexValue,
                true, false);
    }

    public void onEvolveFailed() {
        BattleScreen.isOver = false;
        PetCenter.resetActive();
        // A failed attempt still uses up every required material, the same way a successful one
        // does.
        for (int i = 0; i < this.materialCounts.length; i++) {
            PetCenter.getInstance().subtractFromItem(this.materials[i], this.materialCounts[i]);
            PetCenter.getInstance().refreshBuff();
        }
        showMessage("Tiến hóa thất bại!");
    }

    public void onEvolveSuccess() {
        evolving = true;
        // The effect sprite set is loaded once, on the first success, and kept for later
        // evolutions.
        if (this.effectSprites == null) {
            this.effectSprites = SpriteSet.loadSprite("/res/spt.bin", 144, 2);
        }
        BattleScreen.isOver = false;
        PetCenter.resetActive();

        for (int i = 0; i < this.materialCounts.length; i++) {
            PetCenter.getInstance().subtractFromItem(this.materials[i], this.materialCounts[i]);
            PetCenter.getInstance().refreshBuff();
        }
        PetCenter.getInstance().evolvePet(this.pet);
        // Must run before open. computeStatDiffs subtracts the old values still held in attack, hp
        // and the other fields, and open then overwrites them with the evolved pet's values.
        this.computeStatDiffs();
        this.open(this.petId, teamIndex, evolveState);
        showMessage("Tiến hóa thành công!");
    }

    public static boolean isEvolving() {
        return evolving;
    }

    public void computeStatDiffs() {
        int nowHp, nowEnergy, nowAttack, nowDefense, nowSpeed, nowQiLi;
        int attrs[];
        // Reads the pet again from PetCenter by id, so it sees the values left by evolvePet. It
        // uses the same stat indices as open: 2 for attack, 3 for defense and 4 for speed.
        Pet newPet = PetCenter.getInstance().getPet(this.petId);

        nowHp = newPet.getHp();
        nowEnergy = newPet.getMp();
        attrs = newPet.getStats();
        nowAttack = attrs[2];
        nowSpeed = attrs[4];
        nowDefense = attrs[3];
        nowQiLi = newPet.getSpeed();

        statDiffs[0] = nowAttack - this.attack;
        statDiffs[1] = nowHp - this.hp;
        statDiffs[2] = nowDefense - this.defense;
        statDiffs[3] = nowEnergy - this.energy;
        statDiffs[4] = nowSpeed - this.speed;
        statDiffs[5] = nowQiLi;
    }

    /**
     * Handles input once per frame. Tab switching runs first and can use up key codes 1 and 2
     * while listFocus is true, before the tab-specific handling below. The input is reset at the
     * end in every branch.
     */
    public void activate() {
        if (evolving)
            handleEvolveInput();
        else {
            handleTabKey();
            if (this.isFirePressed()) {
                // Fire leaves the screen: to screen 8 in mode 3, otherwise back to the pet panel
                // opened with the current mode.
                if (evolveState == 3) {
                    ScreenManager.show(8);
                } else {
                    notifyResult();
                }
                App.resetInput();
            }
            switch (this.currentTab) {
                case 0:
                    // The buttons on tab 0 take keys only in mode 1, and infoText is cleared so no
                    // description is drawn over the material list.
                    if (evolveState == 1) {
                        infoText = null;
                        handleSelect();
                    }
                    break;
                case 1:
                    menu.handleAction(App.getKeyState());
                    break;
            }
        }

        App.resetInput();
    }

    private void notifyResult() {
        ScreenManager.openPetPanel(evolveState);
    }

    protected void handleSelect() {
        int key = this.input.getCurrentKey();
        App.resetInput();
        // The release checks run before any movement. With one pet left, or with this pet in
        // battle, key 1 or 2 only shows a message and the selection does not move.
        if (key == 1 || key == 2) {
            if (PetCenter.getInstance().getPetCount() == 1) {
                showMessage("Chỉ còn 1 Yêu Thú, không thể thả");
                return;
            }
            if (PetCenter.getInstance().getActivePetId() == this.teamIndex) {
                showMessage("Yêu Thú đang tham chiến, không thể thả");
                return;
            }
        }
        switch (key) {
            case 1:
                // Wraps between the two buttons. From 0, key 1 gives -1, which becomes 1; from 1,
                // key 2 gives 2, which becomes 0.
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 1;
                }
                break;
            case 2:
                this.selectedIndex++;
                if (this.selectedIndex > 1) {
                    this.selectedIndex = 0;
                }
                break;
            case 4:
                this.listFocus = true;
                this.selectedIndex = -1;
                break;
            case 8:
                this.listFocus = false;
                this.selectedIndex = 0;
                break;
            case 16:
                // Key 16 acts only when the buttons have focus. Button 0 checks that hp and
                // evolveStones are positive before trying to evolve, and button 1 asks for
                // confirmation before releasing.
                if (!this.listFocus) {
                    if (this.selectedIndex == 0) {
                        if (this.hp <= 0) {
                            showMessage("Yêu Thú đã chết, không thể tiến hóa");
                            return;
                        }
                        if (this.evolveStones <= 0) {
                            showMessage("Yêu Thú này không thể tiến hóa");
                            return;
                        }
                        tryEvolve();
                    } else {
                        this.confirmDialog = SelectionPanel.getInstance(this);
                        this.confirmDialog.showDialog("Sau khi thả sẽ mất Yêu Thú này", confirmOptions);
                    }
                } else {
                    return;
                }
                break;
        }
    }

    protected void handleTabKey() {
        switch (this.input.getCurrentKey()) { // 获取当前按键的状态
            case 1:
                // Tabs change only while the list has focus, and wrap across the three tabs: key 1
                // from tab 0 goes to tab 2, and key 2 from tab 2 goes back to tab 0.
                if (this.listFocus) {
                    this.currentTab--;
                    if (this.currentTab < 0) {
                        this.currentTab = 2;
                    }
                    App.resetInput();
                }
                break;
            case 2:
                if (this.listFocus) {
                    this.currentTab++;
                    if (this.currentTab > 2) {
                        this.currentTab = 0;
                    }
                    App.resetInput();
                }
                break;
        }
    }

    protected boolean isFirePressed() {
        // True only when the whole key state equals this one value, so a state with other bits set
        // as well does not count.
        return App.getKeyState() == 524288;
    }

    /**
     * Must follow reset, because it fills the menu that reset creates. Everything draw reads is
     * taken from the pet here, and onEvolveSuccess calls it again to reload the evolved pet.
     */
    public final void open(int id, int teamIndex, int mode) {
        EvolveScreen.evolveState = mode;
        this.teamIndex = teamIndex;
        PetCenter petc = PetCenter.getInstance();
        this.pet = petc.getPet(id);
        this.petId = id;
        this.petAnim = SpriteAnimation.get(this.pet.getBaseValue());
        this.petName = this.pet.getName();
        this.infoText = this.pet.getDescription();
        this.teamSize = petc.getPetCount();
        this.hp = this.pet.getHp();
        this.energy = this.pet.getMp();
        this.attrs = this.pet.getStats();
        this.petType = this.pet.getKind();
        this.attack = this.attrs[2];
        this.speed = this.attrs[4];
        this.defense = this.attrs[3];
        this.evolveStones = this.pet.getSpeed();
        this.iconId = this.pet.getWeight();
        this.rank = this.pet.getTier();
        this.quality = this.pet.getLevel();
        this.skillIds = this.pet.getActiveSkillIndices();
        // Sized one less than the skill list so the list holds every entry except the growth
        // index. The sizes match only when exactly one entry equals getGrowthIndex.
        this.listedSkillNames = new String[this.skillIds.length - 1];
        this.listedSkillIds = new int[this.skillIds.length - 1];
        Database db = Database.getInstance();
        this.petTypeName = db.getRecord(3, this.pet.getGrowthIndex()).getName(0);
        int index = 0;
        for (int i = 0; i < this.skillIds.length; i++) {
            RecordTable skillRecord = db.getRecord(3, skillIds[i]);
            if (this.skillIds[i] != this.pet.getGrowthIndex()) {
                this.listedSkillIds[index] = this.skillIds[i];
                this.listedSkillNames[index++] = skillRecord.getName(0);
            }
        }
        // The menu is placed 8 pixels left of the panel with 18-pixel rows, and it draws them back
        // through drawList.
        menu.setRows(listedSkillNames, panelX - 8, panelY, panelWidth, panelHeight, 18);
        // Loaded last, because loadMaterials reads the pet that was just set.
        this.loadMaterials();
    }

    /**
     * Clearing the field stops draw from rendering the finished message box.
     */
    public void onExit() {
        this.messageBox = null;
    }

    public void onResult(int result) {
        this.confirmDialog = null;
        // Result 0 is the first of confirmOptions: it sets this pet as current and opens the pet
        // panel in mode 1. Result 1 only clears the pending input.
        switch (result) {
            case 0:
                PetCenter.getInstance().setCurrentPet(this.petId);
                ScreenManager.openPetPanel(1);
                break;
            case 1:
                App.resetInput();
                break;
        }
    }

    public void onFinish() {
        this.confirmDialog = null;
    }

    public void drawList(Graphics g, int x, int y, int width, String names[], String subtexts[], int values[], int rowHeight,
            int selectedOffset) {
        // Draws only the names, shifted 2 pixels right. Width, subtexts and values are not used.
        UiDraw.drawTextList(g, x + 2, y, names, rowHeight, selectedOffset, 0x10 | 4);
    }
}
