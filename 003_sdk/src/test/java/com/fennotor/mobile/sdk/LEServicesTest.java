/*
 * Exercises each LE service implementation against a simulated armband. connect() brings a service
 * to ready, scans until the armband is seen, builds a GeckoDevice from the scan bundle and waits
 * for the first GeckoDeviceEvent on the bus. The tests then check that event, read the serial
 * number through a BMLEArmband wrapper, or record connection-state messages. The service under
 * test stays in leService so tearDown can unregister it. device is set only by connect(), so
 * readSerialNumber needs connect() to have run first. The error tests set the armband's GATT
 * status before connecting.
 */
package com.fennotor.mobile.sdk;

import static com.fennotor.mobile.sdk.ArmbandTestSupport.KEY;
import static com.fennotor.mobile.sdk.ArmbandTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.os.Bundle;
import android.os.Looper;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.mobile.le.api.LEMessage;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.le.bus.BusProvider;
import com.fennotor.mobile.le.impl.android.AndroidLEService;
import com.fennotor.mobile.le.impl.android.NewAndroidLEService;
import com.fennotor.mobile.le.impl.samsung.SamsungLEService;
import com.fennotor.mobile.sdk.bus.GeckoDeviceEvent;
import com.fennotor.utils.LEMessageUtil;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A GeckoDevice connects through SamsungLEService or AndroidLEService alone; the framework
 * services list the connected armband.
 */
@RunWith(RobolectricTestRunner.class)
public class LEServicesTest {

    /**
     * Set by connect(); tearDown unregisters it and then idles the main looper.
     */
    private LEService leService;
    private GeckoDevice device;

    @After
    public void tearDown() {
        // Passes null because these tests start no BMLEArmbandManager and use the LE services
        // directly.
        ArmbandTestSupport.stop(null);
        if (leService != null) {
            leService.unregisterApp();
            // Idling runs the main-looper tasks that unregisterApp queued, so they finish inside
            // this test rather than spilling into the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void samsungServiceConnectsAndReadsInfo() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(99999);
        // connect returns only the first event, so CONNECTED here means no error event came before
        // the connection.
        assertEquals(GeckoDeviceEvent.EventType.CONNECTED,
                connect(new SamsungLEService(RuntimeEnvironment.getApplication()), armband).getEventType());
        // The serial read over the link must match the one the simulated armband was built with.
        assertEquals(99999, readSerialNumber());
    }

    @Test
    public void androidServiceConnectsAndReadsInfo() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(88888);
        assertEquals(GeckoDeviceEvent.EventType.CONNECTED,
                connect(new AndroidLEService(RuntimeEnvironment.getApplication()), armband).getEventType());
        assertEquals(88888, readSerialNumber());
        // The framework-level list must hold exactly one device, the simulated armband.
        assertEquals(List.of(armband.getDevice()), leService.getConnectedDevices());
    }

