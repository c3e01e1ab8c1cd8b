/*
 * Streams a firmware image to the device over a DevicePipe and reports load progress, load result
 * and install result to one optional FirmwareListener. transferFirmware strips the image header,
 * subscribes to firmware packets and either starts a fresh session or first asks the device for
 * its transfer status. The device's replies arrive in packetListener: INITIALIZED and ACK replies
 * drive sendChunk, COMPLETED ends the load, and PASS or FAIL end the install. After a completed
 * load, runFirmwareUpgrade must be called to send the UPGRADE command. The status field,
 * transferDataOffset and firmwareImage are shared by all these steps, and reset clears them and
 * unsubscribes.
 */
package com.fennotor.mobile.sdk.firmware;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.FirmwareCommand;
import com.fennotor.btle.packet.FirmwareUpgrade;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.FirmwareTransfer;
import com.fennotor.mobile.sdk.GeckoServiceException;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.model.FirmwareVersion;
import com.fennotor.utils.ByteUtils;

import java.util.Arrays;

public class FirmwareUpgradeService implements FirmwareTransfer {
    private static final Logger LOG = Logger.getInstance(FirmwareUpgradeService.class);

    /**
     * When parsed, this is the version the device reports when it has no transfer in progress, so
     * a resume is not possible.
     */
    private static final String NO_ACTIVE_TRANSFER_FIRMWARE_VERSION = "0.0.0";

    /** Chunk size in bytes and number of chunks between acknowledged chunks */
    private static final int ACK_INTERVAL = 16;

    /**
     * Used both to write every command packet and to subscribe packetListener to firmware
     * notifications.
     */
    private final DevicePipe geckoPipe;

    private FirmwareListener listener;

    /**
     * Counts 16-byte chunks, not bytes: the byte position is this value times ACK_INTERVAL, and
     * the value itself goes out as each packet's block offset.
     */
    private int transferDataOffset = 0;
    /**
     * Image without its 16-byte header; null after reset.
     */
    private byte[] firmwareImage;

    /**
     * reset does not clear this, so completion callbacks fired after reset still report the
     * version of the finished transfer.
     */
    private FirmwareVersion transferVersion;

    private FirmwareUpgradeStatus status = FirmwareUpgradeStatus.IDLE;

    public FirmwareUpgradeService(DevicePipe geckoPipe) {
        this.geckoPipe = geckoPipe;
    }

    public void setListener(FirmwareListener listener) {
        this.listener = listener;
    }

    /**
     * Subscribed only for GEC_DEVICE_FIRMWARE packets, so the cast assumes every packet of that
     * type is a FirmwareUpgrade.
     */
    private PacketListener packetListener = new PacketListener() {
        @Override
        public void onReceive(Packet packet) {
            LOG.d("Got a firmware transfer packet!");
            FirmwareUpgrade firmwareUpgradePacket = (FirmwareUpgrade) packet;

            try {
                switch (firmwareUpgradePacket.getNotifyStatus()) {
                    case INITIALIZED:
                        // The device accepted INIT, so chunks restart from the start of the image.
                        transferDataOffset = 0;
                        LOG.d("Received an initialized response");
                        sendChunk();
                        break;
                    case ACK:
                        LOG.d("Received a status update (ACK).");
                        handleStatusUpdate(firmwareUpgradePacket);
                        break;
                    case PASS:
                        LOG.d("Received PASS response for firmware upgrade.");
                        onUpgradeComplete(FirmwareListener.FirmwareInstallStatus.SUCCESS);
                        break;
                    case FAIL:
                        LOG.d("Received FAIL response for firmware upgrade.");
                        onUpgradeComplete(FirmwareListener.FirmwareInstallStatus.FAIL);
                        break;
                    case COMPLETED:
                        LOG.d("Received COMPLETED response for firmware upgrade.  Ready to flash.");
                        // COMPLETED ends only the load; installing needs a later
                        // runFirmwareUpgrade.
                        onLoadComplete(FirmwareListener.FirmwareLoadStatus.SUCCESS);
                        break;
                    default:
                        LOG.d("Unrecognized status received: " + firmwareUpgradePacket.getNotifyStatus());
                        LOG.d("toString: " + firmwareUpgradePacket.toString());
                        break;
                }
            } catch (GeckoServiceException e) {
                LOG.e(e, "Error occurred writing gecko device data.");
                // As for the first request, a failed write ends the load.
                onLoadComplete(FirmwareListener.FirmwareLoadStatus.INIT_REQUEST_FAILED);
            }
        }
    };

