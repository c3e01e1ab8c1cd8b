// Stand-in for the Samsung BLE SDK (com.samsung.android.sdk.bt.gatt), routed to android.bluetooth.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/** Wraps a framework service together with the device it was discovered on. */
public class BluetoothGattService {
    final BluetoothDevice device;
    final android.bluetooth.BluetoothGattService service;

    BluetoothGattService(BluetoothDevice device, android.bluetooth.BluetoothGattService service) {
        this.device = device;
        this.service = service;
    }

    public UUID getUuid() {
        return service.getUuid();
    }

    /** Null when the service has no characteristic with that UUID. */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        android.bluetooth.BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        return c == null ? null : new BluetoothGattCharacteristic(device, c);
    }
}
