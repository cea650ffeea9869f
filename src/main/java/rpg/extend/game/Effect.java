/*
 * Loops one animation sequence from a SpriteAnimation, advancing one frame per draw and wrapping
 * at the sequence's part count.
 */
package rpg.extend.game;

import javax.microedition.lcdui.Graphics;
import module.ekernel.animation.SpriteAnimation;

public class Effect {
    private int frame;
    private int frameCount;
    private int animId;
    private int flags;
    private SpriteAnimation animation;

    public Effect() {
    }

    public Effect(int type, SpriteAnimation ani) {
        // Starting at -1 makes the first draw show frame 0.
        this.frame = -1;
        this.animation = ani;
        this.frameCount = ani.getPartCount(type);
        this.animId = type;
    }

    public void draw(Graphics g, int x, int y) {
        this.frame += 1;
        if (this.frame >= this.frameCount) {
            this.frame = 0;
        }
        // Nothing here assigns flags, so it stays 0.
        this.animation.drawFrame(g, x, y, this.animId, this.frame, this.flags);
    }
}
