/*
 * Reads the unacknowledged records of the device's Aggregate partition. executeDataRetrieval
 * resets the per-read state, subscribes the shared packetListener, asks for the upload status and
 * submits one upload request. The device then streams records that arrive in the listener, framed
 * by upload-request packets that mark the start and end of each transaction. At each end marker
 * the listener checks the CRC sum, then either writes a follow-up request for the remaining range
 * or hands every collected packet to the FeatureDataReadListener. Finishing, cancelling and error
 * handling each unsubscribe the listener, so another read must start again with
 * executeDataRetrieval.
 */
package com.fennotor.mobile.sdk.sync;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.UploadRequest;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.btle.toolkit.CRCException;
import com.fennotor.btle.toolkit.CRCUtils;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.FeatureDataReadListener;
import com.fennotor.mobile.sdk.GeckoServiceException;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.SeekDataProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fields are shared between executeDataRetrieval and the packetListener callbacks, which read and
 * update them as packets arrive.
 */
public class FeatureDataUploadService extends AbstractUploadService {

    private static final Logger LOG = Logger.getInstance(FeatureDataUploadService.class);
    /**
     * At Integer.MAX_VALUE, the Math.min used for follow-up requests always yields the remaining
     * record count.
     */
    private static final int NUM_RECORDS_TO_REQUEST_PER_TRANSACTION = Integer.MAX_VALUE;

    private FeatureDataReadListener featureDataReadListener;
    private SeekDataProgressListener seekDataProgressListener;

    /**
     * Together with numberOfRecordsRequested this fixes the absolute record range of the read:
     * with offset 500 and 1000 requested, records 500 to 1499.
     */
    private int startOffSet = 0;
    private int numberOfRecordsRequested = 0;

    /**
     * Sum of the CRCs of data packets in the current transaction, restarted at each start marker
     * and compared with the device's sum at the end marker.
     */
    private int totalPacketsCumulativeCRC = 0;

    /**
     * Records collected across all transactions of one read; cleared at the start of a read, after
     * delivery and on cancel.
     */
    private List<Packet> packets = new ArrayList<Packet>();
    /**
     * True between a transaction's start marker and its end marker.
     */
    private boolean uploadInProgress = false;

    /**
     * Last status fetched by executeDataRetrieval, also exposed through getUploadStatus.
     */
    UploadStatus uploadStatus;


    public FeatureDataUploadService(DevicePipe geckoService, PacketRequester packetRequester) {
        super(geckoService, packetRequester);
    }

    public void executeDataRetrieval() {
        LOG.d("Let's begin a FeatureDataUploadService...");
        // Clears leftovers from an earlier read on this instance so the count, CRC sum and
        // transaction flag start from zero.
        packets.clear();
        totalPacketsCumulativeCRC = 0;
        uploadInProgress = false;
        // The listener is registered before any request goes out, so replies that arrive right
        // after the submit still reach it; most of these types are subscribed only to be ignored
        // quietly in the switch.
        geckoService.subscribe(packetListener, 
                              PacketType.GEC_UPLOAD_STATUS, 
                              PacketType.GEC_UPLOAD_REQUEST,
                              PacketType.GEC_PACKET_CLEARED, 
                              PacketType.GEC_DEVICE_MANAGE,
                              PacketType.GEC_AGG_1OF3,
                              PacketType.GEC_AGG_2OF3,
                              PacketType.GEC_AGG_3OF3,
                              PacketType.GEC_DEVICE_TIME,
                              PacketType.GEC_DEVICE_INFO,
                              PacketType.GEC_USER_ID,
                              PacketType.GEC_USER_INFO,
                              PacketType.GEC_DEVICE_EVENT);

        uploadStatus = requestUploadStatus(Partition.Aggregate);
        if (uploadStatus == null) {
            //the error has already been reported to the listener
            return;
        }

        // Example: a status reporting 250 unacknowledged records gives 250 requested, unless
        // MAX_RECORDS_TO_UPLOAD is smaller.
        numberOfRecordsRequested = Math.min(uploadStatus.getRecordCountOfUnackPackets(), MAX_RECORDS_TO_UPLOAD);


        startOffSet = uploadStatus.getStartOffsetOfOldestUnackPacket();

        if (numberOfRecordsRequested <= 0) {
            LOG.d("Every record on Feature data partition has been acknowledge. Nothing to upload ");
            // The listener still gets a result, an empty list, and the subscription ends because
            // no records will follow.
            featureDataReadListener.readPackets(Collections.EMPTY_LIST);
            geckoService.unsubscribe(packetListener);
            return;
        }

        UploadRequest uploadRequest = new UploadRequest();


        LOG.d("Building upload request for offset from " + startOffSet  + " with Number of records requested " + numberOfRecordsRequested);

        uploadRequest.setHighBit(true);
        uploadRequest.setPartition(Partition.Aggregate);
        uploadRequest.setNumRecordsRequested(numberOfRecordsRequested);
        uploadRequest.setStartRecordNumberRequested(startOffSet);
        try {
            LOG.d(" Making uploadRequest request: " +  uploadRequest );
            // Waits up to WAIT_TIMEOUT_MILLIS for the device's acknowledgement; the records
            // themselves arrive through packetListener, not through this return value.
            UploadRequest uploadRequestResponse = packetRequester.submit(uploadRequest, WAIT_TIMEOUT_MILLIS);
            LOG.d("We got uploadRequest response: " + uploadRequestResponse);
            //nothing to do here. Let the listeners handle the new packets
        } catch (Exception e) {
            LOG.w(e, "Exception occurred submitting upload request.");
            handleErrorDuringExecution(e);
        }
    }

