/*
 * Holds one minute of algorithm output and converts it to and from the wire. writeEntry and
 * readEntry carry the entry layout without the minute stamp. A standalone record wraps them with
 * its own 4-byte stamp, while AlgorithmType2 reuses them and supplies the minute itself.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * The algorithm results of one minute: a GEC_ALG_MINUTE record on its own, or one entry of an
 * {@link AlgorithmType2} block (whose entries take their minute from the block).
 * Payload (12 bytes): minutesSinceEpoch s32, then the 8-byte entry: minuteStatus u8,
 * activityType u8, steps u16, kCalories u16 in 0.01 kcal, distance u16 in units of 2 m.
 */
public class AlgorithmMinuteData extends Packet implements Timestamped {

    private int minutesSinceEpoch;
    private MinuteStatus minuteStatus;
    private ActivityType activityType;
    private int steps;
    private double kCalories;
    private int distance;

    public AlgorithmMinuteData() {
        super(PacketType.GEC_ALG_MINUTE);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    public MinuteStatus getMinuteStatus() {
        return minuteStatus;
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getSteps() {
        return steps;
    }

    /**
     * Already scaled: a raw 250 reads as 2.5 kcal.
     */
    public double getkCalories() {
        return kCalories;
    }

    /**
     * @return the distance walked in the minute, in units of 2 meters.
     */
    public int getDistance() {
        return distance;
    }

    @Override
    void write(ByteBuffer out) {
        out.putInt(getMinutesSinceEpoch());
        writeEntry(out);
    }

    @Override
    void read(ByteBuffer in) {
        // The stamp is read here first and handed to readEntry, which sets it along with the entry
        // fields.
        readEntry(in, in.getInt());
    }

    void writeEntry(ByteBuffer out) {
        Wire.code(out, getMinuteStatus());
        Wire.code(out, getActivityType());
        Wire.u16(out, getSteps());
        // Scaled by 100 into a u16, so 2.5 kcal travels as 250.
        Wire.fixed16(out, getkCalories(), 100);
        // Sent as the raw count of 2-meter units, e.g. 40 for 80 m.
        Wire.u16(out, getDistance());
    }

    void readEntry(ByteBuffer in, int minute) {
        minutesSinceEpoch = minute;
        minuteStatus = Wire.code(in, MinuteStatus.values());
        activityType = Wire.code(in, ActivityType.values());
        steps = Wire.u16(in);
        kCalories = Wire.fixed16(in, 100);
        distance = Wire.u16(in);
    }
}
