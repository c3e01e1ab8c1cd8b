// Stand-in for the Samsung BLE SDK (com.samsung.android.sdk.bt.gatt), routed to android.bluetooth.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/** Wraps a framework characteristic together with the device it belongs to. */
@SuppressWarnings("deprecation")
public class BluetoothGattCharacteristic {
    final BluetoothDevice device;
    final android.bluetooth.BluetoothGattCharacteristic characteristic;

    BluetoothGattCharacteristic(BluetoothDevice device, android.bluetooth.BluetoothGattCharacteristic characteristic) {
        this.device = device;
        this.characteristic = characteristic;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    /** Null when the characteristic has no descriptor with that UUID. */
    public BluetoothGattDescriptor getDescriptor(UUID uuid) {
        android.bluetooth.BluetoothGattDescriptor d = characteristic.getDescriptor(uuid);
        return d == null ? null : new BluetoothGattDescriptor(device, d);
    }

    public byte[] getValue() {
        return characteristic.getValue();
    }

    public String getStringValue(int offset) {
        return characteristic.getStringValue(offset);
    }

    public boolean setValue(byte[] value) {
        return characteristic.setValue(value);
    }

    public void setWriteType(int writeType) {
        characteristic.setWriteType(writeType);
    }
}
