/*
 * Contract for a screen shown by MainCanvas, which calls render, then handleKeys, then
 * handlePointer on every paint, and onHide when the application is paused.
 */
package module.ekernel.container;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.KeyState;
import module.ekernel.input.SoftKeyPad;

public interface Scene
{
    void handleKeys(KeyState keyState);

    void handlePointer(SoftKeyPad pointerInput);

    void render(Graphics g);

    void onHide();
}
