// Stand-in for the armband (a device): its firmware image and the transfer that loads it.
package com.fennotor.armband.sim;

import com.fennotor.btle.packet.FirmwareCommand;
import com.fennotor.btle.packet.FirmwareUpgrade.NotifyStatus;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;

/**
 * The simulated armband's firmware side, answering GEC_DEVICE_FIRMWARE commands as
 * FirmwareUpgradeService expects: STATUS → ACK (version of the transfer in progress, 0.0.0 for
 * none, and the next block offset), INIT → INITIALIZED, CHUNK / CHUNK_ACK store 16-byte blocks at
 * their offsets and a CHUNK_ACK is answered with an ACK carrying the next offset expected (the
 * first block not held), TRANSFER_COMPLETE → COMPLETED when the image is whole (else an ACK),
 * UPGRADE → PASS, or FAIL when the image is not whole or {@link #failUpgrade} asks for it.
 */
public class ArmbandFirmware {

    private static final int BLOCK = 16;

    private final SimulatedArmband armband;
    private byte[] version = new byte[3];
    private byte[] image = new byte[0];
    private final BitSet blocks = new BitSet();
    private boolean completed;
    private boolean failUpgrade;
    private int drop = -1;

    ArmbandFirmware(SimulatedArmband armband) {
        this.armband = armband;
    }

    /** The image the armband holds: its blocks back to back, the last one padded. */
    public synchronized byte[] image() {
        return image.clone();
    }

    /** Makes every later UPGRADE end in FAIL. */
    public synchronized void failUpgrade(boolean fail) {
        failUpgrade = fail;
    }

    /** Drops the next chunk sent at this block offset, as if it was lost on the air. */
    public synchronized void dropChunk(int blockOffset) {
        drop = blockOffset;
    }

    /** Holds a transfer already part-way: this version (3 bytes) and these first blocks. */
    public synchronized void holdTransfer(byte[] version, byte[] firstBlocks) {
        this.version = version.clone();
        image = firstBlocks.clone();
        blocks.clear();
        blocks.set(0, firstBlocks.length / BLOCK);
        completed = false;
    }

    /**
     * @return true when the packet was a firmware request and has been answered.
     */
    synchronized boolean answer(Packet packet, byte[] payload) {
        if (packet.getType() != PacketType.GEC_DEVICE_FIRMWARE) {
            return false;
        }
        // Payload: command u8, notifyStatus u8, blockOffset s32, data.
        ByteBuffer in = ByteBuffer.wrap(payload);
        FirmwareCommand command = FirmwareCommand.values()[in.get()];
        in.get();
        int offset = in.getInt();
        byte[] data = new byte[in.remaining()];
        in.get(data);
        boolean whole = blocks.nextClearBit(0) == blocks.length() && !blocks.isEmpty();
        switch (command) {
            case STATUS:
                reply(command, NotifyStatus.ACK);
                break;
            case INIT:
                version = Arrays.copyOf(data, 3);
                image = new byte[0];
                blocks.clear();
                completed = false;
                reply(command, NotifyStatus.INITIALIZED);
                break;
            case CHUNK:
            case CHUNK_ACK:
                if (offset == drop) {
                    drop = -1;
                } else {
                    image = Arrays.copyOf(image, Math.max(image.length, (offset + 1) * BLOCK));
                    System.arraycopy(data, 0, image, offset * BLOCK, Math.min(data.length, BLOCK));
                    blocks.set(offset);
                    completed = false;
                }
                if (command == FirmwareCommand.CHUNK_ACK) {
                    reply(command, NotifyStatus.ACK);
                }
                break;
            case TRANSFER_COMPLETE:
                completed = whole;
                reply(command, whole ? NotifyStatus.COMPLETED : NotifyStatus.ACK);
                break;
            case UPGRADE:
                reply(command, completed && !failUpgrade ? NotifyStatus.PASS : NotifyStatus.FAIL);
                break;
        }
        return true;
    }

    private void reply(FirmwareCommand command, NotifyStatus status) {
        ByteBuffer out = ByteBuffer.allocate(9).put((byte) command.ordinal()).put((byte) status.ordinal())
                .putInt(blocks.nextClearBit(0)).put(version);
        armband.send(SimulatedArmband.frame(PacketType.GEC_DEVICE_FIRMWARE, false, out.array()));
    }
}
