/*
 * Holds one request or one marker of a block upload: setters fill it for a request, and read fills
 * it for the start and end markers. Both record-pointer accessors share one field, so setting
 * either one changes what both return. write and read keep the same fourteen-byte order, with the
 * partition first.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Asks the armband to stream records of a partition (GEC_UPLOAD_REQUEST). The armband answers
 * with a start marker ({@code uploadInProgress == 1}), streams the records (high bit set), then
 * sends an end marker ({@code uploadInProgress == 0}) carrying the next record to send and the
 * int sum of {@code CRCUtils.calculate(record.getBytes())} over the records of the block.
 * <p>
 * The start record of a request and the next record to send of an end marker are the same
 * field, the record pointer.
 * <p>
 * Payload (14 bytes): partition u8, record pointer (startRecordNumberRequested /
 * nextRecordToSend) s32, numRecordsRequested s32, uploadInProgress u8,
 * sumOfCRCForUploadedBlock s32.
 */
public class UploadRequest extends Packet {

    private Partition partition;
    private int recordPointer;
    private int numRecordsRequested;
    private int uploadInProgress;
    private int sumOfCRCForUploadedBlock;

    public UploadRequest() {
        super(PacketType.GEC_UPLOAD_REQUEST);
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public int getStartRecordNumberRequested() {
        return recordPointer;
    }

    public void setStartRecordNumberRequested(int startRecordNumberRequested) {
        this.recordPointer = startRecordNumberRequested;
    }

    public int getNextRecordToSend() {
        return recordPointer;
    }

    public void setNextRecordToSend(int nextRecordToSend) {
        this.recordPointer = nextRecordToSend;
    }

    public int getNumRecordsRequested() {
        return numRecordsRequested;
    }

    public void setNumRecordsRequested(int numRecordsRequested) {
        this.numRecordsRequested = numRecordsRequested;
    }

    /**
     * @return 1 on the start marker of a block, 0 on its end marker.
     */
    public int getUploadInProgress() {
        return uploadInProgress;
    }

    public int getSumOfCRCForUploadedBlock() {
        return sumOfCRCForUploadedBlock;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, partition);
        // Writes the shared record pointer; on an end marker this is the next record to send.
        out.putInt(getStartRecordNumberRequested());
        out.putInt(getNumRecordsRequested());
        // Wire.u8 throws IllegalArgumentException unless the flag is within 0..255. A request
        // built only from setters sends 0 here and a CRC sum of 0.
        Wire.u8(out, getUploadInProgress());
        out.putInt(getSumOfCRCForUploadedBlock());
    }

    @Override
    void read(ByteBuffer in) {
        partition = Wire.code(in, Partition.values());
        recordPointer = in.getInt();
        numRecordsRequested = in.getInt();
        uploadInProgress = Wire.u8(in);
        // The sum is plain int addition of the per-record CRCs, so it may wrap. A block is checked
        // by adding the received records' CRCs as int and comparing the result with this value.
        sumOfCRCForUploadedBlock = in.getInt();
    }
}
