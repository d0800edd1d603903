/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

import com.norsarel.gdpos.extensions.ConnectionPoints;

import java.util.Map;

/**	A payment with the host's points and the data context the host fills (see PaymentUtil).
 */
public interface PaymentEvent {
	Payment getPayment();

	ConnectionPoints getConnectionPoints();

	Map getDataContext();
}
