package com.fennotor.mobile.le.api;

/**
 * Used when the GATT enabled device was not initialized before attempting an operation.
 */
@SuppressWarnings("UnusedDeclaration") //Meant to be public API
public class GattNotInitializedException extends GattException {

    /**
     * Thrown by LEService calls such as scan and connect when the GATT client is not ready.
     */
    public GattNotInitializedException(String msg) {
        super(msg);
    }
}
