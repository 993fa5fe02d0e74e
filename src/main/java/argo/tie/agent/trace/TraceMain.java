package argo.tie.agent.trace;

import argo.tie.agent.Logger;
import argo.tie.agent.counter.meter.VisitMeter;
import argo.tie.agent.trace.api.ApiCallTraceHelper;

import java.util.concurrent.ThreadLocalRandom;

/**
 * What the woven code calls: the entry and exit of HttpServlet.service and the entry of a hooked
 * API method. The servlet API is not on the agent's class path, so the request is read by
 * reflection.
 */
public class TraceMain {
    /**
     * Starts a context for the request unless the thread has one already (a forward or include
     * keeps the outer one); returns the context made, or null.
     */
    public static Object startHttp(Object req) {
        if (TraceContextManager.getLocalContext() != null)
            return null;
        try {
            TraceContext ctx = new TraceContext();
            ctx.thread = Thread.currentThread();
            ctx.txid = ThreadLocalRandom.current().nextLong();
            // The request comes in as Object, so each value is read through a reflective call.
            ctx.serviceName = (String) call(req, "getRequestURI");
            ctx.startTime = System.currentTimeMillis();
            ctx.port = (Integer) call(req, "getLocalPort");
            VisitMeter.add((String) call(req, "getRemoteAddr"));
            // Registered only after every reflective call has succeeded, so a failure never leaves
            // a context behind.
            TraceContextManager.start(ctx);
            return ctx;
        } catch (Throwable t) {
            // The request goes untraced. Nothing was registered, and endHttp gets null and does
            // nothing.
            Logger.println(60, "TIE-TRACE request not traced: " + t);
            return null;
        }
    }

    /**
     * Takes away the context that its own entry made.
     */
    public static void endHttp(Object ctx) {
        // Only the entry that made a context ends it. A nested forward got null, so the outer
        // context is left alone.
        if (ctx != null)
            TraceContextManager.end();
    }

    public static void apiCall(String className) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        // API calls outside a traced request are ignored.
        if (ctx != null) {
            HookArgs hookArgs = new HookArgs();
            hookArgs.className = className;
            ApiCallTraceHelper.start(ctx, hookArgs);
        }
    }

    private static Object call(Object target, String method) throws Exception {
        // getMethod finds public methods only, inherited ones included, and looks the method up
        // again on every call.
        return target.getClass().getMethod(method).invoke(target);
    }
}
