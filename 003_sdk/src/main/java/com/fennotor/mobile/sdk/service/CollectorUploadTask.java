/*
 * Runs one backup of armband data to the collector. On the background thread it reads feature
 * packets and then derived packets through the two upload services, waiting up to 300 seconds on a
 * fresh latch for each. It then starts a separate thread that requests device and user packets
 * from the armband, builds a GeckoDataFile plus CollectorMetaData, joins their JSON with a blank
 * line and sends that through a CollectorClient. After a successful upload, confirmUpload sends an
 * UploadConfirm for the derived (Algorithm) partition and then the feature (Aggregate) partition.
 * The packet lists and the latch field are shared between the task thread, the listener callbacks
 * and the upload thread.
 */
package com.fennotor.mobile.sdk.service;

import android.os.AsyncTask;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceCalibration;
import com.fennotor.btle.packet.DeviceFileConfig;
import com.fennotor.btle.packet.DeviceInfo;
import com.fennotor.btle.packet.DeviceRecord;
import com.fennotor.btle.packet.DeviceStatus;
import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.packet.Flush;
import com.fennotor.btle.packet.Gender;
import com.fennotor.btle.packet.Handedness;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.Timestamped;
import com.fennotor.btle.packet.UploadConfirm;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.btle.packet.UserIdentifier;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.btle.packet.UserTargets;
import com.fennotor.btle.toolkit.DeviceTimeUtil;
import com.fennotor.btle.toolkit.android.CollectorMetaData;
import com.fennotor.btle.toolkit.android.DeviceMetadata;
import com.fennotor.btle.toolkit.android.GeckoDataFileJsonSerializer;
import com.fennotor.btle.toolkit.android.UserMetadata;
import com.fennotor.btle.toolkit.file.GeckoDataFile;
import com.fennotor.mobile.collector.CollectorClient;
import com.fennotor.mobile.collector.CollectorConfig;
import com.fennotor.mobile.collector.CollectorFactory;
import com.fennotor.mobile.sdk.BMLEArmband;
import com.fennotor.mobile.sdk.FeatureDataReadListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.SeekDataProgressListener;
import com.fennotor.mobile.sdk.SeekDataReadListener;
import com.fennotor.mobile.sdk.sync.DerivedDataUploadService;
import com.fennotor.mobile.sdk.sync.FeatureDataUploadService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.ISODateTimeFormat;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

/**
 * doInBackground ignores its CollectorConfig arguments, publishes no progress and always returns
 * null, so callers learn the outcome only through the SeekDataReadListener.
 */
public class CollectorUploadTask extends AsyncTask<CollectorConfig,SeekDataProgressListener,Void> {

    private static final Logger LOG = Logger.getInstance(CollectorUploadTask.class);
    /**
     * Passed as the timeout on each blocking packetRequester.submit in uploadData; ten requests go
     * out one after another, each with this value.
     */
    private static final long PACKET_REQUEST_WAIT_TIMEOUT_MILLIS = 1000;
    /**
     * Used for each of the two latch waits, so up to 600 seconds can pass before the upload
     * starts. A timed-out await returns false, which is ignored, and the task carries on with
     * whatever packets have arrived.
     */
    private static final long UPLOAD_REQUEST_WAIT_TIMEOUT_SECONDS = 300;

    private final BMLEArmband armband;
    private final PacketRequester packetRequester;
    private final FeatureDataUploadService featureDataUploadService;
    private final DerivedDataUploadService derivedDataUploadService;
    private final SeekDataReadListener seekDataReadListener;

    /**
     * Filled by the feature listener; its size and last element later give the Aggregate confirm's
     * end index and end time.
     */
    private List<Packet> featurePackets = new ArrayList<>();
    /**
     * Filled by the derived listener and used the same way for the Algorithm confirm.
     */
    private List<Packet> derivedPackets = new ArrayList<>();

    /**
     * This is replaced before each retrieval. The derived listener counts down whichever latch is
     * in the field when its callback fires; the feature listener counts down its own.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Set when doInBackground starts and read only by the duration log in onUploadSuccessful.
     */
    private long timestamp = 0;

    public CollectorUploadTask(BMLEArmband armband, PacketRequester packetRequester, FeatureDataUploadService featureDataUploadService,
                               DerivedDataUploadService derivedDataUploadService, SeekDataReadListener seekDataReadListener) {
        this.armband = armband;
        this.packetRequester = packetRequester;
        this.featureDataUploadService = featureDataUploadService;
        this.derivedDataUploadService = derivedDataUploadService;
        this.seekDataReadListener = seekDataReadListener;
    }

