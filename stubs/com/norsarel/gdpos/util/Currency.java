/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

import java.math.BigDecimal;

/**	An amount in hundredths.
 */
public class Currency {
	private final long hundredths;

	public Currency(long hundredths) {
		this.hundredths = hundredths;
	}

	public Currency abs() {
		return new Currency(Math.abs(hundredths));
	}

	public long asLong() {
		return hundredths;
	}

	/**	Such as "12.34 EUR".
	 */
	public String format(String symbol) {
		return BigDecimal.valueOf(hundredths, 2).toPlainString() + " " + symbol; //$NON-NLS-1$
	}
}
