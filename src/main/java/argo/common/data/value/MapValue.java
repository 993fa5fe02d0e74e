/*
 * Maps names to pack values in a LinkedHashMap. The string and long puts wrap their argument in
 * TextValue or DecimalValue, and toString prints {key=value, ...}.
 */
package argo.common.data.value;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Values by name, kept in the order they were first put.
 */
public class MapValue extends Value {
    private static final long serialVersionUID = 1L;
    private Map<String, Value> map = new LinkedHashMap<String, Value>();

    public void put(String key, Value value) {
        map.put(key, value);
    }

    public void put(String key, String value) {
        map.put(key, new TextValue(value));
    }

    public void put(String key, long value) {
        map.put(key, new DecimalValue(value));
    }

    /**
     * Returns null both for an absent key and for a key put with a null Value, so callers cannot
     * tell the two apart.
     */
    public Value get(String key) {
        return map.get(key);
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public String toString() {
        return map.toString();
    }
}
