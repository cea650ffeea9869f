package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static rpg.GameHost.*;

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
 * the roaming monster's battle (last: the battle goes on).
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

    // ---- playing ----

    private static void waitForNewMap(final Object old, final int id) throws Exception {
        waitFor("map " + id, () -> map() != old && mapId() == id, 15);
        onMap();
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
}
