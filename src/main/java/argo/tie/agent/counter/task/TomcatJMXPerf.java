/*
 * Holds MeterKey, a value-type key that names one meter by an object name and a counter name.
 */
package argo.tie.agent.counter.task;

import java.util.Objects;

public class TomcatJMXPerf {
    /**
     * Names one meter: an object (such as a protocol) and a counter.
     */
    public static class MeterKey {
        private final String objName;
        private final String counter;

        public MeterKey(String objName, String counter) {
            this.objName = objName;
            this.counter = counter;
        }

        public boolean equals(Object o) {
            if (!(o instanceof MeterKey))
                return false;
            MeterKey k = (MeterKey) o;
            // Either part may be null, since Objects.equals treats two nulls as equal.
            // Objects.hash agrees with that, so equal keys land in the same hash bucket.
            return Objects.equals(objName, k.objName) && Objects.equals(counter, k.counter);
        }

        public int hashCode() {
            return Objects.hash(objName, counter);
        }
    }
}
