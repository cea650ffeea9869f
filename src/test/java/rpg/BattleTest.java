package rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static rpg.GameHost.*;

import java.lang.reflect.Array;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 8 on one game: battles started by the roaming monster (wild), by the trainer's script and by
 * an evolution, run with the battle's own keys (the command menu: 0 skill, 1 switch pet, 2 item,
 * 3 shop, 4 escape) to their ends and back to the map. Each test begins and ends on the map; the
 * roaming monster comes back when the hero leaves map 0 and returns. Where the game rolls its dice
 * (hits and misses, escape, capture, drops) a test fixes the roll for one action; HP, levels and a second
 * pet are set where a player would need many turns.
 */
public class BattleTest {

    private static final int SKILL = 0, SWITCH = 1, ITEM = 2, SHOP = 3, ESCAPE = 4;
    private static final int HEAL = 0, FLAME = 1, TACKLE = 2; // the skill list of a kind-0 pet
    private static final int HERB = 0, SPIRIT_WATER = 1, REVIVE = 3, CHARM = 4, TREAT = 5, FIRE_STONE = 7, MOON_STONE = 8;
    private static final int PETS = 2, DETAIL = 4, TRADE = 6;

    @BeforeClass
    public static void playToTheMap() throws Exception {
        GameHost.start();
        GameHost.useMemoryRecordStore();
        GameHost.toMainMenu(false);
        newGame();
        takeTheEldersGift();
    }

    /**
     * Each test begins on the map, whatever the one before left: a battle still on is won (a
     * Tackle on an enemy at 1 HP, the dice on a hit, a fallen pet replaced), a lost game is begun
     * anew from the main menu.
     */
    @Before
    public void fromTheMap() throws Exception {
        realDice();
        for (int i = 0; i < 60 && !mapShown(); i++) {
            final Object title = get(app(), "gameScene");
            if (appState() == 0 && (Integer) get(title, "screenState") == 2) {
                newGameFromTheMainMenu(title);
            } else if (appState() == 2 && commandMenuShown()) {
                set(enemy(), "hp", 1);
                hitWith(TACKLE, "the battle's end", () -> rewardPage() != null || appState() != 2);
            } else if (appState() == 4 && screen() == PETS && (Boolean) get(type("rpg.extend.game.BattleScreen"), "retreated")) {
                hostPress(DOWN); // a fallen pet: the next one on the list is sent
                hostPress(FIRE);
                hostPress(FIRE);
            } else if (appState() == 2 && (rewardPage() != null || battleState() == 15)) {
                hostPress(rewardPage() != null ? FIRE : RIGHT_SOFT); // the rewards, the battle shop
            } else if (!towardTheMap()) {
                Thread.sleep(300);
            }
        }
        onMap();
    }

    /** From the main menu (title: the GameScreen) after a lost game: its first entry, a new game, and the elder's gift. */
    private static void newGameFromTheMainMenu(Object title) throws Exception {
        for (int i = 0; i < 7 && (Integer) get(title, "menuIndex") != 0; i++) {
            hostPress(LEFT);
        }
        newGame();
        takeTheEldersGift();
    }

    // ---- reading the game ----

    private static int activePet() throws Exception {
        return (Integer) get(type("rpg.extend.game.PetCenter"), "activeId");
    }

    private static Object battle() throws Exception {
        return get(type("rpg.extend.game.BattleScreen"), "instance");
    }

    private static int battleState() throws Exception {
        return (Integer) get(battle(), "state");
    }

    /** The pet on the field (a BattleScene). */
    private static Object pet() throws Exception {
        return ((Object[]) get(battle(), "battlers"))[0];
    }

    /** The enemy (a CombatActor). */
    private static Object enemy() throws Exception {
        return ((Object[]) get(battle(), "battlers"))[1];
    }

    private static int hp(Object unit) throws Exception {
        return (Integer) get(unit, "hp");
    }

    private static int mp(Object unit) throws Exception {
        return (Integer) get(unit, "mp");
    }

