/*
 * Reads records from the device's algorithm partition, either for a minute range (read) or for the
 * oldest unacknowledged records (executeDataRetrieval). Each path sends requests, then subscribes
 * packetListener, which collects the data packets that arrive and watches upload-request packets
 * that open and close a block. A closing packet, a cleared-packet notice or a zero-record answer
 * ends the transaction. The seek listeners then get ticks, the derived listener gets raw packets,
 * the listener is unsubscribed and every listener reference is dropped. The packet lists, expected
 * count and minute bounds are instance fields reset at each start, so they describe one
 * transaction.
 */
package com.fennotor.mobile.sdk.sync;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.Timestamped;
import com.fennotor.btle.packet.UploadRequest;
import com.fennotor.btle.packet.UploadSeek;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.btle.toolkit.CRCUtils;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.GeckoServiceException;
import com.fennotor.mobile.sdk.PacketListener;
import com.fennotor.mobile.sdk.PacketRequester;
import com.fennotor.mobile.sdk.SeekDataProgressListener;
import com.fennotor.mobile.sdk.SeekDataReadListener;
import com.fennotor.mobile.sdk.service.DerivedDataReadListener;
import com.fennotor.mobile.sdk.util.PacketCollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

//Class responsible for recovering Derived Data from On Body
public class DerivedDataUploadService extends AbstractUploadService {

    private static final Logger LOG = Logger.getInstance(DerivedDataUploadService.class);

    /**
     * Receive the trimmed result as ticks or the error; emptied when each transaction ends.
     */
    private List<SeekDataReadListener> seekDataReadListeners
            = new ArrayList<SeekDataReadListener>();

    /**
     * Told (records received so far, expectedTotalRecords) on each data packet.
     */
    private List<SeekDataProgressListener> seekDataProgressListeners
            = new ArrayList<SeekDataProgressListener>();
    /**
     * Gets raw packets, an empty list, onError or onCancelled; set to null when a transaction
     * ends, so it must be set again before the next one.
     */
    private DerivedDataReadListener derivedDataReadListener;
    /**
     * Taken from the seek's record count in read, or min(unacknowledged, 1000) in
     * executeDataRetrieval; e.g. 2500 unacknowledged gives 1000.
     */
    private int expectedTotalRecords = 0;
    /**
     * The last status read by executeDataRetrieval. It stays null until a
     * status arrives, and is set back to null when that request fails.
     */
    private UploadStatus uploadStatus;
    /**
     * Both lists get the same data packets: packets as Timestamped for trimming and ticks,
     * rawPackets for the derived listener.
     */
    private List<Timestamped> packets = new ArrayList<Timestamped>();
    private List<Packet> rawPackets = new ArrayList<Packet>();

    /**
     * Set only by read; executeDataRetrieval leaves them as they were, and finishUploadTransaction
     * trims with them either way.
     */
    private int startMinute;
    private int endMinute;
    private int startOffSet = 0;

    /**
     * True between an opening and a closing upload-request packet; a second opening while true
     * cancels the transaction.
     */
    private boolean uploadInProgress = false;

    public DerivedDataUploadService(DevicePipe geckoService, PacketRequester packetRequester) {
        super(geckoService, packetRequester);
    }

    /**
     * Range read: flush, send a seek for the minute range to learn its offset and record count,
     * then request exactly that block. Results arrive later through packetListener; this returns
     * once the request is sent.
     */
    public void read(int minutesStart,
                     int minutesEnd,
                     List<SeekDataReadListener> seekDataReadListeners,
                     List<SeekDataProgressListener> seekDataProgressListeners) {
        // Listeners are appended, not replaced. They are cleared when the read finishes, is
        // cancelled or fails, through resetListeners.
        this.seekDataReadListeners.addAll(seekDataReadListeners);
        this.seekDataProgressListeners.addAll(seekDataProgressListeners);
        packets.clear();
        rawPackets.clear();
        // Subscribing before any request goes out puts the listener in place before the device
        // starts replying.
        subscribe();
        // The flush reply is not inspected; only a failure matters, through
        // handleErrorDuringExecution.
        requestFlush();

        UploadSeek uploadSeek = requestUploadSeek(minutesStart, minutesEnd);
        if (uploadSeek == null) {
            //the error has already been reported to the listeners
            return;
        }
        // No records: the transaction ends at once with empty lists, so seek listeners get empty
        // ticks and the derived listener an empty list.
        if (uploadSeek.getRecordCount() == 0) {
            LOG.d("Skipping upload, as there is no data available between minutes "
                    + minutesStart + " and " + minutesEnd);
            finishUploadTransaction();
        } else {
            startMinute = minutesStart;
            endMinute = minutesEnd;
            expectedTotalRecords = uploadSeek.getRecordCount();
            LOG.d("We expect to get a total of " + expectedTotalRecords + " records from ALG partition");
            requestUpload(uploadSeek.getStartOffset(), uploadSeek.getRecordCount());
        }
    }

