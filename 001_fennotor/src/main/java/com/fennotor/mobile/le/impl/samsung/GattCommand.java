/*
 * One queued GATT operation; waitForResponse makes the loop hold its token until a reply.
 */
package com.fennotor.mobile.le.impl.samsung;

import com.samsung.android.sdk.bt.gatt.BluetoothGatt;

interface GattCommand {
    public boolean execute(BluetoothGatt bluetoothGatt) throws GattCommandException;
    public boolean waitForResponse();
}
