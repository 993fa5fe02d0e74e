/*
 * Checks that the agent sends a datasource heartbeat for pool MBeans under
 * Catalina:type=DataSource. Each heartbeat is named after its pool and carries the pool's URL in
 * the url tag. The cases are a HikariCP pool, a DBCP pool, and an object added by hand with no
 * pool behind it.
 */
package argo.tie.agent.connpool.task;

import static argo.tie.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import argo.common.data.pack.ObjectPack;
import argo.common.util.HashUtil;
import argo.tie.agent.AgentHarness;
import argo.tie.agent.Configure;
import argo.tie.agent.FakeMBean;
import argo.tie.agent.counter.task.AgentHeartBeat;

import org.junit.jupiter.api.Test;

class ConnPoolTaskTest {
    static String objName = Configure.getInstance().objName;

    static ObjectPack heartbeat(String name) throws InterruptedException {
        return await(ObjectPack.class, p -> p.objName.equals(objName + name));
    }

    @Test
    void datasourceHeartbeatsCarryTheirPoolsUrl() throws Exception {
        AgentHarness.start();
        // The Hikari pool is named from poolName and reads jdbcUrl, which gives /ds(hikari-main);
        // the DBCP pool reads url and is named from the name key, which gives /dbcp-jdbc/db.
        FakeMBean.register("Catalina:type=DataSource,class=com.zaxxer.hikari.HikariDataSource,name=\"jdbc/hk\"",
                "modelerType", "com.zaxxer.hikari.HikariDataSource", "poolName", "main", "jdbcUrl", "jdbc:h2:mem:hk");
        FakeMBean.register("Catalina:type=DataSource,class=org.apache.tomcat.dbcp.dbcp2.BasicDataSource,name=\"jdbc/db\"",
                "modelerType", "org.apache.tomcat.dbcp.dbcp2.BasicDataSource", "url", "jdbc:h2:mem:db");
        // Adds an object under the same naming with no MBean registered for it.
        AgentHeartBeat.addObject("datasource", 5, objName + "/ds(hikari-ghost)");
        mark();
        ObjectPack hikari = heartbeat("/ds(hikari-main)");
        assertEquals("datasource", hikari.objType);
        // objHash must be the hash of the full object name.
        assertEquals(HashUtil.hash(hikari.objName), hikari.objHash);
        assertEquals("jdbc:h2:mem:hk", hikari.tags.get("url").toString());
        assertEquals("jdbc:h2:mem:db", heartbeat("/dbcp-jdbc/db").tags.get("url").toString());
        assertNull(heartbeat("/ds(hikari-ghost)").tags.get("url").toString());
    }
}
