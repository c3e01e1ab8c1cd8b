/*
 * Carries one time-range lookup in both directions. Setters fill the partition and the range, read
 * fills all five fields from the reply, and the two result getters expose where the matching
 * records start and how many there are.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Finds the records of a partition stamped within a time range (GEC_UPLOAD_SEEK). The request
 * carries the range; the reply adds where those records start and how many there are.
 * Payload (17 bytes): partition u8, startTime s32, endTime s32 (minutes since epoch),
 * startOffset s32, recordCount s32.
 */
public class UploadSeek extends Packet {

    private Partition partition;
    private int startTime;
    private int endTime;
    private int startOffset;
    private int recordCount;

    public UploadSeek() {
        super(PacketType.GEC_UPLOAD_SEEK);
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getRecordCount() {
        return recordCount;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, partition);
        out.putInt(startTime);
        out.putInt(endTime);
        // The result fields are still sent; a fresh request has never read a reply, so both go out
        // as 0.
        out.putInt(getStartOffset());
        out.putInt(getRecordCount());
    }

    @Override
    void read(ByteBuffer in) {
        // Read order must match write order exactly, because the 17 bytes carry no field tags.
        partition = Wire.code(in, Partition.values());
        startTime = in.getInt();
        endTime = in.getInt();
        startOffset = in.getInt();
        recordCount = in.getInt();
    }
}
