/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

/**	The host's points a plug-in is connected to.
 */
public interface ConnectionPoints {
	PaymentPoint getPaymentPoint();

	TerminalPoint getTerminalPoint();

	FiscalPrinterPoint getFiscalPrinterPoint();

	UIPoint getUIPoint();
}
