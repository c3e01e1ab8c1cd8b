/*
 * Manages the scanning, connecting, pairing and automatic reconnection of armbands over an LE
 * service, and keeps the current connection state and its listeners. The constructor registers
 * with the event bus and for Bluetooth adapter broadcasts, then initializes the service manager.
 * The service arrives later through serviceReady, and until then scans and serial-number connects
 * report that the service is not ready. A scan starts the LE service scan and schedules a stop
 * task whose future marks the scan as running; found devices pass through the scan handler and the
 * device cache to the current scan listener. Connects go through connect(), which holds
 * connectLock so only one connection opens at a time, and bus events then set or clear bmleArmband
 * and notify the connection listeners.
 */
package com.fennotor.mobile.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.fennotor.android.utils.LogLevel;
import com.fennotor.android.utils.Logger;
import com.fennotor.mobile.collector.CollectorFactory;
import com.fennotor.mobile.le.api.DataHandler;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.fennotor.mobile.le.api.LEMessage;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.le.api.LEServiceManager;
import com.fennotor.mobile.le.bus.BusProvider;
import com.fennotor.mobile.le.bus.ServiceManageInitializedEvent;
import com.fennotor.mobile.le.bus.ServiceManageNotInitializedEvent;
import com.fennotor.mobile.le.impl.android.LEUtils;
import com.fennotor.mobile.sdk.bus.GeckoDeviceEvent;
import com.fennotor.mobile.sdk.bus.PairRequest;
import com.fennotor.mobile.sdk.bus.PairingConfirmationTimeout;
import com.fennotor.mobile.sdk.listener.PairingListener;
import com.fennotor.mobile.sdk.model.SerialNumber;
import com.fennotor.mobile.sdk.task.ConnectionResult;
import com.fennotor.mobile.sdk.task.ScanResult;
import com.fennotor.utils.LEMessageUtil;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation class for the ArmbandManager interface.
 *
 */
public final class BMLEArmbandManager implements ArmbandManager {

    private static final Logger LOG = Logger.getInstance(BMLEArmbandManager.class);

    /** The action of the initialization intent that is broadcast from this class once the LEService is ready. */
    public static final String DEVICE_MANAGER_READY = "com.fennotor.mobile.sdk.le.DEVICE_MANAGER_READY";

    /**
     * Length in milliseconds of the scan used to find an armband by serial number: 15000 ms is 15
     * seconds.
     */
    private static final long FIND_ARMBAND_TIMEOUT = 15000L;

    /**
     * Cleared by term(); nothing else shown here reads it.
     */
    private static BMLEArmbandManager INSTANCE;

    /**
     * Copy-on-write, so each notify loop walks a snapshot, and a listener may add or remove
     * listeners from inside its callback without a ConcurrentModificationException.
     */
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final LEServiceManager leServiceManager;
    /**
     * A single thread, so queued connect requests and reconnect tasks run one at a time in the
     * order they were submitted.
     */
    private final ScheduledExecutorService defaultTaskExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the delayed stop task of each scan, separate from the connect thread.
     */
    private final ScheduledExecutorService futureTaskScheduler = Executors.newScheduledThreadPool(3);
    private final Context context;
    /**
     * The listener of the running scan; scanHandler, handleDeviceFound and stopScan read this
     * field.
     */
    private ScanListener scanListener;
    private PairingListener pairingListener;
    /**
     * Stays null until serviceReady runs; isLeServiceReady tests exactly this.
     */
    private LEService leService;
    private DeviceCache deviceCache;
    /**
     * Non-null means an armband is connected, and connect() refuses new requests while it is set.
     */
    private BMLEArmband bmleArmband;
    /**
     * Set on each CONNECTED event and never cleared on disconnect, so isAutoConnecting and
     * cancelAutoConnect still refer to the last connected device.
     */
    private JawboneDevice currentDevice;
    /**
     * Non-null means a scan counts as running; stopLeScan clears it.
     */
    private ScheduledFuture<?> stopScanFuture;
    /**
     * Guards mOpeningConnection together with the check-and-start in connect() and the handling of
     * device events.
     */
    private final Object connectLock = new Object();

