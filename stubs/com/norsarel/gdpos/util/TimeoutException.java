/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

/**	A wait that passed its timeout.
 */
public class TimeoutException extends Exception {
	public TimeoutException(String message) {
		super(message);
	}
}
