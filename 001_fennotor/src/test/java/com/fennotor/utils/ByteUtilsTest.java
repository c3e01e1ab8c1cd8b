/*
 * Pins down the byte helpers with hand-checked values.
 */
package com.fennotor.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class ByteUtilsTest {

    @Test
    public void threeByteValuesAreBigEndianAndUnsigned() {
        // 0x010203 is 65536 + 512 + 3 = 66051; an all-0xFF triple gives 16777215, which shows
        // there is no sign extension; encoding keeps only the low three bytes of 0x7f010203.
        assertEquals(66051, ByteUtils.intFrom3Bytes(new byte[]{1, 2, 3}));
        assertEquals(16777215, ByteUtils.intFromNext3Bytes(ByteBuffer.wrap(new byte[]{-1, -1, -1})));
        assertArrayEquals(new byte[]{1, 2, 3}, ByteUtils.encodeValueInto3Bytes(0x7f010203L));
    }

    @Test
    public void hexRoundTrips() {
        byte[] bytes = {0x0a, (byte) 0xff, 0};
        // Hex output is two lowercase digits per byte, separated by spaces, and it parses back to
        // the same bytes.
        assertEquals("0a ff 00", ByteUtils.toHex(bytes));
        assertArrayEquals(bytes, ByteUtils.hexStringToByteArray("0a ff 00"));
    }
}
