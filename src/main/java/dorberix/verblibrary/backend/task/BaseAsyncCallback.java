/*
 * Empty abstract base implementing IAsyncCallback, leaving onResult to subclasses.
 */
package dorberix.verblibrary.backend.task;

import dorberix.verblibrary.backend.IAsyncCallback;

public abstract class BaseAsyncCallback<T> implements IAsyncCallback<T> {
}
