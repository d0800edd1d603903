/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.extensions;

import com.norsarel.gdpos.payments.PaymentDispatcher;
import com.norsarel.gdpos.payments.PaymentSettings;
import com.norsarel.gdpos.util.Progressable;

/**	Takes payment dispatchers and asks the cashier during a payment.
 */
public interface PaymentPoint {
	void registerPaymentDispatcher(PaymentDispatcher dispatcher);

	void unregisterPaymentDispatcher(PaymentDispatcher dispatcher);

	/**	Returns true when the client signed the statement slip.
	 */
	boolean promptForConfirmSignature();

	/**	Returns 0 when none is selected, 1 for online and 2 for offline by voice code; offline is
	 *	only offered when the settings name an offline register.
	 */
	int promptForAuthorizationType(PaymentSettings settings);

	/**	Returns the code, or null when the cashier cancels.
	 */
	String promptForAuthorizationCodeFromVoice(int maxLength, boolean mobile);

	/**	Returns the code, or null when the cashier cancels.
	 */
	String promptForAuthorizationCodeFromSlip(int maxLength, boolean mobile);

	Progressable getAuthorizationProgressable();

	Progressable getCancelProgessable();

	Progressable getCommitProgressable();
}
