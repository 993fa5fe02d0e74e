package argo.common.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {
    /**
     * The CRC-32 of the text's UTF-8 bytes, as an int.
     */
    public static int hash(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        // The unsigned 32-bit CRC wraps into a signed int, so results can be negative.
        return (int) crc.getValue();
    }
}
