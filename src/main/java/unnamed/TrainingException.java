package unnamed;

/**
 * Checked exception; with no serialVersionUID declared, serialization uses a computed one.
 */
public class TrainingException extends Exception {

	public TrainingException() {
		super();
	}

	/**
	 * @param message
	 * @param cause
	 */
	public TrainingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public TrainingException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public TrainingException(Throwable cause) {
		super(cause);
	}

}
