/*
 * Implements PacketService by delegating to Packet's own frame conversion, keeping the one flags
 * byte that every marshal call passes along.
 */
package com.fennotor.btle.toolkit.service;

import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.toolkit.PacketMarshalException;
import com.fennotor.btle.toolkit.PacketUnmarshalException;

/**
 * The PacketService of protocol 1.x: frames as {@link Packet} describes them, with the flags
 * byte this service holds.
 */
class FramePacketService implements PacketService {

    private volatile int flags;

    @Override
    public byte[] marshal(Packet packet) throws PacketMarshalException {
        return packet.toFrame(flags);
    }

    @Override
    public Packet unmarshal(byte[] frame) throws PacketUnmarshalException {
        return Packet.fromFrame(frame);
    }

    @Override
    public void setFlags(int flags) {
        // Only the low 8 bits are kept: setFlags(0x1FF) stores 0xFF.
        this.flags = flags & 0xFF;
    }

    @Override
    public synchronized void addFlags(int flags) {
        // Synchronized because |= reads and then writes; two unsynchronized callers could
        // interleave and lose a bit.
        this.flags |= flags & 0xFF;
    }
}
