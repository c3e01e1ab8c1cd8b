/*
 * Represents one advertising armband and runs its connection handshake over the device pipe. Once
 * the pipe exists, a listener collects the security packet and device events. In pairing mode a
 * PairRequest is posted and authentication waits for a button-press event; otherwise
 * authentication starts as soon as the security packet arrives. Authentication hands the stored
 * security packet to a SecurityService, whose listener either marks the device ready or maps the
 * error to a connection error. A pipe-open event reporting bootloader mode skips authentication
 * and marks the device ready in RECOVERY mode. Equality and hashing rest only on the advertised
 * serial number.
 */
package com.fennotor.mobile.sdk;

import android.bluetooth.BluetoothDevice;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceEvent;
import com.fennotor.btle.packet.DeviceRecord;
import com.fennotor.btle.packet.EventDetail;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.PipeOpenPayload;
import com.fennotor.btle.packet.RadioTiming;
import com.fennotor.btle.packet.SecurityCommandType;
import com.fennotor.btle.packet.SecurityPacket;
import com.fennotor.btle.packet.SecurityPipeOpen;
import com.fennotor.btle.toolkit.utils.AdvertisementPacketParserUtil;
import com.fennotor.btle.toolkit.utils.ScanMode;
import com.fennotor.mobile.le.api.CharacteristicReader;
import com.fennotor.mobile.le.api.DataHandler;
import com.fennotor.mobile.le.api.Gatt;
import com.fennotor.mobile.le.api.GattException;
import com.fennotor.mobile.le.api.GattNotInitializedException;
import com.fennotor.mobile.le.api.LEService;
import com.fennotor.mobile.le.bus.BusProvider;
import com.fennotor.mobile.sdk.bus.GeckoDeviceEvent;
import com.fennotor.mobile.sdk.bus.PairRequest;
import com.fennotor.mobile.sdk.service.SecurityService;
import com.fennotor.mobile.sdk.service.SecurityServiceListener;

public class GeckoDevice extends JawboneDevice implements DataHandler {

    private static final Logger LOG = Logger.getInstance(GeckoDevice.class);

    private final String serialNumber;
    private ScanMode scanMode;
    private String firmwareVersion;
    private String communicationsProtocol;
    private DeviceMode deviceMode;


    public GeckoDevice(LEService leService, BluetoothDevice peripheral, byte[] scanRecord, int rssi) {
        super(leService, peripheral, scanRecord, rssi);
        connectionMode = ConnectionMode.NORMAL;
        // The serial number is parsed once from the advertisement and never changes, which keeps
        // equals and hashCode stable across later scan updates.
        serialNumber = String.valueOf(AdvertisementPacketParserUtil.getSerialNumber(scanRecord));
        // Seeds rssi and scanMode from the first scan; the changed flag is ignored here.
        updateScanState(scanRecord, rssi);
    }

    @Override
    protected String getCommunicationProtocol() {
        return communicationsProtocol;
    }

    @Override
    boolean updateScanState(byte[] scanRecord, int rssi) {
        this.rssi = rssi;
        ScanMode oldScanMode = scanMode;
        scanMode = AdvertisementPacketParserUtil.getScanMode(scanRecord);
        return oldScanMode != scanMode;
    }

