package cmcc.sinaflying.game;

/**
 * Provides the next menu event for the startup scene.
 */
public interface EventSource {
    /**
     * Returns the next command code for the startup scene to handle.
     */
    int nextEvent();
}
