package dorberix.anoclite.exception;

public class ApplicationException extends Exception {

	/**
	 * Status defaults to 0 when only a message is given, so callers cannot tell "no status" from
	 * an explicit 0.
	 */
	private long status = 0;

	/**
	 * Wird nur eine Nachricht übergeben, so ist der Status generell 0
	 */
	public ApplicationException(String message) {
		super(message);
	}

	public ApplicationException(String message, long status) {
		super(message);
		this.status = status;
	}

	public long getStatus() {
		return this.status;
	}

}