    private static int cursor() throws Exception {
        return (Integer) get(type("rpg.extend.game.MenuCursor"), "index");
    }

    private static Object selection() throws Exception {
        return get(type("rpg.extend.gameUtils.SelectionPanel"), "instance");
    }

    /** The battle's message box (a popup, or the reward lines), null when none is shown. */
    private static Object message() throws Exception {
        return get(type("rpg.extend.game.BattleScreen"), "dialog");
    }

    private static String tip() throws Exception {
        Object box = message();
        return box == null || (Integer) get(box, "state") != 1 ? null : (String) get(box, "popupText");
    }

    /** The reward lines on show (DialogBox state 2): the page shown, its lines. */
    private static String[] rewardPage() throws Exception {
        Object box = message();
        if (box == null || (Integer) get(box, "state") != 2 || get(box, "options") == null) {
            return null;
        }
        String[] page = ((String[][]) get(box, "options"))[(Integer) get(box, "optionIndex")];
        int count = ((int[]) get(box, "optionCounts"))[(Integer) get(box, "optionIndex")];
        String[] lines = new String[count];
        System.arraycopy(page, 0, lines, 0, count);
        return lines;
    }

    /** Whether a number (kind 5 damage, 6 healing) or a miss (kind 0) is shown on the unit now. */
    private static boolean shows(Object unit, int kind) throws Exception {
        for (Object effect : (Object[]) get(unit, "effectQueue")) {
            if (effect != null && ((int[]) effect)[1] == kind) {
                return true;
            }
        }
        return false;
    }

    // ---- the dice ----

    private static Object realDice;

    /** Every roll of the game's dice (DrawUtil.randomInt) gives value until realDice(). */
    private static void dice(final int value) throws Exception {
        Class<?> util = type("rpg.basic.util.DrawUtil");
        if (realDice == null) {
            realDice = get(util, "random");
        }
        set(util, "random", new Random() {
            private static final long serialVersionUID = 1L;

            @Override
            public int nextInt() {
                return value;
            }
        });
    }

    private static void realDice() throws Exception {
        if (realDice != null) {
            set(type("rpg.basic.util.DrawUtil"), "random", realDice);
        }
    }

    // ---- playing ----

    /** From anywhere on map 0 to the road (row 15) by column 23, west of the pen. */
    private static void toTheRoad() throws Exception {
        if (heroY() > centre(15) + 9) {
            walkTo(0, centre(23)); // out of the pen first
        }
        walkTo(1, centre(15));
        walkTo(0, centre(23));
    }

    /** Pets rest between battles as at the healer: HP and MP full. */
    private static void restTheTeam() throws Exception {
        for (int slot = 0; slot < teamSize(); slot++) {
            Object pet = teamPet(slot);
            int[] max = (int[]) get(pet, "maxStats");
            set(pet, "hp", max[0]);
            set(pet, "mp", max[1]);
        }
    }

    /**
     * Walks into the roaming monster's pen until it touches the hero (a wild battle, its intro
     * seen). A monster already fought comes back once the hero has been to the cave and back.
     */
    private static void meetTheRoamingMonster() throws Exception {
        onMap();
        restTheTeam();
        Object monster = actor(20);
        if (monster == null || !(Boolean) get(monster, "sceneBound")) {
            toTheRoad();
            final Object village = map();
            holdUntil(RIGHT, "the door to the cave", () -> map() != village, 15);
            waitFor("the cave", () -> mapId() == 1 && appState() == 1, 15);
            onMap();
            final Object cave = map();
            holdUntil(RIGHT, "the door back", () -> map() != cave, 15);
            waitFor("the village", () -> mapId() == 0 && appState() == 1, 15);
            onMap();
        }
        toTheRoad();
        walkTo(1, centre(18));
        chaseTheRoamingMonster();
        assertEquals("a wild battle", 2, appState());
        waitFor("the intro", () -> battleState() == 10, 5);
        assertTrue("a wild battle: escape and flight allowed", (Boolean) get(type("rpg.extend.game.BattleScreen"), "loaded"));
        petActsFirst();
    }

