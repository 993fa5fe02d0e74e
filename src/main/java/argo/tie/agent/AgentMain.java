/*
 * Carries out the agent's start in a fixed order. Configure.getInstance runs first, so the
 * settings exist before the MBeans, the transformer or the workers read them. A failure to
 * register the MBeans is logged, and the transformer and both workers still start.
 */
package argo.tie.agent;

import argo.tie.agent.counter.CounterExecutingManager;
import argo.tie.agent.jmx.ActiveServiceMBean;
import argo.tie.agent.jmx.ArgoDiagnosticsConfMBean;
import argo.tie.agent.netio.request.RequestAgent;

import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The agent's start (Premain-Class): reads the settings, registers the MBeans, adds the
 * transformer that weaves request tracing and starts the counter loop and the request link.
 */
public class AgentMain {
    public static void premain(String args, Instrumentation inst) {
        Configure conf = Configure.getInstance();
        Logger.println("TIE-AGENT", "starting for " + conf.objName + ", collector " + conf.net_collector_ip);
        try {
            MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
            // registerMBean throws if the name is already registered, so a second start in the
            // same JVM would go to the catch below.
            mbeanServer.registerMBean(new ActiveServiceMBean(), new ObjectName("Argo:type=ActiveService"));
            mbeanServer.registerMBean(new ArgoDiagnosticsConfMBean(), new ObjectName("Argo:type=DiagnosticsConf"));
        } catch (Exception e) {
            // Both registrations share one try, so a failure on the first one skips the second.
            Logger.println("TIE-AGENT", "MBean registration failed", e);
        }
        // Without Instrumentation nothing is woven, but the counter loop and the request link
        // still start.
        if (inst != null) {
            inst.addTransformer(new AgentTransformer());
        }
        new CounterExecutingManager().start();
        new RequestAgent().start();
    }
}
