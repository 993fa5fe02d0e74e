/*
 * Holds a single static ThreadLocal slot for a per-thread connector port; the setter replaces that
 * slot for all threads at once.
 */
package argo.tie.agent.diagnostics;

public class DiagnosticsContext {
    private static ThreadLocal<Integer> connectorPort = new ThreadLocal<Integer>();

    public static ThreadLocal<Integer> getConnectorPort() {
        return connectorPort;
    }

    public static void setConnectorPort(ThreadLocal<Integer> connectorPort) {
        DiagnosticsContext.connectorPort = connectorPort;
    }
}
