/*
 * Drives the agent's SessionManagerPerf task against fake Zodiac and Lena MBeans. The first test
 * checks the five-minute pack built from the perfMonitor operations. The second checks the session
 * server and boot profile tags that the main heartbeat takes from confMonitor and the boot
 * environment.
 */
package argo.tie.agent.counter.task;

import static argo.tie.agent.AgentHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.ObjectPack;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.tie.agent.AgentHarness;
import argo.tie.agent.Configure;
import argo.tie.agent.FakeMBean;

import org.junit.jupiter.api.Test;

class SessionManagerPerfTest {
    static long value(PerfCounterPack p, String key) {
        // Counters are stored under keys with the sspm. prefix.
        return ((DecimalValue) p.data.get("sspm." + key)).value;
    }

    @Test
    void fiveMinutePackCarriesTheFinishedSlotsValues() throws Exception {
        AgentHarness.start();
        FakeMBean perf = FakeMBean.register("Zodiac:type=Monitor,name=perfMonitor");
        // Returns the two int parameters, adding 10 to the first for getQueuePerformance, so each
        // reported value shows the call that made it. The expected values below show the first
        // parameter selects the kind (0 to 2) and the second the slot being read.
        perf.operations = (op, p) -> new int[] { (op.equals("getQueuePerformance") ? 10 : 0) + (Integer) p[0], (Integer) p[1] };
        // now is shifted by HOUR9 before the slot is taken. finished is the slot before the
        // current one, wrapping over 288 slots: slot 0 gives 287, and slot 100 gives 99.
        long now = System.currentTimeMillis() + SessionManagerPerf.HOUR9;
        int slot = (int) ((now % SessionManagerPerf.SEND_CYCLE) / SessionManagerPerf.TIME_CYCLE);
        int finished = (slot + 287) % 288;
        // With preTime set to the previous slot, the task sees that slot as just finished and
        // reports it; afterwards preTime must have moved on to the current slot.
        SessionManagerPerf.preTime = finished;
        // Monitoring is on only while waiting and is switched off right after the pack arrives.
        Configure.getInstance().session_performance_monitoring = true;
        mark();
        PerfCounterPack p = await(PerfCounterPack.class,
                x -> x.timetype == TimeTypeEnum.FIVE_MIN && x.data.get("sspm.saveSessionCount") != null);
        Configure.getInstance().session_performance_monitoring = false;
        assertEquals(slot, value(p, "sessionPerformanceMonitoringTime"));
        String[] keys = { "getSession", "getFresh", "saveSession" };
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(kind, value(p, keys[kind] + "Count"));
            assertEquals(finished, value(p, keys[kind] + "ElapsedTime"));
        }
        assertEquals(10, value(p, "primarySendQueueInCount"));
        assertEquals(11, value(p, "secondarySendQueueInCount"));
        assertEquals(finished, value(p, "secondarySendQueueOutCount"));
        assertEquals(slot, SessionManagerPerf.preTime);
    }

    @Test
    void heartbeatCarriesTheSessionServersAndBootProfiles() throws Exception {
        AgentHarness.start();
        FakeMBean.register("Zodiac:type=Monitor,name=confMonitor", "primary.info", "primary.info = 10.0.0.1:5180",
                "secondary.info", "secondary.info = 10.0.0.2:5180");
        FakeMBean.register("Lena:type=boot,name=environment", "profiles", "profiles = dev");
        mark();
        ObjectPack main = await(ObjectPack.class, p -> p.tags.get("sessionPrimaryInfo") != null);
        assertEquals("10.0.0.1:5180", main.tags.get("sessionPrimaryInfo").toString());
        assertEquals("10.0.0.2:5180", main.tags.get("sessionSecondaryInfo").toString());
        // bootProfiles is trimmed before the comparison, so surrounding whitespace is allowed.
        assertEquals("dev", main.tags.get("bootProfiles").toString().trim());
    }
}
