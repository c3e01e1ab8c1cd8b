/*
 * Exercises BMLEArmband's reads and configuration writes against a connected simulated armband,
 * checking each write by reading it back or by what the simulator holds. Every test starts with a
 * manager, armband 50501 on the air and a connection made with KEY. tearDown takes all of this
 * down again. The helpers finish and first subscribe with a TestSubscriber and keep the main
 * looper running through await until the observable ends, then hand the outcome to the test
 * thread.
 */
package com.fennotor.mobile.sdk;

import static com.fennotor.mobile.sdk.ArmbandTestSupport.KEY;
import static com.fennotor.mobile.sdk.ArmbandTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.btle.packet.DeviceCalibration;
import com.fennotor.btle.packet.DeviceFileConfig;
import com.fennotor.btle.packet.DeviceManage;
import com.fennotor.btle.packet.DeviceManageCommandType;
import com.fennotor.btle.packet.EEBins;
import com.fennotor.btle.packet.Gender;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.RadioTiming;
import com.fennotor.btle.packet.UserTargets;
import com.fennotor.mobile.sdk.model.ArmbandConfiguration;
import com.fennotor.mobile.sdk.model.OffBodyEstimateBins;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import rx.Observable;
import rx.observers.TestSubscriber;

/** BMLEArmband's reads and writes against the simulated armband. */
@RunWith(RobolectricTestRunner.class)
public class ArmbandReadWriteTest {

    /**
     * A fixed UTC instant, so written and read device times can be compared to the millisecond.
     */
    private static final DateTime TIME = new DateTime(2024, 5, 6, 7, 8, 9, DateTimeZone.UTC);

    private BMLEArmbandManager manager;
    private SimulatedArmband band;
    private BMLEArmband armband;

    @Before
    public void setUp() throws Exception {
        manager = ArmbandTestSupport.startManager();
        band = ArmbandTestSupport.armband(50501);
        armband = ArmbandTestSupport.connect(manager, band, KEY);
    }

    @After
    public void tearDown() {
        // Cleared here so that the closed-port address one test sets does not reach later tests in
        // the same JVM.
        System.clearProperty("fennotor.timeServer");
        ArmbandTestSupport.stop(manager);
    }

    @Test
    public void readsAndWritesReadBack() throws Exception {
        // 50501 is the serial the simulator was given in setUp; the valid flag and 1020 are what
        // it reports for calibration.
        assertEquals(50501, first(armband.readArmbandInfo()).getSerialNumber());
        DeviceCalibration calibration = first(armband.readDeviceCalibration());
        assertTrue(calibration.isValid());
        assertEquals(1020, calibration.getAccFwGain());
        assertEquals(DeviceManageCommandType.GEC_MANAGE_STATUS,
                first(armband.readDeviceManage(DeviceManageCommandType.GEC_MANAGE_STATUS)).getCommand());
        assertEquals(Partition.Algorithm, first(armband.uploadStatus(Partition.Algorithm)).getPartition());

        // Configuring with TIME sets the armband clock, so both the read-back configuration and
        // the info timestamp must show TIME.
        ArmbandConfiguration written = first(armband.configureArmband(configuration(TIME)));
        assertEquals(TIME.getMillis(), written.getDeviceTime().getMillis());
        ArmbandConfiguration read = first(armband.readUserConfiguration());
        assertEquals(TIME.getMillis(), read.getDeviceTime().getMillis());
        assertEquals("walker", read.getUserId());
        assertEquals(Gender.FEMALE, read.getGender());
        assertEquals(new LocalDate(1980, 2, 3), read.getUserBirthday());
        assertEquals(TIME.getMillis(), first(armband.readArmbandInfo()).getArmbandTimestamp().getMillis());

        // No device time and no time server answering: the local clock is written.
        int closedPort;
        // Port 0 makes the system pick a free port. Closing the socket before use leaves a
        // loopback port with nothing listening, so the time server gives no answer.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("fennotor.timeServer", "http://127.0.0.1:" + closedPort + "/utc/now");
        long now = System.currentTimeMillis();
        first(armband.configureArmband(configuration(null)));
        // The written time may differ by up to 60 s from the local clock read just before
        // configuring.
        assertEquals(now, first(armband.readUserConfiguration()).getDeviceTime().getMillis(), 60000);

        // The result of configureECG is not awaited, so the read that follows must already see the
        // flag.
        armband.configureECG(true);
        assertTrue(first(armband.readUserConfiguration()).isEnableEcgSensor());

        // The asserts fix the argument roles: 40 comes back as the max interval and 600 as the
        // timeout. 600 fits in 16 bits, unlike the 70000 the packet service refuses.
        first(armband.configureRadioTimings(24, 40, 2, 600));
        RadioTiming timing = first(armband.readRadioTimings());
        assertEquals(40, timing.getMaxInterval());
        assertEquals(600, timing.getTimeout());

        OffBodyEstimateBins bins = new OffBodyEstimateBins();
        bins.setBin(3, 1.25);
        bins.setBin(12, 2.5);
        bins.setBin(23, 7.5);
        first(armband.configureOffBodyEstimates(bins));
        OffBodyEstimateBins readBins = first(armband.readOffBodyEstimates());
        // Bin values are compared within 0.001, not exactly.
        assertEquals(1.25, readBins.getBin(3), 0.001);
        assertEquals(2.5, readBins.getBin(12), 0.001);
        assertEquals(7.5, readBins.getBin(23), 0.001);
        // Bins given for one slot only: the other hours still take a value.
        OffBodyEstimateBins partial = new OffBodyEstimateBins(new EEBins[]{readBins.getBins()[2]});
        partial.setBin(3, 1.5);
        assertEquals(1.5, partial.getBin(3), 0.001);

        UserTargets targets = new UserTargets();
        targets.setStepsTarget(12000);
        targets.setSleepMinutesTarget(480);
        first(armband.configureUserTargets(targets));
        assertEquals(12000, first(armband.readUserTargets()).getStepsTarget());

        // resetArmband writes back the file configuration it reads.
        assertNull(band.held(PacketType.GEC_DEVICE_FILE_CONFIG));
        armband.resetArmband();
        // The write may land after resetArmband returns, hence the wait of up to 5 s.
        assertTrue(await(() -> held(band, PacketType.GEC_DEVICE_FILE_CONFIG) != null, 5000));
        DeviceFileConfig sectors = new DeviceFileConfig();
        sectors.setLogDataSectors(1);
        sectors.setSensorSectors(2);
        sectors.setAggregateSectors(3);
        sectors.setAlgorithmSectors(4);
        sectors.setHeartbeatSectors(5);
        first(armband.configurePartitionsConfiguration(1, 2, 3, 4, 5));
        // sectors exists only for its toString. The packet read back must print the same, with the
        // counts 1 to 5 in the order given to configurePartitionsConfiguration.
        assertEquals(sectors.toString(), first(armband.readPartitionsConfiguration()).toString());

        // getCommand is overridden to give the packet the reboot command. Both the packet returned
        // and the one the armband holds must carry it.
        DeviceManage reboot = new DeviceManage() {
            public DeviceManageCommandType getCommand() {
                return DeviceManageCommandType.GEC_MANAGE_REBOOT;
            }
        };
        assertEquals(DeviceManageCommandType.GEC_MANAGE_REBOOT, first(armband.configureManageDevice(reboot)).getCommand());
        assertEquals(DeviceManageCommandType.GEC_MANAGE_REBOOT,
                ((DeviceManage) band.held(PacketType.GEC_DEVICE_MANAGE)).getCommand());
    }

