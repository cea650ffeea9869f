/*
 * Full-screen singleton canvas that shows one Scene at a time and forwards key and pointer events
 * into the KeyState and SoftKeyPad singletons. Scenes sit in six numbered slots, and showLayer
 * makes one of them current. Each paint renders that scene and then lets it read input, while the
 * painting flag tells the game loop when a new repaint may be asked for.
 */
package module.ekernel.container;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;

public class MainCanvas extends FullCanvas {

    private static MainCanvas instance;
    /**
     * Set at the start of every paint and left pointing at that paint's Graphics afterwards;
     * getCurrentGraphics returns it.
     */
    private static Graphics currentGraphics;
    private Scene[] layers;
    public Scene currentScene;
    private KeyState keyState;
    private SoftKeyPad pointerInput;
    private volatile boolean painting;
    public Font font;
    public int frameCount;

    public static Graphics getCurrentGraphics() {
        return currentGraphics;
    }

    public static MainCanvas getInstance() {
        if (instance == null) {
            instance = new MainCanvas();
        }
        return instance;
    }

    private MainCanvas() {
        setFullScreenMode(true);
        keyState = KeyState.getInstance();
        pointerInput = SoftKeyPad.getInstance();
        layers = new Scene[6];
        painting = false;
    }

    protected void paint(Graphics g) {
        currentGraphics = g;
        // Raised for the whole paint so isReadyToPaint reports false and the GameMIDlet loop holds
        // back further repaint requests.
        painting = true;

        // The default small system font is created on the first paint unless one was assigned
        // beforehand.
        if(font == null)
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        frameCount++;

        try {
            if (currentScene != null) {
                currentScene.render(g);
                // Input is handled after drawing, so whatever the scene changes in response shows
                // up in the next frame.
                currentScene.handleKeys(keyState);
                currentScene.handlePointer(pointerInput);
            }
            else{
                g.drawString("Ngăn xếp trang trống!!!!", 10, 10, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception ex) {
            // Exceptions from the scene are printed rather than thrown, so the flag below is still
            // cleared and frames keep coming.
            ex.printStackTrace();
        }
        painting = false;
    }

    public void keyPressed(int key) {
        keyState.pressKey(key);
    }

    /**
     * Repeats are ignored; a held key yields a single press until it is released.
     */
    public void keyRepeated(int key) {
    }

    public void keyReleased(int key) {
        keyState.releaseKey(key);
    }

    protected void pointerPressed(int x, int y)
    {
        pointerInput.onPointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        pointerInput.onPointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y)
    {
        pointerInput.onPointerDragged(x, y);
    }

	protected void hideNotify() {
        if(currentScene != null)
            currentScene.onHide();
	}

    public boolean isReadyToPaint() {
        return !painting;
    }

    public void setLayer(int layerId, Scene scene) {
        layers[layerId] = scene;
    }

    /**
     * Selecting an empty slot keeps the current scene; an id outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException here, as it does in setLayer.
     */
    public void showLayer(int layerId) {
        if (layers[layerId] != null) {
            currentScene = layers[layerId];
        }
    }
}
