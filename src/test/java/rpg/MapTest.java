package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static rpg.GameHost.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 3 to 7 and 15 on one game, played as one walk through the maps from a new game (the tests
 * run in name order, each from where the one before left the hero): the map and its hero, walking
 * and walls, an NPC's script, a long dialogue line's pages, the door to the cave and back, the
 * fast-travel list, the mount, a scripted path walk and a scripted move by an offset, flying, and
 * the roaming monster's battle (last of the walk: the battle goes on).
 * Then cases on objects of their own, none of the game's (j_ on): the map's layer and sprite
 * classes, the script engine and the actors' collisions.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    private static final int KEY_1 = 49, KEY_9 = 57;

    /** Where the intro's text begins (below its header picture), and its line height. */
    private static int introTextY, lineHeight;

    @BeforeClass
    public static void playToTheMap() throws Exception {
        GameHost.start();
        GameHost.useMemoryRecordStore();
        GameHost.toMainMenu(false);
        toIntro();
        introTextY = (Integer) call(get(map(), "introImage"), "getHeight") + 2;
        lineHeight = (Integer) get(type("rpg.basic.util.DrawUtil"), "lineHeight");
        skipIntro();
    }

    // ---- reading the game ----

    private static Object story() throws Exception {
        return get(type("rpg.basic.scene.SwitchStore"), "instance");
    }

    private static int var0() throws Exception {
        return ((int[]) get(story(), "vars"))[0];
    }

    private static int switchValue(int slot) throws Exception {
        return ((int[]) get(story(), "switches"))[slot];
    }

    private static boolean flying() throws Exception {
        return (Boolean) get(type("rpg.basic.actor.MapActor"), "debugDraw");
    }

    /** A new object of the game's class, through its constructor of that many arguments (private too). */
    private static Object create(String name, Object... args) throws Exception {
        for (Constructor<?> c : type(name).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                return c.newInstance(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A script block (int length, body) read by ScriptReader.read from a stream that hands over one byte a read. */
    private static Object script(String hex) throws Exception {
        byte[] block = new byte[4 + hex.length() / 2];
        block[3] = (byte) (block.length - 4);
        for (int i = 4; i < block.length; i++) {
            block[i] = (byte) Integer.parseInt(hex.substring(2 * i - 8, 2 * i - 6), 16);
        }
        return call(type("rpg.basic.scene.ScriptReader"), "read", new DataInputStream(new ByteArrayInputStream(block) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
    }

    private static int slot(Object runner, int slot) throws Exception {
        return ((int[]) get(runner, "ints"))[slot];
    }

    // ---- playing ----

    private static void waitForNewMap(final Object old, final int id) throws Exception {
        waitFor("map " + id, () -> map() != old && mapId() == id, 15);
        onMap();
    }

    private static final String LAYERS = "module.ekernel.map.mutilayers.";

    /** A map of the game's class: 240 x 320 screen cells, cols x rows tiles of 16 pixels. */
    private static Object newMap(int cols, int rows) throws Exception {
        Object map = type(LAYERS + "MultiLayerMap").getConstructor(int.class, int.class).newInstance(240, 320);
        set(map, "columns", cols);
        set(map, "rows", rows);
        set(map, "tileWidth", 16);
        set(map, "tileHeight", 16);
        return map;
    }

    private static Object newLayer(String kind, Object map, byte[] data) throws Exception {
        Object layer = type(LAYERS + kind).getConstructor(type(LAYERS + "MultiLayerMap")).newInstance(map);
        call(layer, "load", new DataInputStream(new ByteArrayInputStream(data)));
        return layer;
    }

    private static Image filled(int w, int h, int rgb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }

    // ---- the jobs ----

    /** Job 3: a new game's intro text shows; map 0 loads with the hero at its start tile and the camera on it; the opening ran. */
    @Test
    public void a_newGameReachesTheMapWithTheHeroPlaced() throws Exception {
        assertTrue("the intro's text begins on the screen, at " + introTextY, introTextY + lineHeight <= 320);
        assertEquals(0, mapId());
        assertEquals(centre(12), heroX());
        assertEquals(centre(15), heroY());
        int cameraX = (Integer) get(map(), "cameraX") >> 10, cameraY = (Integer) get(map(), "cameraY") >> 10;
        assertTrue("the hero is on screen", heroX() > cameraX && heroX() < cameraX + 240 && heroY() > cameraY && heroY() < cameraY + 320);
        assertEquals("the opening script gave the starter pet", 1, get(center(), "selected"));
        assertEquals(1, var0());
    }

    /** Job 4: the arrows move the hero and the camera; the wall at the top of the map blocks. */
    @Test
    public void b_walkingMovesTheHeroAndAWallBlocks() throws Exception {
        int startX = heroX(), cameraX = (Integer) get(map(), "cameraX");
        walkTo(0, startX + 32); // to column 14, clear of the elder and the merchant
        assertTrue(heroX() >= startX + 23);
        assertTrue("the camera follows", (Integer) get(map(), "cameraX") > cameraX);
        walkUntilBlocked(UP);
        assertTrue("stopped by the wall in row 0, at " + heroY(), heroY() >= 28 && heroY() < 40);
        assertEquals("the camera at the map's top", 0, (Integer) get(map(), "cameraY") >> 10);
    }

    /** Job 5: the elder's script: dialogue, choice, story variable and switch, a Herb and 500 coins. */
    @Test
    public void c_theEldersScriptGivesAHerbAndMoneyAndSetsTheStory() throws Exception {
        walkTo(0, centre(12));
        walkUntilBlocked(DOWN); // above the elder at (12, 11)
        talk();
        waitFor("the elder's line", () -> get(map(), "popup") != null, 5);
        for (int i = 0; i < 20 && get(map(), "popup") != null; i++) {
            tap(FIRE); // through the dialogue box
        }
        waitFor("the elder's choice", () -> get(map(), "dialog") != null, 5);
        tap(FIRE); // yes
        onMap();
        assertEquals(2, var0());
        assertEquals(1, switchValue(1));
        assertEquals(500, get(center(), "moeny"));
        assertEquals(1, ((byte[]) get(center(), "sceneId"))[0]);
    }

    /**
     * Job 5: a dialogue line longer than the box's two rows is paged two rows at a time: no text is
     * drawn below the second row (the box's bottom edge and the screen's end).
     */
    @Test
    public void ca_aLongDialogueLineIsPagedTwoRowsAtATime() throws Exception {
        Object box = get(type("rpg.extend.gameUtils.DialogBox"), "instance");
        String line = "WELCOME TO OUR VILLAGE, YOUNG TAMER. WE HAVE WAITED MANY MOONS FOR A TAMER WHO CAN CALM "
                + "THE WILD BEASTS OF THE CAVE TO THE EAST. WILL YOU HEAR OUR STORY?";
        call(box, "show", -1, "Elder", line, 0, 4);
        assertTrue("more than one page", (Boolean) call(box, "hasMoreLines"));
        set(box, "charCount", line.length()); // the whole first page typed out
        Image shot = Image.createImage(240, 320);
        Graphics g = shot.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        call(box, "drawText", g);
        int rowsEnd = (Integer) get(box, "textY") + 2 * lineHeight;
        int arrowY = (Integer) get(box, "boxY") + (Integer) get(box, "boxHeight") - 2; // the next-page mark
        int[] row = new int[240];
        for (int y = rowsEnd; y < arrowY; y++) {
            shot.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                assertTrue("text drawn at (" + x + ", " + y + "), below the box's two rows", (row[x] & 0xffffff) != 0xffffff);
            }
        }
    }

    /**
     * Job 6: the door zone takes the hero to the cave and the cave's door back; in the cave the
     * sign's script stops the hero where it touched the sign (it doesn't walk on to the wall).
     */
    @Test
    public void d_theDoorChangesTheMapAndBack() throws Exception {
        walkTo(0, centre(14));
        walkTo(1, centre(15));
        Object village = map();
        holdUntil(RIGHT, "the door", () -> map() != village, 10);
        waitForNewMap(village, 1);
        assertEquals(centre(3), heroX());
        assertEquals(centre(10), heroY());

        holdUntil(UP, "the sign's script", GameHost::scriptRunning, 5);
        Thread.sleep(500);
        assertTrue("the hero stopped at the sign, at " + heroY(), heroY() > centre(6) - 8 && heroY() < centre(7) + 8);
        onMap();
        assertEquals(1, switchValue(3));

        Object cave = map();
        holdUntil(RIGHT, "the door back", () -> map() != cave, 10);
        waitForNewMap(cave, 0);
        assertEquals(centre(35), heroX());
        assertEquals(centre(15), heroY());
    }

    /** Job 6: the ferry post's script opens the fast-travel list (SelectionPanel.showList); its entry travels. */
    @Test
    public void e_theFastTravelListTakesTheHeroToItsDestination() throws Exception {
        walkTo(1, centre(15));
        walkTo(0, centre(20));
        walkUntilBlocked(UP); // below the post at (20, 12)
        talk();
        waitFor("the destination list", () -> (Integer) get(map(), "sceneState") == 16 && get(map(), "dialog") != null, 5);
        hostPress(RIGHT_SOFT); // one press closes the list, and opens nothing on the map
        waitFor("the list to close", () -> get(map(), "dialog") == null, 3);
        Thread.sleep(300);
        assertEquals("on the map, no quest panel", 1, appState());
        onMap();
        talk();
        waitFor("the destination list", () -> (Integer) get(map(), "sceneState") == 16 && get(map(), "dialog") != null, 5);
        assertEquals(2, ((int[]) get(center(), "teamSlots"))[0]);
        Object village = map();
        tap(FIRE);
        waitForNewMap(village, 2);
        assertEquals(centre(28), heroX());
        assertEquals(centre(31), heroY());

        Object ridge = map();
        holdUntil(DOWN, "the ridge's door", () -> map() != ridge, 10);
        waitForNewMap(ridge, 0);
        assertEquals(centre(20), heroX());
        assertEquals(centre(14), heroY());
    }

    /** Job 15: the guide's "ride" starts the mount (MapCursor through FollowManager), which follows; key 1 ends it. */
    @Test
    public void f_theMountFollowsTheHero() throws Exception {
        walkTo(1, centre(15));
        walkTo(0, centre(12));
        walkUntilBlocked(DOWN); // above the guide at (12, 19)
        hostPress(FIRE, 250); // a press over a few frames talks; the choice waits for the next one
        waitFor("the guide's choice", () -> get(map(), "dialog") != null, 5);
        Thread.sleep(300);
        assertNotNull("the choice waits", get(map(), "dialog"));
        tap(FIRE); // ride
        onMap();
        assertTrue((Boolean) get(type("rpg.extend.game.FlyingHero"), "flying"));
        Object mount = get(type("rpg.extend.game.MapCursor"), "instance");
        int mountX = x(mount);
        walkTo(0, heroX() - 64);
        Thread.sleep(500);
        assertTrue("the mount went left after the hero", x(mount) < mountX - 32);
        assertTrue("and stays near it", Math.abs(x(mount) - heroX()) < 48 && Math.abs(y(mount) - heroY()) < 48);
        hostPress(KEY_1);
        assertFalse((Boolean) get(type("rpg.extend.game.FlyingHero"), "flying"));
    }

    /** Job 15: the guide's "walk" moves it by path finding to (16, 22), the camera panning there and back. */
    @Test
    public void g_theScriptedPathWalkArrives() throws Exception {
        walkTo(0, centre(12));
        walkUntilBlocked(DOWN);
        talk();
        waitFor("the guide's choice", () -> get(map(), "dialog") != null, 5);
        tap(DOWN);
        tap(FIRE); // walk
        onMap();
        Object guide = actor(13);
        assertEquals(centre(16), x(guide));
        assertEquals(centre(22), y(guide));
        assertEquals(1, switchValue(4));
        assertFalse("the camera follows the hero again", (Boolean) get(map(), "hasTarget"));
    }

    /** Job 15: a script's move of an actor by an offset (ScriptScene.moveActorBy) walks it that far from its tile, and back. */
    @Test
    public void ga_aScriptedMoveByAnOffsetWalksFromTheActorsTile() throws Exception {
        final Object guide = actor(13); // at (16, 22) after the walk
        for (int dx : new int[] {-2, 2}) {
            final int x = x(guide) / 16;
            call(get(map(), "sceneScript"), "moveActorBy", 13, dx, 0);
            waitFor("the guide's walk", () -> get(guide, "path") == null && x(guide) / 16 != x, 10);
            Thread.sleep(300);
            assertEquals(centre(x + dx), x(guide));
            assertEquals(centre(22), y(guide));
        }
    }

    /** Job 15: key 9 takes off (walls no longer block), landing is refused over a wall and works on grass. */
    @Test
    public void h_flyingCrossesWallsAndLandsOnGround() throws Exception {
        hostPress(KEY_9);
        assertTrue(flying());
        walkUntilBlocked(DOWN); // over the wall in row 29 to the map's edge
        assertTrue("flew over the bottom wall, at " + heroY(), heroY() > 29 * 16);
        Thread.sleep(300);
        hostPress(KEY_9);
        assertTrue("no landing on a wall", flying());
        waitFor("the refusal", () -> get(map(), "popup") == null, 5);
        walkTo(1, centre(26));
        Thread.sleep(300);
        hostPress(KEY_9);
        assertFalse("landed on grass", flying());
    }

    /** Job 7: the roaming monster in its pen touches the hero and a wild battle starts. */
    @Test
    public void i_theRoamingMonsterStartsABattle() throws Exception {
        Object monster = actor(20);
        walkTo(1, centre(18));
        chaseTheRoamingMonster();
        assertSame("the battle screen is shown", get(type("rpg.extend.game.BattleScreen"), "instance"), get(app(), "menuScene"));
        assertFalse("the monster left the map", (Boolean) get(monster, "sceneBound"));
    }

    /**
     * Job 4, a tile layer of its own (4 x 3 tiles): a row stored raw (one byte a cell) reads its
     * cells, and the wall (6) and ground (1) checks see every tile under a box 3 tiles wide.
     */
    @Test
    public void j_tileChecksReadRawRowsAndEveryTileUnderABox() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 12; i++) {
            out.writeShort(0);
        }
        out.write(new byte[] {16, 16});
        out.writeShort(4); // bytes of a raw row
        out.writeShort(3);
        out.write(new byte[] {1, 0, 0, 1, 0}); // row 0 raw: 0 0 1 0
        out.write(new byte[] {2, 2, 0, 2, 6, 2}); // row 1 in runs: 0 0 6 6
        out.write(new byte[] {2, 2, 0, 2, 1, 2}); // row 2 in runs: 0 0 1 1
        Object layer = newLayer("TileLayer", newMap(4, 3), bytes.toByteArray());
        assertEquals(1, call(layer, "getCellType", 2, 0));
        assertEquals(0, call(layer, "getCellType", 3, 0));
        assertEquals("the wall in the box's third column", 6, call(layer, "findBlockingTile", 0, 16, 0, 47, 0, 15));
        assertEquals("the ground in the box's third column", 1, call(layer, "hasSpecialTile", 0, 32, 0, 47, 0, 15));
    }

    /** Job 4, a sprite layer of its own: a sprite of a deferred kind (tile type 2) is drawn over an actor's area. */
    @Test
    public void k_aDeferredSpriteIsDrawn() throws Exception {
        Object map = newMap(15, 20);
        Object tile = type(LAYERS + "TileInfo").newInstance();
        set(tile, "image", filled(16, 16, 0x30c030));
        set(tile, "tileType", 2);
        Object tiles = Array.newInstance(type(LAYERS + "TileInfo"), 1);
        Array.set(tiles, 0, tile);
        set(map, "externalTiles", tiles);
        Object layer = newLayer("SpriteLayer", map, new byte[] {0, 1, 0, 0, 0, 100, 0, 100}); // tile 0 at (100, 100)
        call(layer, "init");
        Image screen = filled(240, 320, 0);
        call(layer, "drawArea", screen.getGraphics(), 0, 0, 240, 320, 90, 90, 130, 130);
        assertEquals(0x30c030, pixel(screen, 108, 108));
    }

    /** Job 4, a clipped draw of a 36 x 20 part (UI sprite 121, part 0) turned 90 degrees shows all of its 20 x 36. */
    @Test
    public void l_aTurnedSpriteIsClippedToItsTurnedSize() throws Exception {
        Object stream = call(type("module.utils.ResourceUtils"), "openResourceStream", "/res/spt.bin", 121);
        Constructor<?> make = type("module.ekernel.sptset.midp2image.SpriteSet").getDeclaredConstructor(DataInputStream.class, int.class);
        make.setAccessible(true);
        Object sprites = make.newInstance(stream, 121);
        Image screen = filled(240, 320, 0);
        call(sprites, "drawClipped", screen.getGraphics(), 50, 50, 0x1000, 0, 0, 0, 0, 240, 320);
        assertEquals("the part's colour at its turned bottom", 0x96a0b4, pixel(screen, 55, 80));
    }

    // ---- the script engine and the collisions, on objects of their own ----

    /** Script bodies as make_res.py writes them: 8 int slots, then while (slot 1 < 3) { slot 1 += 1; wait a frame }. */
    private static final String WHILE_WAIT = "01000000020000000008030000001500000024000003020000010100000000030000000201"
            + "0202000001020200000100000000010a0402c100";
    /** 8 int slots, then slot 0 += 1 (done in one frame); 8 int slots, then waits every frame. */
    private static final String ADD_ONE = "01000000020000000008010202000000020200000000000000010a",
            WAIT = "010000000200000000080201000000140000000b0000ff000000010402c100";

    /** A script block that a stream hands over in pieces is read whole (ScriptReader.read). */
    @Test
    public void j_aScriptBlockArrivingInPiecesIsRead() throws Exception {
        Object reader = script(ADD_ONE);
        assertNotNull(reader);
        assertEquals(1, call(reader, "getHeader"));
    }

    /** A wait inside a while loop ends the frame there: one pass a frame, not the whole loop at once. */
    @Test
    public void k_aWaitInsideAWhileLoopEndsTheFrame() throws Exception {
        Object runner = create("rpg.basic.scene.ScriptInterpreter", script(WHILE_WAIT), null);
        call(runner, "setRunning", false);
        call(runner, "advance");
        assertEquals(1, slot(runner, 1));
        call(runner, "advance");
        assertEquals(2, slot(runner, 1));
        assertFalse((Boolean) call(runner, "isDone"));
    }

    /** A restart from runner 1 while runner 1 waits runs the finished runner 0 again, then runner 1. */
    @Test
    public void l_aRestartRunsTheFinishedRunnerScheduledNextAgain() throws Exception {
        Object readers = Array.newInstance(type("rpg.basic.scene.ScriptReader"), 2);
        Array.set(readers, 0, script(ADD_ONE));
        Array.set(readers, 1, script(WAIT));
        Object sequence = create("rpg.basic.scene.ScriptSequence", readers, null);
        Object first = ((Object[]) get(sequence, "units"))[0];
        call(sequence, "advance");
        assertEquals(1, slot(first, 0));
        assertEquals(1, get(sequence, "index"));
        call(sequence, "restartFrom", 1);
        call(sequence, "advance");
        assertEquals("runner 0 ran again", 2, slot(first, 0));
        assertEquals("runner 1 waits again", 1, get(sequence, "index"));
    }

    /** A map event (ScriptRunner.handleEvent) with no script running is let go. */
    @Test
    public void m_aMapEventWithNoScriptRunningIsLetGo() throws Exception {
        Object runner = create("rpg.basic.scene.ScriptRunner");
        call(runner, "handleEvent", 1);
        assertFalse((Boolean) call(runner, "isRunning"));
    }

    /**
     * An actor moving up or down with only its corner (10 px in) over a column that holds a special
     * tile (11) passes it; an actor over most of that column (2 px in) is stopped by it.
     */
    @Test
    public void n_aSpecialTileUnderAnActorsCornerOnlyLetsItPass() throws Exception {
        Object tiles = create("module.ekernel.map.mutilayers.MultiLayerMap", 240, 320);
        Object layer = create("module.ekernel.map.mutilayers.TileLayer", tiles);
        Object layers = Array.newInstance(type("module.ekernel.map.mutilayers.MapLayer"), 1);
        Array.set(layers, 0, layer);
        byte[][] rows = new byte[10][];
        for (int i = 0; i < 10; i++) {
            rows[i] = i == 4 || i == 6 ? new byte[] {2, 3, 0, 4, 11, 1, 0, 5} : new byte[] {0};
        }
        set(layer, "blockData", rows);
        set(tiles, "columns", 10);
        set(tiles, "rows", 10);
        set(tiles, "tileWidth", 16);
        set(tiles, "tileHeight", 16);
        set(tiles, "layerCount", 1);
        set(tiles, "layers", layers);
        Object actor = create("rpg.basic.actor.MapActor", 0, create("module.ekernel.animation.SpriteAnimation"));
        set(actor, "map", tiles);
        set(actor, "rectLeft", -6);
        set(actor, "rectRight", 5);
        set(actor, "rectTop", -4);
        set(actor, "rectBottom", 0);
        set(actor, "posY", 85 << 10); // top in row 5, feet in row 5

        set(actor, "posX", 80 << 10); // columns 4 (from x 74) and 5
        set(actor, "snapY", -4 << 10); // up into row 4
        assertFalse((Boolean) call(actor, "resolveCollisionTop"));
        assertEquals(-4 << 10, get(actor, "snapY"));
        set(actor, "snapY", 12 << 10); // down into row 6
        assertFalse((Boolean) call(actor, "resolveCollisionBottom"));
        assertEquals(12 << 10, get(actor, "snapY"));

        set(actor, "posX", 72 << 10); // column 4 from x 66
        set(actor, "snapY", -4 << 10);
        assertTrue((Boolean) call(actor, "resolveCollisionTop"));
        set(actor, "snapY", 12 << 10);
        assertTrue((Boolean) call(actor, "resolveCollisionBottom"));
    }
}
