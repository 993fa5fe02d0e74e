/*
 * Holds pack values in an ordered list. The float and long adders wrap the number first, so
 * add(3L) stores a DecimalValue that prints 3.
 */
package argo.common.data.value;

import java.util.ArrayList;
import java.util.List;

public class ListValue extends Value {
    private static final long serialVersionUID = 1L;
    private List<Value> list = new ArrayList<Value>();

    public void add(float value) {
        list.add(new FloatValue(value));
    }

    public void add(long value) {
        list.add(new DecimalValue(value));
    }

    public void add(Value value) {
        list.add(value);
    }

    /**
     * get and set throw IndexOutOfBoundsException outside 0 to size()-1, as ArrayList does.
     */
    public Value get(int i) {
        return list.get(i);
    }

    public void set(int i, Value value) {
        list.set(i, value);
    }

    public int size() {
        return list.size();
    }

    public String toString() {
        return list.toString();
    }
}
