package com.fennotor.mobile.le.api;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import java.util.List;

/**
 * Describes the LE functionality available in this environment.
 */
public interface LEService {

    /**
     * if running on the handset, this method initializes the BLE bindings
     */
    public void init();

    /**
     * Unregister the application from Bluetooth.
     */
    public void unregisterApp();

    /**
     * Initiates a scan for devices if enabled.
     *
     * @param enabled True to enable scanning.
     */
    public void scan(boolean enabled) throws GattNotInitializedException;

    /**
     * Initiates a connection to a bluetooth device.
     *
     * @param device   the device to attempt to connect to
     * @param autoConnect if true, will attempt to reconnect
     * @return true on a successful connect attempt
     */
    @Deprecated
    public boolean connect(final BluetoothDevice device, boolean autoConnect) throws GattNotInitializedException;

    /**
     * Attemps to connect to the given device.
     * @param address An originating device address retrieved from a devicelist callback.
     * @return true on a successful connect attempt
     */
    public boolean connect(String address) throws GattNotInitializedException;

    /**
     * Read the data from the given device characteristic.
     *
     * @param device         the device to read a value from
     * @param characteristic the characteristic to read
     * @return true if the read was successfully initiated
     */
    public boolean read(BluetoothDevice device, Gatt.Characteristic characteristic) throws GattNotInitializedException, GattServiceNotFoundException, GattCharacteristicNotFoundException;

    /**
     * Sets a DataHandler to receive device discovery events.
     *
     * @param dataHandler the DataHandler that will receive device list updates
     */
    public void setDeviceListHandler(DataHandler dataHandler);

    /**
     * Sets the reference to the handler for receiving log messages.
     *
     * @param logHandler the logHandler.  if null, messages will not be forwarded
     */
    public void setLogHandler(Handler logHandler);

    /**
     * Add a DataHandler.  Methods for this group of data handlers will be called whenever
     * new data is received from an active connection.
     *
     * @param dataHandler the new data handler to be added
     * @return TRUE if the data handler was added
     */
    public boolean addDataHandler(DataHandler dataHandler);

    /**
     * Remove the matching data handler.
     *
     * @param dataHandler the data handler to remove
     * @return TRUE if the data handler was present and removed
     */
    public boolean removeDataHandler(DataHandler dataHandler);

    /**
     * Set the notifier for a given characteristic.
     *
     * @param device         the {@code BluetoothDevice} containing the channel
     * @param characteristic the characteristic to set notifications for
     * @param enabled        true to enable notifications
     * @return if the notification was successfully set
     * @throws GattServiceNotFoundException        if on the default GATT service for the device was not found
     * @throws GattCharacteristicNotFoundException if the default GATT characteristic was not found for the device
     * @throws GattNotInitializedException         if the GATT was not initialized
     */
    public boolean setNotifications(BluetoothDevice device, Gatt.Characteristic characteristic, boolean enabled)
            throws GattNotInitializedException, GattServiceNotFoundException, GattCharacteristicNotFoundException;

    /**
     * Discover the services offered by the given device.
     *
     * @param device the device to discover services on
     * @return true if the discovery was successfully initiated
     */
    public boolean discoverServices(BluetoothDevice device);

    /**
     * Gives a list of devices to which this GATT client believes it has a connection.
     *
     * @return the connected devices
     */
    public List<BluetoothDevice> getConnectedDevices() throws GattNotInitializedException;

    /**
     * Tear down a connection to a device.
     *
     * @param device the device to disconnect from.  This call requires the GATT client to be successfully initialized.
     */
    public void cancelConnection(BluetoothDevice device) throws GattNotInitializedException;

    /**
     * Write to the given characteristic.
     *
     * @param device         the device to target
     * @param characteristic the characteristic to write to
     * @param data           the data to write
     * @param writeType      the write type to perform
     * @return true if the write operation was initiated
     * @throws GattServiceNotFoundException
     * @throws GattCharacteristicNotFoundException
     * @throws GattNotInitializedException
     */
    public boolean writeCharacteristic(BluetoothDevice device, Gatt.Characteristic characteristic, byte[] data,
                                       GattWriteType writeType) throws GattServiceNotFoundException,
            GattCharacteristicNotFoundException, GattNotInitializedException;

    /**
     * Set the delay time for reconnecting to a device.
     *
     * @param reconnectInMillis the milliseconds to delay before reconnecting
     */
    public void setDelayReconnectInMillis(int reconnectInMillis);

    /**
     * Get the delay timing for reconnecting to a device.
     *
     * @return the milliseconds to delay before reconnecting.
     */
    public int getDelayReconnectInMillis();

}
