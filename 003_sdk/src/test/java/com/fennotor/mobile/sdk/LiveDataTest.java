/*
 * Drives a BMLEArmband, connected through a BMLEArmbandManager to the simulated armband, through
 * updates, sensor streaming, device events and audio in one sequence. The armband pushes frames,
 * and every listener appends what it hears to the shared received list. assertReceived checks both
 * the order of packet types and the exact count. received is cleared between stages so each stage
 * sees only its own packets. Audio is checked on the armband's side, by comparing the text of the
 * audio packet it holds with a DeviceAudio built locally.
 */
package com.fennotor.mobile.sdk;

import static com.fennotor.mobile.sdk.ArmbandReadWriteTest.first;
import static com.fennotor.mobile.sdk.ArmbandReadWriteTest.held;
import static com.fennotor.mobile.sdk.ArmbandTestSupport.KEY;
import static com.fennotor.mobile.sdk.ArmbandTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.btle.packet.DeviceAudio;
import com.fennotor.btle.packet.DeviceEvent;
import com.fennotor.btle.packet.DeviceStream;
import com.fennotor.btle.packet.DeviceUpdates;
import com.fennotor.btle.packet.EventDetail;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Tone;
import com.fennotor.mobile.sdk.listener.ArmbandListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Updates, sensor streams, device events and audio through a connected BMLEArmband. */
@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    /**
     * A copy-on-write list, because listeners add to it from callback threads while the test
     * thread reads it.
     */
    private final List<Packet> received = new CopyOnWriteArrayList<>();
    private BMLEArmbandManager manager;

    @After
    public void tearDown() {
        ArmbandTestSupport.stop(manager);
    }

    @Test
    public void updatesStreamsEventsAndAudio() throws Exception {
        manager = ArmbandTestSupport.startManager();
        SimulatedArmband band = ArmbandTestSupport.armband(50502);
        BMLEArmband armband = ArmbandTestSupport.connect(manager, band, KEY);

        DeviceUpdates updates = new DeviceUpdates();
        updates.setUpdateMinuteEnabled(true);
        updates.setUpdateHighEnabled(true);
        updates.setUpdateCumulativeEnabled(true);
        updates.setUpdateEventInterval(60);
        // The same collecting listener is passed three times, and first waits for the armband to
        // accept the configuration.
        first(armband.configureUpdate(updates, listener(), listener(), listener()));
        // Reads the configuration back from the armband to show the write took effect.
        DeviceUpdates readUpdates = first(armband.readDeviceUpdates());
        assertTrue(readUpdates.isUpdateHighEnabled());
        assertEquals(60, readUpdates.getUpdateEventInterval());
        push(band, PacketType.GEC_UPDATE_MINUTE, PacketType.GEC_UPDATE_HIGH, PacketType.GEC_UPDATE_CUMULATIVE);
        assertReceived(PacketType.GEC_UPDATE_MINUTE, PacketType.GEC_UPDATE_HIGH, PacketType.GEC_UPDATE_CUMULATIVE);

        received.clear();
        DeviceStream stream = new DeviceStream();
        stream.setStreamSensorsAccelerometerEnabled(true);
        first(armband.configureStreaming(stream));
        // The streaming listener is added only after streaming is configured, just before the
        // frames are pushed.
        armband.getStreamingService().addStreamingArmbandListener(listener());
        push(band, PacketType.GEC_SENSORS_ACCEL, PacketType.ASIMOV_HR_DATA);
        assertReceived(PacketType.GEC_SENSORS_ACCEL, PacketType.ASIMOV_HR_DATA);

        // Every stream flag off: the listener hears no more sensor packets. Packets reach the
        // phone in order, so the sensor packet pushed before the event would arrive before it.
        received.clear();
        // first waits for the armband to accept the new setting before anything is pushed, so the
        // sensor frame below meets it.
        first(armband.configureStreaming(new DeviceStream()));
        armband.addDeviceEventListener(new DeviceEventListener() {
            public void onDeviceEvent(Armband from, DeviceEvent event) {
                received.add(event);
            }
        });
        push(band, PacketType.GEC_SENSORS_ACCEL);
        band.pushEvent(EventDetail.GEC_EVENT_INFO_BUTTON_REG);
        // Exactly one packet, the event, so the sensor frame pushed first must have been dropped.
        assertReceived(PacketType.GEC_DEVICE_EVENT);
        assertEquals(EventDetail.GEC_EVENT_INFO_BUTTON_REG, ((DeviceEvent) received.get(0)).getEventDetail());
        // Pins the service's reconnect delay at 30 000 ms once connected.
        assertEquals(30 * 1000, armband.getGeckoDevice().leService.getDelayReconnectInMillis());

        armband.playTone(Tone.ALERT);
        // Polled because the audio write reaches the armband asynchronously; the held packet is
        // compared through String.valueOf.
        assertTrue(await(() -> audio(Tone.ALERT).equals(String.valueOf(held(band, PacketType.GEC_DEVICE_AUDIO))), 5000));
        DeviceAudio.Note[] notes = {new DeviceAudio.Note(440, 200), new DeviceAudio.Note(0, 100)};
        // The expected packet below carries these notes under Tone.USER.
        armband.playMusics(notes);
        assertTrue(await(() -> audio(Tone.USER, notes).equals(String.valueOf(held(band, PacketType.GEC_DEVICE_AUDIO))), 5000));
    }

    /** A listener that collects what it hears. */
    private <T extends Packet> ArmbandListener<T> listener() {
        return new ArmbandListener<T>() {
            public void onSuccess(T packet) {
                received.add(packet);
            }

            public void onError(Exception e) {
                // Throws rather than records, so an error never counts as a received packet.
                throw new AssertionError(e);
            }
        };
    }

    private static void push(SimulatedArmband band, PacketType... types) {
        for (PacketType type : types) {
            // Every frame carries the same three payload bytes; only the packet type is checked.
            band.push(SimulatedArmband.frame(type, false, new byte[]{1, 2, 3}));
        }
    }

    private void assertReceived(PacketType... types) throws InterruptedException {
        // Waits until at least the expected count has arrived. The size check at the end then
        // rejects any extras that had already arrived by then.
        assertTrue(await(() -> received.size() >= types.length, 5000));
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], received.get(i).getType());
        }
        assertEquals(types.length, received.size());
    }

    /** The audio packet as the armband holds it. */
    private static String audio(Tone tone, DeviceAudio.Note... notes) {
        DeviceAudio audio = new DeviceAudio();
        audio.setTone(tone);
        audio.setNotes(notes);
        // The toString text is what the test compares with the armband's held packet.
        return audio.toString();
    }
}
