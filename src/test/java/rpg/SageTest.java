package rpg;

import static org.junit.Assert.assertEquals;
import static rpg.GameHost.DOWN;
import static rpg.GameHost.FIRE;
import static rpg.GameHost.LEFT;
import static rpg.GameHost.LEFT_SOFT;
import static rpg.GameHost.RIGHT_SOFT;
import static rpg.GameHost.UP;
import static rpg.GameHost.get;
import static rpg.GameHost.holdUntil;
import static rpg.GameHost.hostPress;
import static rpg.GameHost.type;
import static rpg.GameHost.waitFor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 12's script pet swap (PetActionPanel mode 4) and trainer level / exchange menu
 * (GameScene.onMainMenu 3), both offered by the sage at (4, 12) on map 0, from a new game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SageTest {

    @BeforeClass
    public static void newGame() throws Exception {
        GameHost.start();
        GameHost.useMemoryRecordStore();
        GameHost.toMainMenu(false);
        hostPress(LEFT_SOFT); // new game
        waitFor("the intro on map 0", () -> appState() == 1 && map() != null && (Integer) get(map(), "sceneState") == 13, 30);
        hostPress(RIGHT_SOFT); // skips it
        onMap();
        holdUntil(UP, "row 12", () -> heroY() <= 12 * 16 + 8 + 4, 10);
        Thread.sleep(200);
        final int[] last = {-1};
        final long[] since = {System.currentTimeMillis()};
        holdUntil(LEFT, "the hero against the sage at (4, 12)", () -> {
            if (heroX() != last[0]) {
                last[0] = heroX();
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 400;
        }, 10);
        Thread.sleep(300);
    }

    private static Object app() throws Exception {
        return get(type("rpg.extend.game.App"), "instance");
    }

    private static int appState() throws Exception {
        return (Integer) get(app(), "state");
    }

    private static Object map() throws Exception {
        return get(app(), "mainScene");
    }

    private static int heroX() throws Exception {
        return (Integer) get(get(map(), "hero"), "posX") >> 10;
    }

    private static int heroY() throws Exception {
        return (Integer) get(get(map(), "hero"), "posY") >> 10;
    }

    private static Object center() throws Exception {
        return get(type("rpg.extend.game.PetCenter"), "instance");
    }

    private static boolean scriptRunning() throws Exception {
        return get(get(type("rpg.basic.scene.ScriptRunner"), "instance"), "current") != null;
    }

    private static void onMap() throws Exception {
        waitFor("the map", () -> appState() == 1 && (Integer) get(map(), "sceneState") == 0
                && get(map(), "popup") == null && get(map(), "dialog") == null && !scriptRunning(), 15);
    }

    /** Presses a key and lets go as soon as the game has taken it (a panel resets the keys). */
    private static void tap(int key) throws Exception {
        final Object keys = get(type("module.ekernel.input.KeyState"), "instance");
        final boolean[] seen = {false};
        final long end = System.currentTimeMillis() + 300;
        holdUntil(key, "the game to take the key", () -> {
            int now = (Integer) get(keys, "currentKey");
            seen[0] |= now != 0;
            return seen[0] && now == 0 || System.currentTimeMillis() > end;
        }, 2);
        Thread.sleep(150);
    }

    /** Talks to the sage and picks an option of its choice (0 swap a pet, 1 trainer rank). */
    private static void choose(int option) throws Exception {
        holdUntil(FIRE, "the sage's script", SageTest::scriptRunning, 3);
        waitFor("the sage's choice", () -> get(map(), "dialog") != null, 5);
        if (option == 1) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    private static int firstPetRecord() throws Exception {
        int key = ((int[]) get(center(), "teamKeys"))[0];
        return (Integer) get(((java.util.Hashtable<?, ?>) get(center(), "pets")).get(key), "recordId");
    }

    /** The swap panel turns the chosen Leafling (record 0) into a Leafking (record 1); the script goes on. */
    @Test
    public void a_theSwapPanelTurnsThePetIntoALeafking() throws Exception {
        assertEquals(0, firstPetRecord());
        choose(0);
        waitFor("the swap panel", () -> appState() == 4 && (Integer) get(type("rpg.extend.gameUI.ScreenManager"), "currentScreen") == 2, 5);
        tap(FIRE); // the starter pet
        tap(FIRE); // "replace"
        waitFor("the sage's done line", () -> appState() == 1 && get(map(), "popup") != null, 5);
        onMap();
        assertEquals(1, firstPetRecord());
    }

    /** The trainer menu opens; level up is refused with too few pet kinds; leave closes it. */
    @Test
    public void b_theTrainerMenuOpensAndCloses() throws Exception {
        Object level = get(center(), "level");
        choose(1);
        waitFor("the trainer menu", () -> (Integer) get(map(), "menuState") == 0, 5);
        tap(FIRE); // level up
        waitFor("the refusal", () -> get(map(), "popup") != null, 5);
        assertEquals(level, get(center(), "level"));
        waitFor("the refusal to close", () -> get(map(), "popup") == null, 5);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE); // leave
        waitFor("the menu to close", () -> (Integer) get(map(), "menuState") == -1, 5);
        onMap();
        int y = heroY();
        holdUntil(UP, "the hero to walk again", () -> heroY() < y - 8, 5);
    }
}
