/*
 * A walking map actor that runs its scene script only at frame 0 when canTriggerScene holds, first
 * recording an info entry for the selected location and scene index; at every other frame
 * canRunScene returns false.
 */
package rpg.extend.game;

import module.ekernel.animation.SpriteAnimation;
import rpg.basic.scene.ActorData;

public class ExtendedActor extends WalkingActor {

    public ExtendedActor(int i, SpriteAnimation sprite) {
        super(i, sprite);
    }

    public boolean applyData(ActorData nb) {
        super.applyData(nb);
        return true;
    }

    protected boolean canRunScene() {
        switch (frameIndex) {
            case 0:
                if (canTriggerScene()) {
                    BattleRules.addInfoEntry(scene.getSelectedId(), sceneIndex);
                    return runScript();
                }
                break;
        }
        return false;
    }
}
