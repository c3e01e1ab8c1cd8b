/*
 * Pulls the unacknowledged records of one device data partition (sensor, aggregate, algorithm or
 * heartbeat) over a DevicePipe and hands them to a PartitionDataReadListener. Each public get
 * method subscribes the shared packetListener to that partition's packet types, fetches the
 * partition's upload status, copies its partition, record count and start offset into fields, and
 * then submits an UploadRequest. From then on packetListener collects data packets into a shared
 * list. The device's upload-request replies mark where each batch starts and ends; at the end of a
 * batch the listener either writes a follow-up request for the remaining records or finishes.
 * Finishing delivers the list and unsubscribes. All transfer state is held in instance fields
 * shared by the four partitions.
 */
package com.fennotor.mobile.sdk.sync;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.UploadRequest;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.GeckoServiceException;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.service.PartitionDataReadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PartitionsDataUploadService extends AbstractUploadService {
    private static final Logger LOG = Logger.getInstance(PartitionsDataUploadService.class);

    /**
     * Because this is Integer.MAX_VALUE, the Math.min in the follow-up request never limits
     * anything, so a follow-up always asks for every remaining record.
     */
    private static final int NUM_RECORDS_TO_REQUEST_PER_TRANSACTION = Integer.MAX_VALUE;
    private PartitionDataReadListener partitionDataReadListener;

    private Partition partition;
    /**
     * Together with numberOfRecordsRequested, this defines the absolute record range startOffSet
     * to startOffSet + numberOfRecordsRequested - 1. Both are set only by setUploadParams and stay
     * unchanged through follow-up requests.
     */
    private int startOffSet = 0;
    private int numberOfRecordsRequested = 0;
    /**
     * Holds the packets collected for the current transfer. It is cleared when a retrieval starts,
     * on cancel, and after delivery.
     */
    private List<Packet> packets = new ArrayList<>();
    /**
     * These hold the last status fetched per partition and are returned by getUploadStatus; each
     * stays null until its get method runs, and becomes null again when that handshake fails.
     */
    private UploadStatus sensorUploadStatus;
    private UploadStatus aggregateUploadStatus;
    private UploadStatus algorithmUploadStatus;
    private UploadStatus heartbeatUploadStatus;
    /**
     * Becomes true when the device reports a transfer has started. A second start report while it
     * is still true cancels the transaction.
     */
    private boolean uploadInProgress = false;

    public PartitionsDataUploadService(DevicePipe geckoService, PacketRequester packetRequester) {
        super(geckoService, packetRequester);
        requestFlush();
    }

    /**
     * Gets the latest sensor data available on the Gecko partition
     */
    public void getSensorData() {
        // The subscribed types match the data cases handled in packetListener for this partition.
        // The subscription is made before the handshake and request, so packets sent in reply
        // reach the listener.
        geckoService.subscribe(packetListener,
                PacketType.GEC_UPLOAD_STATUS,
                PacketType.GEC_UPLOAD_REQUEST,
                PacketType.GEC_PACKET_CLEARED,
                PacketType.GEC_SENSORS_RAW,
                PacketType.GEC_SENSORS_CAL,
                PacketType.GEC_SENSORS_GSRTEMP,
                PacketType.GEC_SENSORS_ACCEL,
                PacketType.GEC_SENSORS_ECG_RAW,
                PacketType.GEC_SENSORS_ECG_CAL,
                PacketType.GEC_SENSORS_ACCEL_ECG,
                PacketType.GEC_DEVICE_EVENT);


        sensorUploadStatus = requestUploadStatus(Partition.Sensor);
        if (sensorUploadStatus == null) {
            // The error has already been reported to the listener.
            return;
        }

        // If the handshake reports 100 unacknowledged records starting at record 20, the request
        // built next asks for 100 records from record 20.
        setUploadParams(sensorUploadStatus);

        LOG.d("Let's begin uploading Sensor data...");
        executeDataRetrieval();
    }

    /**
     * Gets the latest aggregate data available on the Gecko partition
     */
    public void getAggregateData() {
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


        aggregateUploadStatus = requestUploadStatus(Partition.Aggregate);
        if (aggregateUploadStatus == null) {
            // The error has already been reported to the listener.
            return;
        }


        setUploadParams(aggregateUploadStatus);

        LOG.d("Let's begin uploading Aggregate data...");
        executeDataRetrieval();
    }

    /**
     * Gets the latest algorithm data available on the Gecko partition
     */
    public void getAlgorithmData() {
        geckoService.subscribe(packetListener,
                PacketType.GEC_UPLOAD_STATUS,
                PacketType.GEC_UPLOAD_REQUEST,
                PacketType.GEC_ALG_2,
                PacketType.GEC_DEVICE_EVENT,
                PacketType.GEC_PACKET_CLEARED,
                PacketType.GEC_USER_EE_BINS,
                PacketType.GEC_ALG_MINUTE);


        algorithmUploadStatus = requestUploadStatus(Partition.Algorithm);
        if (algorithmUploadStatus == null) {
            // The error has already been reported to the listener.
            return;
        }

        setUploadParams(algorithmUploadStatus);

        LOG.d("Let's begin uploading Algorithm data...");
        executeDataRetrieval();
    }

    /**
     * Gets the latest heartbeat data available on the Gecko partition
     */
    public void getHeartbeatData() {
        geckoService.subscribe(packetListener,
                PacketType.GEC_UPLOAD_STATUS,
                PacketType.GEC_UPLOAD_REQUEST,
                PacketType.GEC_PACKET_CLEARED,
                PacketType.GEC_BEAT,
                PacketType.GEC_BEAT_TIMING,
                PacketType.GEC_BEAT_ANALYSIS,
                PacketType.GEC_DEVICE_EVENT);


        heartbeatUploadStatus = requestUploadStatus(Partition.Heartbeat);
        if (heartbeatUploadStatus == null) {
            // The error has already been reported to the listener.
            return;
        }

        setUploadParams(heartbeatUploadStatus);

        LOG.d("Let's begin uploading Heartbeat data...");
        executeDataRetrieval();
    }


    /**
     * Sets up all the upload parameters that we're going to use for the upload request
     *
     * @param uploadStatus Partition upload status coming from uploadStatus handshake
     */
    private void setUploadParams(UploadStatus uploadStatus) {
        partition = uploadStatus.getPartition();
        numberOfRecordsRequested = uploadStatus.getRecordCountOfUnackPackets();
        startOffSet = uploadStatus.getStartOffsetOfOldestUnackPacket();
    }


    /**
     * Submits the UploadRequest that starts the transfer of the unacknowledged records
     */
    private void executeDataRetrieval() {
        // Resets state left by any earlier partition, so old packets are not delivered with the
        // new ones.
        packets.clear();
        uploadInProgress = false;

        // With zero or a negative count no request is sent. The listener still gets an empty list
        // tagged with the partition, and the subscription is dropped.
        if (numberOfRecordsRequested <= 0) {
            LOG.d("Every record on data partition has been acknowledge. Nothing to upload ");

            if (partitionDataReadListener != null) {
                partitionDataReadListener.readPackets(partition, Collections.<Packet>emptyList());
            }
            geckoService.unsubscribe(packetListener);

            return;
        }
        UploadRequest uploadRequest = new UploadRequest();
        LOG.d("Building upload request for offset from " + startOffSet + " with Number of records requested " + numberOfRecordsRequested);
        // The high bit is set on both the initial and the follow-up requests.
        uploadRequest.setHighBit(true);
        uploadRequest.setPartition(partition);
        uploadRequest.setNumRecordsRequested(numberOfRecordsRequested);
        uploadRequest.setStartRecordNumberRequested(startOffSet);

        try {
            LOG.d("Making uploadRequest request: " + uploadRequest);
            // The returned reply is only logged. The data and the start and end signals arrive
            // asynchronously through packetListener. A failure here reports onError and
            // unsubscribes through handleErrorDuringExecution.
            UploadRequest uploadRequestResponse = packetRequester.submit(uploadRequest, WAIT_TIMEOUT_MILLIS);
            LOG.d("We got uploadRequest response: " + uploadRequestResponse);
        } catch (Exception e) {
            LOG.w(e, "Exception occurred submitting upload request.");
            handleErrorDuringExecution(e);
        }
    }

    /**
     * Cancels the current upload transaction
     */
    private void cancelUploadTransaction() {
        // Cancelling notifies onCancelled instead of readPackets, and the packets collected so far
        // are discarded.
        LOG.d("Cancelling transaction");
        geckoService.unsubscribe(packetListener);
        if (partitionDataReadListener != null) {
            partitionDataReadListener.onCancelled();
        }

        uploadInProgress = false;
        packets.clear();
    }

    /**
     * Ends the current upload transaction and calls the appropriate listener
     */
    private void finishUploadTransaction() {
        // The time logged covers only the unsubscribe and the listener callback, not the transfer
        // itself.
        long start = System.currentTimeMillis();
        try {
            LOG.d("It seems that we don't have more packets to query. We got[" + packets.size() + "] expected total of[" + numberOfRecordsRequested + "]. Notifying listeners");

            geckoService.unsubscribe(packetListener);
            if (partitionDataReadListener != null) {
                // The same list instance is passed and then cleared after readPackets returns. A
                // listener that keeps the reference beyond the call will find it empty.
                partitionDataReadListener.readPackets(partition, packets);
            }

            packets.clear();

        } finally {
            LOG.d("Total time to finish the upload " + partition.name() + " data was " + (System.currentTimeMillis() - start) + "ms");
        }
    }

    /**
     * Sets the {@link PartitionDataReadListener} that will be notified when the packets
     * have been read or the upload has had an error
     *
     * @param partitionDataReadListener new {@link PartitionDataReadListener} that will be called
     */
    public void setPartitionDataReadListener(PartitionDataReadListener partitionDataReadListener) {
        // May be null. Every notification site checks for null first, so a null listener only
        // silences the callbacks.
        this.partitionDataReadListener = partitionDataReadListener;
    }

    @Override
    void handleErrorDuringExecution(Throwable e) {
        LOG.e(e, "Something went wrong processing " + partition + " data");
        if (partitionDataReadListener != null) {
            partitionDataReadListener.onError(e);
        }
        geckoService.unsubscribe(packetListener);
    }


    /**
     * GEC_UPLOAD_REQUEST replies drive the transfer state, while the data cases only add to the
     * packets list.
     */
    private PacketListener packetListener = new PacketListener() {
        @Override
        public void onReceive(final Packet packet) {
            switch (packet.getType()) {
                case GEC_UPLOAD_STATUS:
                    // Status packets are only logged here. The status used for the upload comes
                    // from requestUploadStatus.
                    final UploadStatus uploadStatus = (UploadStatus) packet;

                    LOG.d("Upload Status on handleMessage:" + uploadStatus);


                    break;
                case GEC_UPLOAD_REQUEST:
                    final UploadRequest uploadRequest = (UploadRequest) packet;
                    LOG.d("We received uploadRequest:" + uploadRequest);

                    // A value of 1 marks the start of a batch, and any other value marks its end.
                    if (uploadRequest.getUploadInProgress() == 1) {
                        if (uploadInProgress) {
                            LOG.w("There is an upload already in progress. Canceling this upload");
                            cancelUploadTransaction();
                        } else {
                            uploadInProgress = true;
                            LOG.d("We're now should start receiving records");
                        }

                    } else {
                        uploadInProgress = false;
                        // The size counts every collected packet type, including device events and
                        // info packets, against the requested record count. For example, 100
                        // collected with 100 requested finishes at once.
                        if (packets.size() >= numberOfRecordsRequested) {
                            finishUploadTransaction();
                        } else {
                            // A follow-up request is sent only when the device reports a next
                            // record past the start offset and records remain. The next record is
                            // absolute: with 100 requested from 20 and next 60, it asks for 60
                            // records starting at 60.
                            if (uploadRequest.getNextRecordToSend() > startOffSet &&
                                    startOffSet + numberOfRecordsRequested - uploadRequest.getNextRecordToSend() > 0) {
                                // The follow-up is written directly instead of submitted, so
                                // nothing waits for its reply here. The device's next
                                // GEC_UPLOAD_REQUEST packet decides again whether to continue or
                                // finish.
                                UploadRequest newUploadRequest = new UploadRequest();
                                newUploadRequest.setHighBit(true);
                                newUploadRequest.setPartition(partition);
                                newUploadRequest.setNumRecordsRequested(Math.min(startOffSet + numberOfRecordsRequested - uploadRequest.getNextRecordToSend(), NUM_RECORDS_TO_REQUEST_PER_TRANSACTION));
                                newUploadRequest.setStartRecordNumberRequested(uploadRequest.getNextRecordToSend());
                                LOG.d("We're requesting new set of packets from " + newUploadRequest.getNextRecordToSend() + " with a page size of " + newUploadRequest.getNumRecordsRequested());

                                try {
                                    geckoService.writePacket(newUploadRequest);
                                } catch (GeckoServiceException e) {
                                    LOG.e(e,"Error writing upload request.");
                                    handleErrorDuringExecution(e);
                                }
                            } else {
                                // This is reached when the next record is not past the start
                                // offset, or lies at or beyond the end of the range. For example,
                                // requesting 100 from 20 with next 120 gives 20 + 100 - 120 = 0
                                // remaining, so the transfer finishes with the packets it has.
                                LOG.w("It seems that we reached the end of the upload and we didn't get all the packets we expected");
                                LOG.w("Total packets received: " + packets.size() + " Next Record to Send:" + uploadRequest.getNextRecordToSend() + " Total Records:" + numberOfRecordsRequested);
                                finishUploadTransaction();
                            }

                        }


                    }

                    break;
                case GEC_PACKET_CLEARED:
                    // A cleared report ends the transaction and delivers whatever has been
                    // collected, even if it is short of the requested count.
                    LOG.w("We received a cleared transaction . Let's wrap up for now but we should handle this");
                    LOG.w("Total records received: " + packets.size() + " Start Offset:" + startOffSet + " Expected Total: " + numberOfRecordsRequested);
                    finishUploadTransaction();
                    break;
                // The data types of all four partitions share one case, so a packet is collected
                // whichever partition's get method made the subscription.
                case GEC_SENSORS_RAW:
                case GEC_SENSORS_CAL:
                case GEC_SENSORS_GSRTEMP:
                case GEC_SENSORS_ACCEL:
                case GEC_SENSORS_ECG_RAW:
                case GEC_SENSORS_ECG_CAL:
                case GEC_SENSORS_ACCEL_ECG:
                case GEC_AGG_1OF3:
                case GEC_AGG_2OF3:
                case GEC_AGG_3OF3:
                case GEC_ALG_2:
                case GEC_ALG_MINUTE:
                case GEC_BEAT:
                case GEC_BEAT_TIMING:
                case GEC_BEAT_ANALYSIS:
                case GEC_DEVICE_EVENT:
                case GEC_USER_INFO:
                case GEC_DEVICE_TIME:
                case GEC_DEVICE_INFO:
                case GEC_USER_ID:
                case GEC_DEVICE_MANAGE:
                case GEC_USER_EE_BINS:
                    packets.add(packet);
                    LOG.d("We added packet[" + packet.getType() + "] to the collection of upload data. Total so far:" + packets.size() + "/" + numberOfRecordsRequested);
                    break;
                default:
                    // Any other subscribed type is logged and not collected.
                    LOG.w("We're not handling this packet: " + packet);
                    break;

            }
        }
    };

    /**
     * Comparisons use ==, so a null or unlisted partition falls through to a new empty
     * UploadStatus instead of throwing. A listed partition returns its cached status, which is
     * null if never fetched.
     */
    public UploadStatus getUploadStatus(Partition partition) {
        if (partition == Partition.Sensor) {
            return sensorUploadStatus;
        } else if (partition == Partition.Aggregate) {
            return aggregateUploadStatus;
        } else if (partition == Partition.Algorithm) {
            return algorithmUploadStatus;
        } else if (partition == Partition.Heartbeat) {
            return heartbeatUploadStatus;
        }
        return new UploadStatus();
    }
}