    @Test
    public void newAndroidServiceListsConnectedArmband() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(55555);
        assertEquals(GeckoDeviceEvent.EventType.CONNECTED,
                connect(new NewAndroidLEService(RuntimeEnvironment.getApplication()), armband).getEventType());
        assertEquals(List.of(armband.getDevice()), leService.getConnectedDevices());
    }

    /** With a client for one armband, connecting another armband's address connects that one. */
    @Test
    public void newAndroidServiceConnectsToAnotherArmband() throws Exception {
        // The first armband stays connected through its GeckoDevice, and the second is then
        // connected directly by its address.
        connect(new NewAndroidLEService(RuntimeEnvironment.getApplication()), ArmbandTestSupport.armband(55556));
        SimulatedArmband other = ArmbandTestSupport.armband(55557);
        // connect runs on its own thread, where an exception is rethrown unchecked. That does not
        // fail the test thread, so the result rests on the 8-second await below.
        new Thread(() -> {
            try {
                leService.connect(other.getDevice().getAddress());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        assertTrue("other armband connected", await(other::isConnected, 8000));
    }

    /** A dropped armband is connected again while another device stays connected over GATT. */
    @Test
    public void newAndroidServiceReconnectsBesideAnotherDevice() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(55558);
        connect(new NewAndroidLEService(RuntimeEnvironment.getApplication()), armband);
        SimulatedArmband other = ArmbandTestSupport.armband(55559);
        // Opens a plain GATT link with an empty callback, outside the service, so a second device
        // is connected over GATT beside the armband.
        other.getDevice().connectGatt(RuntimeEnvironment.getApplication(), false, new BluetoothGattCallback() {
        });
        assertTrue(await(other::isConnected, 3000));
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The handler is added after both links are up, so states records only the changes caused
        // by the drop below.
        leService.addDataHandler((message, encrypted) -> {
            if (message.what == LEMessage.MSG_CONNECTION_STATE_CHANGE) {
                states.add(message.getData().getInt(LEMessage.EXTRA_CONNECTION_STATE));
            }
        });
        // Off the air and back on must yield exactly the states 0 then 1, in that order; a
        // repeated or extra state change makes the equality fail.
        armband.setOnAir(false);
        armband.setOnAir(true);
        assertTrue("dropped and reconnected", await(() -> states.equals(List.of(0, 1)), 5000));
    }

    /** A GATT error (133, reported as -123) on a new link: SamsungLEService cancels it unused. */
    @Test
    public void samsungServiceCancelsLinkOnGattError() throws Exception {
        // The simulated armband is built to report GATT status 133 on the new link.
        SimulatedArmband armband = ArmbandTestSupport.armband(77777).withGattStatus(133);
        GeckoDeviceEvent event = connect(new SamsungLEService(RuntimeEnvironment.getApplication()), armband);
        // The error type asserted is CONNECTION_TIMED_TIMEOUT even though the cause is a GATT
        // status, which pins that mapping.
        assertEquals(GeckoDeviceEvent.ConnectionErrorType.CONNECTION_TIMED_TIMEOUT, event.getConnectionErrorType());
        // Checked without waiting, so the link must already be cancelled by the time the first
        // event is posted.
        assertFalse(armband.isConnected());
    }

    /** Service discovery failing (status >= 128): AndroidLEService retries, then reports it. */
    @Test
    public void androidServiceReportsFailedDiscovery() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(66666).withGattStatus(133);
        GeckoDeviceEvent event = connect(new AndroidLEService(RuntimeEnvironment.getApplication()), armband);
        // AndroidLEService reports GATT_FAILURE with this exact message. Here the link may outlive
        // the event, so the drop is awaited below.
        assertEquals(GeckoDeviceEvent.ConnectionErrorType.GATT_FAILURE, event.getConnectionErrorType());
        assertEquals("Unable to discover device services.", event.getMessage());
        assertTrue("link dropped", await(() -> !armband.isConnected(), 3000));
    }

    /** As BMLEArmbandManager.onDeviceConnected does, wraps the device and reads its info. */
    private long readSerialNumber() {
        // The GeckoDevice is passed as both the first and the last argument.
        BMLEArmband armband = new BMLEArmband(device, Armband.ArmbandMode.NORMAL, leService, device);
        // toBlocking().first() blocks the test thread until the first ArmbandInfo is emitted, and
        // throws if the observable fails.
        return armband.readArmbandInfo().toBlocking().first().getSerialNumber();
    }

    /**
     * Starts the service until it reports ready, scans until the armband is seen, connects a
     * GeckoDevice built from the scan and returns its first connection event.
     */
    private GeckoDeviceEvent connect(LEService service, SimulatedArmband armband) throws Exception {
        // The default adapter is switched on before the service is initialised.
        BluetoothAdapter.getDefaultAdapter().enable();
        leService = service;
        AtomicBoolean ready = new AtomicBoolean();
        // compareAndSet(false, x) latches: once a MSG_SERVICE_READY sets it to true, later
        // messages cannot reset it, because the expected value false no longer matches.
        service.addDataHandler((message, encrypted) -> ready.compareAndSet(false, message.what == LEMessage.MSG_SERVICE_READY));
        service.init();
        assertTrue("service ready", await(ready::get, 3000));

        AtomicReference<Bundle> found = new AtomicReference<>();
        String address = armband.getDevice().getAddress();
        // Device-list messages for other addresses are ignored, and only the first bundle for this
        // armband is kept.
        service.setDeviceListHandler((message, encrypted) -> {
            if (address.equals(LEMessageUtil.getDevice(message.getData()).getAddress())) {
                found.compareAndSet(null, message.getData());
            }
        });
        service.scan(true);
        assertTrue("armband seen", await(() -> found.get() != null, 3000));
        // Scanning is stopped before connecting.
        service.scan(false);
        Bundle scan = found.get();
        // The device is built from the scan's device, scan record and RSSI, as an app would build
        // it from a scan result.
        device = new GeckoDevice(service, LEMessageUtil.getDevice(scan), LEMessageUtil.getScanRecord(scan),
                scan.getInt(LEMessage.EXTRA_RSSI));

        AtomicReference<GeckoDeviceEvent> event = new AtomicReference<>();
        // The Otto listener keeps only the first GeckoDeviceEvent, so callers see the result of
        // this connect attempt and not later events.
        Object listener = new Object() {
            @Subscribe
            public void onEvent(GeckoDeviceEvent e) {
                event.compareAndSet(null, e);
            }
        };
        BusProvider.getInstance().register(listener);
        try {
            // The connect timeout is 3 s, but the await allows 10 s so that error paths that retry
            // have time to report.
            device.connect(KEY, 3000);
            assertTrue("connection event", await(() -> event.get() != null, 10000));
        } finally {
            // Unregistered in finally, so a failed await does not leave the listener on the shared
            // bus for later tests.
            BusProvider.getInstance().unregister(listener);
        }
        return event.get();
    }
}
