/*
 * Starts the App singleton once and binds its screens to canvas layers 0 to 4, whose indices are
 * the state numbers that App.setState shows.
 */
package rpg.extend.game;

import module.ekernel.container.GameMIDlet;
import module.ekernel.container.MainCanvas;

public class RPGGameMidlet extends GameMIDlet {
    private static App app;

    protected GameMIDlet createGameMIDlet() {
        if (this.app == null) {
            this.app = App.start(this);
        }
        return this;
    }

    protected void bindCanvas(MainCanvas container) {
        container.setLayer(0, this.app.getGameScene());
        container.setLayer(2, this.app.getBattleScreen());
        container.setLayer(1, this.app.getMainScene());
        container.setLayer(3, this.app.getGameScene());
        container.setLayer(4, this.app.getMenuUI());
    }

    public void pauseApp() {
        super.pauseApp();
    }
}
