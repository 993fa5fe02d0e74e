package argo.common.util;

import java.lang.management.ManagementFactory;

public class SysJMX {
    /**
     * The thread's CPU time in milliseconds; 0 when the JVM does not measure it.
     */
    public static long getThreadCpuTime(Thread thread) {
        // Nanoseconds to milliseconds. The -1 the JVM gives when it does not measure becomes 0
        // through integer division.
        return ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId()) / 1000000L;
    }
}
