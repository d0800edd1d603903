/*
 * Builds a payment dispatcher from the settings folder under the home directory and attaches it to
 * the payment and end-of-day connection points on init, then detaches it in reverse order on
 * dispose.
 */
package com.norsarel.gdpos.payments.protocols;

import com.norsarel.gdpos.extensions.ConnectionPoints;
import com.norsarel.gdpos.plugins.Plugin;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**	Registers a payment dispatcher for managing payments.
 */
public class CPDPlugin implements Plugin {
	public static final Logger LOGGER = Logger.getLogger("#CPD");

	private CommonPaymentDispatcher dispatcher;

	public void init(File homeDirectory, ConnectionPoints cp) {
		try {
			dispatcher = new CommonPaymentDispatcher(
				new File(homeDirectory, "settings"));

			cp.getPaymentPoint().registerPaymentDispatcher(dispatcher);
			cp.getTerminalPoint().addEODListener(dispatcher);
		}
		catch (IOException e) {
			LOGGER.warn("Payment dispatcher is not registered: " + e);
		}
		catch (Throwable e) {
			LOGGER.error(e, e);
		}
	}

	public void dispose(ConnectionPoints cp) {
		// Stays null when the dispatcher could not be built, so there is nothing to detach.
		if (dispatcher != null) {
			cp.getTerminalPoint().removeEODListener(dispatcher);
			cp.getPaymentPoint().unregisterPaymentDispatcher(dispatcher);
		}
	}
}