    /**
     * Sets the delegate implementing the Seeking of Feature data Progress Notifications.
     *
     * @param seekDataProgressListener
     */
    public void setSeekDataProgressListener(final SeekDataProgressListener seekDataProgressListener) {
        this.seekDataProgressListener = seekDataProgressListener;
    }

        private PacketListener packetListener = new PacketListener() {

        @Override
        public void onReceive(final Packet packet)
        {
            byte[] contents = packet.getBytes();
            // Masking turns the signed first byte into 0 to 255, so a byte of -128 reads as 128
            // and counts as a data record.
            final int packetTypeCode = contents[0] & 0xff;
            // packet types above 127 carry upload data records
            if ((packetTypeCode > 127)){
                packets.add(packet);
                // The CRC covers the packet's full bytes, including the type byte.
                totalPacketsCumulativeCRC+= CRCUtils.calculate(contents);

                LOG.d("We added packet[" + packet.getType() + "] to the collection of upload data. Total so far:" + packets.size() + "/" +  numberOfRecordsRequested );

                if (seekDataProgressListener != null){
                    // Progress counts packets from all transactions of the read against the total,
                    // for example 300 of 1000.
                    seekDataProgressListener.notifyProgress(packets.size(),numberOfRecordsRequested);
                } else {
                    LOG.w("How can the seekDataProgressListener be null during an upload? ");
                }
            }

            switch (packet.getType()) {

                case GEC_UPLOAD_STATUS: {
                    final UploadStatus uploadStatus = (UploadStatus) packet;
                    LOG.d("Upload Status on handleMessage:" + uploadStatus);
                    break;
                }
                case GEC_UPLOAD_REQUEST:
                    final UploadRequest uploadRequest = (UploadRequest) packet;
                    LOG.d("We received uploadRequest:" + uploadRequest);

                    // A value of 1 marks the start of a transaction; any other value marks its
                    // end.
                    if (uploadRequest.getUploadInProgress() == 1) {
                        if (uploadInProgress) {
                            LOG.w("There is an upload already in progress. Canceling this upload");
                            // A second start marker while one is open drops the collected packets
                            // and ends the read through onCancelled.
                            cancelUploadTransaction();
                        } else {
                            // Only the CRC sum restarts here; packets from earlier transactions of
                            // the same read stay collected.
                            totalPacketsCumulativeCRC = 0;
                            uploadInProgress = true;
                            LOG.d("We're now should start receiving records. totalPacketsCumulativeCRC=" + totalPacketsCumulativeCRC);
                        }
                    } else {
                        uploadInProgress = false;
                        LOG.d("The Upload Request SUM CRC=" + uploadRequest.getSumOfCRCForUploadedBlock() + " and packets SUM CRC calculated:" + totalPacketsCumulativeCRC);
                        // On a mismatch the collected packets are not delivered; the read ends
                        // through handleErrorDuringExecution.
                        if (uploadRequest.getSumOfCRCForUploadedBlock() != totalPacketsCumulativeCRC) {
                            String message = "The Upload Request CRC:" + uploadRequest.getSumOfCRCForUploadedBlock() + " differs from the CRC of the received packets:" + totalPacketsCumulativeCRC;
                            LOG.w(message);
                            handleErrorDuringExecution(new CRCException(message));
                            break;
                        }

                        // Example: 1000 packets collected of 1000 requested delivers them at once.
                        if (packets.size() >= numberOfRecordsRequested) {
                            finishUploadTransaction();
                        } else {
                            // A follow-up request is sent only when the device reports a next
                            // record past the start offset and records remain. The next record is
                            // absolute: with 1000 requested from 500 and next 1498, 2 remain, so 2
                            // records are requested from 1498.
                            if (uploadRequest.getNextRecordToSend() > startOffSet && (startOffSet + numberOfRecordsRequested - uploadRequest.getNextRecordToSend() > 0)) {
                                //we seem to still have packets pending to be uploaded. We request a second transaction

                                UploadRequest newUploadRequest = new UploadRequest();
                                newUploadRequest.setHighBit(true);
                                newUploadRequest.setPartition(Partition.Aggregate);
                                newUploadRequest.setNumRecordsRequested(Math.min(startOffSet + numberOfRecordsRequested - uploadRequest.getNextRecordToSend(), NUM_RECORDS_TO_REQUEST_PER_TRANSACTION));
                                newUploadRequest.setStartRecordNumberRequested(uploadRequest.getNextRecordToSend());

                                LOG.d("We're requesting new set of packets from " + newUploadRequest.getNextRecordToSend() + " with a page size of " + newUploadRequest.getNumRecordsRequested());


                                try {
                                    // Unlike the first request, this one is written without
                                    // waiting for a reply; its start and end markers come back
                                    // through this same listener.
                                    geckoService.writePacket(newUploadRequest);
                                } catch (GeckoServiceException e) {
                                    LOG.e(e, "Error writing upload request.");
                                    handleErrorDuringExecution(e);
                                }
                            } else {
                                //We reached the end of the upload but we didn't receive all the packets we expected to.
                                LOG.w("It seems that we reached the end of the upload and we didn't get all the packets we expected");
                                LOG.w("Total packets received: " + packets.size() + " Next Record to Send:" + uploadRequest.getNextRecordToSend() + " Total Records:" + numberOfRecordsRequested);
                                // Delivers the partial set rather than failing the read.
                                finishUploadTransaction();

                            }
                        }
                    }
                    break;

                case GEC_PACKET_CLEARED:
                    LOG.w("We received a cleared transaction . Let's wrap up for now but we should handle this");
                    LOG.w("Total records received: " + packets.size() + " Start Offset:" + startOffSet+ " Expected Total: " + numberOfRecordsRequested );
                    // A cleared notice ends the read with whatever packets were collected so far.
                    finishUploadTransaction();
                    break;

                case GEC_AGG_1OF3:
                case GEC_AGG_2OF3:
                case GEC_AGG_3OF3:
                case GEC_USER_INFO:
                case GEC_DEVICE_TIME:
                case GEC_DEVICE_INFO:
                case GEC_DEVICE_EVENT:
                case GEC_USER_ID:
                    //nothing to do here but we don't want to fall into the default case since that would log a warning
                    break;
                default:

                    LOG.w("We're not handling this packet: " + packet);
            }
        }
    };


