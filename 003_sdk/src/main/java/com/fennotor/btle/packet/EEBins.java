/*
 * Holds eight hourly energy-expenditure values together with a time stamp and a starting hour,
 * stored as fixed-point hundredths on the wire. write() and read() walk the stamp, the offset byte
 * and then the bins in index order, so bin i stands for hour offset + i. The values pass through
 * getBin and putBin without any scaling; the factor of 100 applies only on the wire.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Eight hourly energy-expenditure estimates (METs) used while the armband is off body, for the
 * hours offset .. offset+7 of the day (GEC_USER_EE_BINS). Also stored as a stamped record in the
 * algorithm partition.
 * Payload (21 bytes): minutesSinceEpoch s32, offset u8, 8 bins as u16 in 0.01 METs.
 */
public class EEBins extends Packet implements Timestamped {

    /**
     * This constant sets both the array size and the loop bounds in read() and write(). It also
     * fixes the 21-byte payload: 4 + 1 + 2 × 8.
     */
    private static final int BINS = 8;

    private int minutesSinceEpoch;
    private int offset;
    /**
     * Valid indexes are 0..7. getBin and putBin pass the index straight to the array, so any other
     * index throws ArrayIndexOutOfBoundsException.
     */
    private final double[] bins = new double[BINS];

    public EEBins() {
        super(PacketType.GEC_USER_EE_BINS);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    /**
     * @return the hour of the day of the first bin (0, 8 or 16).
     */
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public double getBin(int index) {
        return bins[index];
    }

    public void putBin(int index, double value) {
        bins[index] = value;
    }

    @Override
    void write(ByteBuffer out) {
        out.putInt(getMinutesSinceEpoch());
        Wire.u8(out, getOffset());
        for (int i = 0; i < BINS; i++) {
            // With a scale of 100, a bin of 1.25 METs travels as 125 and reads back as 1.25.
            Wire.fixed16(out, getBin(i), 100);
        }
    }

    @Override
    void read(ByteBuffer in) {
        minutesSinceEpoch = in.getInt();
        offset = Wire.u8(in);
        for (int i = 0; i < BINS; i++) {
            bins[i] = Wire.fixed16(in, 100);
        }
    }
}
