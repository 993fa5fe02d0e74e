package argo.tie.agent.counter.meter;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Timed samples of one value, kept for an hour.
 */
public class MeterResource {
    private static final long KEEP_MS = 60 * 60 * 1000L;
    private final ArrayDeque<long[]> samples = new ArrayDeque<long[]>();

    public synchronized void add(long value) {
        long now = System.currentTimeMillis();
        // Drops samples over an hour old from the front. Samples are appended in time order, so
        // the oldest come first.
        while (!samples.isEmpty() && samples.peekFirst()[0] < now - KEEP_MS) {
            samples.pollFirst();
        }
        samples.addLast(new long[] { now, value });
    }

    /**
     * The average of the samples added in the last seconds; 0 when there are none.
     */
    public synchronized double getAvg(int seconds) {
        long from = System.currentTimeMillis() - seconds * 1000L;
        long sum = 0;
        int count = 0;
        // Walks newest first and stops at the first sample older than the window. For example,
        // getAvg(10) averages the samples from the last 10 seconds.
        Iterator<long[]> it = samples.descendingIterator();
        while (it.hasNext()) {
            long[] s = it.next();
            if (s[0] < from)
                break;
            sum += s[1];
            count++;
        }
        return count == 0 ? 0 : (double) sum / count;
    }
}
