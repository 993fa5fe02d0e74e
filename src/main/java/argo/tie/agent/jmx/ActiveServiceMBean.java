/*
 * Read-only JMX view of the running services. Each TraceContext from TraceContextManager becomes
 * one map of strings: thread id, name, state and CPU time, the agent's objHash, the txid through
 * Hexa32.toString32, the service name, elapsed milliseconds and SQL and result-set counters.
 * getMBeanInfo advertises just that one attribute and no operations. The bulk-attribute, set and
 * invoke methods return null or do nothing.
 */
package argo.tie.agent.jmx;

import argo.common.util.Hexa32;
import argo.common.util.SysJMX;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.trace.TraceContext;
import argo.tie.agent.trace.TraceContextManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class ActiveServiceMBean implements DynamicMBean {

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Configure conf  = Configure.getInstance();
        // An unknown attribute name, or an exception partway through the loop, still returns this
        // list, empty or partly filled, never null.
        List<Map> result = new ArrayList<Map>();
        try {
            // Matched ignoring case, so the lower-case name advertised in getMBeanInfo reaches
            // this branch.
            if ("ActiveServiceList".equalsIgnoreCase(attribute)) {
                Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration();
                while (en.hasMoreElements()) {
                    TraceContext ctx =  en.nextElement();
                    Map<String, String> activeService = new HashMap<String, String>();
                    activeService.put("id", String.valueOf(ctx.thread.getId()));
                    activeService.put("name", ctx.thread.getName());
                    activeService.put("stat", ctx.thread.getState().name());
                    activeService.put("cpu", String.valueOf(SysJMX.getThreadCpuTime(ctx.thread)));
                    activeService.put("objHash", String.valueOf(conf.objHash));
                    activeService.put("txid", Hexa32.toString32(ctx.txid));
                    activeService.put("service", ctx.serviceName);
                    // Elapsed is wall-clock milliseconds since the context's startTime, measured
                    // at the moment of the read.
                    activeService.put("elapsed", String.valueOf(System.currentTimeMillis() - ctx.startTime));
                    activeService.put("sql", ctx.sqltext);
                    activeService.put("sqlCount", String.valueOf(ctx.sqlCount));
                    activeService.put("rsCount", String.valueOf(ctx.rs_count));
                    activeService.put("rsTotalCount", String.valueOf(ctx.rsTotalCount));
                    result.add(activeService);
                }
            }
        } catch (Exception e) {
            // Only the exception message is logged; the stack trace is dropped.
            Logger.println(e.getMessage());
        }
        return result;
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
            ReflectionException {}

    // Bulk reads return null instead of delegating to getAttribute, so clients have to read the
    // list with single-attribute calls.
    @Override
    public AttributeList getAttributes(String[] attributes) {
        return null;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return null;
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        return null;
    }


    @Override
    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[1];

        // Readable, not writable, not an is-getter; the type string is descriptive text for
        // clients, not a loadable class name.
        attrs[0] = new MBeanAttributeInfo("activeServiceList", "java.util.List<Map>", "activeServiceList", true, false, false);

        MBeanOperationInfo[] opers = null;

        return new MBeanInfo(this.getClass().getName(), "Active Service Manager MBean", attrs, null, opers, null);
    }
}
