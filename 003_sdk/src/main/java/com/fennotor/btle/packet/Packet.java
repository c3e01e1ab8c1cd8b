/*
 * Defines the frame format shared by every armband packet and converts between packets and frames.
 * toFrame() has the subclass write its payload into a 255-byte buffer, then adds the type, flags
 * and length header and appends the check. fromFrame() verifies the length and check, and looks
 * the code up in PacketType, which creates an empty instance. The instance then reads the payload,
 * which must be fully consumed. The received frame is kept so that getBytes() can return it
 * unchanged, including its flags byte, while the fields still encode to the same payload.
 */
package com.fennotor.btle.packet;

import com.fennotor.btle.toolkit.CRCUtils;
import com.fennotor.btle.toolkit.PacketMarshalException;
import com.fennotor.btle.toolkit.PacketUnmarshalException;
import com.fennotor.utils.ByteUtils;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A message of the armband protocol. Every packet travels as one frame:
 *
 * <pre>
 * [0]              type code (7 bits, see {@link PacketType}) | 0x80 when the high bit is set
 * [1]              flags (the PacketService's flags when marshalled; 0 in getBytes() of a new packet)
 * [2]              payload length n (0..255)
 * [3 .. 3+n)       payload: the packet's fields, big-endian, in the order its class writes them
 * [3+n .. 3+n+2)   check: low 16 bits of CRCUtils.calculate(frame[0 .. 3+n)), big-endian
 * </pre>
 *
 * The high bit is set on write requests and on records streamed from a partition; it is clear on
 * reads and direct replies. A read request has the reply's layout with default fields, and a
 * reply has the request's type. Enumerations travel as one byte holding the constant's ordinal
 * (0xFF for none), flags as bit masks, fractional values as unsigned fixed-point integers.
 * A frame whose length, check, type or payload does not fit is refused with
 * {@link PacketUnmarshalException}.
 */
public abstract class Packet {

    /**
     * The frame overhead is 5 bytes, so a full 255-byte payload makes a 260-byte frame.
     */
    private static final int HEADER = 3;
    private static final int CHECK = 2;
    private static final int MAX_PAYLOAD = 255;

    private final PacketType type;
    /**
     * This is not part of the payload. toFrame ORs it into bit 7 of the type byte, and fromFrame
     * restores it from there.
     */
    private boolean highBit;
    /** The frame this packet was read from, or null for a packet built locally. */
    private byte[] frame;

    protected Packet(PacketType type) {
        this.type = type;
    }

    public PacketType getType() {
        return type;
    }

    /**
     * Sets (write request, streamed record) or clears (read request, reply) the high bit.
     */
    public void setHighBit(boolean highBit) {
        this.highBit = highBit;
    }

    /**
     * Whether the pipe may encrypt this packet once the session is secured.
     */
    public boolean isEncryptionEnabled() {
        return true;
    }

    /**
     * Returns the frame this packet was unmarshalled from, as long as its fields still match it;
     * otherwise the frame of the current fields, with flags 0.
     */
    public byte[] getBytes() {
        try {
            // Only the type byte and the payload are compared; the flags byte and the check are
            // skipped. A received frame may carry flags other than the 0 used here, and its check
            // changes with them. A changed high bit changes the type byte, so it makes the frames
            // differ.
            byte[] current = toFrame(0);
            boolean unchanged = frame != null && current[0] == frame[0] && Arrays.equals(
                    current, HEADER, current.length - CHECK, frame, HEADER, frame.length - CHECK);
            if (unchanged) {
                return frame.clone();
            }
            return current;
        } catch (PacketMarshalException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Writes this packet's fields as a frame carrying the given flags.
     */
    public byte[] toFrame(int flags) throws PacketMarshalException {
        byte[] payload;
        try {
            // Bad field values surface as IllegalArgumentException, and writing past 255 bytes
            // overflows the fixed buffer. Both are reported as PacketMarshalException.
            payload = payload();
        } catch (IllegalArgumentException | BufferOverflowException e) {
            String reason = e.getMessage() != null ? e.getMessage() : "payload longer than " + MAX_PAYLOAD + " bytes";
            throw new PacketMarshalException("Cannot marshal " + type + ": " + reason, e);
        }
        ByteBuffer out = ByteBuffer.allocate(HEADER + payload.length + CHECK);
        // The type code occupies 7 bits and the high bit fills bit 7. For example, GEC_DEVICE_TIME
        // (0x03) with the high bit set becomes 0x83.
        out.put((byte) (type.getCode() | (highBit ? 0x80 : 0)));
        out.put((byte) flags);
        // The length fits one byte because payload() never returns more than MAX_PAYLOAD bytes.
        out.put((byte) payload.length);
        out.put(payload);
        // The check covers the header and payload but not its own two bytes. The cast keeps the
        // low 16 bits, and putShort writes them big-endian.
        out.putShort((short) CRCUtils.calculate(Arrays.copyOf(out.array(), HEADER + payload.length)));
        return out.array();
    }

    /**
     * Reads a frame into a packet of the class its type (and, for GEC_SECURITY, its command) names.
     */
    public static Packet fromFrame(byte[] frame) throws PacketUnmarshalException {
        // Five bytes is the smallest valid frame: a header and a check around an empty payload.
        if (frame == null || frame.length < HEADER + CHECK) {
            throw new PacketUnmarshalException("Frame too short: " + ByteUtils.toHex(frame));
        }
        int length = frame[2] & 0xFF;
        // The declared length must account for the whole frame. A length byte of 0x05 requires
        // exactly 10 bytes.
        if (frame.length != HEADER + length + CHECK) {
            throw new PacketUnmarshalException("Frame of " + frame.length + " bytes for a payload of " + length);
        }
        int check = ((frame[frame.length - 2] & 0xFF) << 8) | (frame[frame.length - 1] & 0xFF);
        // Masking to 16 bits matches what toFrame keeps when it casts the checksum to short.
        if (check != (CRCUtils.calculate(Arrays.copyOf(frame, HEADER + length)) & 0xFFFF)) {
            throw new PacketUnmarshalException("Frame check failed: " + ByteUtils.toHex(frame));
        }
        // The high bit is dropped before the lookup, so 0x83 and 0x03 both resolve to
        // GEC_DEVICE_TIME.
        PacketType type = PacketType.forCode(frame[0] & 0x7F);
        if (type == null) {
            throw new PacketUnmarshalException("Unknown packet type code " + (frame[0] & 0x7F));
        }
        byte[] payload = Arrays.copyOfRange(frame, HEADER, HEADER + length);
        try {
            // The factory receives the payload so that GEC_SECURITY can pick its subclass from the
            // first byte.
            Packet packet = type.create(payload);
            ByteBuffer in = ByteBuffer.wrap(payload);
            packet.read(in);
            // A payload longer than the class reads is refused rather than partly ignored.
            if (in.hasRemaining()) {
                throw new PacketUnmarshalException(in.remaining() + " unexpected payload bytes in " + type);
            }
            packet.highBit = (frame[0] & 0x80) != 0;
            // The frame is cloned, so later changes to the caller's array cannot alter what
            // getBytes returns.
            packet.frame = frame.clone();
            return packet;
        } catch (IllegalArgumentException | BufferUnderflowException e) {
            throw new PacketUnmarshalException("Payload does not fit " + type + ": " + ByteUtils.toHex(payload),
                    e);
        }
    }

    /**
     * Writes the payload fields, through the packet's getters, in their wire order.
     */
    abstract void write(ByteBuffer out);

    /**
     * Reads the payload fields in the order {@link #write} writes them.
     */
    abstract void read(ByteBuffer in);

    private byte[] payload() {
        // The fixed 255-byte buffer bounds the payload. A write beyond it throws
        // BufferOverflowException, which toFrame reports.
        ByteBuffer out = ByteBuffer.allocate(MAX_PAYLOAD);
        write(out);
        return Arrays.copyOf(out.array(), out.position());
    }

    @Override
    public String toString() {
        String payload;
        try {
            // Encoding failures are caught here so that logging an invalid packet does not throw.
            payload = ByteUtils.toHex(payload());
        } catch (RuntimeException e) {
            payload = "unencodable: " + e.getMessage();
        }
        return type + (highBit ? "(high bit)" : "") + "[" + payload + "]";
    }
}
