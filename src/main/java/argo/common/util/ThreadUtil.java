/*
 * Renders a throwable's printed stack trace, its causes included, as one string.
 */
package argo.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThreadUtil {
    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
