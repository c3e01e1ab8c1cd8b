/*
 * Exercises the LE service manager and a service's scan reporting under Robolectric. The first
 * test registers itself on the shared bus to catch the initialized event, then drives initialize
 * and shutdown and checks the connection state. The second test feeds two scan records to a
 * service and captures what reaches its device-list handler.
 */
package com.fennotor.mobile.le.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

import com.fennotor.mobile.le.bus.BusProvider;
import com.fennotor.mobile.le.bus.ServiceManageInitializedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LEServiceManagerTest {

    /**
     * Filled by onReady, which the bus calls on the posting thread, so the list can be checked
     * right after initialize returns.
     */
    private final List<ServiceManageInitializedEvent> events = new ArrayList<>();

    @Subscribe
    public void onReady(ServiceManageInitializedEvent event) {
        events.add(event);
    }

    @Test
    public void initializeReachesInitializedAndPostsTheService() {
        LEServiceManager manager = new LEServiceManager(RuntimeEnvironment.getApplication());
        // Registered only after the manager is built and unregistered in finally, because the bus
        // is a process-wide singleton that outlives the test.
        BusProvider.getInstance().register(this);
        try {
            assertTrue(manager.isDeviceSupported());
            manager.initialize();
            assertTrue(manager.isConnected());
            assertEquals(1, events.size());
            assertNotNull(events.get(0).getService());

            manager.shutdown();
            assertFalse(manager.isConnected());
        } finally {
            BusProvider.getInstance().unregister(this);
        }
    }

    @Test
    public void scanResultsAreReportedUnlessBroadcastOnly() {
        AbstractLEService service = (AbstractLEService) new com.fennotor.mobile.le.impl.android.NewAndroidLEService(
                RuntimeEnvironment.getApplication());
        final List<Message> found = new ArrayList<>();
        service.setDeviceListHandler(new DataHandler() {
            @Override
            public void handleMessage(Message msg, boolean encrypted) {
                // A copy is kept with Message.obtain so the assertions do not depend on the passed
                // message staying unchanged.
                found.add(Message.obtain(msg));
            }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        byte[] discoverable = {2, 1, 6, 3, (byte) 0xff, 1, 2, 0};
        byte[] broadcastOnly = {2, 1, 4, 0};

        // Both records use the same device and signal strength; only the first is expected to be
        // reported, and the one named broadcastOnly is filtered out.
        service.notifyDeviceFound(device, -40, discoverable);
        service.notifyDeviceFound(device, -40, broadcastOnly);

        assertEquals(1, found.size());
        assertEquals(LEMessage.MSG_GATT_DEVICE_FOUND, found.get(0).what);
        assertEquals(-40, found.get(0).getData().getInt(LEMessage.EXTRA_RSSI));
        // The raw scan record must arrive unchanged, alongside the RSSI, under the LEMessage
        // extras.
        assertArrayEquals(discoverable, found.get(0).getData().getByteArray(LEMessage.EXTRA_SCAN_RECORD));
    }
}
