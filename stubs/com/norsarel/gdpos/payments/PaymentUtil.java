/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.payments;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**	Reads the payment kinds the host enables for a plug-in from PaymentOptions.properties in its
 *	settings folder (keys credit, eft, mobile and bonus), and the values of a payment's data
 *	context, which the host fills under the key names used here.
 */
public class PaymentUtil {
	private static final String OPTIONS_FILE = "PaymentOptions.properties"; //$NON-NLS-1$

	public static boolean isCreditOption(File settingsDir) throws IOException {
		return isOption(settingsDir, "credit"); //$NON-NLS-1$
	}

	public static boolean isEFTOption(File settingsDir) throws IOException {
		return isOption(settingsDir, "eft"); //$NON-NLS-1$
	}

	public static boolean isMobileOption(File settingsDir) throws IOException {
		return isOption(settingsDir, "mobile"); //$NON-NLS-1$
	}

	public static boolean isBonusOption(File settingsDir) throws IOException {
		return isOption(settingsDir, "bonus"); //$NON-NLS-1$
	}

	private static boolean isOption(File settingsDir, String key) throws IOException {
		File file = new File(settingsDir, OPTIONS_FILE);
		Properties options = new Properties();
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				options.load(in);
			}
			finally {
				in.close();
			}
		}
		return Boolean.valueOf(options.getProperty(key, "false").trim()).booleanValue(); //$NON-NLS-1$
	}

	public static String getCardNumber(Map context) {
		return get(context, "cardNumber"); //$NON-NLS-1$
	}

	public static String getCardExpireDate(Map context) {
		return get(context, "cardExpireDate"); //$NON-NLS-1$
	}

	public static String getCardTrack1(Map context) {
		return get(context, "cardTrack1"); //$NON-NLS-1$
	}

	public static String getCardTrack2(Map context) {
		return get(context, "cardTrack2"); //$NON-NLS-1$
	}

	public static String getCardTrack3(Map context) {
		return get(context, "cardTrack3"); //$NON-NLS-1$
	}

	public static String getCashierLine(Map context) {
		return get(context, "cashierLine"); //$NON-NLS-1$
	}

	public static String getItemDepartmentNumber(Map context) {
		return get(context, "itemDepartmentNumber"); //$NON-NLS-1$
	}

	public static String getItemNumber(Map context) {
		return get(context, "itemNumber"); //$NON-NLS-1$
	}

	public static String getPosNumber(Map context) {
		return get(context, "posNumber"); //$NON-NLS-1$
	}

	public static String getReceiptNumber(Map context) {
		return get(context, "receiptNumber"); //$NON-NLS-1$
	}

	public static String getTrailerLine(Map context) {
		return get(context, "trailerLine"); //$NON-NLS-1$
	}

	private static String get(Map context, String key) {
		Object value = context == null ? null : context.get(key);
		return value == null ? null : value.toString();
	}
}
