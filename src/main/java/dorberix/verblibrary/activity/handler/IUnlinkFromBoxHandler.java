package dorberix.verblibrary.activity.handler;

/**
 * Single no-argument callback through which an implementer performs unlinkFromBox.
 */
public interface IUnlinkFromBoxHandler {
    void unlinkFromBox();
}
