package com.fennotor.mobile.le.api;

/**
 * Subset of the Android {@link BluetoothGattCharacteristic#WRITE_TYPE_NO_RESPONSE} and affiliated
 * constants.  Not intended to cover the entire Android interface.
 *
 */
public enum GattWriteType {
    /**
     * These are names only and carry no Android constant values.
     */
    WRITE_TYPE_NO_RESPONSE,
    WRITE_TYPE_DEFAULT,
    WRITE_TYPE_SIGNED
}
