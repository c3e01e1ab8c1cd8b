/*
 * Checked, so every caller that turns a packet into bytes must handle it; the two-argument form
 * keeps the underlying error as its cause.
 */
package com.fennotor.btle.toolkit;

/**
 * Thrown when a packet's fields cannot be written as a frame (a value out of its field's range,
 * or a payload longer than 255 bytes).
 */
public class PacketMarshalException extends Exception {

    public PacketMarshalException(String message) {
        super(message);
    }

    public PacketMarshalException(String message, Throwable cause) {
        super(message, cause);
    }
}
