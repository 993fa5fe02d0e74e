package argo.tie.agent.counter.meter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Visitors by id, each with the time first and last seen. A visitor unseen for a day is forgotten,
 * so it counts as new when it comes back.
 */
public class VisitMeter {
    private static final long WINDOW_MS = 5 * 60 * 1000L;
    private static final long FORGET_MS = 24 * 60 * 60 * 1000L;
    private static final Map<String, long[]> visitors = new ConcurrentHashMap<String, long[]>();

    public static void add(String visitor) {
        long now = System.currentTimeMillis();
        // seen[0] is when the visitor was first seen, seen[1] when last seen. putIfAbsent keeps a
        // known visitor's first-seen time.
        long[] seen = visitors.putIfAbsent(visitor, new long[] { now, now });
        if (seen != null) {
            seen[1] = now;
        }
    }

    /**
     * Distinct visitors of the last 5 minutes.
     */
    public static int getVisitors() {
        return count(1);
    }

    /**
     * Visitors first seen in the last 5 minutes.
     */
    public static int getNewVisitors() {
        return count(0);
    }

    /**
     * Index 1 counts by last-seen time and index 0 by first-seen time. Visitors unseen for a day
     * are removed only here, while counting.
     */
    private static int count(int index) {
        long now = System.currentTimeMillis();
        int count = 0;
        Iterator<long[]> it = visitors.values().iterator();
        while (it.hasNext()) {
            long[] seen = it.next();
            if (seen[1] < now - FORGET_MS) {
                it.remove();
            } else if (seen[index] >= now - WINDOW_MS) {
                count++;
            }
        }
        return count;
    }
}
