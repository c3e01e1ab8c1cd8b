/*
 * Adds no fields; its constructor only binds OpaquePacket to the GEC_UPDATE_MINUTE packet type.
 */
package com.fennotor.btle.packet;

/**
 * A live update pushed by the armband (GEC_UPDATE_MINUTE) with the activity of the last minute,
 * once enabled through DeviceUpdates. Its payload is passed on uninterpreted.
 */
public class UpdateMinute extends OpaquePacket {

    public UpdateMinute() {
        super(PacketType.GEC_UPDATE_MINUTE);
    }
}
