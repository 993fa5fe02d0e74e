/*
 * Starts the agent through AgentHarness and checks what it reports. It covers heartbeat
 * ObjectPacks for itself and an added sub-object, heap and full-GC counters with the FULL-GC
 * alert, application status, and container CPU, visitor and stuck-thread counters. It also reads
 * and drives the Argo:type=DiagnosticsConf and Argo:type=ActiveService MBeans through the platform
 * MBeanServer. All tests share one agent, the static Configure instance and the harness's fake
 * MBeans, so several tests put back what they change. Pack checks go through the harness's await
 * and awaitCounter, and most tests call mark() after making a change and before waiting for its
 * effect.
 */
package argo.tie.agent;

import static argo.tie.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.AlertPack;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.FloatValue;
import argo.common.data.value.ListValue;
import argo.common.util.Hexa32;
import argo.tie.agent.counter.meter.VisitMeter;
import argo.tie.agent.counter.task.AgentHeartBeat;
import argo.tie.agent.trace.TraceContext;
import argo.tie.agent.trace.TraceContextManager;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AgentStartTest {
    static Configure conf = Configure.getInstance();
    static MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @BeforeAll
    static void startAgent() throws Exception {
        AgentHarness.start();
    }

    /**
     * Reads a counter as a long; an absent key fails with a NullPointerException and a value of
     * another type with a ClassCastException.
     */
    static long counter(PerfCounterPack p, String key) {
        return ((DecimalValue) p.data.get(key)).value;
    }

    @Test
    void heartbeatsOfTheAgentAndItsSubObjectsAndTheStartTime() throws Exception {
        // Registers an extra object of type jvm with hash 77, so a second heartbeat is expected
        // under /vm/sub besides the agent's own.
        AgentHeartBeat.addObject("jvm", 77, "/vm/sub");
        ObjectPack main = await(ObjectPack.class, p -> p.objName.equals(conf.objName));
        assertEquals("tomcat", main.objType);
        assertEquals(conf.objHash, main.objHash);
        assertEquals("EMBEDDED_TOMCAT", main.tags.get("serverType").toString());
        // eventSettings packs every event flag into one slash-separated string of key:value pairs,
        // compared here as a whole.
        assertEquals("oom:true/stuck:true/fullgc:true/exc:true/exc.ptr:/exc.ex.ptr:/exc.full:false/exc.full.line:0",
                main.tags.get("eventSettings").toString());
        assertEquals("grp", main.tags.get("containerGroupName").toString());
        ObjectPack sub = await(ObjectPack.class, p -> p.objName.equals("/vm/sub"));
        assertEquals("jvm", sub.objType);
        assertEquals(77, sub.objHash);
        // The start time counter must equal the JVM's own start time in epoch milliseconds, as the
        // RuntimeMXBean reports it, compared in its string form.
        PerfCounterPack p = awaitCounter("serverStartTime", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
        assertEquals(conf.objName, p.objName);
    }

    @Test
    void heapAndFullGcCountersAndTheFullGcAlert() throws Exception {
        mark();
        // Requests a collection so the agent sees a full GC; the alert must carry level 1 and a
        // gcEnd not earlier than gcStart.
        System.gc();
        AlertPack alert = await(AlertPack.class, a -> "FULL-GC".equals(a.title));
        assertEquals(conf.objHash, alert.objHash);
        assertEquals(1, alert.level);
        assertTrue(((DecimalValue) alert.tags.get("gcEnd")).value >= ((DecimalValue) alert.tags.get("gcStart")).value);
        // Skips packs without GcMemory, which also keeps the cast from meeting null, and waits for
        // one whose fifth entry is above zero.
        PerfCounterPack p = await(PerfCounterPack.class, x -> x.data.get("GcMemory") != null
                && ((DecimalValue) ((ListValue) x.data.get("GcMemory")).get(4)).value > 0);
        ListValue gc = (ListValue) p.data.get("GcMemory");
        assertEquals(5, gc.size());
        assertTrue(((DecimalValue) gc.get(0)).value > 0);
        ListValue heap = (ListValue) p.data.get("HeapTotUsage");
        assertEquals(3, heap.size());
        // HeapTotUsage holds three floats: entry 1 repeats HeapUsed and entry 0 must be at least
        // that value, e.g. entry 0 = 512.0 with HeapUsed = 120.5 passes.
        float used = ((FloatValue) p.data.get("HeapUsed")).value;
        assertEquals(used, ((FloatValue) heap.get(1)).value);
        assertTrue(used > 0 && used <= ((FloatValue) heap.get(0)).value);
    }

    @Test
    void applicationStatusSkipsTheLenaAppAndReportsAStoppedOne() throws Exception {
        // Starts from STARTED, so the STOPPED read below can only come from the change made here.
        awaitCounter("appStatus", "STARTED");
        app.attrs.put("stateName", "STOPPED");
        mark();
        awaitCounter("appStatus", "STOPPED");
        // Puts the state back for tests that run later against the same shared app MBean.
        app.attrs.put("stateName", "STARTED");
    }

    @Test
    void containerCpuVisitorsAndStuckThreads() throws Exception {
        PerfCounterPack p = await(PerfCounterPack.class, x -> x.data.get("cgroupCpuQuota") != null);
        assertTrue(counter(p, "cgroupCpuUsage") >= 0);
        int before = VisitMeter.getVisitors();
        VisitMeter.add("10.9.9.1");
        VisitMeter.add("10.9.9.2");
        VisitMeter.add("10.9.9.1");
        mark();
        p = awaitCounter("visit5m", String.valueOf(before + 2));
        assertEquals(before + 2, counter(p, "visit0"));
        // The same count must also appear in a pack whose time type is FIVE_MIN.
        await(PerfCounterPack.class, x -> x.timetype == TimeTypeEnum.FIVE_MIN && counter(x, "visit5m") == before + 2);
        p = awaitCounter("stuckThreadCount", "2");
        assertEquals(600, counter(p, "stuckThreadThreshold"));
    }

    /**
     * Builds the signature from the arguments' runtime classes, so an int is sent as
     * java.lang.Integer and the MBean operation must take that type; a null argument would throw
     * at getClass().
     */
    Object diagnostics(String op, Object... params) throws Exception {
        String[] signature = new String[params.length];
        for (int i = 0; i < params.length; i++)
            signature[i] = params[i].getClass().getName();
        return server.invoke(new ObjectName("Argo:type=DiagnosticsConf"), op, params, signature);
    }

    Object diagnosticsAttribute(String name) throws Exception {
        return server.getAttribute(new ObjectName("Argo:type=DiagnosticsConf"), name);
    }

    @Test
    void diagnosticsActionsThroughTheMBean() throws Exception {
        cycle();
        Map<?, ?> peak = (Map<?, ?>) diagnosticsAttribute("peakControlInfo");
        // peakControlInfo is keyed by connector port and must hold exactly 18080 and 18009.
        assertEquals(Set.of(18080, 18009), peak.keySet());
        assertEquals(List.of(Map.of("\"jdbc/a\"", "Enable:false, original maxWait:10000, useageLimit:0")),
                diagnosticsAttribute("argoMonitoringConf"));
        assertEquals("peakControlInfo", server.getAttributes(new ObjectName("Argo:type=DiagnosticsConf"), new String[] { "peakControlInfo" }).asList().get(0).getName());

        // Sets up an in-flight request on an HTTP worker thread for port 18080. It started 5000 ms
        // ago and is marked as denied for both service control and peak control. Both limits are
        // lowered to 1, so this request lies over them.
        TraceContext ctx = new TraceContext();
        ctx.thread = new Thread("http-nio-18080-exec-1");
        ctx.port = 18080;
        ctx.startTime = System.currentTimeMillis() - 5000;
        ctx.isDeniedServiceForServiceControl = true;
        ctx.isDeniedServiceForPeakControl = true;
        conf.service_control_elapsed_time_limit = 1;
        conf.peak_control_avg_duration = 1;
        TraceContextManager.start(ctx);
        try {
            assertEquals(true, diagnostics("setServiceControlMap", "HTTP", 50));
            assertEquals(true, diagnostics("setDiagnosticsRequestInfoMap", "HTTP", 80, 1));
            assertTrue(((Map<?, ?>) diagnosticsAttribute("peakControlInfo")).get(18080).toString().startsWith("isPeakControlMode:true"));
            assertEquals(true, diagnostics("setBlockBulkDataCount", 100, "/bulk"));
            assertEquals("/bulk", conf.block_bulk_data_exceptional_uri);
            // A max wait of 20000 is refused with false, while 100 is applied and must show up in
            // the jdbc/a pool's MaxWait attribute.
            assertEquals(false, diagnostics("setDbconnControlThreshold", "\"jdbc/a\"", 70, 20000));
            assertEquals(true, diagnostics("setDbconnControlThreshold", "\"jdbc/a\"", 70, 100));
            assertEquals(100, jdbcPool.attrs.get("MaxWait"));
            mark();
            PerfCounterPack p = awaitCounter("DiagnosticsServerControl", "27");
            assertEquals(2, counter(p, "httpActiveThreadCountForServiceControl"));
            assertEquals(2, counter(p, "httpActiveThreadCountForPeakControl"));
        } finally {
            // Runs even when an assertion fails, so the thread's context does not carry into the
            // later steps or into other tests on this thread.
            TraceContextManager.end();
        }
        // After the request ends and one connection is active, MaxWait must be back at its
        // original 10000 and peak control mode must be off.
        dataSource.attrs.put("numActive", 1);
        mark();
        awaitCounter("DiagnosticsServerControl", "8");
        assertEquals(10000, jdbcPool.attrs.get("MaxWait"));
        assertTrue(((Map<?, ?>) diagnosticsAttribute("peakControlInfo")).get(18080).toString().startsWith("isPeakControlMode:false"));

        // A DBCP pool names its max wait maxWaitMillis and its size maxTotal.
        String dbcpName = "Catalina:type=DataSource,class=javax.sql.DataSource,name=\"jdbc/b\"";
        // This second pool is used only here. After one cycle its maxWaitMillis must be lowered to
        // 100, and after the next it must be back at 10000. It is then unregistered, so later
        // cycles and tests do not find it.
        FakeMBean dbcp = FakeMBean.register(dbcpName, "modelerType", "org.apache.tomcat.dbcp.dbcp2.BasicDataSource",
                "url", "jdbc:h2:mem:b", "maxWaitMillis", 10000, "numActive", 1, "maxTotal", 10);
        cycle();
        assertEquals(true, diagnostics("setDbconnControlThreshold", "\"jdbc/b\"", 70, 100));
        assertEquals(100, dbcp.attrs.get("maxWaitMillis"));
        cycle();
        assertEquals(10000, dbcp.attrs.get("maxWaitMillis"));
        server.unregisterMBean(new ObjectName(dbcpName));

        // Control is set up again on jdbc/a, with 9 active connections, and on AJP. clearAllAction
        // must then undo it: the counter drops to 0, MaxWait returns to 10000 and both reset flags
        // read false.
        dataSource.attrs.put("numActive", 9);
        diagnostics("setDbconnControlThreshold", "\"jdbc/a\"", 70, 100);
        diagnostics("setDiagnosticsRequestInfoMap", "AJP", 80, 1);
        assertEquals(true, diagnostics("clearAllAction"));
        diagnostics("setBlockBulkDataCount", 0, "");
        mark();
        awaitCounter("DiagnosticsServerControl", "0");
        assertEquals(10000, jdbcPool.attrs.get("MaxWait"));
        assertFalse(conf.dbConnActionReset || conf.peakControlActionReset);
        // Restores the elapsed time limit lowered above.
        conf.service_control_elapsed_time_limit = 0;
    }

    @Test
    void activeServiceMBeanListsTheRequestsInFlight() throws Exception {
        // Starts a request on this thread one second ago. ActiveServiceList must then show exactly
        // this request: its txid in Hexa32 text, the thread id and objHash as strings, and an
        // elapsed time of at least 1000.
        TraceContext ctx = new TraceContext();
        ctx.thread = Thread.currentThread();
        ctx.txid = 123456789L;
        ctx.serviceName = "/order";
        ctx.startTime = System.currentTimeMillis() - 1000;
        TraceContextManager.start(ctx);
        try {
            List<?> list = (List<?>) server.getAttribute(new ObjectName("Argo:type=ActiveService"), "ActiveServiceList");
            assertEquals(1, list.size());
            Map<?, ?> row = (Map<?, ?>) list.get(0);
            assertEquals("/order", row.get("service"));
            assertEquals(Hexa32.toString32(123456789L), row.get("txid"));
            assertEquals(String.valueOf(Thread.currentThread().getId()), row.get("id"));
            assertEquals(String.valueOf(conf.objHash), row.get("objHash"));
            assertTrue(Long.parseLong((String) row.get("elapsed")) >= 1000);
        } finally {
            TraceContextManager.end();
        }
    }
}
