/*
 * Packs sixteen on/off switches into one u16 bit mask: five partition-overwrite flags and eleven
 * recording flags. Each setter flips its own bit through set, and read replaces the whole mask at
 * once.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * What the armband records and whether full partitions are overwritten (GEC_DEVICE_RECORD).
 * Payload (2 bytes): u16 bit mask, bit 0 logPartitionOverwrite, 1 sensorPartitionOverwrite, 2
 * aggregatePartitionOverwrite, 3 algorithmPartitionOverwrite, 4 heartBeatPartitionOverwrite, 5
 * sensorsRaw, 6 sensorsCal, 7 sensorsAccel, 8 sensorsECGRaw, 9 sensorsECGCal, 10 aggregatesAll,
 * 11 algorithmMinute, 12 algorithmBestFit, 13 beatTiming, 14 beatAnalysis, 15 sensorsGSRTemp.
 */
public class DeviceRecord extends Packet {

    /**
     * Starts at 0, so every switch is off until it is set or read; setters applied after a read
     * change only their own bit and keep the rest.
     */
    private int bits;

    public DeviceRecord() {
        super(PacketType.GEC_DEVICE_RECORD);
    }

    public void setLogPartitionOverwriteEnabled(boolean enabled) {
        set(0, enabled);
    }

    public void setSensorPartitionOverwriteEnabled(boolean enabled) {
        set(1, enabled);
    }

    public void setAggregatePartitionOverwriteEnabled(boolean enabled) {
        set(2, enabled);
    }

    public void setAlgorithmPartitionOverwriteEnabled(boolean enabled) {
        set(3, enabled);
    }

    public void setHeartBeatPartitionOverwriteEnabled(boolean enabled) {
        set(4, enabled);
    }

    public void setSensorsRawEnabled(boolean enabled) {
        set(5, enabled);
    }

    public void setSensorsCalEnabled(boolean enabled) {
        set(6, enabled);
    }

    public void setSensorsAccelEnabled(boolean enabled) {
        set(7, enabled);
    }

    public void setSensorsECGRawEnabled(boolean enabled) {
        set(8, enabled);
    }

    public void setSensorsECGCalEnabled(boolean enabled) {
        set(9, enabled);
    }

    public void setAggregatesAllEnabled(boolean enabled) {
        set(10, enabled);
    }

    public void setAlgorithmMinuteEnabled(boolean enabled) {
        set(11, enabled);
    }

    public void setAlgorithmBestFitEnabled(boolean enabled) {
        set(12, enabled);
    }

    public void setBeatTimingEnabled(boolean enabled) {
        set(13, enabled);
    }

    public void setBeatAnalysisEnabled(boolean enabled) {
        set(14, enabled);
    }

    public void setSensorsGSRTempEnabled(boolean enabled) {
        set(15, enabled);
    }

    private void set(int bit, boolean enabled) {
        // Example: from 0, enabling bit 11 gives 0x0800 (2048); enabling bit 0 as well gives
        // 0x0801; disabling bit 11 then leaves 0x0001.
        bits = enabled ? bits | (1 << bit) : bits & ~(1 << bit);
    }

    @Override
    void write(ByteBuffer out) {
        // Only bits 0 to 15 are ever set, so the mask fits the u16.
        Wire.u16(out, bits);
    }

    @Override
    void read(ByteBuffer in) {
        // Overwrites every bit, discarding anything set before.
        bits = Wire.u16(in);
    }
}