    private void subscribe() {
        geckoService.subscribe(packetListener, PacketType.GEC_UPLOAD_STATUS,
                PacketType.GEC_UPLOAD_REQUEST, PacketType.GEC_ALG_2, PacketType.GEC_DEVICE_EVENT,
                PacketType.GEC_PACKET_CLEARED, PacketType.GEC_USER_EE_BINS, PacketType.GEC_ALG_MINUTE);
    }

    //Let's start a new transaction to read Derived Data
    public void executeDataRetrieval() {
        // Queries the algorithm partition's status, then requests up to MAX_RECORDS_TO_UPLOAD
        // records starting at the oldest unacknowledged one.
        LOG.d("Let's begin a DerivedDataUploadService...");
        uploadStatus = requestUploadStatus(Partition.Algorithm);
        // On null, requestUploadStatus has already passed the error to handleErrorDuringExecution,
        // so the else branch only logs.
        if (uploadStatus != null) {
            //Max amount of records that we can get at once:
            expectedTotalRecords = Math.min(uploadStatus.getRecordCountOfUnackPackets(),
                    MAX_RECORDS_TO_UPLOAD);
            startOffSet = uploadStatus.getStartOffsetOfOldestUnackPacket();
            subscribe();
            // Nothing unacknowledged: the derived listener gets an empty list, seek listeners are
            // only cleared, and the listener just subscribed is removed.
            if (expectedTotalRecords <= 0) {
                LOG.d("Every record on Derived data partition has been acknowledge. Nothing to upload");
                if (derivedDataReadListener != null) {
                    derivedDataReadListener.readPackets(Collections.<Packet>emptyList());
                }
                resetListeners();
                geckoService.unsubscribe(packetListener);
                return;
            }
            LOG.d("Building upload request for offset from " + startOffSet + " with Number of records requested " + expectedTotalRecords);
            requestUpload(startOffSet, expectedTotalRecords);
        } else {
            //we got something wrong....
            LOG.d("DerivedDataUploadService received a null upload status");
        }

    }

    /**
     * Clears both lists and the in-progress flag so the block that follows starts empty, then asks
     * for numOfRecordsRequested records from startOffSet. The return is only the immediate reply,
     * which neither caller uses; the records come through packetListener.
     */
    private UploadRequest requestUpload(int startOffSet, int numOfRecordsRequested) {
        rawPackets.clear();
        packets.clear();
        uploadInProgress = false;
        UploadRequest uploadRequest = new UploadRequest();

        LOG.d("Building upload request for offset from " + startOffSet + ". # Records Requested: " + numOfRecordsRequested);
        uploadRequest.setHighBit(true);
        uploadRequest.setPartition(Partition.Algorithm);
        uploadRequest.setNumRecordsRequested(numOfRecordsRequested);
        uploadRequest.setStartRecordNumberRequested(startOffSet);

        LOG.d("We will request data starting at: " + uploadRequest.getStartRecordNumberRequested() +
                " Total of:" + uploadRequest.getNumRecordsRequested());

        try {
            LOG.d("Making uploadRequest request: " + uploadRequest);
            UploadRequest uploadRequestResponse = packetRequester.submit(uploadRequest, WAIT_TIMEOUT_MILLIS);
            LOG.d("  Got uploadRequest response: " + uploadRequestResponse);
            return uploadRequestResponse;
        } catch (Exception e) {
            LOG.w(e, "Submitting upload request failed.");
            handleErrorDuringExecution(e);
            return null;
        }
    }

