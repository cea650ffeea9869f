package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static rpg.GameHost.*;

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
    public static void playToTheSage() throws Exception {
        GameHost.start();
        GameHost.useMemoryRecordStore();
        GameHost.toMainMenu(false);
        newGame();
        walkUntilBlocked(UP); // row 12, against the elder at (12, 11)
        walkUntilBlocked(LEFT); // against the sage at (4, 12)
        Thread.sleep(300);
    }

    /** Talks to the sage with a normal press and picks an option of its choice (0 swap a pet, 1 trainer rank). */
    private static void choose(int option) throws Exception {
        hostPress(FIRE, 250); // a press over a few frames: the choice waits for the next one
        waitFor("the sage's choice", () -> get(map(), "dialog") != null, 5);
        Thread.sleep(300);
        assertNotNull("the choice waits for a new press", get(map(), "dialog"));
        if (option == 1) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    private static int firstPetRecord() throws Exception {
        return (Integer) get(teamPet(0), "recordId");
    }

    /** The swap panel turns the chosen Leafling (record 0) into a Leafking (record 1); the script goes on. */
    @Test
    public void a_theSwapPanelTurnsThePetIntoALeafking() throws Exception {
        assertEquals(0, firstPetRecord());
        choose(0);
        waitFor("the swap panel", () -> appState() == 4 && screen() == 2, 5);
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
