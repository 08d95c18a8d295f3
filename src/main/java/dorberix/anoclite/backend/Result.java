package dorberix.anoclite.backend;

/**
 * The outcome of a BaseAsyncTask: its result, or the exception that ended it.
 */
public class Result<T> {

    private T result;
    private Exception exception;

    /**
     * Holds the exception that ended the task; the result stays null in this case.
     */
    public Result(Exception exception) {
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
