package argo.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * The public static final fields of one type in a class, by name.
 */
public class ConstantMap<T> {
    private final Map<String, T> values = new HashMap<String, T>();
    private final T defaultValue;

    @SuppressWarnings("unchecked")
    public ConstantMap(Class<?> owner, Class<?> type, T defaultValue) {
        this.defaultValue = defaultValue;
        // getFields sees only public fields, inherited ones included.
        for (Field f : owner.getFields()) {
            int m = f.getModifiers();
            // The field type must equal type exactly, so int constants need int.class, not
            // Integer.class.
            if (Modifier.isStatic(m) && Modifier.isFinal(m) && f.getType() == type) {
                try {
                    // Primitive values come back boxed from f.get.
                    values.put(f.getName(), (T) f.get(null));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
    }

    /**
     * The constant's value, or the default given at construction for an unknown name.
     */
    public T get(String name) {
        T v = values.get(name);
        // A constant whose value is null also yields the default.
        return v == null ? defaultValue : v;
    }
}
