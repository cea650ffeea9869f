/*
 * Plays one battle effect at a time across up to 20 slots, the rows of `frames`. start clears the
 * slots, stores the animation id, part and mode in params[0..2] and runs that mode's setup. update
 * and render then pick their step and drawing by the same mode. In a slot row, [0] is 1 while
 * playing, [2] and [3] are the position, [5] and [7] are per-tick steps, [9] is the current frame
 * and [10] is the frame count. When all slots are done, activeCount becomes -1 and reset turns the
 * player off.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;

public class EffectPlayer
{
   /**
    * start sets this to 0. While it is 1, update skips its work and render calls reset instead of
    * drawing.
    */
   private int phase;
   
   /**
    * Index 0 is the animation id, 1 the part, 2 the mode and 3 the slot limit. Mode 3 also keeps
    * its anchor point in 4 and 5.
    */
   private int[] params = new int[14];

   private BattleUnit target;

   private BattleUnit[] targets;

   private int[][] frames = new int[20][14];
   
   /**
    * Number of slots in use. It becomes -1 once every slot has finished, which stops further end
    * checks.
    */
   private int activeCount;
   
   private boolean active;

   public int spawnRange;

   /**
    * Mode 4 only: how many slots have been revealed so far.
    */
   int visibleCount = 0;

   int tickCounter = 0;

   /**
    * Pixels subtracted from y when drawing, for modes 1 and 4.
    */
   private int offsetY = 0;

   private int counter = 0;
   
   private int tempValue = 0;
   
   public final void update()
   {
      if (!active)
      {
         return;
      }
      if (phase == 1)
      {
         return;
      }
      switch (params[2])
      {
         case 0:
            finish();
            break;
         case 1:
            advanceFrames();
            break;
         case 2:
            moveFrames();
            break;
         case 3:
            spawnAndAdvance();
            break;
         case 4:
            growAndAdvance();
            break;
         case 5:
            advanceOnly();
            break;
         case 6:
            advanceFrames();
            break;
      }
   }
   
   public final void render(Graphics g)
   {
      if (!active)
      {
         return;
      }
      if (phase == 1)
      {
         reset();
         return;
      }
      switch (params[2])
      {
      
         case 0:
            drawIdle(g);
            break;
            
         case 1:
            drawFrames(g);
            break;
            
         case 2:
            drawAll(g);
            break;
            
         case 3:
            drawBasic(g);
            break;
            
         case 4:
            drawOffset(g);
            break;
            
         case 5:
            BattleScreen.getInstance().enableBlank();
            drawAt(g);
            break;
            
         case 6:
            drawFrames(g);
            break;
      
      }
   }
   
   public final void start(int mode, int animId, int partIndex, BattleUnit target, BattleUnit[] all)
   {
      //   - Dừng mọi frame cũ.
      clearFrames();
      
      //   - Đặt phase và tham số chính.
      phase = 0;
      
      params[2] = mode;
      
      params[0] = animId; //  - id animation.
      
      //   - Part index trong animation.
      params[1] = partIndex;
      
      this.target = target;
      
      //   - Toàn bộ mục tiêu.
      this.targets = all;
      
      //   - Bật trạng thái hoạt động.
      active = true;
      
      // Caps the limit at 20, the row count of `frames`; each mode's setup then writes its own
      // limit.
      params[3] = Math.min(params[3], 20);
      
      //   - Khởi tạo riêng cho từng mode.
      setupState(mode);
      
      checkShake(animId, partIndex);
   }
   
   private final void checkShake(int animId, int partIndex)
   {
      // Animation 84 also shakes the battle screen, with setShake(9, 3).
      if (animId == 84)
      {
         shakeScreen();
      }
   }
   
   private final void shakeScreen()
   {
      App.getInstance().getBattleScreen().setShake(9, 3);
   }
   
   private final void setupState(int state)
   {
      switch (state)
      {
      
         case 0:
            setupNone();
            break;
            
         case 1:
            setupTargets();
            break;
            
         case 2:
            setupPositions();
            break;
            
         case 3:
            setupRange();
            break;
            
         case 4:
            setupBurst();
            break;
            
         case 5:
            setupSingle();
            break;
            
         case 6:
            setupThree();
            break;
      }
   }
   
   public final boolean isActive()
   {
      return active;
   }
   
   private void endPlay()
   {
      reset();
   }
   
   private final void onEnd()
   {
      
   }
   
   public final void reset()
   {
      target = null;
      targets = null;
      active = false;
      offsetY = 0;
   }
   
   public void clearFrames()
   {
   
      for (int idx = 0; idx < 20; idx++)
      {
         for (int slot = 0; slot < 14; slot++)
         {
            frames[idx][slot] = 0;
         }
      }      
      
      activeCount = 0;
      
   }
   
   private final void finish()
   {
      onEnd();
      reset();
   }
   
   private final void drawIdle(Graphics g)
   {
      
   }
   
   private final void setupNone()
   {
      
   }
   
   // Effect mode 1:
   // - Hiện một ani trên nhiều target.
   private void setupTargets()
   {
   
      // Animations 114 and 115 are lifted 40 pixels. Animation 118 on a BattleScene target is
      // lifted 11, or 16 for part 2.
      if (params[0] != 115 && params[0] != 114)
      {
         offsetY = 0;
      }
      else
      {
         offsetY = 40;
      }
      
      if (params[0] == 118 && target instanceof BattleScene){
            offsetY = 11;
            if (params[1] == 2){
                offsetY = 16;
            }
      }
      
      params[3] = 0;
      
      params[3] = targets.length;
      
      activeCount = 0;
      
      // A null target still takes a slot but stays off. params[1] & 0xffff keeps the low 16 bits
      // as the part index.
      for (int idx = 0; idx < params[3]; idx++)
      {
         if (targets[idx] == null)
         {
            activeCount++;
            frames[idx][0] = 0;         
         }
         else
         {
            frames[idx][0] = 1;         
               frames[idx][2] = targets[idx].getHitX();
            
               frames[idx][3] = targets[idx].getHitY(); 
            
               frames[idx][9] = -1;         
               frames[idx][10] = SpriteAnimation.get(params[0]).getPartCount(params[1] & 0xffff);         
               activeCount++;
         }
      
      }
   }
   
   /**
    * Frames start at -1, so the first tick shows frame 0. With a count of 4, frames 0 to 3 each
    * show once and the fifth tick turns the slot off.
    */
   private void advanceFrames()
   {
      int[][] eData = frames;
      for (int idx = 0; idx < activeCount; idx++)
      {
         if (eData[idx][0] == 1)
         {
            
            if (++eData[idx][9] >= frames[idx][10]) {
                eData[idx][0] = 0;
            }
            
         }
      
      }
      
      if (activeCount != -1){
        
        if (allFinished()) {
            
            activeCount = -1;
            endPlay();
            
        }
        
      }
      
   }
   
   /**
    * Returns true when activeCount is 0 or less, since there are no slots to check.
    */
   private boolean allFinished()
   {
      for (int idx = 0; idx < activeCount; idx++)
      {
         if (frames[idx][0] != 0)
         {
            return false;
         }
      
      }
      
      return true;
   
   }
   
   private void drawFrames(Graphics g)
   {
      for(int idx = 0; idx < activeCount; idx++){
	     if (frames[idx][0] == 1){
	        
	        SpriteAnimation.get(params[0]).drawFrame(g, frames[idx][2] >> 10, (frames[idx][3] >> 10) - offsetY, params[1], frames[idx][9], 0);
		    
	     }
      
      }
   }
   
   /**
    * A projectile from the caster's fixed point to each live target's hit point. The step is the
    * distance divided by the frame count, truncated: 10240 over 5 frames gives 2048, or 2 pixels a
    * tick.
    */
   private void setupPositions()
   {
   
      params[3] = 0;
      params[3] = targets.length;
      activeCount = 0;
      
      for (int idx = 0; idx < params[3]; idx++)
      {
      	 if (targets[idx] == null || !targets[idx].isAlive()){
      	   activeCount++;
            frames[idx][0] = 0;          
         }else{
            frames[idx][10] = SpriteAnimation.get(params[0]).getPartCount(params[1] & 0xffff);
            frames[idx][0] = 1;
            
            frames[idx][2] = target.getFixedX();
            
            frames[idx][3] = target.getFixedY();
            
            frames[idx][7] = (targets[idx].getHitY() - target.getFixedY())/frames[idx][10];
            
            frames[idx][5] = (targets[idx].getHitX() - target.getFixedX())/frames[idx][10];
            
            frames[idx][9] = -1;
            
            activeCount++;
            
         }
         
      }
   
   }
   
   private void moveFrames()
   {
   
      int[][] eData = frames;
      for (int idx = 0; idx < activeCount; idx++){
           
           if (eData[idx][0] == 1){
           
                // The slot moves only while frames remain, so it stops at its last step rather
                // than on the hit point itself.
                if ( ++eData[idx][9] < frames[idx][10]){
                    
                    frames[idx][2] += frames[idx][5];
                    
                    frames[idx][3] += frames[idx][7];                    
                    
                } else {
                    eData[idx][0] = 0;
                }
           
           }
      
      }
      if (activeCount != -1){
        if (allFinished()){
            
            activeCount = -1;
            endPlay();
        
        }
      }
   
   }
   
   private void drawAll(Graphics g)
   {
      for(int idx = 0; idx < activeCount; idx++){
	     if (frames[idx][0] == 1){
		    
	        SpriteAnimation.get(params[0]).drawFrame(g, frames[idx][2] >> 10, frames[idx][3] >> 10, params[1], frames[idx][9], 0);
		    
	     }
      
      }
   }
   
   /**
    * Three slots, all on the caster's fixed position, playing the same part.
    */
   private void setupThree()
   {
      BattleRules.getInstance();
      params[3] = 0;
      params[3] = 3;
      
      activeCount = 0;
      
      for (int idx = 0; idx < params[3]; idx++)
      {

         frames[idx][0] = 1;
         
         frames[idx][2] = target.getFixedX();
         
         frames[idx][3] = target.getFixedY();
         
         frames[idx][9] = -1;
         
         frames[idx][10] = SpriteAnimation.get(params[0]).getPartCount(params[1] & 0xffff);
               
         activeCount++;
      }
   
   }
   
   /**
    * Twenty slots to spawn later. The anchor x is a quarter of GameData.count when the target is
    * in the left half, and a third otherwise; y is half of GameData.index.
    */
   private void setupRange()
   {
   
      params[3] = 20;
      activeCount = 0;
      
      if (target.posX <= (GameData.count / 2) << 10){
            params[4] = GameData.count / 4;
            params[5] = (GameData.index / 2) ;
            
      }else{
            params[4] = GameData.count / 3;
            params[5] = (GameData.index / 2);
            
      }
      
      spawnRange =  17;

   }
   
   // Effect mode 3:
   // - Spawn dần từng mảnh ani ở vị trí ngẫu nhiên quanh một điểm cố định.
   // - Khi tất cả các mảnh kết thúc thì dừng hiệu ứng.
   private void spawnAndAdvance()
   {
      int x = 0;
      int y = 0;      
      // Mỗi tick chỉ spawn 1 mảnh mới nếu chưa đạt giới hạn.
      if (activeCount != -1 && activeCount < params[3])
      {
         frames[activeCount][0]         = 1;
       
         // Multiplication binds before the shift, so a roll of 3 gives 30 pixels, shifted into
         // fixed point.
         x += 10*DrawUtil.randomInt(spawnRange, true) << 10;
         
         y += 10*DrawUtil.randomInt(10, false) << 10;
         

         frames[activeCount][2] = x + (params[4] << 10);
	   	 frames[activeCount][3] = y + (params[5] << 10);	   	 
         frames[activeCount][9] = -1;
         frames[activeCount][10] =
            SpriteAnimation.get(params[0])
            .getPartCount(params[1] & 0xffff);
         activeCount++;
      }
      int[][] effViewer = frames;
      for (int idx = 0; idx < activeCount; idx++)
      {
         if (effViewer[idx][0] == 1)
         {
            if (++effViewer[idx][9] >= frames[idx][10])
            {
               // - Part cuối hoàn tất thì tắt trạng thái.
               effViewer[idx][0] = 0;
            }
         }
      
      }
      // Spawning one slot per tick means the end check cannot pass before all params[3] slots
      // exist and have finished.
      if (activeCount == -1)
      {
         return;
      }
      int idx;
      for (idx = 0;
         idx < params[3] && effViewer[idx][0] == 0;
         idx++);
      if (idx < params[3])
      {
         return;
      }
      activeCount = -1;
      endPlay();
   }
   private void drawBasic(Graphics g)
   {
   
      for (int _i = 0; _i < activeCount; _i++)
      {
         if (frames[_i][0] == 1)
         {
            SpriteAnimation.get(params[0])
            .drawFrame(g, frames[_i][2] >> 10,
               frames[_i][3] >> 10,
               params[1],
             //  - frames[i][9] giữ số frame đã chạy.
               frames[_i][9],
               0);
         
         }
      
      }
   
   }
   
   private void growAndAdvance()
   {
      int[][] eNode = frames;
      for (int idx = 0; idx < visibleCount; idx++)
      {
         if (eNode[idx][0] == 1)
         {
            if (++eNode[idx][9] >= frames[idx][10])
            {
               eNode[idx][0] = 0;
            }
         }
      
      }
      // tickCounter must pass 1, so one more slot is revealed every second tick.
      if (++tickCounter > 1)
      {
         if (visibleCount < activeCount)
         {
            visibleCount++;
         }
         tickCounter = 0;
      }
      if (activeCount == -1)
      {
         return;
      }
      // Slots not yet revealed still count as playing, so the effect lasts until every slot has
      // been revealed and run.
      if (!allFinished())
      {
         return;
      }
      activeCount = -1;
      endPlay();
   }
   
   private void drawOffset(Graphics g)
   {
   
      for (int idx = 0; idx < activeCount; idx++)
      {
         if (frames[idx][0] == 1)
         {
            SpriteAnimation.get(params[0])
            .drawFrame(g, frames[idx][2] >> 10,
               (frames[idx][3] >> 10) - offsetY,
               params[1],
               frames[idx][9],
               0);
         
         }
      
      }
   
   }
   
   private void setupBurst()
   {
      visibleCount = 0;
      params[3] = 0;
      
      // Animation 84, part 0, is drawn 55 pixels higher.
      if (params[0] == 84 && params[1] == 0){
        
        offsetY = 55;
        
      }else{        
        offsetY = 0;   
      
      }
      
      // One slot per target plus randomInt(3, true) + 2 extras, capped at 20 rows.
      params[3] = Math.min(targets.length + DrawUtil.randomInt(3, true) + 2, 20);
      activeCount = 0;
      
      for (int idx = 0; idx < params[3]; idx++)
      {
         frames[idx][10] = SpriteAnimation.get(params[0]).getPartCount(params[1] & 0xffff);       
         frames[idx][0] = 1;
         if (idx < targets.length && targets[idx] != null)
         {
            frames[idx][2] = targets[idx].getHitX();
            frames[idx][3] = targets[idx].getHitY();
         
         }
         else{
            
            // Slots without a target appear at random points right of screen centre and below the
            // top quarter, in steps of 10 pixels.
            tempValue = 10*DrawUtil.randomInt(9, true);
            frames[idx][2] = (GameData.count / 2 + tempValue) << 10;
            
            tempValue = 10*DrawUtil.randomInt(15, true);
            frames[idx][3] = (GameData.index / 4 + tempValue) << 10;
                        
         }
         frames[idx][9] = -1;
         activeCount++;
      }
   }
   
   /**
    * One slot for the first target; it is left off if that target is missing or dead. The screen
    * is blanked here and again on each draw in mode 5.
    */
   private void setupSingle()
   {
   
      params[3] = 0;
      params[3] = 1;
      
      activeCount = 0;
      for (int idx = 0; idx < params[3]; idx++)
      {
         if (targets[idx] == null || !targets[idx].isAlive())
         {
            activeCount++;
            frames[idx][0] = 0;
         
         }
         else
         {
            frames[idx][0] = 1;
            
               // - Toạ độ x lưu theo pixel, không dịch bit.
               frames[idx][2] = GameData.count / 2 + 20;
            
               frames[idx][3] = targets[idx].getHitY();
            
            frames[idx][9] = -1;
            frames[idx][10] =
               SpriteAnimation.get(params[0])
               .getPartCount(params[1] & 0xffff);
            activeCount++;
         }
      
      }
   
      BattleScreen.getInstance().enableBlank();
   }
   
   private void advanceOnly()
   {
      int[][] eNodes = frames;
      for (int idx = 0; idx < activeCount; idx++)
      {
         if (eNodes[idx][0] == 1)
         {
            if (++eNodes[idx][9] >= frames[idx][10])
            {
               eNodes[idx][0] = 0;
            }
         }
      
      }
      
      if (activeCount != -1){
       
        if (allFinished()){
            activeCount = -1;
            endPlay();
        }
        
      } 
   }
   
   private void drawAt(Graphics g)
   {
      for (int _i = 0; _i < activeCount; _i++)
      {
         if (frames[_i][0] == 1)
         {
            // Here x is passed as it is, with no shift, because setupSingle stores it in pixels.
            SpriteAnimation.get(params[0])
            .drawFrame(g, frames[_i][2], frames[_i][3] >> 10, params[1], frames[_i][9], 0);
         }
      
      }
   }

}
