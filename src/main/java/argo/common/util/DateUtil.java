/*
 * Turns epoch milliseconds into the start of their local day, for now or for a given time. The
 * date text comes from DateFormatUtil.
 */
package argo.common.util;

import java.util.Calendar;

public class DateUtil {
    public static long getDateUnit() {
        return getDateUnit(System.currentTimeMillis());
    }

    /**
     * The start of the local day holding time, in epoch milliseconds.
     */
    public static long getDateUnit(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Clearing the hour, minute, second and millisecond in the default time zone turns
        // 14:30:05.250 into 00:00:00.000 of the same day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String yyyymmdd() {
        return DateFormatUtil.yyyymmdd();
    }
}
