/*
 * Drives the SDK's sync services against simulated armband 54321, whose Algorithm partition gets
 * four five-minute GEC_ALG_2 records and whose Aggregate partition gets two records before every
 * test. readDerivedData is checked end to end: the seek, trimming into ticks, progress, and the
 * backup published to an in-process Moquette broker that a Paho subscriber listens to, after which
 * the partitions are confirmed. Other tests use the stub's fault switches (wrong CRC sum, block
 * cut short, start repeated, request left unanswered) to show how the feature, partition and
 * derived upload services report cancellation and errors. Listener results arrive on other
 * threads, so they go into concurrent collections or volatile fields and are awaited with
 * timeouts.
 */
package com.fennotor.mobile.sdk.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fennotor.armband.sim.SimulatedArmband;
import com.fennotor.btle.packet.ActivityType;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.UploadConfirm;
import com.fennotor.btle.toolkit.DeviceTimeUtil;
import com.fennotor.mobile.collector.CollectorFactory;
import com.fennotor.mobile.collector.impl.CollectorClientException;
import com.fennotor.mobile.collector.impl.CollectorClientMqtt;
import com.fennotor.mobile.sdk.ArmbandTestSupport;
import com.fennotor.mobile.sdk.BMLEArmband;
import com.fennotor.mobile.sdk.BMLEArmbandManager;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.FeatureDataReadListener;
import com.fennotor.mobile.sdk.GeckoServiceException;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.SeekDataReadListener;
import com.fennotor.mobile.sdk.model.DerivedDataTick;
import com.fennotor.mobile.sdk.service.DerivedDataReadListener;
import com.fennotor.mobile.sdk.service.PartitionDataReadListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Derived data read with its automatic backup to a real MQTT broker (Moquette) on loopback,
 * published under the armband's serial number, and the partition reads, against the simulated
 * armband.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Fixed UTC base time; every record stamp is a minute offset from it, converted by minute().
     */
    private static final DateTime T = new DateTime(2024, 3, 1, 10, 0, DateTimeZone.UTC);

    private BMLEArmbandManager manager;
    private SimulatedArmband band;
    private BMLEArmband armband;
    private Server broker;
    private MqttClient subscriber;

    @Before
    public void connect() throws Exception {
        manager = ArmbandTestSupport.startManager();
        band = ArmbandTestSupport.armband(54321);
        armband = ArmbandTestSupport.connect(manager, band, ArmbandTestSupport.KEY);
        // Four GEC_ALG_2 records of five minutes each from T (minute 7 invalid), two aggregate
        // records.
        for (int r = 0; r < 4; r++) {
            // A record is 45 bytes: the minute stamp (4 bytes), the tick count 5 (1 byte), then
            // five 8-byte ticks. Record r covers minutes 5r to 5r+4.
            ByteBuffer record = ByteBuffer.allocate(45).putInt(minute(5 * r)).put((byte) 5);
            for (int i = 0; i < 5; i++) {
                // Each tick is a valid flag, the activity ordinal, steps 10r+i, then 150 and 3.
                // Only r=1, i=2 gets flag 0, so minute 7 is the one invalid tick.
                record.put((byte) (r == 1 && i == 2 ? 0 : 1)).put((byte) ActivityType.ACT_ACTIVE.ordinal())
                        .putShort((short) (10 * r + i)).putShort((short) 150).putShort((short) 3);
            }
            band.partitions().add(Partition.Algorithm, PacketType.GEC_ALG_2, record.array());
        }
        for (int r = 0; r < 2; r++) {
            // Aggregate records are the minute stamp followed by a short, 6 bytes each, at minutes
            // 0 and 1.
            band.partitions().add(Partition.Aggregate, PacketType.GEC_AGG_1OF3,
                    ByteBuffer.allocate(6).putInt(minute(r)).putShort((short) r).array());
        }
    }

    @After
    public void tearDown() throws Exception {
        // The collector is shut down first, so no publish is still in flight when the broker goes
        // away.
        CollectorFactory.shutdown();
        // The subscriber and broker exist only after startBroker, so tests without a broker skip
        // this.
        if (subscriber != null) {
            subscriber.disconnect();
            subscriber.close();
            broker.stopServer();
        }
        // Cleared so that a broker URL set by one test never reaches the next one.
        System.clearProperty(CollectorClientMqtt.BROKER_URL_PROPERTY);
        ArmbandTestSupport.stop(manager);
    }

    @Test
    public void readsDerivedDataThenBacksItUp() throws Exception {
        // The topic carries the armband's serial number, 54321.
        BlockingQueue<String> published = startBroker("jawbone.feature.54321");
        Seek seek = new Seek();
        List<String> progress = new CopyOnWriteArrayList<>();

        // Range minutes 3 to 12. The seek takes the newest record stamped at or before 3 (record
        // 0, minute 0) through the oldest stamped at or after 12 (record 3, minute 15), so four
        // records are read and reported as 1/4 to 4/4.
        armband.readDerivedData(T.plusMinutes(3), T.plusMinutes(12), seek, (done, total) -> progress.add(done + "/" + total));

        // Waits for the backup outcome, the last thing the listener hears, so ticks and progress
        // are complete by then.
        assertTrue(ArmbandTestSupport.await(() -> seek.backup != null, 20000));
        // The seek finds records 0..3; the first and last lie outside the range and are trimmed.
        assertEquals(List.of("1/4", "2/4", "3/4", "4/4"), progress);
        // After trimming, records 1 and 2 remain (minutes 5 to 14): ten ticks less the invalid
        // minute 7 gives 9, so index 2 is minute 8 and index 8 is minute 14.
        assertEquals(9, seek.ticks.size());
        DerivedDataTick first = seek.ticks.get(0);
        assertEquals(T.plusMinutes(5).getMillis(), first.time);
        // The first tick is record 1, tick 0, so it has 10 steps. The raw 150 and 3 come out as
        // 1.5 kcal and 6 m.
        assertEquals(10, first.steps);
        assertEquals(1.5, first.kCalories, 1e-9);
        assertEquals(6, first.distanceInMeters);
        assertEquals(ActivityType.ACT_ACTIVE, first.activityType);
        assertEquals(T.plusMinutes(8).getMillis(), seek.ticks.get(2).time);
        assertEquals(T.plusMinutes(14).getMillis(), seek.ticks.get(8).time);
        assertEquals("completed", seek.backup);
        assertTrue("backup start heard first", seek.started);

        // The payload is two JSON documents separated by a blank line: the backup file first, then
        // its metadata. A poll timeout gives null, which fails here with a NullPointerException.
        String[] payload = published.poll(5, TimeUnit.SECONDS).split("\n\n");
        JsonObject file = JsonParser.parseString(payload[0]).getAsJsonObject();
        // The backup holds all four Algorithm records that were read, not only the two left after
        // trimming, plus both Aggregate records.
        assertEquals(4, file.getAsJsonArray("derivedPartitionPackets").size());
        assertEquals(2, file.getAsJsonArray("aggregatePartitionPackets").size());
        for (String packet : new String[]{"deviceStatus", "deviceInfo", "deviceTime", "deviceManage", "deviceFileConfig",
                "deviceRecord", "deviceCalibration", "userIdentifier", "userInfo", "userTargets"}) {
            assertTrue(packet, file.has(packet));
        }
        JsonObject metadata = JsonParser.parseString(payload[1]).getAsJsonObject();
        assertEquals("54321", metadata.get("bid").getAsString());
        // The armband's calibration is valid.
        assertEquals(0, metadata.getAsJsonObject("device").get("invalid").getAsInt());
        // Both partitions were confirmed: nothing is left unacknowledged.
        Map<Partition, List<Packet>> read = readPartitions();
        assertEquals(List.of(), read.get(Partition.Algorithm));
        assertEquals(List.of(), read.get(Partition.Aggregate));
    }

    @Test
    public void readsEachPartitionsRecords() throws Exception {
        // Adds a Sensor record and a 5-byte Heartbeat record, so that all four partitions have
        // something to return.
        band.partitions().add(Partition.Sensor, PacketType.GEC_SENSORS_ACCEL, new byte[]{1, 2, 3});
        band.partitions().add(Partition.Heartbeat, PacketType.GEC_BEAT, ByteBuffer.allocate(5).putInt(minute(0)).array());

        Map<Partition, List<Packet>> read = readPartitions();

        assertEquals(PacketType.GEC_SENSORS_ACCEL, read.get(Partition.Sensor).get(0).getType());
        assertEquals(2, read.get(Partition.Aggregate).size());
        assertEquals(4, read.get(Partition.Algorithm).size());
        assertEquals(PacketType.GEC_BEAT, read.get(Partition.Heartbeat).get(0).getType());
        assertEquals(1, read.get(Partition.Heartbeat).size());
    }

    @Test
    public void backupFailsWhenTheBrokerIsDown() throws Exception {
        // A port with no listener, so the collector's connection fails and the backup must end in
        // autoBackupFailed.
        System.setProperty(CollectorClientMqtt.BROKER_URL_PROPERTY, "tcp://127.0.0.1:" + freePort());
        Seek seek = new Seek();

        armband.readDerivedData(T, T.plusMinutes(20), seek, (done, total) -> { });

        assertTrue(ArmbandTestSupport.await(() -> seek.backup != null, 20000));
        // Range 0 to 20 takes all four records untrimmed: minutes 0 to 19 less the invalid minute
        // 7 leave 19 ticks.
        assertEquals(19, seek.ticks.size());
        assertEquals(CollectorClientException.class.getName(), seek.backup);
        // A failed backup confirms nothing, so all four Algorithm records are still
        // unacknowledged.
        assertEquals(4, readPartitions().get(Partition.Algorithm).size());
    }

    @Test
    public void featureBlockWithWrongCrcSumIsNotDelivered() throws Exception {
        DevicePipe pipe = armband.getGeckoDevice().getDevicePipe();
        // This service reads the Aggregate partition, as the two-record delivery below shows.
        FeatureDataUploadService features = new FeatureDataUploadService(pipe, new PacketRequester(pipe));
        Features read = new Features();
        features.setFeatureDataReadListener(read);

        band.partitions().miscountNextSum();
        // The assertions right after this call run without a wait, so the cancellation has to be
        // reported before executeDataRetrieval returns.
        features.executeDataRetrieval();
        // Answered after the whole block: the records are still unacknowledged.
        assertEquals(2, armband.uploadStatus(Partition.Aggregate).toBlocking().first().getRecordCountOfUnackPackets());
        assertEquals(List.of(), read.delivered);
        assertEquals(1, read.cancelled);

        // The wrong sum applied to one block only, so this retry is delivered whole.
        features.executeDataRetrieval();
        assertTrue(ArmbandTestSupport.await(() -> read.delivered.size() == 1, 5000));
        assertEquals(2, read.delivered.get(0).size());
    }

    @Test
    public void featureReadWhoseRequestsFailIsCancelled() throws Exception {
        DevicePipe pipe = armband.getGeckoDevice().getDevicePipe();
        FeatureDataUploadService features = new FeatureDataUploadService(pipe, new PacketRequester(pipe));
        Features read = new Features();
        features.setFeatureDataReadListener(read);

        // Each lost request cancels its read: first the status query, then the upload request,
        // giving a count of 2.
        band.partitions().leaveNextUnanswered(PacketType.GEC_UPLOAD_STATUS);
        features.executeDataRetrieval();
        band.partitions().leaveNextUnanswered(PacketType.GEC_UPLOAD_REQUEST);
        features.executeDataRetrieval();
        assertEquals(2, read.cancelled);

        // The block stops after one of three records, and writing the follow-up request fails.
        band.partitions().add(Partition.Aggregate, PacketType.GEC_AGG_1OF3,
                ByteBuffer.allocate(6).putInt(minute(2)).putShort((short) 2).array());
        // Writes through this pipe always throw, while subscriptions still reach the real pipe, so
        // replies are still heard.
        DevicePipe refusing = new DevicePipe() {
            public boolean writePacket(Packet packet) throws GeckoServiceException {
                throw new GeckoServiceException("write refused");
            }

            public void subscribe(PacketListener listener, PacketType... packetTypes) {
                pipe.subscribe(listener, packetTypes);
            }

            public void unsubscribe(PacketListener listener) {
                pipe.unsubscribe(listener);
            }

            public void close() {
            }
        };
        // The requester keeps the real pipe, so the status and upload requests still go through.
        // Only the service's own writes hit the refusing pipe.
        features = new FeatureDataUploadService(refusing, new PacketRequester(pipe));
        features.setFeatureDataReadListener(read);
        // The block is cut after one of the three Aggregate records, which forces the follow-up
        // request that then fails.
        band.partitions().stopNextBlockAfter(1);
        features.executeDataRetrieval();
        assertTrue(ArmbandTestSupport.await(() -> read.cancelled == 3, 5000));
        assertEquals(List.of(), read.delivered);
    }

    @Test
    public void uploadStoppedPartwayFromAnOffsetIsReadToTheEnd() throws Exception {
        for (int r = 2; r < 5; r++) {
            band.partitions().add(Partition.Aggregate, PacketType.GEC_AGG_1OF3,
                    ByteBuffer.allocate(6).putInt(minute(r)).putShort((short) r).array());
        }
        DevicePipe pipe = armband.getGeckoDevice().getDevicePipe();
        UploadConfirm confirm = new UploadConfirm();
        confirm.setPartition(Partition.Aggregate);
        // Confirming through record 1 moves the oldest unconfirmed Aggregate record to 2, so of
        // the five records only 2, 3 and 4 stay unacknowledged.
        confirm.setEndIndex(1);
        confirm.setHighBit(true);
        new PacketRequester(pipe).submit(confirm, 1000);

        // Records 2 to 4 are unacknowledged; each block stops after the first of them.
        band.partitions().stopNextBlockAfter(1);
        // Even with a block cut short, the partition read must return all three records.
        assertEquals(3, readPartitions().get(Partition.Aggregate).size());

        FeatureDataUploadService features = new FeatureDataUploadService(pipe, new PacketRequester(pipe));
        Features read = new Features();
        features.setFeatureDataReadListener(read);
        // The partition read left the records unconfirmed, so the feature read finds the same
        // three. The cut is set again because the stub uses it for one block only.
        band.partitions().stopNextBlockAfter(1);
        features.executeDataRetrieval();
        assertTrue(ArmbandTestSupport.await(() -> read.delivered.size() == 1, 5000));
        assertEquals(3, read.delivered.get(0).size());
    }

    @Test
    public void partitionRequestsLeftUnansweredAreReportedAsErrors() throws Exception {
        DevicePipe pipe = armband.getGeckoDevice().getDevicePipe();
        band.partitions().leaveNextUnanswered(PacketType.GEC_DEVICE_MANAGE);
        PartitionsDataUploadService service = new PartitionsDataUploadService(pipe, new PacketRequester(pipe));
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        service.setPartitionDataReadListener(new PartitionDataReadListener() {
            public void readPackets(Partition partition, List<Packet> packets) {
            }

            public void onError(Throwable e) {
                errors.add(e);
            }

            public void onCancelled() {
            }
        });

        // The stub keeps one pending type, so this replaces the GEC_DEVICE_MANAGE set above if no
        // such request was sent in between.
        band.partitions().leaveNextUnanswered(PacketType.GEC_UPLOAD_STATUS);
        service.getSensorData();
        // Checked without a wait, so the error is reported before getSensorData returns.
        assertEquals(1, errors.size());
    }

    @Test
    public void derivedReadThatFailsOrIsCancelledTellsOnlyItsOwnCallers() throws Exception {
        DevicePipe pipe = armband.getGeckoDevice().getDevicePipe();
        DerivedDataUploadService derived = new DerivedDataUploadService(pipe, new PacketRequester(pipe));
        List<String> told = new CopyOnWriteArrayList<>();
        DerivedDataReadListener listener = new DerivedDataReadListener() {
            public void readPackets(List<Packet> derivedData) {
                told.add("read");
            }

            public void onError(Throwable error) {
                told.add("error");
            }

            public void onCancelled() {
                told.add("cancelled");
            }
        };
        derived.setDerivedDataReadListener(listener);
        band.partitions().leaveNextUnanswered(PacketType.GEC_UPLOAD_STATUS);
        derived.executeDataRetrieval();
        // A lost status query goes to the registered listener's onError.
        assertEquals(List.of("error"), told);

        Seek failed = new Seek();
        band.partitions().leaveNextUnanswered(PacketType.GEC_UPLOAD_SEEK);
        // This seek is lost, so the listener passed only to this read never gets ticks.
        derived.read(minute(0), minute(20), List.of(failed), List.of());
        Seek seek = new Seek();
        derived.read(minute(0), minute(20), List.of(seek), List.of());
        assertTrue(ArmbandTestSupport.await(() -> seek.ticks != null, 5000));
        // The lost seek reached neither its own caller's onSuccess nor the registered listener,
        // which the size of 2 checked below confirms.
        assertNull(failed.ticks);

        // A block started twice cancels the read.
        Seek cancelled = new Seek();
        // The same listener is registered again before the cancelled read, so its onCancelled is
        // the second entry in told.
        derived.setDerivedDataReadListener(listener);
        band.partitions().repeatNextStart();
        derived.read(minute(0), minute(20), List.of(cancelled), List.of());
        // Also waits for the read's own caller to hear an outcome, through onError or a backup
        // callback, both of which set backup.
        assertTrue(ArmbandTestSupport.await(() -> told.size() == 2 && cancelled.backup != null, 5000));
        assertEquals("cancelled", told.get(1));
    }

    /** Reads the four partitions one after another, as an app would. */
    private Map<Partition, List<Packet>> readPartitions() throws Exception {
        DevicePipe pipe = armband.getGeckoDevice().getDevicePipe();
        // A new service each time, so no state is left over from an earlier read.
        PartitionsDataUploadService service = new PartitionsDataUploadService(pipe, new PacketRequester(pipe));
        Map<Partition, List<Packet>> read = new ConcurrentHashMap<>();
        service.setPartitionDataReadListener(new PartitionDataReadListener() {
            public void readPackets(Partition partition, List<Packet> packets) {
                // Copied so the map keeps its own list apart from the one the service passes in.
                read.put(partition, new ArrayList<>(packets));
            }

            public void onError(Throwable e) {
            }

            public void onCancelled() {
            }
        });
        // Runs in this fixed order. Each read must add its partition to the map before the next
        // starts, so only one read is ever running.
        for (Runnable get : new Runnable[]{service::getSensorData, service::getAggregateData,
                service::getAlgorithmData, service::getHeartbeatData}) {
            int size = read.size();
            get.run();
            // An empty result still adds an entry, so a confirmed partition reads back as an empty
            // list instead of timing out.
            assertTrue(ArmbandTestSupport.await(() -> read.size() > size, 5000));
        }
        return read;
    }

    /** Starts the broker, points the collector client at it and subscribes to the topic. */
    private BlockingQueue<String> startBroker(String topic) throws Exception {
        int port = freePort();
        Properties properties = new Properties();
        // Plain TCP on loopback, in memory only, with anonymous clients and no telemetry. Nothing
        // is written to disk or sent off the machine.
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));
        String url = "tcp://127.0.0.1:" + port;
        // The collector client reads its broker URL from this system property, which tearDown
        // clears.
        System.setProperty(CollectorClientMqtt.BROKER_URL_PROPERTY, url);
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        // Connected and subscribed before the read starts, so the backup's one publish can't be
        // missed.
        subscriber = new MqttClient(url, "sync-test", new MemoryPersistence());
        subscriber.connect();
        subscriber.subscribe(topic, (t, message) -> published.add(new String(message.getPayload())));
        return published;
    }

    /** A loopback port nobody listens on. */
    private static int freePort() throws Exception {
        // The socket is closed on return, so the port was free a moment ago and no one is
        // listening on it now.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static int minute(int offset) {
        // Converts the offset from T into the armband's minute stamp, the same unit that the
        // records and the seek use.
        return DeviceTimeUtil.getMinutesSinceEpoch(T.plusMinutes(offset));
    }

    /** Records what a feature data read reports. */
    private static final class Features implements FeatureDataReadListener {
        final List<List<Packet>> delivered = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that awaits on the test thread see increments made by the listener's thread.
         */
        volatile int cancelled;

        public void readPackets(List<Packet> packets) {
            delivered.add(new ArrayList<>(packets));
        }

        public void onCancelled() {
            cancelled++;
        }
    }

    /** Records what readDerivedData reports: the ticks, then the backup's outcome. */
    private static final class Seek implements SeekDataReadListener {
        /**
         * Null until onSuccess, which lets tests wait for or rule out a delivery.
         */
        volatile List<DerivedDataTick> ticks;
        volatile String backup;
        volatile boolean started;

        public void onSuccess(List<DerivedDataTick> allTicks) {
            ticks = allTicks;
        }

        public void onError(Throwable throwable) {
            // A failed read also sets backup, so awaits on backup end for failures too.
            backup = "read failed: " + throwable;
        }

        public void onAutoBackupStarted() {
            // True only when the backup start arrives before any outcome has been recorded.
            started = backup == null;
        }

        public void autoBackupCompleted() {
            backup = "completed";
        }

        public void autoBackupFailed(Throwable throwable) {
            backup = throwable.getClass().getName();
        }
    }
}
