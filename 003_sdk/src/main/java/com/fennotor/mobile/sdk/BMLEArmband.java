package com.fennotor.mobile.sdk;

import android.os.AsyncTask;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceAudio;
import com.fennotor.btle.packet.DeviceCalibration;
import com.fennotor.btle.packet.DeviceEvent;
import com.fennotor.btle.packet.DeviceFileConfig;
import com.fennotor.btle.packet.DeviceManage;
import com.fennotor.btle.packet.DeviceManageCommandType;
import com.fennotor.btle.packet.DeviceRecord;
import com.fennotor.btle.packet.DeviceStream;
import com.fennotor.btle.packet.DeviceTime;
import com.fennotor.btle.packet.DeviceUpdates;
import com.fennotor.btle.packet.EventDetail;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.RadioTiming;
import com.fennotor.btle.packet.Tone;
import com.fennotor.btle.packet.UpdateCumulative;
import com.fennotor.btle.packet.UpdateHigh;
import com.fennotor.btle.packet.UpdateMinute;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.btle.packet.UserIdentifier;
import com.fennotor.btle.packet.UserInfo;
import com.fennotor.btle.packet.UserTargets;
import com.fennotor.btle.toolkit.DeviceTimeUtil;
import com.fennotor.mobile.collector.CollectorConfig;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.sdk.firmware.FirmwareListener;
import com.fennotor.mobile.sdk.firmware.FirmwareUpgradeService;
import com.fennotor.mobile.sdk.listener.ArmbandListener;
import com.fennotor.mobile.sdk.listener.ServerTimeListener;
import com.fennotor.mobile.sdk.model.ArmbandConfiguration;
import com.fennotor.mobile.sdk.model.ArmbandInfo;
import com.fennotor.mobile.sdk.model.ArmbandInitialization;
import com.fennotor.mobile.sdk.model.DerivedDataTick;
import com.fennotor.mobile.sdk.model.FirmwareVersion;
import com.fennotor.mobile.sdk.model.OffBodyEstimateBins;
import com.fennotor.mobile.sdk.service.CollectorUploadTask;
import com.fennotor.mobile.sdk.service.ServerTimeTask;
import com.fennotor.mobile.sdk.stream.StreamingService;
import com.fennotor.mobile.sdk.stream.UpdateService;
import com.fennotor.mobile.sdk.sync.DerivedDataUploadService;
import com.fennotor.mobile.sdk.sync.FeatureDataUploadService;
import com.fennotor.mobile.sdk.validator.ArmbandConfigurationValidator;
import com.fennotor.mobile.sdk.validator.DataValidator;
import com.fennotor.mobile.sdk.validator.EEBinsValidator;
import com.fennotor.mobile.sdk.validator.RadioTimingValidator;
import com.fennotor.mobile.sdk.validator.UserTargetsValidator;
import com.fennotor.mobile.sdk.validator.ValidationError;
import com.fennotor.mobile.sdk.validator.ValidationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * {@code Armband} implementation for FennoTor LE devices. {@code BMLEArmband} contains APIs that allow you to retrieve
 * information from the connected device and/or instruct the connected device to perform some action.
 */
public class BMLEArmband implements Armband {

    private static final Logger LOG = Logger.getInstance(BMLEArmband.class);

    /**
     * 10 * 1000 = 10,000 ms, shared by reads and by writes that give no explicit timeout.
     */
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 10 * 1000;
    /**
     * Upper bound on the blocking wait for server time during configureArmband.
     */
    public static final int READ_SERVER_TIME_TIMEOUT_MILLIS = 2000;

    private final String serialNumber;
    private final String firmwareVersion;
    private final RemoteDevice remoteDevice;
    private final ArmbandMode armbandMode;
    private final LEService leService;

    private final JawboneDevice geckoDevice;

    private PacketRequester packetRequester;
    private DeviceEventNotifier deviceEventNotifier;
    private DerivedDataUploadService derivedDataUploadService;
    private FeatureDataUploadService featureDataUploadService;
    private UpdateService updateService;
    private StreamingService streamingService;
    private FirmwareUpgradeService firmwareUpgradeService;
    /**
     * The validators are stateless per call and are shared by every subscription of this instance.
     */
    private DataValidator<ArmbandConfiguration> configurationValidator = new ArmbandConfigurationValidator();
    private DataValidator<UserTargets> targetsValidator = new UserTargetsValidator();
    private DataValidator<OffBodyEstimateBins> binsValidator = new EEBinsValidator();
    private DataValidator<RadioTiming> radioTimingValidator = new RadioTimingValidator();

    /**
     * Holds the most recently started collector upload. It stays null until the first successful
     * derived data read.
     */
    private AsyncTask<CollectorConfig, SeekDataProgressListener, Void> collectorUploadTask = null;

