// Stand-in for the maker's platform: the exception its hex parsing throws for text that is not hex.
package org.obvelin.exceptions;

public class InvalidHexStringException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidHexStringException(String message) {
		super(message);
	}
}