    @Override
    void handleErrorDuringExecution(Throwable e) {
        LOG.e(e, "Something went wrong processing Derived Data");
        if(geckoService != null) {
            geckoService.unsubscribe(packetListener);
        }
        for (SeekDataReadListener seekDataReadListener : seekDataReadListeners) {
            if (seekDataReadListener != null)
                seekDataReadListener.onError(e);
        }
        if (derivedDataReadListener != null) {
            derivedDataReadListener.onError(e);
        }
        resetListeners();
    }

    /**
     * Asks which algorithm-partition records fall between startTime and endTime; read uses the
     * reply's start offset and record count. Returns null once the failure is reported.
     */
    private UploadSeek requestUploadSeek(int startTime, int endTime) {
        try {
            LOG.d("Making a request for uploadSeek. StartTime:"+startTime+" endTime:"+endTime);
            //Send a new upload seek
            UploadSeek uploadSeekStart = new UploadSeek();
            uploadSeekStart.setPartition(Partition.Algorithm);
            uploadSeekStart.setStartTime(startTime);
            uploadSeekStart.setEndTime(endTime);
            uploadSeekStart.setHighBit(true);
            return packetRequester.submit(uploadSeekStart, WAIT_TIMEOUT_MILLIS);
        } catch (Exception t) {
            LOG.w(t, "Submitting upload seek request failed.");
            handleErrorDuringExecution(t);
            return null;
        }
    }

    /**
     * Runs the transaction as packets arrive: an upload-request packet with in-progress 1 opens a
     * block, any other value closes it, and data packets are collected meanwhile.
     */
    private final PacketListener packetListener = new PacketListener() {

        @Override
        public void onReceive(Packet packet) {
            switch (packet.getType()) {
                case GEC_UPLOAD_STATUS:
                    UploadStatus uploadStatus = (UploadStatus) packet;
                    LOG.d("We received uploadStatus:" + uploadStatus);
                    LOG.d("Upload Status on handleMessage:" + uploadStatus);
                    break;
                case GEC_UPLOAD_REQUEST:
                    UploadRequest uploadRequest = (UploadRequest) packet;
                    LOG.d("We received uploadRequest:" + uploadRequest);

                    //This could be a start of a block OR the end. This is a simple machine:
                    if (uploadRequest.getUploadInProgress() == 1) {
                        // A second opening while a block is open cancels the whole transaction:
                        // onCancelled for the derived listener, onError for the seek listeners.
                        if (uploadInProgress) {
                            //Whats's wrong? We're expecting this message but as we have an upload
                            //in progress this could be a problem. Flush?, Cancel?
                            LOG.w("There is an upload already in progress. Canceling this upload");
                            cancelUploadTransaction();
                        } else {
                            LOG.d("We should start receiving records now. Total records on rawPackes:" + rawPackets.size());
                            // Recorded so that a repeated opening packet can be detected.
                            uploadInProgress = true;
                        }

                    } else {
                        LOG.d("This ends the uploadRequest process. Let's check the packets. Total rawPacket:" + rawPackets.size());
                        uploadInProgress = false;
                        // Both CRC values go to the log side by side; each branch below finishes
                        // the transaction and they differ only in the warning logged.
                        int crcFromPreviousPacket = calculateCRC(rawPackets);
                        int crcFromUploadRequest = uploadRequest.getSumOfCRCForUploadedBlock();
                        LOG.d("Calculated CRC from previous packets: " + crcFromPreviousPacket +
                                " Upload Request CRC: " + crcFromUploadRequest);
                        // E.g. expecting 1000: 1000 received finishes quietly; 990 logs a warning,
                        // then finishes with the 990.
                        if (packets.size() == expectedTotalRecords) {
                            finishUploadTransaction();
                        } else if (packets.size() > expectedTotalRecords) {
                            LOG.w("We got more packets[" + packets.size() + "] than we expected[" +
                                    expectedTotalRecords + "] Something must be wrong");
                            finishUploadTransaction();
                        } else {
                            LOG.w("We are missing packets. Requested: " + expectedTotalRecords + " we got:" + packets.size());
                            //TODO: Need further analysis to understand what to do here
                            finishUploadTransaction();
                        }

                    }

                    break;
                case GEC_ALG_2:
                case GEC_ALG_MINUTE:
                case GEC_DEVICE_EVENT:
                case GEC_USER_EE_BINS:
                    // Data packets are kept whether or not a block is open. Progress example: the
                    // third packet of 1000 gives notifyProgress(3, 1000).
                    rawPackets.add(packet);
                    packets.add((Timestamped) packet);
                    for (SeekDataProgressListener seekDataProgressListener : seekDataProgressListeners) {
                        if (seekDataProgressListener != null)
                            seekDataProgressListener.notifyProgress(packets.size(), expectedTotalRecords);
                    }
                    LOG.d("We got " + packets.size() + " of " + expectedTotalRecords + ". Packet : " + packet);
                    break;
                case GEC_PACKET_CLEARED:
                    //we can't simply return here, we need to adjust our upload request. We need
                    //to finish the process but we have to be sure that we handle this
                    //case correctly
                    LOG.w("We received a cleared transaction " + packet + ". Let's wrap up for now but we should handle this");
                    LOG.w("Total records received: " + packets.size() + " Expected Total: " + expectedTotalRecords);
                    // Ends the transaction with whatever has been received so far.
                    finishUploadTransaction();
                    break;
                default:
                    LOG.d("We're not handling this packet: " + packet.getType());
            }
        }

    };

