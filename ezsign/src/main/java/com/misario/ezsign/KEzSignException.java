/*
 * Checked exception for all EzSign failures; it carries only a message, with no cause attached.
 */
package com.misario.ezsign;

public class KEzSignException extends Exception {

	public KEzSignException(String message) {
		super(message);
	}
}
