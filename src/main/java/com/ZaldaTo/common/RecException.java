/*
 * Checked exception carrying only a message, thrown for instance when device sign-in fails.
 */
package com.ZaldaTo.common;

public class RecException extends Exception {
	private static final long serialVersionUID = 1L;

	public RecException(String message) {
		super(message);
	}
}
