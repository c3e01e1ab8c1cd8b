/*
 * Encodes and decodes the nine-byte confirm message. The setters fill the three fields, write
 * emits them in layout order, and read overwrites them from the armband's echo.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Confirms that the records of a partition up to a record number have been backed up, so the
 * armband may reuse their space (GEC_UPLOAD_CONFIRM). The armband echoes it.
 * Payload (9 bytes): partition u8, endIndex s32 (last confirmed record), endTime s32 (its
 * minute stamp).
 */
public class UploadConfirm extends Packet {

    private Partition partition;
    private int endIndex;
    private int endTime;

    public UploadConfirm() {
        super(PacketType.GEC_UPLOAD_CONFIRM);
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, partition);
        out.putInt(endIndex);
        out.putInt(endTime);
    }

    @Override
    void read(ByteBuffer in) {
        // read mirrors write field for field, so changing the order in one without the other
        // shifts every later field by its width.
        partition = Wire.code(in, Partition.values());
        endIndex = in.getInt();
        endTime = in.getInt();
    }
}
