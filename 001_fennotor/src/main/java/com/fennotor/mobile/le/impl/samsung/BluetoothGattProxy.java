/*
 * Runs the Samsung SDK's GATT operations that expect a reply one at a time on a background loop,
 * and relays every SDK callback to a client callback. init asks the adapter for the GATT profile
 * proxy; the service listener stores and registers it, and onAppRegistered, whether it comes from
 * the SDK or straight from init, submits the command loop. Read, write, discover and RSSI calls
 * only enqueue a GattCommand. The loop holds the single slot in waitQueue while a reply is
 * pending, and the reply callbacks empty it. Every other call goes straight to the held
 * BluetoothGatt and throws GattNotInitializedException until the profile proxy has connected.
 */
package com.fennotor.mobile.le.impl.samsung;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.samsung.android.sdk.bt.gatt.BluetoothGatt;
import com.samsung.android.sdk.bt.gatt.BluetoothGattAdapter;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCallback;
import com.samsung.android.sdk.bt.gatt.BluetoothGattCharacteristic;
import com.samsung.android.sdk.bt.gatt.BluetoothGattDescriptor;
import com.samsung.android.sdk.bt.gatt.BluetoothGattService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class handles the lifecycle of connecting to the gatt service in the Samsung bluetooth sdk.  It gets a
 * reference to the BluetoothGatt object via a callback from the BluetoothProfile object and then registers itself
 * with BluetoothGatt.  The resulting onAppRegistered callback is passed on to the client.
 * <p/>
 * When the onAppRegistered callback fires it spins up the thread that executes queued commands.  Until then
 * commands just stay in the queue.
 */
