/*
 * Packages one characteristic write as a GattCommand. The constructor stores the device, the API
 * characteristic, the SDK write type and the value. execute later looks up the service and
 * characteristic on the SDK BluetoothGatt it is given, applies the type and value, and starts the
 * write.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.utils.ByteUtils;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

public class WriteCharacteristic implements GattCommand {
    private static final Logger LOG = Logger.getInstance(WriteCharacteristic.class);
    private final Gatt.Characteristic mChar;
    private final byte[] mValue;
    private final int mWriteType;
    private final BluetoothDevice mDevice;

    public WriteCharacteristic(BluetoothDevice device, Gatt.Characteristic btChar, int writeType, byte[] value) {
        mDevice = device;
        mWriteType = writeType;
        mChar = btChar;
        // The value is kept as returned by ByteUtils.copyByteArray.
        mValue = ByteUtils.copyByteArray(value);
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        // Any exception, including a NullPointerException when a lookup returns null, is logged
        // and turned into false.
        try {
            BluetoothGattService service = bluetoothGatt.getService(mDevice, mChar.getService()
                    .getUUID());
            BluetoothGattCharacteristic gattChar = service.getCharacteristic(mChar.getUUID());
            // The type and value are set on the SDK characteristic just before each write.
            gattChar.setWriteType(mWriteType);
            gattChar.setValue(mValue);
            return bluetoothGatt.writeCharacteristic(gattChar);
        }
        catch (Exception e) {
            LOG.e(e, "Failed to execute write characteristic.");
            return false;
        }
    }

    @Override
    public boolean waitForResponse() {
        // Returns true whatever write type mWriteType holds.
        return true;
    }
}