    public synchronized void handlePacket(Packet packet) {
        if (!(packet instanceof FirmwareUpgrade)) {
            return;
        }
    }

    @Override
    public boolean isTransferring() {
        // True only while a status read, INIT or chunk send is pending; IDLE and
        // ARMBAND_TRANSFER_COMPLETE both report false.
        switch (status) {
            case ARMBAND_SEND_DATA:
            case ARMBAND_SEND_INIT:
            case READ_ARMBAND_STATUS:
                return true;
            default:
                return false;
        }
    }

    @Override
    public synchronized void cancelTransfer() {
        // Clears local state, unsubscribes and reports FORCED_CANCEL; no packet is written to the
        // device here.
        onLoadComplete(FirmwareListener.FirmwareLoadStatus.FORCED_CANCEL);

        LOG.d("Firmware transfer has been canceled.");
    }

    private void reset() {
        transferDataOffset = 0;
        status = FirmwareUpgradeStatus.IDLE;
        firmwareImage = null;
        geckoPipe.unsubscribe(packetListener);
    }

    private void onUpgradeComplete(FirmwareListener.FirmwareInstallStatus status) {
        // Resetting first leaves status at IDLE, so a listener that starts a new transfer from its
        // callback does not cancel anything.
        reset();
        sendUpgradeCompleteNotification(status);
    }

    private void handleStatusUpdate(FirmwareUpgrade firmwareUpgradePacket) throws GeckoServiceException {

        // The device's ACK carries both the version it is receiving and the chunk offset it
        // expects next.
        FirmwareVersion statusFirmwareVersion = FirmwareVersion.parseInboundFirmwareVersion(firmwareUpgradePacket.getInboundFirmwareVersion());
        int statusTransferOffset = firmwareUpgradePacket.getNextBlockOffset();

        // The local offset is brought in line with the device before any chunk is sent below, so
        // sending resumes where the device is.
        onTransferStatusOffsetReceived(statusTransferOffset);

        boolean firmwareVersionsMatch = true;
        if(!statusFirmwareVersion.equals(transferVersion)) {
            LOG.d("Firmware version of the current transfer doesn't match the latest firmware version.");
            LOG.d("Status firmware version: " + statusFirmwareVersion + "  Expected firmware version: " + transferVersion);
            LOG.d("Do they match: " + statusFirmwareVersion.equals(transferVersion));
            LOG.d("The bytes in the packet: " + ByteUtils.toHex(firmwareUpgradePacket.getBytes()));

            firmwareVersionsMatch = false;
        }

        // IDLE and ARMBAND_SEND_INIT take no action on an ACK.
        switch (status) {
            case ARMBAND_SEND_DATA:
                LOG.d("ACK received during send, continuing...");
                sendChunk();
                break;
            case READ_ARMBAND_STATUS:
                String msg;
                // A fresh session is started when the device reports no active transfer (matching
                // versions but the "0.0.0" marker) or a transfer of some other version; otherwise
                // the device is mid-transfer of this version and sending resumes.
                if (FirmwareVersion.parseInboundFirmwareVersion(NO_ACTIVE_TRANSFER_FIRMWARE_VERSION).equals(statusFirmwareVersion) || !firmwareVersionsMatch) {
                    msg = firmwareVersionsMatch ? "No firmware transfer was running yet... initiating a new transfer." :
                            "Firmware versions don't match!  Initializing a new transfer session.";

                    LOG.d(msg);
                    initializeNewTransferSession();
                    break;
                } else {
                    LOG.d("Firmware versions match! A transfer is already in progress, Sending another chunk and optionally the status request.");
                    status = FirmwareUpgradeStatus.ARMBAND_SEND_DATA; //set to sending data so that we dont request the status again.
                    sendChunk();
                    break;
                }
            case ARMBAND_TRANSFER_COMPLETE:
                LOG.d("The transfer has completed");
                //acknowledge the device to let it know that the transfer has completed.
                //we don't expect the completed notification on this packet, because the next event sent will be the
                //PASS message if it has received it correctly.
                FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade();
                // Echoes the device's own offset so the device can check that it holds every
                // chunk.
                firmwareUpgrade.setFirmwareCommand(FirmwareCommand.TRANSFER_COMPLETE);
                firmwareUpgrade.setBlockOffset(statusTransferOffset);
                geckoPipe.writePacket(firmwareUpgrade);
                break;
        }
    }

