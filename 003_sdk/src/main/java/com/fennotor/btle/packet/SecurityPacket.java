/*
 * Shared encoding for handshake packets: one command byte followed by raw data. Decoding passes
 * over the payload twice. forCommand peeks at the first byte through a separate buffer to choose
 * the subclass. read() then consumes that byte again, checks it against the subclass, and keeps
 * the rest as data. Data is copied both when set and when returned, so callers never share the
 * stored array.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * A packet of the pairing and session handshake (GEC_SECURITY). Its first payload byte is the
 * command, which decides the subclass; the rest is the command's data. Security packets are
 * never encrypted.
 * Payload (1 + n bytes): command u8, data.
 */
public abstract class SecurityPacket extends Packet {

    private final SecurityCommandType command;
    private byte[] payload = new byte[0];

    SecurityPacket(SecurityCommandType command) {
        super(PacketType.GEC_SECURITY);
        this.command = command;
    }

    /**
     * Creates the security packet for the command in the first byte of a GEC_SECURITY payload.
     */
    static SecurityPacket forCommand(byte[] payload) {
        // A fresh wrap of the array is used, so this peek does not move the buffer that read()
        // later consumes.
        SecurityCommandType command = Wire.code(ByteBuffer.wrap(payload), SecurityCommandType.values());
        if (command == null) {
            throw new IllegalArgumentException("security packet without a command");
        }
        switch (command) {
            case GEC_SECURITY_SET_PK:
                return new SecurityPairingKey();
            case GEC_SECURITY_EXCH_NONCE:
                return new SecurityExchangeNonce();
            case GEC_SECURITY_AUTH:
                return new SecurityAuthenticate();
            // Only GEC_SECURITY_PIPEOPEN reaches this branch, because null was rejected above.
            default:
                return new SecurityPipeOpen();
        }
    }

    public SecurityCommandType getCommand() {
        return command;
    }

    /**
     * @return a copy of the command's data.
     */
    public byte[] getPayload() {
        return payload.clone();
    }

    public void setPayload(byte[] payload) {
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    @Override
    public boolean isEncryptionEnabled() {
        // Overrides Packet's default of true for every handshake command.
        return false;
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, getCommand());
        out.put(payload);
    }

    @Override
    void read(ByteBuffer in) {
        // This rejects a payload whose command disagrees with the instance, such as a
        // SecurityAuthenticate given a nonce payload.
        if (Wire.code(in, SecurityCommandType.values()) != command) {
            throw new IllegalArgumentException("not a " + command + " packet");
        }
        payload = Wire.rest(in);
    }
}
