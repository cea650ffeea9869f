/*
 * Shows a pet-team screen in which the player picks one of the team's pets and then, depending on
 * the static actionMode, uses an item on it, makes it the active pet, switches it into battle,
 * stores it, or swaps it with another pet. One of the open methods loads the team from PetCenter
 * and fills the PagedMenu, draw renders the selected pet, and activate runs once per frame to read
 * keys and open a SelectionPanel popup. The popup's answer comes back through onResult, which
 * changes PetCenter, BattleScreen or GameScene state. close then hands control to the screen
 * chosen by actionMode.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.input.KeyState;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.db.RecordTable;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.db.Database;
import rpg.extend.game.App;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.BattleUnit;
import rpg.extend.game.GameScene;
import rpg.extend.game.Pet;
import rpg.extend.game.PetCenter;
import rpg.extend.gameUtils.DialogBox;
import rpg.extend.gameUtils.SelectionPanel;
import rpg.extend.gameUtils.UiDraw;

public class PetActionPanel implements SceneHandler,UiPanel, SceneListener, RenderCallback {
    public KeyState input=KeyState.getInstance();
    /**
     * Created with this panel as its render callback, so the rows are drawn by drawList below.
     */
    protected PagedMenu selector;
    protected DialogBox messageBox;
    protected SelectionPanel popupMenu;
    /**
     * Layout values are computed once by initLayout from GameData.count (used as screen width) and
     * GameData.index (used as height).
     */
    private int panelX, panelY, panelWidth, panelHeight;
    private int portraitX, portraitWidth, portraitHeight, portraitY, animY, animX, dividerY, infoHeight, infoWidth, infoX,
            infoY;
    public SpriteAnimation animation;
    private int animIndex;
    private String petName;
    private String petDescription;
    private int petKind;
    private int petLevel;
    private int friendship;
    /**
     * Team ids in the same order as pets, used wherever PetCenter or ScreenManager needs the pet's
     * id rather than its slot.
     */
    private int[] teamIndices;

    /**
     * Replaces any open message box with the shared DialogBox, so only one message is shown at a
     * time.
     */
    protected void showMessage(String text) {
        messageBox = DialogBox.getInstance(this);
        messageBox.showPopup(text, 18);
    }

    protected void initLayout() {
        // Scales the base x offset of 20 from a 240-wide layout: a width of 320 gives 26.
        portraitX = 20 * GameData.count / 240;
        portraitY = 130;
        portraitWidth = 110;
        portraitHeight = 50;
        animX = 70;
        animY = 108;
        dividerY = 195;
        infoHeight = 100;
        infoWidth = 220;
        // Centres the info box horizontally: a width of 240 gives (240 - 220) >> 1 = 10.
        infoX = (GameData.count - infoWidth) >> 1;
        // Centres the info box vertically between the divider and the bottom: a height of 320
        // gives 195 + ((320 - 195 - 100) >> 1) = 207.
        infoY = (dividerY + ((GameData.index - dividerY - infoHeight) >> 1));
        panelWidth = 80;
        // Right-aligns the list 30 pixels from the edge: a width of 240 gives x = 130.
        panelX = GameData.count - 30 - panelWidth;
        panelY = 40;
        panelHeight = 115;
      
    }

    /**
     * Requires an open call first, since it reads the selected pet and the animation loaded there.
     */
    public void draw(Graphics g) {
     UiDraw.drawBackground(g);
        g.setColor(0x93e6f3);
        g.fillRect(3,30, GameData.count - 3 * 2, dividerY - 30);
        g.setColor(UiDraw.barColor);
        g.drawLine(3, dividerY, GameData.count - 4, dividerY);
        UiDraw.iconFont.draw(g, 15, 40, 62, 20);
      animation.drawFrame(g, animX, animY, 0, 3, animIndex);
        g.setColor(UiDraw.panelColor);
        g.fillRoundRect(infoX, infoY, infoWidth, infoHeight, 8, 8);
        // Hp and mp are shown against stats[0] and stats[1], the same maxima canUseItem treats as
        // full.
        UiDraw.drawStatusBars(g, portraitX - 10, portraitY, portraitWidth, portraitHeight, pets[selector.getSelected()].getHp(),
                pets[selector.getSelected()].getStats()[0], pets[selector.getSelected()].getMp(),
                pets[selector.getSelected()].getStats()[1], petKind, petLevel);
      selector.draw(g);
        UiDraw.drawWrappedText(g, petDescription, infoX + 5, GameData.index - infoHeight - DrawUtil.softKeyHeight - 1, infoHeight);
        UiDraw.drawScrollBar(g, panelX + panelWidth+3, panelY - 2, panelHeight + 30, selector.getSelected() + 1, selector.getPageSize());

        // The message box and popup are drawn last so they cover the rest of the panel.
        if (messageBox != null) messageBox.render(g);
        if (popupMenu != null) popupMenu.render(g);
    }
    
    public PetActionPanel() {
    	// The selector must exist before initLayout and before any open call passes it menu data.
    	selector=new PagedMenu(this);
        initLayout();
    }
    
    /**
     * Leaves an empty five-slot team and clears any pending finish and popups; open or openPanel
     * must run again before draw.
     */
    public void reset() {  
    	petCount=0; 
    	pets=new Pet[5];
       
        finishing=false;
        messageBox=null;
        popupMenu=null;
       
    }
    /**
     * Per-frame update; while an in-battle item use is pending it only counts frames, then hands
     * control back.
     */
    public void activate() { 
        if (actionPending) {
            // The post-increment makes this fire on the 21st call after timer was 0, for values 0
            // through 20.
            if (timer++ >= 20) {
                actionPending = false;
                timer = 0;
            	BattleScreen.getInstance().heroes[PetCenter.getInstance().getActivePetId()].refreshAfterAction();
            	BattleScreen.getInstance().heroes[PetCenter.getInstance().getActivePetId()].clearDialog();
                App.getInstance().restorePreviousState();
               
            }
            return;
        }
        handleMenuChoice();
        // Set by applyItem; the strict > means close runs on the 22nd frame, giving the item
        // message time to show.
        if(finishing==true) { 
        	if(timer++>20) {
        	 timer=0;
        	 close();
        	}
        }
        App.resetInput();  
       
    }
    protected boolean isPetSelectMode() {
    	// Compares the whole key state, so the bit 18 or bit 4 key only matches when no other bit
    	// is set.
    	return (App.getKeyState() == (1 << 18) || App.getKeyState() == (1 << 4));
    }
    protected boolean isEquipMode() {
    	return App.getKeyState()==(1<<19);
    }
    
   protected void handleMenuChoice() {
		
   	// A confirm key opens a popup whose options depend on the mode; its answer arrives later in
   	// onResult.
   	if (isPetSelectMode()) {
		switch (actionMode) {

		case 0:
			popupMenu=SelectionPanel.getInstance(this);
			popupMenu.showDialog("Có sử dụng không?", YES_NO_OPTIONS);
			break; 
		case 1:{
			popupMenu=SelectionPanel.getInstance(this);
			// The active pet gets only the view option, because making it active or sending it to
			// fight again would change nothing.
			if(PetCenter.getInstance().getActivePetId()==selector.getSelected()) {
				popupMenu.showDialog("Vui lòng chọn",VIEW_ONLY);
			}else {
				popupMenu.showDialog("Vui lòng chọn",ACTIVE_OPTIONS);
			}
			
			break;
			}
		case 2:{ 
			
				popupMenu=SelectionPanel.getInstance(this);
				if(PetCenter.getInstance().getActivePetId()==selector.getSelected()) {
					popupMenu.showDialog("Vui lòng chọn",VIEW_ONLY);
				}else {
					popupMenu.showDialog("Vui lòng chọn",FIGHT_OPTIONS);
				}
				
				break;
			
			}
		case 3:
			
			// Storing is refused when the team holds a single pet.
			if(PetCenter.getInstance().getPetCount()==1) {
            showMessage("Hiện bạn chỉ có 1 Yêu Thú, không thể cất giữ");
			}else {
				popupMenu=SelectionPanel.getInstance(this);
				popupMenu.showDialog("Có cất giữ không?", YES_NO_OPTIONS);
			}
			break;
		case 4:
			// In replace mode actionIndex holds the required kind, and only a pet of that kind is
			// offered the replace option.
			if(pets[selector.getSelected()].getKind()!=actionIndex) {
				showMessage("Yêu Thú này không thể tham gia thay thế");
				return;
			}else {
			popupMenu=SelectionPanel.getInstance(this);
			popupMenu.showDialog("Có thay thế không?", REPLACE_OPTION);
			}
			break;
		}
		}
		
			// The key with bit 19 leaves the panel; in replace mode it also queues the load stage
			// and pauses the scene before closing.
			if(isEquipMode()) {
			if(actionMode==4) {
			GameScene.pendingScene = GameScene.loadStage;
    		GameScene.paused=true;
			}
			close();      
    	}
   
		// Keys 4 and 8 move the selection, and refreshSelection reloads the shown pet so draw
		// stays in step with it.
		switch (input.getCurrentKey()) {


		case 4:
			selector.handleAction(input.getCurrentKey());
			refreshSelection();
			break;

		case 8:
			selector.handleAction(input.getCurrentKey());
			refreshSelection();
			break;

		}
		App.resetInput();
	}
    
  
    public final static String[] ELEMENT_NAMES = { "Kim", "Mộc", "Thủy", "Hỏa", "Thổ" };
    public static final String[] YES_NO_OPTIONS = { "Có", "Không" };
    public static final String[] ACTIVE_OPTIONS = { "Tham chiến", "Xem" };
    public static final String[] FIGHT_OPTIONS = { "Tham chiến", "Xem" };
    public static final String[] VIEW_ONLY = { "Xem" };
    public static final String[] REPLACE_OPTION = { "Thay thế" };
    private Pet[] pets; 
    /**
     * Static, so the mode is shared by every instance and is visible to code outside this panel.
     */
    public static int actionMode;
    /**
     * Means different things by mode: 1 in mode 0 selects applyItem outside battle, and in mode 4
     * it is the required pet kind.
     */
    private int actionIndex;
    private int petCount;
    private boolean finishing; 
    /**
     * itemId is the item or pet id passed to open; subAction copies ItemUsePanel.tabIndex and
     * picks the branch in applyItem.
     */
    private int timer,itemId,subAction;
    /**
     * True while a battle item use waits out its delay in activate.
     */
    private boolean actionPending=false;
    /**
     * Opens without an item context; onResult also calls it to rebuild the list after the active
     * pet or the team changes.
     */
    public final void openPanel(int condition) { 
    	pets=PetCenter.getInstance().getTeamPets(); 
    	petCount=PetCenter.getInstance().getPetCount(); 
      teamIndices=PetCenter.getInstance().getTeamIds();
    	animation=SpriteAnimation.get(pets[0].getBaseValue());
    	petName=pets[0].getName();  
    	animIndex=pets[0].getSizeClass();
    	petKind=pets[0].getKind();
    	petLevel=pets[0].level;
    	friendship=pets[0].getFriendship();
    	actionMode=condition;
      
    	// Falls back to the first slot when no pet is active, so the active-pet comparisons below
    	// always have a valid id.
    	if(PetCenter.getInstance().getActivePetId()==-1) { 
        PetCenter.setActiveId(0);
    	}
    	petDescription=pets[0].getDescription();
    	String[] menuItems = new String[petCount]; 
    	for(int i=0;i<petCount;i++) {
    	menuItems[i] = pets[i].getName(); 
    	}
    	int[] iconIds= new int[petCount];
    	for(int i=0;i<petCount;i++) {
    		// Icon 75 marks the active pet's row and 76 marks every other row.
    		if(PetCenter.getInstance().getActivePetId()==i) {
    			iconIds[i]=75;
    		}else {
    			iconIds[i]=76;
    		}
        	}
    	selector.setColumns(menuItems,null,iconIds,panelX,panelY,panelWidth,panelHeight);
    	
    }
    
    /**
     * Opens with an item or swap context and clears any pending action left from an earlier use.
     */
    public final void open(int condition,int index,int itemIndex) { 
    	pets=PetCenter.getInstance().getTeamPets(); 
    	petCount=PetCenter.getInstance().getPetCount(); 
    	// Reads the item panel's current tab so that applyItem knows which kind of item was
    	// chosen.
    	subAction=ItemUsePanel.tabIndex;
       teamIndices=PetCenter.getInstance().getTeamIds();
    	animation=SpriteAnimation.get(pets[0].getBaseValue());
    	petName=pets[0].getName();  
    	animIndex=pets[0].getSizeClass();
    	petKind=pets[0].getKind();
    	petLevel=pets[0].level;
    	friendship=pets[0].getFriendship();
    	actionMode=condition;
    	itemId=itemIndex;
    	actionIndex=index;
    	actionPending=false;
    	if(PetCenter.getInstance().getActivePetId()==-1) { 
        PetCenter.setActiveId(0);
    	}
    
    	
    	String[] menuItems = new String[petCount]; 
    	for(int i=0;i<petCount;i++) {
    	menuItems[i] = pets[i].getName(); 
    	}
    	int[] iconIds= new int[petCount];
    	for(int i=0;i<petCount;i++) {
    		if(PetCenter.getInstance().getActivePetId()==i) {
    			iconIds[i]=75;
    		}else {
    			iconIds[i]=76;
    		}
        	}
    	selector.setColumns(menuItems,null,iconIds,panelX,panelY,panelWidth,panelHeight);
    	petDescription=pets[0].getDescription();
    }
    /**
     * Copies the newly selected pet's display data into the fields draw and the status bars read.
     */
    public void refreshSelection() { 
    	int currentSelection=selector.getSelected();
    	animation=SpriteAnimation.get(pets[currentSelection].getBaseValue());
    	petName=pets[currentSelection].getName();  
    	animIndex=pets[currentSelection].getSizeClass();
    	petKind=pets[currentSelection].getKind();
    	petLevel=pets[currentSelection].level;
    	petDescription=pets[currentSelection].getDescription();
    	friendship=pets[currentSelection].getFriendship();
    	
      
    

    }
    /**
     * Passes the arguments to changePetType in reversed order.
     */
    public void swapPositions(int a,int b) {
    	PetCenter.getInstance().changePetType(b, a);
    	
    }
    /**
     * Listener callback that drops the message box, so draw stops rendering it.
     */
    @Override
	public void onExit() {
    	messageBox=null; 
    	
	}

    
    /**
     * Receives the popup answer as an option index, 0 being the first option, and acts on the pet
     * selected at that moment.
     */
    public void onResult(int result) { 
        int currentSelection = selector.getSelected(); 
        popupMenu = null; 
        switch (actionMode) {

            case 0: 
                if(result==0) {
                	if(actionIndex==1) {
                		applyItem(result);
                	}else {
                		useItem(result);
                	}
                	
                }else {
                	onFinish();
                }
                break; 
            case 1: {
                // For the active pet the popup offered only view, so index 0 is remapped to 1 and
                // still opens the view.
                if (PetCenter.getInstance().getActivePetId() == currentSelection) {
                    result = 1; 
                }
                switch (result) {

                    case 0: 
                        if (pets[currentSelection].getHp() != 0) {
                            PetCenter.setActiveId(currentSelection); 
                            // Reopens the panel so the active-pet icons are rebuilt around the new
                            // choice.
                            openPanel(actionMode);
                        } else {
                        	showMessage("Yêu Thú này đã chết, không thể tham chiến");
                        }
                        break;

                    case 1:
                    	// The last argument tells the evolve screen which mode it was opened from.
                    	ScreenManager.openEvolveScreen(teamIndices[currentSelection],currentSelection,1);
                        break;

                }
                break;
            }
            case 2: {
                if (PetCenter.getInstance().getActivePetId() == currentSelection) {
                    result = 1; 
                }
                switch (result) {

                    case 0: 
                        // The battle hero in the same slot is checked rather than the team pet,
                        // since the switch acts on BattleScreen's heroes.
                        if (!BattleScreen.getInstance().heroes[currentSelection].isDead()) {
                        	BattleScreen.getInstance().heroes[currentSelection].prepareSwitch();
                        	BattleScreen.getInstance().selectHero(currentSelection);
                        	BattleScreen.getInstance().setStateNext();
                        	App.getInstance().restorePreviousState(); 
                        	BattleScreen.getInstance();
                        	BattleScreen.allyPending=true;
                        } else {
                        	showMessage("Yêu Thú này đã chết, không thể tham chiến");
                        }
                        break;

                    case 1:
                    	ScreenManager.openEvolveScreen(teamIndices[currentSelection],currentSelection,2);
                        break;

                }
                break;
            }
            case 3:
               switch (result) {
               case 0: { 
            	   // Removes one pet by team id, then reopens in store mode so the shortened list
            	   // is shown.
            	   PetCenter.getInstance().removeFriend(PetCenter.getInstance().getTeamIds()[currentSelection], 1);
            	   openPanel(3);
            	   break;
               }
            		   }
               break;
            
            case 4: {
            	// Swaps with the pet id passed as itemIndex, queues the scene step and pauses the
            	// scene before closing.
            	swapPositions(teamIndices[currentSelection], itemId);
    			GameScene.pendingScene = GameScene.sceneStep;
        		GameScene.paused=true;
        		close();
            	break;
            }
               
        }
      
    }
    /**
     * Out-of-battle item use; the branch follows the item tab copied into subAction.
     */
    protected void applyItem(int result) {
    	int currentSelection=selector.getSelected();  
      // Set before any check, so the panel closes after the activate delay even when the item is
      // refused.
      finishing = true;
    	switch (subAction) {
       
        case 0:
        	subAction=-1;
        	// Branch 0 only uses the item after canUseSimpleItem approves it.
        	if(!canUseSimpleItem()) {
    		return;
    	}

    	if(pets[currentSelection].useHealItem(itemId)) {
    	showMessage("Thao tác thành công");
    	}else {
    		showMessage("Yêu Thú này không cần vật phẩm này");
    	}
        	
            break;
        case 1:
        	// Friendship is capped at 5; otherwise it gains 2, one item is removed and the buff is
        	// refreshed.
        	if(pets[currentSelection].getFriendship()==5) {

        		showMessage("Yêu thú này không cần hồi phục hưng phấn");
        		return;
        	}
        	pets[currentSelection].addFriendship(2);
        	friendship=pets[currentSelection].getFriendship();
        	PetCenter.getInstance().removeItemsIncremental(itemId);
        	PetCenter.getInstance().refreshBuff();
        	
        	showMessage("Đã phục hồi một phần hưng phấn cho yêu thú");
        	
            break;
          case 2: {
        	  subAction=-1;
        	  // learnFromBook returns 0 when the skill is already known, -1 when the book is
        	  // unusable and 2 on success.
        	  switch(pets[currentSelection].learnFromBook(itemId)) {
          	case 0: 
          		showMessage("Yêu Thú này đã có kỹ năng này");
          		break; 
          	case -1:
          		showMessage("Yêu Thú này không thể sử dụng phiếu kỹ năng này");
          		break;
          	case 2:
          		showMessage("Thao tác thành công, yêu thú này đã học được kỹ năng đó");
          		break;
          }
        	
            break;
          }
          
    }
    
    		
    	
    	
    }
    /**
     * In-battle item use: after checks it applies the item through the selected battle hero, and
     * activate later returns to the battle screen.
     */
    protected void useItem(int result) {

if(!canUseItem()) {
	return;
}

PetCenter p=PetCenter.getInstance();

p.refreshBuff();
int bagIndex=0; // BattleScene.useItem takes the item's index in bag A and takes the item itself
while(p.getBufferA()[bagIndex]!=itemId) bagIndex++;
// Makes activate wait 21 frames before refreshing the active hero and restoring the previous
// state.
actionPending=true;
showMessage("Thao tác thành công");
BattleScreen.getInstance().heroes[selector.getSelected()].useItem(bagIndex);
BattleScreen.getInstance().onItemUsed();
	}
    /**
     * Rejects an item the selected battle hero cannot use or does not need, showing the reason.
     */
    protected boolean canUseItem() { 
    	int currentSelection=selector.getSelected();
    Database d=Database.getInstance();
    PetCenter.getInstance();
    // Reads the item's row from database table 2; value 4 decides self-targeting, and values 7 and
    // 8 are compared against hp and mp.
    RecordTable item = d.getRecord(2, itemId);
    	// A dead hero takes only self-targeting items, and a living hero takes only items that are
    	// not self-targeting.
    	if(BattleScreen.getInstance().heroes[currentSelection].isDead()&&!BattleUnit.isSelfTarget(item.getValue(4))) {
  		showMessage("Yêu thú này đã chết, không thể sử dụng");
    		return false;
    	}
    	if(!BattleScreen.getInstance().heroes[currentSelection].isDead()&&BattleUnit.isSelfTarget(item.getValue(4))) {
      		showMessage("Yêu thú này không cần vật phẩm đó");
    		return false;
    	}
    	 int hp= item.getValue(7);
    	 int mp= item.getValue(8);
        	// Refuses an item whose value 7 is above 0 and value 8 at most 0 when hp is full. The
        	// next test refuses a positive value 8 when mp is full and the item restores no hp or
        	// hp is full too. Example: hp 100/100 and mp 30/50 with values 50 and 0 is refused;
        	// values 50 and 20 pass.
        	if((pets[currentSelection].getHp()==pets[currentSelection].getStats()[0])&&hp>0&&mp<=0) {
          		showMessage("Yêu thú này không cần vật phẩm đó");
        		return false;
        		
    		}else if((pets[currentSelection].getMp()==pets[currentSelection].getStats()[1])&&mp>0&&(hp<=0||pets[currentSelection].getHp()==pets[currentSelection].getStats()[0])) {
    			showMessage("Yêu thú này không cần vật phẩm đó");
        		return false;
    		}else { 
    		
    	
    	return true;
    
    }
      
    }
    /**
     * Out-of-battle version that judges death by the team pet's hp instead of the battle hero,
     * with no full-hp or full-mp checks.
     */
    protected boolean canUseSimpleItem() { 
    	
    Database d=Database.getInstance();
    PetCenter.getInstance();
    RecordTable item = d.getRecord(2, itemId);
    	if((pets[selector.getSelected()].getHp()<=0&&!BattleUnit.isSelfTarget(item.getValue(4)))) {
  		showMessage("Yêu thú này đã chết, không thể sử dụng");
    		return false;
    	}else{
    		if((pets[selector.getSelected()].getHp()>0&&BattleUnit.isSelfTarget(item.getValue(4)))) { 
        		showMessage("Yêu thú này không cần vật phẩm đó");
        		return false;
        }else {
    	return true;
    }
    }
    }
    
    	/**
    	 * Called on the popup's second option in item mode; it only removes the popup and leaves
    	 * the panel open.
    	 */
    	public void onFinish() {
    		
    		
              
   
        	
        	popupMenu=null;
    	}
    /**
     * Returns to the screen that suits the mode, then drops the team, animation and popups.
     */
    public void close() {
    // While the battle is in the retreated state, closing is blocked until a pet is chosen to
    // fight.
    if(BattleScreen.retreated) {
  		showMessage("Vui lòng chọn một yêu thú tham chiến");
    		return;
    }

    	switch (actionMode) {
    	case 0:
    		if(actionIndex==1) {
    			ScreenManager.openItemPanel();
    			
    		}else {
    		BattleScreen.getInstance().heroes[PetCenter.getInstance().getActivePetId()].onFinish();
            App.getInstance().restorePreviousState();
    		}
    		break;
    	case 1:
    		ScreenManager.openMain();
    	    break;
    	case 2: {
    		BattleScreen.getInstance().heroes[PetCenter.getInstance().getActivePetId()].onFinish();
            App.getInstance().restorePreviousState();
            
    		break; 
    	}
    	case 3: 
    	case 4:
    		ScreenManager.refresh();
    		GameScene.getInstance().returnToIdle();
    		break;
    		
    	}
    	  // Cleared so that an open call is needed before the panel is drawn again.
    	  pets=null;
          animation=null;
          
          messageBox=null;
          popupMenu=null;
    	
    }
	/**
	 * Row-drawing callback used by PagedMenu; rows are 28 pixels high, and text is laid out with a
	 * 26-pixel line step.
	 */
	@Override
	public void drawList(Graphics g, int x, int y, int width, String[] menuItems,
			 String[] subtexts, int[] iconItems, int rowHeight,int selectedOffset) { 
    	int menuItemHeight = 28;
    	UiDraw.drawRowGrid(g,x,y,menuItemHeight,width);
    	UiDraw.drawTextList(g,x+8,y,menuItems,(menuItemHeight-2),selectedOffset,Graphics.TOP | Graphics.LEFT);
    	drawIcons(g, iconItems, x,y+8, 26);
    

    }
	/**
	 * Draws one icon per entry down the left edge, stepping space pixels per row.
	 */
	public void drawIcons(Graphics g, int[] iconItems, int x, int y, int space) { 
		for(int i=0;i<iconItems.length;i++) {
		UiDraw.iconFont.draw(g, x, y+(i*space),iconItems[i], 20);
		}
	}
	
}
