/*
 * Checked, so every caller that parses frames must handle it; the two-argument form keeps the
 * underlying error, such as a range failure, as its cause.
 */
package com.fennotor.btle.toolkit;

/**
 * Thrown when bytes are not a valid frame: wrong length, failed check, unknown packet type or a
 * payload that does not match its packet's layout.
 */
public class PacketUnmarshalException extends Exception {

    public PacketUnmarshalException(String message) {
        super(message);
    }

    public PacketUnmarshalException(String message, Throwable cause) {
        super(message, cause);
    }
}
