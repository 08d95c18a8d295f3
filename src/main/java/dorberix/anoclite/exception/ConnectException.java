/*
 * Checked exception with a message and an optional cause; it adds no state of its own.
 */
package dorberix.anoclite.exception;

public class ConnectException extends Exception {

	private static final long serialVersionUID = 2558558349069455041L;

	public ConnectException(String message) {
		super(message);
	}

	public ConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
