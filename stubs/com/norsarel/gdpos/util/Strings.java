/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

/**	String helpers.
 */
public class Strings {
	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
