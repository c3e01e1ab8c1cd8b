package com.fennotor.mobile.le.api;

/**
 * A central location for the messaging types used in LE library communication.
 */
public class LEMessage {

    // connection state codes
    public static final int STATE_DISCONNECTED = 0;
    /**
     * State codes share values with message types, for example 1 is also MSG_GATT_DEVICE_FOUND. A
     * state code is only meaningful when read from EXTRA_CONNECTION_STATE.
     */
    public static final int STATE_CONNECTED = 1;
    // message types
    public static final int MSG_GATT_DEVICE_FOUND = 1;
    public static final int MSG_LOG = 2;
    public static final int MSG_CONNECTION_STATE_CHANGE = 3;
    public static final int MSG_READ = 4;
    public static final int MSG_SERVICE_READY = 5;
    public static final int MSG_SERVICES_DISCOVERED = 6;
    public static final int MSG_CHARACTERISTIC_CHANGED = 7;


    //optional rssi for device found
    public static final String EXTRA_RSSI = "RSSI";
    //text message for log events
    public static final String EXTRA_MSG = "EXTRA_MSG";
    //uuid of a GATT characteristic
    public static final String EXTRA_UUID = "UUID";
    //value of a GATT characteristic
    public static final String EXTRA_VALUE = "VALUE";
    //GATT connection state
    public static final String EXTRA_CONNECTION_STATE = "CONNECT_CODE";
    //If true, it indicates there was an error in establishing a Bluetooth connection
    public static final String EXTRA_CONNECTION_ATTEMPT_FAILED = "EXTRA_CONNECTION_ATTEMPT_FAILED";
    //The scan record for an advertised Bluetooth SIG advert.
    public static final String EXTRA_SCAN_RECORD = "EXTRA_SCAN_RECORD";
    //Boolean true if GATT returns successful operation
    public static final String EXTRA_GATT_SUCCESS = "EXTRA_GATT_SUCCESS";
}