    /** Talks to the trainer 4 tiles west of the start: his script's battle begins. */
    private static void meetTheTrainer() throws Exception {
        onMap();
        restTheTeam();
        toTheRoad();
        walkTo(0, centre(9));
        walkTo(1, centre(15));
        walkUntilBlocked(LEFT); // against the trainer
        talk();
        waitFor("the trainer's battle", () -> appState() == 2 && battle() != null && battleState() == 10, 10);
        assertFalse("a scripted battle: no escape, no flight", (Boolean) get(type("rpg.extend.game.BattleScreen"), "loaded"));
        petActsFirst();
    }

    /**
     * Fixes the turn order as dice() fixes the dice: the side with more rage acts first, and a pet's
     * rage (from its level, growth and bonuses) may be under the enemy's, so the pet is given one more.
     */
    private static void petActsFirst() throws Exception {
        set(pet(), "rage", (Integer) get(enemy(), "rage") + 1);
        call(battle(), "markSortDirty");
    }

    /** The pet's turn: its command menu open, no message shown. */
    private static boolean commandMenuShown() throws Exception {
        return appState() == 2 && battleState() == 0 && (Integer) get(battle(), "activeIndex") == 0
                && (Integer) get(pet(), "state2") == 2 && message() == null;
    }

    private static void commandMenu() throws Exception {
        waitFor("the command menu", BattleTest::commandMenuShown, 20);
    }

    private static void command(int entry) throws Exception {
        for (int i = 0; i < 5 && cursor() != entry; i++) {
            hostPress(RIGHT);
        }
        assertEquals(entry, cursor());
        hostPress(FIRE);
    }

    private static void skill(int row) throws Exception {
        command(SKILL);
        waitFor("the skill list", () -> (Integer) get(pet(), "state2") == 0 && (Integer) get(selection(), "mode") == 2, 3);
        for (int i = 0; i < row; i++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
    }

    /** Uses a skill with the dice on a hit (the skill's and the enemy's), until the condition holds. */
    private static void hitWith(int row, String what, Callable<Boolean> until) throws Exception {
        dice(99);
        try {
            skill(row);
            waitFor(what, until, 10);
        } finally {
            realDice();
        }
    }

    /** Ends the battle on the pet's turn: the enemy at 1 HP, a Tackle that hits, the rewards read, back on the map. */
    private static void winWithATackle() throws Exception {
        set(enemy(), "hp", 1);
        hitWith(TACKLE, "the victory", () -> rewardPage() != null);
        readRewards();
        onMap();
    }

    /** Passes the reward lines with fire; returns them all. */
    private static String readRewards() throws Exception {
        waitFor("the rewards", () -> rewardPage() != null, 15);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 10 && appState() == 2; i++) {
            String[] page = rewardPage();
            if (page != null) {
                for (String line : page) {
                    all.append(line).append('\n');
                }
                hostPress(FIRE);
            } else {
                Thread.sleep(100);
            }
        }
        return all.toString();
    }

    // ---- the jobs ----

