/*
 * Checked exception for application errors that offers the four standard Exception constructors:
 * no arguments, a message, a cause, or both.
 */
package unnamed;

public class AppException extends Exception{

	private static final long serialVersionUID = -3941697296062274857L;

	public AppException() {
		super();
	}

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}

	public AppException(String message) {
		super(message);
	}

	public AppException(Throwable cause) {
		super(cause);
	}
	
}
