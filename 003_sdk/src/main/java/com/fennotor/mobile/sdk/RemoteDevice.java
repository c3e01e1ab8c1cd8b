/*
 * Contract for a remote device: connection state, identity strings and its packet pipe.
 */
package com.fennotor.mobile.sdk;

public interface RemoteDevice {
    boolean isConnected();
    String getSerialNumber();
    String getFirmwareVersion();
    DevicePipe getDevicePipe();
}
