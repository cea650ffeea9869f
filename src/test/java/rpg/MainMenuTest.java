/*
 * Drives one running game from its main menu through GameHost's helpers, pressing host keys or
 * touching the screen, then reads the game's fields to check what happened. The class setup starts
 * the host once and plays to the menu, so every test shares that game. Each menu test waits on
 * atMenu first and ends back on the menu, so the next test finds it there. By what the tests wait
 * for, screenState 2 is the main menu, 10 the help page and 3 the paused screen.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rpg.GameHost.DOWN;
import static rpg.GameHost.LEFT;
import static rpg.GameHost.LEFT_SOFT;
import static rpg.GameHost.RIGHT;
import static rpg.GameHost.RIGHT_SOFT;
import static rpg.GameHost.call;
import static rpg.GameHost.get;
import static rpg.GameHost.hostPress;
import static rpg.GameHost.hostTouch;
import static rpg.GameHost.set;
import static rpg.GameHost.type;
import static rpg.GameHost.waitFor;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2, 14 and 16 on one game: the start to the main menu, the menu's entries, the host's
 * pause and touch on the soft keys. Each test begins and ends on the main menu.
 */
public class MainMenuTest {

    /**
     * Indices of menuIndex that moveTo walks to with RIGHT; the menu has 7 entries.
     */
    private static final int CONTINUE = 1, SOUND = 3, HELP = 4;

    @BeforeClass
    public static void playToTheMainMenu() throws Exception {
        GameHost.start();
        // The in-memory store is set before the menu is reached so the game starts with no save,
        // which the Continue tests rely on.
        GameHost.useMemoryRecordStore();
        GameHost.toMainMenu(true);
    }

    private static Object app() throws Exception {
        return get(type("rpg.extend.game.App"), "instance");
    }

    private static Object screen() throws Exception {
        return get(app(), "gameScene");
    }

    private static int screenState() throws Exception {
        return (Integer) get(screen(), "screenState");
    }

    private static boolean soundOn() throws Exception {
        return (Boolean) get(type("rpg.basic.util.DrawUtil"), "soundOn");
    }

    private static int music() throws Exception {
        return (Integer) get(type("rpg.basic.util.DrawUtil"), "lastMusicId");
    }

    private static void atMenu() throws Exception {
        // Both dialog and messageBox must be null so that the next key press reaches the menu
        // itself and not a popup or dialog.
        waitFor("the main menu with no dialog", () -> screenState() == 2 && get(screen(), "dialog") == null
                && get(screen(), "messageBox") == null, 5);
    }

    /** Right moves the menu cursor (7 entries, wrapping). */
    private static void moveTo(int entry) throws Exception {
        // Seven presses at most make one full turn of the wrapping menu, so an entry that is never
        // reached ends in the assertion instead of looping forever; from entry 5 to HELP takes 6
        // presses (5, 6, 0, 1, 2, 3, 4).
        for (int i = 0; i < 7 && (Integer) get(screen(), "menuIndex") != entry; i++) {
            hostPress(RIGHT);
        }
        assertEquals(entry, get(screen(), "menuIndex"));
    }

