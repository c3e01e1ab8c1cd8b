/*
 * Wraps java.util.zip.CRC32 in one static call and creates a new CRC32 each time, so no state
 * carries over between calls.
 */
package com.fennotor.btle.toolkit;

import java.util.zip.CRC32;

/**
 * CRC helpers for the packet protocol.
 */
public final class CRCUtils {

    private CRCUtils() {
    }

    /**
     * Returns the CRC-32 (java.util.zip.CRC32) of the bytes, cast to int. Frames carry the low 16
     * bits of it as their check; upload blocks are verified with the int sum of the records' CRCs.
     */
    public static int calculate(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, bytes.length);
        // Values above 0x7FFFFFFF come out negative.
        return (int) crc.getValue();
    }
}
