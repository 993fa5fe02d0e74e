/*
 * Groups one batch of counter values under a time, an object name and a time type. put goes
 * straight to the data map.
 */
package argo.common.data.pack;

import argo.common.data.TimeTypeEnum;
import argo.common.data.value.MapValue;
import argo.common.data.value.Value;

/**
 * The counters of one run for one time type.
 */
public class PerfCounterPack extends Pack {
    private static final long serialVersionUID = 1L;
    public long time;
    public String objName;
    /**
     * REALTIME or FIVE_MIN, the two constants TimeTypeEnum declares.
     */
    public TimeTypeEnum timetype;
    public MapValue data = new MapValue();

    public void put(String key, Value value) {
        // A later put with the same key replaces the earlier value but keeps its place in the
        // map's order.
        data.put(key, value);
    }

    public String toString() {
        return "PerfCounterPack[time=" + time + ", objName=" + objName + ", timetype=" + timetype + ", data=" + data + "]";
    }
}
