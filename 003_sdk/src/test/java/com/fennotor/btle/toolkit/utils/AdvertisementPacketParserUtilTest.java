/*
 * Checks how AdvertisementPacketParserUtil reads an armband serial number and scan mode from a raw
 * scan record. Records without the armband's data, with a structure running past the end, or with
 * no bytes at all must give 0 and NORMAL instead of failing.
 */
package com.fennotor.btle.toolkit.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AdvertisementPacketParserUtilTest {

    /** A scan record zero-padded to 62 bytes as Android hands it over: flags, name, then data. */
    private static byte[] record(int... data) {
        // Each structure opens with a length byte counting the bytes after it; 0x05 covers the
        // name type byte plus four characters. Data starts at index 9, and more than 53 data
        // values would overflow the 62-byte array.
        int[] head = {0x02, 0x01, 0x06, 0x05, 0x09, 'C', 'o', 'r', 'e'};
        byte[] record = new byte[62];
        for (int i = 0; i < head.length + data.length; i++) {
            record[i] = (byte) (i < head.length ? head[i] : data[i - head.length]);
        }
        return record;
    }

    @Test
    public void readsSerialNumberAndScanMode() {
        // 0x0C counts the twelve bytes that follow it. The two records differ in the byte after
        // the three 0xFF values (0x01 here, 0x00 below) and in how many bytes follow that byte.
        byte[] pairing = record(0x0C, 0xFF, 0xFF, 0xFF, 0x01, 0, 0, 0x01, 0x23, 0x45, 0x67, 0x89, 0xAB);
        assertEquals(0x0123456789ABL, AdvertisementPacketParserUtil.getSerialNumber(pairing));
        assertEquals(ScanMode.PAIR, AdvertisementPacketParserUtil.getScanMode(pairing));

        byte[] normal = record(0x06, 0xFF, 0xFF, 0xFF, 0x00, 0xF0, 0x01);
        assertEquals(0xF001L, AdvertisementPacketParserUtil.getSerialNumber(normal));
        assertEquals(ScanMode.NORMAL, AdvertisementPacketParserUtil.getScanMode(normal));
    }

    @Test
    public void recordsWithoutArmbandDataHaveNoSerialAndDoNotPair() {
        byte[][] records = {
            record(),
            record(0x05, 0xFF, 0x4C, 0x00, 0x01, 0x07), // another company's data
            new byte[] {0x08, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, 0x02}, // runs past the end
            new byte[0]
        };
        // Each array here must be handled without an exception; this includes one shorter than its
        // own length byte claims, and one that is empty.
        for (byte[] scanRecord : records) {
            assertEquals(0L, AdvertisementPacketParserUtil.getSerialNumber(scanRecord));
            assertEquals(ScanMode.NORMAL, AdvertisementPacketParserUtil.getScanMode(scanRecord));
        }
    }
}
