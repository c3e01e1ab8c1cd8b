/*
 * Adds no fields; its constructor only ties OpaquePacket to the GEC_UPDATE_CUMULATIVE packet type.
 */
package com.fennotor.btle.packet;

/**
 * A live update pushed by the armband (GEC_UPDATE_CUMULATIVE) with the running totals of the
 * day, once enabled through DeviceUpdates. Its payload is passed on uninterpreted.
 */
public class UpdateCumulative extends OpaquePacket {

    public UpdateCumulative() {
        super(PacketType.GEC_UPDATE_CUMULATIVE);
    }
}
