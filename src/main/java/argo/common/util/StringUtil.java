package argo.common.util;

public class StringUtil {
    /**
     * The two parts around the first delimiter; the second is "" when there is none.
     */
    public static String[] divide(String s, String delimiter) {
        // Splits only once: divide("a=b=c", "=") gives "a" and "b=c".
        int x = s.indexOf(delimiter);
        if (x < 0) {
            return new String[] { s, "" };
        }
        return new String[] { s.substring(0, x), s.substring(x + delimiter.length()) };
    }
}
