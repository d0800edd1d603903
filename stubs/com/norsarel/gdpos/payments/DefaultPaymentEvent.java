/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

import com.norsarel.gdpos.extensions.ConnectionPoints;
import com.norsarel.gdpos.util.Currency;

import java.util.HashMap;
import java.util.Map;

/**	Holds a payment, the points and a data context.
 */
public class DefaultPaymentEvent implements PaymentEvent {
	private final ConnectionPoints points;
	private final Payment payment;
	private final Map dataContext;

	/**	An event with a no-sale payment of zero and an empty data context.
	 */
	public DefaultPaymentEvent(ConnectionPoints points) {
		this(points, new Payment(new PaymentType(0, 0, 0, "", "", 0, 0, ""), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new Currency(0), new Currency(0), false, false), new HashMap());
	}

	public DefaultPaymentEvent(ConnectionPoints points, Payment payment, Map dataContext) {
		this.points = points;
		this.payment = payment;
		this.dataContext = dataContext;
	}

	public Payment getPayment() {
		return payment;
	}

	public ConnectionPoints getConnectionPoints() {
		return points;
	}

	public Map getDataContext() {
		return dataContext;
	}
}
