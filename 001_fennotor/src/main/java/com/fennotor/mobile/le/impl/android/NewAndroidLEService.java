/*
 * Connects the platform's Bluetooth LE stack to the AbstractLEService API for one remote device at
 * a time. It scans, keeps a single GATT client, reads, writes and subscribes to characteristics,
 * and turns platform callbacks into messages through notifyDataHandlers. Connect and service
 * discovery are posted to the main looper while the caller blocks for the result. Writes are
 * queued on a one-thread executor and paced by a one-permit semaphore that the write callback
 * frees. The mForceDisconnect flag decides whether a disconnect is followed by a delayed reconnect
 * or by closing the client. init must run before connect or scan, because only init sets the
 * adapter.
 */
package com.fennotor.mobile.le.impl.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.AbstractLEService;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.GattCharacteristicNotFoundException;
import com.fennotor.mobile.le.api.GattException;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.fennotor.mobile.le.api.GattServiceNotFoundException;
import com.fennotor.mobile.le.api.GattWriteType;
import com.fennotor.mobile.le.api.LEMessage;
import com.fennotor.utils.ByteUtils;
import com.fennotor.utils.LEMessageUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements LeScanCallback so that the instance itself is the scan listener: scan passes this to
 * the adapter, and each result comes back through onLeScan.
 */
public class NewAndroidLEService extends AbstractLEService implements BluetoothAdapter.LeScanCallback {

    private final BluetoothManager mBluetoothManager;
    private final Context mContext;

    /**
     * Null until init runs; every method that dereferences it (connect's callable, scan,
     * cancelConnection and the connection callback) needs init to have run first.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The only GATT client. handleConnect replaces it; cancelConnection, unregisterApp and the
     * forced-disconnect branch clear it. Reads, writes and notifications all act on whichever
     * client is current, whatever device argument they are given.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * True means the next disconnect callback is final and closes the client; false means it
     * schedules a reconnect. It is set when a new client is created and in cancelConnection, and
     * cleared on a connected callback. So a first connectGatt attempt that never connects is
     * closed rather than retried.
     */
    private boolean mForceDisconnect = false;
    /**
     * Applies to one reconnect only, because the reconnect runnable resets it to 0. Example: after
     * a call with 3000, the first unexpected drop waits 3000 ms, and later drops are retried after
     * 0 ms.
     */
    private int delayReconnectInMillis = 0;
    /**
     * Bound to the main looper; the connect and discovery callables, the reconnect runnable and
     * the forced close all run on it.
     */
    private Handler mHandler;
    /**
     * Fair single permit, held from the start of a WriteJob until onCharacteristicWrite, so at
     * most one write without response is in flight when callbacks arrive.
     */
    private Semaphore writeLock = new Semaphore(1, true);
    /**
     * One thread with an unbounded queue, so writes run strictly in submission order and never
     * overlap.
     */
    private final ExecutorService executorService =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

    private static final Logger LOG = Logger.getInstance(NewAndroidLEService.class);

