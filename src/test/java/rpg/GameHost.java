package rpg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game in MicroEmulator's window-less host, as `org.microemu.app.Headless` does from
 * the README, and drives it with the phone's keys. The game's classes come from MicroEmulator's
 * MIDlet class loader, so they are reached by name through reflection.
 */
public final class GameHost {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Every wait's limit is this many times the seconds it names: room for a slow, busy machine. */
    private static final int SLOW = 3;

    private static ClassLoader loader;

    private GameHost() {
    }

    /** Starts the MIDlet once for this test JVM (Surefire gives each test class its own). */
    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        Headless.main(new String[] {"--appclasspath", "target/classes", "--resizableDevice", "240", "320",
                "rpg.extend.game.RPGGameMidlet"});
        waitFor("the MIDlet to start", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != null;
            }
        }, 20);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    public static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    /** Calls the method of that name and argument count, on an object or (target a Class) static. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Object canvas() throws Exception {
        return call(type("module.ekernel.container.MainCanvas"), "getInstance");
    }

    // ---- reading the game (fields, not methods: see hostPress) ----

    public static Object app() throws Exception {
        return get(type("rpg.extend.game.App"), "instance");
    }

    public static int appState() throws Exception {
        return (Integer) get(app(), "state");
    }

    /** The map scene (a GameScene). */
    public static Object map() throws Exception {
        return get(app(), "mainScene");
    }

    public static int mapId() throws Exception {
        return (Integer) get(map(), "selectedId");
    }

    public static Object hero() throws Exception {
        return get(map(), "hero");
    }

    /** A map actor by its id (the hero among them), null when it is not on the map. */
    public static Object actor(int id) throws Exception {
        return ((Hashtable<?, ?>) get(map(), "actorTable")).get(String.valueOf(id));
    }

    public static int x(Object actor) throws Exception {
        return (Integer) get(actor, "posX") >> 10;
    }

    public static int y(Object actor) throws Exception {
        return (Integer) get(actor, "posY") >> 10;
    }

    public static int heroX() throws Exception {
        return x(hero());
    }

    public static int heroY() throws Exception {
        return y(hero());
    }

    /** The pixel at the centre of a 16-pixel tile. */
    public static int centre(int tile) {
        return tile * 16 + 8;
    }

    public static Object center() throws Exception {
        return get(type("rpg.extend.game.PetCenter"), "instance");
    }

    public static int money() throws Exception {
        return (Integer) get(center(), "moeny");
    }

    public static int items(int id) throws Exception {
        return ((byte[]) get(center(), "sceneId"))[id];
    }

    public static int teamSize() throws Exception {
        return (Integer) get(center(), "selected");
    }

    public static Object pet(int key) throws Exception {
        return ((Hashtable<?, ?>) get(center(), "pets")).get(Integer.valueOf(key));
    }

    public static Object teamPet(int slot) throws Exception {
        return pet(((int[]) get(center(), "teamKeys"))[slot]);
    }

    public static boolean scriptRunning() throws Exception {
        return get(get(type("rpg.basic.scene.ScriptRunner"), "instance"), "current") != null;
    }

    /** The menu screen shown on canvas layer 4 (ScreenManager). */
    public static int screen() throws Exception {
        return (Integer) get(type("rpg.extend.gameUI.ScreenManager"), "currentScreen");
    }

    public static Object panel(int index) throws Exception {
        return ((Object[]) get(type("rpg.extend.gameUI.ScreenManager"), "screens"))[index];
    }

    // ---- playing ----

    /** Whether the map scene is shown with no script, popup or dialog running. */
    public static boolean mapShown() throws Exception {
        return appState() == 1 && (Integer) get(map(), "sceneState") == 0 && get(map(), "popup") == null
                && get(map(), "dialog") == null && !scriptRunning();
    }

    public static void onMap() throws Exception {
        waitFor("the map", GameHost::mapShown, 15);
    }

    /** From the main menu: a new game, up to its intro on map 0. */
    public static void toIntro() throws Exception {
        hostPress(LEFT_SOFT);
        waitFor("the intro on map 0", () -> appState() == 1 && map() != null && (Integer) get(map(), "sceneState") == 13, 30);
    }

    /** Skips the intro (right soft); the opening script gives the starter pet. */
    public static void skipIntro() throws Exception {
        hostPress(RIGHT_SOFT);
        waitFor("the starter pet", () -> teamSize() == 1, 10);
        onMap();
    }

    public static void newGame() throws Exception {
        toIntro();
        skipIntro();
    }

    /**
     * One step back to the map from what a failed test may have left open: a menu closes with
     * right soft, a dialogue line or a choice is passed with fire. False when there is none.
     */
    public static boolean towardTheMap() throws Exception {
        if (appState() == 4) {
            hostPress(RIGHT_SOFT);
        } else if (appState() == 1 && (get(map(), "dialog") != null
                || get(map(), "popup") != null && (Integer) get(get(map(), "popup"), "state") == 0)) {
            hostPress(FIRE);
        } else {
            return false;
        }
        return true;
    }

    public static void backToTheMap() throws Exception {
        for (int i = 0; i < 30 && !mapShown(); i++) {
            if (!towardTheMap()) {
                Thread.sleep(300);
            }
        }
        onMap();
    }

    /** From the start tile, talks to the elder at (12, 11) and takes his gift: a Herb and 500 coins. */
    public static void takeTheEldersGift() throws Exception {
        walkTo(0, centre(12));
        walkUntilBlocked(UP);
        talk();
        waitFor("the elder's first line", () -> get(map(), "popup") != null, 5);
        for (int i = 0; i < 50 && get(map(), "popup") != null; i++) {
            if ((Integer) get(get(map(), "popup"), "state") == 0) {
                hostPress(FIRE); // a dialogue line waits for fire
            } else {
                Thread.sleep(100);
            }
        }
        waitFor("the elder's choice", () -> get(map(), "dialog") != null, 5);
        hostPress(FIRE); // yes
        waitFor("the elder's gift", () -> money() == 500, 5);
        onMap();
    }

    /** In the pen of map 0 (rows 17 and 18, columns 24 to 33): walks at the roaming monster until it touches the hero. */
    public static void chaseTheRoamingMonster() throws Exception {
        final Object monster = actor(20);
        for (int i = 0; i < 20 && appState() == 1; i++) {
            walkTo(1, Math.max(centre(17), Math.min(centre(18), y(monster))));
            final boolean east = x(monster) > heroX();
            if (appState() == 1) {
                holdUntil(east ? RIGHT : LEFT, "the monster", () -> appState() != 1
                        || (east ? heroX() >= x(monster) - 4 : heroX() <= x(monster) + 4), 5);
            }
        }
    }

    /** Walks along x (axis 0) or y (axis 1) until the hero's feet are within a step of the pixel, or the map is left. */
    public static void walkTo(int axis, final int pixel) throws Exception {
        final boolean horizontal = axis == 0;
        int at = horizontal ? heroX() : heroY();
        if (Math.abs(at - pixel) <= 9) {
            return;
        }
        final boolean forward = at < pixel;
        int key = horizontal ? (forward ? RIGHT : LEFT) : (forward ? DOWN : UP);
        holdUntil(key, "the hero to reach " + pixel, () -> {
            int now = horizontal ? heroX() : heroY();
            return appState() != 1 || (forward ? now >= pixel - 9 : now <= pixel + 9);
        }, 10);
        Thread.sleep(200);
    }

    /** Holds an arrow key until the hero stands still (blocked). */
    public static void walkUntilBlocked(int key) throws Exception {
        final int[] last = {-1, -1};
        final long[] since = {System.currentTimeMillis()};
        holdUntil(key, "the hero to be blocked", () -> {
            int px = heroX(), py = heroY();
            if (px != last[0] || py != last[1]) {
                last[0] = px;
                last[1] = py;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 400;
        }, 10);
    }

    /** Holds fire next to an NPC until its script runs (a choice it opens then reads no fire). */
    public static void talk() throws Exception {
        holdUntil(FIRE, "the NPC's script", GameHost::scriptRunning, 3);
    }

    /** Presses a key and lets go as soon as the game has taken it (a panel resets the keys). */
    public static void tap(int key) throws Exception {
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

    /** Holds one key for a few frames as a player does (the game reads keys once a frame), then lets go. */
    public static void press(int keyCode) throws Exception {
        Object canvas = canvas();
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(150);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(250);
    }

    /**
     * Holds one key as press() does, handed to the phone through the host's display as
     * MicroEmulator's keypad does. It calls nothing by reflection: on this JDK a method of the
     * game called through Method.invoke more than 15 times fails (IllegalAccessError under the
     * MIDlet class loader), so press() serves a few keys a test, this one any number.
     */
    public static void hostPress(int keyCode) throws Exception {
        hostPress(keyCode, 150);
    }

    /** A press held for that many milliseconds (a frame is about 90). */
    public static void hostPress(int keyCode, int holdMillis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(holdMillis);
        display.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /**
     * Holds one key through the host's display (as hostPress) until the condition holds, polled
     * every few milliseconds, then lets go: a walk "until there", or a press released as soon as
     * the game has taken it (so a panel it opens doesn't read the same key).
     */
    public static void holdUntil(int keyCode, String what, Callable<Boolean> condition, int seconds) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        try {
            long end = System.currentTimeMillis() + seconds * SLOW * 1000L;
            while (!Boolean.TRUE.equals(condition.call())) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out holding a key for " + what);
                }
                Thread.sleep(5);
            }
        } finally {
            display.keyReleased(keyCode);
        }
    }

    /** A finger held on the screen at x, y for a few frames, through the host's display. */
    public static void hostTouch(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        Thread.sleep(150);
        display.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /**
     * Gives the game an empty record store in memory in place of the host's files, which all runs
     * on this machine share (as the host option "--rms memory" does). Call it right after start().
     */
    public static void useMemoryRecordStore() {
        MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        store.init(MIDletBridge.getMicroEmulator());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
    }

    /**
     * Plays from the start to the main menu: waits for the logo's sound prompt, answers it (left
     * soft = sound on, right soft = off) and waits for the menu (GameScreen state 2).
     */
    public static void toMainMenu(boolean soundOn) throws Exception {
        start();
        final Object screen = get(get(type("rpg.extend.game.App"), "instance"), "gameScene");
        waitFor("the logo's sound prompt", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object logo = get(screen, "logoScene");
                return logo != null && (Integer) get(logo, "state") == 2;
            }
        }, 20);
        hostPress(soundOn ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Integer) get(screen, "screenState") == 2;
            }
        }, 30);
    }

    public static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * SLOW * 1000L;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
