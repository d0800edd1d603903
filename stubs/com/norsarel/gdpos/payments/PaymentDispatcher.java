/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

/**	Carries out payments of the kinds it can dispatch.
 */
public interface PaymentDispatcher {
	PaymentState initialize(PaymentEvent event, PaymentSettings settings) throws PaymentException;

	void authorize(PaymentState state) throws PaymentException;

	void cancel(PaymentState state) throws PaymentException;

	void commit(PaymentState state) throws PaymentException;

	boolean canDispatchCreditCardPayments();

	boolean canDispatchEFTPayments();

	boolean canDispatchMobilePayments();

	boolean canDispatchBonusPayments();
}
