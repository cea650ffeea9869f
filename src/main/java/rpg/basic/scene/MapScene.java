/*
 * Runs a tile map scene. It loads map and actor data from the shared static reader and keeps a
 * fixed-point camera. It spawns or stops actors as the camera crosses blocks of the map. Loading
 * reads the reader in order: loadMapFile, then readEvents, then loadData, after which
 * loadAnimations builds actor pools per group. Each frame, followHero moves the camera toward the
 * hero or a set target, and updateBlock scrolls the map and diffs the block actor lists.
 * updateActors then ticks on-screen actors. Live actors sit in the static actorTable keyed by id
 * string and are mirrored into actorList when marked dirty.
 */
package rpg.basic.scene;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import module.ekernel.animation.SpriteAnimation;
import module.ekernel.container.Scene;
import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;
import module.ekernel.map.mutilayers.MultiLayerMap;
import module.ekernel.object.ResourceHeader;
import module.utils.ResourceUtils;
import rpg.basic.actor.MapActor;
import rpg.basic.gameUtil.SceneHandler;
import rpg.basic.gameUtil.SceneListener;
import rpg.basic.info.GameData;
import rpg.extend.game.BattleRules;

public abstract class MapScene extends ResourceHeader implements SceneHandler,SceneListener,Scene
{
    public static MapScene instance = null;
    public static DataInputStream reader = null;
    public static int mapIndex = 0;
    // step of the map load in progress (GameScene.runLoadStep), 0 when none
    public static int loadPhase = 0;
    /**
     * Camera position in fixed point with 10 fraction bits; clampCamera keeps its whole part
     * inside the map.
     */
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Per-call step set by moveCamera: 0, 10240 or -10240, which is ten whole pixels.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Camera destination used instead of the hero's position while hasTarget is set; targetMode 1
     * makes moveCamera jump there instead of stepping.
     */
    public int targetX;
    public int targetY;
    public boolean hasTarget;
    public int targetMode;
    /**
     * shakeStep counts shake frames and is -1 when stopped; shakeOffset flips between plus and
     * minus shakeAmplitude each frame.
     */
    public int shakeStep;
    public int shakeAmplitude;
    public int shakeOffset;
    /**
     * Width and height of one block in map pixels; blocks are numbered row by row, cellCount in
     * all.
     */
    public int blockCols;
    public int blockRows;
    public int cellCount;
    public int actorCount;
    public static int[] sceneActorIds;
    public static int sceneActorCount;
    /**
     * Rows of group and pool size filled by readEvents; only the first poolCount rows are used.
     */
    public int[][] actorPools = new int[300][2];
    public int poolCount = 0;
    
    public int selectedId = -1;
    
    public static Hashtable actorTable = new Hashtable( 60 );
    /**
     * Base for temporary actor ids; ids at or above it have no ActorData behind them.
     */
    public int actorIdCounter = 268435455;
    /**
     * Set false by any change to actorTable so the next refreshActorList rebuilds actorList.
     */
    public boolean listFresh;
    protected Image image;
    /**
     * Actor scripts, which findActorData searches by binary search, so they must be in ascending
     * id order.
     */
    public ActorData[] actorData;
    /**
     * Per block, the ascending ids of actors placed there; null for a block with none.
     */
    public int[][] blockActors;
    public rpg.basic.actor.MapActor[] actorList;
    /**
     * Per block, the zone ids that triggerBlockEvents tests against the hero; null for a block
     * with none.
     */
    public int[][] blockZones;
    public int lastId;
    protected boolean frozen;
    public MultiLayerMap map;
    public MapActor hero;
    /**
     * Scratch list of ids to spawn in updateBlock; readEvents grows it to the largest block's
     * count.
     */
    public int[] pendingIds;
    /**
     * Pools of reusable actors indexed by group, built by loadActorGroup.
     */
    public MapActor[][] actorGrid = new MapActor[300][];
    public int currentBlock;

