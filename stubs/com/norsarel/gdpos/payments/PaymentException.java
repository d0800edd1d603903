/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

/**	A payment that failed, or that the cashier canceled; the detail is for the host to show.
 */
public class PaymentException extends Exception {
	private final boolean canceled;
	private final String detail;

	public PaymentException(String message) {
		this(message, false);
	}

	public PaymentException(String message, boolean canceled) {
		super(message);
		this.canceled = canceled;
		this.detail = null;
	}

	public PaymentException(Throwable cause) {
		super(cause);
		this.canceled = false;
		this.detail = null;
	}

	public PaymentException(String message, String detail) {
		super(message);
		this.canceled = false;
		this.detail = detail;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public String getDetail() {
		return detail;
	}
}
