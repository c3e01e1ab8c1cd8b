package com.fennotor.mobile.le.api;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;

import com.fennotor.android.utils.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Handlers are kept in a copy-on-write list, so a handler may add or remove itself while being
 * notified without stopping the loop.
 */
public abstract class AbstractLEService implements LEService {

    private static final Logger LOG = Logger.getInstance(AbstractLEService.class);

    //bit mask used to check for broadcast mode
    public static final int ADV_DATA_FLAG = 0x01;
    public static final int LIMITED_AND_GENERAL_DISC_MASK = 0x03;

    private List<DataHandler> dataHandlers = new CopyOnWriteArrayList<DataHandler>();
    private DataHandler deviceListHandler = null;

    public void setDeviceListHandler(DataHandler deviceListHandler) {
        if (LOG.isDebugEnabled()) {

            String className = deviceListHandler == null ? "null" :
                    deviceListHandler.getClass().getSimpleName();

            LOG.d("DeviceListHandler set to " + className);
        }
        this.deviceListHandler = deviceListHandler;
    }

    @Override
    /**
     * Attach interested parties.
     * @return true if this handler was not present.
     */
    public boolean addDataHandler(DataHandler dataHandler) {
        // Each handler is held at most once; adding the same one again returns false and leaves
        // the list unchanged.
        if (!this.dataHandlers.contains(dataHandler)) {
            LOG.d("Adding dataHandler: " + dataHandler);
            return dataHandlers.add(dataHandler);
        }
        return false;
    }

    @Override
    /**
     * Detach interested parties.
     * @return true if this handler was present and removed.
     */
    public boolean removeDataHandler(DataHandler dataHandler) {
        return this.dataHandlers.remove(dataHandler);
    }

    /**
     * Notify all dataHandlers message has arrived. This call doesn't have any data included.
     */
    protected void notifyDataHandlers(int msgWhat) {
        notifyDataHandlers(msgWhat, null, false);
    }

    /**
     * Notify all dataHandlers that a message has arrived. Note: Handlers must not throw exceptions!
     *
     * @param data The data to be sent in the message.
     */
    protected void notifyDataHandlers(int msgWhat, Bundle data, boolean encrypted) {
        LOG.d("Notifying Data Handlers:" + dataHandlers);

        // create the message
        Message msg = new Message();
        msg.what = msgWhat;
        msg.setData(data);

        // now go through all the registered callbacks
        for (DataHandler dataHandler : dataHandlers) {
            // Each handler gets its own try, so one throwing handler does not stop the handlers
            // after it.
            try {
                dataHandler.handleMessage(msg, encrypted);
            } catch (Exception e) {
                LOG.e(e, "DataHandlers should not throw exceptions!");
            }
        }
    }

    protected void notifyDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Scan results need a device list handler, so scanning must not start before
        // setDeviceListHandler.
        if (deviceListHandler == null) {
            throw new NullPointerException("deviceListHandler is null.");
        }

        // Devices whose flags mark broadcast-only advertising are dropped and never reported.
        if (!checkIfBroadcastMode(scanRecord)) {
            Bundle data = new Bundle();
            Message msg = new Message();
            msg.what = LEMessage.MSG_GATT_DEVICE_FOUND;
            data.putParcelable(BluetoothDevice.EXTRA_DEVICE, device);
            data.putInt(LEMessage.EXTRA_RSSI, rssi);
            data.putByteArray(LEMessage.EXTRA_SCAN_RECORD, scanRecord);
            msg.setData(data);
            LOG.d("Notifying listeners.");
            try {
                deviceListHandler.handleMessage(msg, false);
            } catch (Exception e) {
                LOG.w(e, "Uncaught exception while notifying handler of scan result.");
            }
        } else {
            LOG.d("device =" + device + " is in Broadcast mode, hence not displaying");
        }
    }

    /*
     * Method which will scan the received LE device advertisement records looking for an advertisement flag
     * indicating the device is advertising in broadcast mode.
     */
    protected boolean checkIfBroadcastMode(byte[] scanRecord) {
        // The record is a run of structures: a length byte, a type byte, then length - 1 data
        // bytes. A zero length ends the data. For bytes 02 01 06, the flags are 0x06, 0x06 & 0x03
        // is nonzero, and the device is not in broadcast mode. For flags 0x04 the result is 0,
        // which means broadcast mode.
        int i = 0;
        while (i < (scanRecord.length - 2)) {
            int length = scanRecord[i++];
            if (length == 0x00) {
                break;
            }
            int fieldHead = scanRecord[i++];
            if (fieldHead == ADV_DATA_FLAG) {
                if (length >= 2) {
                    int flag = scanRecord[i++];
                    return (flag & LIMITED_AND_GENERAL_DISC_MASK) == 0;
                } else if (length == 1) {
                    // A flags structure with no data byte leaves i already at the next structure.
                    continue;
                }
            }

            // Skips the data bytes of a structure of another type.
            i = i + (length - 1);


        }
        // A record with no flags structure counts as not broadcast, so the device is reported.
        return false;
    }
}
