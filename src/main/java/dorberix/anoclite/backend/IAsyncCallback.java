/*
 * Delivers an outcome as a result value paired with an exception.
 */
package dorberix.anoclite.backend;

public interface IAsyncCallback<T> {
    void onResult(T result, Exception exception);
}
