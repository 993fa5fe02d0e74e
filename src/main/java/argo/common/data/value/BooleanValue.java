/*
 * Wraps a boolean as a pack value; toString prints true or false.
 */
package argo.common.data.value;

public class BooleanValue extends Value {
    private static final long serialVersionUID = 1L;
    public boolean value;

    public BooleanValue(boolean value) {
        this.value = value;
    }

    public String toString() {
        return Boolean.toString(value);
    }
}
