/*
 * Checked exception GeckoPipe.writePacket throws, wrapping marshal or GATT failures.
 */
package com.fennotor.mobile.sdk;

public class GeckoServiceException extends Exception {

    public GeckoServiceException(String msg) {
        super(msg);
    }

    public GeckoServiceException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
