package rpg;

import static org.junit.Assert.assertFalse;
import static rpg.GameHost.LEFT;
import static rpg.GameHost.LEFT_SOFT;
import static rpg.GameHost.RIGHT_SOFT;
import static rpg.GameHost.get;
import static rpg.GameHost.hostPress;
import static rpg.GameHost.type;
import static rpg.GameHost.waitFor;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2, entry 6: exit asks, shows the promo page, then the MIDlet ends. The host started
 * without "--quit" shows its launcher after the MIDlet, so the test JVM lives on.
 */
public class ExitTest {

    private static int screenState() throws Exception {
        return (Integer) get(get(get(type("rpg.extend.game.App"), "instance"), "gameScene"), "screenState");
    }

    @Test
    public void exitAsksShowsThePromoAndEndsTheMIDlet() throws Exception {
        GameHost.toMainMenu(false);
        assertFalse("right soft at the logo: no sound", (Boolean) get(type("rpg.basic.util.DrawUtil"), "soundOn"));
        final MIDlet game = MIDletBridge.getCurrentMIDlet();
        hostPress(LEFT); // from entry 0 the cursor wraps to 6, exit
        hostPress(LEFT_SOFT);
        waitFor("the quit prompt", () -> screenState() == 34, 3);
        hostPress(LEFT_SOFT);
        waitFor("the promo page", () -> screenState() == 35, 3);
        hostPress(RIGHT_SOFT);
        waitFor("the host to end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != game, 5);
    }
}