    /**
     * The serial number and pairing key of the last connect attempt, kept so the reconnect task
     * can connect again after Bluetooth comes back.
     */
    private String mLastDeviceSerialNumber;
    private byte[] mLastDevicePairingKey;
    /**
     * Armed when Bluetooth goes off while a last serial number and key are known; cleared when a
     * connect starts or the reconnect task fires.
     */
    private boolean mAutoReconnectEnabled;
    /**
     * Set and cleared by the discovery broadcasts; the reconnect task waits while it is true.
     */
    private boolean mBluetoothDiscoveryInProgress;
    /**
     * True from the moment a connect or pair is issued until a device event or a disconnect
     * arrives.
     */
    private boolean mOpeningConnection;

    /**
     * Initializes the BMLEArmbandManager, which is the central part of the SDK responsible for Armband related
     * operations such as scanning for devices and connecting to FennoTor Armbands.
     * @param context the current context.
     */
    public BMLEArmbandManager(final Context context) {
        // Sets the logger's level to WARN for the whole process.
        Logger.setLogLevel(LogLevel.WARN);
        LOG.d("Initializing the LEService.");
        // Registered before initialize(), so an initialized event posted by the service manager
        // reaches serviceReady.
        BusProvider.getInstance().register(this);
        this.leServiceManager = new LEServiceManager(context);
        this.context = context;

        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver drives auto-reconnect and the discovery flag; term() unregisters it.
        this.context.registerReceiver(receiver, filter);
        this.leServiceManager.initialize();
    }

    /**
     * This method is dispatched once the LEService has been initialized.
     * @param event the service ready event.
     */
    @Subscribe
    public void serviceReady(final ServiceManageInitializedEvent event) {
        LOG.d("LEService is initialized: " + event.getClass().getSimpleName());
        // From here on scans and connects are accepted, because the device cache and the scan
        // handler depend on this service.
        this.leService = event.getService();
        this.deviceCache = new DeviceCache(leService);
        // Tells the application through a broadcast that the manager can be used.
        context.sendBroadcast(new Intent(DEVICE_MANAGER_READY));
    }

    /**
     * Handles the case where the ServiceManager loses its state initialized (or has lost its binding to the LEService).
     * @param event the unset event.
     */
    @Subscribe
    public void serviceDisconnected(final ServiceManageNotInitializedEvent event) {
        // leService and deviceCache are left as they are, so the ready checks still pass after
        // this event.
        LOG.d("LEService has been disconnected.");
    }

