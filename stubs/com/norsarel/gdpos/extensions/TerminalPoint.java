/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

/**	The POS terminal: its number, its journal and its end of day.
 */
public interface TerminalPoint {
	void addEODListener(EODListener listener);

	void removeEODListener(EODListener listener);

	String getTerminalId();

	void writeJournalMessage(String message);
}