    public BMLEArmband(RemoteDevice remoteDevice, ArmbandMode mode, LEService leService, JawboneDevice geckoDevice) {
        this.remoteDevice = remoteDevice;
        this.armbandMode = mode;
        this.leService = leService;
        // Serial number and firmware version are taken once here. The getters return these values
        // without asking remoteDevice again.
        this.serialNumber = remoteDevice.getSerialNumber();
        this.geckoDevice = geckoDevice;

        this.firmwareVersion = remoteDevice.getFirmwareVersion();

        // Services are built from the remote device's pipe, so remoteDevice must be assigned
        // before this call.
        configureServices();

        LOG.d(
                String.format(
                        "Gecko Armband with serial # %s and mode %s is now connected and initialized.",
                        remoteDevice.getSerialNumber(),
                        armbandMode.toString()
                )
        );
    }

    private void configureServices() {
        final DevicePipe pipe = remoteDevice.getDevicePipe();
        packetRequester = new PacketRequester(pipe);
        streamingService = new StreamingService(pipe, packetRequester);
        // Only a GeckoDevice gets the event notifier and the update, derived data, firmware and
        // feature data services. For other devices these fields stay null. configureUpdate,
        // readDerivedData, loadFirmware and installFirmware need a GeckoDevice. The listener
        // methods below just do nothing without one.
        if(remoteDevice instanceof GeckoDevice) {
            deviceEventNotifier = new DeviceEventNotifier(this, pipe);
            updateService = new UpdateService(pipe, packetRequester);
            derivedDataUploadService = new DerivedDataUploadService(pipe, packetRequester);
            firmwareUpgradeService = new FirmwareUpgradeService(pipe);
            featureDataUploadService = new FeatureDataUploadService(pipe, packetRequester);

            // register listener for button events
            addDeviceEventListener(new DeviceEventListener() {
                @Override
                public void onDeviceEvent(Armband armband, DeviceEvent deviceEvent) {
                    LOG.d("Got event:" + deviceEvent);
                    if (PacketType.GEC_DEVICE_EVENT.equals(deviceEvent.getType()) && EventDetail.GEC_EVENT_INFO_BUTTON_REG.equals(deviceEvent.getEventDetail())) {

                        // When the device reports GEC_EVENT_INFO_BUTTON_REG, the LE service waits
                        // 30 * 1000 = 30,000 ms before reconnecting. Other event types and details
                        // are only logged.
                        leService.setDelayReconnectInMillis(30 * 1000);
                    }
                }
            });
        }
    }

    /**
     * Shuts down the requester first so its pending requests end, then drops every
     * connection-bound service. streamingService and the validators are kept. After this,
     * packetRequester is null for any request subscribed on this instance.
     */
    void onRemoteDeviceDisconnected() {
        if (packetRequester != null) {
            packetRequester.shutdown();
        }

        packetRequester = null;
        deviceEventNotifier = null;
        updateService = null;
        derivedDataUploadService = null;
        firmwareUpgradeService = null;
        featureDataUploadService = null;

        LOG.d("Armband services have been shut down for device " + remoteDevice.getSerialNumber());
    }

