/*
 * Queued read of one descriptor, reached on each execute through service UUID, characteristic
 * UUID, then descriptor UUID.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;

import com.fennotor.mobile.le.api.Gatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.UUID;

public class ReadDescriptor implements GattCommand {
    private final BluetoothDevice device;
    private final Gatt.Characteristic characteristic;
    private final UUID descriptorUUID;

    public ReadDescriptor(BluetoothDevice device, Gatt.Characteristic characteristic, UUID descriptorUUID) {
        // No null checks here; a null argument only shows up when the loop executes the command.
        this.device = device;
        this.characteristic = characteristic;
        this.descriptorUUID = descriptorUUID;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        BluetoothGattService service = bluetoothGatt.getService(device, characteristic.getService().getUUID());
        // Lookup results are used without checks, so a missing service or characteristic gives a
        // NullPointerException that the proxy loop's outer catch logs.
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(this.characteristic.getUUID());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        return bluetoothGatt.readDescriptor(descriptor);
    }

    @Override
    public boolean waitForResponse() {
        return true;
    }
}
