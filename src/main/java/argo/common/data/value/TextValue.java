/*
 * Wraps a string as a pack value; toString gives the string itself, null included.
 */
package argo.common.data.value;

public class TextValue extends Value {
    private static final long serialVersionUID = 1L;
    public String value;

    public TextValue(String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
