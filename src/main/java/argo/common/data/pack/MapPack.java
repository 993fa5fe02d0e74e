package argo.common.data.pack;

import argo.common.data.value.BooleanValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.TextValue;
import argo.common.data.value.Value;

/**
 * A request's parameters or a reply: values by name.
 */
public class MapPack extends Pack {
    private static final long serialVersionUID = 1L;
    /**
     * Starts empty. A String put stores a TextValue, so getText gives that same string back.
     */
    private MapValue map = new MapValue();

    public void put(String key, Value value) {
        map.put(key, value);
    }

    public void put(String key, String value) {
        map.put(key, value);
    }

    /**
     * A text value's string, another value's toString, or null when absent.
     */
    public String getText(String key) {
        Value v = map.get(key);
        if (v instanceof TextValue)
            return ((TextValue) v).value;
        return v == null ? null : v.toString();
    }

    /**
     * A boolean value's own value; false when absent or of another kind.
     */
    public boolean getBoolean(String key) {
        Value v = map.get(key);
        return v instanceof BooleanValue && ((BooleanValue) v).value;
    }

    public ListValue getList(String key) {
        // Null when the key is absent; throws ClassCastException when the key holds a value that
        // is not a ListValue.
        return (ListValue) map.get(key);
    }

    public String toString() {
        return "MapPack" + map;
    }
}
