package argo.tie.agent.trace;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contexts of the requests in flight, one per thread.
 */
public class TraceContextManager {
    /**
     * Keyed by thread id, so a context is reached only from its own thread, and end must run on
     * the thread that ran start.
     */
    private static final ConcurrentHashMap<Long, TraceContext> contexts = new ConcurrentHashMap<Long, TraceContext>();

    /**
     * A live view: contexts may come and go while it is read.
     */
    public static Enumeration<TraceContext> getContextEnumeration() {
        return contexts.elements();
    }

    /**
     * The current thread's context, or null.
     */
    public static TraceContext getLocalContext() {
        return contexts.get(Thread.currentThread().getId());
    }

    public static void start(TraceContext ctx) {
        contexts.put(Thread.currentThread().getId(), ctx);
    }

    public static void end() {
        contexts.remove(Thread.currentThread().getId());
    }
}