    @Test
    public void startReachesTheMainMenuWithTheSoundChosenAtTheLogo() throws Exception {
        assertEquals(0, get(app(), "state"));
        assertEquals("every loading stage ran once", 8, get(app(), "loadStep"));
        assertTrue((Boolean) get(type("rpg.extend.game.GameScreen"), "soundOn"));
        assertTrue(soundOn());
        assertEquals("menu music", 1, music());
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        // Reads a 1 x 1 region with scan length 1 into the one-element array.
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    /**
     * Job 1, a logo scene of its own drawn off screen: its animation shows the script's first row
     * (the left lane's frame 5 px below the lane's line, rows 1 and 2 lower), and a row stays for
     * its duration (the last one 1000 ms).
     */
    @Test
    public void logoAnimationShowsItsFirstRowAndKeepsARowForItsDuration() throws Exception {
        // The 240 x 320 size matches the off-screen image the logo is drawn into below.
        Object logo = call(type("cmcc.sinaflying.game.LogoScene"), "create", 0, null, 0, 240, 320, null);
        call(logo, "loadImages");
        set(logo, "state", 4);
        Image screen = Image.createImage(240, 320);
        call(logo, "drawState", screen.getGraphics());
        Image frame = ((Image[]) get(logo, "frames"))[2];
        // Compares the frame's top-left pixel with the screen pixel at (67, 140), where row 0's
        // frame is drawn.
        assertEquals("row 0's frame at the top of its place", pixel(frame, 0, 0), pixel(screen, 67, 140));

        int last = ((int[][]) get(logo, "script")).length - 1;
        set(logo, "stepIndex", last - 1);
        Thread.sleep(100); // the 40 ms of the row before the last have passed
        long start = System.currentTimeMillis();
        // The first draw ends the row before the last, whose time has passed, and moves on to the
        // last row; the second draw must leave it there.
        call(logo, "drawState", screen.getGraphics()); // the row before the last, and on to the last
        call(logo, "drawState", screen.getGraphics());
        // If the two draws took 1000 ms or more, the last row's time may have run out, so the
        // check only holds when they were quick.
        boolean quick = System.currentTimeMillis() - start < 1000;
        assertTrue("the last row stays", !quick || (Integer) get(logo, "stepIndex") == last && (Integer) get(logo, "state") == 4);
    }

    @Test
    public void helpPagesWithLeftAndRightAndRightSoftGoesBack() throws Exception {
        atMenu();
        moveTo(HELP);
        hostPress(LEFT_SOFT);
        waitFor("the help page", () -> screenState() == 10, 3);
        // textMeta[1] is the page's line count: RIGHT should move scrollOffset from 0 to that
        // count, and LEFT back to 0.
        final int linesPerPage = ((int[]) get(screen(), "textMeta"))[1];
        hostPress(RIGHT);
        waitFor("page 2", () -> (Integer) get(screen(), "scrollOffset") == linesPerPage, 3);
        hostPress(LEFT);
        waitFor("page 1", () -> (Integer) get(screen(), "scrollOffset") == 0, 3);
        hostPress(RIGHT_SOFT);
        atMenu();
    }

    @Test
    public void soundDialogTurnsTheSoundOffAndOn() throws Exception {
        atMenu();
        moveTo(SOUND);
        hostPress(LEFT_SOFT);
        waitFor("the sound dialog", () -> get(screen(), "dialog") != null, 3);
        // DOWN picks the dialog's second choice, which turns the sound off; the cursor stays on
        // SOUND, so the next LEFT_SOFT reopens the dialog and its first choice turns the sound on.
        hostPress(DOWN);
        hostPress(LEFT_SOFT);
        atMenu();
        assertFalse(soundOn());
        hostPress(LEFT_SOFT);
        waitFor("the sound dialog", () -> get(screen(), "dialog") != null, 3);
        hostPress(LEFT_SOFT);
        atMenu();
        assertTrue(soundOn());
        // Turning the sound back on restarts the menu music, id 1.
        assertEquals(1, music());
    }

    @Test
    public void continueWithNoSaveShowsAPopupThatCloses() throws Exception {
        atMenu();
        moveTo(CONTINUE);
        hostPress(LEFT_SOFT);
        waitFor("the popup", () -> get(screen(), "messageBox") != null, 3);
        // A messageBox state of 1 is read as the popup kind.
        assertEquals("a popup, not a dialog", 1, get(get(screen(), "messageBox"), "state"));
        assertNull(get(screen(), "dialog"));
        assertEquals(2, screenState());
        // The popup closes on its own; atMenu waits up to its limit for that.
        atMenu();
    }

    @Test
    public void continueWithASaveCutShortShowsAPopupAndStaysOnTheMenu() throws Exception {
        atMenu();
        // slot 0 holds a save that ends after its first two numbers
        call(get(type("rpg.extend.gameUtils.TextUtils"), "recordStore"), "saveRecord", new byte[8], 0);
        boolean[] slots = (boolean[]) get(type("rpg.extend.game.GameScreen"), "saveSlotUsed");
        // Marking slot 0 as used makes Continue ask to load the save instead of showing the
        // no-save popup.
        slots[0] = true;
        try {
            moveTo(CONTINUE);
            hostPress(LEFT_SOFT);
            waitFor("load the save?", () -> get(screen(), "dialog") != null, 3);
            hostPress(LEFT_SOFT); // yes
            waitFor("the popup", () -> get(screen(), "messageBox") != null, 3);
            // App state 0 and screen state 2 mean the failed load left the game on the menu.
            assertEquals(0, get(app(), "state"));
            assertEquals(2, screenState());
            atMenu();
        } finally {
            // The finally block restores the empty store and the slot flag even when an assertion
            // fails, so later Continue tests still see no save.
            GameHost.useMemoryRecordStore(); // no save again, as the other tests expect
            slots[0] = false;
        }
    }

    @Test
    public void hostPausePausesAndRightSoftResumesTheMenu() throws Exception {
        atMenu();
        MIDletBridge.getMIDletAccess().pauseApp(); // what MicroEmulator does when its window is minimised
        waitFor("the paused screen", () -> (Integer) get(app(), "state") == 3 && screenState() == 3, 3);
        // While paused, the left soft key must do nothing; only the right soft key resumes.
        hostPress(LEFT_SOFT);
        assertEquals(3, screenState());
        hostPress(RIGHT_SOFT);
        waitFor("the menu again", () -> (Integer) get(app(), "state") == 0 && screenState() == 2, 3);
        // Resuming brings back the menu music.
        assertEquals(1, music());
    }

    @Test
    public void touchOnTheSoftKeyAreasActsAsTheSoftKeys() throws Exception {
        atMenu();
        moveTo(SOUND);
        hostTouch(30, 305); // left soft key area
        waitFor("the sound dialog", () -> get(screen(), "dialog") != null, 3);
        hostTouch(210, 305); // right soft key area: cancels the dialog
        atMenu();
        // The sound is still on because cancelling the dialog changes nothing.
        assertTrue(soundOn());
    }
}