    @Override
    protected Void doInBackground(CollectorConfig... collectorConfigs) {
        LOG.d("CollectorUploadTask: doInBackground initiated");
        timestamp = System.currentTimeMillis();
        // Announced before any retrieval, so every run that reaches this point reports a start,
        // even if it later finds no data.
        seekDataReadListener.onAutoBackupStarted();
        try {
            // A count of one means the first callback (data, error or cancel) releases the wait.
            countDownLatch = new CountDownLatch(1);
            getFeatureData();
            LOG.d("Countdown latch waiting for " + UPLOAD_REQUEST_WAIT_TIMEOUT_SECONDS + " seconds for feature data");
            // An InterruptedException here skips both the derived retrieval and the upload and
            // goes straight to the catch below.
            countDownLatch.await(UPLOAD_REQUEST_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            LOG.d("Countdown latch released for Feature Data. Total Packets:" + featurePackets.size());
            // The field must be replaced before getDerivedData, because the derived listener
            // counts down whatever latch is in the field when it fires.
            countDownLatch = new CountDownLatch(1);
            getDerivedData();
            LOG.d("Countdown latch waiting for " + UPLOAD_REQUEST_WAIT_TIMEOUT_SECONDS + " seconds for derived data");
            countDownLatch.await(UPLOAD_REQUEST_WAIT_TIMEOUT_SECONDS,TimeUnit.SECONDS);
            LOG.d("Countdown latch released for Derived Data. Total Packets:" + derivedPackets.size());
            // uploadData starts its own thread and returns at once, so doInBackground returns and
            // onPostExecute can run before this listener is called.
            uploadData(new UploadDataListener() {
                @Override
                public void onUploadSuccessful() {
                    // Runs on the upload thread after the collector accepted the payload; the
                    // status is the one the derived service cached during retrieval.
                    UploadStatus uploadStatus = derivedDataUploadService.getUploadStatus();
                    LOG.d("The cached uploadStatus from derived data:" + uploadStatus);
                    // With no cached status or no packets there is nothing to acknowledge, so the
                    // derived partition is left unconfirmed.
                    if (uploadStatus != null && !derivedPackets.isEmpty()) {
                        Packet lastPacket = derivedPackets.get(derivedPackets.size() - 1);
                        // verify if the last packet that we got was timestamped
                        if (lastPacket instanceof Timestamped) {
                            int timeOfNewestPacket = ((Timestamped) lastPacket).getMinutesSinceEpoch();
                            // End index is the offset of the oldest unacknowledged packet plus the
                            // number read minus one. For example, offset 120 with 5 packets gives
                            // 124. Passing false means this response never signals completion.
                            confirmUpload(Partition.Algorithm, uploadStatus.getStartOffsetOfOldestUnackPacket() + derivedPackets.size() - 1,
                                    timeOfNewestPacket, false);
                        } else {
                            LOG.w("Unable to confirmUpload for partition Derived. Last packet [" + lastPacket + "] is not timestamped");
                        }
                    } else {
                        LOG.w("Cached uploadStatus from derived data was null. Derived Packets:" + derivedPackets);
                    }

                    uploadStatus = featureDataUploadService.getUploadStatus();
                    LOG.d("The cached uploadStatus from feature data:" + uploadStatus);
                    if (uploadStatus != null && !featurePackets.isEmpty()) {
                        Packet lastPacket = featurePackets.get(featurePackets.size() - 1);
                        // verify if the last packet that we got was timestamped
                        if (lastPacket instanceof Timestamped) {
                            int timeOfNewestPacket = ((Timestamped) lastPacket).getMinutesSinceEpoch();
                            // Same end index arithmetic for the Aggregate partition; true makes
                            // this confirm's response call autoBackupCompleted. If this branch is
                            // skipped, nothing in this listener reports completion.
                            confirmUpload(Partition.Aggregate, uploadStatus.getStartOffsetOfOldestUnackPacket()
                                    + featurePackets.size() - 1, timeOfNewestPacket, true);
                        } else {
                            LOG.w("Unable to confirmUpload for partition Aggregate. Last packet [" + lastPacket + "] is not timestamped");
                        }
                    } else {
                        LOG.w("Cached uploadStatus from feature data was null. Feature Packets:" + featurePackets);
                    }
                    LOG.d("Finished Collector upload task. It took " + (System.currentTimeMillis() - timestamp)
                            + " ms retrieve and upload " + "DerivedDataPackets:" + derivedPackets.size()
                            + " FeatureDataPackets:" + featurePackets.size());

                }

                @Override
                public void onUploadError(Exception e) {
                    // Reached for any exception on the upload thread, including a collector that
                    // returned false.
                    seekDataReadListener.autoBackupFailed(e);
                }
            });


        } catch (InterruptedException e) {
            // Only interrupts of the two latch waits arrive here; the upload is not attempted and
            // no listener failure callback is made.
            LOG.e(e, "Something went wrong getting derived data");
        }
        return null;
    }

    /**
     * The listener is registered before executeDataRetrieval so it is in place for whatever
     * callback the retrieval produces. It relies on doInBackground having already put a new latch
     * in the field.
     */
    public void getDerivedData() {
        derivedDataUploadService.setDerivedDataReadListener(new DerivedDataReadListener() {
            @Override
            public void readPackets(List<Packet> derivedData) {
                LOG.d("We got all these derived data:" + derivedData);
                // Packets are added before countDown, so the task thread sees them once await
                // returns, because actions before countDown happen-before a successful return from
                // await.
                derivedPackets.addAll(derivedData);
                countDownLatch.countDown();
            }

            @Override
            public void onError(Throwable throwable) {
                LOG.e(throwable, "Something went wrong getting derived data");
                // Counting down on failure ends the wait early instead of after the full timeout;
                // derivedPackets keeps whatever it already held.
                countDownLatch.countDown();
            }

            @Override
            public void onCancelled() {
                LOG.e("The Reading derived data has been cancelled");
                // Cancellation also releases the wait, and the upload then proceeds with whatever
                // packets are present.
                countDownLatch.countDown();
            }
        });
        derivedDataUploadService.executeDataRetrieval();
    }

    private void getFeatureData() {
        // This follows the same pattern as getDerivedData. These packets later fill the aggregate
        // partition. A late answer counts down this retrieval's latch, not the derived one.
        final CountDownLatch featureLatch = countDownLatch;
        featureDataUploadService.setFeatureDataReadListener(new FeatureDataReadListener() {
            @Override
            public void readPackets(List<Packet> featureData) {
                // Added before countDown for the same visibility reason as in the derived
                // listener.
                featurePackets.addAll(featureData);
                LOG.d("CollectorUploadTask: got featureData. Total Packets:" + featureData);
                featureLatch.countDown();
            }

            @Override
            public void onCancelled() {
                LOG.d("Feature data transaction has been cancelled");
                // Releases the feature wait so the derived retrieval can start without waiting out
                // the timeout.
                featureLatch.countDown();
            }
        });
        featureDataUploadService.executeDataRetrieval();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LOG.d("CollectorUploadTask: onPreExecute");
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        LOG.d("CollectorUploadTask: onPostExecute");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LOG.d("CollectorUploadTask: On Cancelled()");
    }

    /**
     * Returns false without starting a thread when both lists are empty. In that case neither
     * listener callback runs, so no completion or failure is reported for this run.
     */
    private boolean uploadData(final UploadDataListener uploadDataListener) {
        LOG.d("Starting the uploadData method. Total Derived:" + derivedPackets.size() + " Total Feature:" + featurePackets.size());
        final AtomicBoolean result = new AtomicBoolean(false);
        if (derivedPackets.isEmpty() && featurePackets.isEmpty()) {
            LOG.d("There is no data to backup. returning false");
            return false;
        }
        // All armband requests, serialization and the network upload run on this new thread, and
        // the method does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    GeckoDataFile dataFile = new GeckoDataFile();

                    // DeviceInfo is fetched first because its protocol version fills the file
                    // header and the same object later feeds the device metadata.
                    DeviceInfo deviceInfo = packetRequester.submit(new DeviceInfo(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setProtocolMajor(deviceInfo.getCommunicationProtocolMajor());
                    dataFile.setProtocolMinor(deviceInfo.getCommunicationProtocolMinor());
                    dataFile.setClientVersion("TBD");
                    dataFile.setClientName("Android Gecko SDK");
                    dataFile.setClientTime(new Date());
                    DeviceStatus deviceStatus = packetRequester.submit(new DeviceStatus(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setDeviceStatus(deviceStatus);
                    dataFile.setDeviceInfo(deviceInfo);
                    DeviceTime deviceTime = packetRequester.submit(new DeviceTime(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setDeviceTime(deviceTime);
                    // A Flush with its high bit cleared is submitted, and its response is stored
                    // as the file's device-manage entry.
                    Flush flush = new Flush();
                    flush.setHighBit(false);
                    dataFile.setDeviceManage(packetRequester.submit(flush, PACKET_REQUEST_WAIT_TIMEOUT_MILLIS));
                    dataFile.setDeviceFileConfig(packetRequester.submit(new DeviceFileConfig(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS));
                    dataFile.setDeviceRecord(packetRequester.submit(new DeviceRecord(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS));
                    DeviceCalibration deviceCalibration = packetRequester.submit(new DeviceCalibration(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setDeviceCalibration(deviceCalibration);
                    UserIdentifier userIdentifier = packetRequester.submit(new UserIdentifier(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setUserIdentifier(userIdentifier);
                    UserInfo userInfo = packetRequester.submit(new UserInfo(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setUserInfo(userInfo);
                    UserTargets userTargets = packetRequester.submit(new UserTargets(), PACKET_REQUEST_WAIT_TIMEOUT_MILLIS);
                    dataFile.setUserTargets(userTargets);

                    // Feature packets become the file's aggregate partition and derived packets
                    // its derived partition, each kept in the order the listeners delivered them.
                    List<byte[]> aggregatePacketsAsBytes = getPacketAsByte(featurePackets);
                    dataFile.setAggregatePartionPacketsAsBytes(aggregatePacketsAsBytes);
                    List<byte[]> derivedPacketsAsBytes = getPacketAsByte(derivedPackets);
                    dataFile.setDerivedPartitionPacketsAsBytes(derivedPacketsAsBytes);


                    CollectorMetaData collectorMetaData = new CollectorMetaData();
                    // The time zone comes from the DeviceTime response, so it follows the
                    // armband's clock settings rather than the phone's.
                    collectorMetaData.tz = DeviceTimeUtil.getTimeZone(deviceTime);
                    collectorMetaData.bid = armband.getSerialNumber();
                    collectorMetaData.cat = "default";
                    collectorMetaData.experiment = "default";
                    collectorMetaData.start = 0;


                    UserMetadata userMetadata = new UserMetadata();
                    // The two user overloads write separate fields, so their order does not change
                    // the result; the user id is set on its own afterwards.
                    update(userMetadata, userTargets);
                    update(userMetadata, userInfo, deviceTime);
                    userMetadata.id = userIdentifier.getUserId();

                    DeviceMetadata deviceMetadata = new DeviceMetadata();
                    // The four device overloads also write separate fields, so their order does
                    // not matter either.
                    update(deviceMetadata, deviceCalibration);
                    update(deviceMetadata, deviceStatus);
                    update(deviceMetadata, deviceInfo);
                    update(deviceMetadata, deviceTime);
                    collectorMetaData.user = userMetadata;
                    collectorMetaData.device = deviceMetadata;

                    LOG.d("Data collected for Collector in " + (System.currentTimeMillis() - start) + " ms");

                    // The payload is the data file's JSON, an empty line, then the metadata JSON,
                    // giving two documents separated by a blank line.
                    StringBuilder payload = new StringBuilder();
                    payload.append(GeckoDataFileJsonSerializer.serializeToString(dataFile));
                    payload.append("\n");
                    payload.append("\n");
                    payload.append(GeckoDataFileJsonSerializer.serializeToString(collectorMetaData));
                    final String collectorDataPayload = payload.toString();

                    LOG.d("Starting to send data to Collector. Total Feature Packets: " + featurePackets.size()
                            + " Total Derived Packets: " + derivedPackets.size() + "  Content :[ " +collectorDataPayload + "] ");

                    long uploadStart = System.currentTimeMillis();
                    final CollectorConfig collectorConfig = new CollectorConfig();
                    // The armband serial must parse as a decimal int; otherwise
                    // NumberFormatException reaches the catch and onUploadError runs.
                    collectorConfig.serialNumber = Integer.parseInt(armband.getSerialNumber());
                    CollectorClient collectorClient = CollectorFactory.getInstance(collectorConfig);
                    // A false result or an exception leads to onUploadError.
                    result.set(collectorClient.uploadFeatureData(collectorDataPayload));
                    if (!result.get()) {
                        // Throwing sends a rejected upload down the same error path as a failed
                        // request.
                        throw new IllegalStateException("The collector did not accept the upload.");
                    }
                    LOG.d("Finished uploading to collector in " + (System.currentTimeMillis() - uploadStart ) + " ms");
                    if(uploadDataListener != null){
                        uploadDataListener.onUploadSuccessful();
                    }
                } catch (Exception e) {
                    LOG.e(e, "Unable to upload feature data");
                    // Catches failures from every step above: packet requests, metadata building,
                    // serialization, client creation and the upload itself.
                    uploadDataListener.onUploadError(e);
                }
            }
        }).start();
        // the upload runs asynchronously, so this is read before the thread has set it
        return result.get();
    }

    /**
     * Converts packets to raw bytes one to one, keeping their order; an empty list gives an empty
     * list.
     */
    private List<byte[]> getPacketAsByte(List<Packet> listOfPackets){
        List<byte[]> packetAsByte = new ArrayList<>(listOfPackets.size());
        for(Packet packet : listOfPackets){
            packetAsByte.add(packet.getBytes());
        }
        return packetAsByte;
    }

    /**
     * Copies the armband clock reading, with seconds and minutes since epoch kept as separate
     * fields, along with the current and next timezone offsets and the time of the next change.
     */
    private void update(DeviceMetadata deviceMetadata, DeviceTime deviceTime) {
        deviceMetadata.time_seconds = deviceTime.getSecondsInMinute();
        deviceMetadata.time_minutes = deviceTime.getMinutesSinceEpoch();
        deviceMetadata.timezone_offset = deviceTime.getTimezoneOffset();
        deviceMetadata.next_timezone_offset = deviceTime.getNextTimezoneOffset();
        deviceMetadata.next_timezone_change = deviceTime.getNextTimezoneChange();
    }

    /**
     * Firmware major, minor and build map to the hi, mid and lo fields respectively; the serial
     * here is the one the armband reports in DeviceInfo.
     */
    private void update(DeviceMetadata deviceMetadata, DeviceInfo deviceInfo) {
        deviceMetadata.capabilities = deviceInfo.getCapabilities();
        deviceMetadata.product_code =  deviceInfo.getProductCode();
        deviceMetadata.comm_protocol_minor = deviceInfo.getCommunicationProtocolMinor();
        deviceMetadata.serial_number = deviceInfo.getSerialNumber();
        deviceMetadata.comm_protocol_major = deviceInfo.getCommunicationProtocolMajor();
        deviceMetadata.board_series = deviceInfo.getBoardSeries();
        deviceMetadata.firmware_version_mid = deviceInfo.getFirmwareVersionMinor();
        deviceMetadata.firmware_version_lo = deviceInfo.getFirmwareBuild();
        deviceMetadata.firmware_version_hi = deviceInfo.getFirmwareVersionMajor();
    }

    /**
     * Copies DeviceStatus flags and levels one to one into the device metadata.
     */
    private void update(DeviceMetadata deviceMetadata, DeviceStatus deviceStatus) {
        deviceMetadata.configured = deviceStatus.isConfigured();
        deviceMetadata.charging = deviceStatus.isCharging();
        deviceMetadata.on_body =  deviceStatus.isOnBody();
        deviceMetadata.memory_status = deviceStatus.getMemoryStatus();
        deviceMetadata.cradle_power = deviceStatus.isCradlePowered();
        deviceMetadata.battery_status = deviceStatus.getBatteryStatus();
    }

    private void update(DeviceMetadata deviceMetadata, DeviceCalibration deviceCalibration) {
        deviceMetadata.accel_fw_zero   =  deviceCalibration.getAccFwZero();
        deviceMetadata.gsr_short =  deviceCalibration.getGsrShort();
        // The flag is inverted: a valid calibration gives 0 and an invalid one gives 1.
        deviceMetadata.invalid =  (deviceCalibration.isValid() ? 0 : 1);
        deviceMetadata.accel_tr_zero = deviceCalibration.getAccTrZero();
        deviceMetadata.accel_lo_zero = deviceCalibration.getAccLoZero();
        deviceMetadata.accel_fw_1g = deviceCalibration.getAccFwGain();
        deviceMetadata.accel_tr_1g = deviceCalibration.getAccTrGain();
        deviceMetadata.accel_lo_1g = deviceCalibration.getAccLoGain();
    }

    private void update(UserMetadata userMetadata, UserInfo userInfo, DeviceTime deviceTime) {
        // Only Handedness.RIGHT gives true; any other value counts as not right-handed.
        userMetadata.right_handed = (Handedness.RIGHT == userInfo.getHandedness());
        LocalDate birthDate = DeviceTimeUtil.getBirthday(userInfo.getBirthDay());
        // Age is the whole number of years from the start of the birthday to the armband's current
        // date-time, so the day before a 30th birthday still gives 29.
        userMetadata.age = Years.yearsBetween(birthDate.toDateTimeAtStartOfDay(),
                DeviceTimeUtil.getDateTime(deviceTime)).getYears();
        // basicDate prints the birthday as eight yyyyMMdd digits, which are then stored as one
        // Integer.
        userMetadata.birth_date = Integer.valueOf(ISODateTimeFormat.basicDate().print(birthDate));
        userMetadata.smoker = userInfo.isSmoker();
        userMetadata.ecg_enabled = userInfo.isEnableEcgSensor();
        userMetadata.height = userInfo.getHeightInCm();
        userMetadata.mass = userInfo.getMassInKg();
        userMetadata.bin_tweaks_enabled = userInfo.isEnableOffBodyEstimates();
        // True only when the armband reports Gender.FEMALE.
        userMetadata.female = userInfo.getGender().equals(Gender.FEMALE);
        userMetadata.moderate_activity_threshold = userInfo.getModerateThreshold();
        userMetadata.vigorous_activity_threshold = userInfo.getVigorousThreshold();
        userMetadata.sleep_wrap = userInfo.getSleepWrap();
        userMetadata.configured = userInfo.isConfigured();
        userMetadata.day_wrap = userInfo.getDayWrap();
    }

    /**
     * Copies each UserTargets goal into its matching user metadata field.
     */
    private void update(UserMetadata userMetadata, UserTargets userTargets) {
        userMetadata.sleep_minutes_target = userTargets.getSleepMinutesTarget();
        userMetadata.steps_target = userTargets.getStepsTarget();
        userMetadata.calories_target = userTargets.getCaloriesTarget();
        userMetadata.met_minutes_target = userTargets.getMetMinutesTarget();
        userMetadata.minutes_activity_target = userTargets.getActivityMinutesTarget();
        userMetadata.minutes_vigorous_activity_target = userTargets.getVigorousActivityMinutesTarget();
    }

    /**
     * Builds an UploadConfirm with its high bit set, telling the armband which partition has been
     * uploaded up to endIndex and endTime. Only a call with lastConfirm true reports completion,
     * but an error on either call reports failure.
     */
    private void confirmUpload(Partition partition, int endIndex, int endTime, final boolean lastConfirm) {
        final UploadConfirm confirm = new UploadConfirm();
        confirm.setPartition(partition);
        confirm.setEndIndex(endIndex);
        confirm.setEndTime(endTime);
        confirm.setHighBit(true);

        LOG.d("Making a confirm upload request: " + confirm);
        Observable.create(new Observable.OnSubscribe<UploadConfirm>() {
            @Override
            public void call(Subscriber<? super UploadConfirm> subscriber) {
                // In this Observable.create form the body runs when subscribe is called below, so
                // the request is sent immediately and its reply or error reaches the observer
                // through this subscriber.
                packetRequester.submit(confirm, 20000L, subscriber);
            }
        }).subscribe(new Observer<UploadConfirm>() {
            @Override
            public void onCompleted() {
                LOG.d("Uploading confirm response completed.");
            }

            @Override
            public void onError(Throwable e) {
                LOG.e(e, "Unable to read upload request.");
                // A failed derived confirm reports failure here even if the later Aggregate
                // confirm goes on to succeed and report completion.
                seekDataReadListener.autoBackupFailed(e);
            }

            @Override
            public void onNext(UploadConfirm uploadConfirmResponse) {
                LOG.d("Upload confirm response:" + uploadConfirmResponse);
                if(lastConfirm){
                    // Completion is reported once per run, when the Aggregate response arrives,
                    // because only that call passes true.
                    seekDataReadListener.autoBackupCompleted();
                }
            }
        });

    }
}
