/*
 * Checked exception that only carries a message and, through its second constructor, an underlying
 * cause.
 */
package dorberix.anoclite.exception;

public class InitializationException extends Exception {


	private static final long serialVersionUID = -9137203126989790900L;

	public InitializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public InitializationException(String message) {
		super(message);
	}
}
