/*
 * Carries the armband clock as a minute count plus seconds, the current time zone offset and the
 * next scheduled zone change: 18 bytes in all. Fields are set through setters before a write and
 * filled by read() from a reply. Both methods walk the same order of four 32-bit ints and two
 * single bytes. getMinutesSinceEpoch also serves the Timestamped interface, so this packet exposes
 * its stamp the same way stamped records do.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * The armband clock and time zone (GEC_DEVICE_TIME). DeviceTimeUtil builds the ones written.
 * Payload (18 bytes): minutesSinceEpoch s32, secondsInMinute u8, timezoneOffset s32,
 * nextTimezoneChange (minutes since epoch) s32, nextTimezoneOffset s32, timeShiftInProgress u8
 * (set by the armband while it moves its clock gradually).
 */
public class DeviceTime extends Packet implements Timestamped {

    /**
     * This is a signed 32-bit minute count. As a scale, 1,000,000 minutes is about 1.9 years.
     */
    private int minutesSinceEpoch;
    private int secondsInMinute;
    private int timezoneOffset;
    private int nextTimezoneChange;
    private int nextTimezoneOffset;
    /**
     * Only read() assigns this field, and no setter exists. An outgoing packet therefore carries
     * the value from the last read(), or 0 in a new instance.
     */
    private int timeShiftInProgress;

    public DeviceTime() {
        super(PacketType.GEC_DEVICE_TIME);
    }

    @Override
    public int getMinutesSinceEpoch() {
        return minutesSinceEpoch;
    }

    public void setMinutesSinceEpoch(int minutesSinceEpoch) {
        this.minutesSinceEpoch = minutesSinceEpoch;
    }

    public int getSecondsInMinute() {
        return secondsInMinute;
    }

    public void setSecondsInMinute(int secondsInMinute) {
        this.secondsInMinute = secondsInMinute;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public int getNextTimezoneChange() {
        return nextTimezoneChange;
    }

    public void setNextTimezoneChange(int nextTimezoneChange) {
        this.nextTimezoneChange = nextTimezoneChange;
    }

    public int getNextTimezoneOffset() {
        return nextTimezoneOffset;
    }

    public void setNextTimezoneOffset(int nextTimezoneOffset) {
        this.nextTimezoneOffset = nextTimezoneOffset;
    }

    public int getTimeShiftInProgress() {
        return timeShiftInProgress;
    }

    @Override
    void write(ByteBuffer out) {
        // putInt uses the buffer's default big-endian order. The single-byte fields sit between
        // the ints, giving byte offsets 0, 4, 5, 9 and 13, with the shift byte at 17. read() must
        // keep exactly this order.
        out.putInt(getMinutesSinceEpoch());
        Wire.u8(out, getSecondsInMinute());
        out.putInt(getTimezoneOffset());
        out.putInt(getNextTimezoneChange());
        out.putInt(getNextTimezoneOffset());
        Wire.u8(out, getTimeShiftInProgress());
    }

    @Override
    void read(ByteBuffer in) {
        minutesSinceEpoch = in.getInt();
        secondsInMinute = Wire.u8(in);
        timezoneOffset = in.getInt();
        nextTimezoneChange = in.getInt();
        nextTimezoneOffset = in.getInt();
        timeShiftInProgress = Wire.u8(in);
    }
}
