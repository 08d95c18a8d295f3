/*
 * Generic callback that receives a result of type T together with an Exception argument.
 */
package dorberix.verblibrary.backend;

public interface IAsyncCallback<T> {
	abstract void onResult(T result, Exception ex);
}
