/*
 * Parses the two-byte pipe-open message into two enums, reading each one from its own payload byte
 * on every call instead of keeping it in a field. The constructor seeds codes 0 and 0, so both
 * getters work before any read. read checks the length and both codes before anything else.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * Sent by the armband when the pipe opens: whether it is paired and why it advertised.
 * Data (2 bytes): paired u8 ({@link PipeOpenPaired} ordinal), advertiseIntent u8
 * ({@link AdvertiseIntent} ordinal).
 */
public class SecurityPipeOpen extends SecurityPacket {

    /** Whether the armband holds a pairing key. */
    public enum PipeOpenPaired {
        GEC_PIPE_OPEN_UNPAIRED,
        GEC_PIPE_OPEN_PAIRED
    }

    /** Why the armband advertised: normal connection or registration (pairing). */
    public enum AdvertiseIntent {
        GEC_PIPE_OPEN_MODE_NORMAL,
        GEC_PIPE_OPEN_MODE_REGISTRATION
    }

    public SecurityPipeOpen() {
        super(SecurityCommandType.GEC_SECURITY_PIPEOPEN);
        setPayload(new byte[]{(byte) PipeOpenPaired.GEC_PIPE_OPEN_UNPAIRED.ordinal(),
                (byte) AdvertiseIntent.GEC_PIPE_OPEN_MODE_NORMAL.ordinal()});
    }

    public PipeOpenPaired getPaired() {
        return Wire.code(ByteBuffer.wrap(getPayload(), 0, 1), PipeOpenPaired.values());
    }

    public AdvertiseIntent getAdvertiseIntent() {
        return Wire.code(ByteBuffer.wrap(getPayload(), 1, 1), AdvertiseIntent.values());
    }

    @Override
    void read(ByteBuffer in) {
        super.read(in);
        if (getPayload().length != 2) {
            throw new IllegalArgumentException("pipe-open data must be 2 bytes");
        }
        // Calling the getters here makes an unknown code, such as 2, throw
        // IllegalArgumentException while parsing, not on later access; 0xFF reads as null.
        getPaired();
        getAdvertiseIntent();
    }
}
