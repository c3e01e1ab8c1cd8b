/*
 * Peels the leading minute stamp off a partition record and leaves the remaining bytes to the
 * opaque parent, using the same order on write.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * A partition record (GEC_AGG_*, GEC_BEAT*) whose payload starts with its 4-byte minute stamp;
 * the bytes after it are passed on uninterpreted.
 */
public class DataRecord extends OpaquePacket implements Timestamped {

    private int minutesSinceEpoch;

    DataRecord(PacketType type) {
        super(type);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    @Override
    void write(ByteBuffer out) {
        // The stamp has to precede the parent's bytes, mirroring read.
        out.putInt(minutesSinceEpoch);
        super.write(out);
    }

    @Override
    void read(ByteBuffer in) {
        minutesSinceEpoch = in.getInt();
        super.read(in);
    }
}