    public MapScene()
    {
        // View size below is the GameData.count and GameData.index pair shifted into camera fixed
        // point; clampCamera subtracts the same pair from the map size in pixels.
        pendingIds = new int[40];
        actorList = new MapActor[60];
        viewWidth = GameData.count << 10;
        viewHeight = GameData.index << 10;
    }
    
    /**
     * Tests every zone listed for the current block; a block with no zones does nothing.
     */
    public void triggerBlockEvents()
    {
        int[] events;
        if(blockZones[currentBlock] == null)
            return;
        events = blockZones[currentBlock];
        int length = events.length;
        for(int i = 0; i < length; ++i)
            triggerZone(events[i]);

    }

    /**
     * Does nothing without a hero. The camera moves before updateBlock so that the scroll and
     * block use the new position.
     */
    public void followHero()
    {
        MapActor actor = getHero();
        if(actor == null)
            return;
        moveCamera(actor, getMapWidth(), getMapHeight());
        updateBlock();
    }

    /**
     * Example: with blockCols and blockRows 100 on a 400-pixel-wide map, camera pixel x 250 and y
     * 130 give block 1*4+2 = 6. The map scroll is set even when the block is unchanged.
     */
    public void updateBlock()
    {
    	int cameraY = this.cameraY;
    	int cameraX = this.cameraX;
        int x = cameraX >> 10;
        int y = cameraY >> 10;
        map.setScroll(x, y);
        int block = (y / blockRows) * (map.getMapPixelWidth() / blockCols) + x / blockCols;
        int oldIdx;
        int newIdx;
        if(block == currentBlock)
            return;
        oldIdx = 0;
        newIdx = 0;
        int pendingCount = 0;
        // walk both sorted actor lists: ids only in the old block stop, ids only in the new one are spawned
        do
        {
            // The merge stops as soon as either block has no list or either list is used up; the
            // loops below finish the leftovers.
            if(blockActors[currentBlock] == null || blockActors[block] == null || oldIdx >= blockActors[currentBlock].length || newIdx >= blockActors[block].length)
                break;
            int oldId = blockActors[currentBlock][oldIdx];
            int newId = blockActors[block][newIdx];
            if(oldId < newId)
            {
                stopActor(oldId);
                oldIdx++;
            }
            else
            if(oldId > newId)
            {
                // An id present only in the new block is queued, and spawning happens after the
                // merge.
                pendingIds[pendingCount++] = blockActors[block][newIdx++];
            }
            else
            {
                oldIdx++;
                newIdx++;
            }
        } while(true);
        for(; blockActors[currentBlock] != null && oldIdx < blockActors[currentBlock].length; oldIdx++)
            stopActor(blockActors[currentBlock][oldIdx]);

        // Zero ids in the new block's tail are skipped.
        for(; blockActors[block] != null && newIdx < blockActors[block].length; newIdx++)
            if(blockActors[block][newIdx] != 0)
                pendingIds[pendingCount++] = blockActors[block][newIdx];

        for(int k = 0; k < pendingCount; k++)
            spawnActor(-1, pendingIds[k]);

        // currentBlock changes only after stopping and spawning, because the loops above read the
        // old block's list.
        currentBlock = block;
    }

