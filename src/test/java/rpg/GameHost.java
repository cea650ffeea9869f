package rpg;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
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

    public static Object app() throws Exception {
        return call(type("rpg.extend.game.App"), "getInstance");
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
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(150);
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
            long end = System.currentTimeMillis() + seconds * 1000L;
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
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
