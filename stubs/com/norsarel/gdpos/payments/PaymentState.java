/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

/**	A payment under way.
 */
public interface PaymentState {
	PaymentEvent getEvent();

	PaymentSettings getSettings();
}
