/*
 * Adds a values enumeration, copied under the lock in insertion order, so later puts do not
 * disturb it.
 */
package argo.common.util;

import java.util.Collections;
import java.util.Enumeration;

public class StringKeyLinkedMap<V> extends LinkedMap<String, V> {
    public synchronized Enumeration<V> values() {
        return Collections.enumeration(map.values().stream().toList());
    }
}
