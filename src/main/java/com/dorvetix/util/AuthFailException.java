/*
 * Checked exception carrying only the message passed to its constructor.
 */
package com.dorvetix.util;

public class AuthFailException extends Exception {
	public AuthFailException(String msg) {
		super(msg);
	}
}
