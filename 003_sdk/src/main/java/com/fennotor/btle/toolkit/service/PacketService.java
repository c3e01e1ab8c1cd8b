package com.fennotor.btle.toolkit.service;

import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.toolkit.PacketMarshalException;
import com.fennotor.btle.toolkit.PacketUnmarshalException;

/**
 * Turns packets into frames and back for one protocol version (frame format: see
 * {@link Packet}). Obtained from {@link ToolkitFactory}.
 */
public interface PacketService {

    /**
     * @return the frame of the packet's current fields, carrying this service's flags.
     */
    byte[] marshal(Packet packet) throws PacketMarshalException;

    /**
     * @return the packet the frame holds, of the class its type names.
     * @throws PacketUnmarshalException when the bytes are not a valid frame.
     */
    Packet unmarshal(byte[] frame) throws PacketUnmarshalException;

    /**
     * Replaces the flags written into every marshalled frame.
     */
    void setFlags(int flags);

    /**
     * Adds (bitwise OR) flags to those written into every marshalled frame.
     */
    void addFlags(int flags);
}
