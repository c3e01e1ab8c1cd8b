/*
 * Covers connecting, pairing and disconnecting through BMLEArmbandManager, and the status reported
 * for each kind of failed attempt. A listener added in setUp records every ConnectionResult and
 * every disconnected armband. A PairingListener records each offered device, or the markers "none"
 * and "timeout", in pairing. Tests clear results before an attempt, so that get(0) is that
 * attempt's outcome.
 */
package com.fennotor.mobile.sdk;

import static com.fennotor.mobile.sdk.ArmbandTestSupport.KEY;
import static com.fennotor.mobile.sdk.ArmbandTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.mobile.sdk.listener.PairingListener;
import com.fennotor.mobile.sdk.model.SerialNumber;
import com.fennotor.mobile.sdk.task.ConnectionResult;
import com.fennotor.mobile.sdk.task.ConnectionResult.ConnectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connect, pair and disconnect through BMLEArmbandManager as an app calls it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Thread-safe lists, since callbacks may arrive on the pairing thread or others while the test
     * thread reads them. pairing holds both GeckoDevice objects and String markers, hence Object.
     */
    private final List<ConnectionResult> results = new CopyOnWriteArrayList<>();
    private final List<Armband> disconnected = new CopyOnWriteArrayList<>();
    private final List<Object> pairing = new CopyOnWriteArrayList<>();
    private BMLEArmbandManager manager;

    @Before
    public void setUp() throws Exception {
        manager = ArmbandTestSupport.startManager();
        // Registered for the whole test and never removed; the manager is terminated in tearDown.
        manager.addConnectionListener(new ConnectionListener() {
            public void connectionCompleted(ConnectionResult result) {
                results.add(result);
            }

            public void onDisconnect(Armband armband) {
                disconnected.add(armband);
            }
        });
    }

    @After
    public void tearDown() {
        ArmbandTestSupport.stop(manager);
    }

    @Test
    public void connectsReadsInfoAndDisconnects() throws Exception {
        BMLEArmband armband = ArmbandTestSupport.connect(manager, ArmbandTestSupport.armband(10001), KEY);
        assertEquals(Armband.ArmbandMode.NORMAL, armband.getArmbandMode());
        // Reads the info by blocking on the observable instead of going through the looper-driven
        // helpers.
        assertEquals(10001, armband.readArmbandInfo().toBlocking().first().getSerialNumber());
        manager.disconnect(armband);
        // The disconnect is confirmed through the listener within 5 s.
        assertTrue(await(() -> disconnected.contains(armband), 5000));
    }

    @Test
    public void connectsBySerialNumberByScanThenFromCache() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(10002);
        // The first connection by serial needs a scan. After disconnecting, the device cache must
        // still hold 10002 for the second connection.
        assertEquals(ConnectionStatus.SUCCESS, connectBySerial("10002").getStatus());
        manager.disconnect(manager.getArmband());
        // Waits for both the listener and the simulator, so the second attempt starts from a
        // disconnected armband.
        assertTrue(await(() -> !disconnected.isEmpty() && !armband.isConnected(), 5000));
        assertNotNull(manager.getDeviceCache().getGeckoDevice("10002"));
        assertEquals(ConnectionStatus.SUCCESS, connectBySerial("10002").getStatus());
        results.clear();
        // No armband 10099 is on the air, so the attempt must end in DEVICE_NOT_FOUND; the wait
        // allows up to 20 s.
        manager.connectToDevice(new SerialNumber("10099"), KEY, 5000);
        assertTrue(await(() -> !results.isEmpty(), 20000));
        assertEquals(ConnectionStatus.DEVICE_NOT_FOUND, results.get(0).getStatus());
        // A blank serial must be refused at once with an IllegalArgumentException, not with a
        // ConnectionResult.
        assertThrows(IllegalArgumentException.class, () -> manager.connectToDevice(new SerialNumber(" "), KEY, 1000));
    }

    @Test
    public void reportsWrongKeyUnpairedNoAnswerAndBluetoothOff() throws Exception {
        SimulatedArmband paired = ArmbandTestSupport.armband(10003);
        SimulatedArmband unpaired = ArmbandTestSupport.armband(10004).pairedWith(null);
        SimulatedArmband silent = ArmbandTestSupport.armband(10005);
        // Sixteen zero bytes: the length of KEY, but a different value.
        byte[] wrongKey = new byte[16];
        assertEquals(ConnectionStatus.INVALID_PAIRING_KEY, connect(paired, wrongKey).getStatus());
        // pairedWith(null) leaves 10004 without a key, so even the right key must get
        // PAIR_REQUIRED.
        assertEquals(ConnectionStatus.PAIR_REQUIRED, connect(unpaired, KEY).getStatus());
        JawboneDevice device = ArmbandTestSupport.scan(manager, silent);
        // The device was scanned while on the air and is then taken off it. connectToDevice with a
        // 1 s timeout therefore gets no answer and must report TIMED_OUT.
        silent.setOnAir(false);
        results.clear();
        manager.connectToDevice(device, KEY, 1000);
        assertTrue(await(() -> !results.isEmpty(), 5000));
        assertEquals(ConnectionStatus.TIMED_OUT, results.get(0).getStatus());
        BluetoothAdapter.getDefaultAdapter().disable();
        // The same device, tried with Bluetooth off, must get BLUETOOTH_DISABLED.
        assertEquals(ConnectionStatus.BLUETOOTH_DISABLED, ArmbandTestSupport.connectResult(manager, device, KEY).getStatus());
    }

    @Test
    public void bootloaderArmbandConnectsInRecoveryMode() throws Exception {
        // An armband in the bootloader still connects with KEY, but the connection comes back in
        // RECOVERY mode.
        SimulatedArmband armband = ArmbandTestSupport.armband(10006).inBootloader(true);
        assertEquals(Armband.ArmbandMode.RECOVERY, ArmbandTestSupport.connect(manager, armband, KEY).getArmbandMode());
    }

    @Test
    public void leMondConnectsWithoutAuthentication() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.onAir(new SimulatedArmband("LeMond", 1234, "00:11:22:00:12:34"));
        JawboneDevice device = ArmbandTestSupport.scan(manager, armband);
        assertTrue(device instanceof LeMondDevice);
        // A null key is passed and the connection must still succeed; the serial comes back as the
        // string "1234".
        assertEquals(ConnectionStatus.SUCCESS, ArmbandTestSupport.connectResult(manager, device, null).getStatus());
        assertEquals("1234", manager.getArmband().getGeckoDevice().getSerialNumber());
    }

    @Test
    public void pairsWithClosestArmbandOnButtonPress() throws Exception {
        // Both armbands are unpaired and in pairing mode. near has the stronger signal, -40 dBm
        // against -80 dBm, and the asserts require it to be the device offered.
        SimulatedArmband far = ArmbandTestSupport.armband(10007).pairedWith(null).inPairingMode(true).withRssi(-80);
        SimulatedArmband near = ArmbandTestSupport.armband(10008).pairedWith(null).inPairingMode(true).withRssi(-40);
        // The listener presses the button on near once a device is offered.
        manager.setPairingListener(pairingListener(near::pressButton));
        pair();
        assertTrue(await(() -> !results.isEmpty(), 10000));
        assertEquals(ConnectionStatus.SUCCESS, results.get(0).getStatus());
        assertEquals("10008", ((GeckoDevice) pairing.get(0)).getSerialNumber());
        assertArrayEquals(KEY, near.getPairingKey());
        // The device record may be written after success is reported, hence the wait.
        assertTrue(await(() -> holds(near, PacketType.GEC_DEVICE_RECORD), 2000));
        // The far armband must never receive a key.
        assertNull(far.getPairingKey());
    }

    @Test
    public void pairingReportsNoArmbandAndConfirmationTimeout() throws Exception {
        // 10009 is on the air, but paired and not in pairing mode, so the pairing attempt must
        // report noDeviceFound.
        ArmbandTestSupport.armband(10009);
        manager.setPairingListener(pairingListener(() -> { }));
        pair();
        assertTrue(await(() -> pairing.contains("none"), 5000));
        SimulatedArmband armband = ArmbandTestSupport.armband(10010).pairedWith(null).inPairingMode(true);
        // Taking 10010 off the air as soon as it is offered means its button is never pressed, so
        // the manager must report confirmationTimeout.
        manager.setPairingListener(pairingListener(() -> armband.setOnAir(false)));
        pair();
        assertTrue(await(() -> pairing.contains("timeout"), 10000));
    }

    @Test
    public void reconnectsToLastArmbandWhenBluetoothComesBack() throws Exception {
        SimulatedArmband armband = ArmbandTestSupport.armband(10011);
        ArmbandTestSupport.connect(manager, armband, KEY);
        results.clear();
        BluetoothAdapter.getDefaultAdapter().disable();
        // The state broadcast is sent by hand and the main looper idled, so the manager's receiver
        // sees Bluetooth go off before the armband leaves the air.
        adapterState(BluetoothAdapter.STATE_OFF);
        shadowOf(Looper.getMainLooper()).idle();
        armband.setOnAir(false);
        assertTrue(await(() -> !disconnected.isEmpty(), 5000));
        // Results were cleared after the first connection, so any result now comes from the
        // manager reconnecting by itself; the test makes no connect call.
        armband.setOnAir(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        adapterState(BluetoothAdapter.STATE_ON);
        assertTrue(await(() -> !results.isEmpty(), 15000));
        assertEquals(ConnectionStatus.SUCCESS, results.get(0).getStatus());
    }

    @Test
    public void connectingAnotherArmbandDisconnectsTheFirst() throws Exception {
        // disconnectingAfter(500) is set on the first armband only. Connecting a second armband
        // must disconnect the first.
        SimulatedArmband first = ArmbandTestSupport.armband(10012).disconnectingAfter(500);
        Armband armband = ArmbandTestSupport.connect(manager, first, KEY);
        ArmbandTestSupport.connect(manager, ArmbandTestSupport.armband(10013), KEY);
        // Exact list equality: exactly one disconnect, for the first armband, while the second
        // becomes the manager's current armband.
        assertEquals(List.of(armband), disconnected);
        assertEquals("10013", manager.getArmband().getSerialNumber());
    }

    private ConnectionResult connect(SimulatedArmband armband, byte[] key) throws InterruptedException {
        return ArmbandTestSupport.connectResult(manager, ArmbandTestSupport.scan(manager, armband), key);
    }

    private ConnectionResult connectBySerial(String serial) throws InterruptedException {
        // Cleared first so that get(0) is this attempt's result. The connection gets 5 s and the
        // wait 10 s.
        results.clear();
        manager.connectToDevice(new SerialNumber(serial), KEY, 5000);
        assertTrue(await(() -> !results.isEmpty(), 10000));
        return results.get(0);
    }

    private static boolean holds(SimulatedArmband armband, PacketType type) {
        try {
            // Wraps checked exceptions from held, because the lambda given to await cannot throw
            // them.
            return armband.held(type) != null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pairs from a thread of the app's, as pairWithClosestArmband waits out the scan. */
    private void pair() {
        // The thread is never joined; its outcome reaches the test only through the listeners.
        new Thread(() -> manager.pairWithClosestArmband(KEY, 1500, 5000)).start();
    }

    /**
     * onFound runs inside the callback, so a test can act on the offered armband, for example by
     * pressing its button or taking it off the air.
     */
    private PairingListener pairingListener(Runnable onFound) {
        return new PairingListener() {
            public void onDeviceFoundInPairingMode(GeckoDevice device) {
                pairing.add(device);
                onFound.run();
            }

            public void noDeviceFound() {
                pairing.add("none");
            }

            public void confirmationTimeout(GeckoDevice device) {
                pairing.add("timeout");
            }
        };
    }

    private static void adapterState(int state) {
        // Sends the adapter state change broadcast itself, with the given state in EXTRA_STATE, so
        // the manager's receiver hears of the change.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
