/*
 * Copies the visitor and new-visitor counts from VisitMeter into both the realtime and five-minute
 * counter packs.
 */
package argo.tie.agent.counter.task;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.DecimalValue;
import argo.tie.agent.counter.CounterBasket;
import argo.tie.agent.counter.annotation.Counter;
import argo.tie.agent.counter.meter.VisitMeter;

public class CountingVisitor {
    /** 방문자, 신규방문자 (REALTIME, FIVE_MIN) */
    @Counter
    public void visitor(CounterBasket pw) {
        PerfCounterPack p = pw.getPack(TimeTypeEnum.REALTIME);
        // Each meter is read only once, so both packs receive the same values.
        int visit5m = VisitMeter.getVisitors();
        int visit0 = VisitMeter.getNewVisitors();
        p.put("visit5m", new DecimalValue(visit5m));
        p.put("visit0", new DecimalValue(visit0));

        p = pw.getPack(TimeTypeEnum.FIVE_MIN);
        p.put("visit5m", new DecimalValue( visit5m));
        p.put("visit0", new DecimalValue(visit0));
    }
}
