/*
 * Runs one timed Bluetooth LE scan and reports its end to a ScanListener. run first checks the
 * default adapter. It then registers this object as the LEService's device list handler, so
 * found-device messages reach handleMessage. Next it starts the scan and blocks on a one-shot
 * latch for up to scanTimeout milliseconds before stopping the scan. Each outcome is reported to
 * the listener once: adapter off, completed, GATT not ready, or interrupted.
 */
package com.fennotor.mobile.sdk.task;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.DataHandler;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.fennotor.mobile.le.api.LEMessage;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.sdk.ScanListener;
import com.fennotor.utils.LEMessageUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScanTask implements Runnable, DataHandler {
    private static final Logger LOG = Logger.getInstance(ScanTask.class);

    private final ScanListener scanListener;
    private final long scanTimeout;
    private LEService leService;
    /**
     * One-shot latch that is never reset. stopScan counts it down, so once this task has stopped a
     * scan cleanly, a later await on it returns at once; build a new task for each scan.
     */
    private CountDownLatch signal = new CountDownLatch(1);

    public ScanTask(LEService leService, ScanListener scanListener, long scanTimeout) {
        this.leService = leService;
        this.scanListener = scanListener;
        this.scanTimeout = scanTimeout;

        LOG.d("initialized with scanTimeout=" + scanTimeout);
    }

    @Override
    public void run() {
        if (checkBluetoothAdapter()) {

            leService.setDeviceListHandler(this);

            try {
                leService.scan(true);
                LOG.d("waiting " + scanTimeout + " milliseconds for the signal.");
                // The boolean returned by await is ignored, so reaching the timeout and being
                // signalled both lead to the same completed result.
                signal.await(scanTimeout, TimeUnit.MILLISECONDS);
                LOG.d("Signal received.");

                stopScan();
                scanListener.deviceScanComplete(ScanResult.COMPLETED_ON_TIMEOUT);
            } catch (GattNotInitializedException gattException) {
                LOG.e(gattException, "GATT was not ready to perform a scan.");
                scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.ERROR, gattException));
            } catch (InterruptedException e) {
                LOG.e("Device scan task was interrupted by another thread.");
                stopScan();
                scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.ERROR, e));
            }
        }
    }

    /**
     * A missing adapter is treated as usable and the scan goes ahead. Only STATE_OFF stops it, and
     * in that case the listener is told here, so run reports nothing further.
     */
    private boolean checkBluetoothAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            LOG.d("Bluetooth state on init=" + adapter.getState());

            if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.NO_BLUETOOTH_ENABLED));
                return false;
            }
        }

        return true;
    }

    /**
     * Handle incoming messages
     */
    @Override
    public void handleMessage(Message msg, boolean isAutoConnectActive) {
        if (msg.what == LEMessage.MSG_GATT_DEVICE_FOUND) {
            //grab the device from the message bundle
            byte[] deviceScanRecord = LEMessageUtil.getScanRecord(msg.getData());
            BluetoothDevice bluetoothDevice = LEMessageUtil.getDevice(msg.getData());

            handleDeviceFound(deviceScanRecord, bluetoothDevice);
        }
    }

    private void handleDeviceFound(byte[] deviceScanRecord, BluetoothDevice bluetoothDevice) {
        // found devices are not reported yet
    }

    private void stopScan() {
        try {
            leService.scan(false);
            // The latch is released only after the stop request succeeds. If scan(false) throws,
            // the failure is logged and the latch is left unchanged.
            signal.countDown();
        } catch (GattNotInitializedException e) {
            LOG.e(e, "Failed to issue stop scan request.");
        }
    }
}
