/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

/**	Prints a slip line by line; end() finishes the slip.
 */
public interface SlipPrinter {
	void print(String line);

	void end();
}
