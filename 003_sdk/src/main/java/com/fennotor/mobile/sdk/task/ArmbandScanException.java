/*
 * Checked exception type that wraps the cause of a failed armband scan.
 */
package com.fennotor.mobile.sdk.task;

public class ArmbandScanException extends Throwable {
    public ArmbandScanException(Throwable cause) {
        super(cause);
    }
}
