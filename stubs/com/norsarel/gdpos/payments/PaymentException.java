/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

/**	A payment that failed, or that the cashier canceled; the detail is for the host to show.
 */
public class PaymentException extends Exception {
	private final String detail;

	public PaymentException(String message) {
		this(message, (String) null);
	}

	/**	canceled tells that the cashier canceled; this stand-in host shows every failure alike.
	 */
	public PaymentException(String message, boolean canceled) {
		this(message, (String) null);
	}

	public PaymentException(Throwable cause) {
		super(cause);
		this.detail = null;
	}

	public PaymentException(String message, String detail) {
		super(message);
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