    /**
     * Only fetches system services here; the adapter is fetched later by init.
     */
    public NewAndroidLEService(Context context) {
        mContext = context;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Deprecated; connects by the device's address.
     *
     * @param device The device
     * @param autoConnect Whether to auto-connect (ignored)
     * @return Whether the connect request was issued
     * @throws GattNotInitializedException
     */
    @Override
    public boolean connect(BluetoothDevice device, boolean autoConnect) throws GattNotInitializedException {
        LOG.w("Connect via device is deprecated.");

        if (device == null) {
            throw new IllegalArgumentException("Device is required for connect.");
        }

        // Uses the address overload, so both overloads go through the same main-looper path and
        // the same reuse rules in handleConnect.
        return connect(device.getAddress());
    }

    /**
     * Android version connects by address.
     *
     * @param address The device address
     * @return Whether the connect request was issued
     * @throws GattNotInitializedException
     */
    @Override
    public boolean connect(final String address) throws GattNotInitializedException {
        // Runs on the main looper. It returns false on timeout, and also when the callable throws,
        // for example when init has not yet set mBluetoothAdapter or the address is rejected.
        return runOnUiThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
                LOG.d("Remote device: " + remoteDevice);
                if (remoteDevice == null) {
                    LOG.d("No device found.  Please perform scan.");
                    return false;
                }

                return handleConnect(remoteDevice);
            }
        }, false);
    }

    /**
     * Returns true when a connection exists, is under way or was just requested, and false when
     * the request cannot go ahead now. Runs on the main looper through connect.
     */
    private boolean handleConnect(BluetoothDevice remoteDevice) {
        // An existing client for this device is reused through connect(), and only while the
        // device reports disconnected.
        if (mBluetoothGatt != null && mBluetoothGatt.getDevice().equals(remoteDevice)) {
            // The state comes from BluetoothManager for the device, not from the cached client.
            int state = mBluetoothManager.getConnectionState(remoteDevice, BluetoothGatt.GATT);
            LOG.d("Device: " + remoteDevice + " has state " + LEUtils.getBluetoothDeviceStateString(state));

            switch (state) {
                case BluetoothGatt.STATE_DISCONNECTED:
                    // Reuses the existing client; the result only says whether the platform
                    // accepted the request. The outcome arrives in onConnectionStateChange.
                    return mBluetoothGatt.connect();

                case BluetoothGatt.STATE_CONNECTED:
                case BluetoothGatt.STATE_CONNECTING:
                    // Already connected or connecting.
                    return true;

                case BluetoothGatt.STATE_DISCONNECTING:
                    // A disconnect is still in progress; the request is not queued.
                    return false;

                default:
                    LOG.w("Device is in an unexpected state: " + LEUtils.getBluetoothDeviceStateString(state));
                    return false;
            }
        } else {
            // A client for another device is closed before the new one replaces it.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
            }
            // Set before connectGatt so that a disconnect callback for this new client closes it
            // instead of retrying; the connected callback clears the flag so that later drops
            // reconnect.
            mForceDisconnect = true;
            // autoConnect is false, so the platform makes a direct connection attempt. All events
            // for this client go to gattCallbacks.
            mBluetoothGatt = remoteDevice.connectGatt(mContext, false, gattCallbacks);
            LOG.d("BluetoothGatt returned from connectGatt: " + mBluetoothGatt);
            return mBluetoothGatt != null;
        }
    }

    @Override
    public void cancelConnection(BluetoothDevice bluetoothDevice) throws GattNotInitializedException {
        LOG.d("Disconnecting device " + bluetoothDevice + ", bluetoothGatt: " + mBluetoothGatt);
        // Set first so that the disconnect callback this call causes takes the forced branch and
        // closes the client instead of reconnecting.
        mForceDisconnect = true;

        if (mBluetoothGatt != null) {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (getDeviceState() == BluetoothGatt.STATE_DISCONNECTED) {
                    // Already disconnected: close the client directly.
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                } else {
                    // No close here: the client stays set until the disconnect callback's forced
                    // branch closes it on the handler.
                    mBluetoothGatt.disconnect();
                }

            } else {
                // Adapter is not on: just drop the client.
                mBluetoothGatt = null;
            }
        }
    }

    /**
     * @return The current connection state of the device.
     */
    private int getDeviceState() {
        // With no client the state reads as disconnected, which callers treat the same as a closed
        // link.
        if (mBluetoothGatt != null) {
            return mBluetoothManager.getConnectionState(mBluetoothGatt.getDevice(), BluetoothGatt.GATT);
        }
        return BluetoothGatt.STATE_DISCONNECTED;
    }

    @Override
    public void scan(boolean startScan) throws GattNotInitializedException {
        if (startScan) {
            LOG.d("Starting a device scan.");

            UUID[] uuids = {Gatt.Service.FENNOTOR.getUUID(), Gatt.Service.DEVICE_INFORMATION.getUUID()};
            // The same instance must be passed to stopLeScan to end this scan; results arrive in
            // onLeScan on a platform thread.
            boolean success = mBluetoothAdapter.startLeScan(this);
            LOG.d("Scan started successfully: " + success);
        } else {
            LOG.d("Stopping LE scan.");
            mBluetoothAdapter.stopLeScan(this);
        }
    }

    @Override
    public void setLogHandler(Handler handler) {
        // Logging goes through Logger in this implementation.
    }

    /**
     * The device argument is unused. The return value only says whether the read request was
     * issued; the value arrives later in onCharacteristicRead as MSG_READ. Lookup failures
     * propagate as the declared exceptions.
     */
    @Override
    public boolean read(BluetoothDevice device, Gatt.Characteristic characteristic)
            throws GattNotInitializedException, GattServiceNotFoundException, GattCharacteristicNotFoundException {

        final BluetoothGattCharacteristic gattCharacteristic = getGattCharacteristic(characteristic);
        return mBluetoothGatt.readCharacteristic(gattCharacteristic);
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() throws GattNotInitializedException {

        // Once a client exists, this returns every device the platform reports as GATT-connected,
        // not only the one this service opened; with no client it returns an empty list.
        if (mBluetoothGatt != null) {
           return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        }

        return Collections.emptyList();
    }

    /**
     * The result only says whether discovery started, and it is false when no client exists or the
     * wait times out. The outcome arrives in onServicesDiscovered.
     */
    @Override
    public boolean discoverServices(BluetoothDevice device) {
        // Run on the UI thread.

        return runOnUiThread(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mBluetoothGatt != null && mBluetoothGatt.discoverServices();
            }
        }, false);
    }

    @Override
    public void init() {
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        LOG.d("AndroidLE service is initialized and ready to go.. State of Bluetooth: " + mBluetoothAdapter.getState());
        // Handlers learn that connect and scan may now be used.
        notifyDataHandlers(LEMessage.MSG_SERVICE_READY);
    }

    @Override
    public void unregisterApp() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // shutdownNow discards queued WriteJobs and interrupts a running one, which then ends in
        // the InterruptedException branch. The executor cannot be restarted, so later
        // writeCharacteristic calls are rejected.
        executorService.shutdownNow();
    }

    @Override
    public boolean writeCharacteristic(BluetoothDevice device, Gatt.Characteristic characteristic, byte[] value,
                                       GattWriteType writeType)
            throws GattServiceNotFoundException, GattCharacteristicNotFoundException, GattNotInitializedException {

        // Returns true as soon as the job is queued; failures inside the job are only logged. The
        // job always writes without response, whatever writeType is passed.
        executorService.execute(new WriteJob(characteristic, value));

        return true;
    }

    @Override
    public boolean setNotifications(BluetoothDevice device, Gatt.Characteristic characteristic, boolean enabled)
            throws GattNotInitializedException, GattServiceNotFoundException, GattCharacteristicNotFoundException {
        // Takes two steps: enable delivery in the local client, then write the remote
        // client-configuration descriptor. The return value only says whether the descriptor write
        // was issued; its outcome is only logged in onDescriptorWrite.
        if (device != null && characteristic != null) {
            BluetoothGattCharacteristic gattCharacteristic = getGattCharacteristic(characteristic);

            LOG.d("notification set to " + enabled + " for char: " + characteristic.getUUID());
            // Applied before the descriptor check, so the local setting stays changed even when
            // false is returned below.
            mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, enabled);

            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(Gatt.Descriptor.CLIENT_CONFIG.getUUID());
            if (descriptor == null) {
                LOG.w("BluetoothGattDescriptor cannot be null. Returning false ");
                return false;
            }

            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return mBluetoothGatt.writeDescriptor(descriptor);
        } else {
            LOG.w("Unable to setNotification because device=[" + device + "] or characteristic=[" +
                    characteristic + "] are null");
            return false;
        }
    }

    @Override
    public void setDelayReconnectInMillis(int timeInMillis) {
        // Read by the reconnect flow when a disconnect is handled, not when it is set.
        delayReconnectInMillis = timeInMillis;
        LOG.d("Auto reconnect has been set to delay: " + delayReconnectInMillis + " ms");
    }

    @Override
    public int getDelayReconnectInMillis() {
        return delayReconnectInMillis;
    }

    /**
     * Looks up the characteristic in the client's cached service list. That list is filled by
     * service discovery, so before discovery finishes the lookup ends in
     * GattServiceNotFoundException.
     */
    private BluetoothGattCharacteristic getGattCharacteristic(Gatt.Characteristic characteristic)
            throws GattServiceNotFoundException, GattCharacteristicNotFoundException, GattNotInitializedException {
        BluetoothGattCharacteristic gattCharacteristic;

        if (mBluetoothGatt == null) {
            throw new GattNotInitializedException("No device is connected.");
        }

        List<BluetoothGattService> services = mBluetoothGatt.getServices();
        System.out.println("Getting services!");
        for(BluetoothGattService service : services) {
            System.out.println("UUID: " + service.getUuid().toString());
        }

        System.out.println("Getting service: " + characteristic.getService().getUUID().toString());
        BluetoothGattService service =
                mBluetoothGatt.getService(characteristic.getService().getUUID());
        if (service == null) {
            throw new GattServiceNotFoundException(characteristic.getService());
        } else {
            List<BluetoothGattCharacteristic> serviceCharacteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic serviceCharacteristic : serviceCharacteristics ) {
                System.out.println("Characteristic: " + serviceCharacteristic.getUuid().toString());
            }
            // A service can hold several characteristics with one UUID; getCharacteristic returns
            // the first match.
            gattCharacteristic = service.getCharacteristic(characteristic.getUUID());
            if (gattCharacteristic == null) {
                throw new GattCharacteristicNotFoundException(characteristic);
            }
        }

        return gattCharacteristic;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Called on a platform thread, once per advertisement received, so the same device can be
        // reported many times with different rssi values.
        notifyDeviceFound(bluetoothDevice, rssi, scanRecord);
    }

    /**
     * The platform calls these on its own binder threads, not on the main looper, so any work that
     * must run on the handler is posted to it.
     */
    private BluetoothGattCallback gattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logged, so callers of setNotifications never learn whether the descriptor write
            // succeeded.
            LOG.d("DESCRIPTOR WRITE, status=" + status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, int status, int newState) {
            LOG.d("mBluetoothAdapter = " + mBluetoothAdapter);
            LOG.d("onConnectionStateChange (" + bluetoothGatt + ") status[" + status + "]  state[" +
                    LEUtils.getBluetoothDeviceStateString(newState) + "] Adapter State:" +
                    mBluetoothAdapter.getState());
            String deviceAddress = bluetoothGatt.getDevice().getAddress();

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Cleared so that a later unexpected drop goes through the reconnect branch.
                mForceDisconnect = false;
                LOG.d("Connection has been established to device " + deviceAddress);
                Bundle bundle = new Bundle();
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, bluetoothGatt.getDevice());
                bundle.putInt(LEMessage.EXTRA_CONNECTION_STATE, LEMessage.STATE_CONNECTED);
                notifyDataHandlers(LEMessage.MSG_CONNECTION_STATE_CHANGE, bundle, false);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // An adapter that is off also makes the disconnect final, since a reconnect cannot
                // succeed then.
                mForceDisconnect = (mForceDisconnect || LEUtils.isAdapterOff(mBluetoothAdapter.getState()));

                LOG.d("Device " + bluetoothGatt.getDevice() + " has been disconnected. "
                        + "forceDisconnect=" + mForceDisconnect + ", Adapter State:" +
                        LEUtils.getAdapterStateAsString(mBluetoothAdapter.getState()));
                Bundle bundle = new Bundle();
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, bluetoothGatt.getDevice());
                bundle.putInt(LEMessage.EXTRA_CONNECTION_STATE, LEMessage.STATE_DISCONNECTED);
                notifyDataHandlers(LEMessage.MSG_CONNECTION_STATE_CHANGE, bundle, !mForceDisconnect);

                if (!mForceDisconnect) {
                    mBluetoothGatt.disconnect();
                    LOG.d("Trying to reconnect to armband " + deviceAddress +
                            ". forceDisconnect=" + mForceDisconnect + " Delayed time:" + delayReconnectInMillis);

                    // The check runs after the delay, on the main looper. It skips connecting when
                    // the device is already GATT-connected. Otherwise it reconnects the current
                    // client only if that client reports disconnected, and that client may differ
                    // from the one whose callback scheduled this.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the armband is already connected, we don't need to issue a connect
                            // request.
                            if (mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT) != null &&
                                    mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT).contains(bluetoothGatt.getDevice())) {
                                LOG.d("It seems that Armband is already connect, not issuing a connect on " +
                                        "auto-reconnect flow");
                            } else if (mBluetoothGatt != null) {
                                BluetoothDevice device = mBluetoothGatt.getDevice();
                                int state = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
                                LOG.d("Device: " + device + " has state " + LEUtils.getBluetoothDeviceStateString(state));
                                if (state == BluetoothGatt.STATE_DISCONNECTED){
                                    LOG.d("Sending a connect request from the delayed auto-reconnect flow");
                                    mBluetoothGatt.connect();
                                }
                            }
                            // Reset on every path, so a delay set once affects only the next
                            // reconnect.
                            delayReconnectInMillis = 0;
                        }
                    }, delayReconnectInMillis);
                } else {
                    LOG.d("Forced disconnect.  Shutting down the BluetoothGatt client.");

                    // Close on the handler thread rather than the binder thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mBluetoothGatt != null) {
                                mBluetoothGatt.close();
                                mBluetoothGatt = null;
                            }
                        }
                    });
                }
            } else {
                // Connecting and disconnecting states only produce a log line; no message is sent
                // for them.
                LOG.w("We don't handle this new STATE on BluetoothGatt:" +
                        LEUtils.getBluetoothDeviceStateString(newState));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LOG.d("Service Discovered. Status: " + status);
            List<BluetoothGattService> gattServices = gatt.getServices();
            LOG.d("Services found: " + gattServices);

            Bundle bundle = new Bundle();
            // Handlers get only a success flag and the device; they read the services through the
            // lookup methods afterwards.
            bundle.putBoolean(LEMessage.EXTRA_GATT_SUCCESS, status == BluetoothGatt.GATT_SUCCESS);
            LEMessageUtil.putDevice(bundle, gatt.getDevice());

            notifyDataHandlers(LEMessage.MSG_SERVICES_DISCOVERED, bundle, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications are sent whether or not anyone asked to read, as
            // MSG_CHARACTERISTIC_CHANGED with the raw bytes.
            sendCharacteristicEvent(characteristic, LEMessage.MSG_CHARACTERISTIC_CHANGED);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            LOG.d("Characteristic read status: " + status);
            // The status is only logged: an event goes out whenever a value is present, and a null
            // value produces no event at all.
            if (characteristic.getValue() != null) {
                sendCharacteristicEvent(characteristic, LEMessage.MSG_READ);
            } else {
                LOG.d("Characteristic value was null: " + characteristic.getUuid());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Let the next queued write proceed; a late callback adds no second permit.
            if (writeLock.availablePermits() == 0) {
                writeLock.release();
            }
        }
    };

    /**
     * Builds one message for a characteristic, with the value under EXTRA_VALUE and the UUID
     * string under EXTRA_UUID, and sends it with the same third argument in both cases.
     */
    private void sendCharacteristicEvent(BluetoothGattCharacteristic characteristic, int msgType) {
        LOG.d("Received a characteristic change, data: " + ByteUtils.toHex(characteristic.getValue()));
        Bundle bundle = new Bundle();

        // Notifications carry raw bytes; reads carry the string value.
        if(msgType == LEMessage.MSG_CHARACTERISTIC_CHANGED) {
            bundle.putByteArray(LEMessage.EXTRA_VALUE, characteristic.getValue());
        } else {
            // getStringValue(0) decodes the bytes from offset 0 as text. For example, bytes 0x48
            // 0x69 are sent as "Hi".
            bundle.putString(LEMessage.EXTRA_VALUE, characteristic.getStringValue(0));
        }

        bundle.putString(LEMessage.EXTRA_UUID, characteristic.getUuid().toString());
        notifyDataHandlers(msgType, bundle, true);
    }

    /**
     * Runs the callable on the main looper after a fixed 125 ms delay and blocks the caller for up
     * to 5500 ms. It must not be called on the main looper's own thread: the posted runnable could
     * not run until the wait ends, so the caller would always get the default after the full
     * timeout. If the callable throws, the exception is logged and the caller gets the default at
     * once. A null returned by the callable is passed back as null, not as the default.
     */
    private <T> T runOnUiThread(final Callable<T> callable, final T defaultValue) {
        // Posts the callable to the UI thread and waits for its result; the default value is returned
        // on timeout or interruption.
        final AtomicReference<T> result = new AtomicReference<T>(null);
        final AtomicReference<Exception> exception = new AtomicReference<Exception>(null);

        // Counted down exactly once, on success or on exception, so the waiting caller returns as
        // soon as the callable ends.
        final CountDownLatch latch = new CountDownLatch(1);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    result.set(callable.call());
                    latch.countDown();
                } catch (Exception e) {
                    LOG.w(e, "Exception from callable: " + callable);
                    result.set(defaultValue);
                    latch.countDown();
                }
            }
        }, 125);

        try {
            // The 5500 ms wait includes the 125 ms post delay. After a timeout the callable can
            // still run and take effect: connect may go ahead after its caller already got false.
            if (!latch.await(5500, TimeUnit.MILLISECONDS)) {
                LOG.d("Timed out waiting for callable.");
                return defaultValue;
            }

            LOG.d("Callable completed, result: " + result.get());

            return result.get();
        } catch (InterruptedException e) {
            LOG.e(e, "Interrupted waiting on latch.");
            return defaultValue;
        }
    }

    /**
     * Holds one write for the executor, capturing the characteristic and bytes at submission time;
     * the client is resolved only when the job runs.
     */
    private class WriteJob implements Runnable {

        private final Gatt.Characteristic mChar;
        private final byte[] mValue;

        public WriteJob(Gatt.Characteristic characteristic, byte[] value) {
            mChar = characteristic;
            mValue = ByteUtils.copyByteArray(value);
        }

        /**
         * Jobs run one at a time on the single executor thread. The permit taken here is given
         * back by onCharacteristicWrite, or here when the lookup fails or the write is refused.
         * The write goes ahead whether or not tryAcquire got the
         * permit, so if no write callback arrives, each later write waits up to 1000 ms before
         * proceeding.
         */
        @Override
        public void run() {
            try {
                // Waits at most 1000 ms. An interrupt here skips the write and takes no permit, so
                // the interrupt branch frees nothing.
                writeLock.tryAcquire(1000, TimeUnit.MILLISECONDS);
                // Resolved against the client current at run time, so a write queued before a
                // reconnect goes to the new client.
                BluetoothGattCharacteristic gattCharacteristic = getGattCharacteristic(mChar);
                // Forced for every job, matching the semaphore pacing that the write callback
                // drives.
                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gattCharacteristic.setValue(mValue);
                // A refused write gets no callback, so its permit is freed here.
                if (!mBluetoothGatt.writeCharacteristic(gattCharacteristic)) {
                    writeLock.release();
                }
            } catch (GattException e) {
                writeLock.release();
                LOG.e(e, "Error running write");
            } catch (InterruptedException e) {
                LOG.e(e, "Error trying to acquire a semaphore write");
            } catch (NullPointerException npe) {
                writeLock.release();
                LOG.e(npe, "Null pointer trying to write to characteristic.");
            }
        }
    }
}