    /**
     * Requests and returns the latest armband information.
     * <p>
     *     Example:
     *     <pre>
     *         // read the Armband Info
     *         armband.readArmbandInfo().subscribe(new Observer<ArmbandInfo>() {
     *
     *              public void onCompleted() {
     *                Log.v("DEMO", "Armband Info was successfully read.");
     *              }
     *
     *              public void onError(Throwable e) {
     *                Log.e("DEMO", "Something went wrong trying to read the Armband Info.", e);
     *              }
     *
     *              public void onNext(ArmbandInfo data) {
     *                Log.d("DEMO", "ArmbandInfo:" + data);
     *              }
     *         });
     *     </pre>
     * </p>
     *
     * @return an Observable<ArmbandInfo>.
     */
    @Override
    public Observable<ArmbandInfo> readArmbandInfo() {
        LOG.d("Requesting armband information...");

        // Nothing is sent until subscription. Each subscriber runs the request on a new thread,
        // and packetRequester is read at that moment, not when the Observable is built.
        return Observable.create(new OnSubscribe<ArmbandInfo>() {
            @Override
            public void call(Subscriber<? super ArmbandInfo> subscriber) {
                new ArmbandInformationRequest(packetRequester, subscriber).run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Requests the latest armband configuration.
     *
     * <p>
     *     Example:
     *     <pre>
     *         // read the ArmbandConfiguration
     *         armband.readUserConfiguration().subscribe(new Observer<ArmbandConfiguration>() {
     *
     *              public void onCompleted() {
     *                Log.v("DEMO", "Configuration was successfully read.");
     *              }
     *
     *              public void onError(Throwable e) {
     *                Log.e("DEMO", "Something went wrong trying to read the armband configuration.", e);
     *              }
     *
     *              public void onNext(ArmbandConfiguration data) {
     *                Log.d("DEMO", "ArmbandConfiguration:" + data);
     *              }
     *         });
     *     </pre>
     * </p>
     *
     * @return an Observable<ArmbandConfiguration>.
     */
    @Override
    public Observable<ArmbandConfiguration> readUserConfiguration() {
        LOG.d("Requesting armband configuration...");
        return Observable.create(new OnSubscribe<ArmbandConfiguration>() {
            @Override
            public void call(Subscriber<? super ArmbandConfiguration> subscriber) {
                new ReadConfigurationRequest(packetRequester, subscriber).run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Requests the latest armband device updates configuration.
     *
     * <p>
     *     Example:
     *     <pre>
     *         // read the DeviceUpdates information
     *         armband.readDeviceUpdates().subscribe(new Observer<DeviceUpdates>() {
     *
     *              public void onCompleted() {
     *                Log.v("DEMO", "DeviceUpdates was successfully read.");
     *              }
     *
     *              public void onError(Throwable e) {
     *                Log.e("DEMO", "Something went wrong trying to read the DeviceUpdates information.", e);
     *              }
     *
     *              public void onNext(DeviceUpdates data) {
     *                Log.d("DEMO", "DeviceUpdates:" + data);
     *              }
     *         });
     *     </pre>
     * </p>
     *
     * @return an Observable<DeviceUpdates>.
     */
    @Override
    public Observable<DeviceUpdates> readDeviceUpdates() {
        LOG.d("Requesting device updates");
        // No subscribeOn here, unlike readArmbandInfo: the packet is submitted on the subscribing
        // thread.
        return Observable.create(new OnSubscribe<DeviceUpdates>() {
            @Override
            public void call(Subscriber<? super DeviceUpdates> subscriber) {
                readFromDevice(new DeviceUpdates(), subscriber);
            }
        });
    }

    public Observable<DeviceCalibration> readDeviceCalibration() {
        LOG.d("Reading device calibration.");
        return Observable.create(new OnSubscribe<DeviceCalibration>() {
            @Override
            public void call(Subscriber<? super DeviceCalibration> subscriber) {
                readFromDevice(new DeviceCalibration(), subscriber);
            }
        });
    }

    public Observable<DeviceManage> readDeviceManage(final DeviceManageCommandType commandType) {
        LOG.d("Reading device manage.");
        return Observable.create(new OnSubscribe<DeviceManage>() {
            @Override
            public void call(Subscriber<? super DeviceManage> subscriber) {
                // The anonymous subclass overrides getCommand so the request carries the requested
                // command type without a setter.
                readFromDevice(new DeviceManage() {
                    public DeviceManageCommandType getCommand() {
                        return commandType;
                    };
                }, subscriber);
            }
        });
    }

    /**
     * Requests the current radio timings of the connected armband.
     *
     * The following parameters are returned:
     *
     * <ul>
     *      <li>highBits: true if this is a request to change the values.</li>
     *      <li>minInterval: connection speed lower limit</li>
     *      <li>maxInterval: connection speed upper limit</li>
     *      <li>slaveLatency: allow gecko to sleep multiple intervals</li>
     *      <li>timeout: supervisor timeout for connection</li>
     * </ul>
     *
     * @return an Observable<RadioTiming>.
     */
    @Override
    public Observable<RadioTiming> readRadioTimings() {
        LOG.d("Reading radio rimings.");
        return Observable.create(new OnSubscribe<RadioTiming>() {
            @Override
            public void call(Subscriber<? super RadioTiming> subscriber) {
                readFromDevice(new RadioTiming(), subscriber);
            }
        });
    }

    /**
     * Requests the partition configuration information.
     * <p>
     *     Example:
     *     <pre>
     *         // read the Partition Configuration information
     *         armband.readPartitionsConfiguration().subscribe(new Observer<DeviceFileConfig>() {
     *
     *              public void onCompleted() {
     *                Log.v("DEMO", "DeviceFileConfig was successfully read.");
     *              }
     *
     *              public void onError(Throwable e) {
     *                Log.e("DEMO", "Something went wrong trying to read the DeviceFileConfig information.", e);
     *              }
     *
     *              public void onNext(DeviceFileConfig data) {
     *                Log.d("DEMO", "Partition Configuration:" + data);
     *              }
     *         });
     *     </pre>
     * </p>
     *
     * @return an Observable<DeviceFileConfig>.
     */
    @Override
    public Observable<DeviceFileConfig> readPartitionsConfiguration() {
        LOG.d("Requesting armband partitions configuration...");

        return Observable.create(new OnSubscribe<DeviceFileConfig>() {
            @Override
            public void call(Subscriber<? super DeviceFileConfig> subscriber) {
                new ReadPartitionsConfigurationRequest(packetRequester, subscriber).run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Requests the current user targets of the connected armband.
     *
     * @return an Observable<UserTargets>.
     */
    @Override
    public Observable<UserTargets> readUserTargets() {
        LOG.d("Reading user targets.");
        return Observable.create(new OnSubscribe<UserTargets>() {
            @Override
            public void call(Subscriber<? super UserTargets> subscriber) {
                readFromDevice(new UserTargets(), subscriber);
            }
        });
    }

    /**
     * Reads leave the high bit clear. As the RadioTiming docs above say, a set high bit marks a
     * request to change the values.
     */
    private <T extends Packet> void readFromDevice(T packet, Subscriber<? super T> subscriber) {
        packetRequester.submit(packet, DEFAULT_READ_TIMEOUT_MILLIS, subscriber);
    }

    @Override
    public boolean isConnected() {
        LOG.d("Remote device: " + remoteDevice);
        // The null check guards only the log line. The return expression repeats it.
        if (remoteDevice != null) LOG.d("Remote device is connected? " + remoteDevice.isConnected());
        return (remoteDevice != null && remoteDevice.isConnected());
    }

    @Override
    public String getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    @Override
    public ArmbandMode getArmbandMode() {
        return this.armbandMode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BMLEArmband{");
        sb.append("serialNumber=").append(serialNumber);
        sb.append(",").append("firmware=").append(firmwareVersion);
        sb.append(",").append("instance=").append(super.toString());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Sets the radio timings for the connected armband.
     *
     * The following parameters are set:
     *
     * <ul>
     *      <li>minInterval: connection speed lower limit</li>
     *      <li>maxInterval: connection speed upper limit</li>
     *      <li>slaveLatency: allow gecko to sleep multiple intervals</li>
     *      <li>timeout: supervisor timeout for connection</li>
     * </ul>
     *
     * @return an Observable<RadioTiming>.
     */
    @Override
    public Observable<RadioTiming> configureRadioTimings(final int minInterval, final int maxInterval, final int slaveLatency, final int timeout) {
        return Observable.create(new OnSubscribe<RadioTiming>() {
            @Override
            public void call(Subscriber<? super RadioTiming> subscriber) {
                RadioTiming radioTiming = new RadioTiming();
                radioTiming.setHighBit(true);
                radioTiming.setMinInterval(minInterval);
                radioTiming.setMaxInterval(maxInterval);
                radioTiming.setSlaveLatency(slaveLatency);
                radioTiming.setTimeout(timeout);

                try {
                    validate(radioTimingValidator, radioTiming);
                } catch (final ValidationException e) {
                    e.printStackTrace();
                }

                LOG.d("Sending radio timing to device: " + radioTiming.toString());
                // Waits 70 * 1000 = 70,000 ms instead of the 10,000 ms default.
                writeToDevice(radioTiming, subscriber, 70 * 1000);
            }
        });
    }


    /**
     * Validates and writes the off body estimate bins to the connected armband. Validation failures are only
     * printed; the bins are sent regardless.
     *
     * @return An Observable of the <code>OffBodyEstimateBins</code> that were set.
     */
    public Observable<OffBodyEstimateBins> configureOffBodyEstimates(final OffBodyEstimateBins estimateBins) {

        return Observable.create(new OnSubscribe<OffBodyEstimateBins>() {
            @Override
            public void call(Subscriber<? super OffBodyEstimateBins> subscriber) {
                try {
                    validate(binsValidator, estimateBins);
                } catch (final ValidationException e) {
                    e.printStackTrace();
                }
                new ConfigureEstimateBinsRequest(estimateBins, packetRequester, subscriber).run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Tells the connected armband to play a specific tone.
     *
     * @param tone - a value of <code>Tone</code> for the specific tone to play.
     * @throws GeckoServiceException - thrown if an error occurred while communicating with the device.
     */
    public void playTone(Tone tone) throws GeckoServiceException {
        playDeviceAudio(tone, null);
    }

    /**
     * Plays a specific music on the connected armband using the specified notes. This feature can be used to play songs
     * on the connected armband.
     *
     * @param notes - an array of <code>DeviceAudio.Note</code>.
     * @throws GeckoServiceException - thrown if an error occurred while communicating with the device.
     */
    @Override
    public void playMusics(DeviceAudio.Note[] notes) throws GeckoServiceException {
        playDeviceAudio(Tone.USER, notes);
    }

    /**
     * Written straight to the device pipe rather than through packetRequester, so no response is
     * awaited. A plain tone passes null notes. User music passes Tone.USER with the notes.
     */
    private void playDeviceAudio(Tone tone, DeviceAudio.Note[] notes) throws GeckoServiceException {
        DeviceAudio deviceAudio = new DeviceAudio();
        deviceAudio.setHighBit(true);
        deviceAudio.setTone(tone);
        deviceAudio.setNotes(notes);
        remoteDevice.getDevicePipe().writePacket(deviceAudio);
    }

    /**
     * Reads the off body estimate bins configured on the connected armband.
     * <p>
     *     Example:
     *     <pre>
     *         // read the off body estimate bins
     *         armband.readOffBodyEstimates().subscribe(new Observer&lt;OffBodyEstimateBins&gt;() {
     *
     *              public void onCompleted() {
     *                Log.v("DEMO", "OffBodyEstimateBins was successfully read.");
     *              }
     *
     *              public void onError(Throwable e) {
     *                Log.e("DEMO", "Something went wrong trying to read the OffBodyEstimateBins.", e);
     *              }
     *
     *              public void onNext(OffBodyEstimateBins data) {
     *                Log.d("DEMO", "OffBodyEstimateBins:" + data);
     *              }
     *         });
     *     </pre>
     * </p>
     *
     * @return an Observable<OffBodyEstimateBins>.
     */
    public Observable<OffBodyEstimateBins> readOffBodyEstimates() {
        return Observable.create(new OnSubscribe<OffBodyEstimateBins>() {
            @Override
            public void call(Subscriber<? super OffBodyEstimateBins> subscriber) {
                LOG.d("Reading off body estimate config.");
                new ReadEstimateBinsRequest(packetRequester, subscriber).run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Uses the same 10,000 ms default as reads.
     */
    private <T extends Packet> void writeToDevice(final T packet, Subscriber<? super T> subscriber) {
        writeToDevice(packet, subscriber, DEFAULT_READ_TIMEOUT_MILLIS);
    }

    /**
     * Every write sets the high bit before submitting, even when the caller already set it.
     */
    private <T extends Packet> void writeToDevice(final T packet, Subscriber<? super T> subscriber, long timeoutMillis) {
        packet.setHighBit(true);
        packetRequester.submit(packet, timeoutMillis, subscriber);
    }

    /**
     * Adds a DeviceEventListener to the list of DeviceEventListeners to be notified whenever an event occurs
     * on the device, such as a button press.
     *
     * @param deviceEventListener - the listener to add.
     *
     * @see DeviceEvent
     * @see DeviceEventListener
     */
    @Override
    public void addDeviceEventListener(final DeviceEventListener deviceEventListener) {
        if (deviceEventNotifier != null) {
            deviceEventNotifier.addDeviceEventListener(deviceEventListener);
        }
    }

    @Override
    public void removeDeviceEventListener(DeviceEventListener deviceEventListener) {
        if (deviceEventNotifier != null) {
            deviceEventNotifier.removeDeviceEventListener(deviceEventListener);
        }
    }

    @Override
    public ReadDerivedDataStatus readDerivedData(DateTime start, DateTime end,  final SeekDataReadListener seekDataReadListener, SeekDataProgressListener seekDataProgressListener) {

        // cancel(true) only requests interruption, and a task that has already finished returns
        // false. The field is not cleared, so a later call tries to cancel the same finished task
        // again.
        if(this.collectorUploadTask!=null) {
            LOG.d("CollectorUploadTask may be running still, let's try to cancel");
            boolean cancelRequested = this.collectorUploadTask.cancel(true);
            LOG.d("CollectorUploadTask cancel requested. Result:" + cancelRequested);
        }

        // Both bounds are converted to device minutes since epoch before the read starts.
        final int startMinutesSinceEpoch = DeviceTimeUtil.getMinutesSinceEpoch(start);
        final int endMinutesSinceEpoch = DeviceTimeUtil.getMinutesSinceEpoch(end);

        final List<SeekDataProgressListener> seekDataProgressListeners =
            new ArrayList<SeekDataProgressListener>();
        seekDataProgressListeners.add(seekDataProgressListener);

        // Add the seekDataReadListener and listener for completion/auto backup
        final List<SeekDataReadListener> seekDataReadListeners =
            new ArrayList<SeekDataReadListener>();
        seekDataReadListeners.add(seekDataReadListener);
        // The caller's listener comes first in the list. This second listener chains the collector
        // upload onto a successful read. It forwards errors and auto backup start, completion and
        // failure to the caller's listener.
        seekDataReadListeners.add(new SeekDataReadListener() {
            /**
             * Initiates the collector upload task once the derived data read succeeded.
             * @param dataTicks - the <code>DerivedDataTick</code> data that was read.
             */
            @Override
            public void onSuccess(List<DerivedDataTick> dataTicks) {
                // initiate CollectorUploadTask
                CollectorConfig collectorConfig = new CollectorConfig();
                // Stored so that the next readDerivedData can request its cancellation. The task
                // gets this inner listener, so its callbacks reach the caller through the
                // forwarding methods below.
                collectorUploadTask = new CollectorUploadTask(
                        BMLEArmband.this,
                        packetRequester,
                        featureDataUploadService,
                        derivedDataUploadService,
                        this
                ).execute(collectorConfig);
            }

            @Override
            public void onError(Throwable throwable) {
                seekDataReadListener.onError(throwable);
            }

            @Override
            public void onAutoBackupStarted() {
                seekDataReadListener.onAutoBackupStarted();
            }

            @Override
            public void autoBackupCompleted() {
                seekDataReadListener.autoBackupCompleted();
            }

            @Override
            public void autoBackupFailed(Throwable throwable) {
                seekDataReadListener.autoBackupFailed(throwable);
            }
        });

        // start derived data read
        derivedDataUploadService.read(startMinutesSinceEpoch, endMinutesSinceEpoch, seekDataReadListeners, seekDataProgressListeners);

        // Returns at once. The read outcome arrives only through the listeners.
        return new ReadDerivedDataStatus();
    }

    private void readFeatureData(final FeatureDataReadListener featureDataReadListener, SeekDataProgressListener seekDataProgressListener) {
        featureDataUploadService.setFeatureDataReadListener(featureDataReadListener);
        featureDataUploadService.setSeekDataProgressListener(seekDataProgressListener);
        featureDataUploadService.executeDataRetrieval();
    }

    public void initializeArmband(ArmbandInitialization armbandInitialization, ArmbandListener<ArmbandInitialization> armbandListener) {

    }

    public void configureECG(boolean enableECG) throws GeckoServiceException {
        // Read-modify-write: the current UserInfo is read, only the ECG flag and the high bit are
        // changed, and it is written back. Every other user setting stays as the device reported
        // it. Each submit blocks the calling thread for up to 20 * 1000 = 20,000 ms.
        UserInfo userInfo = packetRequester.submit(new UserInfo(), 20 * 1000);
        userInfo.setHighBit(true);
        userInfo.setEnableEcgSensor(enableECG);
        packetRequester.submit(userInfo, 20 * 1000);
    }

    /**
     * Convenience method for doing the following:
     *
     * <ul>
     *      <li>Validate the provided <code>ArmbandConfiguration</code> (failures are only printed).</li>
     *      <li>Convert the <code>ArmbandConfiguration</code> into the user info and user id packets.</li>
     *      <li>Set the default device record configuration.</li>
     *      <li>Synchronize the device time with the provided device time, the time from the server or the current
     *      time, in that order.</li>
     * </ul>
     *
     * @return an <code>Observable</code> of the <code>ArmbandConfiguration</code> that was written to the device.
     */
    @Override
    public Observable<ArmbandConfiguration> configureArmband(final ArmbandConfiguration armbandConfiguration) {

        return Observable.create(new OnSubscribe<ArmbandConfiguration>() {
            @Override
            public void call(Subscriber<? super ArmbandConfiguration> subscriber) {
                try {
                    validate(configurationValidator, armbandConfiguration);
                } catch (final ValidationException e) {
                    e.printStackTrace();
                }
                final UserInfo userInfo = new UserInfo();
                // Stamped with the current clock when the packet is built, independent of the
                // device time chosen below.
                userInfo.setMinutesSinceEpoch(DeviceTimeUtil.getMinutesSinceEpoch());
                userInfo.setMassInKg(armbandConfiguration.getMassInKg());
                userInfo.setHeightInCm(armbandConfiguration.getHeightInCm());
                userInfo.setConfigured(true);
                userInfo.setGender(armbandConfiguration.getGender());
                userInfo.setHandedness(armbandConfiguration.getHandedness());
                userInfo.setSmoker(armbandConfiguration.isSmoker());
                userInfo.setEnableOffBodyEstimates(armbandConfiguration.isEnableOffBodyEstimates());
                userInfo.setEnableEcgSensor(armbandConfiguration.isEnableEcgSensor());
                userInfo.setEnableAlwaysOn(armbandConfiguration.isEnableAlwaysOn());
                userInfo.setBirthDay(DeviceTimeUtil.getBirthday(armbandConfiguration.getUserBirthday()));
                userInfo.setModerateThreshold(armbandConfiguration.getModerateThreshold());
                userInfo.setVigorousThreshold(armbandConfiguration.getVigorousThreshold());
                userInfo.setDayWrap(armbandConfiguration.getDayWrap());
                userInfo.setSleepWrap(armbandConfiguration.getSleepWrap());

                final UserIdentifier userIdentifier = new UserIdentifier();
                userIdentifier.setUserId(armbandConfiguration.getUserId());

                // Every configureArmband writes the default device record, whatever the
                // configuration holds.
                final DeviceRecord deviceRecordToSet = GeckoUtils.getDefaultDeviceRecordConfiguration();

                ConfigureArmbandRequest armbandRequest = new ConfigureArmbandRequest(
                        packetRequester, subscriber)
                        .userInfo(userInfo)
                        .userId(userIdentifier)
                        .deviceRecord(deviceRecordToSet);

                // Time source precedence: the configuration's own device time, then the server
                // time, then the local clock in the configuration's time zone. Each step runs only
                // when the one before gave null, so a supplied device time never waits on the
                // network.
                DeviceTime deviceTime = null;
                if (armbandConfiguration.getDeviceTime() != null) {
                    deviceTime = DeviceTimeUtil.getDeviceTime(armbandConfiguration.getDeviceTime());
                }

                // This call can block this thread for up to READ_SERVER_TIME_TIMEOUT_MILLIS (2000
                // ms). It runs on the subscribeOn thread, not on the subscriber's thread.
                if (deviceTime == null) {
                    deviceTime = getDeviceTimeFromServer(armbandConfiguration);
                }

                if (deviceTime == null) {
                    deviceTime = DeviceTimeUtil.getDeviceTimeNow(armbandConfiguration.getDateTimeZone());
                }

                // The device time is attached last, after all three fallbacks, and the whole
                // request runs in one go.
                armbandRequest.deviceTime(deviceTime);
                armbandRequest.run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Configures the partition sectors of the connected armband.
     *
     * @param logSectors - number of sectors allocated to the logs of the connected armband.
     * @param sensorSectors - number of sectors allocated to the sensors of the connected armband.
     * @param aggregateSectors - number of sectors allocated to the aggregates data of the connected armband.
     * @param algorithmSectors - number of sectors allocated to the algorithm data of the connected armband.
     * @param heartbeatSectors - number of sectors allocated to the heartbeat data of the connected armband.
     *
     * @return - an observable of <code>DeviceFileConfig</code> containing the information about the current partitions.
     */
    @Override
    public Observable<DeviceFileConfig> configurePartitionsConfiguration(final int logSectors, final int sensorSectors, final int aggregateSectors, final int algorithmSectors, final int heartbeatSectors) {
        return Observable.create(new OnSubscribe<DeviceFileConfig>() {
            @Override
            public void call(Subscriber<? super DeviceFileConfig> subscriber) {
                ConfigurePartitionsRequest configurePartitionsRequest = new ConfigurePartitionsRequest(packetRequester, subscriber);
                configurePartitionsRequest.setConfigurations(logSectors, sensorSectors, aggregateSectors, algorithmSectors, heartbeatSectors);
                configurePartitionsRequest.run();
            }
        }).subscribeOn(Schedulers.newThread());
    }

    /**
     * Sends a reset request to the armband and logs the outcome.
     */
    @Override
    public void resetArmband() {

        Observable.create(new OnSubscribe<DeviceFileConfig>() {
            @Override
            public void call(Subscriber<? super DeviceFileConfig> subscriber) {
                new ResetArmandRequest(packetRequester, subscriber).run();
            }
        }).subscribeOn(Schedulers.newThread()).subscribe(new Observer<DeviceFileConfig>() {

            @Override
            public void onCompleted() {
                LOG.d("Reset successfully submitted.");
            }

            @Override
            public void onError(Throwable e) {
                LOG.e(e, "Something went wrong trying to reset the armband.");
            }

            @Override
            public void onNext(DeviceFileConfig data) {
                LOG.d("DeviceFileConfig:" + data);
            }
        });
    }

    private DeviceTime getDeviceTimeFromServer(ArmbandConfiguration armbandConfiguration) {
        final CountDownLatch latch = new CountDownLatch(1);
        // Receives the value passed to onSuccess. It stays empty on error, on timeout and on
        // interruption, so an empty builder is the single signal that no server time arrived.
        final StringBuilder serverTime = new StringBuilder();

        // The system property fennotor.timeServer names another time server.
        final ServerTimeTask serverTimeTask = new ServerTimeTask(
            System.getProperty("fennotor.timeServer", "https://www.timeapi.org/utc/now"), new ServerTimeListener() {
            @Override
            public void onSuccess(String value) {
                LOG.d("On success. Server time:" + value);
                serverTime.append(value);
                latch.countDown();
            }

            @Override
            public void onError(IOException e, String value) {
                LOG.e(e, "On error. Message:" + value);
                latch.countDown();
            }
        });

        // execute task
        AsyncTask<Void, Void, String> serverTimeRequest = serverTimeTask.execute();
        String timeFromGet = null;

        // wait for data to receive
        try {
            // Waits at most 2000 ms. The value used later is the one the listener appended, not
            // timeFromGet, so the outcome does not depend on which exception path was taken.
            timeFromGet = serverTimeRequest.get(READ_SERVER_TIME_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            LOG.d("time from get:" + timeFromGet);
        } catch (InterruptedException e) {
            LOG.w(e, "Request for Server Time failed ");
        } catch (ExecutionException e) {
            LOG.w(e, "Request for Server Time failed ");
        } catch (TimeoutException e) {
            LOG.w(e, "Request for Server Time failed ");
        }

        // Returning null here makes configureArmband fall back to the local clock.
        if (serverTime.toString() == null || serverTime.length() == 0) {
            LOG.w("Unable to retrieve time from server. Value returned:" + serverTime);
            return null;
        }

        try {
            final DateTime timeFromString =
                DeviceTimeUtil.getTimeFromString(armbandConfiguration.getDateTimeZone(), serverTime.toString());
            LOG.d("Setting device time to: " + timeFromString);
            return DeviceTimeUtil.getDeviceTime(timeFromString);
        } catch (Exception e) {
            LOG.w(e);
            return null;
        }
    }

    /**
     * Sets the specified <code>targetsToSet</code> to the armband.
     *
     * <p>
     *     <b>Note</b>: the targets are validated first, but validation failures are only printed and the targets are
     *     written regardless.
     * </p>
     *
     * @param targetsToSet - <code>UserTargets</code> containing the positive and negative achievement thresholds.
     */
    @Override
    public Observable<UserTargets> configureUserTargets(final UserTargets targetsToSet) {
        return Observable.create(new OnSubscribe<UserTargets>() {
            @Override
            public void call(Subscriber<? super UserTargets> subscriber) {
                try {
                    validate(targetsValidator, targetsToSet);
                } catch (final ValidationException e) {
                    e.printStackTrace();
                }
                writeToDevice(targetsToSet, subscriber);
            }
        });
    }

    /**
     * Sets the specified <code>DeviceUpdates</code> to the armband and registers the listeners for minute, high
     * frequency and cumulative updates.
     *
     * <p>
     *     A negative update event interval is reported as a validation error, which is only printed.
     * </p>
     *
     * @throws ValidationException declared by the interface; not thrown by this implementation.
     */
    @Override
    public Observable<DeviceUpdates> configureUpdate(final DeviceUpdates deviceUpdates, ArmbandListener<UpdateMinute>
            updateMinuteListener, ArmbandListener<UpdateHigh> updateHighListener, ArmbandListener<UpdateCumulative>
            updateCumulativeListener) throws ValidationException {

        return Observable.create(new OnSubscribe<DeviceUpdates>() {
            @Override
            public void call(Subscriber<? super DeviceUpdates> subscriber) {
                // Only negative intervals are flagged. Zero passes.
                if (deviceUpdates.getUpdateEventInterval() < 0) {
                    List<ValidationError> errors = new ArrayList<ValidationError>();
                    errors.add(new ValidationError(ValidationError.Field.DEVICE_UPDATE_PING_INTERVAL, "Ping interval must be a positive value."));
                    try {
                        throw new ValidationException(errors);
                    } catch (ValidationException e) {
                        e.printStackTrace();
                    }
                }

                // Listeners are set before the write so that updates arriving right after it reach
                // them.
                updateService.setUpdateMinuteArmbandListener(updateMinuteListener);
                updateService.setUpdateHighArmbandListener(updateHighListener);
                updateService.setUpdateCumulativeArmbandListener(updateCumulativeListener);
                updateService.setDevicesUpdates(deviceUpdates, subscriber);
            }
        });
    }

    @Override
    public Observable<DeviceStream> configureStreaming(final DeviceStream deviceStream) {

        return Observable.create(new OnSubscribe<DeviceStream>() {
            @Override
            public void call(Subscriber<? super DeviceStream> subscriber) {
                streamingService.setDeviceStream(deviceStream, subscriber, getGeckoDevice());
            }
        });
    }

    /**
     * Writes the given <code>DeviceManage</code> command to the connected armband.
     *
     * @return an Observable<DeviceManage>.
     */
    @Override
    public Observable<DeviceManage> configureManageDevice(final DeviceManage deviceManage) {
        return Observable.create(new OnSubscribe<DeviceManage>() {
            @Override
            public void call(Subscriber<? super DeviceManage> subscriber) {
                // writeToDevice sets the high bit again, so setting it here only matters if this
                // packet is used elsewhere.
                deviceManage.setHighBit(true);
                writeToDevice(deviceManage, subscriber);
            }
        });
    }

    @Override
    public StreamingService getStreamingService() {
        return streamingService;
    }

    public void getCumulative(ArmbandListener<UpdateCumulative> armbandListener) {

    }

    public void getTodaySummary(ArmbandListener<UpdateCumulative> armbandListener) {

    }

    public void getYesterdaySummary(ArmbandListener<UpdateCumulative> armbandListener) {

    }

    @Override
    public FirmwareTransfer loadFirmware(
            final byte[] firmwareImage,
            final FirmwareVersion firmwareVersion,
            final boolean forceRestart,
            final FirmwareListener firmwareListener) throws IOException {

        // When no armband is connected, only the listener is told NO_ARMBAND_CONNECTED. The
        // service is still returned, with no transfer started.
        if (!isConnected()) {
            firmwareListener.onLoadComplete(firmwareVersion, FirmwareListener.FirmwareLoadStatus.NO_ARMBAND_CONNECTED);
        } else {
            firmwareUpgradeService.setListener(firmwareListener);
            firmwareUpgradeService.transferFirmware(firmwareImage, firmwareVersion, forceRestart);
        }

        return firmwareUpgradeService;
    }

    @Override
    public boolean installFirmware() {
        try {
            // True means the flash command was sent without a GeckoServiceException. It does not
            // mean the upgrade has finished.
            firmwareUpgradeService.runFirmwareUpgrade();
            return true;
        }
        catch (GeckoServiceException e) {
            LOG.e(e, "Failed to send flash command to the device.");
            return false;
        }
    }

    /**
     * Throws only when the validator reports at least one error. An empty list passes.
     */
    private <T> void validate(final DataValidator<T> validator, final T objectToValidate)
            throws ValidationException {

        List<ValidationError> errors = validator.validate(objectToValidate);
        if (errors.size() > 0) {
            throw new ValidationException(errors);
        }
    }

    @Override
    public JawboneDevice getGeckoDevice() {
        return this.geckoDevice;
    }

    /**
     * Requests the upload status of the given partition to know the amount of data pending to upload.
     *
     * @return an Observable<UploadStatus> which contains the status information.
     */
    @Override
    public Observable<UploadStatus> uploadStatus(final Partition partition) {

        return Observable.create(new OnSubscribe<UploadStatus>() {
            @Override
            public void call(Subscriber<? super UploadStatus> subscriber) {
                UploadStatus uploadStatus = new UploadStatus();
                uploadStatus.setPartition(partition);
                readFromDevice(uploadStatus, subscriber);
            }
        });
    }
}