    /**
     * Moves the next-record field back by the requested count and writes the packet directly,
     * without waiting for a reply; e.g. next 200 with 100 requested resends from 100.
     */
    private void retryLastBlock(UploadRequest uploadRequest) {
        uploadRequest.setNextRecordToSend(uploadRequest.getNextRecordToSend() - uploadRequest.getNumRecordsRequested());
        uploadRequest.setHighBit(true);
        LOG.d("We're retrying the last packet: " + uploadRequest);
        try {
            geckoService.writePacket(uploadRequest);
        } catch (GeckoServiceException e) {
            LOG.e(e, "Failed to submit retry upload request packet.");
            handleErrorDuringExecution(e);
        }
    }

    /**
     * Sums CRCUtils values over each packet's bytes in int arithmetic, so the sum wraps on
     * overflow; an empty list gives 0.
     */
    private int calculateCRC(List<Packet> blockPackets) {
        int sumCRC = 0;
        for (Packet packet : blockPackets) {
            sumCRC += CRCUtils.calculate(packet.getBytes());
        }
        return sumCRC;
    }

    /**
     * Delivers no data: seek listeners get onError with a CancellationException, the derived
     * listener gets onCancelled. The lists stay until the next request clears them.
     */
    private void cancelUploadTransaction() {
        LOG.d("Cancelling derived data transaction");
        geckoService.unsubscribe(packetListener);
        uploadInProgress = false;
        for (SeekDataReadListener seekDataReadListener : seekDataReadListeners) {
            if (seekDataReadListener != null)
                seekDataReadListener.onError(new CancellationException("Derived data transaction cancelled"));
        }
        if(derivedDataReadListener != null) {
            derivedDataReadListener.onCancelled();
        }
        resetListeners();
    }

    private void finishUploadTransaction() {
        // Only packets goes through the boundary trim; rawPackets reaches the derived listener
        // without that step.
        PacketCollectionUtils.trimToBoundary(packets, startMinute, endMinute);
        LOG.d("It seems that we don't have more packets to query. Total packets:" + packets.size()
                + " Total rawPackets: " + rawPackets.size());

        LOG.d("Notifying seekDataReadListeners: " + seekDataReadListeners);
        for (SeekDataReadListener seekDataReadListener : seekDataReadListeners) {
            if (seekDataReadListener != null)
                seekDataReadListener.onSuccess(PacketCollectionUtils.toTicks(packets));
        }

        LOG.d("Notifying derivedDataReadListeners: " + derivedDataReadListener);
        if (derivedDataReadListener != null)
            derivedDataReadListener.readPackets(Collections.unmodifiableList(rawPackets));

        // Unsubscribed only after both kinds of listener have been notified.
        geckoService.unsubscribe(packetListener);
        resetListeners();
    }

    /**
     * Each transaction therefore needs its listeners supplied again, through read or
     * setDerivedDataReadListener.
     */
    private void resetListeners() {
        seekDataReadListeners.clear();
        seekDataProgressListeners.clear();
        derivedDataReadListener = null;
    }

    public void setDerivedDataReadListener(DerivedDataReadListener derivedDataReadListener) {
        this.derivedDataReadListener = derivedDataReadListener;
    }

    public UploadStatus getUploadStatus() {
        return uploadStatus;
    }
}
