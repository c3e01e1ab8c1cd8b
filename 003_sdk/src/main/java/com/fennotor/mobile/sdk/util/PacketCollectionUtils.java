package com.fennotor.mobile.sdk.util;

import com.fennotor.android.utils.Logger;
import com.fennotor.btle.packet.AlgorithmMinuteData;
import com.fennotor.btle.packet.AlgorithmType2;
import com.fennotor.btle.packet.MinuteStatus;
import com.fennotor.btle.packet.Timestamped;
import com.fennotor.btle.toolkit.DeviceTimeUtil;
import com.fennotor.mobile.sdk.model.DerivedDataTick;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public final class PacketCollectionUtils {
    static Logger log = Logger.getInstance(PacketCollectionUtils.class);

    private PacketCollectionUtils() {
    }

    /**
     * Trims the list of packets by removing the first packet if it starts before the start dateTime
     * and the last packet if it starts after the end dateTime.
     *
     * Returns the same list, trimmed.
     *
     * @param packets the packets to trim.
     * @param start the start date/time in minutes past epoch.
     * @param end the end date/time in minutes past epoch.
     * @param <T> The type of packet being trimmed.
     * @return the trimmed packet list.
     */
    public static <T extends Timestamped> List<T> trimToBoundary(List<T> packets, int start, int end) {
        // Works on the caller's list in place and returns that same list.
        int startSize = packets.size();

        if (startSize == 0) {
            return packets;
        }

        // Only the first and last packets are checked, so at most one packet is removed from each
        // end. Packets exactly on start or end are kept.
        if (packets.get(0).getMinutesSinceEpoch() < start) {
            packets.remove(0);
        }

        // The isEmpty guard covers a one-packet list whose only packet was just removed.
        if (!packets.isEmpty() && packets.get(packets.size()-1).getMinutesSinceEpoch() > end) {
            packets.remove(packets.size()-1);
        }

        if (log.isDebugEnabled()) {
            log.d(String.format("Trimmed %d packets from the list.", startSize - packets.size()));
        }

        return packets;
    }

    /**
     * Flattens a list of packets to a list of Energy Expenditure Ticks.
     *
     * @param packets the packets to convert.
     * @return a list of EE ticks.
     */
    public static List<DerivedDataTick> toTicks(List<? extends Timestamped> packets) {
        List<DerivedDataTick> results = new ArrayList<DerivedDataTick>();

        // Only AlgorithmType2 packets produce ticks; other packet types are skipped.
        for (Timestamped packet:packets) {
            if (packet instanceof AlgorithmType2) {
                addTicks(results, (AlgorithmType2) packet);
            }
        }

        return results;
    }

    /**
     * Adds the ticks from an Algorithm Type 2 packet to the list of ticks.
     *
     * @param ticks the list to add to.
     * @param algPacket the packet to add.
     */
    private static void addTicks(List<DerivedDataTick> ticks, AlgorithmType2 algPacket) {
        // Counts every minute, valid or not, so each tick keeps its real offset. For a packet at
        // minute M whose entry 2 is invalid, entry 3 still gets time M+3.
        int minute = 0;
        DateTime currentTime = DeviceTimeUtil.getDateTime(algPacket.getMinutesSinceEpoch());

        for (AlgorithmMinuteData minuteData : algPacket.getMinutes()) {

            if (minuteData.getMinuteStatus() == MinuteStatus.GEC_MIN_ISVALID) {
                DerivedDataTick tick = new DerivedDataTick();
                tick.time = currentTime.plusMinutes(minute).getMillis();
                tick.steps = minuteData.getSteps();
                tick.kCalories = minuteData.getkCalories();
                tick.activityType = minuteData.getActivityType();

                //the packet distance value is doubled to get meters
                tick.distanceInMeters = minuteData.getDistance()*2L;

                ticks.add(tick);
            }
            minute++;
        }
    }
}
