/*
 * Decodes a stamped block of per-minute algorithm entries, giving each entry its own minute by its
 * offset from the block's stamp, and writes the block back the same way.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A block of consecutive minutes of algorithm results (GEC_ALG_2), the records of the algorithm
 * partition. Entry i covers minute {@code getMinutesSinceEpoch() + i}.
 * Payload (5 + 8n bytes): minutesSinceEpoch s32, entry count u8, then the entries in the
 * {@link AlgorithmMinuteData} entry layout.
 */
public class AlgorithmType2 extends Packet implements Timestamped {

    private int minutesSinceEpoch;
    private List<AlgorithmMinuteData> minutes = new ArrayList<AlgorithmMinuteData>();

    public AlgorithmType2() {
        super(PacketType.GEC_ALG_2);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    public List<AlgorithmMinuteData> getMinutes() {
        // Returns a read-only view; read replaces the backing list, so a view returned earlier
        // keeps the old entries.
        return Collections.unmodifiableList(minutes);
    }

    @Override
    void write(ByteBuffer out) {
        out.putInt(getMinutesSinceEpoch());
        Wire.u8(out, minutes.size());
        for (AlgorithmMinuteData minute : minutes) {
            minute.writeEntry(out);
        }
    }

    @Override
    void read(ByteBuffer in) {
        minutesSinceEpoch = in.getInt();
        int count = Wire.u8(in);
        minutes = new ArrayList<AlgorithmMinuteData>(count);
        for (int i = 0; i < count; i++) {
            AlgorithmMinuteData minute = new AlgorithmMinuteData();
            // Example: a block stamped 1000 with three entries yields minutes 1000, 1001 and 1002,
            // and a 29-byte payload (5 + 3 × 8).
            minute.readEntry(in, minutesSinceEpoch + i);
            minutes.add(minute);
        }
    }
}
