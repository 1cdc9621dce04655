// Stand-in for the maker's platform: the exception for a device answer that holds no result.
package org.obvelin.exceptions;

public class NullResultException extends Exception {

	private static final long serialVersionUID = 1L;

	public NullResultException(String message) {
		super(message);
	}
}
