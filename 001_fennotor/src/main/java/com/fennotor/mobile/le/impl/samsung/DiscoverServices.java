/*
 * Queued service discovery for one device. Because it waits for a response, the proxy loop holds
 * the next waiting command until onServicesDiscovered empties the slot.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;

import com.fennotor.android.utils.Logger;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;

public class DiscoverServices implements GattCommand {
    private static final Logger LOG = Logger.getInstance(DiscoverServices.class);
    private final BluetoothDevice device;

    public DiscoverServices(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        LOG.d("Executing discover services command");
        return bluetoothGatt.discoverServices(device);
    }

    @Override
    public boolean waitForResponse() {
        return true;
    }
}
