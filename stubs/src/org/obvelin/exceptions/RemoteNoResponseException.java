// Stand-in for the maker's platform: the exception for a device that does not answer.
package org.obvelin.exceptions;

public class RemoteNoResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteNoResponseException() {
		super();
	}

	public RemoteNoResponseException(String message) {
		super(message);
	}

	public RemoteNoResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteNoResponseException(Throwable cause) {
		super(cause);
	}
}
