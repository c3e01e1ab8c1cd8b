/*
 * Reads and writes four connection parameters as unsigned 16-bit big-endian values in a fixed
 * order. They are held as raw wire numbers, and no unit conversion happens in this class.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * BLE connection parameters of the armband (GEC_RADIO_TIMING).
 * Payload (8 bytes): minInterval u16, maxInterval u16, slaveLatency u16, timeout u16.
 */
public class RadioTiming extends Packet {

    private int minInterval;
    private int maxInterval;
    private int slaveLatency;
    /**
     * Each int holds the raw unsigned 16-bit value, so only 0..65535 fit.
     */
    private int timeout;

    public RadioTiming() {
        super(PacketType.GEC_RADIO_TIMING);
    }

    public int getMinInterval() {
        return minInterval;
    }

    public void setMinInterval(int minInterval) {
        this.minInterval = minInterval;
    }

    public int getMaxInterval() {
        return maxInterval;
    }

    public void setMaxInterval(int maxInterval) {
        this.maxInterval = maxInterval;
    }

    public int getSlaveLatency() {
        return slaveLatency;
    }

    public void setSlaveLatency(int slaveLatency) {
        this.slaveLatency = slaveLatency;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    void write(ByteBuffer out) {
        // The order is the wire layout, and read() consumes the same four fields in the same
        // sequence. For example, bytes 00 18 00 28 00 00 01 90 decode as 24, 40, 0 and 400.
        Wire.u16(out, getMinInterval());
        Wire.u16(out, getMaxInterval());
        Wire.u16(out, getSlaveLatency());
        Wire.u16(out, getTimeout());
    }

    @Override
    void read(ByteBuffer in) {
        minInterval = Wire.u16(in);
        maxInterval = Wire.u16(in);
        slaveLatency = Wire.u16(in);
        timeout = Wire.u16(in);
    }
}
