/*
 * Stand-in for the session server's monitor MBeans and the embedded launcher's boot-profile MBean,
 * which can't be had: not the real session server or launcher, only their MBeans as the agent reads
 * them. Loaded into the host JVM as a second -javaagent (its own small jar, built by run.sh), it
 * registers
 *   Zodiac:type=Monitor,name=perfMonitor   getPerformanceData(int kind, int slot) and
 *                                          getQueuePerformance(int kind, int slot), each an int[2]
 *   Zodiac:type=Monitor,name=confMonitor   attributes primary.info and secondary.info
 *   Lena:type=boot,name=environment        attribute profiles
 * and answers with the values of the properties file named by the system property
 * session.stub.config: perf.<kind> as "count,elapsed", queue.<kind> as "in,out", and primary.info,
 * secondary.info and profiles (each attribute answers "<name> = <value>").
 */

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class SessionServerStub implements DynamicMBean {
    private final Properties values;
    private final String[] attributes;
    private final String[] operations;

    SessionServerStub(Properties values, String[] attributes, String[] operations) {
        this.values = values;
        this.attributes = attributes;
        this.operations = operations;
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("session.stub.config"))) {
            p.load(in);
        }
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        server.registerMBean(new SessionServerStub(p, new String[0], new String[] { "getPerformanceData", "getQueuePerformance" }),
                new ObjectName("Zodiac:type=Monitor,name=perfMonitor"));
        server.registerMBean(new SessionServerStub(p, new String[] { "primary.info", "secondary.info" }, new String[0]),
                new ObjectName("Zodiac:type=Monitor,name=confMonitor"));
        server.registerMBean(new SessionServerStub(p, new String[] { "profiles" }, new String[0]),
                new ObjectName("Lena:type=boot,name=environment"));
    }

    public Object getAttribute(String name) throws AttributeNotFoundException {
        String value = values.getProperty(name);
        if (value == null || !java.util.Arrays.asList(attributes).contains(name))
            throw new AttributeNotFoundException(name);
        return name + " = " + value;
    }

    /** The int[2] of perf.<kind> or queue.<kind>; the slot is not used. */
    public Object invoke(String action, Object[] params, String[] signature) throws MBeanException {
        String key = ("getPerformanceData".equals(action) ? "perf." : "getQueuePerformance".equals(action) ? "queue." : "?") + params[0];
        String value = values.getProperty(key);
        if (value == null)
            throw new MBeanException(new IllegalArgumentException("no value for " + key + " (" + action + ")"));
        String[] pair = value.split(",");
        return new int[] { Integer.parseInt(pair[0].trim()), Integer.parseInt(pair[1].trim()) };
    }

    public void setAttribute(Attribute attribute) {
    }

    public AttributeList getAttributes(String[] names) {
        return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList list) {
        return new AttributeList();
    }

    public MBeanInfo getMBeanInfo() {
        MBeanAttributeInfo[] attrs = new MBeanAttributeInfo[attributes.length];
        for (int i = 0; i < attrs.length; i++)
            attrs[i] = new MBeanAttributeInfo(attributes[i], "java.lang.String", attributes[i], true, false, false);
        MBeanParameterInfo[] kindAndSlot = { new MBeanParameterInfo("kind", "int", "kind"), new MBeanParameterInfo("slot", "int", "slot") };
        MBeanOperationInfo[] ops = new MBeanOperationInfo[operations.length];
        for (int i = 0; i < ops.length; i++)
            ops[i] = new MBeanOperationInfo(operations[i], operations[i], kindAndSlot, "[I", MBeanOperationInfo.INFO);
        return new MBeanInfo(getClass().getName(), "session server stand-in", attrs, null, ops, null);
    }
}
