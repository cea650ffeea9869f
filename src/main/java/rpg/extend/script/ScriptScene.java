/*
 * Adapts script callbacks to a running GameScene: each call looks an actor up by id through
 * world.findActor and forwards to a MapActor or GameScene method, or uses the PetCenter singleton
 * for money, items and pets. Actor and camera positions are fixed-point values with 10 fractional
 * bits, so getters shift right by 10 and spawns shift tile coordinates left by 10 before scaling
 * by tile size. Besides the world reference, the only instance state is commandArgs, which
 * startMenu fills. Most methods dereference findActor's result unchecked, so ids must name
 * existing actors; setActorState checks for null and collidesWith catches the failure.
 */
package rpg.extend.script;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import rpg.basic.actor.MapActor;
import rpg.basic.info.GameData;
import rpg.basic.scene.SceneView;
import rpg.extend.game.App;
import rpg.extend.game.BattleRules;
import rpg.extend.game.BattleScreen;
import rpg.extend.game.FlyingHero;
import rpg.extend.game.GameScene;
import rpg.extend.game.PetCenter;
import rpg.extend.game.Pet;

public class ScriptScene extends SceneView {

    private GameScene world;
    /**
     * Six-slot buffer that startMenu overwrites on every call and passes to
     * world.startActionWithFlag; the same array object is reused each time.
     */
    private int[] commandArgs = new int[6];

    public ScriptScene(Graphics g, GameScene scene) {
        super(g);
        world = scene;
    }

    public MapActor getActor(int i) {
        return world.findActor(i);
    }

    /**
     * Type 0 detaches the actor with removeSelf and, when its type counts as blocking, also calls
     * onAttached; every other type value goes through removeFromScene.
     */
    public void performAction(int i, int type) {
        MapActor actor = world.findActor(i);
        switch (type) {
            default: {
                actor.removeFromScene();
                break;
            }
            case 0: {
                actor.removeSelf();
                if (MapActor.isBlocking(actor.getType())) {
                    actor.onAttached();
                }
                break;
            }
        }
    }

    public void setActorState(int i, int dir, int on) {
        // A nonzero on sets the top bit (Integer.MIN_VALUE) and ORs in dir underneath, e.g. on=1
        // with dir=3 gives 0x80000003, while on=0 passes dir unchanged.
        int flag = (on == 0 ? 0 : -2147483648);
        MapActor actor = world.findActor(i);
        if (actor != null) {
            actor.setAction(flag | dir);
        }
    }

    public boolean isSoundEnabled() {
        // Reports the GameScene.paused static directly; executeCommand case 10 clears it.
        if (GameScene.paused) {
            return true;
        }
        return false;
    }

    public void setActorPosition(int i, int x, int y) {
        MapActor actor = world.findActor(i);
        actor.findPath(x, y);
    }

    public boolean canContinue() {
        if (BattleScreen.inBattle) {
            return false;
        }
        return true;
    }

    public void resetActor(int i) {
        MapActor actor = world.findActor(i);
        actor.resetMotion();
    }

    public void showDialog(int i, String msg, int x, int y) {
        world.showMessageFor(i, msg, x, y);
    }

    public boolean isSkippable() {
        return true;
    }

    public int getActorX(int i) {
        // posX holds 10 fractional bits, so the shift drops them, e.g. 5120 >> 10 is 5; the
        // arithmetic shift rounds negative values down.
        return world.findActor(i).posX >> 10;
    }

    public int getActorY(int i) {
        return world.findActor(i).posY >> 10;
    }

    public int getDefaultValue(int var) {
        return 0;
    }

    public void focusActor(int i) {
        MapActor actor = world.findActor(i);
        // The cast throws ClassCastException when the found actor is not a FlyingHero.
        world.setHero((FlyingHero)actor);
    }

