package com.fennotor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.mobile.sdk.model.ArmbandInfo;
import com.fennotor.mobile.sdk.task.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private BMLEArmbandManager manager;
    private SimulatedArmband armband;

    @After
    public void tearDown() {
        armband.setOnAir(false);
        manager.term();
    }

    @Test
    public void connectsAndReadsInfo() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        byte[] key = new byte[16];
        armband = new SimulatedArmband("Core Armband", 99999, "00:11:22:33:44:55").pairedWith(key);
        armband.setOnAir(true);
        manager = new BMLEArmbandManager(RuntimeEnvironment.getApplication());
        final AtomicReference<JawboneDevice> found = new AtomicReference<>();
        manager.scanForDevices(2000, new ScanListener() {
            public void discoveredDevice(JawboneDevice device) { found.set(device); }
            public void deviceScanComplete(com.fennotor.mobile.sdk.task.ScanResult results) { }
        });
        assertTrue(SimulatedArmband.runMainLooperUntil(() -> found.get() != null, 3000));
        final AtomicReference<ConnectionResult> result = new AtomicReference<>();
        manager.addConnectionListener(new ConnectionListener() {
            public void connectionCompleted(ConnectionResult r) { result.set(r); }
            public void onDisconnect(Armband a) { }
        });
        manager.connectToDevice(found.get(), key, 10000);
        assertTrue(SimulatedArmband.runMainLooperUntil(() -> result.get() != null, 15000));
        assertEquals(ConnectionResult.ConnectionStatus.SUCCESS, result.get().getStatus());
        ArmbandInfo info = result.get().getArmband().readArmbandInfo().toBlocking().first();
        assertEquals(99999, info.getSerialNumber());
    }
}
