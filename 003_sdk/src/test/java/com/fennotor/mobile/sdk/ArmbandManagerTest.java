/*
 * Drives BMLEArmbandManager as an app would, covering the startup broadcast, termination, scans
 * that find simulated armbands, and each way a scan can end. Listener callbacks fill found, keyed
 * by serial number, and completed, which the tests then check. The class also subscribes on the
 * event bus to catch the LEService, which the last test uses to run a ScanTask directly. setUp
 * registers on the bus before starting the manager, since an event posted before registration
 * would not reach this class.
 */
package com.fennotor.mobile.sdk;

import static com.fennotor.mobile.sdk.ArmbandTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.btle.toolkit.utils.ScanMode;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.le.bus.BusProvider;
import com.fennotor.mobile.le.bus.ServiceManageInitializedEvent;
import com.fennotor.mobile.sdk.task.ScanResult;
import com.fennotor.mobile.sdk.task.ScanResult.Status;
import com.fennotor.mobile.sdk.task.ScanTask;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Start and stop the SDK, and scan for armbands, as an app does. */
@RunWith(RobolectricTestRunner.class)
public class ArmbandManagerTest {

    /**
     * Thread-safe collections, since callbacks may add entries off the test thread while
     * assertions read them.
     */
    private final Map<String, JawboneDevice> found = new ConcurrentHashMap<>();
    private final List<Status> completed = new CopyOnWriteArrayList<>();
    private final ScanListener listener = new ScanListener() {
        public void discoveredDevice(JawboneDevice device) {
            found.put(device.getSerialNumber(), device);
        }

        public void deviceScanComplete(ScanResult result) {
            completed.add(result.getStatus());
        }
    };
    private LEService leService;
    private BMLEArmbandManager manager;

    /**
     * Keeps the service carried by the bus event. leService stays null until such an event
     * arrives.
     */
    @Subscribe
    public void onServiceReady(ServiceManageInitializedEvent event) {
        leService = event.getService();
    }

    @Before
    public void setUp() throws Exception {
        BusProvider.getInstance().register(this);
        manager = ArmbandTestSupport.startManager();
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        ArmbandTestSupport.stop(manager);
    }

    @Test
    public void startsAnnouncesReadyAndTerminates() {
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> BMLEArmbandManager.DEVICE_MANAGER_READY.equals(intent.getAction())));
        // After term, no receiver for adapter state changes may remain registered with the
        // application.
        manager.term();
        manager = null;
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)).isEmpty());
    }

    @Test
    public void scanReportsEachArmbandThenCompletesOnTimeout() throws Exception {
        ArmbandTestSupport.armband(20001).inPairingMode(true);
        ArmbandTestSupport.onAir(new SimulatedArmband("LeMond", 1234, "00:11:22:00:12:34"));
        manager.scanForDevices(1000, listener);
        // The scan lasts 1000 ms, and the wait allows 3000 ms for the timeout report.
        assertTrue(await(() -> completed.contains(Status.COMPLETED_ON_TIMEOUT), 3000));
        GeckoDevice core = (GeckoDevice) found.get("20001");
        assertEquals(ScanMode.PAIR, core.getScanMode());
        assertTrue(found.get("1234") instanceof LeMondDevice);
    }

    @Test
    public void scanReportsAlreadyRunningAbortedAndBluetoothOff() throws Exception {
        manager.scanForDevices(5000, listener);
        manager.scanForDevices(5000, listener);
        manager.stopScan();
        BluetoothAdapter.getDefaultAdapter().disable();
        manager.scanForDevices(5000, listener);
        assertEquals(List.of(Status.SCAN_ALREADY_RUNNING, Status.ABORTED, Status.NO_BLUETOOTH_ENABLED), completed);
    }

    @Test
    public void scanTaskRunsForItsTimeUnlessBluetoothIsOff() {
        // run() executes on the test thread, and COMPLETED_ON_TIMEOUT is already recorded when it
        // returns, so it returns only after its 300 ms. leService comes from the bus event caught
        // during setUp.
        new ScanTask(leService, listener, 300).run();
        BluetoothAdapter.getDefaultAdapter().disable();
        new ScanTask(leService, listener, 300).run();
        assertEquals(List.of(Status.COMPLETED_ON_TIMEOUT, Status.NO_BLUETOOTH_ENABLED), completed);
    }
}
