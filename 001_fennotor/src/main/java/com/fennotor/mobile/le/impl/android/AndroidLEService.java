/*
 * Drives a single Bluetooth LE GATT connection on Android: scanning, connecting, service
 * discovery, reads, writes and notifications, with results sent to the base class's data handlers
 * as LEMessage codes with Bundle extras. Client calls, GATT callbacks and main-thread Handler
 * tasks all share the one bluetoothGatt field. Writes run one at a time on a single-thread
 * executor, and each holds a one-permit semaphore until onCharacteristicWrite or a failure frees
 * it. After a disconnect, the connection callback and an adapter-state receiver decide whether to
 * reconnect, based on the forceDisconnect flag that explicit disconnects set. init sets the
 * adapter that scan and connect use, so it has to run first.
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
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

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

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the Android LE API services.
 *
 */
public class AndroidLEService extends AbstractLEService implements BluetoothAdapter.LeScanCallback {
    private static final Logger LOG = Logger.getInstance(AndroidLEService.class);
    /**
     * Caps the extra discoverServices calls after a status of 128 or more; onServicesDiscovered
     * and onCharacteristicRead share the counter, and only connect resets it.
     */
    private static final int MAX_RETRY_READ_SERVICES = 3;

    private final Context context;
    private BluetoothAdapter adapter;
    /**
     * The one GATT client. The main thread sets it after connectGatt, and onConnectionStateChange
     * sets it again on connect. It is kept open after a disconnect so that connect() on it can
     * reconnect.
     */
    private BluetoothGatt bluetoothGatt = null;
    /**
     * Single fair permit. A WriteJob takes it before writing, and onCharacteristicWrite, a refused
     * write or a lookup failure gives it back, so writes to the peripheral do not overlap.
     */
    private Semaphore writeLock = new Semaphore(1, true);
    /**
     * One worker thread with an unbounded queue, so WriteJobs run in submission order, and a job
     * waiting on writeLock holds up the jobs behind it.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Bound to the main looper; connectGatt, disconnects, discovery retries and reconnects are
     * posted here instead of running on the GATT callback thread.
     */
    private final Handler handler;

    /**
     * Copied into autoConnect only when a connection succeeds, so the flag of the latest connect
     * call applies from then on.
     */
    private boolean autoConnectInitialFlag = false; // previous state set by caller invoking connect
    private boolean autoConnect = false;  // state we expose to client / storage device and auto-reconnect process
    /**
     * Set by cancelConnection and unregisterApp, cleared by connect; while true, a disconnect is
     * neither reconnected nor reported as auto-reconnecting.
     */
    private boolean forceDisconnect = false;
    /**
     * Set on each disconnect to the opposite of forceDisconnect; the adapter receiver reconnects
     * only when it is true.
     */
    private boolean forceDirectConnect = false;
    /**
     * Address of the last connected device, kept so the adapter receiver can reconnect by address
     * after Bluetooth is switched back on.
     */
    private String mDeviceAddress;
    private int mDiscoverServicesAttempts;
    /**
     * Delay for the next automatic reconnect only; the reconnect task sets it back to 0 after it
     * runs.
     */
    private int delayReconnectInMillis = 0;

    public AndroidLEService(Context context) {
        this.context = context;
        handler = new Handler(context.getMainLooper());

        // register ACTION_STATE_CHANGED
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // unregisterApp undoes this registration; until then every adapter on/off change reaches
        // deviceStateListener.
        this.context.registerReceiver(deviceStateListener, filter);
    }

    @Override
    public void scan(final boolean start) throws GattNotInitializedException {
        if (start) {
            LOG.d("Starting a device scan.");
            final UUID[] services = {Gatt.Service.FENNOTOR.getUUID(), Gatt.Service.DEVICE_INFORMATION.getUUID()};
            // This object is passed as the callback, so each scan result arrives in onLeScan; the
            // boolean result is only logged.
            final boolean success = adapter.startLeScan(this);
            LOG.d("Scan started successfully: " + success);
        } else {
            LOG.d("Stopping LE scan.");
            // Must pass the same callback object that started the scan.
            adapter.stopLeScan(this);
        }
    }

    @Override
    public void setLogHandler(final Handler logHandler) {
    }

