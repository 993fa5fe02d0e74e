/*
 * A mutable record of one traced request with public fields, filled in by the tracing code and
 * kept per thread while the request runs.
 */
package argo.tie.agent.trace;

import java.util.Map;

/**
 * One request in flight.
 */
public class TraceContext {
    public Thread thread;
    public long txid;
    public String serviceName;
    public long startTime;
    public int port;

    public String sqltext;
    public int sqlCount;
    public int rs_count;
    public long rsTotalCount;

    public boolean isDeniedServiceForServiceControl;
    public boolean isDeniedServiceForPeakControl;

    public Map<String, String> customTag;
    public String subcall_name;
}
