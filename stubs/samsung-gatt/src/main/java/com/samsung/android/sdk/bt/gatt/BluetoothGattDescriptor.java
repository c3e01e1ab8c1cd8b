// Stand-in for the Samsung BLE SDK (com.samsung.android.sdk.bt.gatt), routed to android.bluetooth.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothDevice;

/** Wraps a framework descriptor together with the device it belongs to. */
@SuppressWarnings("deprecation")
public class BluetoothGattDescriptor {
    public static final byte[] ENABLE_NOTIFICATION_VALUE = {0x01, 0x00};
    public static final byte[] DISABLE_NOTIFICATION_VALUE = {0x00, 0x00};

    final BluetoothDevice device;
    final android.bluetooth.BluetoothGattDescriptor descriptor;

    BluetoothGattDescriptor(BluetoothDevice device, android.bluetooth.BluetoothGattDescriptor descriptor) {
        this.device = device;
        this.descriptor = descriptor;
    }

    public boolean setValue(byte[] value) {
        return descriptor.setValue(value);
    }
}
