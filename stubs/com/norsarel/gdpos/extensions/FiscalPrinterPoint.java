/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

/**	The slip printers of the fiscal printer.
 */
public interface FiscalPrinterPoint {
	SlipPrinter getFileSlipPrinter();

	SlipPrinter getDirectSlipPrinter();
}