    /**
     * A wild battle from its start to the map: the intro, a skill and its MP, its damage shown,
     * the enemy's turn, then victory: money, the drops (the dice on 0 drop all), experience and a
     * level-up line.
     */
    @Test
    public void wildBattleIsWonWithASkillAndItsRewards() throws Exception {
        meetTheRoamingMonster();
        commandMenu();
        final Object pet = pet(), enemy = enemy();
        Object data = get(pet, "data");
        int level = (Integer) get(data, "level");
        set(data, "experience", (level + 1) * (level + 1) + 50 * (level + 1) - 1); // one point short of a level
        int mp = mp(pet), enemyHp = hp(enemy);

        dice(99); // Flame and the enemy's attack hit
        try {
            skill(FLAME);
            waitFor("Flame's damage on the enemy", () -> shows(enemy, 5), 5);
            assertTrue(hp(enemy) < enemyHp);
            assertEquals("Flame costs 5 MP", mp - 5, mp(pet));
            final int before = hp(pet);
            waitFor("the enemy's turn", () -> hp(pet) < before && shows(pet, 5), 10);
            commandMenu();
        } finally {
            realDice();
        }

        int coins = money(), herbs = items(HERB), treats = items(TREAT);
        set(enemy, "hp", 10);
        dice(0);
        try {
            skill(FLAME);
            waitFor("the victory", () -> rewardPage() != null, 10);
        } finally {
            realDice();
        }
        String rewards = readRewards();
        assertTrue(rewards, rewards.contains("Thắng trận\nNhận được20Văn tiền\nHerb\nPet Treat\n"));
        assertTrue(rewards, rewards.contains(get(data, "name") + "Nhận được60Kinh nghiệm\n"));
        assertTrue(rewards, rewards.contains(get(data, "name") + "" + level + "Cấp tăng lên" + (level + 1) + "Cấp\n"));
        onMap();
        assertEquals(coins + 20, money());
        assertEquals(herbs + 1, items(HERB));
        assertEquals(treats + 1, items(TREAT));
        assertEquals(level + 1, get(data, "level"));
    }

    /** Escape: a failure loses the turn (the enemy hits), a success goes back to the map. */
    @Test
    public void escapeFailsLosingTheTurnThenSucceeds() throws Exception {
        meetTheRoamingMonster();
        commandMenu();
        final Object pet = pet();
        final int before = hp(pet);
        dice(9);
        try {
            command(ESCAPE);
            waitFor("the failure", () -> "Trốn chạy thất bại".equals(tip()), 5);
            waitFor("the enemy's turn", () -> hp(pet) < before, 10);
            commandMenu();
        } finally {
            realDice();
        }
        dice(0);
        try {
            command(ESCAPE);
            waitFor("the escape", () -> "Trốn chạy thành công!".equals(tip()), 5);
        } finally {
            realDice();
        }
        onMap();
        assertEquals(0, mapId());
    }

    /** The in-battle shop sells a Capture Charm (no turn spent); used on the enemy it catches it. */
    @Test
    public void aCharmFromTheBattleShopCatchesTheMonster() throws Exception {
        meetTheRoamingMonster();
        commandMenu();
        int team = teamSize(), coins = money(), charms = items(CHARM), enemyHp = hp(enemy()), petHp = hp(pet());
        command(SHOP);
        waitFor("the shop", () -> battleState() == 15 && appState() == 2 && screen() == TRADE, 3);
        final Object shop = panel(TRADE);
        waitFor("its list", () -> (Integer) get(shop, "state") == 1, 3);
        for (int i = 0; i < 4; i++) { // Herb, Spirit Water, Elixir, Revive Pill, Capture Charm
            hostPress(DOWN);
        }
        hostPress(FIRE);
        hostPress(RIGHT);
        hostPress(FIRE);
        waitFor("bought", () -> items(CHARM) == charms + 1, 3);
        assertEquals(coins - 50, money());
        waitFor("the message to close", () -> get(shop, "dialog") == null, 5);
        hostPress(RIGHT_SOFT);
        commandMenu();
        assertEquals("the shop takes no turn", enemyHp, hp(enemy()));
        assertEquals(petHp, hp(pet()));

        command(ITEM);
        waitFor("the item list", () -> (Integer) get(pet(), "state2") == 3 && (Integer) get(selection(), "mode") == 3, 3);
        byte[] bag = (byte[]) get(center(), "bufferA");
        for (int row = 0; bag[row] != CHARM; row++) {
            hostPress(DOWN);
        }
        dice(99);
        try {
            hostPress(FIRE);
            waitFor("caught", () -> teamSize() == team + 1, 10);
        } finally {
            realDice();
        }
        assertEquals(charms, items(CHARM));
        assertEquals("Thu phục thành công", tip());
        String rewards = readRewards();
        assertTrue(rewards, rewards.startsWith("Thắng trận\nNhận được0Văn tiền\n"));
        onMap();
        Object caught = teamPet(team);
        assertEquals("Leafling", get(caught, "name"));
        assertEquals("at the Red Slime's level", 1, get(caught, "level"));
    }

