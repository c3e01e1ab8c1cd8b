/*
 * Walks the raw advertising bytes for the first manufacturer-specific structure that has the
 * armband's company id and at least one serial byte, then reads the scan mode and serial at fixed
 * offsets after it. Both public readers share the private walker, which returns the company id's
 * index or -1. Nothing here throws on malformed input, so a null, truncated or foreign record
 * gives 0 or NORMAL.
 */
package com.fennotor.btle.toolkit.utils;

/**
 * Reads an armband's serial number and scan mode from its scan record.
 * <p>
 * A scan record is Android's raw advertising data: a run of AD structures, each a length byte,
 * a type byte and length - 1 data bytes. A zero length ends the data. An armband advertises:
 * <pre>
 *   02 01 06                   flags (AD type 0x01): LE general discoverable, BR/EDR not supported.
 *                              AbstractLEService drops adverts whose flags have neither discoverable
 *                              bit (0x03), so a connectable armband must set one of them.
 *   LL FF                      manufacturer specific data (AD type 0xFF), LL = 4 + n:
 *     FF FF                    company identifier 0xFFFF, little-endian as the Bluetooth core
 *                              specification orders it (0xFFFF is the id the Bluetooth SIG keeps
 *                              for tests and internal use)
 *     MM                       scan mode: 0x00 NORMAL, 0x01 PAIR (see ScanMode)
 *     SS .. SS                 serial number, n = 1..8 bytes, big-endian, unsigned
 * </pre>
 * Other AD structures (for example the complete local name, type 0x09) may come before or after
 * and are skipped. Manufacturer data of another company is ignored.
 */
public class AdvertisementPacketParserUtil {

    /** AD type of the flags structure. */
    public static final int AD_TYPE_FLAGS = 0x01;

    /** AD type of the manufacturer specific data structure. */
    public static final int AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** Company identifier the armband puts at the start of its manufacturer data. */
    public static final int COMPANY_ID = 0xFFFF;

    /** Bytes of manufacturer data before the serial number: company id (2) and scan mode (1). */
    private static final int HEADER_LENGTH = 3;

    /** A long holds at most 8 bytes of serial number. */
    private static final int MAX_SERIAL_LENGTH = 8;

    private AdvertisementPacketParserUtil() {
    }

    /**
     * @param scanRecord the raw advertising data of a scan result
     * @return the advertised serial number, or 0 when the record carries no armband manufacturer
     *         data with a serial number
     */
    public static long getSerialNumber(byte[] scanRecord) {
        int start = findArmbandData(scanRecord);
        if (start < 0) {
            return 0;
        }
        // start - 2 is the length byte, which also counts the type byte. For 06 FF FF FF 00 12 34
        // the data is 5 bytes and the serial 2.
        int dataLength = (scanRecord[start - 2] & 0xFF) - 1;
        // The walker ensured more than 3 data bytes, so at least one serial byte is read; only the
        // first 8 bytes of a longer serial are used.
        int serialLength = Math.min(dataLength - HEADER_LENGTH, MAX_SERIAL_LENGTH);
        long serial = 0;
        for (int i = 0; i < serialLength; i++) {
            // Big-endian: bytes 12 34 give 0x1234, which is 4660. An 8-byte serial with its top
            // bit set comes out negative.
            serial = (serial << 8) | (scanRecord[start + HEADER_LENGTH + i] & 0xFF);
        }
        return serial;
    }

    /**
     * @param scanRecord the raw advertising data of a scan result
     * @return PAIR when the armband advertises pairing mode; NORMAL otherwise, also when the
     *         record carries no armband manufacturer data
     */
    public static ScanMode getScanMode(byte[] scanRecord) {
        int start = findArmbandData(scanRecord);
        // start + 2 skips the company id to reach the mode byte; any value but PAIR's code reads
        // as NORMAL.
        if (start >= 0 && (scanRecord[start + 2] & 0xFF) == ScanMode.PAIR.getCode()) {
            return ScanMode.PAIR;
        }
        return ScanMode.NORMAL;
    }

    /**
     * Walks the AD structures and returns the index of the first data byte (the company id) of the
     * armband's manufacturer data that holds at least one serial number byte, or -1.
     */
    private static int findArmbandData(byte[] scanRecord) {
        if (scanRecord == null) {
            return -1;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            // A zero length ends the data; a structure running past the end is not read.
            if (length == 0 || i + 1 + length > scanRecord.length) {
                return -1;
            }
            int type = scanRecord[i + 1] & 0xFF;
            int dataStart = i + 2;
            int dataLength = length - 1;
            // Armband structures with no serial byte are skipped like foreign ones, and the walk
            // goes on.
            if (type == AD_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength > HEADER_LENGTH) {
                // Little-endian, low byte first; for 0xFFFF both bytes are FF, so the order does
                // not affect the match.
                int companyId = (scanRecord[dataStart] & 0xFF) | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                if (companyId == COMPANY_ID) {
                    return dataStart;
                }
            }
            // Skips the length byte plus the bytes it counts, type byte included.
            i += 1 + length;
        }
        return -1;
    }
}