    public void showActor(int i) {
        // Id 100 acts as a broadcast: every actor in the table whose type is 0 or 1 is activated
        // and other types are left alone, so no single actor with id 100 can be shown this way.
        if (i == 100) {
            Enumeration actors = world.getActorTable().elements();
            while (actors.hasMoreElements()) {
                MapActor e = (MapActor) actors.nextElement();
                switch (e.getType()) {
                    case 0:
                    case 1: {
                        e.setActive(true);
                        break;
                    }
                }
            }
        }
        else {
            world.findActor(i).setActive(true);
        }
    }

    public void hideActor(int i) {
        // Same broadcast rule as showActor: id 100 deactivates every actor of type 0 or 1.
        if (i == 100) {
            Enumeration actors = world.getActorTable().elements();
            while (actors.hasMoreElements()) {
                MapActor e = (MapActor) actors.nextElement();
                switch (e.getType()) {
                    case 0:
                    case 1: {
                        e.setActive(false);
                        break;
                    }
                }
            }
        }
        else {
            world.findActor(i).setActive(false);
        }
    }

    public void setActorVelocity(int i, int x, int y) {
        MapActor actor = world.findActor(i);
        actor.setTilePos(x, y);
    }

    public void setActorEnabled(int i, int enabled) {
        MapActor actor = world.findActor(i);
        // Only 1 makes the actor visible; 0, 2 or -1 all hide it.
        actor.setVisible(enabled == 1);
    }

    public boolean collidesWith(int first, int second) {
        // Any exception, such as a NullPointerException from an unknown id, is reported as no
        // collision.
        try {
            MapActor firstActor = world.findActor(first);
            MapActor secondActor = world.findActor(second);
            return firstActor.overlapsActor(secondActor);
        } catch (Exception e) {
            return false;
        }
    }

    public void moveActorBy(int i, int offX, int offY) {
        MapActor actor = world.findActor(i);
        // Offsets are relative to the actor's current tile, e.g. tile (4,7) with offsets (1,-2)
        // plans a path to (5,5).
        actor.findPath(actor.getTileX() + offX, actor.getTileY() + offY);
    }

    public void selectActor(int i, int var) {
        MapActor actor = world.findActor(i);
    }

    public void moveActorTo(int i, int destX, int destY) {
        MapActor actor = world.findActor(i);
        actor.findPath(destX, destY);
    }

    public void spawnActor(int i, int tx, int ty, int type, int loops) {
        MapActor actor = world.spawnActor(i, -1);
        // Tile coordinates become fixed-point map positions: with tx=3 and tileWidth=16, (3 << 10)
        // * 16 is 49152, which is 48 pixels after >> 10.
        actor.placeAt((tx << 10) * world.getMapData().tileWidth, (ty << 10) * world.getMapData().tileHeight, type);
        // Zero loops means repeat forever; any other count is stored and looping is turned off.
        if (loops == 0) {
            actor.looping = true;
        }
        else {
            actor.loopCount = loops;
            actor.looping = false;
        }
    }

    public void spawnActorAt(int i, int x, int y, int tx, int ty) {
        MapActor actor = world.spawnActor(i, -1);
        // x and y are the tile coordinates here and tx is handed to placeAt as its third argument.
        actor.placeAt((x << 10) * world.getMapData().tileWidth, (y << 10) * world.getMapData().tileHeight, tx);
    }

    public void setActorTarget(int i, int v0, int v1, int vn) {
        MapActor actor = world.findActor(i);
        actor.moveTo(v0, v1, vn);
    }

    public void playActorAnim(int i, int animType, int tick, int dir) {
        MapActor actor = world.findActor(i);
        actor.placeAndSetAction(animType, tick, dir);
    }

    public boolean isActorReady(int i) {
        return world.findActor(i).hasNoPath();
    }

    public void copyActorPosition(int i, int sourceId) {
        MapActor actor = world.findActor(i);
        MapActor source = world.findActor(sourceId);
        actor.setPos(source.getPosX(), source.getPosY());
    }

    public boolean isActorDead(int i) {
        return world.findActor(i).hasArrived();
    }

