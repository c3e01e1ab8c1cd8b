/*
 * Decodes the armband's five-byte status reply into battery and memory percentages, four state
 * flags and the protocol version, all exposed through getters only. read() fills the fields in
 * wire order, and write() emits the same layout from the getters. A new instance therefore encodes
 * to default values, which is the body a read request carries.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Battery, memory and state of the armband (GEC_DEVICE_STATUS, read only).
 * Payload (5 bytes): batteryStatus (%) u8, memoryStatus (% used) u8, flags u8 (bit 0 onBody,
 * 1 configured, 2 charging, 3 cradlePowered), commProtocolVersionMajor u8, commProtocolVersionMinor u8.
 */
public class DeviceStatus extends Packet {

    private int batteryStatus;
    private int memoryStatus;
    private boolean onBody;
    private boolean configured;
    private boolean charging;
    private boolean cradlePowered;
    private int commProtocolVersionMajor;
    private int commProtocolVersionMinor;

    public DeviceStatus() {
        super(PacketType.GEC_DEVICE_STATUS);
    }

    public int getBatteryStatus() {
        return batteryStatus;
    }

    public int getMemoryStatus() {
        return memoryStatus;
    }

    public boolean isOnBody() {
        return onBody;
    }

    public boolean isConfigured() {
        return configured;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isCradlePowered() {
        return cradlePowered;
    }

    public int getCommProtocolVersionMajor() {
        return commProtocolVersionMajor;
    }

    public int getCommProtocolVersionMinor() {
        return commProtocolVersionMinor;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.u8(out, getBatteryStatus());
        Wire.u8(out, getMemoryStatus());
        // The argument order gives the bit numbers that read() uses, so onBody goes first as bit 0
        // and cradlePowered last as bit 3.
        Wire.u8(out, Wire.bits(isOnBody(), isConfigured(), isCharging(), isCradlePowered()));
        Wire.u8(out, getCommProtocolVersionMajor());
        Wire.u8(out, getCommProtocolVersionMinor());
    }

    @Override
    void read(ByteBuffer in) {
        batteryStatus = Wire.u8(in);
        memoryStatus = Wire.u8(in);
        // The four state flags share one byte. Bits 4 to 7 have no field here, so their values are
        // not kept after read().
        int flags = Wire.u8(in);
        onBody = Wire.bit(flags, 0);
        configured = Wire.bit(flags, 1);
        charging = Wire.bit(flags, 2);
        cradlePowered = Wire.bit(flags, 3);
        commProtocolVersionMajor = Wire.u8(in);
        commProtocolVersionMinor = Wire.u8(in);
    }
}
