/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

/**	The host's progress display, told while a command or a file is awaited.
 */
public interface Progressable {
	void progress(long elapsed, long timeout);
}
