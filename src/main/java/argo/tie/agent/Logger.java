package argo.tie.agent;

import argo.common.util.ThreadUtil;

/**
 * The agent's logger: argo.common.log.Logger with a console print of an exception.
 */
public class Logger extends argo.common.log.Logger {
    public static void println(String id, String message, Throwable t) {
        // Prints the message, then the full stack trace under the same id.
        println(id, message);
        println(id, ThreadUtil.getStackTrace(t));
    }
}
