/*
 * Base MIDlet that owns the singleton MainCanvas and drives it from its own thread. The
 * constructor asks the subclass for the instance and lets it bind scenes to the canvas. It then
 * picks one of two frame loops from the platform property and starts the thread at once. Both
 * loops pace frames to about 90 ms and ask for a repaint only while the canvas is not inside
 * paint. They also publish a frames-per-second figure and end the application once destroyApp sets
 * the exit flag.
 */
package module.ekernel.container;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMIDlet extends MIDlet implements Runnable {

    /**
     * Holds whatever createGameMIDlet returned during construction; getInstance hands it out.
     */
    private static GameMIDlet instance;
    private static int frameTicks = 0;
    /**
     * Frames per second over the last five painted frames, written by whichever loop runs.
     */
    public static int fps = 0;
    private static boolean measureFps = true;
    private MainCanvas canvas;
    public Display display;
    private boolean isNokiaDevice;
    private boolean exitRequested = false;

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected abstract GameMIDlet createGameMIDlet();

    protected abstract void bindCanvas(MainCanvas canvas);

    /**
     * bindCanvas runs before the display is fetched and before the thread starts, so scenes
     * installed there already exist when the first frame is requested.
     */
    protected GameMIDlet() {

        instance = createGameMIDlet();
        canvas = MainCanvas.getInstance();

        bindCanvas(canvas);
        display = Display.getDisplay(this);

        final String platform = System.getProperty("microedition.platform");

        // The property can be null, in which case the flag stays false and the repaint loop is
        // used.
        if (platform != null) {
            isNokiaDevice = platform.indexOf("N72") >= 0 || platform.indexOf("N70") >= 0;
        }
        // The loop thread starts inside the constructor, so frame requests can begin before
        // startApp makes the canvas current.
        new Thread(this).start();
    }

    protected void pauseApp() {
        // Pausing is forwarded to the canvas, which tells the current scene through onHide.
        canvas.hideNotify();
    }

    protected void startApp() throws MIDletStateChangeException { 
		display.setCurrent(canvas);
	}

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Only raises the flag; the running loop notices it after its current pass and calls
		// notifyDestroyed itself.
		exitRequested = true;
		display.setCurrent(null);
	}

    public void run() {
        if (isNokiaDevice) {
            runServiceLoop();
        } else {
            runRepaintLoop();
        }
    }

    protected void runRepaintLoop() {
        try {
            final int FRAME_TIME = 90;
            final int MEASURE_FRAMES = 5;
            long totalTime = System.currentTimeMillis();
            frameTicks = 0;
            long fpsTime = System.currentTimeMillis();

            do {
                // While paint is in progress the pass does nothing and the loop goes straight into
                // the next check.
                if (canvas != null && canvas.isReadyToPaint()) {
                    long elapsed = System.currentTimeMillis() - totalTime;
                    if (elapsed < FRAME_TIME) {
                        // Only four fifths of the remaining frame time is slept, since repaint
                        // here merely queues the paint; e.g. 30 ms since the last frame gives
                        // (90-30)*4/5 = 48 ms of sleep.
                        Thread.sleep((FRAME_TIME - elapsed) * 4 / 5);
                    }
                    try {
                        canvas.repaint();
                    } catch (NullPointerException e) {
                        // MicroEmulator 2.0.4's event queue can fail a repaint request this way (a race
                        // with its own paint thread); the frame loop goes on and asks again next frame
                    }
                    totalTime = System.currentTimeMillis();

                    if (++frameTicks == MEASURE_FRAMES) {
                        // Example: five frames spread over 450 ms give 5*1000/450 = 11.
                        fps = (int) (frameTicks * 1000 / (totalTime - fpsTime));
                        frameTicks = 0;
                        fpsTime = totalTime;
                    }
                }
            } while (!exitRequested);

            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void runServiceLoop() {
        try {
            final int FRAME_TIME = 90;
            final int MEASURE_FRAMES = 5;
            long totalTime = System.currentTimeMillis();
            frameTicks = 0;
            long fpsTime = System.currentTimeMillis();

            do {
                if (canvas.isReadyToPaint()) {
                    long elapsed = System.currentTimeMillis() - totalTime;
                    if (elapsed < FRAME_TIME) {
                        // Here the whole remaining time is slept, because serviceRepaints below
                        // blocks until paint has finished, so each pass is one complete frame.
                        Thread.sleep(FRAME_TIME - elapsed);
                    }
                    canvas.repaint();
                    canvas.serviceRepaints();
                    totalTime = System.currentTimeMillis();

                    if (measureFps) {
                        if (++frameTicks == MEASURE_FRAMES) {
                            fps = (int) (frameTicks * 1000 / (totalTime - fpsTime));
                            frameTicks = 0;
                            fpsTime = totalTime;
                        }
                    }
                }
            } while (!exitRequested);

            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
