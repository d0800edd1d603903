/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

/**	The registers offered for online and offline authorization (0: not offered) and the
 *	timeout in milliseconds.
 */
public class PaymentSettings {
	private final int onlineReg;
	private final int offlineReg;
	private final long timeout;

	public PaymentSettings(int onlineReg, int offlineReg, long timeout) {
		this.onlineReg = onlineReg;
		this.offlineReg = offlineReg;
		this.timeout = timeout;
	}

	public int getOnlineReg() {
		return onlineReg;
	}

	public int getOfflineReg() {
		return offlineReg;
	}

	public long getTimeout() {
		return timeout;
	}
}
