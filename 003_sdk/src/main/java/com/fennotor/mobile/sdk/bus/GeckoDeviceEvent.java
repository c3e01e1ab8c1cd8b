/*
 * Immutable bus event describing a device's connection change, error or request for user
 * verification. The error type and message are filled only through the four-argument constructor
 * or errorEvent, and stay null otherwise.
 */
package com.fennotor.mobile.sdk.bus;

import com.fennotor.mobile.sdk.JawboneDevice;

public class GeckoDeviceEvent {

    public enum EventType {
        CONNECTED,
        DISCONNECTED,
        CONNECTION_ERROR,
        USER_VERIFICATION_REQUESTED
    }

    public enum ConnectionErrorType {
        CHARACTERISTIC_READ_FAILURE, PIPE_OPEN_FAILURE, GATT_FAILURE, INVALID_PAIRING_KEY, PAIR_REQUIRED, UNSUPPORTED_PROTOCOL, CONNECTION_TIMED_TIMEOUT
    }

    private final JawboneDevice geckoDevice;
    private final EventType eventType;
    private final ConnectionErrorType connectionErrorType;
    private final String message;

    public GeckoDeviceEvent(JawboneDevice geckoDevice, EventType eventType) {
        // Plain events carry no error detail, so getConnectionErrorType and getMessage return null
        // for them.
        this(geckoDevice, eventType, null, null);
    }

    public GeckoDeviceEvent(JawboneDevice geckoDevice, EventType eventType, ConnectionErrorType connectionErrorType, String message) {
        this.geckoDevice = geckoDevice;
        this.eventType = eventType;
        this.connectionErrorType = connectionErrorType;
        this.message = message;
    }

    /**
     * Always sets CONNECTION_ERROR, so an error type and message never appear on an event whose
     * type says otherwise.
     */
    public static GeckoDeviceEvent errorEvent(JawboneDevice geckoDevice, ConnectionErrorType connectionErrorType, String message) {
        return new GeckoDeviceEvent(geckoDevice, EventType.CONNECTION_ERROR, connectionErrorType, message);
    }

    public EventType getEventType() {
        return eventType;
    }

    public JawboneDevice getGeckoDevice() {
        return geckoDevice;
    }

    public ConnectionErrorType getConnectionErrorType() {
        return connectionErrorType;
    }

    public String getMessage() {
        return message;
    }
}
