/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.plugins;

import com.norsarel.gdpos.extensions.ConnectionPoints;

import java.io.File;

/**	A plug-in the host loads: init when loaded, dispose when unloaded.
 */
public interface Plugin {
	void init(File homeDirectory, ConnectionPoints cp);

	void dispose(ConnectionPoints cp);
}
