/*
 * Gives sensor sample packets their own class while keeping OpaquePacket's raw-byte handling. The
 * type passed in keeps the sensor kinds apart.
 */
package com.fennotor.btle.packet;

/**
 * A high-rate sensor sample packet (GEC_SENSORS_*, ASIMOV_*), streamed live or uploaded from the
 * sensor partition. The samples are passed on uninterpreted.
 */
public class HighRate extends OpaquePacket {

    HighRate(PacketType type) {
        super(type);
    }
}
