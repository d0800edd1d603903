/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

/**	The cashier's screen.
 */
public interface UIPoint {
	void setStatusLine(String text);
}
