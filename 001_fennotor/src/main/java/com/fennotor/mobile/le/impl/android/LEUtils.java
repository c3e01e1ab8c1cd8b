/*
 * Turns Bluetooth adapter and connection state integers, or the state extras of an adapter
 * broadcast intent, into readable names for log lines, and tells whether an adapter state counts
 * as off.
 */
package com.fennotor.mobile.le.impl.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

/**
 * Names of Bluetooth adapter and device states, for logging.
 */
public class LEUtils {

    public static String getAdapterStateAsString(int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return "STATE_OFF";
            case BluetoothAdapter.STATE_TURNING_ON:
                return "STATE_TURNING_ON";
            case BluetoothAdapter.STATE_ON:
                return "STATE_ON";
            case BluetoothAdapter.STATE_TURNING_OFF:
                return "STATE_TURNING_OFF";
            default:
                // Unrecognised values keep their number, e.g. 99 becomes UNKNOWN(99), so odd
                // states still show up in logs.
                return "UNKNOWN(" + state + ")";
        }
    }

    public static String previousAdapterState(Intent intent) {
        // A missing extra yields the default -1, which prints as UNKNOWN(-1) rather than failing.
        return getAdapterStateAsString(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1));
    }

    public static String currentAdapterState(Intent intent) {
        return getAdapterStateAsString(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
    }

    /**
     * Uses the same scheme for BluetoothProfile connection states; unknown values print with their
     * number.
     */
    public static String getBluetoothDeviceStateString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * @return true while the adapter is off or turning off.
     */
    public static boolean isAdapterOff(int state) {
        // Turning off already counts as off, while turning on does not.
        return state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF;
    }
}
