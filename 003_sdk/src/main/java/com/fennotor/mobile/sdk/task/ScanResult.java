/*
 * Immutable scan outcome made of a status and an optional error. Shared instances cover the two
 * statuses that never carry an error.
 */
package com.fennotor.mobile.sdk.task;

/**
 * Instances of this class are constructed by an ScanTask and delivered to a device scan Listener.
 */
public class ScanResult {
    /**
     * Enumeration of scan statuses
     */
    public enum Status {
        COMPLETED_ON_TIMEOUT, ABORTED,NO_BLUETOOTH_ENABLED, ERROR, LE_NOT_INITIALIZED, SCAN_ALREADY_RUNNING
    }

    public static final ScanResult COMPLETED_ON_TIMEOUT = new ScanResult(Status.COMPLETED_ON_TIMEOUT);
    public static final ScanResult LE_NOT_INITIALIZED = new ScanResult(Status.LE_NOT_INITIALIZED);

    private final Status status;
    private final Throwable error;

    /**
     * Public callers can only build results without an error. The error-carrying constructor below
     * is package-private and is used from ScanTask in this package.
     */
    public ScanResult(Status status) {
       this(status, null);
    }

    ScanResult(Status status, Throwable error) {
        this.status = status;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Prints "error=null" when no cause was attached.
        return "ScanResult{" +
                "status=" + status +
                ", error=" + error +
                '}';
    }
}