    @Override
    public DeviceMode getDeviceMode() {
        return deviceMode;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public ScanMode getScanMode() {
        return scanMode;
    }

    public boolean isPairingMode() {
        return scanMode == ScanMode.PAIR;
    }

    @Override
    void connect(byte[] pairingKey, long timeout) throws GattNotInitializedException {
    	LOG.d("INITIATING CONNECT REQUEST.");
        // connect and pair differ only in the ConnectionMode handed to doConnect;
        // handleSecurityPacket, doAuthentication and onDeviceReady branch on that mode later.
        doConnect(pairingKey, ConnectionMode.NORMAL, timeout);

   }

    @Override
    void pair(byte[] pairingKey, long timeout) throws GattNotInitializedException {
    	LOG.d("INITIATING PAIR REQUEST.");
        doConnect(pairingKey, ConnectionMode.INTENT_TO_PAIR, timeout);
    }

    @Override
    protected void afterPipeCreated(DevicePipe jawbonePipe) {
        // Both packet types are needed because pairing spans two packets: the security packet
        // first, then the button-press event that starts authentication.
        jawbonePipe.subscribe(deviceInitPipeListener, PacketType.GEC_SECURITY, PacketType.GEC_DEVICE_EVENT);
    }

    @Override
    protected Gatt.Characteristic getPipeCharacteristic() {
        return Gatt.Characteristic.FENNOTOR_PIPE;
    }

    /**
     * The handshake listener stays subscribed only until authentication starts or recovery mode is
     * reported; both paths unsubscribe it.
     */
    private final PacketListener deviceInitPipeListener = new PacketListener() {

        @Override
        public void onReceive(Packet packet) {
            switch (packet.getType()) {
                case GEC_SECURITY:
                    handleSecurityPacket(packet);
                    break;
                case GEC_DEVICE_EVENT:
                    // The cast relies on every GEC_DEVICE_EVENT packet being unmarshalled as a
                    // DeviceEvent.
                    handleDeviceEvent((DeviceEvent) packet);
                    break;
                default:
                    LOG.d("We are not handling this packet: " + packet);
                    break;
            }
        }

    };

    private void handleSecurityPacket(Packet packet) {
        // Stored for doAuthentication, which casts it to SecurityPacket; in pairing mode it sits
        // here until the button-press event arrives.
        pipeOpenedPacket = packet;
        LOG.d("ConnectionMode = " + connectionMode);
        if (connectionMode == ConnectionMode.INTENT_TO_PAIR) {
            LOG.d("Requesting user verification (button press).");
            awaitingUserVerification = true;
            // Only posts the request; awaitingUserVerification is cleared in
            // securityServiceListener.onSuccess, not when the button event arrives.
            BusProvider.getInstance().post(new PairRequest(this));
        } else {
            doAuthentication();
        }
    }

    private void handleDeviceEvent(DeviceEvent event) {
        // Any of these four event details counts as a button press; doAuthentication then reads
        // the previously stored security packet.
        if (event.getEventDetail() == EventDetail.GEC_EVENT_INFO_OFFBODY ||
                event.getEventDetail() == EventDetail.GEC_EVENT_INFO_TIMESTAMP ||
                event.getEventDetail() == EventDetail.GEC_EVENT_INFO_COUNT ||
                event.getEventDetail() == EventDetail.GEC_EVENT_INFO_OFFBODY_BUTTON) {
            /*
             * This is a UI Button Press Event.
             */
            LOG.d("It seems that we got a user button press event: " + event.getEventDetail());
            doAuthentication();
        } else {
            /*
             * A pipe-open event whose payload reports bootloader mode means the device is in recovery.
             */
            if (event.getEventDetail() == EventDetail.GEC_EVENT_INFO_PIPEOPEN) {
                PipeOpenPayload payload = (PipeOpenPayload)event.getEventPayload();
                if (payload != null && payload.getDeviceMode() == PipeOpenPayload.DeviceMode.GEC_PIPE_OPEN_MODE_BOOTLOADER) {
                    // Unsubscribing first stops later handshake packets from triggering
                    // authentication on a device that is already reported ready.
                    devicePipe.unsubscribe(deviceInitPipeListener);
                    LOG.d("A device has connected in bootloader mode.");
                    onDeviceReady(DeviceMode.RECOVERY);
                }
            }
        }
    }

    private void doAuthentication() {
        // Unsubscribing before creating the SecurityService means a repeated button event or
        // security packet cannot start a second authentication.
        devicePipe.unsubscribe(deviceInitPipeListener);
        LOG.d("Performing authentication.");
        // The pairing key is submitted only when pairing; a normal connect authenticates without
        // submitting it.
        boolean submitPK = connectionMode == ConnectionMode.INTENT_TO_PAIR;
        SecurityPacket securityPacket = (SecurityPacket) pipeOpenedPacket;
        // For any other security command no SecurityService is created, and the listener is
        // already gone, so the device never becomes ready on this path.
        if (securityPacket.getCommand() == SecurityCommandType.GEC_SECURITY_PIPEOPEN) {
            LOG.d("Pipe was opened with security mode enabled.  Establishing secure connection.");
            SecurityService securityService = new SecurityService(devicePipe, (SecurityPipeOpen) securityPacket,
                    packetService, securityServiceListener, mPairingKey, submitPK);
            securityService.enableEncryption();
        }
    }

    /**
     * Completion callbacks for the SecurityService created in doAuthentication; success marks the
     * device ready in NORMAL mode.
     */
    private final SecurityServiceListener securityServiceListener = new SecurityServiceListener() {

        @Override
        public void onSuccess(SecurityPipeOpen securityPipeOpen) {
            awaitingUserVerification = false;
            onDeviceReady(DeviceMode.NORMAL);
        }

        @Override
        public void onError(SecurityServiceListener.SecurityServiceError error) {
            handleSecurityError(error);
        }

    };

    private void handleSecurityError(SecurityServiceListener.SecurityServiceError error) {
        // AUTH_PAIR_REQUIRED becomes PAIR_REQUIRED; every other security error falls through to
        // onAuthFailed.
        if (error == SecurityServiceListener.SecurityServiceError.AUTH_PAIR_REQUIRED) {
            onError(GeckoDeviceEvent.ConnectionErrorType.PAIR_REQUIRED, "This armband must first be paired with before attempting communication.");
        } else {
            onAuthFailed(error);
        }
    }

    private void onAuthFailed(SecurityServiceListener.SecurityServiceError error) {
        // Every error reaching here is reported as INVALID_PAIRING_KEY; only errors other than
        // AUTH_FAILED_CHALLENGE are also logged as unhandled.
        if (error != SecurityServiceListener.SecurityServiceError.AUTH_FAILED_CHALLENGE) {
            LOG.e("Unhandled security error: " + error);
        }
        onError(GeckoDeviceEvent.ConnectionErrorType.INVALID_PAIRING_KEY, "Authentication challenge failed.");
    }

    @Override
    protected void readDeviceProperties() throws GattException, InterruptedException {
        // The software revision characteristic becomes communicationsProtocol, which
        // getCommunicationProtocol returns; a null result from either read is only logged, not
        // thrown.
        CharacteristicReader reader = new CharacteristicReader(peripheral, leService);
        firmwareVersion = reader.readCharacteristic(Gatt.Characteristic.FIRMWARE_REVISION);
        communicationsProtocol = reader.readCharacteristic(Gatt.Characteristic.SOFTWARE_REVISION);
        LOG.d("Firmware version: " + firmwareVersion);
        LOG.d("Communications protocol: " + communicationsProtocol);
        if (firmwareVersion == null || communicationsProtocol == null) {
            LOG.w(String.format("firmware version[%s] or software version[%s] is invalid.", firmwareVersion, communicationsProtocol));
        }
    }

    private void onDeviceReady(DeviceMode deviceMode) {
    	LOG.d("Device Mode: " + deviceMode + " ConnectionMode:" + connectionMode);
        // Only when pairing, the default partition and sensor configuration from GeckoUtils is
        // written; a failed write is logged and the device still becomes ready.
        if (ConnectionMode.INTENT_TO_PAIR == connectionMode) {
            DeviceRecord deviceRecordToSet = GeckoUtils.getDefaultDeviceRecordConfiguration();
            LOG.d("When pairing Let's set the device partition configuration: " + deviceRecordToSet);
            try {
                devicePipe.writePacket(deviceRecordToSet);
            } catch (GeckoServiceException e) {
                LOG.w(e, "Exception writing device record. " + deviceRecordToSet);
            }
        }

        // Resetting to NORMAL means later handshakes on this object skip the PairRequest step and
        // submit no pairing key.
        connectionMode = ConnectionMode.NORMAL;

        // Radio timings are written only in NORMAL mode, so a device in RECOVERY keeps its current
        // timings.
        if (DeviceMode.NORMAL == deviceMode) {
            LOG.d("Configuring radio timings of this device.");
            RadioTiming radioTiming = new RadioTiming();
            radioTiming.setHighBit(true);
            radioTiming.setMinInterval(10);
            radioTiming.setMaxInterval(20);
            radioTiming.setSlaveLatency(0);
            radioTiming.setTimeout(5000);
            try {
                devicePipe.writePacket(radioTiming);
            } catch (GeckoServiceException e) {
                LOG.w(e, "Exception writing radio timings.");
            }
        }

        // deviceMode and isReady are set only after the optional writes, just before CONNECTED is
        // broadcast.
        this.deviceMode = deviceMode;
        isReady = true;
        broadcastDeviceEvent(GeckoDeviceEvent.EventType.CONNECTED);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison excludes subclasses, so a GeckoDevice equals only another
        // GeckoDevice with the same serial number, even if the two came from separate scans.
        if (o == null || getClass() != o.getClass()) return false;

        GeckoDevice that = (GeckoDevice) o;

        return serialNumber.equals(that.serialNumber);
    }
    
    public int getRssi(){
    	return rssi;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the serial number alone.
        return serialNumber.hashCode();
    }

    @Override
    public String toString() {
        return "GeckoDevice{" +
                " serialNumber='" + serialNumber + '\'' +
                ", scanMode=" + scanMode +
                ", peripheral=" + peripheral +
                ", rssi=" + rssi +
                ", instance=" + super.toString() +
                " }";
    }

}