    @Override
    public boolean connect(final BluetoothDevice device, final boolean autoConnect)
            throws GattNotInitializedException {
        LOG.d("Connecting to device:" + device);
        // A new connection starts with a fresh retry budget for discovery and read failures.
        mDiscoverServicesAttempts = 0;
        this.autoConnectInitialFlag = autoConnect;
        // Scanning is stopped before connecting, using the same callback object that started it.
        adapter.stopLeScan(this);
        // Cleared so that a later drop of this new connection may auto-reconnect.
        forceDisconnect = false;
        final BluetoothDevice remoteDevice = adapter.getRemoteDevice(device.getAddress());

        if (remoteDevice == null) {
            LOG.w("We can't connect when device is null. Adapter=" + adapter);
            return false;
        }

        // Any previous client is disconnected and closed before a new one replaces it, so at most
        // one GATT connection is held.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }

        LOG.d("device on bluetoothGatt[" + bluetoothGatt + "] is not the same as remote Device [" +
                remoteDevice + "]");

        // connectGatt runs on the main thread with autoConnect false, which is a direct connect;
        // the caller's flag is only stored in autoConnectInitialFlag. The method returns true once
        // the task is posted, and the outcome arrives later through gattCallbacks.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                bluetoothGatt = remoteDevice.connectGatt(context, false, gattCallbacks);
                LOG.d("BluetoothGatt returned from connectGatt: " + bluetoothGatt);
            }
        });
        return true;
    }

    @Override
    public boolean connect(String address) throws GattNotInitializedException {
        // A connection by address does not auto-reconnect after a drop, because it passes false.
        return connect(adapter.getRemoteDevice(address), false);
    }

    @Override
    public boolean read(BluetoothDevice device, Gatt.Characteristic characteristic)
            throws GattNotInitializedException, GattServiceNotFoundException, GattCharacteristicNotFoundException {
        // Throws if there is no client or the characteristic is absent from the discovered
        // services; the value itself arrives in onCharacteristicRead as MSG_READ.
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = getGattCharacteristic(characteristic);
        return bluetoothGatt.readCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Asks the system BluetoothManager for every device with a GATT connection, not just the one
     * this client holds.
     */
    @Override
    public List<BluetoothDevice> getConnectedDevices() throws GattNotInitializedException {
        // we handle only one connection
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getConnectedDevices(BluetoothProfile.GATT);
    }

    @Override
    public void cancelConnection(BluetoothDevice bluetoothDevice) throws GattNotInitializedException {
        LOG.d("cancelConnection was invoked");
        {
            // Set before the disconnect is posted, so the resulting STATE_DISCONNECTED callback
            // does not start a reconnect.
            forceDisconnect = true;
            if (bluetoothGatt != null) {
                disconnectGatt();
            } else {
                LOG.w("We can't execute AndroidLEService.cancelConnection() for " +
                        "Device[" + bluetoothDevice + "] on a bluetoothGatt[" + bluetoothGatt +
                        "] forceDisconnect[" + forceDisconnect + "]");
            }
        }
    }

    /**
     * Posts the disconnect to the main thread, where it runs later than the call.
     */
    private void disconnectGatt() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because the field may change between posting and
                // running.
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    // do not call close. if gatt is closed we can't reconnect to the device
                }
            }
        });
    }

    @Override
    public boolean discoverServices(BluetoothDevice device) {
        LOG.d("Discovering device services.");
        // Discovered services are reported in onServicesDiscovered.
        return bluetoothGatt.discoverServices();
    }

    @Override
    public void init() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Every later scan, connect and callback log uses this adapter.
        adapter = bluetoothManager.getAdapter();
        LOG.d("AndroidLE service is initialized and ready to go.. State of Bluetooth: " +
                adapter.getState());
        // Tells data handlers the service is ready for scan and connect calls.
        notifyDataHandlers(LEMessage.MSG_SERVICE_READY);
    }

    @Override
    public boolean writeCharacteristic(final BluetoothDevice device,
            final Gatt.Characteristic characteristic, final byte[] value, final GattWriteType writeType)
            throws GattServiceNotFoundException, GattCharacteristicNotFoundException,
            GattNotInitializedException {


        // Queues the write and returns true without waiting. A missing client, service or
        // characteristic is caught and logged inside WriteJob, so the caller never sees those
        // exceptions.
        executorService.execute(new WriteJob(characteristic, value));
        return true;
    }

    @Override
    public boolean setNotifications(final BluetoothDevice device,
            final Gatt.Characteristic characteristic, boolean enable) throws GattNotInitializedException,
            GattServiceNotFoundException, GattCharacteristicNotFoundException {

        if ((device == null) || (characteristic == null)) {
            LOG.w("Unable to setNotification because device=[" + device +
                    "] or characteristic=[" + characteristic + "] are null");
            return false;
        }

        // Can throw when the client is missing or services are not yet discovered.
        final BluetoothGattCharacteristic gattChar = getGattCharacteristic(characteristic);
        LOG.d("notification set to " + enable + " for char: " + characteristic.getUUID());
        // Turns on local delivery to onCharacteristicChanged; the peripheral also needs the client
        // config descriptor written below.
        bluetoothGatt.setCharacteristicNotification(gattChar, enable);
        final BluetoothGattDescriptor bluetoothGattDescriptor =
                gattChar.getDescriptor(Gatt.Descriptor.CLIENT_CONFIG.getUUID());

        if (bluetoothGattDescriptor == null) {
            LOG.w("BluetoothGattDescriptor cannot be null. Returning false ");
            return false;
        }

        bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Only the start of the write is reported here; its result reaches onDescriptorWrite,
        // which only logs the status.
        return bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
    }

    @Override
    public void setDelayReconnectInMillis(int delayReconnectMillis) {
        // Read by the next automatic reconnect in onConnectionStateChange, then reset to 0.
        this.delayReconnectInMillis = delayReconnectMillis;
    }

    @Override
    public int getDelayReconnectInMillis() {
        return delayReconnectInMillis;
    }

    private BluetoothGattCharacteristic getGattCharacteristic(Gatt.Characteristic characteristic)
            throws GattServiceNotFoundException, GattCharacteristicNotFoundException,
            GattNotInitializedException {
        BluetoothGattCharacteristic bluetoothGattCharacteristic;
        // Three checks in order: no client gives GattNotInitializedException, a service absent
        // from the discovered list gives GattServiceNotFoundException, and a characteristic absent
        // from that service gives GattCharacteristicNotFoundException.
        if (bluetoothGatt == null) {
            throw new GattNotInitializedException("No device is connected.");
        }

        BluetoothGattService service = bluetoothGatt.getService(characteristic.getService().getUUID());
        if (service == null) {
            throw new GattServiceNotFoundException(characteristic.getService());
        }

        bluetoothGattCharacteristic = service.getCharacteristic(characteristic.getUUID());
        if (bluetoothGattCharacteristic == null) {
            throw new GattCharacteristicNotFoundException(characteristic);
        }

        return bluetoothGattCharacteristic;
    }

    @Override
    public void unregisterApp() {
        LOG.d("Unregistering the app and shutting down.");
        // The receiver is removed at once, while the disconnect and executor shutdown are posted
        // to the main thread.
        context.unregisterReceiver(deviceStateListener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bluetoothGatt == null) {
                    return;
                }

                // Set before disconnecting so the callback does not reconnect; shutdownNow then
                // interrupts a WriteJob that is waiting on writeLock.
                forceDisconnect = true;
                disconnectGatt();
                executorService.shutdownNow();
            }
        });
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi,
            final byte[] scanRecord) {
        // Each scan result goes on to the base class's device-found handling.
        notifyDeviceFound(device, rssi, scanRecord);
    }

    /**
     * Check if this API is supported.
     * @return true if this API is supported, false if not.
     */
    public static boolean isSupported() {
        // The startLeScan and connectGatt APIs used here need API level 18 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * One queued write of a copied value to a characteristic, looked up by Gatt.Characteristic
     * when the job runs.
     */
    private class WriteJob implements Runnable {
        private final Gatt.Characteristic mChar;
        private final byte[] mValue;

        public WriteJob(final Gatt.Characteristic characteristic, final byte[] value) {
            this.mChar = characteristic;
            this.mValue = ByteUtils.copyByteArray(value);
        }

        @Override
        public void run() {
            try {
                // Waits up to 1000 ms for the previous write's permit.
                writeLock.tryAcquire(1000, TimeUnit.MILLISECONDS);
                final BluetoothGattCharacteristic gattChar = getGattCharacteristic(this.mChar);
                // Every write is sent as write-without-response, whatever type the caller asked
                // for.
                gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gattChar.setValue(mValue);
                // A refused write gets no callback, so its permit is freed here.
                if (!bluetoothGatt.writeCharacteristic(gattChar)) {
                    writeLock.release();
                }
            } catch (GattException e) {
                writeLock.release();
                LOG.e(e, "Error running write");
            } catch (InterruptedException interruptedEx) {
                LOG.e(interruptedEx, "Error trying to acquire a semaphore write");
            }
        }
    }

    private BluetoothGattCallback gattCallbacks = new BluetoothGattCallback() {

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt,
                final BluetoothGattDescriptor descriptor, final int status) {
            LOG.d("DESCRIPTOR WRITE, status=" + status);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt bluetoothGatt, final int status, final int newState) {

            LOG.d("Thread: " + Thread.currentThread().getName());
            LOG.d("onConnectionStateChange (" + bluetoothGatt + ") status[" + status + "]  state[" +
                    getStateToString(newState) + "] Adapter State:" + adapter.getState());

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The callback's client replaces the field, so later reads and writes use the
                // connected instance.
                AndroidLEService.this.bluetoothGatt = bluetoothGatt;
                mDeviceAddress = bluetoothGatt.getDevice().getAddress();
                LOG.d("connected to device." + bluetoothGatt);
                // For example, after connect(device, true) this becomes true once connected, so a
                // later drop without cancelConnection reconnects.
                autoConnect = autoConnectInitialFlag;
                Bundle bundle = new Bundle();
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, bluetoothGatt.getDevice());
                bundle.putInt(LEMessage.EXTRA_CONNECTION_STATE, LEMessage.STATE_CONNECTED);
                notifyDataHandlers(LEMessage.MSG_CONNECTION_STATE_CHANGE, bundle, autoConnect);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // the GATT is not closed here, because after close it is no longer possible to
                // connect to that device
                LOG.d("Device " + bluetoothGatt.getDevice() +
                        " has been disconnected. AutoConnect=" + autoConnect +
                        " forceDisconnect=" + forceDisconnect + " Adapter State:" +
                        LEUtils.getAdapterStateAsString(adapter.getState()));
                // For example, a drop with forceDisconnect false sets this true, which lets the
                // adapter receiver reconnect when Bluetooth turns back on.
                forceDirectConnect = !forceDisconnect;
                Bundle bundle = new Bundle();
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, bluetoothGatt.getDevice());
                bundle.putInt(LEMessage.EXTRA_CONNECTION_STATE, LEMessage.STATE_DISCONNECTED);

                // The flag argument tells handlers whether a reconnect will follow this
                // disconnect.
                notifyDataHandlers(LEMessage.MSG_CONNECTION_STATE_CHANGE, bundle, autoConnect && !forceDisconnect);

                // Trace: autoConnect true, forceDisconnect false and a delay of 2000 ms set
                // earlier mean connect() on the kept client runs 2000 ms later, and the delay goes
                // back to 0 for the next drop.
                if (autoConnect && !forceDisconnect) {
                    LOG.d("Trying to reconnect to armband. autoConnect=" + autoConnect +
                            " forceDisconnect=" + forceDisconnect + " Delayed time:" +
                            delayReconnectInMillis);
                    // reconnect after the configured delay
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AndroidLEService.this.bluetoothGatt.connect();
                            delayReconnectInMillis = 0; // resets delay reconnect
                        }
                    }, delayReconnectInMillis);
                } else {
                    // Without auto-reconnect the client is disconnected again through
                    // disconnectGatt but left open.
                    disconnectGatt();
                    LOG.d("BluetoothGatt has been closed and is now null");
                }
            } else {
                LOG.w("We don't handle this new STATE on BluetoothGatt:" + getStateToString(newState));
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            LOG.d("Service Discovered. Status: " + status);
            // Statuses of 128 and above count as failure here and in onCharacteristicRead.
            final boolean gattFailure = status >= 128;
            //the second condition is to make sure we won't get stuck in an endless loop
            if (gattFailure && mDiscoverServicesAttempts++ < MAX_RETRY_READ_SERVICES) {
                LOG.e("Gatt failure reading services.  Retrying.");
                // The retry runs on the main thread, which the Toast also needs, and only if a
                // client still exists.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Gatt failure - retrying.", android.widget.Toast.LENGTH_SHORT).show();
                        if (bluetoothGatt != null) {
                            bluetoothGatt.discoverServices(); //retry read services
                        }
                    }
                });
            } else {
                final List<BluetoothGattService> services = gatt.getServices();
                LOG.d("Services found: " + services);
                final Bundle bundle = new Bundle();
                bundle.putBoolean(LEMessage.EXTRA_GATT_SUCCESS, !gattFailure);
                LEMessageUtil.putDevice(bundle, gatt.getDevice());
                // Sent for success and for final failure alike; handlers tell them apart by
                // EXTRA_GATT_SUCCESS.
                notifyDataHandlers(LEMessage.MSG_SERVICES_DISCOVERED, bundle, autoConnect);
                LOG.d("Connected to device:" + bluetoothGatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic ch) {
            // Notifications forward the raw bytes; see sendCharacteristicEvent.
            sendCharacteristicEvent(ch, LEMessage.MSG_CHARACTERISTIC_CHANGED);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic ch, final int status) {
            LOG.d("Characteristic read status: " + status);

            // While retries remain, a failed read restarts service discovery and sends no MSG_READ
            // for that read; once the shared budget is spent, the read is reported anyway.
            if (status >= 128 && mDiscoverServicesAttempts++ < MAX_RETRY_READ_SERVICES) {
                bluetoothGatt.discoverServices();
                return;
            }

            sendCharacteristicEvent(ch, LEMessage.MSG_READ);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt,
                final BluetoothGattCharacteristic characteristic, final int status) {
            // Frees the permit for the next WriteJob whatever the write status; a late callback
            // adds no second permit.
            if (writeLock.availablePermits() == 0) {
                writeLock.release();
            }
        }

    };

    /**
     * Readable names for the four profile states used in logs; any other value is returned as its
     * number.
     */
    private String getStateToString(final int newState) {
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return String.valueOf(newState);
        }
    }

    /**
     * MSG_CHARACTERISTIC_CHANGED, from notifications, forwards the raw bytes. Every other type, such as reads,
     * forwards the value decoded as a string from offset 0.
     */
    private void sendCharacteristicEvent(final BluetoothGattCharacteristic ch,
            final int msgType) {
        LOG.d("Received a characteristic change, data: " + ByteUtils.toHex(ch.getValue()));
        final Bundle bundle = new Bundle();
        if (msgType == LEMessage.MSG_CHARACTERISTIC_CHANGED) {
            bundle.putByteArray(LEMessage.EXTRA_VALUE, ch.getValue());
        } else {
            bundle.putString(LEMessage.EXTRA_VALUE, ch.getStringValue(0));
        }
        // Handlers identify the source characteristic by its UUID string in EXTRA_UUID.
        bundle.putString(LEMessage.EXTRA_UUID, ch.getUuid().toString());
        // The current autoConnect flag goes along with every characteristic event.
        notifyDataHandlers(msgType, bundle, autoConnect);
    }

    /**
     * Implementation of {@link BroadcastReceiver} that listens for state changes in the bluetooth
     * adapter.
     */
    private final BroadcastReceiver deviceStateListener = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                LOG.d("BluetoothAdapter ACTION_STATE_CHANGED");
                LOG.d("PREVIOUS_STATE:" + LEUtils.previousAdapterState(intent));
                LOG.d("CURRENT STATE: " + LEUtils.currentAdapterState(intent));
                LOG.d("adapter = " + adapter + " mDeviceAddress:" + mDeviceAddress);
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                // Reconnects only when the adapter has just turned on, the last disconnect was not
                // forced, init has run and a device was connected before.
                if (state == BluetoothAdapter.STATE_ON && forceDirectConnect && adapter != null && mDeviceAddress != null) {
                    LOG.i("It seems that Bluetooth has been enabled and we were connected to Device:" +
                            mDeviceAddress + " Let's try to reconnect");

                    // After 5000 ms this calls connect with autoConnect true, so that connection
                    // reconnects on later drops too.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // it should not be null since we had connected successfully.
                                connect(adapter.getRemoteDevice(mDeviceAddress), true);
                            } catch (GattNotInitializedException e) {
                                LOG.e(e, "Error trying to reconnect to Device[" +
                                        mDeviceAddress + "] once bluetooth state changed to STATE_ON");
                            }
                        }
                    }, 5000);
                }
            }
        }
    };

}
