/*
 * Configures which live update packets the armband pushes and how often, as a flag mask followed
 * by a 16-bit interval. The setters prepare an outgoing packet, and read() decodes the armband's
 * current setting into the same fields. The mask occupies the first byte and the interval the last
 * two, big-endian.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Which live updates the armband pushes and how often (GEC_DEVICE_UPDATES).
 * Payload (3 bytes): flags u8 (bit 0 minute, 1 high, 2 cumulative, 3 yesterday),
 * updateEventInterval (seconds) u16.
 */
public class DeviceUpdates extends Packet {

    private boolean updateMinuteEnabled;
    private boolean updateHighEnabled;
    private boolean updateCumulativeEnabled;
    private boolean updateYesterdayEnabled;
    /**
     * This is the interval in seconds, written as an unsigned 16-bit value. Only 0..65535 fit,
     * which is at most about 18.2 hours.
     */
    private int updateEventInterval;

    public DeviceUpdates() {
        super(PacketType.GEC_DEVICE_UPDATES);
    }

    public boolean isUpdateMinuteEnabled() {
        return updateMinuteEnabled;
    }

    public void setUpdateMinuteEnabled(boolean updateMinuteEnabled) {
        this.updateMinuteEnabled = updateMinuteEnabled;
    }

    public boolean isUpdateHighEnabled() {
        return updateHighEnabled;
    }

    public void setUpdateHighEnabled(boolean updateHighEnabled) {
        this.updateHighEnabled = updateHighEnabled;
    }

    public boolean isUpdateCumulativeEnabled() {
        return updateCumulativeEnabled;
    }

    public void setUpdateCumulativeEnabled(boolean updateCumulativeEnabled) {
        this.updateCumulativeEnabled = updateCumulativeEnabled;
    }

    public boolean isUpdateYesterdayEnabled() {
        return updateYesterdayEnabled;
    }

    public void setUpdateYesterdayEnabled(boolean updateYesterdayEnabled) {
        this.updateYesterdayEnabled = updateYesterdayEnabled;
    }

    public int getUpdateEventInterval() {
        return updateEventInterval;
    }

    public void setUpdateEventInterval(int updateEventInterval) {
        this.updateEventInterval = updateEventInterval;
    }

    @Override
    void write(ByteBuffer out) {
        // The argument order gives the bit numbers used by read(): minute is bit 0, high 1,
        // cumulative 2 and yesterday 3. With minute and cumulative enabled, the mask is 0x05.
        Wire.u8(out, Wire.bits(isUpdateMinuteEnabled(), isUpdateHighEnabled(), isUpdateCumulativeEnabled(),
                isUpdateYesterdayEnabled()));
        Wire.u16(out, getUpdateEventInterval());
    }

    @Override
    void read(ByteBuffer in) {
        // The flags byte precedes the interval, so it must be consumed first. For example, bytes
        // 01 00 3C decode as minute updates enabled with an interval of 60 seconds.
        int flags = Wire.u8(in);
        updateMinuteEnabled = Wire.bit(flags, 0);
        updateHighEnabled = Wire.bit(flags, 1);
        updateCumulativeEnabled = Wire.bit(flags, 2);
        updateYesterdayEnabled = Wire.bit(flags, 3);
        updateEventInterval = Wire.u16(in);
    }
}
