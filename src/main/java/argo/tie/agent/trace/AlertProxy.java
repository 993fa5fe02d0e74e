/*
 * Builds an AlertPack for a full garbage collection, stamped with the current time and this
 * agent's objHash. It puts the six collection-time and heap-use numbers into the pack's tags by
 * name and sends it through DataProxy's UDP path, where a failure is only logged.
 */
package argo.tie.agent.trace;

import argo.common.data.pack.AlertPack;
import argo.tie.agent.Configure;
import argo.tie.agent.netio.data.DataProxy;

public class AlertProxy {
    /**
     * Sends a FULL-GC alert for this agent, the collection's times and heap use as tags.
     */
    public static void sendFullGcEvent(byte level, String title, String message, long gcStart, long gcEnd, long usedBefore,
            long usedAfter, long lastGcStart, long lastGcEnd) {
        AlertPack p = new AlertPack();
        p.time = System.currentTimeMillis();
        p.level = level;
        p.objHash = Configure.getInstance().objHash;
        p.title = title;
        p.message = message;
        p.tags.put("gcStart", gcStart);
        p.tags.put("gcEnd", gcEnd);
        p.tags.put("usedBefore", usedBefore);
        p.tags.put("usedAfter", usedAfter);
        p.tags.put("lastGcStart", lastGcStart);
        p.tags.put("lastGcEnd", lastGcEnd);
        DataProxy.sendAlert(p);
    }
}