    public void setFeatureDataReadListener(FeatureDataReadListener featureDataReadListener) {
        this.featureDataReadListener = featureDataReadListener;
    }


    private void cancelUploadTransaction() {
        LOG.d("Cancelling feature data transaction");
        geckoService.unsubscribe(packetListener);
        if (featureDataReadListener != null) {
            featureDataReadListener.onCancelled();
        }
        uploadInProgress = false;
        packets.clear();
    }

    private void finishUploadTransaction() {
        long start = System.currentTimeMillis();

        try {
            LOG.d("It seems that we don't have more packets to query. We got[" + packets.size() + "] expected total of[" + numberOfRecordsRequested + "]. Notifying listeners");
            // The finally block only logs the elapsed time; it runs whether or not delivery
            // throws.
            featureDataReadListener.readPackets(packets);
            packets.clear();
            geckoService.unsubscribe(packetListener);
        } finally {
            LOG.d("Total time to finish the upload of Feature Data was " + (System.currentTimeMillis() - start) + "ms" );
        }
    }

    @Override
    void handleErrorDuringExecution(Throwable e) {
            LOG.e(e,"Something went wrong processing Feature Data");
            // Errors end the subscription, and the listener learns through onCancelled that the
            // read ends without packets.
            geckoService.unsubscribe(packetListener);
            if (featureDataReadListener != null) {
                featureDataReadListener.onCancelled();
            }
        }

    /**
     * 
     * @return the upload status after requesting the upload of the Feature Data. It might be null before the upload request is sent
     */
    public UploadStatus getUploadStatus() {
        // Stays null until executeDataRetrieval has fetched a status.
        return uploadStatus;
    }

}