    /** A wild enemy under a tenth of its HP runs away in its turn; no money, no experience. */
    @Test
    public void anEnemyLowOnHpFlees() throws Exception {
        meetTheRoamingMonster();
        commandMenu();
        Object data = get(pet(), "data");
        int coins = money(), exp = (Integer) get(data, "experience");
        set(enemy(), "hp", 3); // of 40
        skill(HEAL);
        waitFor("the flight", () -> tip() != null && tip().endsWith("L\u1EE7i th\u1EE7i b\u1ECF ch\u1EA1y"), 10);
        String rewards = readRewards();
        assertTrue(rewards, rewards.startsWith("Thắng trận\nNhận được0Văn tiền\n"));
        onMap();
        assertEquals(coins, money());
        assertEquals(exp, get(data, "experience"));
    }

    /**
     * The trainer's scripted battle: no escape entry, the element bonuses (the pet's kind 0 beats the
     * Imp's type 1; the map's stage favours type 1), and after the victory his script goes on.
     */
    @Test
    public void scriptedBattleHasNoEscapeAndItsScriptGoesOn() throws Exception {
        meetTheTrainer();
        commandMenu();
        for (int i = 0; i < 3; i++) {
            hostPress(RIGHT);
        }
        assertEquals(SHOP, cursor());
        hostPress(RIGHT);
        assertEquals("escape is left out", SKILL, cursor());
        assertArrayEquals(new int[] {130, 90}, (int[]) get(type("rpg.extend.game.BattleScreen"), "hpBonusValues"));

        int coins = money();
        set(enemy(), "hp", 10);
        hitWith(FLAME, "the victory", () -> rewardPage() != null); // Flame hits
        String rewards = readRewards();
        assertTrue(rewards, rewards.startsWith("Thắng trận\nNhận được40Văn tiền\n"));
        waitFor("the trainer's last line", () -> get(map(), "popup") != null
                && "Trainer: good fight! Take 100 coins.".equals(get(get(map(), "popup"), "popupText")), 10);
        onMap();
        assertEquals(coins + 40 + 100, money());
    }

