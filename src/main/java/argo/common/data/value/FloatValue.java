/*
 * Wraps a float as a pack value; toString uses Float.toString, so 1.5f prints 1.5.
 */
package argo.common.data.value;

public class FloatValue extends Value {
    private static final long serialVersionUID = 1L;
    public float value;

    public FloatValue(float value) {
        this.value = value;
    }

    public String toString() {
        return Float.toString(value);
    }
}
