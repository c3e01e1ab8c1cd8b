/*
 * Decodes the armband's identity block: serial number, product and board, firmware version, a
 * capability word, memory size and protocol version. The fields are read and written in one fixed
 * order that totals 18 bytes (4 + 2 + 4 × 1 + 4 + 2 + 2 × 1).
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Identity and capabilities of the armband (GEC_DEVICE_INFO, read only).
 * Payload (18 bytes): serialNumber u32, productCode u16, boardSeries u8, firmwareVersionMajor u8,
 * firmwareVersionMinor u8, firmwareBuild u8, capabilities u32, memorySize (KiB) u16,
 * communicationProtocolMajor u8, communicationProtocolMinor u8.
 */
public class DeviceInfo extends Packet {

    /**
     * Kept in a long because a u32 can exceed int range; for example, FF FF FF FF is 4294967295.
     */
    private long serialNumber;
    private int productCode;
    private int boardSeries;
    private int firmwareVersionMajor;
    private int firmwareVersionMinor;
    private int firmwareBuild;
    /**
     * Also a u32 held in a long; its bits are passed on without being interpreted here.
     */
    private long capabilities;
    /**
     * Counted in KiB, so a value of 512 means 512 KiB.
     */
    private int memorySize;
    private int communicationProtocolMajor;
    private int communicationProtocolMinor;

    public DeviceInfo() {
        super(PacketType.GEC_DEVICE_INFO);
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public int getProductCode() {
        return productCode;
    }

    public int getBoardSeries() {
        return boardSeries;
    }

    public int getFirmwareVersionMajor() {
        return firmwareVersionMajor;
    }

    public int getFirmwareVersionMinor() {
        return firmwareVersionMinor;
    }

    public int getFirmwareBuild() {
        return firmwareBuild;
    }

    public long getCapabilities() {
        return capabilities;
    }

    public int getMemorySize() {
        return memorySize;
    }

    public int getCommunicationProtocolMajor() {
        return communicationProtocolMajor;
    }

    public int getCommunicationProtocolMinor() {
        return communicationProtocolMinor;
    }

    @Override
    void write(ByteBuffer out) {
        // The write order mirrors read exactly; changing either side alone shifts every later
        // field.
        Wire.u32(out, getSerialNumber());
        Wire.u16(out, getProductCode());
        Wire.u8(out, getBoardSeries());
        Wire.u8(out, getFirmwareVersionMajor());
        Wire.u8(out, getFirmwareVersionMinor());
        Wire.u8(out, getFirmwareBuild());
        Wire.u32(out, getCapabilities());
        Wire.u16(out, getMemorySize());
        Wire.u8(out, getCommunicationProtocolMajor());
        Wire.u8(out, getCommunicationProtocolMinor());
    }

    @Override
    void read(ByteBuffer in) {
        // Every field is read as unsigned, so none comes back negative.
        serialNumber = Wire.u32(in);
        productCode = Wire.u16(in);
        boardSeries = Wire.u8(in);
        firmwareVersionMajor = Wire.u8(in);
        firmwareVersionMinor = Wire.u8(in);
        firmwareBuild = Wire.u8(in);
        capabilities = Wire.u32(in);
        memorySize = Wire.u16(in);
        communicationProtocolMajor = Wire.u8(in);
        communicationProtocolMinor = Wire.u8(in);
    }
}