    @Test
    public void refusedDeviceTimeAndUnansweredRead() throws Exception {
        band.refusingDeviceTime(true).notAnswering(PacketType.GEC_DEVICE_CALIBRATION);
        TestSubscriber<DeviceCalibration> unanswered = new TestSubscriber<>();
        // Subscribed first and left pending, so the refused configuration runs while an unanswered
        // request is still outstanding.
        armband.readDeviceCalibration().subscribe(unanswered);

        TestSubscriber<ArmbandConfiguration> refused = finish(armband.configureArmband(configuration(TIME)));
        // The configuration must fail with UnrecoverableDeviceTimeException and leave no user info
        // on the armband, so the refused time stops the write before user info is stored.
        refused.assertError(UnrecoverableDeviceTimeException.class);
        assertNull("nothing written after the refused time", band.held(PacketType.GEC_USER_INFO));

        // The unanswered read must end on its own in an error within 15 s, with no value emitted.
        assertTrue(await(() -> !unanswered.getOnErrorEvents().isEmpty(), 15000));
        unanswered.assertError(GeckoServiceException.class);
        unanswered.assertNoValues();
    }

    /**
     * Fills every field these tests read back. A null deviceTime leaves the time to be found
     * elsewhere, as the time server case shows.
     */
    private static ArmbandConfiguration configuration(DateTime deviceTime) {
        ArmbandConfiguration configuration = new ArmbandConfiguration(DateTimeZone.UTC);
        configuration.setDeviceTime(deviceTime);
        configuration.setMassInKg(61.5);
        configuration.setHeightInCm(170);
        configuration.setGender(Gender.FEMALE);
        configuration.setUserBirthday(new LocalDate(1980, 2, 3));
        configuration.setUserId("walker");
        return configuration;
    }

    /** Subscribes as an app does and waits, keeping the main looper running, for the end. */
    static <T> TestSubscriber<T> finish(Observable<T> observable) throws InterruptedException {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        observable.subscribe(subscriber);
        // Fails the test if the observable neither completes nor errors within 15 s. Otherwise it
        // returns either way, so the caller decides whether an error was expected.
        assertTrue(await(() -> subscriber.getCompletions() > 0 || !subscriber.getOnErrorEvents().isEmpty(), 15000));
        return subscriber;
    }

    /** What the armband holds of this type, for a wait. */
    static Packet held(SimulatedArmband band, PacketType type) {
        try {
            // Rethrows as AssertionError because a BooleanSupplier cannot throw checked
            // exceptions, and an AssertionError fails the test like a failed assert.
            return band.held(type);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The one value the observable gives, failing on an error. */
    static <T> T first(Observable<T> observable) throws InterruptedException {
        TestSubscriber<T> subscriber = finish(observable);
        // An error, or a value count other than one, fails the test before get(0) is reached.
        subscriber.assertNoErrors();
        subscriber.assertValueCount(1);
        return subscriber.getOnNextEvents().get(0);
    }
}
