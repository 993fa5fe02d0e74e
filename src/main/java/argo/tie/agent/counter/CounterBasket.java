/*
 * Collects one counter run's packs, one per time type, creating a pack on the first getPack for
 * its type so that every task asking for that type writes into the same pack; getList hands a
 * snapshot to the sender.
 */
package argo.tie.agent.counter;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.tie.agent.Configure;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The counter packs of one run, one per time type.
 */
public class CounterBasket {
    private final Map<TimeTypeEnum, PerfCounterPack> packs = new EnumMap<TimeTypeEnum, PerfCounterPack>(TimeTypeEnum.class);

    public synchronized PerfCounterPack getPack(TimeTypeEnum timeType) {
        PerfCounterPack p = packs.get(timeType);
        if (p == null) {
            p = new PerfCounterPack();
            // The pack's time is when the first task of the run asked for it.
            p.time = System.currentTimeMillis();
            p.objName = Configure.getInstance().objName;
            p.timetype = timeType;
            packs.put(timeType, p);
        }
        return p;
    }

    public synchronized List<PerfCounterPack> getList() {
        return new ArrayList<PerfCounterPack>(packs.values());
    }
}