    private void onTransferStatusOffsetReceived(int deviceOffset) {
        // A mismatch means the device lost chunks; adopting its offset makes the next sendChunk
        // resend from there. Example: after chunk 62 the local offset is 63; if the device reports
        // 50, the offset becomes 50 and a pending completion goes back to ARMBAND_SEND_DATA, so
        // sending restarts at byte 800.
        if (deviceOffset != transferDataOffset) {
            LOG.d("Offsets do not match. Packet dropped during transfer.");
            transferDataOffset = deviceOffset;
            if(status == FirmwareUpgradeStatus.ARMBAND_TRANSFER_COMPLETE) {
                status = FirmwareUpgradeStatus.ARMBAND_SEND_DATA;
            }
        }
    }

    /**
     * With forceRestart the device is told to start over; without it the device's status decides
     * between resuming and a new session. A running transfer is first cancelled, which notifies
     * its listener with FORCED_CANCEL.
     */
    public void transferFirmware(byte[] firmwareImage, FirmwareVersion firmwareVersion, boolean forceRestart) {
        if(status != FirmwareUpgradeStatus.IDLE) {
            LOG.d("Canceling an existing transfer before starting a new one.");
            cancelTransfer();
        }

        reset();
        geckoPipe.subscribe(packetListener, PacketType.GEC_DEVICE_FIRMWARE);

        if(LOG.isDebugEnabled()) {
            LOG.d("Firmware headers are: " + ByteUtils.toHex(Arrays.copyOfRange(firmwareImage, 0, 15)));
        }

        LOG.d("Before copy, length is: " + firmwareImage.length);
        // Drops the first 16 bytes as a header; an image shorter than 16 bytes makes copyOfRange
        // throw.
        this.firmwareImage = Arrays.copyOfRange(firmwareImage, 16, firmwareImage.length);
        LOG.d("After copy, length is: " + this.firmwareImage.length);
        this.transferVersion = firmwareVersion;

        sendInitTransferRequest(forceRestart);
    }

    private void sendInitTransferRequest(boolean forceRestart) {
        try {
            if (forceRestart) {
                initializeNewTransferSession();
            } else {
                requestFirmwareTransferStatus();
            }
        } catch (GeckoServiceException e) {
            LOG.e(e, e.getMessage());
            onLoadComplete(FirmwareListener.FirmwareLoadStatus.INIT_REQUEST_FAILED);
        }
    }

    private void onLoadComplete(FirmwareListener.FirmwareLoadStatus loadStatus) {
        // The version is read first and passed to the listener after reset, which also stops
        // further packets for this transfer from reaching packetListener.
        FirmwareVersion firmwareVersion = this.transferVersion;

        reset();
        if (listener != null) {
            listener.onLoadComplete(firmwareVersion, loadStatus);
        }
    }

    /**
     * After a completed load, reset has set transferDataOffset to 0, so the command goes out with
     * block offset 0. The listener is subscribed again because that reset unsubscribed it, and the
     * PASS or FAIL reply has to reach it.
     */
    public void runFirmwareUpgrade() throws GeckoServiceException {
        LOG.d("Sending upgrade firmware command.");

        FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade();
        firmwareUpgrade.setFirmwareCommand(FirmwareCommand.UPGRADE);
        firmwareUpgrade.setBlockOffset(transferDataOffset);
        geckoPipe.subscribe(packetListener, PacketType.GEC_DEVICE_FIRMWARE);
        geckoPipe.writePacket(firmwareUpgrade);
    }

    private void initializeNewTransferSession() throws GeckoServiceException {
        status = FirmwareUpgradeStatus.ARMBAND_SEND_INIT;

        LOG.d("Requesting to initiate a firmware transfer.");

        FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade();
        firmwareUpgrade.setFirmwareCommand(FirmwareCommand.INIT);
        firmwareUpgrade.setBlockOffset(0);
        // The device receives the target version with INIT, and later ACKs report it back for
        // comparison with transferVersion.
        firmwareUpgrade.setPayload(transferVersion.toBytes());
        geckoPipe.writePacket(firmwareUpgrade);
    }

