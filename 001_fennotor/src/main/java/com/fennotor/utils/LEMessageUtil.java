/*
 * Static helpers that read and write Android Bundle entries under keys from LEMessage and
 * BluetoothDevice, so the code that fills a bundle and the code that reads it use the same key for
 * each value. Byte values stored with putValue come back through getValue, and devices stored with
 * putDevice come back through getDevice.
 */
package com.fennotor.utils;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;

import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.LEMessage;

public class LEMessageUtil {

    public static String getUuid(Bundle bundle) {
        return bundle.getString(LEMessage.EXTRA_UUID);
    }

    public static String getTextValue(Bundle bundle) {
        // This shares the EXTRA_VALUE key with putValue. Bundle returns null here when that entry
        // holds a byte array.
        return bundle.getString(LEMessage.EXTRA_VALUE);
    }

    public static void putValue(Bundle bundle, byte[] value) {
        bundle.putByteArray(LEMessage.EXTRA_VALUE, value);
    }

    public static byte[] getValue(Bundle bundle) {
        return bundle.getByteArray(LEMessage.EXTRA_VALUE);
    }

    public static byte[] getScanRecord(Bundle bundle) {
        return bundle.getByteArray(LEMessage.EXTRA_SCAN_RECORD);
    }

    public static BluetoothDevice getDevice(Bundle bundle) {
        return bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);
    }

    /**
     * Looks the UUID up among the known GATT characteristics and returns its constant name, or
     * "unknown" when fromUUID finds no match.
     */
    public static String getCharacteristicName(String uuid) {
        Gatt.Characteristic gattChar = Gatt.Characteristic.fromUUID(uuid);
        return gattChar != null ? gattChar.name() : "unknown";
    }

    /**
     * A bundle without this key yields false, so a missing entry counts as no failure.
     */
    public static boolean connectionAttemptFailed(Bundle bundle) {
        return bundle.getBoolean(LEMessage.EXTRA_CONNECTION_ATTEMPT_FAILED);
    }

    /**
     * Returns 0 when the bundle holds no state entry.
     */
    public static int getConnectionState(Bundle bundle) {
        return bundle.getInt(LEMessage.EXTRA_CONNECTION_STATE);
    }

    public static void putDevice(Bundle bundle, BluetoothDevice device) {
        bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
    }
    
    /**
     * Yields false when the message has no data bundle, and also when the bundle lacks the
     * EXTRA_GATT_SUCCESS flag.
     */
    public static boolean isDiscoverySuccess(Message msg) {
        boolean ret = false;
        if (bundlePresent(msg)) {
            Bundle bundle = msg.getData();
            ret = bundle.getBoolean(LEMessage.EXTRA_GATT_SUCCESS);
        }
        return ret;
    }

    private static boolean bundlePresent(Message msg) {
        return msg.getData() != null;
    }
}
