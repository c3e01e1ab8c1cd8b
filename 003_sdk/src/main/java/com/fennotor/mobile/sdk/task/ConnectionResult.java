/*
 * Holds the result of an armband connection attempt: a status plus, depending on how it was built,
 * the connected armband, a failure cause or the serial number that was looked for. Fields that a
 * given path does not set stay null. Shared constants cover outcomes that carry no extra data.
 */
package com.fennotor.mobile.sdk.task;

import com.fennotor.mobile.sdk.Armband;
import com.fennotor.mobile.sdk.BMLEArmband;
import com.fennotor.mobile.sdk.model.SerialNumber;

public class ConnectionResult {
    public enum ConnectionStatus {
        SUCCESS,
        TIMED_OUT,
        ERROR,
        CONNECTION_LOST,
        PAIR_REQUIRED,
        INVALID_PAIRING_KEY,
        BLUETOOTH_DISABLED,
        DEVICE_NOT_FOUND,
        CONNECTION_REJECTED_AUTO_CONNECT_ACTIVE
    }

    public static final ConnectionResult TIMED_OUT_RESULT = new ConnectionResult(ConnectionStatus.TIMED_OUT);
    public static final ConnectionResult CONNECTION_LOST_RESULT = new ConnectionResult(ConnectionStatus.CONNECTION_LOST);
    /**
     * Has status ERROR with no cause attached, so getError returns null for it.
     */
    public static final ConnectionResult LE_SERVICE_NOT_READY = new ConnectionResult(ConnectionStatus.ERROR);
    public static final ConnectionResult DEVICE_NOT_FOUND = new ConnectionResult(ConnectionStatus.DEVICE_NOT_FOUND);
    public static final ConnectionResult BLUETOOTH_DISABLED = new ConnectionResult(ConnectionStatus.BLUETOOTH_DISABLED);

    private ConnectionStatus status;
    private Armband armband;
    private Throwable error;

    private SerialNumber serialNumber;

    public ConnectionResult(BMLEArmband armband) {
        this.status = ConnectionStatus.SUCCESS;
        this.armband = armband;
    }

    public ConnectionResult(Throwable error) {
        this.status = ConnectionStatus.ERROR;
        this.error = error;
    }

    /**
     * Creates a new instance rather than reusing the shared DEVICE_NOT_FOUND constant, so the
     * serial can be attached without altering that shared object.
     */
    public static ConnectionResult deviceNotFound(SerialNumber targetSerial) {
        ConnectionResult connectionResult = new ConnectionResult(ConnectionStatus.DEVICE_NOT_FOUND);
        connectionResult.serialNumber = targetSerial;
        return connectionResult;
    }

    public ConnectionResult(ConnectionStatus status) {
        this.status = status;
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public Armband getArmband() {
        return armband;
    }

    /**
     * Only results from deviceNotFound hold a serial. On any other result serialNumber is null,
     * and this call throws NullPointerException.
     */
    public String getTargetSerialNumber() {
        return serialNumber.getValue();
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // A result built from a Throwable prints "Status: ERROR Error:" followed by the cause;
        // other results print only the status.
        return "Status: " + status + (error != null ? " Error:" + error : "");
    }
}
