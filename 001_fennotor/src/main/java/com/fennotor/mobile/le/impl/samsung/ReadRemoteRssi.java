/*
 * Queued remote RSSI read for one device; the loop holds the next waiting command until
 * onReadRemoteRssi empties the slot.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;

public class ReadRemoteRssi implements GattCommand {
    private final BluetoothDevice device;

    public ReadRemoteRssi(BluetoothDevice bluetoothDevice) {
        this.device = bluetoothDevice;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        return bluetoothGatt.readRemoteRssi(device);
    }

    @Override
    public boolean waitForResponse() {
        return true;
    }
}
