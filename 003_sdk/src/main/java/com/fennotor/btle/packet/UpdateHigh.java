/*
 * Adds no fields; its constructor only ties OpaquePacket to the GEC_UPDATE_HIGH packet type.
 */
package com.fennotor.btle.packet;

/**
 * A live update pushed by the armband (GEC_UPDATE_HIGH) with high-frequency live values, once
 * enabled through DeviceUpdates. Its payload is passed on uninterpreted.
 */
public class UpdateHigh extends OpaquePacket {

    public UpdateHigh() {
        super(PacketType.GEC_UPDATE_HIGH);
    }
}
