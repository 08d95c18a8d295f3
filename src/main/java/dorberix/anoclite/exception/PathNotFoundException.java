/*
 * Checked exception holding a message and optionally a cause, passed straight to Exception's
 * constructors.
 */
package dorberix.anoclite.exception;

public class PathNotFoundException extends Exception {


	private static final long serialVersionUID = 3536271978153081945L;

	public PathNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public PathNotFoundException(String message) {
		super(message);
	}
}