    private void requestFirmwareTransferStatus() throws GeckoServiceException {
        status = FirmwareUpgradeStatus.READ_ARMBAND_STATUS;

        LOG.d("Requesting firmware transfer status.");
        FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade();
        firmwareUpgrade.setFirmwareCommand(FirmwareCommand.STATUS);
        firmwareUpgrade.setBlockOffset(0);
        geckoPipe.writePacket(firmwareUpgrade);
    }


    /**
     * Writes chunks one after another without waiting, until it writes one that asks for an ACK;
     * the device's ACK then calls it again. Example: a 1000-byte image gives chunks 0 to 62. Chunk
     * 15 (bytes 240 to 255) is the first that asks for an ACK and reports 24%. Chunk 62 holds the
     * last 8 bytes, completes the image and reports 100%.
     */
    private void sendChunk() throws GeckoServiceException {

        int startIndex = transferDataOffset * ACK_INTERVAL;
        int bytesRemaining = firmwareImage.length - startIndex;

        int length = Math.min(ACK_INTERVAL, bytesRemaining);

        //check to see if this is the last chunk to send
        boolean isDone = startIndex + length == firmwareImage.length;
        // Every 16th chunk (offsets 15, 31, 47 and so on) and the final chunk ask the device to
        // answer.
        boolean isAckPacket = isDone || (transferDataOffset + 1) % ACK_INTERVAL == 0;

        if (isDone) {
            LOG.d("Transfer is done!");
        }

        // Set before writing so that the ACK following the final chunk is handled as transfer
        // completion.
        status = isDone ? FirmwareUpgradeStatus.ARMBAND_TRANSFER_COMPLETE : FirmwareUpgradeStatus.ARMBAND_SEND_DATA;

        writeFirmwareDataPacket(startIndex, length, isAckPacket);

        if (!isAckPacket) {
            // Recursion is at most 16 calls deep, because at least every 16th chunk stops it.
            sendChunk();
        } else {
            if (isDone) {
                sendProgressNotifications(100);
            } else {
                // Float division keeps the fraction before scaling; integer division would give 0
                // until the last chunk. The percentage is truncated by the int cast.
                float fCurrentBytes = startIndex;
                float fTotal = firmwareImage.length;

                sendProgressNotifications((int) ((fCurrentBytes / fTotal) * 100));
            }
        }
    }

    private void writeFirmwareDataPacket(int startIndex, int length, boolean sendAck) throws GeckoServiceException {
        FirmwareCommand command = sendAck ? FirmwareCommand.CHUNK_ACK : FirmwareCommand.CHUNK;

        // Always a full 16-byte payload; a shorter last chunk is padded with zeros.
        byte[] data = new byte[ACK_INTERVAL];

        System.arraycopy(firmwareImage, startIndex, data, 0, length);

        FirmwareUpgrade firmwareUpgrade = new FirmwareUpgrade();
        firmwareUpgrade.setFirmwareCommand(command);
        firmwareUpgrade.setBlockOffset(transferDataOffset);
        firmwareUpgrade.setPayload(data);
        geckoPipe.writePacket(firmwareUpgrade);

        // Advanced only after writePacket returns, so a failed write leaves the offset at the
        // chunk that failed.
        transferDataOffset += 1;
        LOG.d("Offset set to : " + transferDataOffset);
    }

    private void sendProgressNotifications(int percentComplete) {
        LOG.d("Notifying listeners, percent complete is : " + percentComplete);

        if (listener != null) {
            listener.onProgressUpdate(percentComplete);
        }
    }

    /**
     * Fired only from onUpgradeComplete, after the device answers the UPGRADE command with PASS or
     * FAIL.
     */
    private void sendUpgradeCompleteNotification(FirmwareListener.FirmwareInstallStatus status) {

        if (listener != null) {
            listener.onInstallComplete(transferVersion, status);
        }
    }

    /**
     * Local transfer phases that decide how an ACK is handled; ARMBAND_SEND_UPGRADE is not
     * assigned by any code shown.
     */
    enum FirmwareUpgradeStatus {
        IDLE, READ_ARMBAND_STATUS, ARMBAND_SEND_INIT, ARMBAND_SEND_DATA, ARMBAND_TRANSFER_COMPLETE, ARMBAND_SEND_UPGRADE
    }

}
