/*
 * Lets a test register an MBean in the platform MBeanServer whose attributes are the entries of a
 * map and whose operations are answered by a replaceable function. Agent code that reads, writes
 * or invokes MBeans by name therefore sees values the test controls and can change at any time.
 * register fills the map from alternating key and value arguments before registering, and
 * getMBeanInfo is rebuilt from the map on each call.
 */
package argo.tie.agent;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * An MBean whose attributes are a map, registered under a host's name for a test.
 */
public class FakeMBean implements DynamicMBean {
    /**
     * Agent threads may read this map while the test writes to it; as a ConcurrentHashMap it
     * rejects null keys and values, so register and setAttribute throw on null.
     */
    public final Map<String, Object> attrs = new ConcurrentHashMap<String, Object>();
    /**
     * By default every operation answers null; tests replace this function to compute a result
     * from the operation name and parameters.
     */
    public BiFunction<String, Object[], Object> operations = (name, params) -> null;

    public static FakeMBean register(String name, Object... keyValues) throws Exception {
        FakeMBean m = new FakeMBean();
        // keyValues alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.attrs.put((String) keyValues[i], keyValues[i + 1]);
        }
        ManagementFactory.getPlatformMBeanServer().registerMBean(m, new ObjectName(name));
        return m;
    }

    public Object getAttribute(String name) throws AttributeNotFoundException {
        Object v = attrs.get(name);
        // A key missing from the map is reported as AttributeNotFoundException, which is how JMX
        // callers see an absent attribute.
        if (v == null)
            throw new AttributeNotFoundException(name);
        return v;
    }

    public void setAttribute(Attribute a) {
        attrs.put(a.getName(), a.getValue());
    }

    public AttributeList getAttributes(String[] names) {
        return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList list) {
        return list;
    }

    public Object invoke(String action, Object[] params, String[] signature) {
        return operations.apply(action, params);
    }

    public MBeanInfo getMBeanInfo() {
        // Describes each current key as a readable, writable attribute of type Object, so
        // attributes added after registration show up too.
        MBeanAttributeInfo[] infos = attrs.keySet().stream()
                .map(k -> new MBeanAttributeInfo(k, "java.lang.Object", k, true, true, false)).toArray(MBeanAttributeInfo[]::new);
        return new MBeanInfo(getClass().getName(), "fake", infos, null, null, null);
    }
}
