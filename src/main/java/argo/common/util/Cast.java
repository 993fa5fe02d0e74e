package argo.common.util;

/**
 * Converts a number or its text to int or long; anything else gives 0.
 */
public class Cast {
    private Object value;

    public Cast(Object value) {
        this.value = value;
    }

    public int cint() {
        // Keeps only the low 32 bits: 4294967297L gives 1.
        return (int) clong();
    }

    public long clong() {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            // null becomes the text "null", which fails to parse, so it gives 0; "12.5" also gives
            // 0.
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
