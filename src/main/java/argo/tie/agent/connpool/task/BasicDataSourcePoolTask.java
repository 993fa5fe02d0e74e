package argo.tie.agent.connpool.task;

import argo.common.util.HashUtil;
import argo.tie.agent.Configure;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.task.AgentHeartBeat;
import argo.tie.agent.trace.TraceConnPool;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Finds the server's DBCP pools among its DataSource MBeans and registers each as a datasource
 * object named objName + "/dbcp-" + the MBean's unquoted name.
 */
public class BasicDataSourcePoolTask {
    /** The key of this task's pools in TraceConnPool. */
    public static final int id = 2;

    /**
     * Called by the counter loop. A heartbeat object is added only when addConnPool returns true.
     */
    @Counter
    public void findPools(CounterBasket pw) throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Tomcat's DataSource MBeans; the trailing * admits any other key properties.
        for (ObjectName name : server.queryNames(new ObjectName("Catalina:type=DataSource,*"), null)) {
            // A suffix match on the class name. String.valueOf turns a null attribute into "null",
            // which does not match.
            if (String.valueOf(server.getAttribute(name, "modelerType")).endsWith("dbcp2.BasicDataSource")) {
                // unquote throws IllegalArgumentException for a name without quotes, which ends
                // this run.
                String poolName = ObjectName.unquote(name.getKeyProperty("name"));
                // With objName "/h/i" and pool "jdbc/db", the name is "/h/i/dbcp-jdbc/db".
                String objName = Configure.getInstance().objName + "/dbcp-" + poolName;
                // Hashing the full object name gives the same pool name under different servers
                // different keys.
                int hash = HashUtil.hash(objName);
                if (TraceConnPool.addConnPool(id, hash, new PoolInfo(poolName, (String) server.getAttribute(name, "url")))) {
                    AgentHeartBeat.addObject("datasource", hash, objName);
                }
            }
        }
    }
}
