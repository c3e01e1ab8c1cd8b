/*
 * Base for services that pull stored records off a connected device: subclasses keep the pipe and
 * requester passed in and use the two helpers here to send a flush or an upload-status query and
 * wait for the reply. Each helper blocks for up to WAIT_TIMEOUT_MILLIS. On failure it passes the
 * error to the subclass's handleErrorDuringExecution and returns null, so callers check for null
 * rather than catching.
 */
package com.fennotor.mobile.sdk.sync;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.DeviceManage;
import com.fennotor.btle.packet.Flush;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.packet.UploadStatus;
import com.fennotor.mobile.sdk.DevicePipe;
import com.fennotor.mobile.sdk.PacketRequester;

//Abstract class for UploadService. Each interface using upload will have its
//own implementation, what changes:Status and proper data extracted
// For each service we should refer to Partition and PacketType
public abstract class AbstractUploadService {

    private static final Logger LOG = Logger.getInstance(AbstractUploadService.class);
    /**
     * Every submit in these services waits this long, one second, for the device's reply.
     */
    protected static final long WAIT_TIMEOUT_MILLIS = 1000L;
    protected static final int MAX_RECORDS_TO_UPLOAD = 1000;
    protected final DevicePipe geckoService;
    protected final PacketRequester packetRequester;

    protected AbstractUploadService(DevicePipe geckoService, PacketRequester packetRequester) {
        this.geckoService = geckoService;
        this.packetRequester = packetRequester;
    }

    protected DeviceManage requestFlush() {
        try {
            Flush flush = new Flush();
            flush.setHighBit(true);
            LOG.d("Submitting a new flush request: " + flush);
            DeviceManage flushResponse = packetRequester.submit(flush, WAIT_TIMEOUT_MILLIS);
            LOG.d("          Got a flush response: " + flushResponse);
            return flushResponse;
        } catch (Exception t) {
            LOG.w(t, "Error occurred during flush request.");
            handleErrorDuringExecution(t);
            return null;
        }
    }

    /**
     * Asks the device for the given partition's upload status, which includes the count and start
     * offset of its unacknowledged records.
     */
    protected UploadStatus requestUploadStatus(Partition partition) {

        try {
            UploadStatus uploadStatus = new UploadStatus();
            uploadStatus.setPartition(partition);
            LOG.d("Submitting a new UploadStatus request: " + uploadStatus);
            UploadStatus uploadStatusResponse = packetRequester.submit(uploadStatus, WAIT_TIMEOUT_MILLIS);
            LOG.d("          Got a UploadStatus response: " + uploadStatusResponse);
            return uploadStatusResponse;
        } catch (Throwable t) {
            handleErrorDuringExecution(t);
            return null;
        }

    }

    /**
     * Called from each helper when its request throws, before the helper returns null; the
     * subclass decides how to report the failure and tear down.
     */
    abstract void handleErrorDuringExecution(Throwable t);

}
