/*
 * Sends one command byte to the armband and, on read, records which command the reply answers; the
 * default command asks for status.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * A device management command and its reply (GEC_DEVICE_MANAGE). The command is written through
 * {@link #getCommand()}, so a subclass may fix it by overriding that method.
 * Payload (1 byte): command u8.
 */
public class DeviceManage extends Packet {

    private DeviceManageCommandType command = DeviceManageCommandType.GEC_MANAGE_STATUS;

    public DeviceManage() {
        super(PacketType.GEC_DEVICE_MANAGE);
    }

    public DeviceManageCommandType getCommand() {
        return command;
    }

    @Override
    void write(ByteBuffer out) {
        // Goes through getCommand rather than the field, so an overriding subclass controls what
        // is sent.
        Wire.code(out, getCommand());
    }

    @Override
    void read(ByteBuffer in) {
        command = Wire.code(in, DeviceManageCommandType.values());
    }
}
