/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

import com.norsarel.gdpos.util.Currency;

/**	A payment of a type: a sale, a return, or neither (no sale).
 */
public class Payment {
	private final PaymentType type;
	private final Currency amount;
	private final Currency total;
	private final boolean sale;
	private final boolean isReturn;

	public Payment(PaymentType type, Currency amount, Currency total, boolean sale, boolean isReturn) {
		this.type = type;
		this.amount = amount;
		this.total = total;
		this.sale = sale;
		this.isReturn = isReturn;
	}

	public PaymentType getType() {
		return type;
	}

	public Currency getAmount() {
		return amount;
	}

	public Currency getTotal() {
		return total;
	}

	public boolean isSale() {
		return sale;
	}

	public boolean isReturn() {
		return isReturn;
	}

	public boolean isNoSale() {
		return !sale && !isReturn;
	}
}
