// Stand-in for the armband (a device): its partitions of stored records and their upload.
package com.fennotor.armband.sim;

import com.fennotor.btle.packet.DeviceManage;
import com.fennotor.btle.packet.DeviceManageCommandType;
import com.fennotor.btle.packet.Packet;
import com.fennotor.btle.packet.PacketType;
import com.fennotor.btle.packet.Partition;
import com.fennotor.btle.toolkit.CRCUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The simulated armband's partitions. Each holds its records as frames with the high bit set,
 * numbered from 0, and the number of its oldest record the phone has not confirmed. It answers
 * Flush, UploadStatus, UploadSeek, UploadRequest (start marker, the records, end marker with the
 * next record and the sum of the records' CRCs) and UploadConfirm, which moves the oldest
 * unconfirmed record past the confirmed one.
 */
public class ArmbandPartitions {

    private final SimulatedArmband armband;
    private final List<List<byte[]>> records = new ArrayList<>();
    /** Per partition, the number of the oldest unconfirmed record; used on the armband's thread. */
    private final int[] unconfirmed = new int[Partition.values().length];
    private volatile boolean wrongSum;
    private volatile int stopAfter = Integer.MAX_VALUE;
    private volatile boolean repeatStart;
    private volatile PacketType unanswered;

    ArmbandPartitions(SimulatedArmband armband) {
        this.armband = armband;
        for (Partition partition : Partition.values()) {
            records.add(new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Stores a record at the end of the partition. Algorithm, aggregate and heartbeat payloads
     * start with their minute stamp (s32).
     */
    public void add(Partition partition, PacketType type, byte[] payload) {
        records.get(partition.ordinal()).add(SimulatedArmband.frame(type, true, payload));
    }

    /** Ends the next upload block with a CRC sum that does not match its records. */
    public void miscountNextSum() {
        wrongSum = true;
    }

    /** Ends the next upload block after this many records, as if the armband stopped partway. */
    public void stopNextBlockAfter(int records) {
        stopAfter = records;
    }

    /** Sends the start marker of the next upload block twice, as if the armband started it over. */
    public void repeatNextStart() {
        repeatStart = true;
    }

    /** Leaves the next request of this type unanswered, as if it were lost on the way. */
    public void leaveNextUnanswered(PacketType type) {
        unanswered = type;
    }

    /**
     * @return true when the packet was a partition request and has been answered (or left
     * unanswered on purpose).
     */
    boolean answer(Packet packet, byte[] payload) {
        if (packet.getType() == unanswered) {
            unanswered = null;
            return true;
        }
        ByteBuffer in = ByteBuffer.wrap(payload);
        switch (packet.getType()) {
            case GEC_DEVICE_MANAGE:
                if (((DeviceManage) packet).getCommand() != DeviceManageCommandType.GEC_MANAGE_FLUSH) {
                    return false;
                }
                reply(PacketType.GEC_DEVICE_MANAGE, in);
                return true;
            case GEC_UPLOAD_STATUS:
                status(in.get());
                return true;
            case GEC_UPLOAD_SEEK:
                seek(in.get(), in.getInt(), in.getInt());
                return true;
            case GEC_UPLOAD_REQUEST:
                upload(in.get(), in.getInt(), in.getInt());
                return true;
            case GEC_UPLOAD_CONFIRM:
                confirm(in.get(0), in.getInt(1));
                reply(PacketType.GEC_UPLOAD_CONFIRM, in);
                return true;
            default:
                return false;
        }
    }

    private void confirm(byte partition, int endIndex) {
        unconfirmed[partition] = Math.max(unconfirmed[partition],
                Math.min(endIndex + 1, records.get(partition).size()));
    }

    private void status(byte partition) {
        int start = unconfirmed[partition];
        reply(PacketType.GEC_UPLOAD_STATUS, ByteBuffer.allocate(9).put(partition).putInt(start)
                .putInt(records.get(partition).size() - start));
    }

    /**
     * Finds the records from the newest one stamped at or before the start to the oldest one
     * stamped at or after the end, so the phone trims what lies outside.
     */
    private void seek(byte partition, int startTime, int endTime) {
        List<byte[]> list = records.get(partition);
        int first = 0;
        int last = list.size() - 1;
        for (int i = 0; i < list.size(); i++) {
            int minute = ByteBuffer.wrap(list.get(i)).getInt(3);
            if (minute <= startTime) {
                first = i;
            }
            if (minute >= endTime) {
                last = i;
                break;
            }
        }
        reply(PacketType.GEC_UPLOAD_SEEK, ByteBuffer.allocate(17).put(partition).putInt(startTime).putInt(endTime)
                .putInt(first).putInt(list.isEmpty() ? 0 : last - first + 1));
    }

    private void upload(byte partition, int start, int count) {
        List<byte[]> list = records.get(partition);
        reply(PacketType.GEC_UPLOAD_REQUEST, marker(partition, start, count, 1, 0));
        if (repeatStart) {
            repeatStart = false;
            reply(PacketType.GEC_UPLOAD_REQUEST, marker(partition, start, count, 1, 0));
        }
        int sent = Math.min(count, stopAfter);
        stopAfter = Integer.MAX_VALUE;
        int next = start;
        int sum = 0;
        while (next < list.size() && next - (long) start < sent) {
            armband.send(list.get(next));
            sum += CRCUtils.calculate(list.get(next));
            next++;
        }
        if (wrongSum) {
            wrongSum = false;
            sum++;
        }
        reply(PacketType.GEC_UPLOAD_REQUEST, marker(partition, next, count, 0, sum));
    }

    private static ByteBuffer marker(byte partition, int record, int count, int inProgress, int sum) {
        return ByteBuffer.allocate(14).put(partition).putInt(record).putInt(count).put((byte) inProgress)
                .putInt(sum);
    }

    private void reply(PacketType type, ByteBuffer payload) {
        armband.send(SimulatedArmband.frame(type, false, payload.array()));
    }
}
