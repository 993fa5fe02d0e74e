package argo.common.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

/**
 * A map whose keys enumerate in the order they were first put; safe across threads.
 */
public class LinkedMap<K, V> {
    protected final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized Enumeration<K> keys() {
        // Copies the keys under the lock, so later puts do not disturb the enumeration.
        return Collections.enumeration(map.keySet().stream().toList());
    }
}
