/*
 * The one piece of state is ON_AIR, a static list of every armband put on the air, which stop
 * empties after taking each one off. startManager must come before scan or connect; connect runs
 * scan and then connectResult, each with its own assertion message. Every wait goes through await,
 * which runs the main looper until a condition holds. Each helper that waits fails the test with
 * an assertion when its time runs out.
 */
package com.fennotor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.mobile.sdk.task.ConnectionResult;
import com.fennotor.mobile.sdk.task.ScanResult;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the tests that talk to the simulated armband the way an app does: start
 * BMLEArmbandManager with Bluetooth on ({@link #startManager()}), put an armband on the air
 * ({@link #armband(long)}, or {@link #onAir} for one built by hand), scan and connect to it
 * ({@link #connect}, or {@link #connectResult} for the ConnectionResult of one attempt), wait while
 * the main looper runs as the host's would ({@link #await}), and undo it all after the test
 * ({@link #stop}). Call them on the test thread.
 */
public final class ArmbandTestSupport {

    /** The pairing key of the armbands that {@link #armband(long)} puts on the air. */
    public static final byte[] KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Static, so it outlives a single test; only stop clears it.
     */
    private static final List<SimulatedArmband> ON_AIR = new CopyOnWriteArrayList<>();

    private ArmbandTestSupport() {
    }

    /** Turns Bluetooth on and starts the manager; returns once it is ready. */
    public static BMLEArmbandManager startManager() throws InterruptedException {
        // Bluetooth is turned on before the manager is built, so the manager starts with the
        // adapter enabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        BMLEArmbandManager manager = new BMLEArmbandManager(RuntimeEnvironment.getApplication());
        // A non-null device cache within 5 s is taken as the sign the manager is ready.
        assertTrue("manager ready", await(() -> manager.getDeviceCache() != null, 5000));
        return manager;
    }

    /** A "Core Armband" with this serial number, paired with {@link #KEY}, on the air. */
    public static SimulatedArmband armband(long serialNumber) {
        // The address ends in the low three bytes of the serial, in hex. For example, 50501 is
        // 0xC545, which gives 00:11:22:00:C5:45. Serials that agree in their low 24 bits get the
        // same address.
        String address = String.format("00:11:22:%02X:%02X:%02X", (serialNumber >> 16) & 0xFF,
                (serialNumber >> 8) & 0xFF, serialNumber & 0xFF);
        return onAir(new SimulatedArmband("Core Armband", serialNumber, address).pairedWith(KEY));
    }

    /** Puts the armband on the air until {@link #stop}. */
    public static SimulatedArmband onAir(SimulatedArmband armband) {
        // Listed so that stop takes it off the air again.
        ON_AIR.add(armband);
        armband.setOnAir(true);
        return armband;
    }

    /** Scans until the armband is seen, connects with the key and returns the connected armband. */
    public static BMLEArmband connect(BMLEArmbandManager manager, SimulatedArmband armband, byte[] key)
            throws InterruptedException {
        ConnectionResult result = connectResult(manager, scan(manager, armband), key);
        // Any status other than SUCCESS fails the test here, so callers only ever get a connected
        // armband.
        assertEquals(ConnectionResult.ConnectionStatus.SUCCESS, result.getStatus());
        return (BMLEArmband) result.getArmband();
    }

    /** Scans (2 s at most) until the manager reports the armband, and returns its device. */
    public static JawboneDevice scan(BMLEArmbandManager manager, SimulatedArmband armband) throws InterruptedException {
        AtomicReference<JawboneDevice> found = new AtomicReference<>();
        String address = armband.getDevice().getAddress();
        // Nothing here stops the scan once the armband is found. The helper returns as soon as the
        // device is seen, and the scan's completion report is ignored.
        manager.scanForDevices(2000, new ScanListener() {
            public void discoveredDevice(JawboneDevice device) {
                if (address.equals(device.getMacAddress())) {
                    // Matching is by MAC address; compareAndSet keeps the first report if the
                    // device is seen again.
                    found.compareAndSet(null, device);
                }
            }

            public void deviceScanComplete(ScanResult result) {
            }
        });
        // The wait gives the 2 s scan one further second.
        assertTrue("armband seen", await(() -> found.get() != null, 3000));
        return found.get();
    }

    /** Connects to the device and returns the first ConnectionResult the manager reports. */
    public static ConnectionResult connectResult(BMLEArmbandManager manager, JawboneDevice device, byte[] key)
            throws InterruptedException {
        AtomicReference<ConnectionResult> result = new AtomicReference<>();
        ConnectionListener listener = new ConnectionListener() {
            public void connectionCompleted(ConnectionResult r) {
                result.compareAndSet(null, r);
            }

            public void onDisconnect(Armband armband) {
            }
        };
        // The listener is added before connectToDevice so an early result is not missed, and
        // removed afterwards so later results do not reach it.
        manager.addConnectionListener(listener);
        manager.connectToDevice(device, key, 5000);
        // connectToDevice is given 5 s, and the wait allows 10 s for its result.
        assertTrue("connection result", await(() -> result.get() != null, 10000));
        manager.removeConnectionListener(listener);
        return result.get();
    }

    /** Keeps the main looper running until the condition holds or the time is up. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        return SimulatedArmband.runMainLooperUntil(condition, timeoutMillis);
    }

    /** Takes every armband of {@link #onAir} off the air and terminates the manager. */
    public static void stop(BMLEArmbandManager manager) {
        // Each armband is taken off the air and given up to 2 s to drop its connection. A timeout
        // here does not fail the test.
        for (SimulatedArmband armband : ON_AIR) {
            armband.setOnAir(false);
            try {
                await(() -> !armband.isConnected(), 2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then carries on with the remaining armbands and the
                // manager.
                Thread.currentThread().interrupt();
            }
        }
        ON_AIR.clear();
        // A null manager is allowed, for tests that terminate it themselves.
        if (manager != null) {
            manager.term();
        }
    }
}
