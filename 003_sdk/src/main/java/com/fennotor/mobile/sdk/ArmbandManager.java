package com.fennotor.mobile.sdk;

import com.fennotor.mobile.sdk.listener.PairingListener;
import com.fennotor.mobile.sdk.model.SerialNumber;

/**
 * Entry point for finding armbands by scanning and for connecting to them, either by device, by
 * serial number or by proximity.
 */
public interface ArmbandManager {

    /**
     * Scans for up to scanTime and reports found devices to the listener; stopScan() ends it
     * early.
     */
    void scanForDevices(long scanTime, ScanListener listener);

    void stopScan();

    void addConnectionListener(ConnectionListener listener);

    /**
     * Connects to an armband associated with the supplied device. The device
     * must have been previously scanned for and found.
     *
     * @param device
     *        The armband found previously from scanning.
     * @param pairingKey
     *        The associated pairing key for this armband.
     * @param maxWaitTime
     *        The maximum amount of time to wait in millis for the armband to
     *        connect.
     * @return True if the armband was successfully connected to.
     */
    boolean connectToDevice(JawboneDevice device, byte[] pairingKey, long maxWaitTime);

    /***
     * Connects to an armband with the given serial number and pairing key in
     * the specified maximum time allotted for the activity.
     *
     * @param serialNumber
     *        The serial number to look for.
     * @param pairingKey
     *        The pairing key to use for connecting to the armband.
     * @param maxConnectTime
     *        The maximum amount of time to wait in millis for the connect to
     *        complete.
     * @return True if the armband was successfully connected.
     */
    boolean connectToDevice(SerialNumber serialNumber, byte[] pairingKey, long maxConnectTime);

    /**
     * Finds and connects to the closest armband that is available.
     */
    boolean pairWithClosestArmband(byte[] pairingKey, long maxScanTime, long maxConnectTime);

    /**
     * Closes the connection to the given armband.
     */
    void disconnect(Armband armband);

    /**
     * Returns the currently connected armband.
     */
    Armband getArmband();

    void removeConnectionListener(ConnectionListener listener);

    /**
     * Only one pairing listener is held; clearPairingListener() removes it.
     */
    void setPairingListener(PairingListener listener);

    void clearPairingListener();

    /**
     * Cache of devices found while scanning, used to look devices up by serial number.
     */
    DeviceCache getDeviceCache();

    boolean isBluetoothEnabled();
}
