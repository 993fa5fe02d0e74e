package argo.common.util;

public class Hexa32 {
    /**
     * Base-32 text of the value, with digits 0-9 and a-v: 1023 gives "vv".
     */
    public static String toString32(long value) {
        // Negative values keep a leading minus sign: -1 gives "-1".
        return Long.toString(value, 32);
    }
}
