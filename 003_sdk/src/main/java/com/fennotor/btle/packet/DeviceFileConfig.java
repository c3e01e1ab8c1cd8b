/*
 * Moves the sector counts of the five armband partitions as five u16 values in a fixed order, with
 * setters for building a new layout to send.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * How many flash sectors each partition gets (GEC_DEVICE_FILE_CONFIG). Writing it back, even
 * unchanged, re-creates the partitions.
 * Payload (10 bytes): logDataSectors u16, sensorSectors u16, aggregateSectors u16,
 * algorithmSectors u16, heartbeatSectors u16.
 */
public class DeviceFileConfig extends Packet {

    /**
     * All counts start at 0, so a packet built from scratch sends 0 for any partition whose setter
     * was not called.
     */
    private int logDataSectors;
    private int sensorSectors;
    private int aggregateSectors;
    private int algorithmSectors;
    private int heartbeatSectors;

    public DeviceFileConfig() {
        super(PacketType.GEC_DEVICE_FILE_CONFIG);
    }

    public void setLogDataSectors(int logDataSectors) {
        this.logDataSectors = logDataSectors;
    }

    public void setSensorSectors(int sensorSectors) {
        this.sensorSectors = sensorSectors;
    }

    public void setAggregateSectors(int aggregateSectors) {
        this.aggregateSectors = aggregateSectors;
    }

    public void setAlgorithmSectors(int algorithmSectors) {
        this.algorithmSectors = algorithmSectors;
    }

    public void setHeartbeatSectors(int heartbeatSectors) {
        this.heartbeatSectors = heartbeatSectors;
    }

    @Override
    void write(ByteBuffer out) {
        // The field order here and in read is the wire order; swapping two lines would give
        // sectors to the wrong partition.
        Wire.u16(out, logDataSectors);
        Wire.u16(out, sensorSectors);
        Wire.u16(out, aggregateSectors);
        Wire.u16(out, algorithmSectors);
        Wire.u16(out, heartbeatSectors);
    }

    @Override
    void read(ByteBuffer in) {
        // Read values are unsigned, from 0 to 65535.
        logDataSectors = Wire.u16(in);
        sensorSectors = Wire.u16(in);
        aggregateSectors = Wire.u16(in);
        algorithmSectors = Wire.u16(in);
        heartbeatSectors = Wire.u16(in);
    }
}
