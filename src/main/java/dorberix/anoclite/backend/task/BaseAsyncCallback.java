/*
 * Empty abstract IAsyncCallback base; subclasses supply the callback methods themselves.
 */
package dorberix.anoclite.backend.task;

import dorberix.anoclite.backend.IAsyncCallback;

public abstract class BaseAsyncCallback<T> implements IAsyncCallback<T>
{
}
