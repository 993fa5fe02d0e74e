/*
 * Wraps a long as a pack value; toString prints its decimal digits.
 */
package argo.common.data.value;

public class DecimalValue extends Value {
    private static final long serialVersionUID = 1L;
    public long value;

    public DecimalValue(long value) {
        this.value = value;
    }

    public String toString() {
        return Long.toString(value);
    }
}
