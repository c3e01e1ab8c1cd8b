/*
 * Runs the library example as a test. The host enables Bluetooth, puts a simulated armband paired
 * with PAIRING_KEY on the air, creates App, and drives the main looper until App sets done. App
 * starts scanning in its constructor and connects to the first device it discovers. On success it
 * subscribes itself to readArmbandInfo. done is set on a failed connection, when the info
 * completes, or when the info read fails. The finally block takes the armband off the air, waits
 * briefly for the link to drop and terminates the manager, even if the run failed.
 */
package com.fennotor.mobile.sdk.example;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.mobile.sdk.Armband;
import com.fennotor.mobile.sdk.BMLEArmbandManager;
import com.fennotor.mobile.sdk.ConnectionListener;
import com.fennotor.mobile.sdk.JawboneDevice;
import com.fennotor.mobile.sdk.ScanListener;
import com.fennotor.mobile.sdk.model.ArmbandInfo;
import com.fennotor.mobile.sdk.task.ConnectionResult;
import com.fennotor.mobile.sdk.task.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observer;

/**
 * The library's example, run under Robolectric as its Android host by the README's example
 * command. {@link App} is what an app writes: it starts BMLEArmbandManager, scans, connects to the
 * first armband it finds with its pairing key, and prints what readArmbandInfo returns. The host's
 * part, below, turns Bluetooth on, puts the simulated armband of stubs/armband on the air and keeps
 * the main looper running until the app is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ArmbandExample {

    /**
     * The same bytes pair the simulated armband and are passed to connectToDevice, so the two keys
     * match.
     */
    private static final byte[] PAIRING_KEY = "example-key-16by".getBytes();

    @Test
    public void run() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        SimulatedArmband armband = new SimulatedArmband("Core Armband", 12345, "00:11:22:33:44:55")
                .pairedWith(PAIRING_KEY);
        armband.setOnAir(true);
        App app = new App(RuntimeEnvironment.getApplication());
        try {
            // runMainLooperUntil returns true only if done was set within 20 s. A non-null info
            // shows the success path ran, not just a failure that also sets done.
            assertTrue(SimulatedArmband.runMainLooperUntil(app.done::get, 20000));
            assertNotNull(app.info);
        } finally {
            armband.setOnAir(false);
            // The result is ignored, so teardown goes on even if the link is still up after 2 s.
            SimulatedArmband.runMainLooperUntil(() -> !armband.isConnected(), 2000);
            app.manager.term();
        }
    }

    /** The app's side. */
    static final class App implements ScanListener, ConnectionListener, Observer<ArmbandInfo> {

        final AtomicBoolean done = new AtomicBoolean();
        final BMLEArmbandManager manager;
        /**
         * Volatile because it is written from the observer callback and read by the test thread.
         */
        volatile ArmbandInfo info;
        /**
         * compareAndSet keeps repeated discoveries during the 5-second scan from starting a second
         * connection.
         */
        private final AtomicBoolean connecting = new AtomicBoolean();

        App(Context context) {
            manager = new BMLEArmbandManager(context);
            manager.addConnectionListener(this);
            manager.scanForDevices(5000, this);
        }

        @Override
        public void discoveredDevice(JawboneDevice device) {
            if (connecting.compareAndSet(false, true)) {
                System.out.println("Found armband " + device.getSerialNumber() + "; connecting.");
                manager.connectToDevice(device, PAIRING_KEY, 10000);
            }
        }

        @Override
        public void deviceScanComplete(ScanResult result) {
            System.out.println("Scan: " + result.getStatus());
        }

        @Override
        public void connectionCompleted(ConnectionResult result) {
            System.out.println("Connection: " + result.getStatus());
            if (result.getStatus() == ConnectionResult.ConnectionStatus.SUCCESS) {
                result.getArmband().readArmbandInfo().subscribe(this);
            } else {
                // After a failed connection no info read follows, so done is set here or the
                // looper would run to its timeout.
                done.set(true);
            }
        }

        @Override
        public void onDisconnect(Armband armband) {
        }

        @Override
        public void onNext(ArmbandInfo info) {
            this.info = info;
            System.out.println("Armband info: " + info);
        }

        @Override
        public void onCompleted() {
            done.set(true);
        }

        @Override
        public void onError(Throwable error) {
            System.out.println("Reading the armband info failed: " + error);
            done.set(true);
        }
    }
}
