/*
 * Builds a text thread dump of this JVM from the platform ThreadMXBean and returns it in a MapPack
 * under "threadDump", as one TextValue per thread; the param pack is not read.
 */
package argo.tie.agent.proxy;

import argo.common.data.pack.MapPack;
import argo.common.data.pack.Pack;
import argo.common.data.value.ListValue;
import argo.common.data.value.TextValue;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class ToolsMainFactory {
    /**
     * This JVM's thread dump: "threadDump" lists one text a thread, each ending with a line break,
     * with the thread's state, the lock it waits on, its whole stack and the monitors it holds.
     */
    public static Pack threadDump(Pack param) {
        ListValue dump = new ListValue();
        // Both flags ask for locked monitors and ownable synchronizers, which the lock lines below
        // need. A JVM that cannot supply them makes dumpAllThreads throw
        // UnsupportedOperationException.
        for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            StringBuilder sb = new StringBuilder();
            sb.append('"').append(t.getThreadName()).append("\" Id=").append(t.getThreadId()).append(' ').append(t.getThreadState());
            if (t.getLockName() != null)
                sb.append(" on ").append(t.getLockName());
            if (t.getLockOwnerName() != null)
                sb.append(" owned by \"").append(t.getLockOwnerName()).append("\" Id=").append(t.getLockOwnerId());
            sb.append('\n');
            StackTraceElement[] stack = t.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                sb.append("\tat ").append(stack[i]).append('\n');
                for (MonitorInfo m : t.getLockedMonitors()) {
                    // Each monitor is printed under the frame where it was taken. Depth 0 is the
                    // top frame, so a monitor locked at depth 2 follows the third "at" line.
                    if (m.getLockedStackDepth() == i)
                        sb.append("\t-  locked ").append(m).append('\n');
                }
            }
            for (LockInfo l : t.getLockedSynchronizers()) {
                sb.append("\t- ").append(l).append('\n');
            }
            sb.append('\n');
            dump.add(new TextValue(sb.toString()));
        }
        MapPack pack = new MapPack();
        pack.put("threadDump", dump);
        return pack;
    }
}
