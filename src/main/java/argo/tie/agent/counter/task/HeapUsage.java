/*
 * Samples JVM heap figures from Runtime on each counter call while realtime counters are enabled,
 * and writes them in megabytes to the realtime pack. The raw used byte count is also added to
 * heapmin.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.FloatValue;
import argo.common.data.value.ListValue;
import argo.tie.agent.Configure;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.meter.MeterResource;

public class HeapUsage {

    public MeterResource heapmin = new MeterResource();

    @Counter
    public void getHeapUsage(CounterBasket pw) {
        Configure conf = Configure.getInstance();
        if (conf.enable_realtime_counter == true) {
            long total = Runtime.getRuntime().totalMemory();
            long free = Runtime.getRuntime().freeMemory();
            long max = Runtime.getRuntime().maxMemory();
            // Used heap is total minus free, divided by 1024.0 twice to get megabytes; for
            // example, 268435456 bytes becomes 256.0.
            float used = (float)((total - free) / 1024.0 / 1024.0);

            heapmin.add(total - free);

            ListValue heapValues = new ListValue();

            // The list order is total, used, max, all in megabytes.
            heapValues.add((float)(total / 1024.0 / 1024.0));
            heapValues.add(used);
            heapValues.add((float)(max / 1024.0 / 1024.0));

            PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
            p.put("HeapTotUsage", heapValues);
            p.put("HeapUsed", new FloatValue(used));
        }
    }
}
