/*
 * Queries how much of one partition is still unconfirmed. The caller sets the partition and writes
 * the request, then read replaces all three fields from the reply.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * How many records of a partition the phone has not yet confirmed (GEC_UPLOAD_STATUS). The
 * request names the partition; the reply adds the counts.
 * Payload (9 bytes): partition u8, startOffsetOfOldestUnackPacket s32,
 * recordCountOfUnackPackets s32.
 */
public class UploadStatus extends Packet {

    private Partition partition;
    private int startOffsetOfOldestUnackPacket;
    private int recordCountOfUnackPackets;

    public UploadStatus() {
        super(PacketType.GEC_UPLOAD_STATUS);
    }

    public Partition getPartition() {
        return partition;
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    /**
     * @return the record number of the oldest record not yet confirmed.
     */
    public int getStartOffsetOfOldestUnackPacket() {
        return startOffsetOfOldestUnackPacket;
    }

    public int getRecordCountOfUnackPackets() {
        return recordCountOfUnackPackets;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, getPartition());
        // In a request the two counts are still 0, since nothing has filled them, giving 1 + 4 + 4
        // = 9 bytes.
        out.putInt(getStartOffsetOfOldestUnackPacket());
        out.putInt(getRecordCountOfUnackPackets());
    }

    @Override
    void read(ByteBuffer in) {
        // A partition code past the enum's constants throws IllegalArgumentException; 0xFF reads
        // back as null.
        partition = Wire.code(in, Partition.values());
        startOffsetOfOldestUnackPacket = in.getInt();
        recordCountOfUnackPackets = in.getInt();
    }
}
