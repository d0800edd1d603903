/*	Stand-in for the POS host's API: only what the payment plug-in calls.
 */
package com.norsarel.gdpos.util;

import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Logger;

/**	Reads settings, expanding ${name} in a value from the same properties.
 */
public class Env {
	/**	The JVM's system properties.
	 */
	public static final Properties SYSTEM = System.getProperties();

	public static String getProperty(Properties env, String key, String defaultValue) {
		String value = env.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		int start;
		while ((start = value.indexOf("${")) >= 0) { //$NON-NLS-1$
			int end = value.indexOf('}', start);
			if (end < 0) {
				break;
			}
			value = value.substring(0, start) + env.getProperty(value.substring(start + 2, end), "") //$NON-NLS-1$
				+ value.substring(end + 1);
		}
		return value;
	}

	public static boolean getProperty(Properties env, String key, boolean defaultValue) {
		String value = getProperty(env, key, (String) null);
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}

	public static int getProperty(Properties env, String key, int defaultValue) {
		String value = getProperty(env, key, (String) null);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static void logEnv(Logger logger, Properties env) {
		for (Iterator iterator = env.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			logger.info(key + "=" + env.getProperty(key)); //$NON-NLS-1$
		}
	}
}
