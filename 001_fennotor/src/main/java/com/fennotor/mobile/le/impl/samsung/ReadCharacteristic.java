/*
 * Queued read of one characteristic, looked up afresh on each execute by service UUID, then
 * characteristic UUID, on the given device.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;

import com.fennotor.mobile.le.api.Gatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

/**
 * Command that looks up the characteristic through its Service object and sends a read characteristic
 * command for it.
 */
class ReadCharacteristic implements GattCommand {

    private final Gatt.Characteristic btChar;
    private final BluetoothDevice device;

    public ReadCharacteristic(BluetoothDevice device, Gatt.Characteristic btChar) {
        // Nulls are rejected on the caller's thread, so BluetoothGattProxy.readCharacteristic
        // throws IllegalArgumentException instead of queuing.
        if (device == null) {
            throw new IllegalArgumentException("Device must not be null.");
        }
        if (btChar == null) {
            throw new IllegalArgumentException("Characteristic must not be null.");
        }
        this.device = device;
        this.btChar = btChar;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        BluetoothGattService service = bluetoothGatt.getService(device, btChar.getService().getUUID());
        // A missing service or characteristic throws RuntimeException, not GattCommandException,
        // so the proxy loop's outer catch logs it and the loop ends.
        if (service == null) {
            throw new RuntimeException("Unable to locate Gatt service.");
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(btChar.getUUID());
        if(characteristic == null){
            throw new RuntimeException("Gatt characteristic for UUID "+btChar.getUUID().toString()+" was not found.");
        }
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    @Override
    public boolean waitForResponse() {
        return true;
    }
}
