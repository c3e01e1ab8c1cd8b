/*
 * Checked command failure; the proxy loop logs it, drops the token and continues.
 */
package com.fennotor.mobile.le.impl.samsung;

public class GattCommandException extends Exception {
    public GattCommandException(String detailMessage) {
        super(detailMessage);
    }
}
