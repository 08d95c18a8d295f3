/*
 * Callback contract whose single method, unlinkFromBox, takes no arguments and returns nothing.
 */
package dorberix.anoclite.activity.handler;

public interface IUnlinkFromBoxHandler {
    public abstract void unlinkFromBox();
}