public class BluetoothGattProxy {
    private static final Logger LOG = Logger.getInstance(BluetoothGattProxy.class);
    private final BluetoothGattCallback proxyCallback;
    private final Context context;
    private final BluetoothGattHolder bluetoothGattHolder = new BluetoothGattHolder();
    /**
     * Static, so every proxy instance shares one worker thread: a second instance's loop only
     * starts after the first one's run returns.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Unbounded, so offer in the queued methods returns true whether or not the loop is running
     * yet.
     */
    private BlockingQueue<GattCommand> queue = new LinkedBlockingQueue<GattCommand>();
    /**
     * Capacity one: it holds a token while a command's reply is outstanding. The loop's put for
     * the next waiting command blocks until a reply callback, reset or a failed execute empties
     * it.
     */
    private BlockingQueue waitQueue = new LinkedBlockingQueue(1);
    /**
     * Set true by the loop when it starts, and false by closeProfileProxy or when the gatt is
     * gone; onAppRegistered reads it so the loop is not submitted twice.
     */
    boolean running = false;
    private boolean waiting;
    private long counter = 0L;
    /**
     * Takes commands one at a time until running goes false. With reads A then B queued, A puts
     * the token and executes; B's put then blocks until A's onCharacteristicRead empties the slot.
     */
    private final Runnable commandRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                running = true;
                LOG.d("Executor Queue started");
                while (running) {
                    try {
                        // Blocks on an empty queue; the cancel(true) in closeProfileProxy
                        // interrupts the thread here.
                        GattCommand gattCommand = queue.take();
                        // blocks until the response callback for the previous command clears the wait queue
                        if (gattCommand.waitForResponse()) {
                            waitQueue.put(new Object());
                        }
                        // The gatt is fetched for each command, so after unRegisterApp has nulled
                        // it this throws GattNotInitializedException and the outer catch ends the
                        // loop.
                        boolean result = gattCommand.execute(bluetoothGattHolder.get());
                        // A false result is treated as no reply coming, so the token is dropped
                        // and the next waiting command is not held back.
                        if (!result) {
                            waitQueue.clear();
                        }
                    } catch (InterruptedException interrupt) {
                        // After an interrupt the loop re-checks running: closeProfileProxy has
                        // already set it false, so the loop exits; otherwise it goes back to take.
                        LOG.d("Interrupt exception while waiting to take an item from the queue.  Retrying in a ms");
                    } catch (GattCommandException gattCommandException) {
                        // A command's checked failure is logged and, as for a false result, its
                        // token is cleared; the loop moves on to the next command.
                        waitQueue.clear();
                        LOG.e(gattCommandException, "An error occurred executing a GattCommand.");
                    }
                }
            } catch (GattNotInitializedException e) {
                // With no gatt the loop stops, and pending commands are discarded instead of
                // waiting for a later start.
                running = false;
                queue.clear();
                LOG.e(e, "Bluetooth GATT not initialized.");
            } catch (Exception e) {
                // Any other exception, such as a RuntimeException thrown by a command's execute,
                // is logged and also ends the loop.
                LOG.e(e, "Something really bad happened.");
            }
            LOG.d("Executor Queue shutdown.");
        }
    };
    /**
     * Receives the profile proxy that init requested; only a GATT profile connection is acted on.
     */
    private BluetoothProfile.ServiceListener profileServiceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.GATT) {
                LOG.d("GATT service connected.  Registering GATT callbacks.");
                BluetoothGatt bluetoothGatt = (BluetoothGatt) proxy;
                // The proxy is stored before registering, so isGattReady and the direct calls work
                // from here even if registration fails.
                bluetoothGattHolder.registerApp(bluetoothGatt, proxyCallback);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.GATT) {
                LOG.d("GATT service disconnected.  unregistered GATT callbacks.");
            }
        }
    };

    private Future threadFuture;

    public BluetoothGattProxy(Context context, final BluetoothGattCallback bluetoothGattCallback) {
        // The client callback is wrapped, so SDK callbacks first pass through
        // ProxyBluetoothGattCallback, which empties the token and starts the loop before
        // forwarding.
        this.proxyCallback = new ProxyBluetoothGattCallback(bluetoothGattCallback);
        this.context = context;
    }

    /**
     * When a gatt is already held, no new proxy is requested; onAppRegistered is called directly
     * with -115, which the proxy callback logs as GATT ALREADY OPEN before restarting the loop if
     * needed and forwarding to the client.
     */
    public synchronized void init() {
        if (!bluetoothGattHolder.isInit()) {
            BluetoothGattAdapter.getProfileProxy(context, profileServiceListener, BluetoothProfile.GATT);
        } else {
            proxyCallback.onAppRegistered(-115);
        }
    }

    public boolean isGattReady() {
        return bluetoothGattHolder.isInit();
    }


    /**
     * Unlike the queued methods, the direct calls run at once on the caller's thread and throw
     * GattNotInitializedException before the profile proxy has connected.
     */
    public BluetoothGattService getService(BluetoothDevice device, UUID serviceUUID) throws GattNotInitializedException {
        return bluetoothGattHolder.get().getService(device, serviceUUID);
    }

    /**
     * The command is only built and offered here. Nothing touches the gatt until the loop reaches
     * it, so this may be called before init completes; the SDK's result arrives later through the
     * client callback.
     */
    public boolean readCharacteristic(final BluetoothDevice bluetoothDevice, final Gatt.Characteristic btChar) {
        return queue.offer(new ReadCharacteristic(bluetoothDevice, btChar));
    }

    public boolean writeCharacteristic(BluetoothDevice bluetoothDevice, Gatt.Characteristic btChar, int writeType, byte[] value) {
        return queue.offer(new WriteCharacteristic(bluetoothDevice, btChar, writeType, value));
    }

    public boolean discoverServices(BluetoothDevice bluetoothDevice) {
        return queue.offer(new DiscoverServices(bluetoothDevice));
    }

    /**
     * Goes straight to the gatt rather than through the queue, so it does not wait behind a
     * pending reply.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enable) throws GattNotInitializedException {
        return bluetoothGattHolder.get().setCharacteristicNotification(bluetoothGattCharacteristic, enable);
    }

    public boolean writeDescriptor(BluetoothDevice bluetoothDevice, Gatt.Characteristic characteristic, UUID descriptorUUID, byte[] value) {
        return queue.offer(new WriteDescriptor(bluetoothDevice, characteristic, descriptorUUID, value));
    }

    public boolean readDescriptor(BluetoothDevice bluetoothDevice, Gatt.Characteristic btChar, UUID descriptorUUID) {
        return queue.offer(new ReadDescriptor(bluetoothDevice, btChar, descriptorUUID));
    }

    public boolean readRemoteRssi(BluetoothDevice bluetoothDevice) {
        return queue.offer(new ReadRemoteRssi(bluetoothDevice));
    }

    public int getConnectionState(BluetoothDevice bluetoothDevice) throws GattNotInitializedException {
        return bluetoothGattHolder.get().getConnectionState(bluetoothDevice);
    }

    public List<BluetoothGattService> getServices(BluetoothDevice device) throws GattNotInitializedException {
        return bluetoothGattHolder.get().getServices(device);
    }

    /**
     * Also stops the loop. The held gatt is not cleared, so isGattReady stays true and a later
     * init takes the -115 path.
     */
    public void closeProfileProxy() {
        bluetoothGattHolder.closeProfileProxy();
    }

    public void removeBond(BluetoothDevice device) {
        bluetoothGattHolder.removeBond(device);
    }

    public void startScan(UUID[] serviceUuids) throws GattNotInitializedException {
        bluetoothGattHolder.get().startScan();
    }

    public void stopScan() throws GattNotInitializedException {
        bluetoothGattHolder.get().stopScan();
    }

    public boolean connect(final BluetoothDevice bluetoothDevice, final boolean isAutoReconnect) throws GattNotInitializedException {
        return bluetoothGattHolder.get().connect(bluetoothDevice, isAutoReconnect);
    }

    public void cancelConnection(BluetoothDevice bluetoothDevice) throws GattNotInitializedException {
        bluetoothGattHolder.get().cancelConnection(bluetoothDevice);
    }

    public List<BluetoothDevice> getConnectedDevices() throws GattNotInitializedException {
        return bluetoothGattHolder.get().getConnectedDevices();
    }

    /**
     * Nulls the held gatt; the next command the loop runs gets GattNotInitializedException, which
     * stops the loop and drops the queue.
     */
    public void unRegisterApp() {
        bluetoothGattHolder.unregisterApp();
    }

    /**
     * Drops pending commands and the token, so a loop blocked on put goes on with the command it
     * had already taken.
     */
    public void reset() {
        queue.clear();
        notifyRunnable();
    }

    /**
     * Owns the one reference to the SDK gatt; null means not initialized.
     */
    private class BluetoothGattHolder {
        private BluetoothGatt bluetoothGatt;

        public BluetoothGatt get() throws GattNotInitializedException {
            if (!isInit()) {
                throw new GattNotInitializedException("BluetoothGatt is not initialized.");
            }
            return bluetoothGatt;
        }

        public boolean isInit() {
            return bluetoothGatt != null;
        }

        public void unregisterApp() {
            if (bluetoothGatt != null) {
                LOG.d("Un registered app from bluetooth gatt.");
                bluetoothGatt.unregisterApp();
                bluetoothGatt = null;
            }
        }

        public void registerApp(BluetoothGatt bluetoothGatt, BluetoothGattCallback gattCallback) {
            this.bluetoothGatt = bluetoothGatt;
            bluetoothGatt.unregisterApp();
            // The result is only logged; the client learns the outcome from onAppRegistered.
            boolean result = this.bluetoothGatt.registerApp(gattCallback);
            if (result) {
                LOG.d("Registered app to bluetooth gatt.");
            } else {
                LOG.d("Failed to register app to bluetooth gatt.");
            }
        }

        public void closeProfileProxy() {
            if (bluetoothGatt != null) {
                LOG.d("Closing bluetooth gatt");
                BluetoothGattAdapter.closeProfileProxy(BluetoothProfile.GATT, this.bluetoothGatt);
            }
            // The queue and the loop are stopped whether or not a gatt is held. Setting running
            // false before cancel(true) makes the interrupted loop exit instead of taking again.
            queue.clear();
            running = false;
            if (threadFuture != null && !threadFuture.isDone()) {
                threadFuture.cancel(true);
            }
        }

        public void removeBond(BluetoothDevice device) {
            if (bluetoothGatt != null) {
                bluetoothGatt.removeBond(device);
            }
        }
    }

    private void notifyRunnable() {
        // Empties the one-slot waitQueue, which releases the loop's blocked put.
        waitQueue.clear();

    }

    /**
     * Reply callbacks for queued commands empty the token first, then each callback is forwarded
     * unchanged to the client.
     */
    private class ProxyBluetoothGattCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback clientCallback;

        public ProxyBluetoothGattCallback(BluetoothGattCallback bluetoothGattCallback) {
            clientCallback = bluetoothGattCallback;
        }

        @Override
        public void onAppRegistered(int status) {
            if (0 == status) {
                LOG.i("App registered successfully.");
            } else {
                String error = "" + status;
                if (status == -115) {
                    error = "GATT ALREADY OPEN";
                }
                LOG.e("App did not register successfully!: " + error);
            }
            // The queue thread starts whatever the status; commands offered before registration
            // have been waiting in the queue. A running queue thread is left alone.
            synchronized (commandRunnable) {
                // A submitted run that has not finished while running is still false, for example
                // one queued behind another proxy's loop on the shared executor, is cancelled
                // before a new one is submitted.
                if (!running && threadFuture != null && !threadFuture.isDone()) {
                    threadFuture.cancel(true);
                }
                if (!running) {
                    LOG.d("Starting up queue thread.");
                    threadFuture = executorService.submit(commandRunnable);
                } else {
                    LOG.w("Tried to fire up the queue thread more than once :(");
                }
            }
            // The client is told the status only after the loop start has been handled.
            clientCallback.onAppRegistered(status);
        }

        @Override
        public void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Scan results, connection changes and characteristic notifications are not replies to
            // queued commands, so they are forwarded without touching the token.
            clientCallback.onScanResult(bluetoothDevice, rssi, scanRecord);
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice bluetoothDevice, int status, int newState) {
            clientCallback.onConnectionStateChange(bluetoothDevice, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothDevice bluetoothDevice, int status) {
            // Clearing before forwarding lets the next queued command proceed even if the client
            // callback is slow or throws.
            notifyRunnable();
            clientCallback.onServicesDiscovered(bluetoothDevice, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            notifyRunnable();
            clientCallback.onCharacteristicRead(bluetoothGattCharacteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
            notifyRunnable();
            clientCallback.onCharacteristicWrite(bluetoothGattCharacteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
            clientCallback.onCharacteristicChanged(bluetoothGattCharacteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            notifyRunnable();
            clientCallback.onDescriptorRead(bluetoothGattDescriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor bluetoothGattDescriptor, int status) {
            notifyRunnable();
            clientCallback.onDescriptorWrite(bluetoothGattDescriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothDevice bluetoothDevice, int status) {
            notifyRunnable();
            clientCallback.onReliableWriteCompleted(bluetoothDevice, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothDevice bluetoothDevice, int rssi, int status) {
            notifyRunnable();
            clientCallback.onReadRemoteRssi(bluetoothDevice, rssi, status);
        }
    }
}