    /**
     * Dispatches on id; ids without a case, such as 3 or anything above 10, do nothing.
     */
    public void executeCommand(int id, int a0, int a1, int a2, int a3) {
        switch (id) {
            case -1: {
                world.onControl(a0, a1);
                break;
            }
            case 0: {
                if (a0 == 1) {
                    world.selectItem(a1);
                }
                else {
                    world.requestDestinationList();
                }
                break;
            }
            case 1: {
                // Pays a0 from the PetCenter balance and refreshes the party only when the balance
                // covers it; otherwise a1 goes to onPageChange and no money moves.
                if (PetCenter.getInstance().getMoney() >= a0) {
                    PetCenter.getInstance().spendMoney(a0);
                    world.refreshParty();
                }
                else {
                    onPageChange(a1);
                }
                break;
            }
            case 2: {
                if (a1 == 1) {
                    world.onMainMenu(a0);//jump menu                       
                }
                else {
                    world.closeMenu();
                }
                break;
            }
            case 4: {
                MapActor actor = world.findActor(a0);
                actor.startStep(2, a1);
                break;
            }
            case 5: {// set state
                // Applies the state word first, then starts step 1 with the same a1 used as the
                // direction.
                setActorState(a0, a1, a2);
                MapActor actor = world.findActor(a0);
                actor.startStep(1, a1);
                break;
            }
            case 6: {
                MapActor actor = world.findActor(a0);
                actor.setEffect(143, a1, a2);
                break;
            }
            case 7: {
                BattleRules.addInfoEntry(a0, a1);
                break;
            }
            case 8: {
                MapActor actor = world.findActor(a0);
                if (a1 == 0) {
                    actor.mirrored = true;
                }
                else {
                    actor.mirrored = false;
                }
                break;
            }
            case 9: {// touch
                int k = a1;
                // The sign of a1 follows a3: a1=4 with a3=0 sends -4, with a3=1 sends 4.
                if (a3 <= 0) {
                    k = -a1;
                }
                world.applyTouch(a0, k, a2);
                break;
            }
            case 10: {
                // Besides opening the panel, the stage and step statics are overwritten and paused
                // is cleared, so isSoundEnabled returns false afterwards.
                world.openPanelAt(a0, a1);
                GameScene.loadStage = a2;
                GameScene.sceneStep = a3;
                GameScene.paused = false;
                break;
            }
        }
    }

    public void onSceneEvent(int type, int subID) {
        // The story variable is written before startScripts runs; the pair (0, 98) additionally
        // switches App to screen 2.
        PetCenter.getInstance().setStoryVar(type, subID);
        world.startScripts();
        if (type == 0 && subID == 98)
            App.getInstance().showScreen(2);
    }

    public void showMessage(String message) {
        world.showMessage(message);
    }

    public void onReset() {
    }

    public void onTick(int msg) {
    }

    public void onExit() {
    }

    public void onTextEvent(int type, String subID, int subSubID, int evtID) {
    }

    // the leading digit of subID picks the branch, the remaining digits give the index
    public void handleItemCode(int subID, int type) {
        PetCenter playerData = PetCenter.getInstance();
        // The loop divides leadDigit down to one digit while exp grows to its place value, e.g.
        // subID=2015 gives leadDigit 2, exp 1000 and rest 15; a one-digit subID keeps exp at 1, so
        // rest is 0.
        int exp = 1, leadDigit = subID / exp;
        while (leadDigit / 10 > 0) {
            leadDigit /= 10;
            exp *= 10;
        }
        int rest = subID % exp;
        if (leadDigit == 2) {
            // Leading digit 2 ignores rest and makes the pet at index getPetCount()-1 of getPetIds
            // current.
            playerData.setCurrentPet(playerData.getPetIds()[playerData.getPetCount() -1]);
        }
        else {
            playerData.setActivePet(type, rest);
        }
    }

