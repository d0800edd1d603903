/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

/**	Told when the host performs its end of day.
 */
public interface EODListener {
	void endOfDayPerformed(ConnectionPoints points);
}