    @Override
    public void scanForDevices(final long duration, final ScanListener scanListener) {
        // The listener is stored only when the scan starts, so a rejected call leaves the running
        // scan's listener in place. The scan handler delivers discoveries to the stored listener.
        if (!isLeServiceReady()) {
            LOG.d("LE service is not ready.");
            // The checks run in order (service, Bluetooth, running scan), and each failure goes
            // straight to the listener that was passed in.
            scanListener.deviceScanComplete(ScanResult.LE_NOT_INITIALIZED);
        } else if (!isBluetoothEnabled()) {
            scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.NO_BLUETOOTH_ENABLED));
        } else if (stopScanFuture != null) {
            LOG.w("A scan is already running... - aborting");
            scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.SCAN_ALREADY_RUNNING));
        } else {
            setScanListener(scanListener);
            try {
                deviceCache.clearCache();
                leService.scan(true);
            } catch (GattNotInitializedException e) {
                LOG.w(e, "Gatt is not initialized.  Unable to perform device scan.");
                // The stored listener has already been replaced, but stopScanFuture stays null, so
                // the next scan may start.
                scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.LE_NOT_INITIALIZED));
                return;
            }

            // Scheduling this stop task is what makes scanForDevices see a scan as running. It is
            // not scheduled when the scan start above threw.
            stopScanFuture = futureTaskScheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // The stop task clears stopScanFuture through stopLeScan, then reports to the
                    // listener passed to this call, because the parameter shadows the field; for
                    // example, a duration of 15000 ends the scan after 15 s unless stopScan
                    // cancels it first.
                    stopLeScan();
                    if (scanListener != null) {
                        scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.COMPLETED_ON_TIMEOUT));
                    }
                }
            }, duration, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void stopScan() {
        if (stopScanFuture != null) {
            LOG.d("Canceling the scan future.");
            // cancel(true) returns false once the timeout task has run or was already cancelled,
            // so ABORTED goes to the stored listener only while the timeout is still pending.
            if (stopScanFuture.cancel(true) && scanListener != null) {
                scanListener.deviceScanComplete(new ScanResult(ScanResult.Status.ABORTED));
            }
        }
        // Called even when no scan future exists, so the LE scan is stopped anyway; stopLeScan
        // does nothing while the service is not ready.
        stopLeScan();
    }

    private synchronized void stopLeScan() {
        if (!isLeServiceReady()) {
            return;
        }
        try {
            leService.scan(false);
            // Cleared only if scan(false) succeeds; if it throws, the scan still counts as running
            // and later scans get SCAN_ALREADY_RUNNING.
            stopScanFuture = null;
        } catch (GattNotInitializedException e) {
            LOG.e(e, "Scan could not be stopped.");
        }
    }

    @Override
    public boolean connectToDevice(final JawboneDevice geckoDevice, final byte[] pairingKey,
                                final long timeout) {
        if (geckoDevice == null) {
            throw new IllegalArgumentException("GeckoDevice reference must be provided.");
        }

        // True means only that the request was queued; the outcome reaches the connection
        // listeners later.
        boolean connecting = true;
        if (!isBluetoothEnabled()) {
            notifyConnectListeners(ConnectionResult.BLUETOOTH_DISABLED);
            connecting = false;
        } else {
            // The current armband is disconnected and cleared first, so connect() below takes the
            // request.
            disconnectCurrentArmband();
            // Stops any scan in progress; when this call comes from a scan listener, that listener
            // receives ABORTED.
            stopScan();

            LOG.d("Processing connect request for: " + geckoDevice);
            // Connects run on the single-thread executor, and connect()'s return value is dropped,
            // so a refused request is only logged or reported through the listeners.
            defaultTaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        connect(geckoDevice, pairingKey, timeout, false);
                    } catch (GattNotInitializedException e) {
                        LOG.e(e, "Gatt not initialized.  Unable to process connect.");
                        notifyConnectListeners(new ConnectionResult(e));
                    }
                }
            });
        }
        return connecting;
    }

    @Override
    public boolean connectToDevice(final SerialNumber serialNumber, final byte[] pairingKey, final long connectTimeout) {
        if (serialNumber == null || !serialNumber.isValid()) {
            throw new IllegalArgumentException("A valid serial number is required.");
        }

        // True means a direct connect was queued or a finding scan was requested; it says nothing
        // about the outcome.
        boolean connecting = true;
        if (!isBluetoothEnabled()) {
            notifyConnectListeners(ConnectionResult.BLUETOOTH_DISABLED);
            connecting = false;
        } else if (!isLeServiceReady()) {
            notifyConnectListeners(ConnectionResult.LE_SERVICE_NOT_READY);
            connecting = false;
        } else {
            // The current armband is dropped before the lookup, so the direct connect below finds
            // bmleArmband already cleared.
            disconnectCurrentArmband();
            // Looks the device up in the cache by its serial string; a device from an earlier scan
            // is connected without a new scan.
            final JawboneDevice cachedDevice = deviceCache.getGeckoDevice(serialNumber.getValue());
            if (cachedDevice != null) {
                LOG.d("Device for serial number " + serialNumber + " was found in cache.  Issuing direct connect.");
                connecting = connectToDevice(cachedDevice, pairingKey, connectTimeout);
            } else {
                LOG.d("Processing connect request for serialNumber = " + serialNumber);
                final AtomicBoolean deviceFound = new AtomicBoolean(false);
                // Otherwise scans for up to FIND_ARMBAND_TIMEOUT and connects to the first device
                // whose serial matches.
                scanForDevices(FIND_ARMBAND_TIMEOUT, new ScanListener() {
                    public synchronized void discoveredDevice(final JawboneDevice geckoDevice) {
                        // deviceFound is set before connectToDevice, so later matches are skipped;
                        // connectToDevice then stops this scan, which delivers ABORTED here, and
                        // that status reports nothing.
                        if (geckoDevice.getSerialNumber().equals(serialNumber.getValue()) && !deviceFound.get()) {
                            LOG.d("Found a matching device with serial # " + geckoDevice.getSerialNumber() + " device already found? " + deviceFound.get());
                            deviceFound.set(true);
                            connectToDevice(geckoDevice, pairingKey, connectTimeout);
                        }
                    }

                    public synchronized void deviceScanComplete(final ScanResult result) {
                        // Only a timeout with no match (deviceNotFound) or disabled Bluetooth
                        // reach the listeners; ABORTED, LE_NOT_INITIALIZED and
                        // SCAN_ALREADY_RUNNING give no connection result.
                        if (!deviceFound.get() && result.getStatus() == ScanResult.Status.COMPLETED_ON_TIMEOUT) {
                            notifyConnectListeners(ConnectionResult.deviceNotFound(serialNumber));
                        } else if (result.getStatus() == ScanResult.Status.NO_BLUETOOTH_ENABLED){
                            notifyConnectListeners(ConnectionResult.BLUETOOTH_DISABLED);
                        }
                    }
                });
            }
        }
        return connecting;
    }

    @Override
    public boolean pairWithClosestArmband(final byte[] pairingKey, final long scanTimeout, final long pairTimeout) {
        if (pairingListener == null) {
            throw new IllegalStateException("Pairing listener cannot be null.");
        }

        // This method blocks its caller for scanTimeout milliseconds, and it returns true even
        // when no device is found; that case is reported through noDeviceFound.
        boolean pairing = true;
        if (!isBluetoothEnabled()) {
            notifyConnectListeners(ConnectionResult.BLUETOOTH_DISABLED);
            pairing = false;
        } else {
            disconnectCurrentArmband();
            // An active auto connect is cancelled first, so connect() below isn't rejected with
            // CONNECTION_REJECTED_AUTO_CONNECT_ACTIVE.
            cancelAutoConnect();

            // Synchronized because the scan handler adds devices from another thread while this
            // thread waits.
            final Set<GeckoDevice> devicesFoundInPairingMode = Collections.synchronizedSet(new HashSet<GeckoDevice>());
            try {
                // The scan starts on the executor while this thread sleeps through the same
                // period.
                defaultTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        scanForDevices(scanTimeout, new ScanListener() {
                            @Override
                            public void discoveredDevice(JawboneDevice geckoDevice) {
                                if (geckoDevice instanceof GeckoDevice && ((GeckoDevice) geckoDevice).isPairingMode()) {
                                    LOG.d("Found armband in pairing mode: " + geckoDevice + ". Connecting...");
                                    devicesFoundInPairingMode.add((GeckoDevice) geckoDevice);
                                }
                            }

                            @Override
                            public void deviceScanComplete(ScanResult result) {
                                LOG.d("Scan is complete. ScanResult:" + result);
                            }
                        });
                    }
                });

                LOG.d("Let's wait for " + scanTimeout + " millis and see how many armbands we can find.");
                // For example, a scanTimeout of 5000 waits 5 s; devices reported after this point
                // are not considered.
                Thread.sleep(scanTimeout);

                LOG.d("Ok, these are the armbands in pairing mode: " + devicesFoundInPairingMode);

                // Picks the strongest signal among the devices seen in pairing mode; an empty set
                // gives null.
                GeckoDevice closestArmband = getClosestArmband(devicesFoundInPairingMode);
                LOG.d("The closest armband is " + closestArmband);

                if (closestArmband == null) {
                    // Checked again because the listener may have been cleared during the sleep.
                    if (pairingListener != null) {
                        pairingListener.noDeviceFound();
                    } else {
                        LOG.w("Pair process was attempted with no pairing listener registered.");
                    }
                } else {
                    stopScan();

                    LOG.d("Processing connect (and pair) request for: " + closestArmband);
                    try {
                        // Runs on the calling thread, not the executor; pair=true makes connect()
                        // call pair() rather than connect().
                        connect(closestArmband, pairingKey, pairTimeout, true);
                    } catch (GattNotInitializedException e) {
                        LOG.w(e, "Gatt is not initialized.  Unable to attempt pair process.");
                        notifyConnectListeners(new ConnectionResult(e));
                    }
                }
            } catch (InterruptedException e) {
                LOG.e(e, "Error waiting for the pairing to finish");
                // Restores the interrupt flag the sleep cleared, so callers can still see it.
                Thread.currentThread().interrupt();
                pairing = false;
            } finally {
                // Runs on every path, including no device found and interruption; with no future
                // left it only stops the LE scan.
                stopScan();
            }
        }

        return pairing;
    }

    private GeckoDevice getClosestArmband(Collection<GeckoDevice> devicesFoundInPairingMode) {
        GeckoDevice closestArmband = null;

        // Find the armband with the strongest signal
        if (devicesFoundInPairingMode != null && !devicesFoundInPairingMode.isEmpty()) {
            for (GeckoDevice armband : devicesFoundInPairingMode) {
                // A higher RSSI is a stronger signal: -60 beats -75. On equal values the first
                // device iterated wins.
                if (closestArmband == null || closestArmband.getRssi() < armband.getRssi()) {
                    closestArmband = armband;
                }
            }
        }

        return closestArmband;
    }

    @Override
    public void disconnect(final Armband armband) {
        // Only issues the disconnect; the armband state is cleared when the DISCONNECTED event
        // arrives. A null armband is ignored.
        if (armband != null) {
            try {
                armband.getGeckoDevice().disconnect();
            } catch (GattNotInitializedException e) {
                LOG.w(e, "Failed to issue disconnect - GATT not initialized.");
            }
        }
    }

    private void disconnectCurrentArmband() {
        if (this.bmleArmband != null) {
            LOG.d("Disconnecting from currently connected armband [" + bmleArmband + "]");
            try {
                this.bmleArmband.getGeckoDevice().disconnect();
                // The listeners are told now and bmleArmband cleared, so a connect that follows
                // does not wait for the DISCONNECTED event.
                onDeviceDisconnected(currentDevice);
            } catch (GattNotInitializedException e) {
                LOG.w(e, "Attempted to disconnect whenever the GATT was not initialized.");
            }
        } else if (isAutoConnecting()) {
            cancelAutoConnect();
        } else {
            LOG.d("No active armband connection found.");
        }
    }

    /**
     * Undoes the constructor's receiver and bus registrations and shuts down the service manager
     * and collectors. shutdownNow drops pending stop-scan and reconnect tasks, so the instance
     * cannot be used again afterwards.
     */
    public void term() {
        LOG.d("Shutting down LEService ");
        this.context.unregisterReceiver(receiver);
        this.leServiceManager.shutdown();

        // Shutdown the CollectorFactory
        CollectorFactory.shutdown();

        BusProvider.getInstance().unregister(this);
        defaultTaskExecutor.shutdownNow();
        futureTaskScheduler.shutdownNow();
        INSTANCE = null;
    }

    private boolean isLeServiceReady() {
        return leService != null;
    }

    @Override
    public BMLEArmband getArmband() {
        return bmleArmband;
    }

    public void setScanListener(final ScanListener scanListener) {
        this.scanListener = scanListener;
        // The handler is attached only once the service exists; scanForDevices calls this only
        // after that check.
        if (this.leService != null) {
            this.leService.setDeviceListHandler(scanHandler);
        }
    }

    /**
     * The field is cleared before stopScan, so the ABORTED result is not delivered to any
     * listener.
     */
    public void removeScanListener() {
        scanListener = null;
        stopScan();
    }

    @Override
    public void addConnectionListener(final ConnectionListener listener) {
        // Duplicates are detected with equals and ignored, so each listener is notified once.
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    @Override
    public void removeConnectionListener(final ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    @Override
    public void setPairingListener(final PairingListener pairingListener) {
        this.pairingListener = pairingListener;
    }

    @Override
    public void clearPairingListener() {
        this.pairingListener = null;
    }

    private void notifyConnectListeners(final ConnectionResult result) {
        for (final ConnectionListener listener : connectionListeners) {
            listener.connectionCompleted(result);
        }
    }

    private void notifyDisconnect(final BMLEArmband armband) {
        for (final ConnectionListener listener : connectionListeners) {
            listener.onDisconnect(armband);
        }
    }

    /**
     * Notifies the pairing listener that an armband has been found in pairing mode.
     * @param pairRequest the event.
     */
    @Subscribe
    public void onPairRequested(final PairRequest pairRequest) {
        if (pairingListener != null) {
            pairingListener.onDeviceFoundInPairingMode(pairRequest.getGeckoDevice());
        } else {
            LOG.e("Pairing request received, but no listener is registered.");
        }

    }

    /**
     * Notifies the pairing listener that an armband user confirmation to pair the device has timed out.
     * @param pairingConfirmationTimeout the event.
     */
    @Subscribe
    public void onPairingConfirmationTimeout(final PairingConfirmationTimeout pairingConfirmationTimeout) {
        if (pairingListener != null) {
            pairingListener.confirmationTimeout(pairingConfirmationTimeout.getGeckoDevice());
        } else {
            LOG.e("Pair timed out, but no listener is registered.");
        }
    }

    /**
     * Invoked when a geck device is changed in state.  This could be if the device has been connected or disconnected
     * (or if an error occurred upon connecting). This could be because the user disconnected the device or because
     * Android lost the connection to the device naturally.
     * @param evt the event that holds information about the state of the device including error conditions.
     */
    @Subscribe
    public void onConnectionComplete(GeckoDeviceEvent evt) {
        synchronized (connectLock) {
            // Any event ends the opening phase, so a later connect can proceed; this runs under
            // connectLock, so it cannot interleave with the check in connect().
            this.mOpeningConnection = false;
            switch (evt.getEventType()) {
                case CONNECTED:
                    LOG.d("A gecko armband has been connected and is ready for interactions." + evt);
                    onDeviceConnected(evt.getGeckoDevice());
                    break;
                case DISCONNECTED:
                    onDeviceDisconnected(evt.getGeckoDevice());
                    break;
                default:
                    // Every other event type is an error, and getErrorResult maps it to a
                    // connection result.
                    notifyConnectListeners(getErrorResult(evt));
                    break;
            }
        }
    }

    private void onDeviceConnected(JawboneDevice geckoDevice) {
        // The device is passed both as the device and as the last constructor argument; the
        // armband mode comes from getArmbandMode.
        this.bmleArmband = new BMLEArmband(geckoDevice, getArmbandMode(geckoDevice), leService, geckoDevice);
        this.currentDevice = geckoDevice;
        notifyConnectListeners(new ConnectionResult(bmleArmband));
    }

    private void onDeviceDisconnected(JawboneDevice geckoDevice) {
        LOG.d("Device has been disconnected: " + geckoDevice);
        // Also ends an opening connection when called directly rather than from an event.
        this.mOpeningConnection = false;
        if (this.bmleArmband != null) {
            LOG.d("Cleaning up connection state of device " + geckoDevice + " which maps to armband " + bmleArmband);
            bmleArmband.onRemoteDeviceDisconnected();
            notifyDisconnect(bmleArmband);

            // With Bluetooth off, reconnect is armed only if a serial number and key were saved by
            // an earlier connect.
            if (!isBluetoothEnabled()) {
                LOG.d("Device probably disconnected because the Bluetooth was disabled.  Enabling auto reconnect.");
                mAutoReconnectEnabled = (mLastDeviceSerialNumber != null && mLastDevicePairingKey != null);
            }
            LOG.d("Let's set bmleArmband to null, once it reconnects it will be assigned to a new instance.");
            // Cleared so that connect() accepts the next request.
            bmleArmband = null;
        } else {
            LOG.w("A device disconnected from a GeckoDevice " + geckoDevice + " but our bmleArmband is null");
        }
    }

    private boolean connect(JawboneDevice geckoDevice, byte[] pairingKey, long timeout, boolean pair) throws GattNotInitializedException {
        boolean connecting = false;
        // While the last device auto connects, every request is rejected and the listeners are
        // told why.
        if (isAutoConnecting()) {
            LOG.d("An auto connect is in progress.");
            notifyConnectListeners(new ConnectionResult(ConnectionResult.ConnectionStatus.CONNECTION_REJECTED_AUTO_CONNECT_ACTIVE));
        } else {
            LOG.d("mOpeningConnection=" + mOpeningConnection + " Current bmleArmband: " + bmleArmband);
            synchronized (connectLock) {
                // Only one attempt at a time: with a connect pending or an armband present, the
                // request is logged and returns false, and no listener is notified.
                if (!mOpeningConnection && bmleArmband == null) {
                    connecting = true;
                    mOpeningConnection = true;
                    // A new connect cancels any pending auto reconnect and replaces the saved
                    // serial and key.
                    mAutoReconnectEnabled = false;
                    mLastDeviceSerialNumber = geckoDevice.getSerialNumber();
                    mLastDevicePairingKey = pairingKey;
                    if (pair) {
                        geckoDevice.pair(pairingKey, timeout);
                    } else {
                        geckoDevice.connect(pairingKey, timeout);
                    }
                } else {
                    LOG.i("Ignoring connect request - a connect is already in progress or a device is connected. BMLEArmband:" + bmleArmband);
                }
            }
        }
        return connecting;
    }

    @Override
    public DeviceCache getDeviceCache() {
        return deviceCache;
    }

    private boolean isAutoConnecting() {
        // Relies on currentDevice, which is kept after disconnects, so the last connected device
        // still decides this.
        return currentDevice != null && currentDevice.isAutoConnectEnabled();
    }

    private ConnectionResult getErrorResult(GeckoDeviceEvent evt) {
        ConnectionResult result;
        switch (evt.getConnectionErrorType()) {
            case PAIR_REQUIRED:
                result = new ConnectionResult(ConnectionResult.ConnectionStatus.PAIR_REQUIRED);
                break;
            case INVALID_PAIRING_KEY:
                result = new ConnectionResult(ConnectionResult.ConnectionStatus.INVALID_PAIRING_KEY);
                break;
            case CONNECTION_TIMED_TIMEOUT:
                result = new ConnectionResult(ConnectionResult.ConnectionStatus.TIMED_OUT);
                break;
            default:
                // Error types that are not mapped are wrapped in a Throwable whose message is the
                // type, a colon and the event message.
                result = new ConnectionResult(new Throwable(evt.getConnectionErrorType() + ": " + evt.getMessage()));
        }
        return result;
    }

    private Armband.ArmbandMode getArmbandMode(JawboneDevice geckoDevice) {
        switch (geckoDevice.getDeviceMode()) {
            // Only RECOVERY maps to its own mode; every other device mode counts as NORMAL.
            case RECOVERY: return Armband.ArmbandMode.RECOVERY;
            default:
                return Armband.ArmbandMode.NORMAL;
        }
    }

    private DataHandler scanHandler = new DataHandler() {
        @Override
        public void handleMessage(Message msg, boolean autoConnect) {
            // Only MSG_GATT_DEVICE_FOUND messages are read as scan results, and all others are ignored.
            if ((scanListener != null) && (msg.what == LEMessage.MSG_GATT_DEVICE_FOUND)) {
                byte[] deviceScanRecord = LEMessageUtil.getScanRecord(msg.getData());
                BluetoothDevice bluetoothDevice = LEMessageUtil.getDevice(msg.getData());
                // Bundle.getInt returns 0 when the RSSI extra is missing.
                int rssi = msg.getData().getInt(LEMessage.EXTRA_RSSI);
                handleDeviceFound(deviceScanRecord, bluetoothDevice, rssi);
            } else if (scanListener == null) {
                LOG.d("Scan listener is NULL :(");
            }
        }
    };

    private void handleDeviceFound(byte[] scanRecord, BluetoothDevice device, int rssi) {
        // The cache parses the scan record; a null result is not passed to the listener.
        JawboneDevice geckoDevice = deviceCache.updateCache(device, scanRecord, rssi);
        if (geckoDevice != null) {
            LOG.d("Found this Gecko device: " + geckoDevice);
            // Reads the field again, which scanHandler checked just before.
            scanListener.discoveredDevice(geckoDevice);
        }
    }

    @Override
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            LOG.d("Bluetooth state=" + LEUtils.getAdapterStateAsString(adapter.getState()));
            // Enabled means any adapter state that LEUtils does not treat as off; a device without
            // an adapter gives false.
            return !LEUtils.isAdapterOff(adapter.getState());
        }

        return false;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Reconnect waits 5 s after Bluetooth comes on, then gives the serial-number connect a 15
        // s timeout.
        private static final long RECONNECT_DELAY = 5000L;
        private static final long CONNECT_TIMEOUT = 15000L;

        private synchronized void onBluetoothAdapterStateChanged(int state) {
            if (state == BluetoothAdapter.STATE_OFF) {
                cancelAutoConnect();
                // The OR keeps a reconnect that was already armed, and also arms one if a last
                // serial and key are known.
                mAutoReconnectEnabled = (mAutoReconnectEnabled || (mLastDeviceSerialNumber != null && mLastDevicePairingKey != null));
                LOG.d("Bluetooth has been disabled, mAutoReconnectEnabled: " + mAutoReconnectEnabled);
                // No DISCONNECTED event is waited for here: the armband is cleaned up, the
                // listeners are told and bmleArmband is cleared, so the next connect proceeds.
                onDeviceDisconnected(currentDevice);
                deviceCache.clearCache();
            } else if (mAutoReconnectEnabled && (state == BluetoothAdapter.STATE_ON)) {
                scheduleReconnect(RECONNECT_DELAY, CONNECT_TIMEOUT);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as -1, which matches neither STATE_OFF nor STATE_ON, so it
                // changes nothing.
                onBluetoothAdapterStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                LOG.d("Discovery started.");
                mBluetoothDiscoveryInProgress = true;
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                LOG.d("Discovery finished.");
                mBluetoothDiscoveryInProgress = false;
            }
        }
    };

    private void scheduleReconnect(final long delay, final long connectTimeout) {
        defaultTaskExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // While discovery runs, the task reschedules itself with the same delay, for
                // example every 5 s until discovery finishes.
                if (mBluetoothDiscoveryInProgress) {
                    LOG.d("Delaying reconnect request... bluetooth discovery is in progress.");
                    scheduleReconnect (delay, connectTimeout);
                } else if (mAutoReconnectEnabled) {
                    LOG.d("Reconnecting to device: " + mLastDeviceSerialNumber);
                    // Cleared before connecting, so each arming gives only one reconnect attempt.
                    mAutoReconnectEnabled = false;
                    // Goes through the serial-number path, which uses the cache or a finding scan
                    // of up to 15 s.
                    connectToDevice(new SerialNumber(mLastDeviceSerialNumber), mLastDevicePairingKey, connectTimeout);
                } else {
                    LOG.d("mAutoReconnectEnabled = " + mAutoReconnectEnabled);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void cancelAutoConnect() {
        // Only cancels when the last connected device reports auto connect enabled.
        if (currentDevice != null && currentDevice.isAutoConnectEnabled()) {
            LOG.d("Canceling auto connect.");
            currentDevice.cancelAutoConnect();
        }
    }
}