    public void handleRewardCommand(int cmd, int g_id, int n) {
        PetCenter center = PetCenter.getInstance();
        // Unlisted commands are ignored; cmd 3 treats n as a pet index and g_id as experience
        // before calling levelUp(0), and cmd 11 scales money by 100, so g_id=5 adds 500.
        switch(cmd) {
            case 2: {
                center.addItems(g_id, n);
                break;
            }
            case 3: {
                Pet pet = center.getPet(n);
                pet.addExperience(g_id);
                pet.levelUp(0);
                break;
            }
            case 5: {
                center.addTeamSlot(g_id);
                break;
            }
            case 11: {
                center.addMoney(g_id * 100);
                break;
            }
        }
    }

    public void handleGameCommand(int cmd, int g_id, int n) {
        PetCenter center = PetCenter.getInstance();
        // Counterpart of handleRewardCommand: cmd 2 removes n of item g_id and cmd 10 spends
        // g_id*100 money, the same scale as reward cmd 11.
        switch(cmd) {
            case 2: {
                center.subtractFromItem(g_id, n);
                break;
            }
            case 10: {
                center.spendMoney(g_id * 100);
                break;
            }
        }
    }

    public void onEventA(int type, int fileIndex) {
    }

    public void onEventB() {
    }

    public void onEventC() {
    }

    public void onEventD() {
    }

    public void onEventE(int sceneID) {
    }

    public void onStageEnd(int nextSceneID) {
        // Returns to the main menu for the next scene and then resets App input.
        world.onMainMenu(nextSceneID);
        App.resetInput();
    }

    public boolean isFinished() {
        return world.allHeroesReady();
    }

    public void refresh() {
        world.onEnter();
    }

    public void onEventF(int sceneID, int npcID, int tx, int ty) {
    }

    public void flushState() {
        world.onExit2();
    }

    public void updateScene() {
        world.onReset();
    }

    public boolean isBusy() {
        return world.isNoPanelOpen();
    }

    public int getCurrentTurn() {
        return world.getSelectedIndex();
    }

    public void addChoice(String item, String subitem, String extra) {
        world.showChoice(item, subitem, extra);
    }

    public void setMapTile(int tx, int ty, int band) {
        world.travelTo(tx, ty, band);
    }

    public int getCameraX() {
        // Camera coordinates use the same 10-bit fixed point as actor positions.
        return world.cameraX >> 10;
    }

    public int getCameraY() {
        return world.cameraY >> 10;
    }

    public int getCameraWidth() {
        return world.getMapWidth();
    }

    public int getCameraHeight() {
        return world.getMapHeight();
    }

    public void centerOnTile(int tx, int ty, int key) {
        // Each tile index is multiplied by 16 with << 4, offset by half of GameData.count or
        // GameData.index, then converted to fixed point, e.g. tx=10 with count=240 gives (160 -
        // 120) << 10 = 40960.
        world.setTarget(
            ((tx << 4) - GameData.count / 2) << 10,
            ((ty << 4) - GameData.index / 2) << 10,
            key
        );
    }

    public void restoreState() {
        world.clearTarget();
    }

    public boolean isReady() {
        return world.isActive();
    }

    public void startMenu(int x, int y, int code1, int v0, int v1) {
        // v0 splits into hundreds and remainder: v0=305 gives a=5 and slot 3 = 3, while v0=42
        // gives a=42 and slot 3 = -1; v1 splits by tens, so v1=11 gives slot 4 = 1 with flag true
        // and v1=7 gives slot 4 = -1 with flag false.
        int a = v0 % 100, b = v1 % 10;
        commandArgs[0] = x;
        commandArgs[1] = y;
        commandArgs[2] = code1;
        if (v0 / 100 != 0) {
            commandArgs[3] = v0 / 100;
        }
        else {
            commandArgs[3] = -1;
        }
        if (v1/ 10 != 0) {
            commandArgs[4] = v1 / 10;
        }
        else {
            commandArgs[4] = -1;
        }
        commandArgs[5] = -1;
        // world.active is cleared before the action starts, so isReady reports false until
        // something sets it again.
        world.active = false;
        world.startActionWithFlag(commandArgs, a, b == 1, false);
        if (world.canSave()) return;
    }
}
