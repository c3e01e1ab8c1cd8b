package com.fennotor.mobile.le.api;

/**
 * Common base, so callers can catch every GATT failure as one checked type.
 */
@SuppressWarnings("UnusedDeclaration") //Part of the public API contract.
public class GattException extends Exception {

    public GattException(String msg) {
        super(msg);
    }

}
