/*
 * Callback contract whose single method, linkToBox, takes no arguments and returns nothing.
 */
package dorberix.anoclite.activity.handler;

public interface ILinkToBoxHandler {
    public abstract void linkToBox();
}
