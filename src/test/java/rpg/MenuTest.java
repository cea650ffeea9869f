package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static rpg.GameHost.*;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 9 to 13 on one game: the pause menu (canvas layer 4) and its entries, pet detail and
 * evolution, the healer and storage, the shop, save and continue. The game is played to the map
 * and the elder (a Herb and 500 coins) first; each test begins and ends on the map.
 */
public class MenuTest {

    private static final int PAUSE = 0, PETS = 2, BAG = 3, DETAIL = 4, BESTIARY = 5, SHOP = 6, QUESTS = 7, STORAGE = 8;

    @BeforeClass
    public static void playToTheMapAndTheElder() throws Exception {
        GameHost.start();
        GameHost.useMemoryRecordStore();
        GameHost.toMainMenu(false);
        newGame();
        takeTheEldersGift();
    }

    /** Each test begins on the map, whatever menu the one before left open. */
    @Before
    public void fromTheMap() throws Exception {
        backToTheMap();
    }

    // ---- reading the game ----

    private static int tileX() throws Exception {
        return heroX() / 16;
    }

    private static int tileY() throws Exception {
        return heroY() / 16;
    }

    private static String popupText(Object owner, String field) throws Exception {
        Object box = get(owner, field);
        return box == null ? null : (String) get(box, "popupText");
    }

    // ---- playing ----

    private static void inMenu(final int screen) throws Exception {
        waitFor("menu screen " + screen, () -> appState() == 4 && screen() == screen, 5);
    }

