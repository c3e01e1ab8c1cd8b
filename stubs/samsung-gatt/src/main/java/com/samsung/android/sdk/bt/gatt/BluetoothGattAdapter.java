// Stand-in for the Samsung BLE SDK (com.samsung.android.sdk.bt.gatt), routed to android.bluetooth.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Hands out the GATT profile proxy, a {@link BluetoothGatt} over the framework's default adapter. */
public class BluetoothGattAdapter {
    private BluetoothGattAdapter() {
    }

    /**
     * Only BluetoothProfile.GATT is served. Like the framework's getProfileProxy, the listener is
     * called later on the main looper; false means it will not be called.
     */
    @SuppressWarnings("deprecation")
    public static boolean getProfileProxy(Context context, final BluetoothProfile.ServiceListener listener,
            final int profile) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (context == null || listener == null || profile != BluetoothProfile.GATT || adapter == null) {
            return false;
        }
        final BluetoothGatt gatt = new BluetoothGatt(context, adapter);
        new Handler(Looper.getMainLooper()).post(() -> listener.onServiceConnected(profile, gatt));
        return true;
    }

    /** Unregisters the app from the proxy, closing its connections and stopping its scan. */
    public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.GATT && proxy instanceof BluetoothGatt) {
            ((BluetoothGatt) proxy).unregisterApp();
        }
    }
}
