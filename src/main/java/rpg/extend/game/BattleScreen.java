/*
 * Runs one battle between one party pet and one monster as a per-frame state machine: renderState
 * draws the field and then advances the phase named by the state field. A start call opens with a
 * wipe (state 9). beginScene then loads the party and monsters, a curtain intro plays (state 10),
 * and a wait for both units (states 16 and 17) ends in a short countdown before the player turn
 * (state 0). The player turn walks battlers by activeIndex, the enemy phase (state 1) walks them
 * in the rage order kept in actionOrder, and the end of a round (state 4) loops back through the
 * countdown. Commands either open the pet panel, bring in the next live monster, or lead to the
 * reward and experience dialogs and back to the map; the instance, dialog, effect players and
 * several flags are static and shared across battles.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.container.Scene;
import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;
import module.ekernel.sptset.midp2image.SpriteSet;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.info.GameData;
import rpg.basic.scene.ConditionSet;
import rpg.basic.scene.ScriptRunner;
import rpg.basic.scene.SceneView;
import rpg.basic.util.DrawUtil;
import rpg.basic.db.RecordTable;
import rpg.extend.db.Database;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUI.ShopItemList;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.UiDraw;

public class BattleScreen implements SceneHandler, Scene {
   /**
    * Copied from GameScene's active flag by resetBattle and set to true again by clearAllBattle.
    */
   public static boolean loaded;
   /**
    * Set on every frame in state 2, cleared on every frame in state 3 and by resetBattle.
    */
   public static boolean inBattle;
   /**
    * Only the first entry is read in this class, by startBattle.
    */
   private static final String[] battleTexts = {
      "Trốn chạy thành công!", "Thất bại! Vui lòng bắt đầu lại", "Nhận được：", "Kinh nghiệm", "Tiền：", "Tiền"
   };
   /**
    * Phase code switched on by renderState each frame, for example 0 player turn, 1 enemy phase, 4
    * end of round, 8 short countdown, 9 opening wipe, 10 curtain intro, 11 wait before the next
    * enemy pick, 12 wait before the result, 15 shop open, 16 and 17 waiting for units to settle;
    * codes not handled there draw nothing.
    */
   protected int state;
   private int defaultMode = 2;
   /**
    * Packs two digits: stageIndexValue 23 gives bgType 2 and selectedIndex 3 in setupBattle.
    */
   public static int stageIndexValue;
   public static int bgType;
   /**
    * Type that earns the +20 bonus in bonusLeft and bonusRight; taken from the stage value, then
    * replaced by the active hero's type when isReady2 holds.
    */
   public static int selectedIndex;
   public boolean autoPlay;
   /**
    * Set when a new monster (enemyPending) or pet (allyPending) is brought in; checkBattlersReady
    * consumes each flag once to spawn the entry event.
    */
   public static boolean enemyPending = false;
   public static boolean allyPending = false;
   private boolean borderVisible;
   private boolean blankVisible;
   private boolean messageVisible;
   public static String message;
   public static DialogBox dialog;
   /**
    * shakeFrames counts down in updateBattlers while shakeOffset swings between +shakeAmount and
    * -shakeAmount.
    */
   public int shakeFrames;
   public int shakeAmount;
   public int shakeOffset;
   /**
    * Acting order of the enemy phase as two battler positions, rebuilt by sortBattlers from rage.
    */
   private int[] actionOrder = new int[2];
   private boolean sortDirty;
   private boolean turnEnded;
   /**
    * Position reached in actionOrder; -1 before the first pick of an enemy phase.
    */
   private int orderCursor;
   /**
    * 0 for no command, 1 from setCommandAuto, 2 from setCommandManual; the next isCommandDone call
    * handles it once and clears it.
    */
   private int command;
   /**
    * Set when a pet swap starts; finishScene in state 17 consumes it to run the wait before the
    * enemy phase instead of a new player turn.
    */
   public static boolean retreated = false;
   /**
    * When set, a finished result goes to the evolve screen instead of the reward dialog.
    */
   public static boolean isOver;
   private int totalExp;
   private int shareExp;
   private int totalMoney;
   private String[][] rewardLines = new String[2][];
   private int[] rewardCounts = new int[2];
   /**
    * Dialog line groups still to show in the experience and level walks; lineIndex is the next
    * group to show.
    */
   String[][] pendingLines;
   private int lineIndex;
   private int[] droppedItems = new int[5];
   /**
    * The experience and level walks go around the team ring from startPetIndex; currentPetIndex is
    * the pet being visited.
    */
   private int startPetIndex;
   private int currentPetIndex;
   /**
    * expDone ends the experience walk and levelDone the level walk; both are cleared by
    * setupBattle and startVictory.
    */
   private boolean expDone;
   private boolean levelDone;
   /**
    * initPhase always sets this to 1, so only the arc wipe runs.
    */
   private int transitionType;
   private boolean transitionDone;
   private static final int[] TRANSITION_IDS = {0, 1, 2, 3, 4};
   public static final SpriteSet fontImage = SpriteSet.getSprite(140);
   /**
    * Curtain intro state: introDelay counts 5 idle frames, curtainHeight is the black band height,
    * titleX the sliding title position, holdFrames the frames held after the title arrives.
    */
   private int introDelay;
   private int curtainHeight;
   private int titleX;
   private int titleRise = 10;
   private int titleMargin = 4;
   private int holdFrames;
   private boolean titleArrived = false;
   /**
    * One tenth of GameData.count; with 240 it gives stripes every 24 pixels that each grow to 12
    * pixels either side of their centre.
    */
   private static final int STRIPE_SPACING = GameData.count / 10;
   private static final int STRIPE_HALF = STRIPE_SPACING >> 1;
   private int stripeWidth;
   /**
    * The arc wipe's ellipse overhangs the screen by a third of each dimension on every side, so
    * its wedges also reach the corners.
    */
   private static final int ARC_PAD_X = GameData.count / 3;
   private static final int ARC_PAD_Y = GameData.index / 3;
   private int arcAngle;
   private int waveOffset;
   private static final int BAR_SPACING = GameData.index / 12;
   private static final int BAR_HALF = BAR_SPACING >> 1;
   private int barHeight;
   private int slideOffset;
   /**
    * isStateDone is recomputed by checkBattlersReady each frame; counterValue counts the frames
    * since both units settled.
    */
   public boolean isStateDone = false;
   public int counterValue = 0;
   /**
    * Per-side bonus, index 0 for battlers[0] and 1 for battlers[1]; applyHpBonus resets both to
    * 100 before adding its terms.
    */
   public static int[] hpBonusValues = new int[]{100, 100};
   /**
    * Lets checkLowHp show its warning once per battle or pet entry.
    */
   private boolean moodWarningPending;
   public boolean playerAll;
   /**
    * Three effect players shared by all instances; create refills them.
    */
   private static EffectPlayer[] effects;
   private App app;
   private MenuCursor cursor;
   /**
    * heroes and monsters hold five slots each; battlers holds the two units on the field and
    * turnOrder a copy of them sorted for drawing.
    */
   public BattleScene[] heroes;
   public CombatActor[] monsters;
   public BattleUnit[] battlers;
   private int battlerCount;
   public int activeIndex;
   public BattleUnit[] turnOrder;
   private static BattleScreen instance;
   private boolean rewardEnabled;
   /**
    * Frames left in the current countdown; isCountdownDone decrements it.
    */
   private int timer;
   public SceneView stage;
   public ConditionSet[] sceneObjects;
   private static ScreenManager screenManager;
   /**
    * State to restore when resume closes the shop.
    */
   private int savedState;
   protected KeyState keyHandler;
   protected SoftKeyPad touchHandler;

   public void onReset() {
   }

   /**
    * Called once per frame through render; each case draws first and then advances, so a state set
    * during an update is first drawn on the next frame. An exception is printed and ends the
    * frame, leaving state as it was at that point.
    */
   public final void renderState(Graphics g) {
      try {
         switch (this.state) {
            case 0:
               this.drawScene(g);
               this.drawActive(g);
               this.updateTurn();
               break;
            case 1:
               this.drawScene(g);
               this.drawAll(g);
               this.updateEnemyPhase();
               this.updateEffects();
               break;
            case 2:
               this.drawScene(g);
               this.updateVictory();
               inBattle = true;
               BattleScene.setPendingSelect(false);
               break;
            case 3:
               this.drawScene(g);
               this.updateDefeat();
               inBattle = false;
               BattleScene.setPendingSelect(false);
               break;
            case 4:
               this.drawScene(g);
               this.updateFinish();
               break;
            case 6:
               this.drawScene(g);
               this.updateBattleIdle();
               BattleScene.setPendingSelect(false);
               break;
            case 7:
               this.drawScene(g);
               this.updateExit();
               break;
            case 8:
               this.drawScene(g);
               this.updateCountdown();
               break;
            case 9:
               this.drawPhase(g);
               // The wipe must cover the screen before the battle is loaded; beginScene then moves
               // on to state 10.
               if (this.transitionDone) {
                  this.beginScene(stageIndexValue, this.autoPlay);
               }
               break;
            case 10:
               this.renderScene(g);
               break;
            case 11:
               this.drawScene(g);
               this.updateWait();
               BattleScene.setPendingSelect(false);
               break;
            case 12:
               this.drawScene(g);
               this.handleResult();
               break;
            case 13:
               this.drawScene(g);
               this.drawResults(g);
               this.updateDefeat();
               break;
            case 14:
               this.drawScene(g);
               this.updateBattleIdle();
               BattleScene.setPendingSelect(false);
               break;
            case 15:
               this.drawScene(g);
               screenManager.render(g);
               break;
            case 16:
               this.drawScene(g);
               this.checkBattlersReady();
               break;
            case 17:
               this.drawScene(g);
               this.checkBattlersReady();
               break;
            default:
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Shake offsets advance before anything is drawn, and layers go back to front: background,
    * border, black fill, units, effects, warning icon, dialog and finally the cursor over them
    * all.
    */
   private final void drawScene(Graphics g) {
      this.updateBattlers();
      this.drawBackground(g);
      this.drawBorder(g);
      this.drawNothing(g);
      this.drawBlank(g);
      this.drawBattlers(g);
      this.drawEffects(g);
      this.drawWarningIcon(g);
      this.drawDialog(g);
      this.drawOverlay(g);
   }

   public void drawWarningIcon(Graphics g) {
      // The y position scales 230 out of a 320 height; with GameData.index 640 the icon sits at
      // 460 - 20 = 440.
      if (this.heroes[this.currentPetIndex].hasWarning()) {
         UiDraw.emblemFont.draw(g, 5, 230 * GameData.index / 320 - 20, this.heroes[this.currentPetIndex].type, 20);
      }
   }

   public void showBorderOn() {
      this.borderVisible = true;
   }

   public void showBorderOff() {
      this.borderVisible = false;
   }

   public void drawBorder(Graphics g) {
      if (this.borderVisible) {
         g.setColor(0);
         g.drawRect(0, 0, GameData.count, GameData.index);
      }
   }

   public void enableBlank() {
      this.blankVisible = true;
   }

   public void disableBlank() {
      this.blankVisible = false;
   }

   /**
    * Fills the whole area black above the background but below the units and effects.
    */
   public void drawBlank(Graphics g) {
      if (this.blankVisible) {
         g.setColor(0);
         g.fillRect(0, 0, GameData.count, GameData.index);
      }
   }

   public void clearMessage() {
      this.messageVisible = false;
      message = null;
   }

   private final void drawOverlay(Graphics g) {
      if (this.cursor != null) {
         this.cursor.draw(g, PetCenter.getInstance().getActivePetId());
      }
   }

   /**
    * The tip puts up a dialog; when it closes, onExit sees state 14 and returns to the player
    * turn.
    */
   public void showDefeat() {
      this.state = 14;
      this.showMessage("Trốn chạy thất bại");
   }

   /**
    * Enters state 12, where handleResult counts 15 frames before deciding the result, and stops
    * the motion of every unit.
    */
   private final void startRound() {
      this.timer = 15;
      this.state = 12;
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         units[i].resetMotion();
      }
   }

   /**
    * On the 15th call after startRound: with isOver set, the battle is cleared and the evolve
    * screen reports success; otherwise the reward dialog starts.
    */
   private final void handleResult() {
      this.updateAll();
      if (this.isCountdownDone()) {
         if (isOver) {
            this.clearAllBattle();
            this.app.enterPlayState();
            this.app.setState(4);
            ScreenManager.showEvolveScreen();
            ScreenManager.getEvolveScreen().onEvolveSuccess();
         } else {
            this.startVictory();
         }
      }
   }

   private final void setStateRewards() {
      this.state = 13;
   }

   /**
    * State 13 runs startReward on the next frame, which moves straight to state 3.
    */
   private final void drawResults(Graphics g) {
      this.startReward();
   }

   private final void showMessage(String text) {
      this.showTip(text);
   }

   /**
    * Shows the line groups of rewardLines with their counts through the shared DialogBox.
    */
   private final void showLog(String[][] lines, int[] counts, boolean modal) {
      dialog = DialogBox.getInstance(this);
      dialog.showOptionGroups(lines, counts);
   }

   private final void showLines(String[] lines, int count) {
      dialog = DialogBox.getInstance(this);
      dialog.showOptions(lines, count);
   }

   private final void drawDialog(Graphics g) {
      if (dialog != null) {
         dialog.render(g);
      }
   }

   /**
    * Clearing the shared dialog lets isDialogClosed report true, which canFinishPhase waits on. In
    * states 2 and 6 each close shows the next group of experience or level lines, or leaves the
    * battle when none remain; in state 14 it returns to the player turn.
    */
   @Override
   public void onExit() {
      dialog = null;
      switch (this.state) {
         case 2:
            this.advanceLog();
            break;
         case 6:
            this.advanceLog();
            break;
         case 14:
            this.state = 0;
            break;
         default:
      }
   }

   /**
    * Stores the shake and passes it on to each non-null unit in turnOrder.
    */
   public final void setShake(int frames, int amplitude) {
      this.shakeFrames = frames;
      this.shakeAmount = amplitude;
      int i = 0;

      try {
         for (; i < this.turnOrder.length; i++) {
            if (this.turnOrder[i] != null) {
               this.turnOrder[i].setShake(frames, amplitude);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Stops at the first null slot, since turnOrder is filled from the front by resetTurnOrder.
    */
   public void resetShake() {
      this.shakeFrames = 0;
      this.shakeOffset = 0;

      for (int i = 0; i < this.turnOrder.length; i++) {
         if (this.turnOrder[i] == null) {
            return;
         }

         this.turnOrder[i].resetShake();
      }
   }

   private final boolean isNotShaking() {
      return this.shakeFrames <= 0;
   }

   /**
    * With shakeFrames 3 and shakeAmount 4 the offset runs +4, -4, +4 and then 0: the counter drops
    * to 2, 1, 0 and its parity picks the sign.
    */
   public void updateBattlers() {
      if (this.shakeFrames > 0) {
         // alternate the offset sign every frame while shaking
         if ((--this.shakeFrames & 1) == 0) {
            this.shakeOffset = this.shakeAmount;
         } else {
            this.shakeOffset = -this.shakeAmount;
         }
      } else {
         this.shakeOffset = 0;
      }

      for (int i = 0; i < this.turnOrder.length; i++) {
         if (this.turnOrder[i] == null) {
            return;
         }

         this.turnOrder[i].updateShake();
      }
   }

   /**
    * bgType 1 uses the top panel, any other value the bottom panel; selectedIndex is then drawn
    * beside both unit slots.
    */
   private final void drawBackground(Graphics g) {
      if (bgType == 1) {
         UiDraw.drawTopPanel(g, 38);
      } else {
         UiDraw.drawBottomPanel(g, 166);
      }

      UiDraw.numberFont.draw(g, BattleRules.slotPositions[0][0] + 40, BattleRules.slotPositions[0][1] - 28, selectedIndex | 0x80000000, 20);
      UiDraw.numberFont.draw(g, BattleRules.slotPositions[1][0] - 35, BattleRules.slotPositions[1][1] - 28, selectedIndex, 20);
   }

   private final void drawBattlers(Graphics g) {
      // Re-sorts only when markSortDirty has been called, so the order stays fixed between
      // changes.
      if (this.sortDirtyCheck()) {
         this.sortBattlers();
      }

      int count = this.battlerCount;
      BattleUnit[] units = this.turnOrder;
      // The active unit's layer 0 goes under the units whose isEnemy() holds and its layer 1 over
      // them.
      this.drawActiveLayer(g, 0);

      for (int i = 0; i < count; i++) {
         if (units[i].isEnemy()) {
            units[i].drawUnit(g, units[i].getOffsetX());
         }
      }

      this.drawActiveLayer(g, 1);
   }

   private final void drawActiveLayer(Graphics g, int layer) {
      if (this.activeIndex >= 0) {
         this.battlers[this.activeIndex].drawOverlay(g, layer);
      }
   }

   /**
    * Sorting turnOrder rather than battlers keeps activeIndex and actionOrder pointing at the same
    * units while the drawing order changes.
    */
   private final void sortBattlers() {
      int count = this.battlerCount;
      BattleUnit[] units = this.turnOrder;

      // insertion sort, larger Y first
      for (int i = 1; i < count; i++) {
         BattleUnit unit = units[i];
         int y = unit.getY();

         int j;
         for (j = i; j > 0 && units[j - 1].getY() < y; j--) {
            units[j] = units[j - 1];
         }

         units[j] = unit;
      }

      // actionOrder holds indices into battlers, not into the display order sorted above
      int rage = this.battlers[0].getRage();
      // Higher rage acts first, and on a tie battlers[0] stays first; rages 5 and 7 give
      // actionOrder {1, 0}.
      if (this.battlers[1].getRage() > rage) {
         this.actionOrder[0] = 1;
         this.actionOrder[1] = 0;
      } else {
         this.actionOrder[0] = 0;
         this.actionOrder[1] = 1;
      }

      Object cleared = null;
      this.clearSortDirty();
   }

   public final void markSortDirty() {
      this.sortDirty = true;
   }

   private final void clearSortDirty() {
      this.sortDirty = false;
   }

   private final boolean sortDirtyCheck() {
      return this.sortDirty;
   }

   /**
    * In state 1 every unit in turnOrder is painted each frame.
    */
   private final void drawAll(Graphics g) {
      int count = this.battlerCount;
      BattleUnit[] units = this.turnOrder;

      for (int i = 0; i < count; i++) {
         units[i].paint(g);
      }
   }

   /**
    * Draws the HUD of the active unit during the player turn; an exception here is printed and the
    * frame goes on.
    */
   private final void drawActive(Graphics g) {
      try {
         this.battlers[this.activeIndex].drawHud(g);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Starts a new player turn: with activeIndex at -1, selectNextActive scans from battlers[0].
    */
   private final void returnToMap() {
      this.state = 0;
      this.activeIndex = -1;
      this.selectNextActive();
      MenuCursor.animPhase = 0;
   }

   /**
    * Each frame in state 0 ticks animations and lets the active unit prepare; once endTurn or
    * markTurnEnded has been called, the turn passes to the next ready unit.
    */
   private final void updateTurn() {
      this.updateAll();
      this.finishAction();
      this.checkTurnEnd();
   }

   public final void markTurnEnded() {
      this.turnEnded = true;
   }

   private final void clearTurnEnded() {
      this.turnEnded = false;
   }

   private final void checkTurnEnd() {
      if (this.turnEnded) {
         this.clearTurnEnded();
         this.selectNextActive();
      }
   }

   public final void endTurn() {
      this.markTurnEnded();
   }

   /**
    * Called on every frame of the player turn, not once per turn.
    */
   private final void finishAction() {
      this.battlers[this.activeIndex].onPrepareTurn();
   }

   /**
    * When no later unit is ready, the enemy phase starts; playerAll is set whenever a hero gets
    * the turn.
    */
   public final void selectNextActive() {
      this.activeIndex = this.findNextActive();
      if (this.activeIndex == -1) {
         this.startEnemyPhase();
      } else {
         if (this.battlers[this.activeIndex] instanceof BattleScene) {
            this.playerAll = true;
         }

         this.notifyActive();
      }
   }

   /**
    * Scans upward from activeIndex + 1: with activeIndex -1, battlers[0] not ready and battlers[1]
    * ready, it returns 1; called again from 1 it returns -1.
    */
   private final int findNextActive() {
      int index = this.activeIndex;

      do {
         if (++index >= this.battlerCount) {
            return -1;
         }
      } while (!this.battlers[index].isReadyToAct());

      return index;
   }

   private final void notifyActive() {
      this.battlers[this.activeIndex].onMiss();
   }

   /**
    * Skips a null battlers array and null slots, as it also runs in states whose units may not be
    * loaded.
    */
   private final void updateAll() {
      if (this.battlers != null) {
         int count = this.battlerCount;
         BattleUnit[] units = this.battlers;

         for (int i = 0; i < count; i++) {
            if (units[i] != null) {
               units[i].tickAnimation();
            }
         }
      }
   }

   /**
    * Scans downward for the nearest earlier unit that is a BattleScene and ready to act, or -1.
    */
   private final int findPrevHero() {
      int index = this.activeIndex;
      BattleUnit[] units = this.battlers;

      do {
         if (--index < 0) {
            return -1;
         }
      } while (!(units[index] instanceof BattleScene) || !units[index].isReadyToAct());

      return index;
   }

   /**
    * With no earlier hero ready, activeIndex stays as it is and the same unit is notified again
    * without onAfterHit.
    */
   private final void undoTurn() {
      int index = this.findPrevHero();
      this.activeIndex = index == -1 ? this.activeIndex : index;
      if (index != -1) {
         this.battlers[this.activeIndex].onAfterHit();
      }

      this.notifyActive();
   }

   public final void undoLastAction() {
      this.undoTurn();
   }

   /**
    * orderCursor starts at -1 so the first pick reads actionOrder[0].
    */
   private final void startEnemyPhase() {
      this.state = 1;
      this.activeIndex = -1;
      this.orderCursor = -1;
      this.pickEnemyOrder();
   }

   /**
    * Each frame of the enemy phase ticks and updates all units, then checks whether the acting
    * enemy has finished.
    */
   private final void updateEnemyPhase() {
      this.updateAll();
      this.resetBattlers();
      this.checkPhaseEnd();
   }

   /**
    * Waits for every condition in canFinishPhase; allPlayersDone only repeats allEffectsDone, so
    * the border, black fill and message are cleared whenever the phase can finish.
    */
   private final void checkPhaseEnd() {
      if (this.canFinishPhase()) {
         if (this.allPlayersDone()) {
            this.showBorderOff();
            this.disableBlank();
            this.clearMessage();
         }

         // isCommandDone runs only outside state 0 and consumes any pending command. When it
         // returns false (no command, a pet swap or a new monster), the 6-frame wait of state 11
         // follows and finishWait then goes to state 16 or to the next enemy pick.
         if (this.state != 0 && !this.isCommandDone()) {
            this.startTimer();
         }
      }
   }

   /**
    * Checks run in order and stop at the first that fails: shaking, open dialog, playing effects,
    * then three checks over each unit.
    */
   private final boolean canFinishPhase() {
      return this.isNotShaking()
         && this.isDialogClosed()
         && this.allEffectsDone()
         && this.allStatesReady()
         && this.allUnitsIdle()
         && this.allCanAct();
   }

   private final boolean allPlayersDone() {
      return this.allEffectsDone();
   }

   /**
    * True for zero units; each unit must report canRespond.
    */
   private final boolean allStatesReady() {
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         if (!units[i].canRespond()) {
            return false;
         }
      }

      return true;
   }

   private final boolean allCanAct() {
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         if (!units[i].isShakeDone()) {
            return false;
         }
      }

      return true;
   }

   private final boolean allUnitsIdle() {
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         if (!units[i].isEffectQueueEmpty()) {
            return false;
         }
      }

      return true;
   }

   /**
    * When every entry in actionOrder has been used, the round ends in state 4; otherwise the
    * picked unit acts.
    */
   private final void pickEnemyOrder() {
      this.activeIndex = this.nextEnemyIndex();
      if (this.activeIndex == -1) {
         this.beginEnding();
      } else {
         this.startActiveBattler();
      }
   }

   /**
    * Advances orderCursor and reads actionOrder; with actionOrder {1, 0} the first call tries
    * battlers[1], the call after the state 11 wait tries battlers[0], and the third returns -1.
    * Units whose canTakeTurn fails are skipped.
    */
   private final int nextEnemyIndex() {
      int next = this.orderCursor;

      do {
         next++;
         this.orderCursor++;
         if (next >= this.battlerCount) {
            return -1;
         }
      } while (!this.battlers[this.actionOrder[next]].canTakeTurn());

      return this.actionOrder[next];
   }

   private final void startActiveBattler() {
      this.battlers[this.activeIndex].act();
   }

   private final void resetBattlers() {
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         units[i].update();
      }
   }

   /**
    * Marks the turn ended for units that are not dead and updates statuses on live ones, then
    * waits in state 4.
    */
   private final void beginEnding() {
      this.state = 4;
      this.prepareBattlers();
      this.applyPending();
   }

   /**
    * Once every unit passes canRespond, motion stops and the 3-frame countdown leads to a new
    * player turn.
    */
   private final void updateFinish() {
      this.updateAll();
      this.resetBattlers();
      if (this.allStatesReady()) {
         int count = this.battlerCount;
         BattleUnit[] units = this.battlers;

         for (int i = 0; i < count; i++) {
            units[i].resetMotion();
         }

         this.startCountdown();
      }
   }

   private final void prepareBattlers() {
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         if (!units[i].isDead()) {
            units[i].markTurnEnded();
         }
      }
   }

   private final void applyPending() {
      int count = this.battlerCount;
      BattleUnit[] units = this.battlers;

      for (int i = 0; i < count; i++) {
         if (units[i].isLive()) {
            units[i].updateStatuses();
         }
      }
   }

   /**
    * Makes the next isCommandDone call run handlePlayerAction.
    */
   public final void setCommandAuto() {
      this.command = 1;
   }

   /**
    * Makes the next isCommandDone call run handleEnemyAction.
    */
   public final void setCommandManual() {
      this.command = 2;
   }

   public final void resetCommand() {
      this.command = 0;
   }

   /**
    * Clears the command before handling it, so a command runs once even if this is called again on
    * the same frame. With no command, only state 6 counts as done.
    */
   public final boolean isCommandDone() {
      switch (this.command) {
         case 1:
            this.resetCommand();
            return this.handlePlayerAction();
         case 2:
            this.resetCommand();
            return this.handleEnemyAction();
         default:
            return this.state == 6;
      }
   }

   /**
    * With a live hero and isOver clear, the pet panel opens for a swap, team HP and MP are saved
    * and retreated is set; the false result sends checkPhaseEnd into the state 11 wait.
    */
   private final boolean handlePlayerAction() {
      if (this.findLiveHero() != -1 && !isOver) {
         allyPending = true;
         this.saveTeamHpMp();
         ScreenManager.openPetPanel(2);
         App.getInstance().setState(4);
         this.battlers[0].resetMotion();
         retreated = true;
         return false;
      } else {
         // No live hero or isOver set: the evolve screen reports failure, or state 13 starts the
         // reward path on the next frame.
         if (isOver) {
            this.app.enterPlayState();
            this.app.setState(4);
            ScreenManager.getEvolveScreen().onEvolveFailed();
         } else {
            this.setStateRewards();
         }

         return true;
      }
   }

   /**
    * With no live monster the 15-frame result wait starts; otherwise the first live monster enters
    * and state 16 waits for it to settle.
    */
   private final boolean handleEnemyAction() {
      int index = this.findLiveMonster();
      if (index == -1) {
         this.startRound();
         return true;
      } else {
         enemyPending = true;
         this.selectMonster(index);
         this.state = 16;
         this.battlers[0].resetMotion();
         return false;
      }
   }

   /**
    * Enters state 6 and shows the first battleTexts entry; when that dialog closes, onExit finds
    * state 6 and leaves the battle through advanceLog.
    */
   public final void startBattle() {
      this.state = 6;
      this.activeIndex = -1;
      this.currentPetIndex = PetCenter.getInstance().getActivePetId();
      this.startPetIndex = this.currentPetIndex;
      this.shareExp = 0;
      this.showMessage(battleTexts[0]);
   }

   /**
    * Clears the battle and returns to play; a script that was running when the battle started
    * continues on the main scene's script.
    */
   private final void showVictory() {
      this.clearAllBattle();
      this.app.enterPlayState();
      ScriptRunner runner = ScriptRunner.getInstance();
      if (runner.isRunning()) {
         runner.update(this.app.mainScene.sceneScript);
      }
   }

   /**
    * Nulling instance makes the next getInstance call build a new screen.
    */
   public final void exitScene() {
      this.clearAllBattle();
      instance = null;
      this.app.showScreen(8);
   }

   private final void updateBattleIdle() {
      this.updateAll();
   }

   /**
    * resetToIdle runs before showVictory because showVictory clears battlers; without
    * rewardEnabled the screen is left through exitScene instead.
    */
   private final void startReward() {
      this.state = 3;
      this.activeIndex = -1;
      this.shareExp = 0;
      if (this.rewardEnabled) {
         for (int i = 0; i < this.battlers.length; i++) {
            if (this.battlers[i] != null && BattleRules.isValidType(this.battlers[i].type)) {
               this.battlers[i].resetToIdle();
            }
         }

         this.showVictory();
      } else {
         this.exitScene();
      }
   }

   private final void updateDefeat() {
      this.updateAll();
   }

   /**
    * Experience, drops and money must be computed before buildRewardLines, which reads totalMoney
    * and droppedItems.
    */
   private final void startVictory() {
      this.state = 2;
      this.activeIndex = -1;
      this.expDone = false;
      this.levelDone = false;
      this.currentPetIndex = PetCenter.getInstance().getActivePetId();
      this.startPetIndex = this.currentPetIndex;
      this.clearRewardLines();
      this.sumExp();
      this.distributeExp();
      this.rollDrops();
      this.sumMoney();
      this.buildRewardLines();
      this.showLog(this.rewardLines, this.rewardCounts, true);
   }

   private void clearRewardLines() {
      for (int i = 0; i < this.rewardLines.length; i++) {
         this.rewardLines[i] = null;
      }
   }

   /**
    * Adds getDamage() of every loaded monster, dead or alive, and pays the sum to PetCenter.
    */
   private final void sumMoney() {
      this.totalMoney = 0;

      for (int i = 0; i < BattleRules.getInstance().findEmptySlot(); i++) {
         this.totalMoney += this.monsters[i].getDamage();
      }

      PetCenter.getInstance().addMoney(this.totalMoney);
   }

   /**
    * All five slots are reset to -1 first, so buildRewardLines can tell filled slots from empty
    * ones.
    */
   private final void rollDrops() {
      PetCenter pets = PetCenter.getInstance();

      for (int i = 0; i < 5; i++) {
         this.droppedItems[i] = -1;
      }

      int found = 0;

      for (int i = 0; i < BattleRules.getInstance().findEmptySlot(); i++) {
         if (this.monsters[i].isDead()) {
            int[] drops = this.monsters[i].getRewardIds();
            if (drops != null) {
               for (int k = 0; k < drops.length; k++) {
                  // A reward id counts only when DrawUtil.randomInt(10, true) returns 0, and id 50
                  // is never dropped.
                  if (DrawUtil.randomInt(10, true) == 0 && drops[k] != 50) {
                     this.droppedItems[found++] = drops[k];
                     pets.addItemsIncremental(drops[k]);
                     // at most two drops per battle
                     if (found >= 2) {
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Group 0 always holds two lines (the win line and the money line); group 1 holds one name per
    * dropped item, looked up in database table 2, or an empty string when the record is null.
    */
   private final void buildRewardLines() {
      this.rewardLines[0] = new String[20];
      this.rewardLines[1] = new String[20];
      int line = 0;
      StringBuffer buffer = DrawUtil.getTextBuffer();
      buffer.append("Thắng trận");
      this.rewardLines[0][line++] = buffer.toString();
      StringBuffer moneyBuffer = DrawUtil.getTextBuffer();
      moneyBuffer.append("Nhận được");
      moneyBuffer.append(this.totalMoney);
      moneyBuffer.append("Văn tiền");
      this.rewardLines[0][line++] = moneyBuffer.toString();
      this.rewardCounts[0] = line;
      Database db = Database.getInstance();
      int itemLine = 0;

      for (int i = 0; i < 5; i++) {
         StringBuffer itemBuffer = DrawUtil.getTextBuffer();
         if (this.droppedItems[i] != -1 && this.droppedItems[i] != 50) {
            RecordTable record = db.getRecord(2, this.droppedItems[i]);
            itemBuffer.append(record != null ? record.getName(0) : "");
            this.rewardLines[1][itemLine++] = itemBuffer.toString();
         }
      }

      this.rewardCounts[1] = itemLine;
   }

   /**
    * Adds getAttackValue() of every loaded monster, dead or alive.
    */
   private final void sumExp() {
      int sum = 0;

      for (int i = 0; i < BattleRules.getInstance().findEmptySlot(); i++) {
         sum += this.monsters[i].getAttackValue();
      }

      this.totalExp = sum;
   }

   /**
    * countAlive counts pets that are not busy and have fought; the active pet always gets its
    * share, whether or not it is counted.
    */
   private final void distributeExp() {
      int alive = this.countAlive();
      if (alive != 1) {
         // the active pet takes two thirds, the others share the rest
         this.heroes[PetCenter.getInstance().getActivePetId()].addExp(this.totalExp * 2 / 3);
         // With totalExp 90 and three counted pets, the active pet gets 60 and each other counted
         // pet gets 90 / (3 * 2) = 15.
         this.shareExp = this.totalExp / (3 * (alive - 1));

         for (int i = 0; i < PetCenter.getInstance().getPetCount(); i++) {
            if (i != PetCenter.getInstance().getActivePetId() && this.heroes[i].notBusy() && this.heroes[i].hasFought()) {
               this.heroes[i].addExp(this.shareExp);
            }
         }
      } else {
         // A single counted pet gets all of totalExp, and shareExp equals totalExp.
         this.shareExp = this.totalExp / alive;
         this.heroes[PetCenter.getInstance().getActivePetId()].addExp(this.totalExp);
      }
   }

   /**
    * Counts team pets that are not busy and have fought.
    */
   private final int countAlive() {
      int alive = 0;

      for (int i = 0; i < PetCenter.getInstance().getPetCount(); i++) {
         if (this.heroes[i].notBusy() && this.heroes[i].hasFought()) {
            alive++;
         }
      }

      return alive;
   }

   /**
    * Each dialog close shows one more group of lines; showVictory runs only once both walks have
    * ended.
    */
   private final void advanceLog() {
      if (this.processLog()) {
         this.showVictory();
      }
   }

   /**
    * Returns false after showing one line group and true when the experience walk has ended; in
    * state 6 it reports done at once, so no experience lines are shown.
    */
   private final boolean nextLogStep() {
      if (this.state == 6) {
         return true;
      } else {
         while (true) {
            if (this.pendingLines == null) {
               if (this.expDone) {
                  PetCenter.setActiveId(this.currentPetIndex);
                  return true;
               }

               // Only pets that fought and are not dead get an experience message; those with
               // flags[0] set first gain twice their getGainedExp() on top of it.
               if (this.heroes[this.currentPetIndex].hasFought() && !this.heroes[this.currentPetIndex].isDead()) {
                  PetCenter.setActiveId(this.currentPetIndex);
                  if (this.heroes[this.currentPetIndex].data.flags[0]) {
                     int gained = this.heroes[this.currentPetIndex].getGainedExp();
                     this.heroes[this.currentPetIndex].addExp(2 * gained);
                  }

                  this.pendingLines = this.heroes[this.currentPetIndex].buildExpMessage();
               }

               // Steps around the team ring; coming back to startPetIndex ends the walk, so each
               // pet is visited once.
               this.currentPetIndex = ++this.currentPetIndex % PetCenter.getInstance().getPetCount();
               if (this.currentPetIndex == this.startPetIndex) {
                  this.expDone = true;
               }

               continue;
            }

            if (this.lineIndex < this.pendingLines.length) {
               this.showLines(this.pendingLines[this.lineIndex], this.pendingLines[this.lineIndex].length);
               this.lineIndex++;
               return false;
            }

            this.lineIndex = 0;
            this.pendingLines = null;
         }
      }
   }

   /**
    * Runs the level walk after the experience walk, starting where that walk ended, which is back
    * at startPetIndex.
    */
   private final boolean processLog() {
      int teamCount = PetCenter.getInstance().getPetCount();

      while (this.nextLogStep()) {
         if (this.pendingLines == null) {
            if (this.levelDone) {
               return true;
            }

            PetCenter.setActiveId(this.currentPetIndex);
            if (this.heroes[this.currentPetIndex].hasFought()) {
               // Lines queued here are shown by the next nextLogStep call, which shows any queued
               // group before it looks at expDone.
               this.pendingLines = this.heroes[this.currentPetIndex].getMenuItems(0);
            }

            this.currentPetIndex = (this.currentPetIndex + 1) % teamCount;
            if (this.currentPetIndex == this.startPetIndex) {
               PetCenter.setActiveId(this.currentPetIndex);
               this.levelDone = true;
            }

            // In state 6 no level lines are queued, so the loop walks the whole ring and returns
            // true on this call.
            if (this.state == 6) {
               this.pendingLines = null;
            }

            continue;
         }

         if (this.lineIndex < this.pendingLines.length) {
            this.showLines(this.pendingLines[this.lineIndex], this.pendingLines[this.lineIndex].length);
            this.lineIndex++;
            return false;
         }

         this.lineIndex = 0;
         this.pendingLines = null;
      }

      return false;
   }

   private final void updateVictory() {
      this.updateAll();
      this.updateEffects();
   }

   /**
    * Only sets up the wipe; the battle itself loads in beginScene once the wipe has finished.
    */
   public final void start(boolean rewardEnabled, boolean autoPlay) {
      this.initPhase();
      this.rewardEnabled = rewardEnabled;
      this.autoPlay = autoPlay;
      BattleScene.resetCounter();
   }

   /**
    * Same as start but also sets the stage value that setupBattle splits into bgType and
    * selectedIndex.
    */
   public final void startWithStage(boolean rewardEnabled, boolean autoPlay, int stage) {
      this.initPhase();
      stageIndexValue = stage;
      this.rewardEnabled = rewardEnabled;
      this.autoPlay = autoPlay;
      BattleScene.resetCounter();
   }

   /**
    * Enters state 9 with an unfinished wipe; transitionType is set to 1, so resetArcs runs here
    * and animArcs in drawPhase.
    */
   private final void initPhase() {
      this.state = 9;
      this.transitionDone = false;
      this.transitionType = 1;
      switch (this.transitionType) {
         case 0:
            this.resetStripes();
            break;
         case 1:
            this.resetArcs();
            break;
         case 2:
            this.resetWaves();
            break;
         case 3:
            this.resetBars();
            break;
         case 4:
            this.resetSlides();
            break;
         default:
      }
   }

   private final boolean isPhaseDone() {
      return this.transitionDone;
   }

   private final void drawPhase(Graphics g) {
      switch (this.transitionType) {
         case 0:
            this.animStripes(g);
            break;
         case 1:
            this.animArcs(g);
            break;
         case 2:
            this.animWaves(g);
            break;
         case 3:
            this.animBars(g);
            break;
         case 4:
            this.animSlides(g);
            break;
         default:
      }
   }

   /**
    * State 10 draws the field, then the curtain intro over it, then advances the intro.
    */
   public final void renderScene(Graphics g) {
      this.drawScene(g);
      this.drawStripeIntro(g);
      this.updateScrollIn();
   }

   /**
    * Nothing is drawn over the field until introDelay reaches 5; then black bands of curtainHeight
    * close the top and bottom edges, with edge sprites along them.
    */
   public void drawStripeIntro(Graphics g) {
      GameScene.getInstance().renderOverlay(g);
      if (this.introDelay >= 5) {
         g.setColor(0);
         g.fillRect(0, 0, GameData.count, this.curtainHeight);
         g.fillRect(0, GameData.index - this.curtainHeight, GameData.count, this.curtainHeight);

         for (int i = 0; i < GameData.count / fontImage.getPartWidth(2) + 1; i++) {
            fontImage.draw(g, 0 + i * fontImage.getPartWidth(2), this.curtainHeight + fontImage.getPartHeight(2), 1073741826, 0);
            fontImage.draw(g, 0 + i * fontImage.getPartWidth(2), GameData.index - this.curtainHeight - fontImage.getPartHeight(2), 2, 0);
         }

         // The title parts appear only once titleX has reached its end position, raised by
         // titleRise above the centre.
         if (this.titleX >= (GameData.count >> 1) + this.titleMargin - fontImage.getPartWidth(0)) {
            fontImage.draw(g, GameData.count >> 1, (GameData.index >> 1) - this.titleRise, 3, 40);
            fontImage.draw(
               g, (GameData.count >> 1) + 2 * fontImage.getPartHeight(3) - 3, (GameData.index >> 1) - this.titleRise, -2147483645, 36
            );
            fontImage.draw(g, GameData.count >> 1, (GameData.index >> 1) + fontImage.getPartHeight(3) - 3 - this.titleRise, 1073741827, 24);
            fontImage.draw(
               g,
               (GameData.count >> 1) + 2 * fontImage.getPartHeight(3) - 3,
               (GameData.index >> 1) + fontImage.getPartHeight(3) - 3 - this.titleRise,
               -1073741821,
               20
            );
         }

         fontImage.draw(g, this.titleX, GameData.index >> 1, 0, 36);
         fontImage.draw(g, GameData.count - this.titleX - fontImage.getPartWidth(1), GameData.index + fontImage.getPartHeight(0) * 2 / 3 >> 1, 1, 36);
      }
   }

   /**
    * The bands shrink by 15 pixels a frame while above a quarter of the height and then by 10,
    * until they are out of sight. The title moves 8 pixels a frame until its right edge reaches
    * the centre plus titleMargin, snaps there, and after 10 more frames the intro ends in state
    * 16.
    */
   public void updateScrollIn() {
      if (this.introDelay < 5) {
         this.introDelay++;
      } else {
         if (this.curtainHeight > -fontImage.getPartHeight(2)) {
            if (this.curtainHeight > GameData.index / 4) {
               this.curtainHeight -= 15;
            } else {
               this.curtainHeight -= 10;
            }
         }

         if (this.titleX + fontImage.getPartWidth(0) < (GameData.count >> 1) + this.titleMargin) {
            this.titleX += 8;
         } else {
            this.titleX = (GameData.count >> 1) + this.titleMargin - fontImage.getPartWidth(0);
            this.titleArrived = true;
         }

         if (this.holdFrames < 10 && this.titleArrived) {
            this.holdFrames++;
         }

         if (this.holdFrames >= 10) {
            this.setStateExit();
         }

         GameScene.getInstance().flashing = false;
      }
   }

   /**
    * The curtain starts at half the height, so the two bands meet in the middle.
    */
   private void resetIntro() {
      GameScene.getInstance().flashing = true;
      this.introDelay = 0;
      this.curtainHeight = GameData.index >> 1;
      this.titleX = 2;
      this.titleArrived = false;
      this.holdFrames = 0;
   }

   private final void drawStripes(Graphics g) {
      g.setClip(0, 0, GameData.count, GameData.index);
      g.setColor(0);

      // Stripe centres lie at STRIPE_HALF plus multiples of STRIPE_SPACING; each bar spans twice
      // stripeWidth around its centre.
      for (int x = STRIPE_HALF; x <= GameData.count + STRIPE_HALF; x += STRIPE_SPACING) {
         g.fillRect(x - this.stripeWidth, 0, this.stripeWidth << 1, GameData.index);
      }
   }

   private final void resetStripes() {
      this.stripeWidth = 0;
   }

   /**
    * Grows by one pixel a frame and finishes once the stripes meet at STRIPE_HALF.
    */
   private final void animStripes(Graphics g) {
      this.stripeWidth++;
      if (this.stripeWidth > STRIPE_HALF) {
         this.stripeWidth = STRIPE_HALF;
         this.transitionDone = true;
      }

      this.drawStripes(g);
   }

   private final void drawArcs(Graphics g) {
      g.setClip(0, 0, GameData.count, GameData.index);
      g.setColor(0);
      int left = 0 - ARC_PAD_X;
      int top = 0 - ARC_PAD_Y;

      // Six wedges start at 0, 60, ... 300 degrees and each sweeps arcAngle, so at 60 they cover
      // the full ellipse.
      for (int i = 0; i < 6; i++) {
         g.fillArc(left, top, GameData.count + (ARC_PAD_X << 1), GameData.index + (ARC_PAD_Y << 1), 60 * i, this.arcAngle);
      }
   }

   private final void resetArcs() {
      this.arcAngle = 0;
   }

   /**
    * arcAngle reaches 60 on the sixth frame, and the seventh frame clamps it and sets
    * transitionDone.
    */
   private final void animArcs(Graphics g) {
      this.arcAngle += 10;
      if (this.arcAngle > 60) {
         this.arcAngle = 60;
         this.transitionDone = true;
      }

      this.drawArcs(g);
   }

   /**
    * Rows 8 pixels high come in every 16 pixels: the even rows slide from the left at waveOffset
    * and the odd rows from the right at its negation, meeting at 0.
    */
   private final void drawWaves(Graphics g) {
      g.setClip(0, 0, GameData.count, GameData.index);
      g.setColor(0);
      int step = 16;
      int offset = this.waveOffset;

      for (int y = 0; y < GameData.index; y += step) {
         g.fillRect(offset, y, GameData.count, 8);
      }

      int mirrored = -this.waveOffset;

      for (int y = 8; y < GameData.index; y += step) {
         g.fillRect(mirrored, y, GameData.count, 8);
      }
   }

   private final void resetWaves() {
      this.waveOffset = -GameData.count;
   }

   /**
    * Moves 20 pixels a frame from -GameData.count and finishes at 0.
    */
   private final void animWaves(Graphics g) {
      this.waveOffset += 20;
      if (this.waveOffset > 0) {
         this.waveOffset = 0;
         this.transitionDone = true;
      }

      this.drawWaves(g);
   }

   private final void drawBars(Graphics g) {
      g.setClip(0, 0, GameData.count, GameData.index);
      g.setColor(0);

      // Bars sit every BAR_SPACING (a twelfth of the height) and grow by barHeight above and below
      // their centre.
      for (int y = BAR_HALF; y <= GameData.index + BAR_HALF; y += BAR_SPACING) {
         g.fillRect(0, y - this.barHeight, GameData.count, this.barHeight << 1);
      }
   }

   private final void resetBars() {
      this.barHeight = 0;
   }

   private final void animBars(Graphics g) {
      this.barHeight++;
      if (this.barHeight > BAR_HALF) {
         this.barHeight = BAR_HALF;
         this.transitionDone = true;
      }

      this.drawBars(g);
   }

   /**
    * Columns 8 pixels wide every 16 pixels slide in from the top and bottom, as the wave wipe does
    * with rows.
    */
   private final void drawSlides(Graphics g) {
      g.setClip(0, 0, GameData.count, GameData.index);
      g.setColor(0);
      int step = 16;
      int offset = this.slideOffset;

      for (int x = 0; x < GameData.count; x += step) {
         g.fillRect(x, offset, 8, GameData.index);
      }

      int mirrored = -this.slideOffset;

      for (int x = 8; x < GameData.count; x += step) {
         g.fillRect(x, mirrored, 8, GameData.index);
      }
   }

   private final void resetSlides() {
      this.slideOffset = -GameData.index;
   }

   private final void animSlides(Graphics g) {
      this.slideOffset += 20;
      if (this.slideOffset > 0) {
         this.slideOffset = 0;
         this.transitionDone = true;
      }

      this.drawSlides(g);
   }

   /**
    * The order matters: setupBattle fetches the cursor that loadParty and loadMonsters fill, both
    * fill battlers before resetTurnOrder copies it, and resetShake relies on turnOrder being
    * filled.
    */
   private final void beginScene(int stage, boolean reload) {
      this.setupBattle(stage);
      this.resetState();
      this.loadParty(reload);
      this.loadMonsters();
      this.resetTurnOrder();
      this.resetBattle();
      this.resetShake();
      this.resetBattleState();
   }

   /**
    * Reached from the render path only after transitionDone is set, so the wait loop ends at once;
    * any exception skips the switch to state 10.
    */
   private final void resetBattleState() {
      try {
         while (!this.isPhaseDone()) {
            Thread.sleep(100L);
         }

         this.state = 10;
      } catch (Exception e) {
      }
   }

   public final void setStateExit() {
      this.state = 16;
   }

   /**
    * Waits until every unit in turnOrder passes canRespond. On the first frame that holds, any
    * pending entry event is spawned, and on the 11th such frame the bonuses are recomputed and
    * finishScene runs.
    */
   public final void checkBattlersReady() {
      this.isStateDone = true;

      for (int i = 0; i < this.battlerCount; i++) {
         if (!this.turnOrder[i].canRespond()) {
            this.isStateDone = false;
         }
      }

      if (this.isStateDone && this.counterValue == 0) {
         if (enemyPending) {
            enemyPending = false;
            // A pending monster entry is raised from the first unit in actionOrder toward the
            // second, with battlers[1] as the target list.
            this.battlers[this.actionOrder[0]].spawnEvent(1, 112, 1, this.battlers[this.actionOrder[1]], new BattleUnit[]{this.battlers[1]});
         }

         if (allyPending) {
            allyPending = false;
            this.battlers[this.actionOrder[1]].spawnEvent(1, 112, 1, this.battlers[this.actionOrder[0]], new BattleUnit[]{this.battlers[0]});
         }
      }

      if (this.isStateDone) {
         this.counterValue++;
         this.updateEffects();
         if (this.counterValue > 10) {
            this.counterValue = 0;
            this.applyHpBonus();
            this.finishScene();
         }
      }
   }

   /**
    * Left type 0 against right type 1 with battlers[0].counter 3 and selectedIndex 0 gives left
    * 100 + 30 - 20 + 20 = 130 and right 100 - 30 = 70.
    */
   public final void applyHpBonus() {
      hpBonusValues[0] = 100;
      hpBonusValues[1] = 100;
      this.applyAdvantage(this.battlers[0].type, this.battlers[1].type);
      this.checkLowHp();
      this.bonusLeft(selectedIndex);
      this.bonusRight(selectedIndex);
   }

   // type advantage: the favoured side gains 30, the other loses 30
   public final void applyAdvantage(int leftType, int rightType) {
      // Each type beats one type and loses to another in the cycle 0, 1, 4, 2, 3, back to 0; equal
      // types and types outside 0 to 4 leave both values unchanged.
      switch (leftType) {
         case 0:
            if (rightType == 1) {
               hpBonusValues[0] += 30;
               hpBonusValues[1] -= 30;
            }

            if (rightType == 3) {
               hpBonusValues[0] -= 30;
               hpBonusValues[1] += 30;
            }
            break;
         case 1:
            if (rightType == 4) {
               hpBonusValues[0] += 30;
               hpBonusValues[1] -= 30;
            }

            if (rightType == 0) {
               hpBonusValues[0] -= 30;
               hpBonusValues[1] += 30;
            }
            break;
         case 2:
            if (rightType == 3) {
               hpBonusValues[0] += 30;
               hpBonusValues[1] -= 30;
            }

            if (rightType == 4) {
               hpBonusValues[0] -= 30;
               hpBonusValues[1] += 30;
            }
            break;
         case 3:
            if (rightType == 0) {
               hpBonusValues[0] += 30;
               hpBonusValues[1] -= 30;
            }

            if (rightType == 2) {
               hpBonusValues[0] -= 30;
               hpBonusValues[1] += 30;
            }
            break;
         case 4:
            if (rightType == 2) {
               hpBonusValues[0] += 30;
               hpBonusValues[1] -= 30;
            }

            if (rightType == 1) {
               hpBonusValues[0] -= 30;
               hpBonusValues[1] += 30;
            }
            break;
         default:
      }
   }

   /**
    * Adds 20 when the favoured type matches the unit on that side.
    */
   public final void bonusLeft(int type) {
      if (type == this.battlers[0].type) {
         hpBonusValues[0] += 20;
      }
   }

   public final void bonusRight(int type) {
      if (type == this.battlers[1].type) {
         hpBonusValues[1] += 20;
      }
   }

   /**
    * Moves the left value by 10 per step of counter away from 5: counter 3 costs 20 and counter 7
    * adds 20. The warning shows only while moodWarningPending is set.
    */
   public final void checkLowHp() {
      int mood = this.battlers[0].counter;
      hpBonusValues[0] -= (5 - mood) * 10;
      if (this.battlers[0].counter < 5 && this.moodWarningPending) {
         this.moodWarningPending = false;
         this.showWarning("Hưng phấn giảm, lực sát thương giảm, hãy kịp thời bổ sung hưng phấn cho Yêu Thú!");
      }
   }

   /**
    * hasExitScript is false here. In state 17 a pending swap runs the state 11 wait, otherwise a
    * new player turn begins with turnEnded set; from state 16 the countdown leads back to the
    * player turn. Inputs are cleared in every case.
    */
   public final void finishScene() {
      ScriptRunner.getInstance().update(this.stage);
      if (this.hasExitScript()) {
         this.startExitScript();
      } else if (this.state == 17) {
         if (retreated) {
            retreated = false;
            this.startTimer();
         } else {
            this.playerAll = false;
            this.state = 0;
            this.markTurnEnded();
         }
      } else {
         this.startCountdown();
      }

      this.clearInputs();
   }

   public final void setStateNext() {
      this.state = 17;
   }

   /**
    * Marks the active GameScene and starts the curtain intro; loaded remembers whether that scene
    * was already active.
    */
   public void resetBattle() {
      this.moodWarningPending = true;
      this.playerAll = true;
      inBattle = false;
      loaded = GameScene.getInstance().active;
      if (!GameScene.getInstance().active) {
         GameScene.getInstance().active = true;
      }

      this.resetIntro();
   }

   /**
    * Drops key presses made while units were settling, so they do not act on the next phase.
    */
   private final void clearInputs() {
      KeyState.getInstance().reset();
   }

   /**
    * Clears turn and command flags and battlerCount; the marked sort rebuilds actionOrder on the
    * next draw.
    */
   private final void resetState() {
      this.resetCommand();
      this.clearTurnEnded();
      this.markSortDirty();
      this.battlerCount = 0;
      this.activeIndex = -1;
      hpBonusValues[0] = 100;
      hpBonusValues[1] = 100;
   }

   /**
    * Loads each pet slot whose id is not -1 and registers it with the cursor; the active pet takes
    * battlers[0], falling back to slot 0 when no pet is active.
    */
   public final void loadParty(boolean reload) {
      PetCenter pets = PetCenter.getInstance();
      int[] petIds = pets.getPetIds();
      int teamCount = pets.getPetCount();
      this.cursor.petCount = 0;

      for (int i = 0; i < teamCount; i++) {
         if (petIds[i] != -1) {
            this.heroes[i].loadData(petIds[i], reload);
            this.cursor.addEntity(this.heroes[i]);
         }
      }

      if (pets.getActivePetId() != -1) {
         this.heroes[pets.getActivePetId()].tickLevel();
         this.heroes[pets.getActivePetId()].setFought(true);
         this.battlers[0] = this.heroes[pets.getActivePetId()];
      } else {
         PetCenter.setActiveId(0);
         this.heroes[pets.getActivePetId()].tickLevel();
         this.heroes[pets.getActivePetId()].setFought(true);
         this.battlers[0] = this.heroes[0];
      }

      // Runs after setupBattle, so an isReady2 hero's type replaces the favoured type taken from
      // the stage value.
      if (this.heroes[pets.getActivePetId()].isReady2()) {
         selectedIndex = this.heroes[pets.getActivePetId()].type;
      }

      this.currentPetIndex = pets.getActivePetId();
   }

   /**
    * Loads each filled rule slot, marks its database value 14 as seen, and puts the rule's
    * selected monster in battlers[1]; battlerCount is always 2 afterwards.
    */
   private final void loadMonsters() {
      BattleRules rules = BattleRules.getInstance();
      int count = rules.findEmptySlot();
      this.cursor.enemyCount = 0;

      for (int i = 0; i < count; i++) {
         PetCenter.getInstance().markSeen(Database.getInstance().getRecord(1, rules.getSlot(i)).getValue(14));
         this.monsters[i].load(rules.getSlot(i), i);
         this.cursor.addEntity(this.monsters[i]);
      }

      // With only one monster, it is added to the cursor a second time.
      if (count == 1) {
         this.cursor.addEntity(this.monsters[0]);
      }

      this.battlers[1] = this.monsters[BattleRules.getSelectedIndex()];
      this.battlerCount = 2;
   }

   /**
    * Must follow any change to battlers, since drawing and shaking go through turnOrder.
    */
   public final void resetTurnOrder() {
      System.arraycopy(this.battlers, 0, this.turnOrder, 0, this.battlerCount);
   }

   /**
    * Swaps the pet on the field: its bonus, shown value and mood warning are reset, and
    * currentPetIndex follows it.
    */
   public void selectHero(int index) {
      PetCenter.setActiveId(index);
      this.heroes[index].tickLevel();
      this.heroes[index].setFought(true);
      this.battlers[0] = this.heroes[index];
      this.resetTurnOrder();
      hpBonusValues[0] = 100;
      this.moodWarningPending = true;
      this.currentPetIndex = index;
      MenuCursor.displayedValue0 = 100;
      if (this.heroes[index].isReady2()) {
         selectedIndex = this.heroes[index].type;
      }
   }

   /**
    * Swaps the monster on the field and resets its bonus and shown value.
    */
   public void selectMonster(int index) {
      this.battlers[1] = this.monsters[index];
      this.resetTurnOrder();
      hpBonusValues[1] = 100;
      MenuCursor.displayedValue1 = 100;
   }

   public int findLiveHero() {
      for (int i = 0; i < this.heroes.length; i++) {
         if (this.heroes[i].isAlive()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Also stores the found index in BattleRules as its selected index.
    */
   public int findLiveMonster() {
      for (int i = 0; i < this.monsters.length; i++) {
         if (this.monsters[i].isAlive()) {
            BattleRules.setSelectedIndex(i);
            return i;
         }
      }

      return -1;
   }

   public void saveTeamHpMp() {
      for (int i = 0; i < PetCenter.getInstance().getPetCount(); i++) {
         this.heroes[i].saveHpMp();
      }
   }

   // an item given to a pet from the team panel (BattleScene.useItem loaded it): the pet on the
   // field uses it in its turn, a pet of the team off the field gets it at once
   public final void onItemUsed() {
      // Pets with stats[0] at 2 apply the item in stats[16]; setting stats[0] to 5 keeps the same
      // item from being applied on a later call.
      for (int i = 0; i < PetCenter.getInstance().getPetCount(); i++) {
         if (this.heroes[i] != this.battlers[0] && this.heroes[i].stats[0] == 2) {
            this.heroes[i].applyItem(this.heroes[i].stats[16]);
            this.heroes[i].stats[0] = 5;
            this.heroes[i].saveHpMp();
         }
      }
   }

   /**
    * Loops over a fixed five heroes and five monsters, the sizes create allocates.
    */
   public void clearAllBattle() {
      for (int i = 0; i < 5; i++) {
         this.heroes[i].clearAll();
      }

      for (int i = 0; i < 5; i++) {
         this.monsters[i].reset();
      }

      for (int i = 0; i < this.battlers.length; i++) {
         this.battlers[i] = null;
      }

      if (this.sceneObjects != null) {
         for (int i = 0; i < this.sceneObjects.length; i++) {
            this.sceneObjects[i] = null;
         }
      }

      for (int i = 0; i < effects.length; i++) {
         effects[i].reset();
      }

      for (int i = 0; i < this.turnOrder.length; i++) {
         this.turnOrder[i] = null;
      }

      this.cursor.reset();
      // The cursor is dropped here and fetched again by setupBattle for the next battle.
      this.cursor = null;
      if (dialog != null) {
         dialog = null;
      }

      loaded = true;
   }

   public final EffectPlayer[] getEffects() {
      return effects;
   }

   /**
    * True when none of the shared effect players is active.
    */
   public final boolean allEffectsDone() {
      for (int i = 0; i < effects.length; i++) {
         if (effects[i].isActive()) {
            return false;
         }
      }

      return true;
   }

   private final void updateEffects() {
      for (int i = 0; i < effects.length; i++) {
         if (effects[i].isActive()) {
            effects[i].update();
         }
      }
   }

   private final void drawEffects(Graphics g) {
      for (int i = 0; i < effects.length; i++) {
         if (effects[i].isActive()) {
            effects[i].render(g);
         }
      }
   }

   private final void drawNothing(Graphics g) {
   }

   /**
    * Builds the screen lazily; exitScene nulls instance so the next call builds a fresh one.
    */
   public static final BattleScreen getInstance() {
      if (instance == null) {
         instance = create();
      }

      return instance;
   }

   /**
    * The stage value is split here, before loadParty may override selectedIndex.
    */
   private final void setupBattle(int stage) {
      this.cursor = MenuCursor.getInstance();
      // a script that started the battle keeps running on the map's script view
      this.stage = this.app.mainScene.sceneScript;
      // the stage value packs the background type and the favoured type
      selectedIndex = stageIndexValue % 10;
      bgType = stageIndexValue / 10;
      this.levelDone = false;
      this.expDone = false;
   }

   /**
    * Five hero and five monster objects are made up front and reused by every battle of this
    * instance.
    */
   private static BattleScreen create() {
      BattleScreen screen = new BattleScreen();
      screen.app = App.getInstance();
      screen.heroes = new BattleScene[5];

      for (int i = 0; i < 5; i++) {
         screen.heroes[i] = new BattleScene(screen);
      }

      screen.monsters = new CombatActor[5];

      for (int i = 0; i < 5; i++) {
         screen.monsters[i] = new CombatActor(screen);
      }

      // The array is static and made once, but its players are replaced on each create.
      if (effects == null) {
         effects = new EffectPlayer[3];
      }

      screen.battlers = new BattleUnit[2];
      screen.turnOrder = new BattleUnit[2];

      for (int i = 0; i < effects.length; i++) {
         effects[i] = new EffectPlayer();
      }

      return screen;
   }

   private BattleScreen() {
   }

   /**
    * Three frames in state 8 before the player turn.
    */
   private final void startCountdown() {
      this.state = 8;
      this.timer = 3;
   }

   /**
    * Decrements before testing: a timer of 3 reports done on the third call.
    */
   private final boolean isCountdownDone() {
      return --this.timer <= 0;
   }

   /**
    * With no exit script the countdown returns to the player turn; the state check is true here
    * since this runs in state 8.
    */
   private final void updateCountdown() {
      this.updateAll();
      if (this.isCountdownDone()) {
         if (this.hasExitScript()) {
            this.startExitScript();
         } else if (this.state != 0) {
            this.returnToMap();
         }
      }
   }

   /**
    * Six frames in state 11 before finishWait.
    */
   public final void startTimer() {
      this.state = 11;
      this.timer = 6;
   }

   private final void updateWait() {
      this.updateAll();
      if (this.isCountdownDone()) {
         this.finishWait();
      }
   }

   /**
    * A pending monster goes to state 16 to settle first; otherwise the enemy phase picks its next
    * actor.
    */
   private final void finishWait() {
      if (enemyPending) {
         this.state = 16;
      } else {
         this.state = 1;
         this.pickEnemyOrder();
      }
   }

   /**
    * Returns false here, so finishScene and updateCountdown take their other branches.
    */
   public boolean hasExitScript() {
      return false;
   }

   /**
    * Replaces the shared dialog with a popup; showWarning passes 30 instead of 15.
    */
   public final void showTip(String text) {
      dialog = DialogBox.getInstance(this);
      dialog.showPopup(text, 15);
   }

   public final void showWarning(String text) {
      dialog = DialogBox.getInstance(this);
      dialog.showPopup(text, 30);
   }

   public final boolean isDialogClosed() {
      return dialog == null;
   }

   /**
    * State 7 steps the running script each frame until it stops.
    */
   private final void startExitScript() {
      this.state = 7;
   }

   /**
    * When the script stops, a new player turn begins and onReset runs.
    */
   private final void updateExit() {
      this.updateAll();
      ScriptRunner runner = ScriptRunner.getInstance();
      runner.step();
      if (!runner.isRunning()) {
         this.returnToMap();
         this.onReset();
      }
   }

   public static void setStageIndex(int stage) {
      stageIndexValue = stage;
   }

   public boolean isPaused() {
      return this.state == 15;
   }

   /**
    * Saves the current state and opens the shop, which state 15 renders every frame.
    */
   public void pause() {
      this.savedState = this.state;
      this.state = 15;
      screenManager = ScreenManager.getInstance();
      screenManager.openShop(new ShopItemList(), null, 3);
   }

   /**
    * Restores the saved state and notifies the active unit again.
    */
   public void resume() {
      this.state = this.savedState;
      this.reloadState();
      screenManager = null;
   }

   public void reloadState() {
      this.notifyActive();
   }

   public void render(Graphics g) {
      this.renderState(g);
   }

   public void onHide() {
      this.app.pauseGame();
   }

   /**
    * Only stores the key state; nothing in this class reads keyHandler or touchHandler.
    */
   public void handleKeys(KeyState keys) {
      this.keyHandler = keys;
   }

   public void handlePointer(SoftKeyPad pad) {
      this.touchHandler = pad;
   }
}
