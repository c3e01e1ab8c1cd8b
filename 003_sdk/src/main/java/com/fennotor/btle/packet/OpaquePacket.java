/*
 * Keeps a payload as an uninterpreted byte array. read() takes every remaining byte and write()
 * puts them back unchanged, so a frame that was read in marshals back to the same payload.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * A packet whose payload the SDK passes on without interpreting it (GEC_PACKET_CLEARED, and the
 * base of sensor, update and partition records). Its bytes are available through getBytes().
 */
public class OpaquePacket extends Packet {

    /**
     * This starts empty, so a new instance marshals to a zero-length payload.
     */
    private byte[] data = new byte[0];

    OpaquePacket(PacketType type) {
        super(type);
    }

    @Override
    void write(ByteBuffer out) {
        out.put(data);
    }

    @Override
    void read(ByteBuffer in) {
        data = Wire.rest(in);
    }
}
