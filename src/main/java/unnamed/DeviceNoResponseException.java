/*
 * Signals that the device gave no response; each constructor only passes its message and cause on
 * to RemoteNoResponseException.
 */
package unnamed;

import org.obvelin.exceptions.RemoteNoResponseException;

public class DeviceNoResponseException extends RemoteNoResponseException {
	private static final long serialVersionUID = 1L;

	public DeviceNoResponseException() {
	}

	/**
	 * @param message
	 * @param cause
	 */
	public DeviceNoResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param message
	 */
	public DeviceNoResponseException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 */
	public DeviceNoResponseException(Throwable cause) {
		super(cause);
	}

}