    /**
     * A negative group takes the group from the ActorData found by index, returning null if there
     * is none. The first pooled actor whose sceneBound is false is reused, and a full pool gives
     * null. A non-negative index spawns the scripted actor only if canSpawn allows. Index -1
     * spawns a temporary actor with a fresh id and reset state. Errors are printed and give null.
     */
    public MapActor spawnActor(int group, int index)
    {
        MapActor actor = null;
        ActorData script = null;
        MapActor[][] actors = actorGrid;
        if(group < 0)
        {
            script = findActorData(index);
            if(script == null)
                return null;
            group = script.getKind();
        }
        try
        {
            int size = actors[group].length;
            int i = 0;
            do
            {
                if(i >= size)
                    break;
                actor = actors[group][i];
                if(!actor.sceneBound)
                    break;
                i++;
            } while(true);
            if(i < size)
            {
                if(index >= 0)
                {
                    if(script.canSpawn())
                    {
                        script.activate();
                        actor.bindScene(this, index);
                        actor.applyData(script);
                        registerActor(actor, index);
                        return actor;
                    } else
                    {
                        return null;
                    }
                } else
                if(index == -1)
                {
                	int curId = nextActorId();
                    actor.bindScene(this, curId);
                    actor.resetState();
                    registerActor(actor, curId);
                    return actor;
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
    
    protected void drawBackground( Graphics g )
	{
		
	}

    public void handleEvent(ActorData actorData)
    {
    }
    
    /**
     * Mode 1 makes moveCamera jump straight to the target; other modes step toward it.
     */
    public void setTarget( int x, int y, int mode)
    {
        this.targetX = x;
        this.targetY = y;
        this.hasTarget = true;
        this.targetMode = mode;
    }

    public boolean isShaking()
    {
        return hasTarget && targetMode == 1;
    }

    public void clearTarget()
    {
        hasTarget = false;
    }


    /**
     * The zone's script reaches handleEvent only when it can spawn and the hero overlaps it.
     */
    public void triggerZone(int zoneId)
    {
        ActorData script = findActorData(zoneId);
        if(script.canSpawn() && hero.overlapsData(script))
        {
            handleEvent(script);
        }
    }

    /**
     * Centers on the actor at once, dropping any target and step, then clamps.
     */
    public void snapCamera(MapActor actor, int mapWidth, int mapHeight)
    {
        hasTarget = false;
        cameraX = actor.centerLeft(viewWidth);
        cameraY = actor.centerTop(viewHeight);
        deltaX = 0;
        deltaY = 0;
        clampCamera(mapWidth, mapHeight);
    }
    
    /**
     * Without a target, the destination centers the actor in the view. Outside jump mode, each
     * axis moves 10240 per call while farther away than that, otherwise lands on the destination.
     * Example: from x 0 toward 30000 the camera goes to 10240, 20480, then 30000. The result is
     * then clamped to the map.
     */
    public void moveCamera(MapActor actor, int mapWidth, int mapHeight)
    {
        int currentCameraX = cameraX;
        int currentCameraY = cameraY;
        int targetCameraX;
        int targetCameraY;
        if(hasTarget)
        {
            targetCameraX = targetX;
            targetCameraY = targetY;
        } else
        {
            targetCameraX = actor.centerLeft(viewWidth);
            targetCameraY = actor.centerTop(viewHeight);
        }
        deltaX = 0;
        deltaY = 0;
        if(isShaking())
        {
            if(currentCameraX != targetCameraX)
                currentCameraX = targetCameraX;
            if(currentCameraY != targetCameraY)
                currentCameraY = targetCameraY;
        } else
        {
            if(currentCameraX < targetCameraX)
            {
                if(targetCameraX - currentCameraX > 10240)
                    deltaX = 10240;
                else
                    currentCameraX = targetCameraX;
            } else
            if(currentCameraX > targetCameraX)
            {
                if(currentCameraX - targetCameraX > 10240)
                    deltaX = -10240;
                else
                    currentCameraX = targetCameraX;
            }
            if(currentCameraY < targetCameraY)
            {
                if(targetCameraY - currentCameraY > 10240)
                    deltaY = 10240;
                else
                    currentCameraY = targetCameraY;
            } else
            if(currentCameraY > targetCameraY)
            {
                if(currentCameraY - targetCameraY > 10240)
                    deltaY = -10240;
                else
                    currentCameraY = targetCameraY;
            }
        }
        currentCameraX += deltaX;
        currentCameraY += deltaY;
        cameraX = currentCameraX;
        cameraY = currentCameraY;
        clampCamera(mapWidth, mapHeight);
    }

    // camera coordinates are fixed point with 10 fraction bits
    public void clampCamera(int mapWidth, int mapHeight)
    {
        // Clamps the whole part to the range 0 through map size minus view size minus 1, dropping
        // the fraction. A map no larger than the view pins the camera at 0. Example: a 480-wide
        // map, a 240-wide view and camera column 300 give 239.
        int availableWidth = mapWidth - GameData.count;
        int availableHeight = mapHeight - GameData.index;
        int mapColumn = cameraX >> 10;
        int mapRow = cameraY >> 10;
        mapColumn = Math.max(Math.min(mapColumn, availableWidth - 1), 0);
        mapRow = Math.max(Math.min(mapRow, availableHeight - 1), 0);
        cameraX = mapColumn << 10;
        cameraY = mapRow << 10;
    }
    
    /**
     * Restarts from step 0, so the first updateShake gives +amplitude.
     */
    public void setShakeAmplitude(int amplitude)
    {
        shakeStep = 0;
        shakeAmplitude = amplitude;
    }
    
    public void stopShake()
    {
        shakeStep = -1;
        shakeOffset = 0;
    }


    /**
     * Even steps give +amplitude and odd steps -amplitude. The counter is stopped before it can
     * overflow, and at -1 the offset is left unchanged.
     */
    public void updateShake()
    {
        if(shakeStep >= 0x3fffffff)
            shakeStep = -1;
        if(shakeStep >= 0)
        {
            if((shakeStep & 1) == 0)
                shakeOffset = shakeAmplitude;
            else
                shakeOffset = -shakeAmplitude;
            shakeStep++;
        }
    }

    /**
     * Drops the map, the actor table, all sprite animations and every per-block array; afterwards
     * map and the block arrays are null.
     */
    public void releaseResources()
    {
        map.release();
        map = null;
        clearActors();
        SpriteAnimation.releaseAll();
        for(int i = 0; i < actorList.length; i++)
            actorList[i] = null;

        actorList = null;
        for(int i = 0; i < actorGrid.length; i++)
            if(actorGrid[i] != null)
            {
                for(int j = 0; j < actorGrid[i].length; j++)
                    actorGrid[i][j] = null;

                actorGrid[i] = null;
            }

        for(int i = 0; i < blockZones.length; i++)
            blockZones[i] = null;

        blockZones = null;
        for(int i = 0; i < blockActors.length; i++)
            blockActors[i] = null;

        blockActors = null;
        sceneActorIds = null;
    }
    
    public int getSelectedId()
    {
        return selectedId;
    }
    
    public MapActor getHero()
    {
        return hero;
    }
    
    public MapActor getPlayer()
    {
        return getHero();
    }
    
    public int getMapWidth()
    {
        return map.getMapPixelWidth();
    }
    
    public int getMapHeight()
    {
        return map.getMapPixelHeight();
    }
    
    public MultiLayerMap getMapData()
    {
        return map;
    }
    
    public void onActorAdded(MapActor actor)
    {
    }


    public void markDirty()
    {
        listFresh = false;
    }

    public Hashtable getActorTable()
    {
        return actorTable;
    }
    
    /**
     * Skipped while frozen. Only listed actors reporting isOnScreen get updatePhysics and then
     * onTick, in that order.
     */
    public void updateActors()
    {
        if(frozen)
            return;
        refreshActorList();
        MapActor md[] = actorList;
        int len = actorCount;
        for(int i = 0; i < len; i++)
            if(md[i].isOnScreen())
            {
                md[i].updatePhysics();
                md[i].onTick();
            }

    }

    /**
     * Rebuilds actorList from the visible actors in actorTable only when marked dirty; actorList
     * holds 60 entries.
     */
    public void refreshActorList()
    {
        if(listFresh)
            return;
        listFresh = true;
        int curIdx = 0;
        MapActor md[] = actorList;
        for(Enumeration ele = actorTable.elements(); ele.hasMoreElements();)
        {
        	MapActor actor = (MapActor)ele.nextElement();
            if(actor.getVisible())
                md[curIdx++] = actor;
        }

        actorCount = curIdx;
        System.out.println(curIdx);
    }

    /**
     * Frees the actor's pool slot. For ids below the temporary base, the matching ActorData is
     * also deactivated, which removeActorQuiet skips.
     */
    public void removeActor(int actorId)
    {
        markDirty();
        MapActor actor = (MapActor)actorTable.remove(String.valueOf(actorId));
        if(actor != null)
            actor.sceneBound = false;
        if(!isTempId(actorId))
        {
            ActorData script = findActorData(actorId);
            script.deactivate();
        }
    }

    public void removeActorQuiet(int actorId)
    {
        markDirty();
        MapActor actor = (MapActor)actorTable.remove(String.valueOf(actorId));
        if(actor != null)
            actor.sceneBound = false;
    }

    public MapActor findActor(int actorId)
    {
        MapActor md;
        // Temporary ids are matched by type, not by key. findTempActor subtracts the base and
        // returns the first visible actor whose getType equals the remainder.
        if(actorId >= 268435455)
            md = findTempActor(actorId);
        else
            md = (MapActor)actorTable.get(String.valueOf(actorId));
        return md;
    }

    public MapActor findTempActor(int index)
    {
        int target = index - 268435455;
        Enumeration ele = actorTable.elements();
        MapActor actor;
        do
        {
            if(!ele.hasMoreElements())
                return null;
            actor = (MapActor)ele.nextElement();
        } while(!actor.getVisible() || actor.getType() != target);
        return actor;
    }

    public MapActor[] fetchActors(int cont[])
    {
    	cont[0] = actorCount;
        return actorList;
    }

    public void stopActor(int actorId)
    {
        // Removal is left to the actor through removeSelf; unknown ids are ignored.
        MapActor target = (MapActor)actorTable.get(String.valueOf(actorId));
        if(target != null)
            target.removeSelf();
    }

    public void clearActors()
    {
        actorTable.clear();
    }

    /**
     * Loads each pool's animation and then its actor group; readEvents must have filled actorPools
     * first.
     */
    public void loadAnimations()
    {
        for(int i = 0; i < poolCount; i++)
        {
            SpriteAnimation.load("/res/ani.bin", actorPools[i][0], 2);
            loadActorGroup(actorPools[i][0], actorPools[i][1]);
        }

    }

    public void loadActorGroup(int group, int count)
    {
        // A group byte read as negative is shifted into 0 to 255. A group that already exists is
        // kept, so repeated loads do not recreate its actors.
        if(group < 0)
            group += 256;
        if(actorGrid[group] != null)
            return;
        actorGrid[group] = new MapActor[count];
        for(int i = 0; i < count; i++)
            actorGrid[group][i] = createActor(group, SpriteAnimation.get(group));

    }
    
    public void initActorIds()
    {
        actorIdCounter = 268435455;
    }

    // temporary actors get ids above the fixed base
    public int nextActorId()
    {
        // The first id after initActorIds is the base plus 1.
        return ++actorIdCounter;
    }

    public boolean isTempId(int id)
    {
        return id >= 268435455;
    }

    public void registerActor(MapActor actor, int id)
    {
        markDirty();
        actorTable.put(String.valueOf(id), actor);
    }
    
    public boolean isMapOpen()
    {
        return true;
    }

    public void loadMapFile() throws IOException
    {
        // Reads the block size and skips header fields. It then opens the tile map file named by
        // the next byte and loads it with an id that BattleRules gives for selectedId.
        blockCols = reader.readShort();
        blockRows = reader.readShort();
        reader.readUTF();
        reader.read();
        reader.readByte();
        DataInputStream fileInput;
        byte mapIndex = reader.readByte();
        fileInput = ResourceUtils.openResourceStream((new StringBuffer()).append("/res/m").append(mapIndex).append(".tlmbin").toString(), -1);
        int mapId = BattleRules.getInstance().lookupId(selectedId);
        map.load(fileInput, mapId);
        fileInput.close();
    }

    public void onLoaded()
    {
    }

    public void readEvents() throws IOException
    {
        poolCount = reader.read();
        for(int i = 0; i < poolCount; i++)
        {
            // Each pool row stores the group unsigned and a size that is the sum of the next two
            // bytes.
            actorPools[i][0] = reader.readByte();
            if(actorPools[i][0] < 0)
                actorPools[i][0] += 256;
            byte val = reader.readByte();
            actorPools[i][1] = reader.readByte() + val;
        }

        actorList = new MapActor[60];
        // Example: a 960 by 640 map with 320-pixel blocks gives 2 * 3 = 6 cells.
        cellCount = (map.getMapPixelHeight() / blockRows) * (map.getMapPixelWidth() / blockCols);
        blockZones = new int[cellCount][];
        for(int i = 0; i < cellCount; i++)
        {
            // Zone lists, then scene ids, then actor lists follow in the stream, each per-block
            // part in block order; a count of zero leaves that block's entry null.
            byte evtCnt = reader.readByte();
            if(evtCnt > 0)
            {
                blockZones[i] = new int[evtCnt];
                for(int j = 0; j < evtCnt; j++)
                    blockZones[i][j] = reader.readInt();

            }
        }

        sceneActorCount = reader.readByte();
        sceneActorIds = new int[sceneActorCount];
        for(int i = 0; i < sceneActorCount; i++)
            sceneActorIds[i] = reader.readInt();

        blockActors = new int[cellCount][];
        for(int i = 0; i < cellCount; i++)
        {
            int cnt = reader.read();
            if(cnt > 0)
            {
                blockActors[i] = new int[cnt];
                if(cnt > pendingIds.length)
                    pendingIds = new int[cnt];
                for(int j = 0; j < cnt; j++)
                    blockActors[i][j] = reader.readInt();

            }
        }

    }

    public void loadData() throws IOException
    {
        // Last load step: reads the actor data, then closes and drops the shared reader, so it
        // must follow loadMapFile and readEvents.
        readActorData(reader);
        reader.close();
        reader = null;
    }
    
    /**
     * 使用脚本表
     */
    public void readActorData( DataInputStream reader )
    {
    	try
        {
        	// the count always comes from the shared scene stream
        	byte count = MapScene.reader.readByte();
        	this.actorData = new ActorData[count];
        	for( int i = 0; i < count; i++ )
        	{
        		this.actorData[i] = ActorData.read( reader );
        	}
        }
        catch ( Exception ex )
        {
            
        }
    }
    
    public ActorData findActorData( int id )
    {
    	ActorData[] data = this.actorData;
    	int low = 0;
    	// Binary search over actorData by id; returns null when the id is absent.
    	int high = data.length - 1;
    	int middleId = 0;
    	while(low <= high)
    	 {
    	 	int middle = (low + high) >> 1;
    	 	try
    	 	{
    	 		middleId = data[middle].getId();
    	 	}
    	 	catch ( Exception ex )
    	 	{
    	 		ex.printStackTrace();
    	 	}
    	 	if(middleId == id)
    	 		return data[middle];
    	 	if( middleId < id )
    	 		low = middle + 1;
    	 	else
    	 		high = middle - 1;
    	 }
    	return null;
    }
    
    public void startScripts()
    {
    	ActorData[] data = this.actorData;
    	for( ActorData actor : data )
    	{
    		actor.markDirty();
    	}
    }
    
    public void onExit()
    {
        
    }
    
    public abstract void onFinish();

    public abstract void onResult( int result );
    
    public abstract MapActor createActor( int index, SpriteAnimation animation );

    public abstract void onHide();
    
    public abstract void render( Graphics g );
    
    public abstract void handlePointer( SoftKeyPad softkey );
    
    public abstract void handleKeys( KeyState keyState );
}