    /**
     * Switching pets takes the turn; a Herb from the item list heals the pet on the field; the
     * victory's experience is shared by the pets that fought (two thirds to the one on the field).
     */
    @Test
    public void switchPetAHerbAndSharedExperience() throws Exception {
        if (teamSize() < 2) {
            call(center(), "setActivePet", 0, 3); // a second pet, caught as a player would
        }
        call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
        meetTheTrainer();
        commandMenu();
        Object first = pet();
        command(SWITCH);
        waitFor("the team", () -> appState() == 4 && screen() == PETS, 3);
        hostPress(DOWN);
        hostPress(FIRE);
        waitFor("send it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        final Object second;
        dice(99); // the enemy's attack hits
        try {
            hostPress(FIRE);
            waitFor("the switch", () -> appState() == 2 && activePet() == 1 && pet() != first, 5);
            second = pet();
            final int fresh = hp(second);
            waitFor("the enemy's turn on the new pet", () -> hp(second) < fresh, 10);
            commandMenu();
        } finally {
            realDice();
        }

        set(second, "hp", 30); // hurt, and still standing after the Imp's hit if it strikes first
        int herbs = items(HERB);
        assertTrue("a Herb from the elder", herbs > 0);
        command(ITEM);
        waitFor("the item list", () -> (Integer) get(selection(), "mode") == 3, 3);
        hostPress(FIRE); // the Herb, the first of the list
        waitFor("whose?", () -> appState() == 4 && screen() == PETS, 3);
        hostPress(DOWN); // the pet on the field
        hostPress(FIRE);
        waitFor("use it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        waitFor("healed in its turn", () -> shows(second, 6), 10);
        assertEquals(herbs - 1, items(HERB));
        commandMenu();

        Object firstName = get(get(first, "data"), "name"), secondName = get(get(second, "data"), "name");
        set(enemy(), "hp", 5);
        hitWith(TACKLE, "the victory", () -> rewardPage() != null); // Tackle hits
        String rewards = readRewards();
        assertTrue(rewards, rewards.contains(secondName + "Nhận được73Kinh nghiệm\n")); // 110 * 2 / 3
        assertTrue(rewards, rewards.contains(firstName + "Nhận được36Kinh nghiệm\n")); // 110 / 3
        onMap();
        call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
    }

    /** A Spirit Water (MP only) on the pet on the field, its MP full, is refused and stays in the bag. */
    @Test
    public void anMpItemIsRefusedAtFullMp() throws Exception {
        call(center(), "addItems", SPIRIT_WATER, 1); // bought at the shop, as a player would
        call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
        meetTheTrainer();
        commandMenu();
        int waters = items(SPIRIT_WATER);
        command(ITEM);
        waitFor("the item list", () -> (Integer) get(selection(), "mode") == 3, 3);
        byte[] list = (byte[]) get(center(), "bufferA");
        for (int i = 0; list[i] != SPIRIT_WATER; i++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
        waitFor("whose?", () -> appState() == 4 && screen() == PETS, 3);
        hostPress(FIRE); // the pet on the field, its MP full
        waitFor("use it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        waitFor("refused", () -> get(panel(PETS), "messageBox") != null, 3);
        assertEquals("Yêu thú này không cần vật phẩm đó", get(get(panel(PETS), "messageBox"), "popupText"));
        assertEquals(waters, items(SPIRIT_WATER));
        waitFor("the message to close", () -> get(panel(PETS), "messageBox") == null, 5);
        hostPress(RIGHT_SOFT); // back to the battle
        commandMenu();
        winWithATackle();
    }

    /**
     * A miss is shown and does no harm; a frail pet (level 8) hit by the enemy falls into its
     * talent's status (13 stun or 18 poison), which wears off at the ends of rounds.
     */
    @Test
    public void aMissAndAStatus() throws Exception {
        call(center(), "setActivePet", 0, 8); // a frail pet, caught and raised
        int slot = teamSize() - 1;
        call(type("rpg.extend.game.PetCenter"), "setActiveId", slot);
        try {
            meetTheTrainer();
            commandMenu();
            final Object pet = pet(), enemy = enemy();
            assertTrue("frail", ((boolean[]) get(get(pet, "data"), "flags"))[7]);
            final int[] status = (int[]) get(pet, "statusTimers");
            int enemyHp = hp(enemy);
            dice(0); // Tackle misses one time in ten
            try {
                skill(TACKLE);
                final boolean[] seen = new boolean[2]; // the miss, the status's message (in either order)
                waitFor("the miss and the status", () -> {
                    seen[0] |= shows(enemy, 0);
                    seen[1] |= tip() != null && tip().startsWith("Yêu Thú đang vào");
                    return seen[0] && seen[1] && status[13] + status[18] > 0;
                }, 10);
            } finally {
                realDice();
            }
            assertEquals(enemyHp, hp(enemy));
            commandMenu();
            assertEquals("two turns, one gone at the round's end", 1, status[13] + status[18]);
            if (status[13] > 0) { // stunned: no MP skill
                command(SKILL);
                waitFor("the skill list", () -> (Integer) get(selection(), "mode") == 2, 3);
                assertArrayEquals(new boolean[] {false, false, true}, (boolean[]) get(selection(), "enabledFlags"));
                hostPress(RIGHT_SOFT);
                commandMenu();
            }
            winWithATackle();
        } finally {
            call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
        }
    }

    /**
     * Defeat in a wild battle: while another pet lives the player must send one; when the last
     * falls the game is over (GameScreen state 8), then the main menu. A new game follows.
     */
    @Test
    public void defeatSendsTheNextPetThenEndsTheGame() throws Exception {
        if (teamSize() < 2) {
            call(center(), "setActivePet", 0, 3);
        }
        call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
        meetTheRoamingMonster();
        commandMenu();
        final Object first = pet();
        set(first, "hp", 1);
        hitWith(TACKLE, "the pick of the next pet", () -> appState() == 4 && screen() == PETS // the enemy's attack hits
                && (Boolean) get(type("rpg.extend.game.BattleScreen"), "retreated"));
        hostPress(RIGHT_SOFT);
        waitFor("a pet must be sent", () -> get(panel(PETS), "messageBox") != null, 3);
        waitFor("the message to close", () -> get(panel(PETS), "messageBox") == null, 5);
        assertEquals(4, appState());
        hostPress(DOWN);
        hostPress(FIRE);
        waitFor("send it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        waitFor("the next pet", () -> appState() == 2 && pet() != first, 5);
        commandMenu();

        Object[] heroes = (Object[]) get(battle(), "heroes");
        for (Object hero : heroes) {
            if (hero != pet() && get(hero, "data") != null) {
                set(hero, "hp", 0); // the rest of the team has fallen
            }
        }
        set(pet(), "hp", 1);
        final Object title = get(app(), "gameScene");
        hitWith(TACKLE, "game over", () -> appState() == 0 && (Integer) get(title, "screenState") == 8);
        waitFor("the main menu", () -> (Integer) get(title, "screenState") == 2, 20);
        newGameFromTheMainMenu(title);
        assertEquals(1, teamSize());
    }

    /** An evolution's battle (pet detail, evolve): no switch, no escape; won, the pet evolves. */
    @Test
    public void evolutionBattleWonEvolvesThePet() throws Exception {
        onMap();
        restTheTeam();
        call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
        Object evolving = teamPet(0);
        assertEquals("Leafling", get(evolving, "name"));
        call(center(), "addItems", FIRE_STONE, 1); // the materials, bought as a player would
        call(center(), "addItems", MOON_STONE, 1);
        hostPress(LEFT_SOFT);
        waitFor("the pause menu", () -> appState() == 4 && screen() == 0, 3);
        hostPress(DOWN);
        hostPress(FIRE);
        waitFor("the team", () -> screen() == PETS, 3);
        hostPress(FIRE);
        waitFor("view", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        waitFor("the detail", () -> screen() == DETAIL, 3);
        hostPress(DOWN); // the evolve button
        hostPress(FIRE);
        waitFor("the evolution's battle", () -> appState() == 2 && battle() != null && battleState() == 10, 5);
        assertTrue((Boolean) get(type("rpg.extend.game.BattleScreen"), "isOver"));
        commandMenu();
        hostPress(RIGHT);
        assertEquals("no switch", ITEM, cursor());
        hostPress(RIGHT);
        hostPress(RIGHT);
        assertEquals("no escape", SKILL, cursor());

        set(enemy(), "hp", 1);
        hitWith(TACKLE, "the evolution", () -> appState() == 4 && screen() == DETAIL
                && (Boolean) get(type("rpg.extend.gameUI.EvolveScreen"), "evolving"));
        assertEquals("Leafking", get(teamPet(0), "name"));
        assertEquals(0, items(FIRE_STONE));
        assertEquals(0, items(MOON_STONE));
        waitFor("the message to close", () -> get(panel(DETAIL), "messageBox") == null, 5);
        hostPress(RIGHT_SOFT); // the show
        waitFor("the detail", () -> !(Boolean) get(type("rpg.extend.gameUI.EvolveScreen"), "evolving"), 3);
        for (int i = 0; i < 4 && appState() != 1; i++) {
            hostPress(RIGHT_SOFT);
        }
        onMap();
    }

    /**
     * The battle's start: its intro ends where the sliding title stops right on its mark (a title
     * margin of 10 puts it there, as a screen 236 pixels wide does), and the side with more rage
     * acts first even where it stands lower on the screen than the other.
     */
    @Test
    public void theIntroEndsAndTheSideWithMoreRageActsFirst() throws Exception {
        Object screen = call(type("rpg.extend.game.BattleScreen"), "getInstance");
        set(screen, "titleMargin", 10); // from x 2 by steps of 8 the title's right edge meets 120 + 10
        try {
            meetTheTrainer();
            commandMenu();
        } finally {
            set(screen, "titleMargin", 4);
        }

        Object pet = pet(), enemy = enemy();
        int rage = (Integer) get(enemy, "rage");
        set(pet, "rage", rage - 1);
        set(enemy, "posY", (Integer) get(pet, "posY") + (10 << 10)); // the enemy drawn in front
        call(screen, "markSortDirty");
        waitFor("the next frame's sort", () -> !(Boolean) get(battle(), "sortDirty"), 3);
        set(enemy, "posY", get(enemy, "targetY"));
        assertEquals("drawn first", enemy, ((Object[]) get(screen, "turnOrder"))[0]);
        assertArrayEquals("the enemy (battlers[1]) acts first", new int[] {1, 0}, (int[]) get(screen, "actionOrder"));

        winWithATackle();
    }

    /**
     * A Revive Pill given from the item list to a pet of the team that fell poisoned brings it
     * back with no status; the pill's effect in a pet's own turn does the same.
     */
    @Test
    public void aRevivePillBringsAFallenPetBackWithoutItsStatus() throws Exception {
        if (teamSize() < 2) {
            call(center(), "setActivePet", 0, 3);
        }
        call(type("rpg.extend.game.PetCenter"), "setActiveId", 0);
        call(center(), "addItems", REVIVE, 1); // bought as a player would
        call(center(), "addItems", HERB, 1); // the item list opens only on a heal or capture item
        meetTheTrainer();
        commandMenu();
        final Object fallen = ((Object[]) get(battle(), "heroes"))[1];
        int[] status = (int[]) get(fallen, "statusTimers");
        set(fallen, "hp", 0); // fell poisoned, sent off for the second slot's pet
        status[18] = 2;

        command(ITEM);
        waitFor("the item list", () -> (Integer) get(pet(), "state2") == 3 && (Integer) get(selection(), "mode") == 3, 3);
        byte[] bag = (byte[]) get(center(), "bufferA");
        for (int row = 0; bag[row] != REVIVE; row++) {
            hostPress(DOWN);
        }
        hostPress(FIRE);
        waitFor("whose?", () -> appState() == 4 && screen() == PETS, 3);
        hostPress(DOWN); // the fallen pet
        hostPress(FIRE);
        waitFor("use it?", () -> get(panel(PETS), "popupMenu") != null, 3);
        hostPress(FIRE);
        waitFor("revived", () -> hp(fallen) > 0, 5);
        assertArrayEquals("no status", new int[30], status);
        commandMenu();

        set(fallen, "hp", 0);
        status[18] = 2;
        int[] pill = new int[21];
        pill[0] = 2; // an item's effect
        pill[16] = REVIVE;
        call(fallen, "applyEffect", pill);
        assertTrue(hp(fallen) > 0);
        assertArrayEquals("no status", new int[30], status);

        winWithATackle();
    }

    /** An effect of mode 6 (three pieces on one unit) is drawn on its unit, not in the screen's corner. */
    @Test
    public void anEffectOfThreePiecesIsDrawnOnItsUnit() throws Exception {
        Class<?> unitType = type("rpg.extend.game.BattleUnit");
        Object screen = call(type("rpg.extend.game.BattleScreen"), "getInstance");
        Object unit = type("rpg.extend.game.CombatActor").getConstructor(screen.getClass()).newInstance(screen);
        set(unit, "posX", 180 << 10); // the enemy's place
        set(unit, "posY", 120 << 10);
        Object[] targets = (Object[]) Array.newInstance(unitType, 1);
        targets[0] = unit;
        Object effect = type("rpg.extend.game.EffectPlayer").getDeclaredConstructor().newInstance();
        call(effect, "start", 6, 100, 0, unit, targets); // animation 100: a white 16 x 16 block over the point
        call(effect, "update"); // its first frame

        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        call(effect, "render", g);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 180, 112, 1, 1);
        assertEquals("white on the unit", 0xffffff, pixel[0] & 0xffffff);
        image.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals("black in the corner", 0, pixel[0] & 0xffffff);
    }
}
