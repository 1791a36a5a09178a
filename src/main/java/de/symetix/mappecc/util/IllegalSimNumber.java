/*
 * Checked exception with the four usual constructors, so callers must declare or catch it and can
 * pass a message, a cause, both or neither.
 */
package de.symetix.mappecc.util;

public class IllegalSimNumber extends Exception {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	public IllegalSimNumber() {
		super();
	}

	public IllegalSimNumber(String message, Throwable cause) {
		super(message, cause);
	}

	public IllegalSimNumber(String message) {
		super(message);
	}

	public IllegalSimNumber(Throwable cause) {
		super(cause);
	}

}
