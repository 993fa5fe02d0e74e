/*
 * On each counter call, runs only while realtime counters are enabled and the VM vendor name does
 * not contain "ibm". It finds the first valid heap memory pool that supports usage thresholds and
 * picks the collector named by that pool's first memory manager. It then puts a five-entry list
 * about that collector's last collection into the realtime pack. The static timestamps remember
 * the last collection an alert went out for, so when the edition and alert flags allow, one alert
 * is sent for each collection with a later start time.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.ListValue;
import argo.tie.agent.Configure;
import argo.tie.agent.Logger;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.trace.AlertProxy;
import argo.tie.data.AlertLevel;

import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.RuntimeMXBean;
import java.util.List;

public class LastFullGCInfo {
    /**
     * These hold the start and end of the last alerted collection, in milliseconds since JVM start
     * as GcInfo gives them. Both stay 0 until the first alert.
     */
    private static long lastFullGcStartTimeStamp = 0;
    private static long lastFullGcEndTimeStamp = 0;

    @Counter
    public void getMemoryUsage(CounterBasket pw) {
        Configure conf = Configure.getInstance();
        PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
        if (conf.enable_realtime_counter == true
                && checkVmVendor() == true) {

            MemoryPoolMXBean memoryPool = getOldGenMemoryPool();
            GarbageCollectorMXBean collectorBean = getMarkSweepCollector(memoryPool);

            // instanceof is false for a null bean, so when no collector matches, nothing is put.
            // The com.sun subtype is needed for getLastGcInfo.
            if (collectorBean instanceof com.sun.management.GarbageCollectorMXBean) {
                if (collectorBean.isValid() == true) {
                    p.put("GcMemory", getLastGcInfo(collectorBean, memoryPool));
                }
            }
        }
    }

    /**
     * Returns false only when the vendor name contains "ibm" in any letter case.
     */
    private boolean checkVmVendor() {
        boolean result = true;
        String vendorName = ManagementFactory.getRuntimeMXBean().getVmVendor();

        if (vendorName.toLowerCase().contains("ibm")) {
            result = false;
        }

        return result;
    }

    private ListValue getLastGcInfo(GarbageCollectorMXBean bean,
            MemoryPoolMXBean pool) {
        ListValue collectorValue = new ListValue();

        long startTimeStamp = 0;
        long endTimeStamp = 0;
        long memoryUsageAfterGc = 0;
        long memoryUsageBeforeGc = 0;
        long totalMemory = 0;
        long gcCount = 0;

        // The caller has already checked that the bean is the com.sun subtype.
        com.sun.management.GarbageCollectorMXBean collector = (com.sun.management.GarbageCollectorMXBean) bean;
        GcInfo gcInfo = collector.getLastGcInfo();

        // getLastGcInfo gives null before any collection by this collector, and then all five list
        // entries stay 0.
        if (gcInfo != null) {
            startTimeStamp = gcInfo.getStartTime();
            endTimeStamp = gcInfo.getEndTime();
            // If the pool name is missing from the before-GC map, the lookup gives null and
            // getUsed throws.
            memoryUsageBeforeGc = gcInfo.getMemoryUsageBeforeGc()
                    .get(pool.getName()).getUsed();
            memoryUsageAfterGc = gcInfo.getMemoryUsageAfterGc()
                    .get(pool.getName()).getUsed();
            gcCount = collector.getCollectionCount();
            // MemoryUsage reports -1 here when the pool has no defined maximum.
            totalMemory = pool.getUsage().getMax();

            // A later start time marks a collection not yet alerted on. For example, a stored 0
            // and a collection starting at 5000 passes.
            if (lastFullGcStartTimeStamp < startTimeStamp) {
                Configure conf = Configure.getInstance();

                if ((conf.isEntertiseEdition || conf.isExclusiveEdition) && conf.enable_send_fullgc_alert_info){
                	try {
                        RuntimeMXBean runtimeMbean = ManagementFactory
                                .getRuntimeMXBean();

                        // GcInfo times count from JVM start, so adding the JVM start time gives
                        // epoch milliseconds. For example, 5000 plus a start time of 1000000 gives
                        // 1005000. On the first alert, the previous times are 0 and map to the JVM
                        // start itself.
                        long wasStartTimeStamp = runtimeMbean.getStartTime();

                        String titleForAlert = "FULL-GC";
                        String messageForAlert = "FULL GC Detected";
                        AlertProxy.sendFullGcEvent(AlertLevel.WARN, titleForAlert, messageForAlert,
        						startTimeStamp + wasStartTimeStamp,
        						endTimeStamp + wasStartTimeStamp,
        						memoryUsageBeforeGc, memoryUsageAfterGc,
                                lastFullGcStartTimeStamp + wasStartTimeStamp,
                                lastFullGcEndTimeStamp + wasStartTimeStamp);


                    } catch (Exception e) {
                    	if(conf.debug_agent_log){
                    		Logger.println("TIE-LastFullGCInfo", e);
                    	}
                	}

                    // This runs after the send whether or not it threw, so a failed send is not
                    // retried for the same collection.
                    lastFullGcStartTimeStamp = startTimeStamp;
                    lastFullGcEndTimeStamp = endTimeStamp;
                }
            }
        }

        // The entries are start time, used before, used after, pool max, and collection count, in
        // that order.
        collectorValue.add(startTimeStamp);
        collectorValue.add(memoryUsageBeforeGc);
        collectorValue.add(memoryUsageAfterGc);
        collectorValue.add(totalMemory);
        collectorValue.add(gcCount);

        return collectorValue;
    }

    private GarbageCollectorMXBean getMarkSweepCollector(
            MemoryPoolMXBean pool) {
        GarbageCollectorMXBean markSweepCollector = null;
        // With several collectors of that name, the loop keeps the last one.
        String poolName = pool.getMemoryManagerNames()[0];

        List<GarbageCollectorMXBean> list = ManagementFactory
                .getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean bean : list) {
            if (bean.getName().equals(poolName)) {
                markSweepCollector = bean;
            }
        }

        return markSweepCollector;
    }

    private MemoryPoolMXBean getOldGenMemoryPool() {
        MemoryPoolMXBean result = null;

        for (MemoryPoolMXBean memoryPool : ManagementFactory
                .getMemoryPoolMXBeans()) {
            // The first heap pool that supports usage thresholds and is valid wins; the result is
            // null when none does.
            if (memoryPool.getType() == MemoryType.HEAP
                    && memoryPool.isUsageThresholdSupported()) {
                if (memoryPool.isValid()) {
                    result = memoryPool;
                    break;
                }
            }
        }

        return result;
    }
}
