package dorberix.verblibrary.activity.handler;

/**
 * Single no-argument callback through which an implementer performs linkToBox.
 */
public interface ILinkToBoxHandler {
    void linkToBox();
}
