/*
 * Models both directions of a firmware transfer in one packet. The phone fills the command, block
 * offset and data through the setters, and read() decodes the armband's answer into the same
 * fields plus a notify status. The block offset is shared: setBlockOffset sets it before sending,
 * and getNextBlockOffset reads it from a notification. After the six fixed bytes, every remaining
 * payload byte is taken as data.
 */
package com.fennotor.btle.packet;

import java.nio.ByteBuffer;

/**
 * A firmware transfer command from the phone, or the armband's notification answering one
 * (GEC_DEVICE_FIRMWARE). The phone sends STATUS, INIT (data: the 3-byte version to transfer),
 * CHUNK / CHUNK_ACK (block offset in 16-byte chunks, data: the chunk), TRANSFER_COMPLETE and
 * UPGRADE. The armband echoes the command with a notify status; its block offset is the next
 * block it expects and its data the 3-byte version of the transfer in progress (0.0.0 if none).
 * Payload (6 + n bytes): command u8, notifyStatus u8, blockOffset s32, data.
 */
public class FirmwareUpgrade extends Packet {

    /** The armband's answer to a firmware command. */
    public enum NotifyStatus {
        /**
         * The ordinal travels on the wire, so NONE is 0 and FAIL is 5. An outgoing packet sends
         * NONE unless read() has replaced it.
         */
        NONE,
        INITIALIZED,
        ACK,
        COMPLETED,
        PASS,
        FAIL
    }

    private FirmwareCommand firmwareCommand = FirmwareCommand.STATUS;
    private NotifyStatus notifyStatus = NotifyStatus.NONE;
    private int blockOffset;
    /**
     * This is never null. The setter turns null into an empty array, and read() replaces it with
     * the remaining payload bytes.
     */
    private byte[] payload = new byte[0];

    public FirmwareUpgrade() {
        super(PacketType.GEC_DEVICE_FIRMWARE);
    }

    public void setFirmwareCommand(FirmwareCommand firmwareCommand) {
        this.firmwareCommand = firmwareCommand;
    }

    public NotifyStatus getNotifyStatus() {
        return notifyStatus;
    }

    public void setBlockOffset(int blockOffset) {
        this.blockOffset = blockOffset;
    }

    /**
     * @return in a notification, the offset of the next block the armband expects.
     */
    public int getNextBlockOffset() {
        return blockOffset;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload == null ? new byte[0] : payload.clone();
    }

    /**
     * @return the version in a notification's data as "major.minor.build", "0.0.0" without one.
     */
    public String getInboundFirmwareVersion() {
        // Data shorter than three bytes yields "0.0.0". That includes the empty data of a new
        // packet.
        if (payload.length < 3) {
            return "0.0.0";
        }
        // Masking with 0xFF reads each byte as unsigned, so 0xC8 prints as 200 rather than -56.
        // Data 01 02 C8 gives "1.2.200".
        return (payload[0] & 0xFF) + "." + (payload[1] & 0xFF) + "." + (payload[2] & 0xFF);
    }

    @Override
    void write(ByteBuffer out) {
        Wire.code(out, firmwareCommand);
        Wire.code(out, getNotifyStatus());
        out.putInt(getNextBlockOffset());
        // The data has no length prefix; its length follows from the frame's payload length. That
        // caps it at 255 − 6 = 249 bytes.
        out.put(payload);
    }

    @Override
    void read(ByteBuffer in) {
        firmwareCommand = Wire.code(in, FirmwareCommand.values());
        notifyStatus = Wire.code(in, NotifyStatus.values());
        blockOffset = in.getInt();
        payload = Wire.rest(in);
    }
}
