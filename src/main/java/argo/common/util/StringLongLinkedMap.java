package argo.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String keys to long values, keeping only the newest max keys; safe across threads.
 */
public class StringLongLinkedMap {
    private int max = Integer.MAX_VALUE;
    private final LinkedHashMap<String, Long> map = new LinkedHashMap<String, Long>() {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            // Checked after each put; at most max keys remain, and the least recently put goes
            // first.
            return size() > max;
        }
    };

    public StringLongLinkedMap setMax(int max) {
        // A smaller max is applied by later puts, and each put removes at most one eldest key.
        this.max = max;
        return this;
    }

    /**
     * 0 when the key is absent.
     */
    public synchronized long get(String key) {
        Long v = map.get(key);
        return v == null ? 0 : v;
    }

    public synchronized void put(String key, long value) {
        // Removing first moves an existing key to the newest position, so an update renews it.
        map.remove(key);
        map.put(key, value);
    }
}