    private static void walkToTile(int x, int y) throws Exception {
        for (int i = 0; i < 30 && tileX() != x; i++) {
            hostPress(tileX() < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 30 && tileY() != y; i++) {
            hostPress(tileY() < y ? DOWN : UP);
        }
        assertEquals(x, tileX());
        assertEquals(y, tileY());
    }

    /**
     * Faces the NPC next to the hero and talks. Its first line is a dialogue box (DialogBox state
     * 0), passed with fire, or a popup (state 1) that closes by itself.
     */
    private static void talk(int towards) throws Exception {
        hostPress(towards);
        hostPress(FIRE);
        waitFor("the NPC's first line", () -> get(map(), "popup") != null, 5);
        for (int i = 0; i < 50; i++) {
            Object line = get(map(), "popup");
            if (line == null) {
                return;
            }
            if ((Integer) get(line, "state") == 0) {
                hostPress(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the NPC's first line stays");
    }

    /** Talks to the merchant at (16, 12) and picks an entry of its choice (0 shop, 1 heal / storage). */
    private static void merchant(int entry) throws Exception {
        walkToTile(15, 12);
        talk(RIGHT);
        waitFor("the merchant's choice", () -> get(map(), "dialog") != null, 5);
        for (int i = 0; i < entry; i++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
    }

    private static void openPauseMenu() throws Exception {
        onMap();
        hostPress(LEFT_SOFT);
        inMenu(PAUSE);
    }

    // ---- the jobs ----

    /** Job 9: each entry of the pause menu opens from the map and goes back; the bag heals a pet. */
    @Test
    public void pauseMenuEntriesOpenAndTheBagHealsAPet() throws Exception {
        openPauseMenu();
        hostPress(FIRE);
        inMenu(QUESTS);
        hostPress(RIGHT_SOFT);
        inMenu(PAUSE);
        hostPress(DOWN);
        hostPress(FIRE);
        inMenu(PETS);
        hostPress(RIGHT_SOFT);
        inMenu(PAUSE);
        for (int i = 0; i < 3; i++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
        inMenu(BESTIARY);
        for (int tab = 1; tab <= 5; tab++) { // every kind's tab, empty ones too, and round again
            hostPress(RIGHT);
            assertEquals(tab % 5, get(get(panel(BESTIARY), "listPanel"), "groupIndex"));
        }
        hostPress(RIGHT_SOFT);
        inMenu(PAUSE);

        // the bag: a Herb on a hurt pet
        Object hurt = teamPet(0);
        set(hurt, "hp", 10);
        int herbs = items(0);
        assertTrue("the elder's Herb", herbs > 0);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(FIRE);
        inMenu(BAG);
        assertEquals("tab 0 lists the Herb first", (byte) 0, ((byte[][]) get(type("rpg.extend.gameUI.ItemUsePanel"), "bagSlots"))[0][0]);
        hostPress(FIRE);
        inMenu(PETS);
        hostPress(FIRE); // the first pet
        waitFor("use it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE); // yes
        waitFor("healed", () -> (Integer) get(hurt, "hp") > 10, 3);
        assertEquals(herbs - 1, items(0));
        inMenu(BAG);
        hostPress(RIGHT_SOFT);
        inMenu(PAUSE);

        // group 2: help pages, back
        hostPress(RIGHT);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(FIRE);
        waitFor("the help page", () -> (Integer) get(panel(PAUSE), "state") == 2, 3);
        hostPress(RIGHT_SOFT);
        waitFor("the menu again", () -> (Integer) get(panel(PAUSE), "state") == 1, 3);
        hostPress(RIGHT_SOFT);
        onMap();
    }

    /** Job 9: the bestiary lists the other pets when the pets' table has no record for one id. */
    @Test
    public void bestiaryListsTheOtherPetsWhenARecordIsMissing() throws Exception {
        Object bestiary = panel(BESTIARY);
        @SuppressWarnings("unchecked")
        Hashtable<Object, Object> pets = (Hashtable<Object, Object>) call(call(type("rpg.extend.db.Database"), "getInstance"), "getTable", 0);
        call(bestiary, "reset");
        String[][] before = ((String[][]) get(bestiary, "itemNames")).clone();
        Object sproutling = pets.remove(Integer.valueOf(2)); // tab 1's only pet
        try {
            call(bestiary, "reset");
            String[][] names = (String[][]) get(bestiary, "itemNames");
            assertArrayEquals("tab 0 as it was", before[0], names[0]);
            assertEquals("no entry for the missing record", 0, names[1].length);
            assertArrayEquals("tab 3 as it was", before[3], names[3]);
        } finally {
            pets.put(Integer.valueOf(2), sproutling);
            call(bestiary, "reset");
        }
    }

    /**
     * Job 9: with no pet active and another pet than the one of key 0 first in the team,
     * the bag's pet list marks the first pet active: the active id is an index in the team, not a key.
     */
    @Test
    public void bagWithNoPetActiveMarksTheFirstPetActive() throws Exception {
        final Class<?> centerType = type("rpg.extend.game.PetCenter");
        final int[] keys = ((int[]) get(center(), "teamKeys")).clone();
        final int team = teamSize();
        final int active = (Integer) get(centerType, "activeId"), previous = (Integer) get(centerType, "previousActiveId");
        call(center(), "setActivePet", 0, 3); // a second pet
        final int added = ((int[]) get(center(), "teamKeys"))[teamSize() - 1];
        try {
            call(center(), "removeFriend", keys[0], 1); // the first pet is stored, as the healer's storage does
            set(centerType, "activeId", -1); // none active: as a new game leaves it, or storing the pet in battle
            assertTrue("another pet first, its key not 0", ((int[]) get(center(), "teamKeys"))[0] != 0);
            if (items(0) == 0) {
                call(center(), "addItems", 0, 1); // a Herb to use
            }
            openPauseMenu();
            hostPress(DOWN);
            hostPress(DOWN);
            hostPress(FIRE);
            inMenu(BAG);
            hostPress(FIRE); // the Herb
            inMenu(PETS);
            assertEquals("the first pet is active", 0, get(centerType, "activeId"));
            assertEquals("and marked so", 75, ((int[][]) get(get(panel(PETS), "selector"), "valueGroups"))[0][0]);
            hostPress(RIGHT_SOFT);
            inMenu(BAG);
            hostPress(RIGHT_SOFT);
            inMenu(PAUSE);
            hostPress(RIGHT_SOFT);
            onMap();
        } finally {
            System.arraycopy(keys, 0, (int[]) get(center(), "teamKeys"), 0, keys.length);
            set(center(), "selected", team);
            set(centerType, "activeId", active);
            set(centerType, "previousActiveId", previous);
            call(center(), "removePet", added);
            call(center(), "getTeamPets");
        }
    }

    /** A choice dialog with no title (SelectionPanel.showDialog) is as wide as its longest option and centred, after one with a short title. */
    @Test
    public void aDialogWithNoTitleIsSizedToItsOptions() throws Exception {
        Object dialog = get(type("rpg.extend.gameUtils.SelectionPanel"), "instance");
        call(dialog, "showDialog", "Go?", new String[] {"Yes", "No"});
        String longest = "Take the long road";
        call(dialog, "showDialog", null, new String[] {longest, "No"});
        int width = (Integer) get(dialog, "dlgW"), x = (Integer) get(dialog, "dlgX");
        assertTrue("the box (" + width + " wide) holds its option", width >= ((Font) get(type("rpg.basic.util.DrawUtil"), "font")).stringWidth(longest));
        assertEquals("centred", (240 - width) / 2, x);
    }

    /** Jobs 9 and 14: a host pause over the menu shows the paused screen; resuming and closing ends on the map. */
    @Test
    public void hostPauseOverTheMenuResumesToItThenClosesToTheMap() throws Exception {
        openPauseMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor("the paused screen", () -> appState() == 3, 3);
        hostPress(RIGHT_SOFT);
        inMenu(PAUSE);
        hostPress(RIGHT_SOFT);
        onMap();
    }

    /** Job 10: pet detail and its tabs; evolution asks for materials, then starts its battle, and both endings; release. */
    @Test
    public void petDetailEvolveAndRelease() throws Exception {
        call(center(), "setActivePet", 0, 5); // a second Leafling to evolve and release (caught, as a player would)
        final int key = ((int[]) get(center(), "teamKeys"))[teamSize() - 1];
        final Object detail = openTheLastPetsDetail();
        assertEquals(key, get(detail, "petId"));
        for (int tab = 1; tab <= 3; tab++) {
            hostPress(RIGHT);
            assertEquals(tab % 3, get(detail, "currentTab"));
        }
        hostPress(DOWN); // the evolve / release buttons
        hostPress(FIRE);
        waitFor("no materials", () -> "Nguyên liệu tiến hóa của bạn không đủ".equals(popupText(detail, "messageBox")), 3);
        waitFor("the message to close", () -> get(detail, "messageBox") == null, 5);

        // failure: the materials are spent, the pet stays
        call(center(), "addItems", 7, 2);
        call(center(), "addItems", 8, 2);
        hostPress(FIRE);
        waitFor("the evolution battle", () -> appState() == 2, 5);
        assertTrue((Boolean) get(type("rpg.extend.game.BattleScreen"), "isOver"));
        endEvolutionBattle(detail, "onEvolveFailed");
        assertEquals(1, items(7));
        assertEquals(1, items(8));
        assertEquals("Leafling", get(pet(key), "name"));
        waitFor("the message to close", () -> get(detail, "messageBox") == null, 5);

        // success: the pet is replaced by its evolution under the same key
        hostPress(FIRE);
        waitFor("the evolution battle", () -> appState() == 2, 5);
        endEvolutionBattle(detail, "onEvolveSuccess");
        assertEquals(0, items(7));
        assertEquals(0, items(8));
        assertEquals("Leafking", get(pet(key), "name"));
        assertEquals(key, get(pet(key), "key"));
        assertTrue((Boolean) get(type("rpg.extend.gameUI.EvolveScreen"), "evolving"));
        waitFor("the message to close", () -> get(detail, "messageBox") == null, 5);
        hostPress(RIGHT_SOFT); // leaves the evolution show
        waitFor("the detail", () -> !(Boolean) get(type("rpg.extend.gameUI.EvolveScreen"), "evolving"), 3);

        // release it
        hostPress(RIGHT); // the release button
        hostPress(FIRE);
        waitFor("release?", () -> get(detail, "confirmDialog") != null, 3);
        int before = teamSize();
        hostPress(FIRE);
        inMenu(PETS);
        assertEquals(before - 1, teamSize());
        assertEquals(null, pet(key));
        hostPress(RIGHT_SOFT);
        inMenu(PAUSE);
        hostPress(RIGHT_SOFT);
        onMap();
    }

    /** Job 10: the evolve step of a pet whose record lists no materials says it does not evolve. */
    @Test
    public void evolveOfAPetWithNoMaterialsIsRefused() throws Exception {
        call(center(), "setActivePet", 1, 3); // a Leafking: its record's materials are [50], none
        final int key = ((int[]) get(center(), "teamKeys"))[teamSize() - 1];
        try {
            final Object detail = openTheLastPetsDetail();
            assertEquals(key, get(detail, "petId"));
            call(detail, "tryEvolve"); // what the evolve button runs
            assertEquals("Yêu Thú này không thể tiến hóa", popupText(detail, "messageBox"));
            assertFalse("no evolution battle", (Boolean) get(type("rpg.extend.game.BattleScreen"), "isOver"));
            waitFor("the message to close", () -> get(detail, "messageBox") == null, 5);
            hostPress(RIGHT_SOFT);
            inMenu(PETS);
            hostPress(RIGHT_SOFT);
            inMenu(PAUSE);
            hostPress(RIGHT_SOFT);
            onMap();
        } finally {
            call(center(), "removeFriend", key, 0); // released
        }
    }

    /** From the map: pause menu, pets, the last pet of the team, view; returns its detail panel. */
    private static Object openTheLastPetsDetail() throws Exception {
        openPauseMenu();
        hostPress(DOWN);
        hostPress(FIRE);
        inMenu(PETS);
        for (int i = 1; i < teamSize(); i++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
        waitFor("the pet's choice", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(DOWN); // view
        hostPress(FIRE);
        inMenu(DETAIL);
        return panel(DETAIL);
    }

    /**
     * The evolution battle is BattleScreen's; its two endings go back to the map's state, show the
     * menu (state 4) and call one of these. Called here in that order.
     */
    private static void endEvolutionBattle(Object detail, String ending) throws Exception {
        call(app(), "enterPlayState");
        Thread.sleep(200);
        call(detail, ending);
        call(app(), "setState", 4);
        inMenu(DETAIL);
    }

    /** Job 11: the merchant's healer heals the team, stores a pet and gives it back. */
    @Test
    public void healerHealsStoresAndWithdraws() throws Exception {
        call(center(), "setActivePet", 0, 3); // a second pet to store
        int team = teamSize();
        Object hurt = teamPet(0);
        set(hurt, "hp", 1);
        onMap();
        merchant(1);
        waitFor("heal?", () -> get(map(), "dialog") != null && (Integer) get(map(), "sceneState") == 22, 5);
        hostPress(FIRE); // yes
        waitFor("store?", () -> (Integer) get(map(), "sceneState") == 23, 3);
        assertEquals("healed to full", ((int[]) call(hurt, "getStats"))[0], get(hurt, "hp"));
        hostPress(DOWN);
        hostPress(FIRE); // store
        inMenu(PETS);
        for (int i = 1; i < team; i++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
        waitFor("store it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        waitFor("stored", () -> teamSize() == team - 1, 3);
        hostPress(RIGHT_SOFT);
        onMap();

        merchant(1);
        waitFor("heal?", () -> (Integer) get(map(), "sceneState") == 22, 5);
        hostPress(DOWN);
        hostPress(FIRE); // no
        waitFor("store?", () -> (Integer) get(map(), "sceneState") == 23, 3);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(FIRE); // withdraw
        inMenu(STORAGE);
        assertEquals(1, ((String[]) get(panel(STORAGE), "names")).length);
        hostPress(FIRE);
        waitFor("take it out?", () -> get(panel(STORAGE), "dialog") != null, 3);
        hostPress(DOWN);
        hostPress(FIRE);
        waitFor("withdrawn", () -> teamSize() == team, 3);
        hostPress(RIGHT_SOFT);
        onMap();
    }

    /** Job 12: the merchant's shop buys and sells, refuses what the money can't pay; the script pet swap; trainer level. */
    @Test
    public void shopBuysSellsAndRefuses() throws Exception {
        onMap();
        merchant(0);
        inMenu(SHOP);
        final Object shop = panel(SHOP);
        Image shot = Image.createImage(240, 320); // its first screen (buy, sell): the panel over the map
        call(shop, "draw", shot.getGraphics());
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, 75, 175, 1, 1);
        assertEquals("the buy / sell panel is drawn", get(type("rpg.extend.gameUtils.UiDraw"), "panelColor"), pixel[0] & 0xffffff);
        int coins = money(), herbs = items(0);
        hostPress(FIRE); // buy
        waitFor("the shop's list", () -> (Integer) get(shop, "state") == 1, 3);
        hostPress(FIRE);
        hostPress(RIGHT);
        hostPress(RIGHT);
        assertEquals(2, get(shop, "quantity"));
        hostPress(FIRE);
        waitFor("bought", () -> items(0) == herbs + 2, 3);
        assertEquals(coins - 2 * 20, money());

        // Book: Thunder (group 2) costs 200: the quantity stops at what the money pays
        waitFor("the message to close", () -> get(shop, "dialog") == null, 5);
        hostPress(RIGHT);
        hostPress(RIGHT);
        hostPress(FIRE);
        int affordable = money() / 200;
        for (int i = 0; i <= affordable; i++) {
            hostPress(RIGHT);
        }
        assertEquals(affordable, get(shop, "quantity"));
        assertEquals("Không đủ tiền!", popupText(shop, "dialog"));
        waitFor("the message to close", () -> get(shop, "dialog") == null, 5); // it holds the keys
        hostPress(RIGHT_SOFT); // no deal
        waitFor("out of the deal", () -> !(Boolean) get(shop, "inTransaction"), 3);
        assertEquals(coins - 40, money());

        // sell one Herb
        hostPress(RIGHT_SOFT);
        waitFor("buy or sell", () -> (Integer) get(shop, "state") == 0, 3);
        hostPress(DOWN);
        hostPress(FIRE);
        waitFor("the bag's list", () -> (Integer) get(shop, "state") == 1, 3);
        hostPress(FIRE);
        hostPress(RIGHT);
        hostPress(FIRE);
        waitFor("sold", () -> items(0) == herbs + 1, 3);
        assertEquals(coins - 40 + 10, money());
        waitFor("the message to close", () -> get(shop, "dialog") == null, 5);
        hostPress(RIGHT_SOFT);
        hostPress(RIGHT_SOFT);
        onMap();

        // a script's pet swap (ScriptScene command 10: kind 0 may become record 1)
        Object first = teamPet(0);
        int key = (Integer) get(first, "key");
        call(get(map(), "sceneScript"), "executeCommand", 10, (Integer) get(first, "kind"), 1, 0, 0);
        inMenu(PETS);
        hostPress(FIRE);
        waitFor("swap?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        onMap();
        assertEquals("Leafking", get(pet(key), "name"));

        // trainer level / exchange: too few kinds caught, both refused; leave
        call(map(), "onMainMenu", 3);
        hostPress(FIRE);
        waitFor("refused", () -> get(map(), "popup") != null, 3);
        assertEquals(1, get(type("rpg.extend.game.PetCenter"), "level"));
        waitFor("the message to close", () -> get(map(), "popup") == null, 5);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(FIRE);
        assertEquals(-1, get(map(), "menuState"));
        onMap();
    }

    /** Job 13: a save the record store can't take (a slot it keeps no store for) is reported as failed. */
    @Test
    public void aSaveTheStoreCannotTakeIsReportedAsFailed() throws Exception {
        Class<?> text = type("rpg.extend.gameUtils.TextUtils");
        try {
            call(get(text, "recordStore"), "saveRecord", new byte[] {1}, 2);
            fail("the record store dropped the failed write");
        } catch (InvocationTargetException e) {
            // passed on to the caller
        }
        assertEquals(Boolean.FALSE, call(text, "saveGame", 2));
    }

    /** Job 13: save (and the overwrite prompt), back to the main menu, a new game, then continue restores the save. */
    @Test
    public void saveQuitAndContinueRestoreTheGame() throws Exception {
        onMap();
        walkToTile(14, 12);
        openPauseMenu();
        hostPress(RIGHT); // save is the first entry of the second group
        hostPress(FIRE);
        waitFor("saved", () -> ((boolean[]) get(type("rpg.extend.game.GameScreen"), "saveSlotUsed"))[0]
                && get(panel(PAUSE), "textBox") != null, 5);
        waitFor("the message to close", () -> get(panel(PAUSE), "textBox") == null, 5);
        hostPress(FIRE);
        waitFor("overwrite?", () -> get(panel(PAUSE), "dialog") != null, 3);
        hostPress(FIRE);
        waitFor("saved again", () -> get(panel(PAUSE), "textBox") != null, 3);
        waitFor("the message to close", () -> get(panel(PAUSE), "textBox") == null, 5);

        int coins = money(), team = teamSize(), herbs = items(0);
        Hashtable<?, ?> saved = (Hashtable<?, ?>) ((Hashtable<?, ?>) get(center(), "pets")).clone();
        int[] keys = ((int[]) get(center(), "teamKeys")).clone();
        String petName = (String) get(teamPet(0), "name");
        int[] vars = ((int[]) get(get(type("rpg.basic.scene.SwitchStore"), "instance"), "vars")).clone();
        int[] switches = ((int[]) get(get(type("rpg.basic.scene.SwitchStore"), "instance"), "switches")).clone();
        int story = (Integer) get(center(), "storyCount");

        // back to the main menu, then a new game (not the save): all is new
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(FIRE);
        hostPress(FIRE);
        final Object title = get(app(), "gameScene");
        waitFor("the main menu", () -> appState() == 0 && (Integer) get(title, "screenState") == 2, 5);
        hostPress(LEFT_SOFT);
        waitFor("load the save?", () -> get(title, "dialog") != null, 3);
        hostPress(DOWN);
        hostPress(LEFT_SOFT); // no: a new game
        waitFor("the intro", () -> appState() == 1 && (Integer) get(map(), "sceneState") == 13, 30);
        hostPress(RIGHT_SOFT);
        onMap();
        assertEquals(0, money());
        assertEquals(12, tileX());
        assertEquals("the new game's team is the starter pet alone", 1, teamSize());
        // a pet of this game under a key the save doesn't hold
        int newKey = 0;
        for (Object key : saved.keySet()) {
            newKey = Math.max(newKey, (Integer) key + 1);
        }
        ((Hashtable<Integer, Object>) get(center(), "pets")).put(newKey, call(type("rpg.extend.game.Pet"), "create", 0));

        // continue
        openPauseMenu();
        hostPress(RIGHT);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(DOWN);
        hostPress(FIRE);
        hostPress(FIRE);
        waitFor("the main menu", () -> appState() == 0 && (Integer) get(title, "screenState") == 2, 5);
        hostPress(RIGHT);
        hostPress(LEFT_SOFT);
        waitFor("load the save?", () -> get(title, "dialog") != null, 3);
        hostPress(LEFT_SOFT);
        waitFor("the map", () -> appState() == 1, 30);
        onMap();
        assertEquals(0, get(map(), "selectedId"));
        assertEquals(14, tileX());
        assertEquals(12, tileY());
        assertEquals(coins, money());
        assertEquals(team, teamSize());
        assertEquals(herbs, items(0));
        assertEquals(keys[0], ((int[]) get(center(), "teamKeys"))[0]);
        assertNotNull(teamPet(0));
        assertEquals(petName, get(teamPet(0), "name"));
        assertEquals(keys[0], get(teamPet(0), "key"));
        assertEquals("the pets of the save alone", saved.keySet(), ((Hashtable<?, ?>) get(center(), "pets")).keySet());
        assertEquals(vars[0], ((int[]) get(get(type("rpg.basic.scene.SwitchStore"), "instance"), "vars"))[0]);
        assertEquals(switches[1], ((int[]) get(get(type("rpg.basic.scene.SwitchStore"), "instance"), "switches"))[1]);
        assertEquals(story, get(center(), "storyCount"));
        assertFalse("the elder's first talk is done", vars[0] < 2);
    }
}
