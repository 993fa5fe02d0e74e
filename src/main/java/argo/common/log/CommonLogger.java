/*
 * Prints each message to standard output, prefixed with the current time formatted as month, day,
 * year and 12-hour clock.
 */
package argo.common.log;

import org.apache.commons.lang3.time.FastDateFormat;

public class CommonLogger {
	private static FastDateFormat time = FastDateFormat.getInstance("MMM dd, yyyy hh:mm:ss a");
	public static void println(String message) {
		System.out.println(time.format(System.currentTimeMillis()) + " [tie] " + message);
	}
	
	/**
	 * Calls toString on the argument, so a null message throws NullPointerException.
	 */
	public static void println(Object message) {
		println(message.toString());
	}
}
