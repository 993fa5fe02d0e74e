/*
 * Static helpers that format epoch milliseconds into fixed date and time patterns; each
 * no-argument form uses the current time.
 */
package argo.common.util;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.FastDateFormat;

public class DateFormatUtil {
	public DateFormatUtil() {
	}
	
	public static String timestamp() {
		return timestamp(System.currentTimeMillis());
	}
	
	public static String timestamp(long time) {
		// FastDateFormat.getInstance caches instances by pattern, and the instances are
		// thread-safe, so fetching one per call does not build a new formatter each time.
		FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
		return df.format(time);
	}
	
	public static String yyyymmdd(long time) {
		return DateFormatUtils.format(time, "yyyyMMdd");
	}
	
	public static String yyyymmdd() {
		return yyyymmdd(System.currentTimeMillis());
	}
	
	public static String getLogTime(long time) {
		return DateFormatUtils.format(time, "HH:mm:ss.SSS");
	}
	
	public static String getLogTime() {
		return getLogTime(System.currentTimeMillis());
	}
	
	public static String hhmmss(long time) {
		return DateFormatUtils.format(time, "HHmmss");
	}
	
	public static String yyyyMMddHHmmSS(long time) {
		FastDateFormat df = FastDateFormat.getInstance("yyyyMMddHHmmss");
		return df.format(time);
	}
	
	
	
}
