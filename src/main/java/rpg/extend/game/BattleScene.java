/*
 * Runs the player's pet in battle. loadData copies the pet's stats out of PetCenter, and most
 * other methods read `data`, so it must be called first. clearAll sets `data` back to null. A menu
 * state machine in state2 uses 0 for the skill list, 2 for the command panel, 3 for the item list
 * and 4 for a selection phase, with -1 meaning no menu. changeState pushes the old state2 onto a
 * four-slot stack, and the right soft key or onFinish pops it to go back. Menu picks arrive
 * through onResult. The static pendingSelect flag lets onPrepareTurn replay the last pick through
 * updateByPhase.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import rpg.basic.db.RecordTable;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.gameUI.ScreenManager;
import rpg.extend.gameUtils.SelectionPanel;

public class BattleScene extends BattleUnit
   implements SceneListener
   {
      
   App manager;
   
   /**
    * Current menu state, read by onPrepareTurn, handleState and drawHud. It is -1 after clearState
    * or prepareSwitch, so none of those switches act on it.
    */
   private int state2;
   
   /**
    * Static, so it is shared by every instance; the only write here is in resetCounter.
    */
   private static int sceneCounter;
   
   /**
    * onIdle reads only index 1, as the wait after a skill whose frame is not aligned.
    */
   public static final int[] defaultCounts = { 3, 3, 3, 3, 3, 3 };
   
   SelectionPanel dialog;
   
   /**
    * Holds earlier state2 values so that backing out of a menu can reopen the one before it.
    */
   private StateStack stateStack = new StateStack(4);
   
   public Pet data;
   
   private boolean fightMode;
   
   /**
    * Experience needed for the next level, taken once in loadData.
    */
   private int baseExp;
   /**
    * Starts at the pet's stored experience and grows by each amount passed to addExp.
    */
   private int totalExp;

   private boolean fought;
   
   /**
    * Only the most recent amount given to addExp; it is not a running sum.
    */
   private int gainedExp; 
   
   /**
    * Copy of maxHp taken at load time, used by shouldEndTurn.
    */
   private int maxHpValue;
   
   /**
    * Chooses the branch of updateByPhase that replays a pick; onFinish sets it back to 0.
    */
   private int phase2 = 0;
   
   /**
    * Set to 4 by the escape command; in updateByPhase, 3 reopens the menu and 4 escapes again.
    */
   private int endCode = 0;
   
   /**
    * Skill id from the last selectSkill, replayed when phase2 is 1.
    */
   private int skillIndex = 0;
   
   /**
    * Item value read from the buffer by useItem; updateByPhase passes it back to hasItem and
    * useItem.
    */
   private int selectedIdx = 0;

   /**
    * Phase remembered when key 16 was pressed, restored while pendingSelect is set.
    */
   private int savedIdx = 0;
   
   /**
    * Static, so one flag is shared by every BattleScene instance.
    */
   private static boolean pendingSelect = false;
   
   protected final void targetOpponent(){
        owner = scene.battlers[1];
   }
   
   protected final void targetSelf(){
        owner = scene.battlers[0];
   }
   
   protected final void onStatusExpired(int status){
   
        data.getStats();
   }
   
   /**
    * Only state 2, the command panel, and state 4, the selection phase, do work each turn; other
    * states do nothing here.
    */
   protected void onPrepareTurn()
   {
   
      switch (state2)
      {
        
      	 case 2:
      	 
      	   processPending();
      	   
      	   break;   
         case 4:
            handleInput();
            break;
      
      }
   
   }
   
   private final void processPending(){
    if (isPendingSelect()){
        
        updateByPhase();
        return;
        
    }
   
   }
   
   public static void resetCounter()
   {
      sceneCounter = 0;
   }
   
   /**
    * While pendingSelect is set, the saved phase is restored and no keys are read. Otherwise the
    * right soft key steps back one menu, and key 16 confirms and records the phase.
    */
   private final void handleInput()
   {
      if (pendingSelect){
        
        phase = savedIdx;
        refreshScene();
        return;
        
      }
      
      if (App.isRightSoftPressed())
      {
         handleStateStack();
      }
      
      switch (KeyState.getInstance().getCurrentKey()){
        
        case 16:
           refreshScene();
           //   - Lưu vị trí vừa chọn.
           savedIdx = phase;
           
           break;
        default:
         break;
      }
      
     // The key state is cleared after every pass, so a key press is handled by one call only.
     KeyState.getInstance().reset();
   
   }
   
   /**
    * The stack is emptied and state2 is set to -1 before changeState pushes it. The stack then
    * holds only -1, so backing out of the command panel that opens here pops -1 and undoes the
    * scene's last action.
    */
   protected void onMiss()
   {
   
      clearStates();
      
      clearState();
      
      changeState(0x02);
   
   }
   
   public final void clearState()
   {
   
      state2 = -1;
      
      refreshIfReady();
   
   }
   
   /**
    * The push comes first so the state being left can be popped later. A value other than 0, 2, 3
    * or 4 still pushes, but changes nothing.
    */
   private final void changeState(int state)
   {   
      // - Đẩy trạng thái hiện tại vào stack để có thể quay lại.
      pushState();
      
      switch (state)
      {
       
         case 0:
            enterMenuState();
            break;
         case 2:
            enterPickState();
            break;
         case 3:
            enterItemState();
            break;
         case 4:
            enterSelect();
            break;
      
      }
   
   }
   
   private final void enterSelect()
   {
   
      state2 = 4;
      resetPhase();
   
   }
   
   /**
    * Re-enters the popped state without pushing, so each step back shrinks the stack by one. For
    * item state 3, notifyPlayer runs before the list is rebuilt.
    */
   private final void handleStateStack()
   {
   
      switch (popState())
      {
      
         case -1:
            if(isInvulnerable()){
            
                refreshIfReady();
            }
            
            closeBattleUI();
            
            break;
            
         case 0:
            enterMenuState();
            break;
            
         case 2:
            enterPickState();
            break;
            
         case 3:
            notifyPlayer();
            
            enterItemState();
            break;
            
         case 4:
            enterSelect();
            break;
      }
      
   }
   
   private final void notifyPlayer(){
    // Gives stats[16] back to PetCenter's item store.
    PetCenter.getInstance().addItemsIncremental(stats[16]);
   }
   
   private final void closeBattleUI()
   {
   
      scene.undoLastAction();
   
   }
   
   private final void enterPickState()
   {
   
      state2 = 0x02;
      
      openEquipDialog();
   
   }
   
   private final void enterItemState()
   {
   
      state2 = 3;
      openItemDialog();
   
   }
   
   private final void enterMenuState()
   {
      state2 = 0;
      openSkillDialog();
   }
   
   public void startRun()
   {
   
      super.startRun();
      delay = 5;
   
   }
   
   /**
    * stats[2] = 1 marks a strike as pending; handleState checks that flag and calls onStrike.
    */
   public void onMove()
   {
   
      stats[2] = 1;
      delay = 0x03;
      visible = false;
      onFightTick();
     
   }
   
   public void startRecover()
   {
   
      super.startRecover();
      delay = 0x03;
      onFightTick();
   
   }
   
   public void onFightTick()
   {
   
   }
   
   /**
    * The record id of the current skill is kept in stats[12].
    */
   public void onIdle()
   {
      int recordId = stats[12];
      
      if (BattleRules.isSpecialSkill(recordId) )
      {
         scene.showBorderOn();
      }
      
      // Aligned frames wait 5 ticks and blank the screen; other frames wait defaultCounts[1],
      // which is 3.
      if(isAlignedFrame(recordId)){
            delay = 5;
            
            BattleScreen.getInstance().enableBlank();
        
      }else{

            delay = defaultCounts[1];
      }
      
      playAnimation(lookupTable(0));
      
      stats[2] = 1;
      
      RecordTable record = Database.getInstance().getRecord(3, recordId);
      
      // The MP cost in record value 10 is taken only when mp covers it; otherwise mp stays as it
      // is.
      if (mp >= record.getValue(10)){
      
        mp -= record.getValue(10);
      
      }
      
      // Summon-type skills heal the pet by the same random bonus they store in defenseBonus.
      if (isSummonType(record.getValue(5))){
        defenseBonus = 1 + DrawUtil.randomInt(2, true);
        
        hp += defenseBonus;
      }
     
      }
   
   protected void onStrike()
   {
   
      stats[2] = 2;
      delay = 0;
      
      // Positions use 10-bit fixed point. For example, a GameData.count of 240 gives 12 pixels,
      // added as 12288.
      posX += (GameData.count / 20) << 10;
   
   }
   
   /**
    * Resets rank to 0 so the next run of onPrepare starts at the first part of the skill
    * animation.
    */
   protected void onSkillEnd()
   {
   
      stats[2] = 0;
      delay = 0;
   
      rank = 0;
      
      startActions();
   
      if (stats[12] != 0)
      {
      
         spawnEvent(0x02, 0x70, 0x03, this, new BattleUnit[]{ this });
      
      }
      
      applyPoisonDamage();
   
   }
   
   /**
    * Each call moves rank one step through the skill record's parts: animation ids come from value
    * 15 and part ids from value 16. While rank is below the part count, delay becomes that part's
    * frame count. With 3 parts, calls at rank 0, 1 and 2 play parts. From rank 3 on, each call
    * waits 5 ticks and retreats once the scene's effects are done.
    */
   protected void onPrepare()
   {
   
      RecordTable record = Database.getInstance().getRecord(3, stats[12]);
      
      int[] animIds = record.getValues(15);
      
      int[] partIds = record.getValues(16);
      
      int damage = (record.getValue(12) / 100) * power - (owner.defense * 4 / 5);
    
      record.getValue(5);
      
      if (rank < partIds.length)
      {
      
         // For these five animation indices, rank 0 plays the unit's own animation 1 instead of
         // the record's first part.
         if (animation.index == 51 || animation.index == 65 || animation.index == 79
            || animation.index == 93 || animation.index == 107)
         {
            if (rank == 0)
            {
            
               playAnimation(0x01);
               delay = animation.getPartCount(0x01);
            
            }
            else
            {
            
               playAnimation(0x00);
               delay = SpriteAnimation.get(animIds[rank]).getPartCount(partIds[rank]);
            
            }
         
         }
         else
         {
            delay = SpriteAnimation.get(animIds[rank]).getPartCount(partIds[rank]);
         }
      
         rank++;
      
      }
      else
      {
      
         rank++;
         delay = 5;
         playAnimation(0x00);
      
         if (scene.allEffectsDone())
         {
         
            startRetreat();
         
         }
      
      }
   
      if (rank > 1)
      {
      
         if (damage <= 0)
         {
            int extra = 2;
      
         }
      
      }
   
   }
   
  /**
   * Snaps to the target point and stops all motion.
   */
  public void resetPosition()
  {
   
      posX = targetX;
      posY = targetY;
      velX = 0;
      velY = 0;
   
   }
   
   public void onRetry()
   {
   
     playAnimation(0x03);
      delay = 0x09;
      
      // The 9-tick delay is also passed to setShake as its first argument, so both use the same
      // length.
      setShake(delay, 0x03);
      state = 4;
   
   }
   
   public void onResult(int result)
   {
      clearDialog();
      
      handleState(result);
   
   }
   
   /**
    * A finished unit returns to idle at its target point. Otherwise the previous menu is popped,
    * phase2 is cleared and the scene resumes.
    */
   public void onFinish()
   {
      clearDialog();
      
      if (isFinished())
      {
         resetPosition();
      
         resetToIdle();
   
      }
      else
      {
      
         handleStateStack();
      
      phase2 = 0;
      
         scene.resume();
      
      }
   
   }
   
   public final void clearDialog()
   {
   
      dialog = null;
   
   }
   
   // - Hưng phấn dưới 5: sát thương giảm (BattleScreen.checkLowHp), hiện biểu tượng cảnh báo.
   public final boolean hasWarning()
   {
      return counter < 5;
   }
   
   // - Yêu thú được chọn để vào trận: đứng yên tại chỗ, chưa có lệnh nào, không mở menu.
   public final void prepareSwitch()
   {
      clearStates();
      clearDialog();
      state2 = -1;
      stats[0] = 5;
      resetMotion();
      resetToIdle();
   }
   
   /**
    * The argument is the index picked in the open list. States 4 and -1 ignore it. After the
    * action runs, a strike flagged in stats[2] is started.
    */
   private final void handleState(int state)
   {  
   
      switch (state2)
      {
      
         case 0:
            selectSkill(state);
            break;
         case 2:
            handleSubmenu(state);
            break;
         case 3:
            useItem(state);
            break;
      
      }
      
      if (stats[2] == 1)
      {
         onStrike();
      }
   
   }
   /**
    * Index 0 opens skills and 2 opens items. Index 1 saves the team's HP and MP, opens the pet
    * panel and switches App to state 4. Index 3 idles, pauses and steps back. Index 4 escapes.
    */
   private final void handleSubmenu(int index)
   { 
   
      switch (index)
      {
      
         case 0:
         
            trySkill();
            
            break;
            
         case 1:
            BattleScreen.getInstance().saveTeamHpMp();
            ScreenManager.openPetPanel(2);
            
            App.getInstance().setState(4);
            break;
            
         case 2:
            BattleScreen.getInstance().saveTeamHpMp();
            tryItemOrAttack();
            break;
            
         case 3:
            openMenu();
            
            scene.pause();
            
            handleStateStack();
                        
            break;
            
         case 4:
            endCode = 4;
            startEscape();
            break;
      
      }
   
   }
   
   public final void openMenu()
   {
   
      setIdle();
   
   }
   
   private final void startEscape()
   {
   
      setWaiting();
 
      // The scene state is set before act() so that act sees the escape.
      scene.state = 1;
      
      act();
   
   }
   
    protected void refreshScene()
   {
   
      super.refreshScene();
   }
   
   /**
    * The item list opens only when PetCenter has buff entries and the pet can be targeted.
    * Otherwise the command panel reopens without a push.
    */
   private final void tryItemOrAttack()
   {
   
      if (PetCenter.getInstance().countBuffEntries() > 0 && canBeTargeted())
      {
         changeState(3);
      }
      else
      {
         enterPickState();
      }
   
   }
  
   private final void trySkill()
   {
      if (isTargetable())
      {
         changeState(0);
      }
      else
      {
         enterPickState();
      }
   }
   
   /**
    * The argument is a position in the passive skill list, not a skill id; the skill loads at the
    * pet's current level.
    */
   private final void selectSkill(int index)
   {
   
   int skillId = data.getPassiveSkillIndices()[index];
   
      skillIndex = skillId;
      
      loadSkill(skillId, data.getLevel());
      
      refreshAfterAction();
   
   }
   
   public final void useItem(int index)
   {
      PetCenter center = PetCenter.getInstance();
   byte eData;
   center.getBuff();
      byte[] items = center.getBufferA();
     center.getBuffLengthA();
      
      // The argument indexes PetCenter's buffer A; the byte found there is the item used and then
      // removed from the store.
      eData = items[index];
      
      selectedIdx = eData;

      loadItem(eData);
      
      center.removeItemsIncremental(eData);
      
     refreshAfterAction();
      
      dialog = null;
      
   }
   
   public final void refreshAfterAction()
   {
      refreshScene();
   }
   
   private final void openEquipDialog()
   {
   
      dialog = SelectionPanel.getInstance(this);
      dialog.openMenu();
   
   }
      
   /**
    * Each skill is enabled or greyed by canUseSkill, and the list opens in mode 2.
    */
   private final void openSkillDialog()
   {
   
      Database db = Database.getInstance();
   
      int[] skillIds = data.getPassiveSkillIndices();
   
   int length = skillIds.length;
      boolean[] enabled = new boolean[length];
   
      for (int idx = 0; idx < length; idx++)
      {
         enabled[idx] = canUseSkill(db.getRecord(3, skillIds[idx]), skillIds[idx]);
      }
      
      dialog = SelectionPanel.getInstance(this);
      dialog.setItems(skillIds, null, enabled, 2);
   
   }
   
   /**
    * A skill that costs no MP is always usable, even while stunned. Otherwise stunning blocks it,
    * and MP must reach the cost: a cost of 10 with mp 8 returns false.
    */
   public boolean canUseSkill(RecordTable record, int index)
   {
   
      if (record.getValue(10) == 0)
      {
         return true;
      }
      
      if (isStunned())
      {
         return false;
      }
      
      if (mp >= record.getValue(10))
      {
         return true;
      }
      
   return false;
   }
   
   private final void openItemDialog()
   {
   
      PetCenter center = PetCenter.getInstance();
   
   center.getBuff();
      byte[] items = center.getBufferA();
      int count = center.getBuffLengthA();
   
      Database db = Database.getInstance();
      String[] names = new String[count];
      int[] ids = new int[count];
      int[] counts = new int[count];
   
      // The loop stops at the first buffered item whose count is not above zero, so later entries
      // are left out.
      for (int idx = 0; idx < count && center.getItemCount(items[idx]) > 0; idx++)
      {
      
         RecordTable record = db.getRecord(0x02, items[idx]);
         ids[idx] = items[idx];
         names[idx] = record.getName(0x01).trim();
         
         counts[idx] = center.getItemCount(items[idx]);
      
         if (counts[idx] <= 0)
         {
            idx--;
         }
      
      }
      
      dialog = SelectionPanel.getInstance(this);
      // The list opens in mode 3 with ids and counts; the names are not passed.
      dialog.setItems(ids, counts, null, 3);
   
   }
   
   /**
    * Detaches the dialog's listener before dropping it.
    */
   public void onAfterTurn()
   {
      
      if (dialog != null){
      
        dialog.clearListener();
        
        dialog = null;
      
      }
   
   }
   
   private final void pushState()
   {
      stateStack.push(state2);
   }
   
   private final int popState()
   {
      return stateStack.pop();
   }
   
   private final void clearStates()
   {
      stateStack.clear();
   }
   
   public void playAnimation(int index){
   
            setAnimation(index);
    
   }
   
   protected void drawHud(Graphics g)
   {
   
         switch (state2)
         {
         
            // Case 2 has no break, so the command panel draws the dialog just as the skill and
            // item states do.
            case 2:
            int x = getFixedX() >> 10;
            
            case 0:
            case 3:
               
               draw(g);
               break;
         
         }
   
   }
   
   public void draw(Graphics g){
        if (dialog == null){
            return;
        }
        
        dialog.render(g);
   }
  
   protected boolean isEnemy()
   {
      return visible && !BattleScreen.allyPending;
   }
  
   public void onAfterHit()
   {
   
      onAfterDraw();
   
      active = true;
   
   }
   
   public void refreshIfReady()
   {
      if (isInvulnerable())
      {
         resetToIdle();
      }
   }
  
   protected boolean notBusy()
   {
      return !isDead();
   }
   
   /**
    * Stores HP and MP into the pet first. A dead pet gets null instead of level-up text for
    * gainedExp.
    */
   protected String[][] getMenuItems(int count)
   {
   
      onAfterDraw();
       
      saveHpMp();
      if (!isDead())
      {
         return data.levelUp(gainedExp);
         
      }
   
      return null;
   
   }
   
   /**
    * Each call also adds gainedExp to the pet, so calling it twice credits the experience twice;
    * it returns null when nothing was gained.
    */
   public final String[][] buildExpMessage()
   {
   
      if (gainedExp == 0)
      {
      return null;
      }
   
      String[][] lines = new String[1][1];
      lines[0][0] = new StringBuffer().append(data.getName()).append("Nhận được").append(gainedExp).append("Kinh nghiệm").toString();
   
      data.addExperience(gainedExp);
   
      return lines;
   }
   
   public void onAfterDraw()
   {
   
      if (stats[0] == 2)
      {
      
         notifyPlayer();
      
      }
   
   }
  
   public final void saveHpMp()
   {
      data.setHp(hp);
      data.setMp(mp);
   }
 
   protected void changeHp(int amount)
   {   
      super.changeHp(amount);
   }
 
   protected int getDefaultTarget()
   {
      return BattleScreen.hpBonusValues[0x00];
   }
   
   protected int getEndX()
   {
      // Offset by GameData.index / 50 pixels; an index of 300 gives 6 pixels, or 6144 in fixed
      // point.
      return posX + (GameData.index / 50 << 10);
   }
   
   protected int getEndY()
   {
      return posY + (GameData.index / 50 << 10);
   }
   
   protected int getHitX()
   {
      return posX;
   }
   
   protected int getHitY()
   {
      return posY;
   }
   
   protected int getStartX()
   {
      // 25600 is 25 pixels and 10240 is 10 pixels in 10-bit fixed point.
      return posX + 25600;
   }
   
   protected int getStartY()
   {   
      return posY + 10240;
   }
  
   protected void onSpecialReady()
   {   
      scene.startBattle();
   
   }
   
   /**
    * Always false outside fight mode. In fight mode, a successful rollSkillChance returns true;
    * otherwise a roll of randomInt(10, true) below 6 does.
    */
   public boolean isReady()
   {
      if (fightMode)
      {
         if (data.rollSkillChance())
         {
         return true;
         }
         return DrawUtil.randomInt(10, true) < 6;
      }
   
      return false;
   
   }
    
   public void onTurn()
   {
      refreshPosition();
   }
   
   protected void onDie()
   {
      scene.setCommandAuto();
   
   }
   
   protected String getDisplayName()
   {
   
      return data.getName();
   
   }
  
   public final boolean hasFought()
   {
      return fought;
   }
   
   public final void setFought(boolean value)
   {
      fought = value;
   }
   
   public int getBaseExp()
   {
   return baseExp;
   }
   
   public int getGainedExp()
   {
      return gainedExp;
   }
   
   public int getTotalExp()
   {
      return totalExp;
   }
   
   /**
    * Calling addExp(30) twice leaves gainedExp at 30 and raises totalExp by 60.
    */
   public void addExp(int amount)
   {   
      gainedExp = amount;
      
       totalExp += gainedExp;
   }
   
   public boolean isReady2()
   {
      return data.isReady();
   }
   
   protected boolean hasResistance()
   {
      return data.hasResistance();
   }
   
   protected int getHpValue()
   {   
      return data.getLevel();
   
   }
   
   protected boolean isImmune()
   {   
      return data.isImmune();
   
   }
 
   protected boolean isGuarded()
   {
      return data.isGuarded();
   }
   
   public boolean isAutoBattle()
   {   
      return data.isAutoBattle();
   
   }
   
   protected boolean canRetaliate()
   {
      
      return data.canRetaliate();
   
   }
   
   protected boolean hasTarget()
   {
   
      return data.isAvailable();
   
   }
   
   protected int getTargetIndex()
   {
   
      return data.getTargetIndex();
   
   }
            
   protected int getEncounterId()
   {
   
      return data.getEncounterId();
   
   }
    
   /**
    * After this, any method that reads `data` fails until loadData runs again.
    */
   public final void clearAll()
   {
      data = null;
      animation = null;
   
      dialog = null;
      gainedExp = 0;
   
      hp = 0;
      mp = 0;
   
      setFought(false);
   
   }
   
   public BattleScene(BattleScreen screen)
   {
      super(screen);
   
      manager = App.getInstance();
   
   }

   // - Máu dưới 20% máu tối đa.
   protected boolean shouldEndTurn()
   {
   
      // Integer math: a maxHpValue of 150 gives 3000 / 100 = 30, so hp 29 ends the turn and hp 30
      // does not.
      return hp < (maxHpValue * 20) / 100;
   
   }
   
   /**
    * Every call raises the pet's counter. Unless the pet has a skill for its kind, each call at 15
    * or more costs one friendship, and `counter` is synced to the new value.
    */
   public void tickLevel()
   {
   
      data.incrementCounter();
   
      if (data.hasSkillForKind())
      {
         return;
      }
   
      if (data.getCounter() >= 15)
      {
      
         data.addFriendship(-1);
         
         counter = data.getFriendship();
      
      }
      
   }
   
   public void loadData(int id, boolean fight)
   {
   
      data = PetCenter.getInstance().getPet(id);
   
      int animId = data.getBaseValue();
      
      type = data.getKind();
      animation = SpriteAnimation.load("/res/ani.bin", animId, 2);
   
   // Stat slots: 0 is max HP, 1 max MP, 2 power, 3 defense, 4 rage.
   int[] viewer = data.getStats();
   
      maxHp = viewer[0];
      maxMp = viewer[1];
   
      maxHpValue = maxHp;
      
      layer = data.getSizeClass();
   
      hp = data.getHp();
      mp = data.getMp();
   
      totalExp = data.getExperience();
   
      power = viewer[2];
      defense = viewer[3];
      
      rage = viewer[4];
      counter = data.getFriendship();
   
      baseExp = data.getExpToNextLevel();
   
      int[] bonus = 
         BattleRules.getInstance().getPosA();
   
      fightMode = fight;
      
      // initialize gets the position table from BattleRules before resetMotion clears any
      // movement.
      initialize(bonus);
   
      resetMotion();
   
   }

   public static void setPendingSelect(boolean value){
    pendingSelect = value;
   
   }
   
   public static boolean isPendingSelect(){
   
    return pendingSelect;
   
   }
   
   private boolean hasItem(int index){
   
    return PetCenter.getInstance().getItemCount(index) > 0;
   
   }
   
   /**
    * Replays the last pick. Phase 0 re-dispatches index 0. Phase 1 reloads the saved skill if the
    * pet is targetable, else index 0. Phase 2 idles or escapes by endCode. Phase 3 reuses the
    * saved item while any is left, else index 0.
    */
   private void updateByPhase(){
    
    switch (phase2){
        case 0: 
            handleState(phase2);
            break;
            
        case 1:
            
            if (isTargetable()){
                selectSkill(skillIndex);                
            }else{
                handleState(0);
            }
            break;
            
        case 2:
            switch (endCode){
                case 3: 
                    openMenu();
                    return;
                
                case 4:
                    startEscape();
                    return;
                
            }
            
            break;
            
        case 3:
        
            if (hasItem(selectedIdx))
            {
                useItem(selectedIdx);
            }
            else
            {
                handleState(0);
            }
            break;
   
      }
 
   }
}
