/*
 * Adapts the JawboneDevice connection flow to a device whose properties are not read from the
 * hardware. connect starts a NORMAL-mode connection. Once the base class creates the data pipe,
 * afterPipeCreated marks the device ready and broadcasts CONNECTED. Serial number, firmware
 * version and device mode are constant values.
 */
package com.fennotor.mobile.sdk;

import android.bluetooth.BluetoothDevice;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.GattException;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.sdk.bus.GeckoDeviceEvent;

public class LeMondDevice extends JawboneDevice{
    private static final Logger LOG = Logger.getInstance(LeMondDevice.class);

    private String serialNumber=null;

    public LeMondDevice(LEService leService, BluetoothDevice peripheral, byte[] scanRecord, int rssi) {
        super(leService, peripheral, scanRecord, rssi);
        // The serial number is set once here and never changes, because readDeviceProperties does
        // nothing.
        serialNumber = "1234";
    }


    @Override
    void connect(final byte[] pairingKey, long timeout) throws GattNotInitializedException {
        LOG.d("INITIATING CONNECT REQUEST.");
        // Connection always uses NORMAL mode; the pairing key and timeout are passed through
        // unchanged.
        doConnect(pairingKey, ConnectionMode.NORMAL, timeout);
    }

    /**
     * Returns a String specific to this device protocol.
     */
    @Override
    protected String getCommunicationProtocol() {
        return "1.0";
    }

    @Override
    public boolean isConnected() {
        // In this class isReady is set only in onDeviceReady.
        return isReady;
    }

    @Override
    public DeviceMode getDeviceMode() {
        return DeviceMode.NORMAL;
    }

    @Override
    protected void readDeviceProperties() throws GattException, InterruptedException {
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public DevicePipe getDevicePipe() {
        return devicePipe;
    }


    @Override
    protected void afterPipeCreated(DevicePipe jawbonePipe) {
        // onDeviceReady only logs the mode it receives, so getDeviceMode still reports NORMAL.
        onDeviceReady(DeviceMode.RECOVERY);
    }

    private void onDeviceReady(DeviceMode mode) {
        LOG.d("Device Mode: " + mode + " ConnectionMode:" + connectionMode);
        this.connectionMode = ConnectionMode.NORMAL;
        // isReady is set before the broadcast, so listeners reacting to CONNECTED see isConnected
        // return true.
        isReady = true;
        broadcastDeviceEvent(GeckoDeviceEvent.EventType.CONNECTED);
    }

    @Override
    protected Gatt.Characteristic getPipeCharacteristic() {
        return Gatt.Characteristic.ASIMOV_PIPE;
    }
}
