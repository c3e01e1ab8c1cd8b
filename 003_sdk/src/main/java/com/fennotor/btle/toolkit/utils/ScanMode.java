/*
 * Lists the two advertised modes and the byte each is matched against when a scan record is
 * parsed.
 */
package com.fennotor.btle.toolkit.utils;

/**
 * What an armband advertises for: a connection to the phone it is paired with, or pairing with a
 * new phone. The byte value is the scan-mode byte of the advertisement (see
 * AdvertisementPacketParserUtil).
 */
public enum ScanMode {

    /** Ordinary connectable advertising: the armband waits for the phone it is paired with. */
    NORMAL(0x00),

    /** Pairing mode: the armband accepts a new phone and a new pairing key. */
    PAIR(0x01);

    private final int code;

    ScanMode(int code) {
        this.code = code;
    }

    /**
     * @return the scan-mode byte this mode is advertised with
     */
    public int getCode() {
        // getScanMode compares the advertised byte with PAIR's code only, so NORMAL's code is not
        // read there.
        return code;
    }
}
