/*
 * Unchecked, so code that verifies upload blocks need not declare it; it carries only a message.
 */
package com.fennotor.btle.toolkit;

/**
 * Thrown when the CRC sum reported for an uploaded block differs from the one computed over the
 * records received.
 */
public class CRCException extends RuntimeException {

    public CRCException(String message) {
        super(message);
    }
}
