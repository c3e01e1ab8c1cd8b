package com.fennotor.mobile.sdk;

import com.fennotor.btle.packet.DeviceAudio;
import com.fennotor.btle.packet.DeviceFileConfig;
import com.fennotor.btle.packet.DeviceManage;
import com.fennotor.btle.packet.DeviceStream;
import com.fennotor.btle.packet.DeviceUpdates;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.RadioTiming;
import com.fennotor.btle.packet.UpdateCumulative;
import com.fennotor.btle.packet.UpdateHigh;
import com.fennotor.btle.packet.UpdateMinute;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.btle.packet.UserTargets;
import com.fennotor.mobile.sdk.firmware.FirmwareListener;
import com.fennotor.mobile.sdk.listener.ArmbandListener;
import com.fennotor.mobile.sdk.model.ArmbandConfiguration;
import com.fennotor.mobile.sdk.model.ArmbandInfo;
import com.fennotor.mobile.sdk.model.FirmwareVersion;
import com.fennotor.mobile.sdk.stream.StreamingService;
import com.fennotor.mobile.sdk.validator.ValidationException;

import java.io.IOException;

import org.joda.time.DateTime;

import rx.Observable;

/**
 * Handle on one connected armband. Reads and writes are exposed as rx Observables, so a caller
 * gets the result or the failure through its subscriber rather than as a return value.
 */
public interface Armband {
    
    /**
     * Core Armband operating modes: normal operation, or the bootloader
     * recovery mode used for firmware updates.
     */
    public enum ArmbandMode {

        /**
         * The default operating mode for the Core Armband. Used for day-to-day operation.
         */
        NORMAL,
        
        /**
         * The bootloader mode. Only used for bootloading updates.
         */
        RECOVERY;
        
    }
    
    /**
     * Reads data to display the armband information.
     */
    public Observable<ArmbandInfo> readArmbandInfo();
    
    /**
     * Reads data to display the user configuration.
     */
    public Observable<ArmbandConfiguration> readUserConfiguration();
    
    /**
     * Reads data to display the device updates configuration.
     */
    public Observable<DeviceUpdates> readDeviceUpdates();

    /**
     * Reads configuration radio timings.
     */
    public Observable<RadioTiming> readRadioTimings();

    /**
     * Reads configuration file partition sizes.
     */
    public Observable<DeviceFileConfig> readPartitionsConfiguration();

    /**
     * Reads user targets from the armband.
     */
    public Observable<UserTargets> readUserTargets();
    
    /**
     * Status of the device. True if it is connected, false otherwise.
     */
    public boolean isConnected();
    
    /**
     * Returns the product serial number for the armband.
     */
    public String getSerialNumber();

    /**
     * Returns the firmware version for the armband. This may be null if the
     * firmware version has not been read from the armband.
     */
    public String getFirmwareVersion();

    /**
     * Returns the armband operating mode. Currently only normal and recovery
     * modes are supported.
     */
    public ArmbandMode getArmbandMode();

    /**
     * Writes the four radio timing values and emits the resulting RadioTiming packet. The
     * arguments are sent as given; no ranges are checked here.
     */
    public Observable<RadioTiming> configureRadioTimings(int minInterval, int maxInterval, int slaveLatency, int timeout);
    
    /**
     * Tries to play the music represented by the note array.
     */
    public void playMusics (DeviceAudio.Note[] notes) throws GeckoServiceException;

    /**
     * Adds an event listener for device event notifications.
     * 
     * @param listener  listener to add
     */
    public abstract void addDeviceEventListener(DeviceEventListener listener);

    /**
     * Removes an event listener for device event notifications.
     * 
     * @param listener  listener to remove
     */
    public abstract void removeDeviceEventListener(DeviceEventListener listener);
    
    /**
     * Reads aggregate data for a given armband over a time period.
     */
    public ReadDerivedDataStatus readDerivedData(DateTime start, DateTime end,
            SeekDataReadListener listener, SeekDataProgressListener progressListener);

    /**
     * Writes the supplied configuration to the armband and emits the configuration built from the
     * armband's responses.
     */
    public Observable<ArmbandConfiguration> configureArmband(ArmbandConfiguration armbandConfiguration);

    /**
     * Configures the partition sizes and returns the updated settings.
     */
    public Observable<DeviceFileConfig> configurePartitionsConfiguration(int logSectors, int sensorSectors, int aggregateSectors, int algorithmSectors, int heartbeatSectors);

    /**
     * Sends a reset request to the armband. Please obviously use this with extreme caution.
     */
    public void resetArmband();

    /**
     * Writes the supplied user targets and emits the resulting UserTargets packet.
     */
    public Observable<UserTargets> configureUserTargets(UserTargets userTargets);
    
    /**
     * Sets the parameters for armband updates.
     * @return an Observable containing the updated DeviceUpdates packet stored in the Armband
     * @throws ValidationException
     */
    public Observable<DeviceUpdates> configureUpdate(DeviceUpdates deviceUpdates, ArmbandListener<UpdateMinute> listenerMin,
                                                           ArmbandListener<UpdateHigh> listenerHigh, ArmbandListener<UpdateCumulative> listenerCum) throws ValidationException;

    /**
     * Writes the streaming settings and emits the resulting DeviceStream packet; real-time data
     * itself is handled through getStreamingService().
     */
    public Observable<DeviceStream> configureStreaming(DeviceStream deviceStream);

    /**
     * Gets the streaming service that handles transmitting real-time data from the armband.
     */
    public StreamingService getStreamingService();

    /**
     * Loads a new firmware image that can be written later to the armband.
     *
     * @param firmwareVersion - The version of the firmware update
     * @param forceRestart - True to skip the armband's transfer status and start the transfer anew
     * @throws IOException
     */
    public FirmwareTransfer loadFirmware(byte[] firmwareData, FirmwareVersion firmwareVersion, boolean forceRestart, FirmwareListener listener) throws IOException;

    /**
     * Installs the image that was previously loaded with
     * {@link Armband#loadFirmware(byte[], FirmwareVersion, boolean, FirmwareListener)}
     */
    public boolean installFirmware();

    /**
     * Gets the armband's low-level representation of the device.
     */
	public JawboneDevice getGeckoDevice();

	/**
	 * Reads the upload status of the given partition.
	 */
	public Observable<UploadStatus> uploadStatus(Partition partition);

    /**
     * Writes the supplied DeviceManage packet and emits the resulting packet.
     */
    Observable<DeviceManage> configureManageDevice(DeviceManage deviceManage);
}
