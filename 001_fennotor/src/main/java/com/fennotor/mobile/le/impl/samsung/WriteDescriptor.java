/*
 * Packages one descriptor write as a GattCommand. execute finds the service, the characteristic
 * and then the descriptor on the SDK BluetoothGatt using the stored device and UUIDs, sets the
 * stored value on the descriptor and starts the write.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;

import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.utils.ByteUtils;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.UUID;

public class WriteDescriptor implements GattCommand {
    private final BluetoothDevice mDevice;
    private final Gatt.Characteristic mChar;
    private final UUID mUUID;
    private final byte[] mValue;

    public WriteDescriptor(BluetoothDevice device, Gatt.Characteristic characteristic, UUID uuid,
            byte[] value) {
        mDevice = device;
        mChar = characteristic;
        mUUID = uuid;
        // The value is kept as returned by ByteUtils.copyByteArray.
        mValue = ByteUtils.copyByteArray(value);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        // Unlike WriteCharacteristic, nothing is caught here, so any exception from these lookups
        // reaches the caller of execute.
        BluetoothGattService service = bluetoothGatt.getService(mDevice, mChar.getService()
                .getUUID());
        BluetoothGattCharacteristic gattChar = service.getCharacteristic(mChar.getUUID());
        BluetoothGattDescriptor gattDescriptor = gattChar.getDescriptor(mUUID);
        gattDescriptor.setValue(mValue);
        return bluetoothGatt.writeDescriptor(gattDescriptor);
    }

    @Override
    public boolean waitForResponse() {
        // Returns true, as WriteCharacteristic does.
        return true;
    }
}
